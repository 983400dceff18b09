/*
 * Runs the app's main screen: a four-tab pager for the equalizer, bass, virtualizer and volume
 * pages, a playback panel, and the RECORD_AUDIO permission flow that the visualizer needs. Effect
 * reads and writes go through the AudioEffectService binder held in musicService; each call
 * returns false, null or nothing when the service is absent or fails remotely. onCreate runs
 * initViews and then initData, which registers mainReceiver, sets up the pager and tabs, binds the
 * service and registers the two result launchers. One-time setup in onFinishServiceConnected runs
 * only after both the service connection (serviceReady) and a window focus change (windowFocused)
 * have happened. After that, pageReady and setupDone let page changes and focus gains rebuild the
 * Visualizer and tell each tab whether it is the current page. Broadcasts from the service and the
 * app arrive in mainReceiver and songReceiver, which update the tabs, the menu and the playback
 * panel.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.BadParcelableException
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.fenvaro.marquee.view.MarqueeView
import com.fenvaro.promotion.ads.helper.AdsHelper
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.music.tools.equalizer.bassbooster_v2.App
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.SwitchButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenvaro.android.xmlparser.widget.view.GiftBadgeActionView
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.ActionFactory
import unnamed.ActionNames
import unnamed.AdCallback
import unnamed.AdPolicy
import unnamed.AppLog
import unnamed.AudioEffectService
import unnamed.BaseActivity
import unnamed.CustomEqFragment
import unnamed.DrawerToggleIcon
import unnamed.EdgeHelper
import unnamed.EqPrefs
import unnamed.EqualizerCallback
import unnamed.FragmentHost
import unnamed.GestureHelper
import unnamed.GiftHelper
import unnamed.GiftItem
import unnamed.ImageLoader
import unnamed.IntentFactory
import unnamed.MainPagerAdapter
import unnamed.MarqueeConfig
import unnamed.MarqueeConfigBuilder
import unnamed.MenuFragment
import unnamed.PermissionHelper
import unnamed.PlaybackControl
import unnamed.PresetSelectionStore
import unnamed.RateHelper
import unnamed.ReceiverHelper
import unnamed.ServiceBinder
import unnamed.TrackInfoHelper
import unnamed.SweepGradientHelper
import unnamed.ThemeManager
import java.util.Locale

/**
 * Main home screen of the equalizer app.
 *
 * Hosts equalizer, bass, virtualizer and volume boost controls inside a
 * view pager, shows the playback status panel and manages audio permissions.
 */
class MainActivity : BaseActivity(), View.OnClickListener, EqualizerCallback, FragmentHost {
    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
        @JvmField
        var isActivityAlive: Boolean = true
        /**
         * closeEqFragment sets this to false when the custom EQ screen is removed.
         */
        @JvmField
        var eqPageVisible: Boolean = false
        /**
         * initData loads this from the "is_vitulizer" preference, but only while RECORD_AUDIO is
         * granted, and forces it off otherwise. checkRecordPermission reads it to decide whether
         * to ask again after the first time.
         */
        @JvmField
        var visualizerOn: Boolean = true

        /**
         * Parses text in the bracketed, comma-and-space form that java.util.Arrays.toString
         * produces for an int array. Null input, or any failure while parsing, returns null
         * instead of throwing.
         */
        fun parseIntArray(input: String?): IntArray? {
            if (input == null) return null
            try {
                // Drops the first and last characters whatever they are. Input shorter than two
                // characters makes substring throw, so the method returns null.
                val trimmed = input.substring(1, input.length - 1)
                val parts = trimmed.split(", ")
                    .toTypedArray()
                // Finds the last non-empty piece so that trailing empty pieces are dropped. For
                // example, "[]" trims to "", which splits into one empty piece; last stays -1 and
                // the result is an empty array.
                var last = -1
                for (i in parts.indices.reversed()) {
                    if (parts[i].isNotEmpty()) {
                        last = i
                        break
                    }
                }

                val kept = if (last >= 0)
                    parts.copyOfRange(0, last + 1)
                else arrayOf()

                val result = IntArray(kept.size)
                // toInt accepts only a bare number. "[1, 2]" gives [1, 2], but "[1,2]" leaves the
                // single piece "1,2", which throws and returns null.
                for (i in kept.indices) result[i] = kept[i].toInt()

                return result
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }
    }

    /**
     * Set to true when the service connects. onFinishServiceConnected consumes it and clears it,
     * so its setup runs once for each connection.
     */
    private var serviceReady = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * The Runnable is kept in a field so that toggleServiceFlag can post it and onDestroy can
     * remove the same instance.
     */
    private val serviceInitTask = Runnable { syncServiceFlag() }

    /**
     * Page-change counter used by onPageSelected. adsAllowed stays false until the first
     * onPageSelected call has passed, so that call never reaches the AdsHelper call.
     */
    private var adCounter = 0
    private var adsAllowed = false
    private var visualizer: Visualizer? = null

    /**
     * Second condition for onFinishServiceConnected, set by onWindowFocusChanged.
     */
    private var windowFocused = false

    /**
     * pageReady lets onPageSelected touch the tabs, and setupDone lets onWindowFocusChanged
     * rebuild the visualizer. Both are set only inside onFinishServiceConnected, once the service
     * is connected.
     */
    private var pageReady = false
    private var setupDone = false

    private var pagerAdapter: MainPagerAdapter? = null
    /**
     * Cached CustomEqFragment. showEqFragment sets it, and mainReceiver looks it up again by tag
     * when needed. closeEqFragment does not clear it.
     */
    private var contentFragment: CustomEqFragment? = null
    internal var menuFragment: MenuFragment? = null
    private var eqMenuItem: MenuItem? = null
    private var giftMenuItem: MenuItem? = null
    private var giftBadgeView: GiftBadgeActionView? = null

    internal var adBannerLayout: LinearLayout? = null
    internal var adVideoLayout: LinearLayout? = null

    private var receiverHelper: ReceiverHelper? = null
    private var serviceBinding: ServiceBinder.Binding? = null
    /**
     * Binder proxy, null before onServiceConnected and after onServiceDisconnected. Every use here
     * either guards on null or uses ?. and catches RemoteException.
     */
    internal var musicService: AudioEffectService? = null
    private var serviceConnected = false

    internal var playing = false
    /**
     * Playing state for which mainReceiver last refreshed the current page's visualizer, so
     * repeated broadcasts with the same state do nothing more.
     */
    private var lastPlaying = false
    private var audioManager: AudioManager? = null

    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    private var tabMediator: TabLayoutMediator? = null
    internal var drawerLayout: DrawerLayout? = null
    internal var drawerToggle: DrawerToggleIcon? = null
    private var rootBgView: View? = null

    internal var contentLayout: LinearLayout? = null
    internal var playerControlLayout: RelativeLayout? = null
    internal var openLayout: RelativeLayout? = null
    internal var trackNameView: TextView? = null
    internal var artistNameView: TextView? = null
    internal var sweepView: MarqueeView? = null
    private var playButton: ImageButton? = null
    private var previousButton: ImageButton? = null
    private var nextButton: ImageButton? = null

    private var gestureHelper: GestureHelper? = null

    /**
     * Lets requestPermissionOnce show the dialog only once per activity instance.
     * showPermissionDialog can still be called directly, for example from onVisualizerSwitch.
     */
    private var firstPermissionCheck = true
    private var permissionDialog: AlertDialog? = null
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    private var settingsLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * The order on connect matters: the flag and the proxy are set first, then serviceReady, and
     * only then does onFinishServiceConnected check its two conditions.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            setServiceConnected(true)
            musicService = AudioEffectService.Stub.asInterface(service)
            serviceConnectedCoroutine(true)
            serviceReady = true
            onFinishServiceConnected()
        }

        // Only the proxy and the flag are cleared. serviceReady and pageReady keep their values.
        override fun onServiceDisconnected(name: ComponentName) {
            setServiceConnected(false)
            musicService = null
        }
    }

    /**
     * Registered through receiverHelper in initData and unregistered in onDestroy. It fills or
     * clears the track and artist labels.
     */
    private val songReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (ActionNames.songChangedAction(this@MainActivity) == action) {
                val song = TrackInfoHelper.bindTrackInfo(intent, trackNameView, artistNameView)
                // bindTrackInfo has already written to the labels; the toast only reports that the
                // data was not valid.
                if (!TrackInfoHelper.isValid(song)) {
                    Toast.makeText(
                        this@MainActivity,
                        resources.getString(R.string.toast_song_failed), Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (ActionNames.songClearedAction(this@MainActivity) == action) {
                TrackInfoHelper.clearTrackInfo(trackNameView, artistNameView)
            }
        }
    }

    /**
     * Registered in initData for ten actions and unregistered in onDestroy. Any exception inside,
     * including BadParcelableException from reading extras, is printed and swallowed.
     */
    private val mainReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                // Branches are tested top to bottom and the first match wins; an action that
                // matches no branch is ignored. Several branch values come from ActionFactory or
                // ActionNames calls that are made while the when is being tested.
                when (intent?.action) {
                    "CHANGE_THEME_ACTION" -> applyThemeColors()
                    ActionFactory.getInstance(context!!).presetChangedAction() -> {
                        pagerAdapter?.equalizerFragment()?.refreshPresetText()
                        if (menuFragment != null) {
                            menuFragment?.refreshChangedTenSwitch()
                        }
                    }
                    ActionFactory.getInstance(this@MainActivity).totalEnableAction() -> {
                        // The extra defaults to true. Each tab is enabled only if the master
                        // switch and its own effect are both on; for example, enabled=true with
                        // bass off leaves the bass tab disabled.
                        val enabled = intent!!.getBooleanExtra("totalEnable", true)
                        val eqTab = pagerAdapter?.equalizerFragment()
                        val bassTab = pagerAdapter?.bassFragment()
                        val virtTab = pagerAdapter?.virtualizerFragment()
                        val volTab = pagerAdapter?.volumeFragment()
                        if (eqMenuItem != null) {
                            eqMenuItem?.isVisible = isEffectEnabled()
                        }
                        eqTab?.setEffectEnabled(enabled && isEqualizerOn())
                        bassTab?.setEffectEnabled(enabled && isBassEnabled())
                        virtTab?.setEffectEnabled(enabled && isVirtualizerEnabled())
                        volTab?.setEffectEnabled(enabled && isLoudnessOn())
                        if (contentFragment != null) {
                            contentFragment?.setEqEnabled(enabled && isEqualizerOn())
                        } else {
                            // Falls back to looking up the fragment by tag when no reference is
                            // cached. If the custom EQ screen is not shown, it stays null and
                            // nothing happens.
                            contentFragment = supportFragmentManager.findFragmentByTag(CustomEqFragment.getTagName()) as CustomEqFragment?
                            contentFragment?.setEqEnabled(enabled && isEqualizerOn())
                        }
                    }
                    MusicEffectService.actionEqVisibility() -> {
                        if (eqMenuItem != null) {
                            eqMenuItem?.isVisible = isEffectEnabled()
                        }
                    }
                    MusicEffectService.actionEqChanged() -> {
                        val enabled = isEqualizerOn()
                        pagerAdapter?.equalizerFragment()?.setEffectEnabled(enabled)
                        // The reference is replaced from the tag lookup on every EQ change, so it
                        // becomes null whenever the custom screen is not attached. In that case
                        // neither the service refresh nor refreshEqState runs.
                        contentFragment = supportFragmentManager.findFragmentByTag(CustomEqFragment.getTagName()) as CustomEqFragment?
                        if (contentFragment != null) {
                            try {
                                musicService?.refresh()
                            } catch (e: RemoteException) {
                                e.printStackTrace()
                            }
                            contentFragment?.refreshEqState()
                        }
                    }
                    MusicEffectService.actionBassChanged() -> {
                        val enabled = isBassEnabled()
                        pagerAdapter?.bassFragment()?.setEffectEnabled(enabled)
                    }
                    MusicEffectService.actionVirtualizerChanged() -> {
                        val enabled = isVirtualizerEnabled()
                        pagerAdapter?.virtualizerFragment()?.setEffectEnabled(enabled)
                    }
                    MusicEffectService.actionLoudnessChanged() -> {
                        val enabled = isLoudnessOn()
                        pagerAdapter?.volumeFragment()?.setEffectEnabled(enabled)
                    }
                    ActionFactory.getInstance(context!!).exitAction() -> finish()
                    // A play-state broadcast means a player is active: the "open" prompt is hidden
                    // and the player controls are shown before the state is applied.
                    ActionNames.playStateAction(context!!) -> {
                        if (openLayout != null && openLayout?.visibility != View.GONE) {
                            openLayout?.visibility = View.GONE
                        }
                        if (playerControlLayout != null && playerControlLayout?.visibility != View.VISIBLE) {
                            playerControlLayout?.visibility = View.VISIBLE
                        }
                        // The extra defaults to false. checkRecordPermission acts only for true,
                        // so the permission is asked for only while music plays.
                        playing = intent!!.getBooleanExtra("isPlaying", false)
                        val isPlaying = playing
                        checkRecordPermission(playing)
                        updatePlayButton(isPlaying)
                        // Only a change in state refreshes the visualizer, and only for the page
                        // currently shown (0 to 3); other pages are left as they were.
                        if (lastPlaying != isPlaying) {
                            lastPlaying = isPlaying
                            val currentPage = viewPager?.currentItem
                            val eqTab = pagerAdapter?.equalizerFragment()
                            val bassTab = pagerAdapter?.bassFragment()
                            val virtTab = pagerAdapter?.virtualizerFragment()
                            val volTab = pagerAdapter?.volumeFragment()
                            if (currentPage == 0) {
                                eqTab?.updateVisualizer(true, lastPlaying)
                            }
                            if (currentPage == 1) {
                                bassTab?.updateVisualizer(true, lastPlaying)
                            }
                            if (currentPage == 2) {
                                virtTab?.updateVisualizer(true, lastPlaying)
                            }
                            if (currentPage == 3) {
                                volTab?.updateVisualizer(true, lastPlaying)
                            }
                        }
                    }
                }
            } catch (e: BadParcelableException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * RateHelper always gets the result first. When PermissionHelper reports that it handled the
     * code, the service is refreshed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        RateHelper.onActivityResult(this, requestCode, resultCode)
        if (PermissionHelper.handleActivityResult(this, requestCode)) {
            try {
                musicService?.refresh()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // Request codes 57 and 69 both refresh the menu's promotion. Code 57 also redraws the
        // sweep gradient, and code 69 also updates the drawer indicator and rebuilds the options
        // menu.
        if (requestCode == 57) {
            resetSweepGradientView()
            menuFragment?.refreshPromotion()
        }
        if (requestCode == 69) {
            menuFragment?.refreshPromotion()
            drawerToggle?.setIndicatorEnabled(
                !RateHelper.isRemoveAds() && !RateHelper.isGiftShown(this)
            )
            invalidateOptionsMenu()
        }
    }

    /**
     * Back closes things in priority order: the custom EQ screen first, then an open drawer, and
     * only then the exit path in RateHelper.exit.
     */
    override fun onBackPressed() {
        if (contentLayout != null && contentLayout?.visibility == View.VISIBLE) {
            // When the AdsHelper call returns false, the screen is closed at once with animation.
            // Otherwise closing waits for onAdClosed in the callback and runs without animation;
            // onAdShown does nothing.
            val adShown = AdsHelper.G.a(application)
                .z0(this, "", true, object : AdCallback {
                    override fun onAdShown() {
                    }

                    override fun onAdClosed() {
                        closeEqFragment(false)
                    }
                })
            if (!adShown) closeEqFragment(true)
        } else if (drawerLayout != null && drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else {
            RateHelper.exit(this)
        }
    }

    /**
     * Routes clicks from the previous, next, track and open views. The play button has its own
     * listener, set in initViews, so it never reaches this method.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.nextBtn -> PlaybackControl.next(this)
            R.id.previousBtn -> PlaybackControl.previous(this)
            R.id.trackLayout -> gestureHelper?.showCurrentTrack()
            R.id.tv_open -> gestureHelper?.openMusicPlayer()
        }
    }

    /**
     * initViews must run before initData, because initData attaches the adapter and tabs to the
     * views that initViews finds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.initialize()
        setContentView(R.layout.home_activity)
        EdgeHelper.apply(this, true)
        initViews()
        initData()
    }

    /**
     * The EQ item is shown only while the service reports its effect active, which reads false
     * before the service connects. The gift item and giftBadgeView are set only when gifts are
     * enabled; otherwise they stay null, and onResume checks for that.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        eqMenuItem = menu.findItem(R.id.eqBtn)
        eqMenuItem?.isVisible = isEffectEnabled()

        if (GiftHelper.isGiftEnabled(this)) {
            giftMenuItem = menu.findItem(R.id.ml_menu_gift)
            giftMenuItem?.isVisible = !RateHelper.isRemoveAds()
            giftBadgeView = MenuItemCompat.getActionView(giftMenuItem) as GiftBadgeActionView
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Teardown dismisses the dialog, unregisters the launchers and the banner, releases the
     * helpers and the song receiver, and removes any pending serviceInitTask. It then unbinds the
     * service and releases the visualizer.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.dismiss()
        }
        permissionLauncher?.unregister()
        settingsLauncher?.unregister()
        isActivityAlive = true

        if (adBannerLayout != null) {
            AdsHelper.G.a(application).Q(adBannerLayout!!)
        }
        if (adVideoLayout != null) {
            adVideoLayout!!.removeAllViews()
            adVideoLayout = null
        }

        SweepGradientHelper.release()
        receiverHelper?.unregister(this, songReceiver)
        mainHandler.removeCallbacks(serviceInitTask)
        ThemeManager.lastThemeIndex = -1

        // mainReceiver is unregistered only when serviceBinding was set; initData registers the
        // receiver just before it binds.
        if (serviceBinding != null) {
            unregisterReceiver(mainReceiver)
            ServiceBinder.unbind(serviceBinding)
        }

        // Tells the service side, by an app-built broadcast, that this screen is going away.
        sendBroadcast(IntentFactory.broadcastIntent(this, MusicEffectService.actionActivityDestroyed()))
        try {
            // The visualizer is disabled before release, and the field is cleared so later calls
            // see no instance.
            visualizer?.let {
                it.setEnabled(false)
                it.release()
                visualizer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The EQ item opens the custom EQ screen, and the paint item starts PickColorActivity with
     * request code 58. The method always returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.eqBtn -> showEqFragment()
            R.id.paintBtn -> startActivityForResult(
                IntentFactory.activityIntent(this, PickColorActivity::class.java), 58
            )
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant result is passed to PermissionHelper, which handles the response to the
        // request.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    /**
     * An exception from super.onResume is printed instead of being thrown.
     */
    override fun onResume() {
        try {
            super.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The coroutine starts on Main, so this block runs after onResume has returned. It
        // refreshes the promotion, the drawer indicator and the gift badge, and may show the rate
        // dialog.
        CoroutineScope(Dispatchers.Main).launch {
            menuFragment?.refreshPromotion()
            try {
                drawerToggle?.setIndicatorEnabled(
                    !RateHelper.isRemoveAds() && !RateHelper.isGiftShown(this@MainActivity)
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (giftBadgeView != null && giftMenuItem != null) {
                giftMenuItem?.isVisible = !RateHelper.isRemoveAds()
                giftBadgeView?.c()
            }
            if (RateHelper.shouldShowRate()) {
                RateHelper.showRateDialog(this@MainActivity)
            }
        }
    }

    /**
     * Each focus gain after setup rebuilds the visualizer and tells each tab whether it is the
     * current page, together with the playing state.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d("TAGF", "onWindowFocusChanged_hasFocus=$hasFocus")
        if (hasFocus && setupDone) {
            setupVisualizer()
            val currentPage = viewPager?.currentItem
            val eqTab = pagerAdapter?.equalizerFragment()
            val bassTab = pagerAdapter?.bassFragment()
            val virtTab = pagerAdapter?.virtualizerFragment()
            val volTab = pagerAdapter?.volumeFragment()
            eqTab?.updateVisualizer(currentPage == 0, playing)
            bassTab?.updateVisualizer(currentPage == 1, playing)
            virtTab?.updateVisualizer(currentPage == 2, playing)
            volTab?.updateVisualizer(currentPage == 3, playing)
        }
        // The first focus change, together with a connected service, lets onFinishServiceConnected
        // run its one-time setup.
        windowFocused = true
        onFinishServiceConnected()
    }

    /**
     * Stores the gifts, then refreshes every place that depends on them: the menu promotion, the
     * drawer indicator and the options menu. It always returns true.
     */
    override fun onGiftsLoaded(gifts: ArrayList<GiftItem>): Boolean {
        RateHelper.setGiftList(gifts)
        RateHelper.updateGiftState(this)
        menuFragment?.refreshPromotion()
        drawerToggle?.setIndicatorEnabled(
            !RateHelper.isRemoveAds() && !RateHelper.isGiftShown(this)
        )
        invalidateOptionsMenu()
        return true
    }

    override fun isAdsAllowed(): Boolean {
        return AdPolicy.isAllowed(applicationContext)
    }

    /**
     * The context argument is not read. The result is false when there is no service or the remote
     * call fails.
     */
    override fun isLoudnessEnabled(context: Context?): Boolean {
        var enabled = false
        try {
            enabled = musicService?.isLoudnessEnabled() ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return enabled
    }

    /**
     * When no theme is set, the background falls back to a fixed grey and the progress colour to
     * the default marquee colour. The background is that colour blended with a translucent black.
     */
    override fun getMarqueeConfig(): MarqueeConfig {
        val colorInfo = ThemeManager.theme
        return MarqueeConfigBuilder()
            .setBackground(MenuFragment.blendColors(
                Color.parseColor("#4F000000"),
                colorInfo?.backgroundColor ?: Color.parseColor("#313131")
            ))
            .setProgressColor(ContextCompat.getColor(this,
                colorInfo?.seekbarColorRes ?: R.color.marquee_seekbar_color_00
            ))
            .setOffColor(ContextCompat.getColor(this, R.color.marquee_seek_bar_color_off))
            .setTrackColor(ContextCompat.getColor(this, R.color.volume_boost_seek_bar_default_bg))
            .setThumbColor(ContextCompat.getColor(this, android.R.color.white))
            .build()
    }

    /**
     * The service call runs on Dispatchers.Default, so this binder call stays off the main thread.
     */
    override fun setLoudnessEnable(enabled: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default) {
                setEffectEnabled(enabled)
            }
        }
    }

    /**
     * The volume tab shows the new percent on Main first, then the gain goes to the service on a
     * background dispatcher.
     */
    override fun setLoudnessGain(value: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            pagerAdapter?.volumeFragment()?.setPercent(value)
            withContext(Dispatchers.Default) {
                setVolumeBoostLevel(value)
            }
        }
    }

    override fun onSwitchChanged(context: Context?, selected: Boolean) {
    }

    /**
     * Acts only when the argument is true; callers pass the current playing state. The very first
     * time, the stored flag is flipped and the permission is asked for. After that, asking needs
     * visualizerOn.
     */
    fun checkRecordPermission(shouldCheck: Boolean) {
        if (shouldCheck) {
            val isFirst = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isFirstPermission", true)
            if (isFirst) {
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putBoolean("isFirstPermission", false).apply()
                requestPermissionOnce()
            } else if (visualizerOn) {
                requestPermissionOnce()
                // Once the dialog path has run, an already granted permission turns the menu's
                // visualizer switch on.
                if (hasRecordPermission()) {
                    menuFragment?.setVitulizerEnabled(true)
                }
            }
        }
    }

    /**
     * Any dialog already showing is dismissed first, so at most one is open. The dialog cannot be
     * dismissed by touching outside it or pressing back.
     */
    fun showPermissionDialog() {
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.dismiss()
        }
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.promotion_tips))
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(getString(R.string.permission_tip))
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                if (EqPrefs.canRequestPermission(this)) {
                    // When EqPrefs allows a runtime request, the system prompt is launched.
                    // Otherwise the app's settings page opens, and settingsLauncher checks the
                    // permission again when it returns.
                    permissionLauncher?.launch(Manifest.permission.RECORD_AUDIO)
                } else {
                    settingsLauncher?.launch(createAppSettingsIntent())
                }
            }
            .setNegativeButton(getString(android.R.string.cancel)) { dialog, _ ->
                dialog.dismiss()
                // Cancelling turns the menu's visualizer switch off but does not touch the saved
                // preference.
                menuFragment?.setVitulizerEnabled(false)
            }
            .setCancelable(false)
        permissionDialog = builder.create()
        // The dialog is shown only while the activity is neither finishing nor destroyed;
        // otherwise it is created but never shown.
        if (!isFinishing && !isDestroyed) {
            permissionDialog?.show()
        }
    }

    /**
     * Does nothing when the permission is already granted or when this instance has already shown
     * the dialog.
     */
    fun requestPermissionOnce() {
        if (!hasRecordPermission() && firstPermissionCheck) {
            firstPermissionCheck = false
            showPermissionDialog()
        }
    }

    /**
     * The reset and the EQ enable run while vibrateEnabled is false. The stored value comes back only
     * after the delayed serviceInitTask runs.
     */
    fun resetEqualizer() {
        toggleServiceFlag(true)
        pagerAdapter?.equalizerFragment()?.reset()
        setEqEnabled(true)
        toggleServiceFlag(false)
    }

    /**
     * setBassLevel and setVolumeBoostLevel use ?. where the other setters return early; either way
     * nothing happens without a service.
     */
    fun setBassLevel(level: Int) {
        try {
            musicService?.setBassBoostStrength(level)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * The same guard pattern applies to setEqPreset, setBandLevel and setReverbPreset: no service
     * means no call, and a RemoteException is printed and ignored.
     */
    fun setEqPreset(preset: Int) {
        if (musicService == null) return
        try {
            musicService!!.setEqualizerPreset(preset)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun setBandLevel(band: Int, value: Int) {
        if (musicService == null) return
        try {
            musicService!!.setBandLevel(band, value)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun setReverbPreset(preset: Int) {
        if (musicService == null) return
        try {
            musicService!!.setReverbPreset(preset)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    fun setVolumeBoostLevel(level: Int) {
        try {
            musicService?.setLoudnessGain(level)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * With permission, the switch preference, the visualizer and the current page follow the
     * requested state. Without permission, turning it on only shows the dialog, while turning it
     * off still runs every off step.
     */
    fun onVisualizerSwitch(enabled: Boolean, switchBtn: SwitchButton) {
        if (hasRecordPermission()) {
            if (enabled) {
                switchBtn.setPreferenceIsVitulizer(true)
                setupVisualizer()
                setCurrentPageEnabled(true)
                switchBtn.setIsShow(true)
            } else {
                switchBtn.setIsShow(false)
                switchBtn.setPreferenceIsVitulizer(false)
                setCurrentPageEnabled(false)
            }
        } else if (enabled) {
            showPermissionDialog()
        } else {
            switchBtn.setIsShow(false)
            switchBtn.setPreferenceIsVitulizer(false)
            setCurrentPageEnabled(false)
        }
    }

    /**
     * Keeps the sweep gradient and the play or stop icon in step with the same playing state.
     */
    fun updatePlayButton(playing: Boolean) {
        setSweepGradient(playing)
        playButton?.setImageResource(getPlayIcon(playing))
    }

    /**
     * The proxy is taken into a local value once, so it cannot become null between the check and
     * the call.
     */
    fun refreshService() {
        val svc = musicService ?: return
        try {
            svc.refresh()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * The view is inflated without a parent, so the root's layout parameters from XML are not
     * applied. Each tab starts in the unselected colour at 12 sp.
     */
    fun createTabView(title: String?): View {
        val itemView = LayoutInflater.from(this)
            .inflate(R.layout.item_tablayout_container, null)
        val tabTextView = itemView.findViewById<TextView>(R.id.text1)
        tabTextView.text = title
        tabTextView.setTextColor(
            ContextCompat.getColor(this, R.color.tabTextColor)
        )
        tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        return itemView
    }

    /**
     * Builds an intent for the system page showing this app's details, using a "package" URI for
     * the current package name.
     */
    private fun createAppSettingsIntent(): Intent {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", packageName, null)
        return intent
    }

    /**
     * Null when the service is absent or the remote call fails.
     */
    val customBandsString: String?
        get() {
            var result: String? = null
            try {
                result = musicService?.getCustomValues()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            return result
        }

    /**
     * lastThemeIndex is reset to -1 before the theme is read. The service refresh runs
     * even when no theme is found.
     */
    private fun applyThemeColors() {
        ThemeManager.lastThemeIndex = -1
        val colorInfo = ThemeManager.theme
        if (colorInfo != null) {
            // Rebuilds the on and off switch bitmaps: the on image comes from the theme's
            // switchOnRes and the off image is always R.drawable.off.
            ImageLoader.builder()
                .setOnBitmap(ImageLoader.scaleBitmap(
                    this, colorInfo.switchOnRes, 0, 0.8f, 0.8f
                ))
                .setOffBitmap(ImageLoader.scaleBitmap(
                    this, R.drawable.off, 0, 0.8f, 0.8f
                ))
                .setAnimate(false)
                .apply()

            drawerLayout?.setBackgroundColor(colorInfo.backgroundColor)
            rootBgView?.setBackgroundColor(colorInfo.backgroundColor)
            menuFragment?.setMenuBackgroundColor(colorInfo.backgroundColor)
            menuFragment?.setSwitchOnColor(colorInfo.accentColor)
            tabLayout?.setSelectedTabIndicatorColor(colorInfo.indicatorColor)

            val eqTab = pagerAdapter?.equalizerFragment()
            val bassTab = pagerAdapter?.bassFragment()
            val virtTab = pagerAdapter?.virtualizerFragment()
            val volTab = pagerAdapter?.volumeFragment()
            eqTab?.applyTheme(colorInfo)
            bassTab?.applyTheme(colorInfo)
            virtTab?.applyTheme(colorInfo)
            volTab?.applyTheme(colorInfo)
            contentFragment?.applyTheme(colorInfo)
        }
        // Runs even when no theme was found.
        try {
            musicService?.refresh()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Must run during onCreate, because it registers the activity-result launchers, and these must
     * be registered before the activity starts.
     */
    fun initData() {
        val filter = IntentFilter().apply {
            addAction("CHANGE_THEME_ACTION")
            addAction(ActionFactory.getInstance(this@MainActivity).totalEnableAction())
            addAction(MusicEffectService.actionEqVisibility())
            addAction(MusicEffectService.actionEqChanged())
            addAction(MusicEffectService.actionBassChanged())
            addAction(MusicEffectService.actionVirtualizerChanged())
            addAction(MusicEffectService.actionLoudnessChanged())
            addAction(ActionFactory.getInstance(this@MainActivity).exitAction())
            addAction(ActionNames.playStateAction(this@MainActivity))
            addAction(ActionFactory.getInstance(this@MainActivity).presetChangedAction())
        }
        try {
            // From 33 the export flag is required; all these actions are sent by the app itself.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(mainReceiver, filter)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        receiverHelper = ReceiverHelper()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Sets the shared gradient colours in ImageLoader once, before any tab is created.
        ImageLoader.builder()
            .setGradientStart("#00cef6")
            .setGradientMiddle("#00ff4f")
            .setGradientEnd("#fffa00")
            .apply()

        // Loads the equalizer list only when it is empty, so repeated creations reuse what is
        // already loaded.
        if (ThemeManager.equalizers.size <= 0) {
            AppLog.log("ThemeManager.equalizers.size is 0")
            ThemeManager.loadEqualizers(this)
        }

        // Title index equals page position 0 to 3, the same order used by every equalizerFragment,
        // bassFragment, virtualizerFragment and volumeFragment check in this class.
        val tabTitles = arrayOfNulls<String>(4)
        tabTitles[0] = getString(R.string.fenvaro_eq_dialog_title)
            .uppercase(Locale.getDefault())
        tabTitles[1] = getString(R.string.equalizer_main_bass_boost)
            .uppercase(Locale.getDefault())
        tabTitles[2] = getString(R.string.equalizer_main_virtualizer)
            .uppercase(Locale.getDefault())
        tabTitles[3] = getString(R.string.fenvaro_volume_boost)
            .uppercase(Locale.getDefault())

        pagerAdapter = MainPagerAdapter(this)
        viewPager?.adapter = pagerAdapter
        // Keeps up to three pages on each side of the current one, which with four pages keeps
        // every tab alive.
        viewPager?.offscreenPageLimit = 3
        viewPager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
            }

            // Before pageReady, only the ad counting below runs. Afterwards, each selection
            // rebuilds the visualizer and marks exactly one tab as selected and visualizing.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (pageReady) {
                    if (eqMenuItem != null) {
                        eqMenuItem?.isVisible = isEffectEnabled()
                    }
                    setupVisualizer()

                    val eqTab = pagerAdapter?.equalizerFragment()
                    val bassTab = pagerAdapter?.bassFragment()
                    val virtTab = pagerAdapter?.virtualizerFragment()
                    val volTab = pagerAdapter?.volumeFragment()
                    eqTab?.setPageSelected(position == 0)
                    bassTab?.setPageSelected(position == 1)
                    virtTab?.setPageSelected(position == 2)
                    volTab?.setPageSelected(position == 3)
                    eqTab?.updateVisualizer(position == 0, playing)
                    bassTab?.updateVisualizer(position == 1, playing)
                    virtTab?.updateVisualizer(position == 2, playing)
                    volTab?.updateVisualizer(position == 3, playing)
                }
                // An interstitial is offered on every second page change after the first one
                if (adsAllowed) {
                    // Worked count: the first call only sets adsAllowed. The next calls see
                    // adCounter 0, 1, 2, 3, so the AdsHelper call runs on the second and fourth
                    // calls.
                    if (adCounter % 2 == 0) {
                        AdsHelper.G.a(application)
                            .z0(this@MainActivity, "", true)
                    }
                    adCounter++
                }
                adsAllowed = true
            }
        })

        // The mediator is built only when both the tab layout and the pager exist, and gives each
        // tab the custom view from createTabView.
        tabLayout?.let { layout ->
            viewPager?.let { pager ->
                tabMediator = TabLayoutMediator(layout, pager) { tab, position ->
                    tab.customView = createTabView(tabTitles[position])
                }
                tabMediator?.attach()
            }

            // The listener below is added after the tabs exist, so the first tab's initial colour
            // is set here by hand.
            val firstTab = layout.getTabAt(0)
            if (firstTab != null) {
                val tabText = firstTab.customView?.findViewById<TextView>(R.id.text1)
                tabText?.setTextColor(
                    ContextCompat.getColor(
                        this@MainActivity,
                        if (firstTab.isSelected) R.color.tabSelectedTextColor
                        else R.color.tabTextColor
                    )
                )
            }

            // Selecting a tab scrolls the pager smoothly to it. Both select and unselect recolour
            // the tab from its isSelected state.
            layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager?.setCurrentItem(tab.position, true)
                    val tabText = tab.customView?.findViewById<TextView>(R.id.text1)
                    tabText?.setTextColor(
                        ContextCompat.getColor(
                            this@MainActivity,
                            if (tab.isSelected) R.color.tabSelectedTextColor
                            else R.color.tabTextColor
                        )
                    )
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    val tabText = tab.customView?.findViewById<TextView>(R.id.text1)
                    tabText?.setTextColor(
                        ContextCompat.getColor(
                            this@MainActivity,
                            if (tab.isSelected) R.color.tabSelectedTextColor
                            else R.color.tabTextColor
                        )
                    )
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
        }

        // Binding starts here; onServiceConnected arrives later, so musicService is still null for
        // the rest of initData.
        serviceBinding = ServiceBinder.bind(this, serviceConnection)
        // The saved visualizer choice is used only while RECORD_AUDIO is granted. Without it, the
        // choice is forced off and saved that way.
        val prefs = getSharedPreferences("setting_preference", Context.MODE_PRIVATE)
        if (hasRecordPermission()) {
            visualizerOn = prefs.getBoolean("is_vitulizer", false)
        } else {
            visualizerOn = false
            prefs.edit().putBoolean("is_vitulizer", false).apply()
        }

        // isMusicActive is read on a background dispatcher and the button is updated on Main. The
        // song receiver is registered from the same background block.
        CoroutineScope(Dispatchers.Default).launch {
            receiverHelper?.register(this@MainActivity, songReceiver)
            playing = audioManager != null && audioManager!!.isMusicActive
            withContext(Dispatchers.Main) {
                updatePlayButton(playing)
            }
        }
        gestureHelper = GestureHelper(this, 5, true)

        // Both launchers are registered here, during onCreate, before the activity starts. A
        // denial also clears the saved visualizer choice.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                menuFragment?.setVitulizerEnabled(true)
            } else {
                menuFragment?.setVitulizerEnabled(false)
                // A denial clears the saved visualizer choice on the IO dispatcher, so the choice
                // is off at the next start.
                CoroutineScope(Dispatchers.IO).launch {
                    getSharedPreferences("setting_preference", Context.MODE_PRIVATE)
                        .edit().putBoolean("is_vitulizer", false).apply()
                }
            }
        }
        // When the user returns from the settings page, the menu switch follows whatever
        // permission state is now in place.
        settingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            if (hasRecordPermission()) {
                menuFragment?.setVitulizerEnabled(true)
            } else {
                menuFragment?.setVitulizerEnabled(false)
            }
        }
        initDataCoroutine()
    }

    /**
     * Finds and wires the views and builds the drawer toggle. It uses the toolbar as the support
     * action bar, so it must run before anything reads supportActionBar.
     */
    fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        rootBgView = findViewById(R.id.rootBgView)
        sweepView = findViewById(R.id.mainSweView)
        adVideoLayout = findViewById<View>(R.id.ad_video_layout) as LinearLayout
        drawerLayout = findViewById(R.id.mDrawerLayout)
        contentLayout = findViewById<View>(R.id.contentLayout) as LinearLayout
        trackNameView = findViewById<View>(R.id.trackName) as TextView
        artistNameView = findViewById<View>(R.id.artistName) as TextView
        playButton = findViewById<View>(R.id.playBtn) as ImageButton
        playButton?.setOnClickListener { onPlayButtonClick(it) }
        previousButton = findViewById<View>(R.id.previousBtn) as ImageButton
        previousButton?.setOnClickListener(this)
        nextButton = findViewById<View>(R.id.nextBtn) as ImageButton
        nextButton?.setOnClickListener(this)
        playerControlLayout = findViewById<View>(R.id.playerControlLayout) as RelativeLayout
        openLayout = findViewById<View>(R.id.tv_open) as RelativeLayout
        openLayout?.setOnClickListener(this)
        findViewById<View>(R.id.trackLayout)?.setOnClickListener(this)
        viewPager = findViewById(R.id.view_pager2)
        tabLayout = findViewById(R.id.tab_layout)

        // The custom indicator drawable is created only when an action bar exists; otherwise the
        // toggle keeps its default arrow.
        supportActionBar?.let { actionBar ->
            drawerToggle = DrawerToggleIcon(actionBar.themedContext)
        }

        val toggle = object : ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.equalizer_main_bass_boost,
            R.string.appbar_scrolling_view_behavior
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                menuFragment?.applyMarqueeStyle()
            }

            // Opening the drawer updates the indicator from the current ad and gift state.
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                drawerToggle?.setIndicatorEnabled(
                    !RateHelper.isRemoveAds() && !RateHelper.isGiftShown(this@MainActivity)
                )
            }
        }
        drawerToggle?.let { toggle.drawerArrowDrawable = it }
        // syncState runs before the listener is added, so the icon matches the drawer's current
        // open or closed state from the start.
        toggle.syncState()
        drawerLayout?.addDrawerListener(toggle)
    }

    private fun onPlayButtonClick(view: View) {
        PlaybackControl.playPause(this)
    }

    /**
     * Runs through serviceInitTask. A failure to read the store leaves vibrateEnabled at its previous
     * value.
     */
    private fun syncServiceFlag() {
        try {
            MusicEffectService.vibrateEnabled =
                PresetSelectionStore.getInstance(applicationContext).isEnabled()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Needs RECORD_AUDIO; without it no visualizer is made and any existing one is kept. The
     * previous instance is disabled and released before a new one is created.
     */
    fun setupVisualizer() {
        if (!hasRecordPermission()) return
        try {
            if (visualizer != null) {
                visualizer?.setEnabled(false)
                visualizer?.release()
                visualizer = null
            }
            // Session 0 attaches the visualizer to the global output mix. Index 1 of
            // getCaptureSizeRange is the largest capture size. The visualizer stays disabled until
            // setVisualizerListener gets a listener.
            visualizer = Visualizer(0)
            visualizer!!.setEnabled(false)
            visualizer?.setCaptureSize(Visualizer.getCaptureSizeRange()[1])
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads false before the service connects or when the remote call fails. The options menu and
     * the page handlers use this for the EQ item's visibility.
     */
    fun isEffectEnabled(): Boolean {
        var effectOn = false
        try {
            effectOn = musicService?.isEffectActive() ?: false
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        return effectOn
    }

    fun getPlayIcon(playing: Boolean): Int {
        return if (playing) R.mipmap.home_icon_music_stop
        else R.mipmap.home_icon_music_play
    }

    /**
     * This check drives every visualizer path: setupVisualizer, onVisualizerSwitch,
     * checkRecordPermission and the visualizer preference in initData.
     */
    fun hasRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun isServiceConnected(): Boolean = serviceConnected

    /**
     * The effect state checks here return false, never an error, on a remote failure or with no
     * service.
     */
    override fun isVirtualizerEnabled(): Boolean {
        return try { musicService?.isVirtualizerEnabled() ?: false } catch (_: RemoteException) { false }
    }

    fun isEqualizerOn(): Boolean {
        return try { musicService?.isEqualizerEnabled() ?: false } catch (_: RemoteException) { false }
    }

    fun isLoudnessOn(): Boolean {
        return try { musicService?.isLoudnessEnabled() ?: false } catch (_: RemoteException) { false }
    }

    /**
     * isMusicActive is read off the main thread and the gradient is redrawn on Main; the playing
     * field is left unchanged.
     */
    internal fun resetSweepGradientView() {
        CoroutineScope(Dispatchers.Default).launch {
            val active = audioManager != null && audioManager!!.isMusicActive
            withContext(Dispatchers.Main) {
                setSweepGradient(active)
            }
        }
    }

    fun setServiceConnected(connected: Boolean) {
        serviceConnected = connected
    }

    fun setSweepGradient(isPlaying: Boolean) {
        SweepGradientHelper.update(this, sweepView, isPlaying)
    }

    /**
     * These setters swallow RemoteException silently, unlike setBassLevel and the others, which
     * print it.
     */
    fun setAutoGain(enabled: Boolean) {
        try { musicService?.setLoudnessEnabled(enabled) } catch (_: RemoteException) {}
    }

    fun setBassEnabled(enabled: Boolean) {
        try { musicService?.setBassBoostEnabled(enabled) } catch (_: RemoteException) {}
    }

    fun setVirtualizerEnabled(enabled: Boolean) {
        try { musicService?.setVirtualizerEnabled(enabled) } catch (_: RemoteException) {}
    }

    /**
     * Lets fragments trigger the same back-press order as the system back action.
     */
    fun goBack() {
        onBackPressed()
    }

    override fun isBassEnabled(): Boolean {
        return try { musicService?.isBassBoostEnabled() ?: false } catch (_: RemoteException) { false }
    }

    /**
     * The EQ is switched off first. Then, with a service present, the preset index is sent and the
     * service reapplies its own current equalizerPreset. The value argument is not read.
     */
    fun applyPreset(value: String?) {
        setEqEnabled(false)
        try {
            if (musicService != null) {
                setEqPresetIndex()
                musicService?.let { it.setEqualizerPreset(it.equalizerPreset) }
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Maps ThemeManager.equalizerIndex 0..14 to service index 1..15; any other value, including -1,
     * sends 0. Example: presetIndex 3 sends 4.
     */
    fun setEqPresetIndex() {
        val service = musicService
        if (service != null) {
            var index = 0
            try {
                val presetIndex = ThemeManager.equalizerIndex
                if (presetIndex >= 0 && presetIndex <= 14) {
                    index = presetIndex + 1
                }
                service.setPresetIndex(index)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The custom EQ screen picked a preset (ThemeManager.equalizerIndex): the service applies the
     * bands of the index setEqPresetIndex sends.
     */
    fun applyCurrentPreset() {
        setEqPresetIndex()
        try {
            musicService?.let { it.setEqualizerPreset(it.equalizerPreset) }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /** The custom EQ screen's bands now match a preset: the service and the EQ tab learn which. */
    fun onBandChanged() {
        setEqPresetIndex()
        pagerAdapter?.equalizerFragment()?.refreshPresetText()
    }

    /** Shows the custom EQ screen's preset name on the EQ tab and as the notification title. */
    fun updatePresetName(name: String) {
        pagerAdapter?.equalizerFragment()?.refreshPresetText()
        try {
            musicService?.setProfileName(name)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * Gate for the one-time setup: it needs both serviceReady and windowFocused, and whichever
     * arrives second triggers it.
     */
    private fun onFinishServiceConnected() {
        if (serviceReady && windowFocused) {
            // Clearing serviceReady first stops later focus changes from repeating this block
            // until the service connects again.
            serviceReady = false
            pageReady = true
            eqMenuItem?.isVisible = isEffectEnabled()
            applyThemeColors()
            setupVisualizer()

            val currentPage = viewPager?.currentItem
            val eqTab = pagerAdapter?.equalizerFragment()
            val bassTab = pagerAdapter?.bassFragment()
            val virtTab = pagerAdapter?.virtualizerFragment()
            val volTab = pagerAdapter?.volumeFragment()
            eqTab?.setPageSelected(currentPage == 0)
            bassTab?.setPageSelected(currentPage == 1)
            virtTab?.setPageSelected(currentPage == 2)
            volTab?.setPageSelected(currentPage == 3)

            setupDone = true
            // PermissionHelper runs only after the pages know their selection. The playing field
            // and the button are then refreshed from the AudioManager.
            PermissionHelper.checkPermissions(this)
            CoroutineScope(Dispatchers.Default).launch {
                val active = audioManager != null && audioManager!!.isMusicActive
                withContext(Dispatchers.Main) {
                    playing = active
                    updatePlayButton(active)
                }
            }
        }
    }

    /**
     * Does nothing before the service connects; a RemoteException is printed.
     */
    fun setEqEnabled(enabled: Boolean) {
        if (musicService == null) return
        try { musicService?.setEqualizerEnabled(enabled) } catch (e: RemoteException) { e.printStackTrace() }
    }

    /**
     * Only the page currently shown gets the new visualizer state. A null or out-of-range
     * currentItem matches no branch.
     */
    fun setCurrentPageEnabled(enabled: Boolean) {
        val currentPage = viewPager?.currentItem
        when (currentPage) {
            0 -> pagerAdapter?.equalizerFragment()?.updateVisualizer(enabled, playing)
            1 -> pagerAdapter?.bassFragment()?.updateVisualizer(enabled, playing)
            2 -> pagerAdapter?.virtualizerFragment()?.updateVisualizer(enabled, playing)
            3 -> pagerAdapter?.volumeFragment()?.updateVisualizer(enabled, playing)
        }
    }

    /**
     * true clears vibrateEnabled at once. false restores it from PresetSelectionStore through
     * serviceInitTask 10 ms later, on the main looper. Calls must come in pairs, as resetEqualizer
     * does.
     */
    fun toggleServiceFlag(toggle: Boolean) {
        if (toggle) {
            MusicEffectService.vibrateEnabled = false
        } else {
            mainHandler.postDelayed(serviceInitTask, 10L)
        }
    }

    /**
     * The tab and the service are refreshed before the fragment is removed.
     * commitAllowingStateLoss lets removal happen after state has been saved, and the drawer is
     * unlocked only when the commit did not throw.
     */
    private fun closeEqFragment(animated: Boolean) {
        val fragment = supportFragmentManager.findFragmentByTag(CustomEqFragment.getTagName())
        if (fragment != null) {
            val eqOn = isEqualizerOn()
            pagerAdapter?.equalizerFragment()?.refreshEqualizer(eqOn)
            try {
                musicService?.refresh()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            val transaction = supportFragmentManager.beginTransaction()
            if (animated) {
                transaction.setCustomAnimations(
                    R.anim.fragment_slide_enter_right, R.anim.fragment_slide_exit_right
                )
            }
            eqPageVisible = false
            transaction.remove(fragment)
            try {
                transaction.commitAllowingStateLoss()
                drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                AppLog.logException(e)
            }
        }
        // The container is hidden even when no fragment was found under the tag.
        CoroutineScope(Dispatchers.Main).launch {
            contentLayout?.visibility = View.GONE
        }
    }

    /**
     * With no visualizer, this call only creates one and returns without attaching the listener,
     * so the caller must call again. A null listener disables capture.
     */
    fun setVisualizerListener(listener: Visualizer.OnDataCaptureListener?) {
        try {
            if (visualizer == null) {
                setupVisualizer()
                return
            }
            if (listener != null) {
                // Capture runs at half the maximum rate that Visualizer reports in millihertz, and
                // delivers both waveform and FFT data.
                visualizer!!.setDataCaptureListener(
                    listener,
                    Visualizer.getMaxCaptureRate() / 2,
                    true, true
                )
                visualizer?.setEnabled(true)
            } else {
                visualizer!!.setEnabled(false)
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    /**
     * Despite its name, this forwards to the service's loudness switch; setLoudnessEnable calls it
     * on a background dispatcher.
     */
    fun setEffectEnabled(enabled: Boolean) {
        if (musicService == null) return
        try { musicService!!.setLoudnessEnabled(enabled) } catch (e: RemoteException) { e.printStackTrace() }
    }

    /**
     * The fragment is added under getTagName, the tag that closeEqFragment and mainReceiver use to
     * find it. The drawer is locked closed while the screen is open, unless commit throws.
     */
    fun showEqFragment() {
        contentLayout?.visibility = View.VISIBLE
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.fragment_slide_enter_right, 0,
            0, R.anim.fragment_slide_exit_right
        )
        val fragment = CustomEqFragment()
        transaction.add(R.id.contentLayout, fragment, CustomEqFragment.getTagName())
        try {
            transaction.commit()
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        // contentFragment is set even if the commit threw.
        contentFragment = fragment
    }
}
