/*
 * Builds the menu screen shown inside MainActivity: onCreateView looks up the rows and switches,
 * sizes the promotion row, reapplies any remembered colors and wires the launcher buttons, and
 * onActivityCreated then attaches the toggle listeners for the vibrate, visualizer and ten-band
 * rows. A toggle leaves the fragment by one of three paths: the vibrate state goes to
 * MusicEffectService's static flag and to AppSettings, the visualizer state goes to
 * MainActivity.onVisualizerSwitch, and the ten-band state goes out through
 * EqualizerNotificationService. The host may call the color setters at any time, because
 * pendingBackgroundColor and pendingOnColor carry the colors into views built later. onAttach must
 * run before onCreateView, since mainActivity is read there.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.fenvaro.marquee.MarqueeSmallCircleView
import com.fenvaro.marquee.ui.MarqueeSettings3Activity
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.SwitchButton
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

class MenuFragment : Fragment() {
    private var vitulizerLayout: RelativeLayout? = null
    private var vitulizerSwitch: SwitchButton? = null
    private var marqueeLayout: RelativeLayout? = null
    private var smallCircleView: MarqueeSmallCircleView? = null
    private var giftLayout: RelativeLayout? = null
    private var badgeText: TextView? = null
    /**
     * Shadows the fragment's own context; it is set in onAttach and cleared in onDetach.
     */
    private var context: Context? = null
    /**
     * onAttach casts the host to MainActivity, so attaching to any other activity throws
     * ClassCastException.
     */
    private var mainActivity: MainActivity? = null
    private var changedTenLayout: RelativeLayout? = null
    private var changedTenSwitch: SwitchButton? = null
    private var vibrateSwitch: SwitchButton? = null
    private var vibrateLayout: RelativeLayout? = null
    private var menuLayout: LinearLayout? = null
    /**
     * Zero means no color is stored, so a fully transparent color (0) set before the view exists
     * is not reapplied.
     */
    private var pendingBackgroundColor = 0
    private var pendingOnColor = 0
    private var promotionIcon: View? = null
    private var promotionPlayLayout: View? = null
    private var promotionPlayIcon: ImageView? = null
    private var promotionAppInfo: TextView? = null
    /**
     * Tracks the window between onResume and onPause, and gates the runnable posted to handler.
     */
    private var isResumed = false
    private val handler = Handler(Looper.getMainLooper())
    private val promotionUpdater = Runnable { refreshPromotionIfResumed() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root: View = inflater.inflate(R.layout.menu_fragment, container, false)
        giftLayout = root.findViewById(R.id.toolbar_gift)
        badgeText = root.findViewById(R.id.menu_tv_badge)
        marqueeLayout = root.findViewById(R.id.marqueeLayout)
        marqueeLayout?.setOnClickListener(View.OnClickListener { view: View? -> onMarqueeClick(view) })
        smallCircleView = root.findViewById(R.id.smallCircleView)
        initSmallCircleView(getActivity())
        vibrateLayout = root.findViewById<View>(R.id.enableVibrateBtn) as RelativeLayout
        vibrateSwitch = root.findViewById<View>(R.id.isVibrate) as SwitchButton
        vibrateSwitch?.setOnTouchListener(null)
        // The switch shows the stored vibrate setting, which vibrateEnabled mirrors.
        vibrateSwitch?.setIsShow(AppSettings.getInstance(getContext()).isVibrateEnabled())
        vitulizerLayout = root.findViewById<View>(R.id.enableVitulizerBtn) as RelativeLayout
        vitulizerSwitch = root.findViewById<View>(R.id.isVitulizer) as SwitchButton
        vitulizerSwitch?.setOnTouchListener(null)
        vitulizerLayout?.setVisibility(View.VISIBLE)
        changedTenLayout = root.findViewById(R.id.changedTenBtn)
        changedTenSwitch = root.findViewById(R.id.isChangedTen)
        // mainActivity is already set here because onAttach runs before onCreateView.
        changedTenSwitch?.setIsShow(DisplayUtils.isChangedTenEnabled(mainActivity))
        changedTenSwitch?.setOnTouchListener(null)


        // Below API level 29 the whole ten-band row is hidden, although its switch is still wired
        // up in onActivityCreated.
        if (Build.VERSION.SDK_INT < 29) {
            changedTenLayout?.setVisibility(View.GONE)
        }
        menuLayout = root.findViewById<View>(R.id.menuLayout) as LinearLayout
        promotionIcon = root.findViewById(R.id.promotion_icon)
        promotionPlayLayout = root.findViewById(R.id.promotion_play_icon_layout)
        val activity: Activity? = getActivity()
        // Converts 15dp to whole pixels for the left padding; at density 2.0 that is 30px, and a
        // fractional result is truncated by toInt.
        if (activity != null && promotionPlayLayout != null) {
            promotionPlayLayout!!.setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    15f,
                    activity.resources.displayMetrics
                )
                    .toInt(), 0, 0, 0
            )
        }
        promotionPlayIcon = root.findViewById<View>(R.id.promotion_play_icon_layout_icon) as ImageView
        // Both sides become 30dp in pixels: at density 2.625, 30 * 2.625 = 78.75, which truncates
        // to 78.
        promotionPlayIcon!!.getLayoutParams().width =
            (30 * getResources().getDisplayMetrics().density).toInt()
        promotionPlayIcon!!.getLayoutParams().height =
            (30 * getResources().getDisplayMetrics().density).toInt()
        // The text's parent must supply ConstraintLayout.LayoutParams, because the cast below
        // throws if the view or its params are of another type or missing.
        promotionAppInfo = root.findViewById<View>(R.id.promotion_play_icon_layout_app_info) as TextView
        (promotionAppInfo?.getLayoutParams() as ConstraintLayout.LayoutParams).setMargins(
            (15 * getResources().getDisplayMetrics().density).toInt(),
            0,
            0,
            0
        )
        promotionAppInfo?.setTextSize(16f)
        promotionAppInfo?.setTextColor(Color.WHITE)

        // Covers the case where setMenuBackgroundColor ran before this view existed, when
        // menuLayout was still null.
        if (pendingBackgroundColor != 0) {
            setMenuBackgroundColor(pendingBackgroundColor)
        }
        // Applied after the three switches are looked up, so the stored color reaches them when
        // the view is recreated.
        if (pendingOnColor != 0) {
            setSwitchOnColor(pendingOnColor)
        }

        val rateButton: View? = root.findViewById(R.id.rateBtn)
        rateButton?.setOnClickListener(View.OnClickListener { view: View? -> onRateClick(view) })
        val privacyButton: View? = root.findViewById(R.id.privacyBtn)
        privacyButton?.setOnClickListener(View.OnClickListener { view: View? ->
            onPrivacyClick(
                view
            )
        })
        val checkButton: View? = root.findViewById(R.id.checkBtn)
        checkButton?.setOnClickListener(View.OnClickListener { view: View? -> onCheckClick(view) })
        val feedbackButton: View? = root.findViewById(R.id.feedbackBtn)
        feedbackButton?.setOnClickListener(View.OnClickListener { view: View? ->
            onFeedbackClick(
                view
            )
        })
        promotionPlayLayout?.setOnClickListener(View.OnClickListener { view: View? ->
            onPromotionClick(
                view
            )
        })
        // Called last, once every view in root has been looked up and wired.
        MenuScrollHelper.setupScrollView(activity, root.findViewById(R.id.sv_menu))
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        if (getActivity() != null) {
            // The application, not the activity, is handed over, and only while the fragment still
            // has an activity.
            PromotionHelper.release(getActivity()!!.getApplication())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        mainActivity = context as MainActivity
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    override fun onResume() {
        super.onResume()
        PromotionHelper.resume(getActivity())
        isResumed = true
        // Posting defers the refresh until after onResume returns; if onPause runs first,
        // isResumed is false and the runnable does nothing.
        handler.post(promotionUpdater)
    }

    /**
     * Re-reads the ten-band state from DisplayUtils, so the switch can follow changes made outside
     * this menu.
     */
    fun refreshChangedTenSwitch() {
        changedTenSwitch?.setIsShow(DisplayUtils.isChangedTenEnabled(mainActivity))
    }

    fun applyMarqueeStyle() {
        // Returns quickly while the fragment is detached, since every color and drawable below
        // needs resources.
        if (getContext() == null) {
            return
        }

        // Reset to -1 just before ThemeManager.theme is read.
        ThemeManager.lastThemeIndex = -1
        val theme: Theme = ThemeManager.theme

        val builder: ImageLoader.Builder = ImageLoader.builder()
            .setThemeColor(getResources().getColor(theme.getColorRes()))
            .setAccentColor(getResources().getColor(R.color.colorAccent))

        // Half-transparent black is blended over the theme background; for a white background each
        // channel becomes 0 + 255 * 127 / 255 = 127, giving 0xFF7F7F7F, and the panel gets the
        // same value.
        val backgroundColor = blendColors(Color.parseColor("#80000000"), theme.getBackgroundColor())
        val panelColor = blendColors(Color.parseColor("#80000000"), theme.getBackgroundColor())


        // The hex string always has eight uppercase digits, alpha first; a colorValue of
        // 0xFF2196F3 formats as "#FF2196F3" even though the Int is negative. Both the on and off
        // drawables use the same 0.8f, 0.8f arguments, so they are scaled alike, and apply() is
        // the final call of the chain.
        builder.setBackgroundColor(backgroundColor)
            .setPanelBackgroundColor(panelColor)
            .setBlendBackground(true)
            .setColorHex(
                String.format(
                    "#%08X",
                    theme.colorValue
                )
            )
            .setSeekBarOffColor(getResources().getColor(R.color.marquee_seek_bar_color_off))
            .setSeekBarBackgroundColor(getResources().getColor(R.color.marquee_seek_bar_color_bg))
            .setSeekBarThumbOffColor(getResources().getColor(R.color.marquee_seek_bar_color_off))
            .setSeekBarOnColor(getResources().getColor(theme.getColorRes()))
            .setSeekBarThumbOnColor(getResources().getColor(theme.getColorRes()))
            .setSwitchOnDrawable(
                ImageLoader.loadScaledDrawable(
                    getContext(),
                    theme.getOnDrawableRes(),
                    0,
                    0.8f,
                    0.8f
                )
            )
            .setSwitchOffDrawable(
                ImageLoader.loadScaledDrawable(
                    getContext(),
                    R.drawable.off,
                    0,
                    0.8f,
                    0.8f
                )
            )
            .setMainBackgroundColor(theme.getBackgroundColor())
            .setCheckOnDrawable(
                ImageLoader.loadScaledDrawable(
                    getContext(),
                    theme.getOnDrawableRes(),
                    0,
                    0.8f,
                    0.8f
                )
            )
            .setCheckOffDrawable(
                ImageLoader.loadScaledDrawable(
                    getContext(),
                    R.drawable.off,
                    0,
                    0.8f,
                    0.8f
                )
            )
            .setAlternateStyle(false)
            .apply()
    }

    /**
     * Refreshes immediately, with no isResumed check, unlike the posted refreshPromotionIfResumed.
     */
    fun refreshPromotion() {
        PromotionHelper.showPromotion(getActivity(), promotionPlayLayout, promotionPlayIcon, promotionAppInfo)
    }

    // Posted from onResume; skipped once the fragment has been paused again.
    private fun refreshPromotionIfResumed() {
        if (isResumed) {
            PromotionHelper.showPromotion(getActivity(), promotionPlayLayout, promotionPlayIcon, promotionAppInfo)
        }
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    /**
     * Listeners are attached here rather than in onCreateView; the views they use were already
     * looked up there, so each lookup is non-null if its id was found.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        vibrateLayout?.setOnClickListener(View.OnClickListener { view: View? ->
            onVibrateToggleClick(view)
        })
        // Fires when the switch itself changes; the new state goes both to the static service flag
        // and to the stored setting, which onCreateView reads back.
        vibrateSwitch?.setOnchangeListener(object : SwitchButton.OnChangeListener {
            override fun onChanged(b: Boolean) {
                MusicEffectService.vibrateEnabled = b
                AppSettings.getInstance(getContext())
                    .setVibrateEnabled(MusicEffectService.vibrateEnabled)
            }
        })


        // A tap on the row passes the opposite of MainActivity.visualizerOn instead of the
        // switch's own state, so the activity's flag decides the direction.
        vitulizerLayout?.setOnClickListener(View.OnClickListener { view: View? ->
            onVitulizerClick(view)
        })
        // Also forwards the switch itself, so MainActivity can update it.
        vitulizerSwitch?.setOnchangeListener(object : SwitchButton.OnChangeListener {
            override fun onChanged(b: Boolean) {
                val vitulizerSwitch: SwitchButton? = vitulizerSwitch
                if (vitulizerSwitch != null) {
                    val activity: MainActivity? = getActivity() as MainActivity?
                    if (activity != null) {
                        activity.onVisualizerSwitch(b, vitulizerSwitch)
                    }
                }
            }
        })
        // A row tap sends the inverse of the switch's current isChecked value; the switch listener
        // below sends the value it changed to.
        changedTenLayout?.setOnClickListener(View.OnClickListener { view: View? ->
            onChangedTenClick(view)
        })
        changedTenSwitch?.setOnchangeListener { b ->
            mainActivity?.let { EqualizerNotificationService.sendTenBandBroadcast(it, b) }
        }
        giftLayout?.setOnClickListener(View.OnClickListener { view: View? -> onGiftClick(view) })
        // Runs after the gift listener is set, so the row's visibility and badge match the
        // promotion state when the menu first shows.
        updateGiftBadge()
    }

    private fun onMarqueeClick(view: View?) {
        applyMarqueeStyle()
        val activity: ComponentActivity? = getActivity()
        // When this call returns false, the settings screen opens right away; otherwise
        // MarqueeAdCallback.onAdClosed opens the same screen with the same request code 57.
        if (activity != null && !AdsHelper.G.a(activity.getApplication())
                .z0(activity, "", true, MarqueeAdCallback(activity))
        ) {
            activity.startActivityForResult(
                IntentFactory.createIntent(
                    activity,
                    MarqueeSettings3Activity::class.java
                ), 57
            )
        }
    }

    private fun onVibrateToggleClick(view: View?) {
        vibrateSwitch?.let {
            // toggle() flips the switch and its return value is stored as the new flag, which is
            // then written to AppSettings.
            MusicEffectService.vibrateEnabled = it.toggle()
            AppSettings.getInstance(getContext()).setVibrateEnabled(MusicEffectService.vibrateEnabled)
        }
    }

    private fun onVitulizerClick(view: View?) {
        val vitulizerSwitch: SwitchButton? = vitulizerSwitch
        if (vitulizerSwitch != null) {
            val activity: MainActivity? = getActivity() as MainActivity?
            if (activity != null) {
                activity.onVisualizerSwitch(
                    !MainActivity.visualizerOn,
                    vitulizerSwitch
                )
            }
        }
    }

    private fun onChangedTenClick(view: View?) {
        val activity: MainActivity? = mainActivity
        // Does nothing until both onAttach and onCreateView have run.
        if (activity != null && changedTenSwitch != null) {
            EqualizerNotificationService.sendTenBandBroadcast(
                activity,
                !changedTenSwitch!!.isChecked()
            )
        }
    }

    private fun onGiftClick(view: View?) {
        val activity: ComponentActivity? = getActivity()
        if (activity != null) {
            // Started from the activity, so request code 69 comes back to the activity's
            // onActivityResult rather than the fragment's.
            activity.startActivityForResult(
                IntentFactory.createIntent(activity, GiftWithGameActivity::class.java),
                69
            )
        }
    }

    // Remembers the color, so a menu layout made later (onCreateView) gets it too.
    fun setMenuBackgroundColor(color: Int) {
        if (menuLayout != null) {
            menuLayout!!.setBackgroundColor(color)
        }
        pendingBackgroundColor = color
    }

    /**
     * Applies the color to each switch that exists yet and remembers it, so onCreateView can
     * reapply it when the view is rebuilt.
     */
    fun setSwitchOnColor(color: Int) {
        vitulizerSwitch?.setOnColor(color)
        changedTenSwitch?.setOnColor(color)
        vibrateSwitch?.setOnColor(color)
        pendingOnColor = color
    }

    /**
     * Only when the switch exists: the preference is stored through the switch first, and then the
     * switch is set to show the same state.
     */
    fun setVitulizerEnabled(enabled: Boolean) {
        vitulizerSwitch?.let {
            it.setPreferenceIsVitulizer(enabled)
            vitulizerSwitch?.setIsShow(enabled)
        }
    }

    fun updateGiftBadge() {
        if (giftLayout != null) {
            // The gift row is hidden when promotions are hidden or RateHelper.shouldShowGift
            // returns false, and shown otherwise.
            giftLayout!!.setVisibility(if (PromotionHelper.isPromotionHidden() || !RateHelper.shouldShowGift(getActivity())) View.GONE else View.VISIBLE)
        }
        if (badgeText == null) {
            return
        }
        // The badge shows the count only while promotions are visible and there is at least one
        // gift; a count of 3 is shown as "3", and a count of zero hides it.
        if (!PromotionHelper.isPromotionHidden() && PromotionHelper.getGiftCount() > 0) {
            badgeText!!.setText("" + PromotionHelper.getGiftCount())
            badgeText!!.setVisibility(View.VISIBLE)
            return
        }
        badgeText!!.setVisibility(View.GONE)
    }

    /**
     * Called from onCreateView with the host activity after smallCircleView has been looked up; it
     * also accepts a null context.
     */
    fun initSmallCircleView(context: Context?) {
        MarqueeHelper.initCircleView(context, smallCircleView)
    }

    /**
     * Returns null before onCreateView has run.
     */
    fun getVitulizerSwitch(): SwitchButton? {
        return vitulizerSwitch
    }

    /**
     * Forwards the tap to promotionIcon, so the whole row triggers whatever click listener that
     * icon has.
     */
    private fun onPromotionClick(view: View?) {
        if (promotionIcon != null) {
            promotionIcon!!.performClick()
        }
    }

    private fun onCheckClick(view: View?) {
        PromotionHelper.checkUpdate(getActivity())
    }

    private fun onFeedbackClick(view: View?) {
        if (getActivity() != null) {
            FeedbackActivity.T0(
                getActivity(),
                AppCompatDelegate.getDefaultNightMode()
            )
        }
    }

    private fun onRateClick(view: View?) {
        RateHelper.showRate(getActivity())
    }

    private fun onPrivacyClick(view: View?) {
        if (getContext() != null) {
            PrivacyActivity.V0(getContext(), "https://privacy-policy.example/policy")
        }
    }

    /**
     * A private nested class, not an inner one, so it holds only the activity it is given and not
     * the fragment.
     */
    private class MarqueeAdCallback(private val activity: ComponentActivity) : AdsCallback {
        override fun onAdClosed() {
            activity.startActivityForResult(
                IntentFactory.createIntent(
                    activity,
                    MarqueeSettings3Activity::class.java
                ), 57
            )
        }

        /**
         * A failed ad leaves the settings screen closed.
         */
        override fun onAdFailed() {
        }
    }

    companion object {
        /**
         * Takes no arguments, so the new fragment needs no Bundle.
         */
        fun newInstance(): MenuFragment {
            return MenuFragment()
        }

        // Draws color1 over color2 using color1's alpha; the result is opaque.
        fun blendColors(color1: Int, color2: Int): Int {
            // Each channel is taken by shift and mask; alpha uses ushr so that the top byte comes
            // out as 0 to 255 and not as a negative number.
            val r1: Int = (color1 shr 16) and 0xFF
            val g1: Int = (color1 shr 8) and 0xFF
            val b1: Int = color1 and 0xFF
            val a1: Int = color1 ushr 24
            val r2: Int = (color2 shr 16) and 0xFF
            val g2: Int = (color2 shr 8) and 0xFF
            val b2: Int = color2 and 0xFF
            // Integer division truncates each term, so a channel can come out one lower than the
            // exact blend.
            val r: Int = r1 * a1 / 255 + r2 * (255 - a1) / 255
            val g: Int = g1 * a1 / 255 + g2 * (255 - a1) / 255
            val b: Int = b1 * a1 / 255 + b2 * (255 - a1) / 255
            return -0x1000000 or (r shl 16) or (g shl 8) or b
        }

        @JvmField
        val TAG: String = MenuFragment::class.java.getSimpleName()
    }
}
