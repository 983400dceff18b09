/*
 * Drives a circular preset dial and keeps the host's equalizer in step with it. A step on the
 * dial, or a preset-change broadcast from the service, becomes a preset index in ThemeManager, an
 * icon and label under the dot button, and a setEqPreset call on the host. Dial position 0 stands
 * for the custom or saved preset, and position n stands for entry n-1 of ThemeManager.equalizers.
 * The position is saved and restored through DisplayUtils. Two scale animations on closeShadow
 * switch between the "off" look and the dial, labels and visualizer. onAttach must run first,
 * because receiver registration, prefs and the click handlers all go through mainActivity.
 */
package unnamed

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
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
import com.music.tools.equalizer.bassbooster_v2.view.CircleVisualView
import com.music.tools.equalizer.bassbooster_v2.view.EQArcProgressView
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

/**
 * Keeps lastPercent as the one record of the applied dial position. Every path that applies a
 * preset updates it, and enabling the effect moves the dial back to it.
 */
class EqualizerFragment : Fragment() {
    /**
     * The dial's value is a step position, not a preset index: 0 means custom or saved preset, and
     * n selects ThemeManager.equalizers[n-1].
     */
    private var equalizerView: EQArcProgressView? = null;
    private var circleImageLayout: RelativeLayout? = null;
    private var mainActivity: MainActivity? = null;

    private var circlePointBg: ImageView? = null;
    private var dotButton: ImageView? = null;

    private var dotText: TextView? = null;

    private var offText: TextView? = null;

    /**
     * Visible only while the "off" look is up, so its visibility also serves as the on/off test in
     * the dot button's click handler.
     */
    private var closeShadow: ImageView? = null;
    /**
     * Stays true until the first playShadowPulse ends, and until then updateVisualizer ignores
     * requests to show the visualizer.
     */
    private var awaitingFirstShow: Boolean = true;

    /**
     * -1 means no position applied yet. onStepChanged compares against it so that a repeated step
     * does not apply the same preset twice.
     */
    private var lastPercent = -1;

    private var vibrator: Vibrator? = null;
    private var circleBg: ImageView? = null;

    private var visualView: CircleVisualView? = null;
    private var bgLayout1: View? = null
    private var bgLayout: View? = null;

    /**
     * Bound to the main looper so the delayed dial animation in playShadowPulse runs on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read for the "is_vitulizer" flag; a missing key counts as true.
     */
    private var prefs: SharedPreferences? = null;

    /**
     * Held so playShadowPulse can skip a new pulse while one is still running.
     */
    private var shadowAnimator: ObjectAnimator? = null;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val root  = inflater.inflate(R.layout.equalizer_fragment, container, false)

        // Each view is looked up once here; a missing id leaves its field null, and the later ?.
        // calls then skip that view.
        dotButton = root?.findViewById(R.id.dotBtn);

        dotText = root?.findViewById(R.id.dotTxt);

        offText = root?.findViewById(R.id.offTxt);

        bgLayout = root?.findViewById(R.id.bgLayout);

        bgLayout1 = root?.findViewById(R.id.bgLayout1);

        closeShadow = root?.findViewById(R.id.closeShadow);

        equalizerView = root?.findViewById(R.id.equalizer);

        circleImageLayout = root?.findViewById(R.id.circleImage);

        circleBg = root?.findViewById(R.id.circleBg);

        circlePointBg = root?.findViewById(R.id.circlePointBg);

        visualView = root?.findViewById(R.id.circleVisualView);

        // The visualizer starts hidden when MainActivity.visualizerOn is false. updateVisualizer
        // and playShadowPulse can show it again later.
        if (!MainActivity.visualizerOn) {
            visualView?.visibility = View.GONE;
        }
        return root;

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Register the receiver for preset changes
        val intentFilter = IntentFilter().apply {
            addAction(MusicEffectService.ACTION_PRESET_CHANGE)
        }
        // A failed registration is only printed, and the rest of the setup still runs.
        try {
            // From 33 the export flag is required; the service in this app sends the action.
            if (Build.VERSION.SDK_INT >= 33) {
                mainActivity?.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                mainActivity?.registerReceiver(receiver, intentFilter);
            }
        }catch (e: Exception){
            e.printStackTrace();
        }

        // Same preference file that updateVisualizer and playShadowPulse read for the visualizer
        // flag.
        prefs = mainActivity?.getSharedPreferences("setting_preference", Context.MODE_PRIVATE);

        // Passes true while closeShadow is visible (the "off" look), so each click asks the host
        // for the opposite of the state on screen.
        dotButton?.setOnClickListener {
            mainActivity?.setEqEnabled(closeShadow?.visibility == View.VISIBLE);
        }

        // Tapping the shadow acts exactly like tapping the dot button.
        closeShadow?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dotButton?.performClick();
            }

        });

        // Loaded before the listener is set, so a first step that equals the saved position is
        // treated as no change.
        lastPercent = DisplayUtils.getSavedPosition(mainActivity)

        equalizerView?.setOnPercentChangeListener(object : EQArcProgressView.OnPercentChangeListener{
            override fun onAngleChanged() {

            }

            override fun onStepChanged(percent: Int, fromUser: Boolean) {
                // Negative steps carry no preset and are dropped.
                if (percent < 0) return;
                // A step past the preset list puts the dial back on the last preset.
                if (percent > ThemeManager.equalizers.size) {
                    equalizerView?.value = ThemeManager.equalizers.size
                    return
                }
                // The preset, broadcast and vibration fire once per change of position, not once
                // per callback.
                if (lastPercent != percent) {
                    // Position 0 selects index -1 when custom is chosen; otherwise it selects the
                    // index stored in AppSettings, clamped to the last entry. Example: stored 30
                    // with 20 presets gives index 19.
                    if (percent == 0) {
                        if (DisplayUtils.isCustomSelected(context)) {
                            ThemeManager.equalizerIndex = -1
                            dotButton?.setImageResource(R.mipmap.icon_type_custom)
                            dotText?.setText(R.string.fenvaro_custom)
                        } else {
                            ThemeManager.equalizerIndex = AppSettings.getInstance(context).getPresetIndex()
                            if (ThemeManager.equalizers != null
                                && ThemeManager.equalizerIndex >= ThemeManager.equalizers.count()
                            ) {
                                ThemeManager.equalizerIndex = ThemeManager.equalizers.count() - 1
                            }
                            // A negative stored index falls back to the custom icon and label.
                            if (ThemeManager.equalizers != null && ThemeManager.equalizerIndex >= 0) {
                                dotButton?.setImageResource(
                                    EqualizerFragment.Companion.iconAt(
                                        ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                                    )
                                )
                                dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                            } else {
                                dotButton?.setImageResource(R.mipmap.icon_type_custom)
                                dotText?.setText(R.string.fenvaro_custom)
                            }
                        }
                    } else {
                        // Example: step 3 selects ThemeManager.equalizers[2] and shows its type's
                        // icon and its name.
                        ThemeManager.equalizerIndex = percent - 1
                        if (ThemeManager.equalizers != null) {
                            dotButton?.setImageResource(
                                EqualizerFragment.Companion.iconAt(
                                    ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                                )
                            )
                            dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                        }
                    }
                    lastPercent = percent;
                    // The host receives the raw dial position, not the list index.
                    mainActivity?.setEqPreset(percent);

                    // Tells the custom-EQ page about the change only while that page is visible.
                    if (MainActivity.eqPageVisible) {
                        mainActivity?.sendBroadcast(
                            IntentFactory.createIntent(
                                mainActivity!!,
                                MusicEffectService.ACTION_EQ_NOTI_CUSTOM_EQ_FRAGMENT
                            )
                        )
                    }

                    if(MusicEffectService.vibrateEnabled){
                        // Pattern with no delay and one 60 ms pulse; -1 means it does not repeat.
                        vibrator?.vibrate(longArrayOf(0, 60), -1)
                    }
                }
            }

        })

        // Draws the restored position once at start-up. The upper bound is the size of the icon
        // array in use (27 or 17), not the preset list.
        if (lastPercent >= 0 && lastPercent < EqualizerFragment.Companion.count()) {
            if (lastPercent == 0) {
                // iconAt(14) is icon_type_custom in both icon arrays, so this matches the custom
                // branch in onStepChanged.
                if (DisplayUtils.isCustomSelected(context)) {
                    dotButton?.setImageResource(
                        EqualizerFragment.Companion.iconAt(
                            14
                        )
                    )
                    dotText?.setText(resources.getString(R.string.fenvaro_custom))
                } else {
                    if (ThemeManager.equalizerIndex >= 0 && ThemeManager.equalizers != null) {
                        dotButton?.setImageResource(
                            EqualizerFragment.Companion.iconAt(
                                ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                            )
                        )
                        dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                    } else {
                        dotButton?.setImageResource(
                            EqualizerFragment.Companion.iconAt(
                                14
                            )
                        )
                        dotText?.setText(resources.getString(R.string.fenvaro_custom))
                    }
                }

            } else if (lastPercent - 1 >= 0
                && lastPercent - 1 < ThemeManager.equalizers.count()
            ) {
                dotButton?.setImageResource(
                    EqualizerFragment.Companion.iconAt(
                        ThemeManager.equalizers[lastPercent - 1].type
                    )
                )
                dotText?.setText(ThemeManager.equalizers[lastPercent - 1].name)
            }
        }
    }

    /**
     * Drops the host reference and clears the shared instance, so calls routed through
     * mainActivity do nothing after this point.
     */
    override fun onDetach() {
        super.onDetach()
        mainActivity = null;
        instance = null;
    }

    /**
     * Runs before onDetach, so mainActivity is still set for unregistering and saving.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unregister the receiver and remember the current position
        mainActivity?.unregisterReceiver(receiver)

        equalizerView?.let {
            // The saved value is what onActivityCreated and refreshPresetText read back into
            // lastPercent.
            DisplayUtils.savePosition(mainActivity, it.value)
        }
    }

    /**
     * The host must be a MainActivity, or the cast throws. The vibrator is only used when
     * MusicEffectService.vibrateEnabled is set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as MainActivity?;
        // Only used for the short pulse given on a preset change.
        vibrator = mainActivity?.getSystemService(Context.VIBRATOR_SERVICE)
                as Vibrator;
    }

    /**
     * showVisualizer false only hides the view. When true, the view can be shown, and the capture
     * listener is attached only while the host effect is on; with the effect off, the view is
     * hidden and the listener is detached.
     */
    fun updateVisualizer(showVisualizer: Boolean, playing: Boolean) {
        try{
            mainActivity?.let { activity ->
                val vs = visualView ?: return;
                if (showVisualizer) {
                    // Before the first "on" pulse has ended, a request to show the visualizer is
                    // ignored.
                    if (awaitingFirstShow) {
                        return
                    }
                    val effectOn = activity.isEffectEnabled()
                    if (visualView?.visibility != View.VISIBLE) {
                        // A hidden view comes back only if the visualizer preference is on, but
                        // the listener below is still wired either way.
                        if (prefs?.getBoolean(
                                "is_vitulizer",
                                true
                            ) == true
                        ) {
                            visualView?.visibility = View.VISIBLE
                        }
                    }
                    if (effectOn) {
                        visualView?.let {
                            // Capture data is sent to the view only while the effect is enabled.
                            // playing decides whether the view renders.
                            activity.setVisualizerListener(it.captureListener);
                            visualView?.setEnable(playing);
                        }
                    } else {
                        visualView?.visibility = View.GONE
                        activity.setVisualizerListener(null);
                    }
                } else {
                    // The capture listener is left as it is here; only the effect-off branch above
                    // detaches it.
                    if (vs.visibility != View.GONE) {
                        visualView?.visibility = View.GONE
                    }
                }
            }
        }catch (e: NullPointerException){
            e.printStackTrace();
        }
    }

    /**
     * Shrinks closeShadow from 1.6x to normal size. The "off" look is applied in onAnimationStart,
     * so it shows at once and not when the animation ends.
     */
    fun playCloseShadowAnimation(duration: Int){
        val animX = PropertyValuesHolder.ofFloat("scaleX", 1.6f, 1f)
        val animY = PropertyValuesHolder.ofFloat("scaleY", 1.6f, 1f)
        val shadowAnim = ObjectAnimator.ofPropertyValuesHolder(closeShadow, animX, animY)
        // The shadow first pulls back slightly, then overshoots before it settles.
        shadowAnim.interpolator = AnticipateOvershootInterpolator()
        shadowAnim.duration = duration.toLong();
        shadowAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                try{
                    if (equalizerView != null) {
                        // The dial is reset before it is hidden, so it shows its idle state when
                        // playShadowPulse reveals it again.
                        equalizerView?.reset()
                        equalizerView?.visibility = View.INVISIBLE;
                    }
                    closeShadow?.visibility = View.VISIBLE;
                    bgLayout?.visibility = View.INVISIBLE;
                    bgLayout1?.visibility = View.INVISIBLE;
                    dotText?.visibility = View.INVISIBLE;
                    circleBg?.visibility = View.INVISIBLE;
                    offText?.visibility = View.VISIBLE;
                    dotButton?.visibility = View.INVISIBLE;
                    // GONE rather than INVISIBLE, so the visualizer also takes no layout space
                    // while off.
                    visualView?.visibility = View.GONE;
                    circlePointBg?.visibility = View.INVISIBLE;
                }catch (e: NullPointerException){
                    e.printStackTrace();
                }
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        shadowAnim.start()
    }

    /**
     * Reloads the saved slider value and redraws the dot icon and label the same way
     * onActivityCreated does. It then pushes the value to the dial if the equalizer is on.
     */
    fun refreshPresetText() {
        // Reads the position saved by onDestroy or reset, not the dial's current value.
        lastPercent = DisplayUtils.getSavedPosition(mainActivity)
        AppLog.debug("lastPercent=$lastPercent")
        if (lastPercent >= 0 && lastPercent < EqualizerFragment.Companion.count()) {
            if (lastPercent == 0) {
                if (DisplayUtils.isCustomSelected(context)) {
                    dotButton?.setImageResource(
                        EqualizerFragment.Companion.iconAt(
                            14
                        )
                    )
                    dotText?.setText(resources.getString(R.string.fenvaro_custom))
                } else if (ThemeManager.equalizerIndex >= 0) {
                    dotButton?.setImageResource(
                        EqualizerFragment.Companion.iconAt(
                            ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                        )
                    )
                    dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                } else {
                    dotButton?.setImageResource(
                        EqualizerFragment.Companion.iconAt(
                            14
                        )
                    )
                    dotText?.setText(resources.getString(R.string.fenvaro_custom))
                }
            } else if (lastPercent - 1 < ThemeManager.equalizers.size) {
                dotButton?.setImageResource(
                    EqualizerFragment.Companion.iconAt(
                        ThemeManager.equalizers[lastPercent - 1].type
                    )
                )
                dotText?.setText(ThemeManager.equalizers[lastPercent - 1].name)
            }
        }
        // Pushes the reloaded position to the dial and may play the "on" pulse.
        setPageSelected(true);
    }

    /**
     * Does nothing until the fragment is attached and its dial is found. Loads the dial's three
     * bitmaps, the circle background and the visualizer colour from the theme.
     */
    fun applyTheme(theme: Theme) {
        val activity = mainActivity ?: return
        val view = equalizerView ?: return
        view.loadBitmaps(theme.progressImage(), theme.thumbImage(), theme.trackImage())
        circleImageLayout?.setBackgroundResource(theme.circleBackground());
        visualView?.setColor(ColorResolver.getColor(activity, theme.visualizerColor()));
    }

    /**
     * Does nothing unless selected is true, the equalizer is on and the service is connected.
     * It then moves the dial to lastPercent and, if the "off" text is still up, plays the pulse to
     * restore the "on" look.
     */
    fun setPageSelected(selected: Boolean) {
        // Only the page becoming selected matters; deselection changes nothing.
        if (!selected) {
            return
        }
        val activity = mainActivity ?: return
        if (!activity.isEqualizerOn()) {
            return
        }
        if (mainActivity?.isServiceConnected() == true) {
            equalizerView?.value = (lastPercent);
            if(offText?.visibility == View.VISIBLE) {
                playShadowPulse(600);
            }
        }
    }

    /**
     * Moves the dial to the position for ThemeManager.equalizerIndex and saves it. Index -1 gives
     * position 0, an index above 14 also gives 0, and any other index i gives i+1. Example: index
     * 4 gives position 5.
     */
    fun reset() {
        equalizerView?.let {
            // Clearing lastPercent makes the next dial step count as a change even if it lands on
            // the same position.
            lastPercent = -1;
            val idx = ThemeManager.equalizerIndex
            if (idx == -1) {
                it.value = 0;
            } else if (idx > 14) {
                it.value = 0;
            } else {
                it.value = (idx + 1);
            }
            DisplayUtils.savePosition(mainActivity, it.value);
        }
    }

    /**
     * Grows closeShadow from normal size to 1.6x, then restores the "on" look when the animation
     * ends. A duration of 0 restores the views without the dial's idle state or start animation.
     */
    fun playShadowPulse(duration: Int){
        try {
            val animX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.6f)
            val animY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.6f)

            closeShadow?.let {
                // Returns while a pulse is still running, so quick repeated calls do not stack
                // animators.
                if (shadowAnimator?.isRunning == true) return;

                shadowAnimator = ObjectAnimator.ofPropertyValuesHolder(it, animX, animY)
                shadowAnimator?.interpolator = AnticipateOvershootInterpolator()
                shadowAnimator?.duration = duration.toLong();
                shadowAnimator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        equalizerView?.let {
                            if (duration != 0) {
                                // Puts the dial in its idle state before it is shown, ready for
                                // the animation started below.
                                equalizerView?.setIdleState()
                            }
                            equalizerView?.visibility = View.VISIBLE;
                        }
                        closeShadow?.visibility = View.GONE;
                        // From here on, updateVisualizer may show the visualizer.
                        awaitingFirstShow = false;
                        // The dial animation starts 50 ms after the view becomes visible, on the
                        // main thread.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                if (duration != 0) {
                                    equalizerView?.startAnimation()
                                }
                            }
                        }, 50);
                        // The labels and background layers come back only when offText exists.
                        offText?.let {
                            it.visibility = View.INVISIBLE;
                            dotButton?.visibility = View.VISIBLE;
                            bgLayout?.visibility = View.VISIBLE;
                            bgLayout1?.visibility = View.VISIBLE;
                            dotText?.visibility = View.VISIBLE;
                        }
                        if (prefs?.getBoolean(
                                "is_vitulizer",
                                true
                            ) == true
                        ) {
                            visualView?.visibility = View.VISIBLE
                        }
                        circleBg?.let {
                            circleBg?.visibility = View.VISIBLE;
                            circlePointBg?.visibility = View.VISIBLE;
                        }
                        // Re-wires the capture listener. The visualizer renders only if the host
                        // effect is on.
                        updateVisualizer(true, mainActivity?.isEffectEnabled() ?: false)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
                shadowAnimator?.start()
            };
        }catch (e: Exception){
            AppLog.error(e);
        }
    }

    /**
     * Turning on puts the dial back on lastPercent (when one is set) and plays the pulse. Turning
     * off stops visualizer rendering and then plays the shrink animation that brings back the
     * "off" look.
     */
    fun setEffectEnabled(isOn: Boolean) {
        if (isOn) {
            equalizerView?.let {
                if (lastPercent >= 0) {
                    it.value = (lastPercent);
                }
            }
            playShadowPulse(600);
        } else {
            // With the effect still on, this keeps the listener but disables rendering; with it
            // off, it hides the view and detaches the listener.
            updateVisualizer(true, false);
            playCloseShadowAnimation(600);
        }
    }

    /**
     * Same as setEffectEnabled, except the dial always receives lastPercent, even -1.
     */
    fun refreshEqualizer(isOn: Boolean) {
        if (isOn) {
            equalizerView?.value = lastPercent
            playShadowPulse(600);
        } else {
            updateVisualizer(true, false);
            playCloseShadowAnimation(600);
        }
    }

    // Applies the preset position sent in the "pos" extra
    private val receiver = object : BroadcastReceiver() {
        // Repeats onStepChanged's mapping and side effects, but the position comes from the
        // service instead of the user, and lastPercent is not compared first.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MusicEffectService.ACTION_PRESET_CHANGE) {
                // A missing extra counts as position 0. Values above 15 become 0, then the value
                // is capped at the list size. Example: pos 12 with 10 presets becomes 10, which
                // selects entry 9.
                var percent = intent.getIntExtra("pos", 0);
                if (percent > 15) percent = 0;
                if (percent > ThemeManager.equalizers.size) percent = ThemeManager.equalizers.size

                // The dial is moved before the index and label are updated below.
                equalizerView?.value = (percent);
                if (percent == 0) {
                    if (DisplayUtils.isCustomSelected(this@EqualizerFragment.context)) {
                        ThemeManager.equalizerIndex = -1
                        dotButton?.setImageResource(R.mipmap.icon_type_custom)
                        dotText?.setText(R.string.fenvaro_custom)
                    } else {
                        // Same clamping as onStepChanged: a stored index past the end becomes the
                        // last entry.
                        ThemeManager.equalizerIndex =
                            AppSettings.getInstance(this@EqualizerFragment.context).getPresetIndex()
                        if (ThemeManager.equalizerIndex >= ThemeManager.equalizers
                                .count()
                        ) {
                            ThemeManager.equalizerIndex = ThemeManager.equalizers.count() - 1
                        }
                        if (ThemeManager.equalizerIndex >= 0) {
                            dotButton?.setImageResource(
                                EqualizerFragment.Companion.iconAt(
                                    ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                                )
                            )
                            dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                        } else {
                            dotButton?.setImageResource(R.mipmap.icon_type_custom)
                            dotText?.setText(R.string.fenvaro_custom)
                        }
                    }
                } else {
                    // Example: pos 4 selects ThemeManager.equalizers[3].
                    ThemeManager.equalizerIndex = percent - 1
                    dotButton?.setImageResource(
                        EqualizerFragment.Companion.iconAt(
                            ThemeManager.equalizers[ThemeManager.equalizerIndex].type
                        )
                    )
                    dotText?.setText(ThemeManager.equalizers[ThemeManager.equalizerIndex].name)
                }
                // Recorded so that a later dial step to the same position is not applied again.
                lastPercent = percent
                mainActivity?.setEqPreset(percent)

                if (MainActivity.eqPageVisible) {
                    mainActivity?.sendBroadcast(
                        IntentFactory.createIntent(
                            mainActivity!!,
                            MusicEffectService.ACTION_EQ_NOTI_CUSTOM_EQ_FRAGMENT
                        )
                    )
                }

                if(MusicEffectService.vibrateEnabled){
                    vibrator?.vibrate(longArrayOf(0, 60), -1)
                }
            }

        }
    }

    companion object {
        val TAG: String = EqualizerFragment::class.java.simpleName;
        /**
         * Indexed by a preset's type through iconAt. It has 27 entries, and index 14 is the custom
         * icon.
         */
        private val presetIconsFull = intArrayOf(
            R.mipmap.icon_type_heavy_metal,
            R.mipmap.icon_type_s_room,
            R.mipmap.icon_type__m_room,
            R.mipmap.icon_type__l_room,
            R.mipmap.icon_type_1,
            R.mipmap.icon_type_m_hall,
            R.mipmap.icon_type_hi_pot,
            R.mipmap.icon_type_l_hall,
            R.mipmap.icon_type_pop,
            R.mipmap.icon_type_classical,
            R.mipmap.icon_type_plate,
            R.mipmap.icon_type_dance,
            R.mipmap.icon_type_jazz,
            R.mipmap.icon_type_rock,
            R.mipmap.icon_type_custom,
            R.mipmap.icon_type_acoustic,
            R.mipmap.icon_type_bassboost,
            R.mipmap.icon_type_treble_boost,
            R.mipmap.icon_type_vocal_boost,
            R.mipmap.icon_type_head_phones,
            R.mipmap.icon_type_deep,
            R.mipmap.icon_type_lectronic,
            R.mipmap.icon_type_latin,
            R.mipmap.icon_type_loud,
            R.mipmap.icon_type_lounge,
            R.mipmap.icon_type_piano,
            R.mipmap.icon_type_r
        )
        /**
         * Has 17 entries, and index 14 is also the custom icon. It is used instead of the full set
         * on API 28 and above when FeatureFlags is enabled.
         */
        private val presetIconsShort = intArrayOf(
            R.mipmap.icon_type_classical,
            R.mipmap.icon_type_dance,
            R.mipmap.icon_type_1,
            R.mipmap.icon_type_jazz,
            R.mipmap.icon_type_pop,
            R.mipmap.icon_type_rock,
            R.mipmap.icon_type_on_site,
            R.mipmap.icon_type_culb,
            R.mipmap.icon_type_bassboost,
            R.mipmap.icon_type_treble_boost,
            R.mipmap.icon_type_heavy_metal,
            R.mipmap.icon_type_strong,
            R.mipmap.icon_type_gentle,
            R.mipmap.icon_type_r,
            R.mipmap.icon_type_custom,
            R.mipmap.icon_type_ballad,
            R.mipmap.icon_type_gather
        )

        /**
         * Cleared in onDetach; nothing in this class sets it.
         */
        var instance: EqualizerFragment? = null;

        /**
         * Picks the icon array with the same test that count() uses, so a valid index runs from 0
         * to count() - 1, meaning 0 to 16 or 0 to 26.
         */
        fun iconAt(index: Int): Int {
            if (Build.VERSION.SDK_INT >= 28
                && FeatureFlags.getInstance().isEnabled()
            ) {
                return presetIconsShort[index]
            }
            return presetIconsFull[index]
        }

        /**
         * Gives the bound that onActivityCreated and refreshPresetText check a saved position
         * against.
         */
        private fun count(): Int {
            if (Build.VERSION.SDK_INT >= 28
                && FeatureFlags.getInstance().isEnabled()
            ) {
                return presetIconsShort.size
            }
            return presetIconsFull.size
        }
    }
}
