/*
 * Drives a screen for one audio effect level from 0 to 100. The arc control and the add and reduce
 * buttons set the level, which is shown as a percentage, sent to the hosting MainActivity and
 * stored through EqPrefs. Two scale animations on closeShadow swap between an off state, where the
 * controls are hidden and the text reads OFF, and an on state, where they are shown again. The
 * host calls setEffectEnabled, setPageSelected, updateVisualizer and applyTheme. The on
 * animation's end clears awaitingFirstShow and replays updateVisualizer, so earlier visualizer
 * calls take effect once the controls are visible.
 */
package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.ArcProgressView
import com.music.tools.equalizer.bassbooster_v2.view.CircleVisualView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/**
 * Views are bound in onCreateView and listeners in onActivityCreated, so the public methods change
 * no views until both have run; they null-check each view instead of failing.
 */
class VirtualizerFragment : Fragment() {

    /**
     * Stays true until the first on animation ends; until then, updateVisualizer leaves the circle
     * visual alone even when a page is selected.
     */
    private var awaitingFirstShow = true
    private val mainHandler = Handler(Looper.getMainLooper())
    /** Runs one send at a time, so the levels reach the service in the order they were set. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val sendDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * Set in onAttach and cleared in onDetach, and setPageSelected fetches it again if it is null.
     * Calls made through it are skipped while it is null.
     */
    private var activity: MainActivity? = null
    private var preferences: SharedPreferences? = null
    /**
     * Holds the last level set by the buttons, or the level kept when the effect was turned off;
     * setPageSelected animates the arc to it.
     */
    private var percent: Int = 0
    private var percentText: TextView? = null
    private var arcProgress: ArcProgressView? = null
    private var visualView: CircleVisualView? = null
    private var bgLayout: View? = null
    private var bgLayout1: View? = null
    private var closeShadow: ImageView? = null
    private var addBtn: ImageView? = null
    private var reduceBtn: ImageView? = null
    private var animator: ObjectAnimator? = null
    private var vibrator: Vibrator? = null
    /**
     * Set only when the attaching context implements FragmentHost; the on animation asks it
     * whether the virtualizer is enabled.
     */
    private var host: FragmentHost? = null
    /**
     * Set once updateVisualizer runs with an attached activity; the on animation replays
     * updateVisualizer only after that.
     */
    private var visualizerReady = false

    companion object {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.virtualizer_fragment, container, false)

        with(view) {
            percentText = findViewById(R.id.dotBtn)
            bgLayout = findViewById(R.id.bgLayout)
            bgLayout1 = findViewById(R.id.bgLayout1)
            closeShadow = findViewById(R.id.closeShadow)
            arcProgress = findViewById(R.id.visualizer)
            visualView = findViewById(R.id.circleVisualView)
            addBtn = findViewById(R.id.addBtn)
            reduceBtn = findViewById(R.id.reduceBtn)
        }

        // The circle visual starts hidden when the activity's visualizerOn flag is off;
        // updateVisualizer and the on animation may show it later.
        if (!MainActivity.visualizerOn) {
            visualView?.visibility = View.GONE
        }

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        arcProgress?.let { arcView ->
            // Save the current progress
            // Stores the arc progress so onActivityCreated and setEffectEnabled can restore it.
            EqPrefs.setVirtualizerStrength(getActivity(), arcView.progress)
        }
        // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
        // would otherwise change the views of a destroyed fragment.
        animator?.let {
            it.removeAllListeners()
            it.cancel()
        }
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
    }

    /**
     * With hasSelection false, the circle visual is hidden. With true, and only after the first on
     * animation, it is shown if the is_vitulizer preference (default true) allows. It is then
     * either wired to the activity's capture listener with isEnable passed on, or hidden again
     * with the listener cleared when the activity reports the virtualizer off. Calls made before
     * the first show only mark visualizerReady, so the on animation can replay them.
     */
    fun updateVisualizer(hasSelection: Boolean, isEnable: Boolean) {
        val mainActivity = this.activity ?: return
        visualizerReady = true
        if (hasSelection) {
            if (!awaitingFirstShow) {
                val isVirtualizerEnabled = mainActivity.isVirtualizerEnabled()
                
                visualView?.apply {
                    if (visibility != View.VISIBLE) {
                        val isSwitchOn = preferences?.getBoolean("is_vitulizer", true) ?: true
                        if (isSwitchOn) {
                            visibility = View.VISIBLE
                        }
                    }
                }

                if (isVirtualizerEnabled) {
                    visualView?.apply {
                        mainActivity.setVisualizerListener(this.captureListener)
                        this.setEnable(isEnable)
                    }
                } else {
                    visualView?.visibility = View.GONE
                    mainActivity.setVisualizerListener(null)
                }
            }
        } else {
            visualView?.let {
                if (it.visibility != View.GONE) {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Cancels any running animation, then shrinks closeShadow from 1.6 to 1.0 scale. The off views
     * are set when the animation starts, so the controls vanish at once while the shadow animates.
     */
    private fun animateToOff(duration: Int) {
        animator?.let {
            it.removeAllListeners()
            it.cancel()
        }

        val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.6f, 1.0f)
        val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.6f, 1.0f)

        animator = ObjectAnimator.ofPropertyValuesHolder(closeShadow, scaleXHolder, scaleYHolder).apply {
            interpolator = AnticipateOvershootInterpolator()
            this.duration = duration.toLong()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    bgLayout?.visibility = View.INVISIBLE
                    bgLayout1?.visibility = View.INVISIBLE
                    closeShadow?.visibility = View.VISIBLE
                    visualView?.visibility = View.GONE
                    arcProgress?.visibility = View.GONE
                    percentText?.text = "OFF"
                    addBtn?.visibility = View.GONE
                    reduceBtn?.visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Re-enables the toggle that setEffectEnabled disabled while the 600 ms
                    // animation runs.
                    percentText?.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * The cast requires the host activity to be a MainActivity or null. The vibrator is taken from
     * it for button and drag feedback.
     */
    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        if (context is FragmentHost) {
            host = context
        }
        activity = getActivity() as MainActivity?
        activity?.let {
            vibrator = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Until this runs, updateVisualizer treats the is_vitulizer switch as on, while
        // animateToOn treats it as off, because a null preferences compared with true is false.
        preferences = activity?.getSharedPreferences("setting_preference", Context.MODE_PRIVATE)

        percentText?.setOnClickListener { onDotClick(it) }
        addBtn?.setOnClickListener { onAddClick(it) }
        reduceBtn?.setOnClickListener { onReduceClick(it) }
        closeShadow?.setOnClickListener { onCloseShadowClick(it) }

        arcProgress?.setImages(
            R.mipmap.home5_bg_dark_blue,
            R.mipmap.home5_icon_dot_dark_blue
        )

        // The restored value also becomes the target for the progress animation in setPageSelected.
        percent = EqPrefs.getVirtualizerStrength(getActivity())
        arcProgress?.progress = percent

        arcProgress?.setOnPercentChangeListener(object : ArcProgressView.OnPercentChangeListener {
            // Only changes made by touch are sent to the activity, so the text updates for every
            // change but a level is sent only on a drag.
            override fun onPercentChanged(percent: Int, fromTouch: Boolean) {
                percentText?.text = "$percent%"
                if (fromTouch && activity != null) {
                    // Each send runs through sendDispatcher, off the main thread.
                    CoroutineScope(sendDispatcher).launch {
                        activity?.setReverbPreset(percent)
                    }
                }
            }

            // Vibrates on each drag update that lands on a multiple of ten: at 30 percent, 30 % 10
            // is 0 and it vibrates, while at 35 it does not. The pattern waits 0 ms and vibrates
            // for 60 ms, and -1 means it does not repeat.
            override fun onDragProgress() {
                arcProgress?.let { arcView ->
                    if (MusicEffectService.vibrateEnabled && arcView.percent % 10 == 0) {
                        vibrator?.vibrate(longArrayOf(0, 60), -1)
                    }
                }
            }

            override fun onTouchRelease() {
                // The service is refreshed once at release instead of on every drag step.
                activity?.refreshService()
                arcProgress?.let { arcView ->
                    // Save progress on touch release
                    EqPrefs.setVirtualizerStrength(getActivity(), arcView.progress)
                }
            }
        })
    }

    /**
     * Acts only when the page becomes selected, the virtualizer is on and closeShadow still shows,
     * meaning the off state is on screen. If the service is connected, it switches to the on state
     * with no animation time and animates the arc to percent; if not, the text reads OFF. Any
     * exception thrown here is ignored.
     */
    fun setPageSelected(selected: Boolean) {
        if (selected) {
            try {
                if (activity == null) activity = getActivity() as MainActivity?
                if (activity?.isVirtualizerEnabled() == true && closeShadow?.visibility == View.VISIBLE) {
                    if (activity?.isServiceConnected() == true) {
                        animateToOn(0)
                        // Launching on Dispatchers.Main posts the progress animation to run after
                        // this method returns, rather than inline.
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(0)
                            arcProgress?.startProgressAnimation(percent, false)
                        }
                    } else {
                        percentText?.text = "OFF"
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Cancels any running animation and grows closeShadow from 1.0 to 1.6 scale. The on views are
     * restored only in onAnimationEnd, so with duration 0 from setPageSelected the swap happens as
     * soon as that zero-length animation ends.
     */
    private fun animateToOn(duration: Int) {
        animator?.let {
            it.removeAllListeners()
            it.cancel()
        }

        val scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.6f)
        val scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.6f)

        animator = ObjectAnimator.ofPropertyValuesHolder(closeShadow, scaleXHolder, scaleYHolder).apply {
            interpolator = AnticipateOvershootInterpolator()
            this.duration = duration.toLong()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    arcProgress?.visibility = View.VISIBLE
                    closeShadow?.visibility = View.GONE
                    bgLayout?.visibility = View.VISIBLE
                    bgLayout1?.visibility = View.VISIBLE

                    val isSwitchOn = preferences?.getBoolean("is_vitulizer", true) == true
                    if (isSwitchOn) {
                        visualView?.visibility = View.VISIBLE
                    }

                    addBtn?.visibility = View.VISIBLE
                    reduceBtn?.visibility = View.VISIBLE
                    percentText?.text = "${arcProgress?.percent}%"
                    // Cleared before updateVisualizer is replayed, so that call is no longer
                    // skipped.
                    awaitingFirstShow = false

                    val activityHost = host
                    if (visualizerReady && activityHost != null) {
                        updateVisualizer(true, activityHost.isVirtualizerEnabled())
                    }

                    percentText?.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * Returns early before onCreateView has bound the arc. Both branches disable the percent text
     * until an animation end enables it again, so taps cannot toggle the effect mid-animation.
     */
    fun setEffectEnabled(enabled: Boolean) {
        val arcView = arcProgress ?: return
        
        if (enabled) {
            percentText?.isEnabled = false
            animateToOn(600)
            // The saved level is applied to the arc again once the 600 ms on animation has had
            // time to finish.
            CoroutineScope(Dispatchers.Main).launch {
                delay(600)
                arcView.progress = EqPrefs.getVirtualizerStrength(getActivity())
            }
        } else {
            percentText?.isEnabled = false
            // Before the off animation runs, this passes isEnable false to the circle visual, or
            // hides it when the activity reports the virtualizer off.
            updateVisualizer(true, false)
            // Keeps the current progress before the views are hidden, so setPageSelected can animate
            // back to it later.
            percent = arcView.progress
            animateToOff(600)
        }
    }

    /**
     * The visual's colour is resolved through the activity, so it changes only while the fragment
     * is attached.
     */
    fun applyTheme(theme: Theme) {
        arcProgress?.setImages(theme.bgRes, theme.dotRes)
        percentText?.setBackgroundResource(theme.btnBg)
        
        activity?.let {
            visualView?.setColor(ColorResolver.resolve(it, theme.color))
        }
    }

    /**
     * Asks the activity to enable the effect when the off shadow is showing, and to disable it
     * otherwise.
     */
    private fun onDotClick(v: View) {
        activity?.setVirtualizerEnabled(closeShadow?.visibility == View.VISIBLE)
    }

    /**
     * Raises the level by one, up to 100: at 99 a tap sets 100 on the arc and in the text, and at
     * 100 a tap returns early. The send, save, vibration and service refresh then run in that
     * order on sendDispatcher, with the refresh switched back to the main thread.
     */
    private fun onAddClick(view: View) {
        val arcView = arcProgress ?: return
        var percent = arcView.percent
        
        if (percent >= 100) return
        
        arcView.incrementPercent()
        percent++
        
        percentText?.text = "$percent%"
        this.percent = percent

        CoroutineScope(sendDispatcher).launch {
            activity?.setReverbPreset(percent)
            EqPrefs.setVirtualizerStrength(getActivity(), arcView.progress)

            if (MusicEffectService.vibrateEnabled) {
                vibrator?.vibrate(longArrayOf(0, 60), -1)
            }
            withContext(Dispatchers.Main) {
                activity?.refreshService()
            }
        }
    }

    /**
     * Mirrors onAddClick, lowering the level by one down to 0; at 0 a tap returns early.
     */
    private fun onReduceClick(view: View) {
        val arcView = arcProgress ?: return
        var percent = arcView.percent
        
        if (percent <= 0) return
        
        arcView.decrementPercent()
        percent--
        
        percentText?.text = "$percent%"
        this.percent = percent

        CoroutineScope(sendDispatcher).launch {
            activity?.setReverbPreset(percent)
            EqPrefs.setVirtualizerStrength(getActivity(), arcView.progress)

            if (MusicEffectService.vibrateEnabled) {
                vibrator?.vibrate(longArrayOf(0, 60), -1)
            }
            withContext(Dispatchers.Main) {
                activity?.refreshService()
            }
        }
    }

    /**
     * Taps on the off shadow go through the percent text's click listener, which runs onDotClick.
     */
    private fun onCloseShadowClick(v: View) {
        percentText?.performClick()
    }
}
