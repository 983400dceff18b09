/*
 * Drives a bass-boost screen that switches between a collapsed "OFF" state and an expanded arc
 * control whose level is sent to the host activity. Levels come from dragging the arc or from the
 * add and reduce buttons; each send runs on a single-thread dispatcher and the level is saved
 * through DisplayUtils. Turning the effect on or off runs a scale animation on the off-state
 * image, and its callbacks show or hide the controls. The fragment must be attached to a
 * MainActivity, which onAttach stores before onActivityCreated reads preferences and wires the
 * listeners. The visualizer is only driven after the first expand animation has finished.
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

class BassBoosterFragment : Fragment() {

    // 1. 视图
    private var visualView: CircleVisualView? = null
    /**
     * Set by any updateVisualizer call made while the activity is attached, even one that returns
     * early, so animateOn's end callback knows the visualizer was requested.
     */
    private var visualizerReady = false
    private var percentText: TextView? = null
    private var closeShadow: ImageView? = null
    private var arcProgress: ArcProgressView? = null
    private var bgLayout: View? = null
    private var bgLayout1: View? = null
    private var addButton: ImageView? = null
    private var reduceButton: ImageView? = null

    // 2. 状态持有
    private var vibrator: Vibrator? = null
    private var preferences: SharedPreferences? = null
    private var mainActivity: MainActivity? = null
    private var listener: FragmentHost? = null
    private var animator: ObjectAnimator? = null
    /**
     * Fragment-side copy of the last bass level, kept apart from the arc's own value;
     * setPageSelected replays it into the arc animation.
     */
    private var progress = 0
    /**
     * Stays true until the first animateOn end callback, blocking updateVisualizer's show path
     * before the controls are visible.
     */
    private var awaitingFirstShow = true

    private val handler = Handler(Looper.getMainLooper())
    /** Runs one send at a time, so the levels reach the service in the order they were set. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val sendDispatcher = Dispatchers.Default.limitedParallelism(1)
    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bass_fragment, container, false)
        percentText = view.findViewById(R.id.dotBtn)
        bgLayout = view.findViewById(R.id.bgLayout)
        bgLayout1 = view.findViewById(R.id.bgLayout1)
        closeShadow = view.findViewById(R.id.closeShadow)
        arcProgress = view.findViewById(R.id.bassBooster)
        visualView = view.findViewById(R.id.circleVisualView)
        addButton = view.findViewById(R.id.addBtn)
        reduceButton = view.findViewById(R.id.reduceBtn)
        // The visualizer starts hidden when the activity-wide flag is off.
        if (!MainActivity.visualizerOn) visualView?.visibility = View.GONE
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Persists the arc's level on destroy, so the next loadProgress restores it.
        arcProgress?.progress?.let {
            DisplayUtils.saveProgress(activity, it)
        }
        // Listeners are removed before cancel, so no animation callback runs against views after
        // destroy.
        animator?.removeAllListeners()
        animator?.cancel()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach; the listeners and coroutines reach the activity through safe calls,
        // so after this point they skip their activity work.
        mainActivity = null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)
        // Needs mainActivity, so it only works after onAttach has run.
        preferences = mainActivity?.getSharedPreferences("setting_preference", Context.MODE_PRIVATE)
        percentText?.setOnClickListener(::onPowerClick)
        addButton?.setOnClickListener(::onAddClick)
        reduceButton?.setOnClickListener(::onReduceClick)
        closeShadow?.setOnClickListener(::onDotClick)
        arcProgress?.apply {
            setImages(R.mipmap.home5_bg_dark_blue, R.mipmap.home5_icon_dot_dark_blue)
            // The saved level goes first into the fragment field, then into the arc.
            this@BassBoosterFragment.progress = DisplayUtils.loadProgress(this@BassBoosterFragment.context)
            progress = this@BassBoosterFragment.progress
            setOnPercentChangeListener(object : ArcProgressView.OnPercentChangeListener {
                override fun onDragProgress() {
                    // Gives haptic feedback only on multiples of ten, e.g. at 30 but not at 35;
                    // the pattern means no wait, 60 ms on, no repeat.
                    if (MusicEffectService.vibrateEnabled && (percent % 10) == 0) {
                        vibrator?.vibrate(longArrayOf(0, 60), -1)
                    }
                }

                // The service is refreshed and the level saved once when the finger lifts, not on
                // every drag step.
                override fun onTouchRelease() {
                    mainActivity?.refreshService()
                    DisplayUtils.saveProgress(this@BassBoosterFragment.activity, progress)
                }

                // The label always follows the arc, but only user changes are sent; changes made
                // by code, such as restoring a level, update the text without a send.
                override fun onPercentChanged(percent: Int, isFromUser: Boolean) {
                    percentText?.text = "${percent}%"
                    if (isFromUser && mainActivity != null) {
                        this@BassBoosterFragment.progress = percent
                        // Each change gets its own coroutine, but the single-thread dispatcher
                        // runs them one after another.
                        CoroutineScope(sendDispatcher).launch {
                            mainActivity?.setBassLevel(percent)
                        }
                    }
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentHost) listener = context
        // The cast throws if the host is not a MainActivity, so attaching to any other activity
        // fails here.
        mainActivity = (context as MainActivity).apply {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun setEffectEnabled(enabled: Boolean) {
        arcProgress?.apply {
            if (enabled) {
                // The label stops taking clicks until the animation's end callback turns it back
                // on, so a second tap cannot start a competing toggle.
                percentText?.isEnabled = false
                animateOn(600)
                // Once the 600 ms expand has run, the saved level is loaded back into the arc.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(600)
                    progress = DisplayUtils.loadProgress(this@BassBoosterFragment.activity)
                }
            } else {
                percentText?.isEnabled = false
                // Hides the visualizer at once, before the collapse animation starts.
                updateVisualizer(true, false)
                // Copies the arc's current level into the fragment field before collapsing, so it
                // can be replayed later.
                this@BassBoosterFragment.progress = progress
                animateOff(600)
            }
        }
    }

    fun updateVisualizer(show: Boolean, enabled: Boolean) {
        try {
            // Nothing happens while no activity is attached.
            mainActivity?.let { activity ->
                visualizerReady = true
                if (show) {
                    // Does nothing until animateOn has finished once and cleared awaitingFirstShow.
                    if (awaitingFirstShow) return
                    val bassOn = activity.isBassEnabled()
                    visualView?.let { view ->
                        if (view.visibility != View.VISIBLE && preferences?.getBoolean("is_vitulizer", true) == true) {
                            view.visibility = View.VISIBLE
                        }
                    }

                    // With bass on, the view's capture listener is given to the activity; with
                    // bass off, the listener is cleared and the view hidden.
                    if (bassOn) {
                        visualView?.let {
                            activity.setVisualizerListener(it.captureListener)
                            it.setEnable(enabled)
                        }
                    } else {
                        visualView?.visibility = View.GONE
                        activity.setVisualizerListener(null)
                    }
                } else {
                    visualView?.let { if (it.visibility != View.GONE) it.visibility = View.GONE }
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    fun applyTheme(theme: Theme) {
        arcProgress?.setImages(theme.arcResId,  theme.thumbResId)
        percentText?.setBackgroundResource(theme.dotBgResId)
        visualView?.let { view ->
            mainActivity?.let { activity ->
                val resolvedColor = ColorResolver.resolveColor(activity, theme.colorResId)
                view.setColor(resolvedColor)
            }
        }
    }

    fun setPageSelected(hasFocus: Boolean) { // 1. 逻辑判定：只处理有焦点的情况
        if (hasFocus) {
            try {
                // Acts only when bass is on yet the collapsed image is still showing, i.e. the
                // screen lags behind the effect state.
                if (mainActivity?.isBassEnabled() == true) {
                    if (closeShadow?.visibility == View.VISIBLE) {
                        if (mainActivity?.isServiceConnected() == true) { // 3. 执行动效与显示：更新 UI 状态
                            // A zero duration jumps straight to the expanded layout through the
                            // same end callback.
                            animateOn(0)
                            // The launch puts the arc animation in a later main-thread pass, after
                            // animateOn has run.
                            CoroutineScope(Dispatchers.Main).launch {
                                delay(0)
                                arcProgress?.startProgressAnimation(progress, false)
                            }
                        } else {
                            // Bass on but not connected keeps the off label.
                            percentText?.text = "OFF"
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reads the arc's percent, steps it once and mirrors the step locally, e.g. 42 becomes 43 for
     * the label, field and send; at 100 the click does nothing.
     */
    private fun onAddClick(view: View) {
        arcProgress?.let {
            var p = it.percent
            if (p >= 100) return
            it.incrementPercent()
            p++
            percentText?.text = "$p%"
            progress = p
            CoroutineScope(sendDispatcher).launch {
                // Send, save, vibrate and refresh run in order on the serial dispatcher; only the
                // service refresh goes back to the main thread.
                AppLog.log("percent=$p")
                mainActivity?.setBassLevel(p)
                // Saves the arc's progress, not p.
                DisplayUtils.saveProgress(activity, it.progress)
                if (MusicEffectService.vibrateEnabled) vibrator?.vibrate(longArrayOf(0, 60), -1)
                withContext(Dispatchers.Main) { mainActivity?.refreshService() }
            }
        }
    }

    private fun onReduceClick(view: View) {
        arcProgress?.let {
            var p = it.percent
            // The floor is 0, matching the ceiling of 100 in onAddClick.
            if (p <= 0) return
            it.decrementPercent()
            p--
            percentText?.text = "$p%"
            progress = p
            CoroutineScope(sendDispatcher).launch {
                mainActivity?.setBassLevel(p)
                DisplayUtils.saveProgress(activity, it.progress)
                if (MusicEffectService.vibrateEnabled) vibrator?.vibrate(longArrayOf(0, 60), -1)
                withContext(Dispatchers.Main) { mainActivity?.refreshService() }
            }
        }
    }

    /**
     * 开启动画：放大关闭按钮后显示调节控件
     */
    private fun animateOn(duration: Int) {
        // Any running animation is stopped with its listeners removed first, so an old end
        // callback cannot undo this one's layout.
        animator?.removeAllListeners()
        animator?.cancel()
        // Grows the off-state image from 1.0 to 1.6 times; the controls appear only when this
        // ends.
        animator = ObjectAnimator.ofPropertyValuesHolder(
            closeShadow,
            PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.6f),
            PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.6f)).apply {
                interpolator = AnticipateOvershootInterpolator()
                this.duration = duration.toLong()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        arcProgress?.visibility = View.VISIBLE
                        closeShadow?.visibility = View.GONE
                        bgLayout?.visibility = View.VISIBLE
                        bgLayout1?.visibility = View.VISIBLE
                        // Uses the same preference check and default as updateVisualizer.
                        if (preferences?.getBoolean("is_vitulizer", true) == true) visualView?.visibility = View.VISIBLE
                        addButton?.visibility = View.VISIBLE
                        reduceButton?.visibility = View.VISIBLE
                        percentText?.text = "${arcProgress?.percent}%"
                        // Clearing awaitingFirstShow lets updateVisualizer run from now on.
                        awaitingFirstShow = false
                        // A visualizer request that came in before this animation finished is now
                        // replayed, with enabled taken from the host's bass state.
                        if (visualizerReady && listener != null) {
                            val host = listener
                            updateVisualizer(true, mainActivity != null && host != null && host.isBassEnabled())
                        }
                        percentText?.isEnabled = true
                    }
                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
            }
        animator?.start()
    }

    /**
     * Mirrors animateOn in reverse, from 1.6 back to 1.0, but swaps the layout at the start
     * instead of the end.
     */
    private fun animateOff(duration: Int) {
        animator?.removeAllListeners()
        animator?.cancel()
        animator = ObjectAnimator.ofPropertyValuesHolder(
            closeShadow,
            PropertyValuesHolder.ofFloat("scaleX", 1.6f, 1.0f),
            PropertyValuesHolder.ofFloat("scaleY", 1.6f, 1.0f)).apply {
                interpolator = AnticipateOvershootInterpolator()
                this.duration = duration.toLong()
                addListener(object : Animator.AnimatorListener {
                    // Controls are hidden and "OFF" shown as soon as the collapse starts.
                    override fun onAnimationStart(animation: Animator) {
                        bgLayout?.visibility = View.INVISIBLE
                        bgLayout1?.visibility = View.INVISIBLE
                        visualView?.visibility = View.GONE
                        closeShadow?.visibility = View.VISIBLE
                        arcProgress?.visibility = View.INVISIBLE
                        percentText?.text = "OFF"
                        addButton?.visibility = View.GONE
                        reduceButton?.visibility = View.GONE
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) { percentText?.isEnabled = true }
                    override fun onAnimationRepeat(animation: Animator) {}
            })
        }
        animator?.start()
    }

    private fun onPowerClick(view: View) {
        // A visible off-state image asks to enable bass; otherwise the tap asks to disable it.
        mainActivity?.setBassEnabled(closeShadow?.visibility == View.VISIBLE)
    }

    /**
     * Taps on the collapsed image go through the label's click handler, so both toggle the same
     * way.
     */
    private fun onDotClick(view: View) {
        percentText?.performClick()
    }
}
