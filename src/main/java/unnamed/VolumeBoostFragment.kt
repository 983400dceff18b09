/*
 * Shows a volume boost level on an arc slider with a centre percent label, plus and minus buttons
 * and a circular visualizer, and switches between this ON layout and an OFF cover image by scale
 * animations. Any level change updates the label and sends the slider's progress to MainActivity
 * on a one-at-a-time dispatcher. Some paths also store it through ProgressStore, vibrate and
 * refresh the service. The expected order is onAttach (activity, vibrator), then onCreateView
 * (views), then onActivityCreated (preferences, listeners, saved level). After that,
 * setEffectEnabled and setPageSelected drive animateScaleUp and animateScaleDown, which share one
 * animator and the awaitingFirstShow and layoutReady flags.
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
import android.widget.RelativeLayout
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
 * UI for the volume boost control.
 */
class VolumeBoostFragment : Fragment() {

    companion object
    {

    }


    /**
     * Read in onActivityCreated through mainActivity, so it stays null if no activity was
     * attached; "is_vitulizer" checks must cope with that.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Set only when the attached context implements FragmentHost; the scale-up end callback asks
     * it whether loudness is enabled.
     */
    private var callback: FragmentHost? = null
    /**
     * Only one switch animation exists at a time: each animate call and onDestroyView strip its
     * listeners and cancel it before replacing it.
     */
    private var scaleAnimator: ObjectAnimator? = null
    private var visualView: CircleVisualView? = null
    private var awaitingFirstShow = true
    /**
     * Becomes true on the first updateVisualizer call; the scale-up end callback only refreshes
     * the visualizer once this is set.
     */
    private var layoutReady = false



    private val mainHandler = Handler(Looper.getMainLooper())
    /** Runs one send at a time, so the levels reach the service in the order they were set. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val sendDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Centre label showing "N%" or "OFF"; tapping it toggles the effect, and it is disabled while
     * a switch animation runs.
     */
    private var dotButton: TextView? = null
    /**
     * OFF cover; its visibility is the fragment's record of state, VISIBLE meaning boost is off.
     */
    private var closeShadow: ImageView? = null
    private var arcProgress: ArcProgressView? = null
    private var bgLayoutView: View? = null
    private var bgLayout1View: View? = null

    private var mainActivity: MainActivity? = null
    /**
     * Last known level, updated by the buttons, by loading from ProgressStore and by
     * setEffectEnabled(false) before the cover appears.
     */
    private var savedPercent: Int = 0
    private var addButton: ImageView? = null
    private var reduceButton: ImageView? = null
    private var rootLayout: RelativeLayout? = null
    private var vibrator: Vibrator? = null


    /**
     * Requests enabling when the OFF cover is showing and disabling otherwise, so the same tap
     * toggles.
     */
    private fun onDotBtnClick(view: View) {
        AppLog.log("dotBtn onClick")
        mainActivity?.setEffectEnabled(closeShadow?.visibility == View.VISIBLE)
    }

    /**
     * Steps the slider up one percent and caps at 100: at 99 the label becomes "100%", and at 100
     * the method returns without changing anything.
     */
    private fun onAddBtnClick(view: View) {
        arcProgress?.let {
            val current = it.percent
            if (current >= 100) return
            it.incrementPercent()
            val newValue = current + 1
            dotButton?.text = "$newValue%"
            AppLog.logDebug("dotBtn=$newValue%")
            savedPercent = newValue
            // The service receives the slider's progress, not the displayed percent; the
            // single-parallelism dispatcher keeps rapid taps from arriving out of order.
            CoroutineScope(sendDispatcher).launch {
                mainActivity?.setVolumeBoostLevel(it.progress)
                // Skips saving if the fragment has lost its context by the time this runs.
                context?.let { ctx -> ProgressStore.instance.saveProgress(ctx, it.progress) }

                if (MusicEffectService.vibrateEnabled) {
                    // Pattern 0 ms wait then 60 ms on; -1 means the pattern does not repeat.
                    vibrator?.vibrate(longArrayOf(0, 60), -1)
                }

                // refreshService is called on the main thread, after the level has been sent and
                // saved.
                withContext(Dispatchers.Main) {
                    mainActivity?.refreshService()
                }
            }
        }
    }

    /**
     * Mirror of onAddBtnClick with a floor of 0: at 1 the label becomes "0%", and at 0 nothing
     * happens.
     */
    private fun onReduceBtnClick(view: View) {
        arcProgress?.let {
            val current = it.percent
            if (current <= 0) return
            it.decrementPercent()
            val newValue = current - 1
            dotButton?.text = "$newValue%"
            AppLog.logDebug("dotBtn=$newValue%")
            savedPercent = newValue
            CoroutineScope(sendDispatcher).launch {
                mainActivity?.setVolumeBoostLevel(it.progress)
                context?.let { ctx -> ProgressStore.instance.saveProgress(ctx, it.progress) }

                if (MusicEffectService.vibrateEnabled) {
                    vibrator?.vibrate(longArrayOf(0, 60), -1)
                }

                withContext(Dispatchers.Main) {
                    mainActivity?.refreshService()
                }
            }
        }
    }



    /**
     * The casts throw if the layout's views have other types; the visualizer starts hidden when
     * MainActivity.visualizerOn is false.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.virtualizer_fragment, container, false)

        rootLayout = root.findViewById(R.id.rl_root)
        dotButton = root.findViewById<View>(R.id.dotBtn) as TextView
        bgLayoutView = root.findViewById(R.id.bgLayout)
        bgLayout1View = root.findViewById(R.id.bgLayout1)
        closeShadow = root.findViewById<View>(R.id.closeShadow) as ImageView
        arcProgress = root.findViewById<View>(R.id.visualizer) as ArcProgressView
        visualView = root.findViewById(R.id.circleVisualView)
        addButton = root.findViewById<View>(R.id.addBtn) as ImageView
        reduceButton = root.findViewById<View>(R.id.reduceBtn) as ImageView

        if (!MainActivity.visualizerOn) {
            visualView?.visibility = View.INVISIBLE
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stores the current progress as the view goes away, so a reopened view loads the last
        // level.
        context?.let {
            arcProgress?.let { arc ->
                ProgressStore.instance.saveProgress(it, arc.progress)
            }
        }
        scaleAnimator?.apply {
            // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
            // would otherwise touch views after destruction.
            removeAllListeners()
            cancel()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Pending coroutines use mainActivity?., so after detach their sends and refreshes do
        // nothing.
        mainActivity = null
    }

    /**
     * Hide requests always hide. Show requests do nothing until the first scale-up has ended.
     * After that the view is shown if the preference allows (null preferences count as allowed),
     * then kept and fed by the capture listener only while loudness is on. Otherwise it is hidden
     * again and the listener is detached.
     */
    fun updateVisualizer(makeVisible : Boolean, playing: Boolean)
    {
        layoutReady = true
        if (makeVisible) {
            // awaitingFirstShow starts true and is set false only when a scale-up animation ends, so show
            // requests are ignored until the ON layout has been shown once.
            if (awaitingFirstShow) {
                return
            }
            val loudnessOn = mainActivity != null && mainActivity?.isLoudnessOn() == true
            if (visualView?.visibility != View.VISIBLE &&  preferences?.getBoolean("is_vitulizer", true) != false) {
                visualView?.visibility = View.VISIBLE
            }
            if (loudnessOn) {
                visualView?.let { circleView ->
                    mainActivity?.setVisualizerListener(circleView.captureListener)
                    // The playing flag decides whether the visualizer animates, while visibility
                    // depends on loudness.
                    circleView.setEnable(playing)
                }
            } else {
                visualView?.visibility = View.INVISIBLE
                mainActivity?.setVisualizerListener(null)
            }
        } else {
            if (visualView?.visibility == View.VISIBLE) {
                visualView?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Set the arc slider percent (UI only).
     */
    fun setPercent(percent: Int) {
        arcProgress?.apply {
            // The label reads the arc's percent right after the animation starts, so it shows
            // whatever value the view reports at that moment.
            startProgressAnimation(percent, false)
            dotButton?.text = "${arcProgress?.percent}%"
        }
    }

    /**
     * Animate switching from boost ON to OFF state.
     */
    fun animateScaleDown(duration: Int) {
        scaleAnimator?.apply {
            // Cancelling a running scale-up with its listeners removed keeps its end callback from
            // restoring the ON layout mid-switch.
            removeAllListeners()
            cancel()
        }

        // The cover shrinks from 1.6 to 1.0; the anticipate-overshoot interpolator dips before and
        // overshoots past these values.
        val propertyX = PropertyValuesHolder.ofFloat("scaleX", 1.6f, 1.0f)
        val propertyY = PropertyValuesHolder.ofFloat("scaleY", 1.6f, 1.0f)
        scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(closeShadow, propertyX, propertyY)
        scaleAnimator?.apply {
            interpolator = AnticipateOvershootInterpolator()
            setDuration(duration.toLong())
            addListener(object : Animator.AnimatorListener {
                // The OFF layout is applied at the start, so the ON controls vanish at once while
                // the cover shrinks.
                override fun onAnimationStart(animation: Animator) {
                    arcProgress?.visibility = View.INVISIBLE
                    bgLayoutView?.visibility = View.INVISIBLE
                    bgLayout1View?.visibility = View.INVISIBLE
                    closeShadow?.visibility = View.VISIBLE
                    visualView?.visibility = View.INVISIBLE
                    dotButton?.text = "OFF"
                    addButton?.visibility = View.INVISIBLE
                    reduceButton?.visibility = View.INVISIBLE
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Re-enables the label that setEffectEnabled disabled before starting the
                    // switch.
                    dotButton?.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Uses mainActivity, so preferences stay null if onAttach found no MainActivity.
        preferences = mainActivity?.getSharedPreferences("setting_preference", Context.MODE_PRIVATE)

        dotButton?.setOnClickListener { onDotBtnClick(it) }
        addButton?.setOnClickListener { onAddBtnClick(it) }
        reduceButton?.setOnClickListener { onReduceBtnClick(it) }
        closeShadow?.setOnClickListener { onCloseShadowClick(it) }

        arcProgress?.apply {
            // The max and the listener are set before the saved level is assigned at the end of
            // this block.
            setMaxValue(LimitConfig.instance.maxLimit())
            setImages(R.mipmap.home5_bg_dark_blue, R.mipmap.home5_icon_dot_dark_blue)
            // Load saved percentage
            savedPercent = ProgressStore.instance.loadProgress(context)
            setOnPercentChangeListener(object : ArcProgressView.OnPercentChangeListener {
                // Refreshes the service and saves once per gesture, on release, rather than on
                // every drag step.
                override fun onTouchRelease() {
                    mainActivity?.let { activity ->
                        activity.refreshService()
                        arcProgress?.let {
                            ProgressStore.instance.saveProgress(activity, it.progress)
                        }
                    }
                }

                override fun onDragProgress() {
                    arcProgress?.let {
                        if (!MusicEffectService.vibrateEnabled) return
                        // While dragging, vibrates at every multiple of ten, e.g. 30% buzzes and
                        // 31% does not.
                        if (it.percent % 10 == 0) {
                            vibrator?.vibrate(longArrayOf(0, 60), -1)
                        }
                    }
                }

                override fun onPercentChanged(percent: Int, fromUser: Boolean) {
                    AppLog.log("percent=$percent")
                    dotButton?.text = "$percent%"
                    // Only user changes push the level to the activity. Programmatic updates just
                    // relabel, and onTouchRelease refreshes and saves.
                    if (fromUser && mainActivity != null) {
                        CoroutineScope(sendDispatcher).launch {
                            arcProgress?.let {
                                mainActivity?.setVolumeBoostLevel(it.progress)
                            }
                        }
                    }
                }
            })
            progress = savedPercent
        }
    }

    private fun onCloseShadowClick(view: View) {
        // Tapping the cover behaves exactly like tapping the label.
        dotButton?.performClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentHost) {
            callback = context
        }

        // After super.onAttach this.context is the host; the cast throws if a non-null host is not
        // MainActivity.
        mainActivity = this.context as MainActivity?

        mainActivity?.let {
            vibrator = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun applyTheme(theme: Theme) {
        // Theme images and the visualizer colour are applied to views that already exist; the
        // colour is skipped while no activity is attached.
        arcProgress?.setImages(theme.arcBackgroundRes, theme.thumbRes)
        dotButton?.setBackgroundResource(theme.dotBackgroundRes)

        mainActivity?.let {
            visualView?.setColor(ColorResolver.resolve(it, theme.colorRes))
        }
    }

    /**
     * Enable/disable boost (animated) based on the master switch.
     */
    fun setEffectEnabled(enable: Boolean) {
        // Enabling disables the label for the 600 ms grow animation, and the scale-up end callback
        // re-enables it. A main-thread coroutine waits the same 600 ms, then reloads the stored
        // level into the arc. Disabling runs updateVisualizer's show path with playing false,
        // keeps the current progress in savedPercent, then shrinks.
        if (enable) {
            dotButton?.isEnabled = false
            animateScaleUp(600)
            CoroutineScope(Dispatchers.Main).launch {
                delay(600)
                context?.let {
                    arcProgress?.progress = ProgressStore.instance.loadProgress(it)
                }
            }
        } else {
            dotButton?.isEnabled = false
            updateVisualizer(true, false)
            arcProgress?.let { savedPercent = it.progress }
            animateScaleDown(600)
        }
    }

    fun setPageSelected(selected: Boolean)
    {
        // Acts only on selection, when loudness is on and the cover still shows; exceptions, such
        // as a failing cast, are logged and swallowed.
        if (selected) {
            try {
                if (mainActivity == null) {
                    // Re-resolves the activity if onDetach cleared it earlier.
                    mainActivity = context as MainActivity?
                }

                if (mainActivity?.isLoudnessOn() == true) {
                    if (closeShadow?.visibility == View.VISIBLE) {
                        if (mainActivity?.isServiceConnected() == true) {
                            savedPercent = ProgressStore.instance.loadProgress(context)
                            // A 0 ms scale-up switches straight to the ON layout; launching on
                            // Dispatchers.Main runs the progress animation in a later main-thread
                            // turn.
                            animateScaleUp(0)
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(0)
                                arcProgress?.startProgressAnimation(savedPercent, false)
                                dotButton?.text = "${arcProgress?.percent}%"
                            }
                        } else {
                            // Without a service connection the cover stays and the label reads
                            // "OFF".
                            dotButton?.text = "OFF"
                        }
                    }
                }
            } catch (ex: Exception) {
                AppLog.logError(ex)
            }
        }
    }

    /**
     * Animate switching from boost OFF to ON state.
     */
    fun animateScaleUp(duration: Int) {
        // Grows the cover from 1.0 to 1.6 and swaps to the ON layout only at the end. The
        // visualizer is shown only if the preference is true; null preferences keep it hidden,
        // unlike updateVisualizer. The end callback also clears awaitingFirstShow and re-enables
        // the label.
        scaleAnimator?.apply {
            removeAllListeners()
            cancel()
        }

        val propertyX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.6f)
        val propertyY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.6f)
        scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(closeShadow, propertyX, propertyY)
        scaleAnimator?.apply {
            interpolator = AnticipateOvershootInterpolator()
            setDuration(duration.toLong())
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    arcProgress?.visibility = View.VISIBLE
                    closeShadow?.visibility = View.INVISIBLE
                    bgLayoutView?.visibility = View.VISIBLE
                    bgLayout1View?.visibility = View.VISIBLE

                    if (preferences?.getBoolean("is_vitulizer", true) == true) {
                        visualView?.visibility = View.VISIBLE
                    }

                    addButton?.visibility = View.VISIBLE
                    reduceButton?.visibility = View.VISIBLE

                    dotButton?.text = "${arcProgress?.percent}%"

                    awaitingFirstShow = false
                    // The visualizer is refreshed only after an external updateVisualizer call has
                    // happened and a host is set, with loudness-enabled passed as the playing
                    // flag.
                    if (layoutReady) {
                        if (callback != null) {
                            updateVisualizer(true, callback?.isLoudnessEnabled(context) == true)
                        }
                    }
                    dotButton?.isEnabled = true
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }
}
