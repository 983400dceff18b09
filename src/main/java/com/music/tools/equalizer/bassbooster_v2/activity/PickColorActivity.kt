/*
 * Shows a full-width row for each colour entry in the pick_color.xml asset and lets the user pick
 * one as the app theme. onCreate builds the rows from the XML, enlarging the one at
 * ThemeManager.themeIndex, then fills the growth table that clicks use. A tap stores the row's
 * child index in ThemeManager, shrinks the previous selection and starts a handler-posted
 * animation that grows the tapped row. When the table runs out, onBackPressed broadcasts
 * CHANGE_THEME_ACTION and finishes, and onDestroy writes the chosen index to AppSettings.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenvaro.promotion.ads.helper.AdsHelper
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppSettings
import unnamed.IntentFactory
import unnamed.ThemeManager

class PickColorActivity : AppCompatActivity() {


    // View
    private var contentLayout: LinearLayout? = null

    // Paras
    private var normalTextSize = 0
    /**
     * All four sizes are pixel values set in onCreate; heights come from 72dp and twice 55dp, so
     * at density 2 normalHeight is 144 and selectedHeight is 220.
     */
    private var selectedTextSize = 0
    private var normalHeight = 0
    private var selectedHeight = 0
    /**
     * Running count of colour elements while parsing; a row's count before the increment is its
     * position, which is compared with themeIndex.
     */
    private var colorCount = 0
    /**
     * Row currently shown enlarged; a click shrinks it back before the new row grows.
     */
    private var selectedView: TextView? = null
    /**
     * Row being animated; it is set on every tap, even a tap on the already selected row.
     */
    private var clickedView: TextView? = null
    /**
     * Step into interpolations, from 0 to 20; it is reset only when the chain finishes, not on a
     * new tap.
     */
    private var animationIndex = 0
    private val simpleName = PickColorActivity::class.java.simpleName
    private val handler = Handler(Looper.getMainLooper())
    private val interpolations = FloatArray(20)
    private var colorClickListener = View.OnClickListener { v -> onColorClick(v) }
    /**
     * Each run applies one step and reposts itself after 5 ms, so the 20 steps take at least 100
     * ms; past the last step it resets the index and leaves through onBackPressed.
     */
    private var animationRunnable: Runnable = object : Runnable {
        override fun run() {
            if (clickedView != null && animationIndex < interpolations.size) {
                val params = clickedView!!
                    .layoutParams as LinearLayout.LayoutParams
                // Height is half of selectedHeight times one plus the factor: at density 2 it
                // starts near 110 px, below normalHeight of 144, and ends at 220 px on factor 1.
                params.height = ((1.0f + interpolations[animationIndex]) * (selectedHeight / 2)).toInt()
                clickedView!!
                    .layoutParams =  params
                // Text grows from about half of normalTextSize to 1.5 times normalTextSize, not to
                // selectedTextSize. The sizes are in pixels.
                clickedView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, (0.5f + interpolations[animationIndex]) *normalTextSize)
                animationIndex++
                handler.postDelayed(this, 5)
            } else {
                animationIndex = 0
                onBackPressed()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pickcolor_activity)
        normalTextSize = resources.getDimensionPixelSize(R.dimen.text_size_default_)
        selectedTextSize = resources.getDimensionPixelSize(R.dimen.text_size_selected)
        normalHeight = (72 * resources.displayMetrics.density).toInt()
        selectedHeight = (55 * resources.displayMetrics.density).toInt() * 2
        // Rows are built before initToolbar fills the growth table; that table is only read after
        // a tap.
        loadColorsFromXml()
        initToolbar()
        window.navigationBarColor = Color.parseColor("#000000")
    }

    private fun onColorClick(view: View) {
        clickedView = view as TextView
        if (clickedView == selectedView) {
            return
        }
        // Rows were added in parse order, so the child index matches the colorCount position given
        // while loading; indexOfChild gives -1 for a view outside the layout, which the check
        // below skips.
        val index = contentLayout?.indexOfChild(view)?:0
        if (index >= 0) {
            ThemeManager.lastThemeIndex = ThemeManager.themeIndex
            ThemeManager.themeIndex = index
        }
       val params = clickedView!!.layoutParams as LinearLayout.LayoutParams
        if (selectedView != null) {
            val selectedParams = selectedView!!.layoutParams as LinearLayout.LayoutParams
            selectedParams.height = normalHeight
             selectedView!!.layoutParams = selectedParams
            selectedView!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize.toFloat())
        }
        // A tap during another colour's animation carries it on for the new colour: one chain runs.
        handler.removeCallbacks(animationRunnable)
        handler.post(animationRunnable)
        selectedView = clickedView
    }

    private fun initToolbar() {
        // With tension 0 this curve is t cubed, so step i gets ((i + 1) / 20) cubed: 0.000125 for
        // i = 0 up to 1.0 for the last step.
        val interpolator = AnticipateInterpolator(0f)
        val step = 1f / interpolations.size
        for (i in interpolations.indices) {
            interpolations[i] = interpolator.getInterpolation((i + 1) * step)
        }
        // The first factor is raised to the second one, 0.001, so the first two steps give the
        // same size.
        interpolations[0] = interpolations[1]
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.setTitle(R.string.fenvaro_themes)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    private fun loadColorsFromXml() {
        contentLayout = findViewById<View>(R.id.contentLayout) as LinearLayout
        var inputStream: InputStream? = null
        try {
            inputStream = assets.open("pick_color.xml")
        } catch (ignored: IOException) {
        }
        // A missing asset leaves the list with no rows.
        if (inputStream == null) {
            return
        }
        val width = resources.displayMetrics.widthPixels
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, "utf-8")
            var textView: TextView? = null
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> if ("color" == parser.name) {
                        textView = TextView(applicationContext)
                        textView.width = width
                        if (colorCount == ThemeManager.themeIndex) {
                            // the current theme starts out enlarged and selected
                            textView.height = selectedHeight
                            selectedView = textView
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSize.toFloat())
                        } else {
                            textView.height = normalHeight
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize.toFloat())
                        }
                        textView.gravity = Gravity.CENTER
                        textView.setOnClickListener(colorClickListener)
                        colorCount++
                    } else if ("bgColor" == parser.name) {
                        // nextText reads the element's text and leaves the parser on that child's
                        // end tag, which the following next() steps past, so the END_TAG branch
                        // sees the closing color tag.
                        textView?.setBackgroundDrawable(ColorDrawable(Color.parseColor(parser.nextText())))
                    } else if ("text" == parser.name) {
                        textView?.text = parser.nextText()
                    } else if ("textColor" == parser.name) {
                        textView?.setTextColor(Color.parseColor(parser.nextText()))
                    }
                    // Adds the finished row and clears it, so end tags outside a color add
                    // nothing.
                    XmlPullParser.END_TAG -> if (textView != null) {
                        contentLayout?.addView(textView)
                        textView = null
                    }
                }
                eventType = parser.next()
            }
            inputStream.close()
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Reached from the toolbar home button and from the end of the click animation; it finishes
     * without calling the superclass handler.
     */
    override fun onBackPressed() {
        AdsHelper.G
            .a(application)
            .A0(this, "", true)
        sendBroadcast(IntentFactory.createIntent(this, "CHANGE_THEME_ACTION"))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every exit, so the index is saved even when no colour was picked.
        AppSettings.getInstance(applicationContext).setPreferenceThemeId(ThemeManager.themeIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // Home is handled by onBackPressed, yet the superclass result is still returned for every
        // item.
        return super.onOptionsItemSelected(item)
    }
}
