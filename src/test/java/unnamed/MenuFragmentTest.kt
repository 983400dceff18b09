/*
 * Robolectric tests for the side-drawer menu of MainActivity. Each test starts the activity with
 * MusicEffectService bound, opens the drawer, taps a row, and checks what follows: the switch
 * state, static flags, stored settings, sent broadcasts, shown dialogs or started screens. Static
 * state that outlives one test, such as ThemeManager's indices and MusicEffectService.widgetIds,
 * is reset before each test, so no test depends on the order they run in. Work that finishes later
 * is waited out by polling: a short real sleep, then a run of the main looper.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.fenvaro.marquee.ui.MarqueeSettings3Activity
import com.fenvaro.marquee.view.MarqueeView
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.SwitchButton
import java.time.Duration
import net.fenvaro.android.xmlparser.PrivacyActivity
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {
    /**
     * Read through a getter on every access, so it always gives the Application that Robolectric
     * set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the service instance built by the latest openDrawer call; it is null until then, so
     * any service!! used before openDrawer throws.
     */
    private var service: MusicEffectService? = null

    @Before
    fun reset() {
        // ThemeManager is a static object, so without this a theme chosen in
        // menuTakesTheThemeColours would carry into later tests.
        ThemeManager.themeIndex = 0
        ThemeManager.lastThemeIndex = -1
        // another test's preset-widget ids (static) must not reach this app's widget manager
        MusicEffectService.widgetIds = null
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs every task due by then; with 0
     * it runs only the tasks that are already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the app as it runs (service bound) and opens the drawer with its menu. */
    private fun openDrawer(): MainActivity {
        // The service is built and created directly, so the field holds the very instance the
        // activity ends up talking to, and tests can read its state.
        service = Robolectric.buildService(MusicEffectService::class.java).create().get()
        // Registers that service's binder for bind requests to this component; it is done before
        // the activity is set up, so a bind made during start-up already finds it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicEffectService::class.java),
            service!!.onBind(Intent(app, MusicEffectService::class.java))
        )
        // setup() drives the activity through create, start, post-create, resume and visible.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric does not deliver window focus by itself, so focus is given by hand to run
        // whatever the activity does when it gains focus.
        main.onWindowFocusChanged(true)
        idle()
        // Opened without animation, so the following idle() is enough to settle the drawer.
        main.findViewById<DrawerLayout>(R.id.mDrawerLayout).openDrawer(GravityCompat.START, false)
        idle()
        return main
    }

    /**
     * Fails with an assertion naming the missing view instead of a later NullPointerException when
     * the id is not in the layout.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id).also { assertNotNull(it) }

    /**
     * Takes the next start-for-result off the shadow's queue, so two calls check two different
     * starts; if nothing was started, the result is null and the access below throws.
     */
    private fun startedFor(main: MainActivity, screen: Class<*>, requestCode: Int) {
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        assertEquals(requestCode, started.requestCode)
    }

    @Test
    fun vibrateRowTogglesTheFlagStoresItAndTheNextStartReadsItBack() {
        val main = openDrawer()
        val switch = main.view<SwitchButton>(R.id.isVibrate)
        // The test starts from whatever value is stored, so it holds for either default.
        val before = switch.isChecked()

        // One tap must flip all three copies together: the switch, the service's static flag and
        // the stored setting.
        main.view<View>(R.id.enableVibrateBtn).performClick()
        assertEquals(!before, switch.isChecked())
        assertEquals(!before, MusicEffectService.vibrateEnabled)
        assertEquals(!before, AppSettings.getInstance(app).isVibrateEnabled())

        // Two more taps (three in all) leave the state at !before: before → !before → before →
        // !before.
        main.view<View>(R.id.enableVibrateBtn).performClick()
        assertEquals(before, MusicEffectService.vibrateEnabled)
        main.view<View>(R.id.enableVibrateBtn).performClick()

        // next start: the stored value comes back to the switch and the flag
        MusicEffectService.vibrateEnabled = before
        // Uses the same service as before; the stored value stays !before.
        val next = openDrawer()
        // Runs three seconds of main-looper time, so delayed start-up work has finished before the
        // checks.
        idle(3000)
        assertEquals(!before, next.view<SwitchButton>(R.id.isVibrate).isChecked())
        assertEquals(!before, MusicEffectService.vibrateEnabled)
    }

    @Test
    fun visualizerRowAsksForThePermissionCancelTurnsItOffAndWithItTheVisualizerIsSetUpAndOff() {
        val main = openDrawer()
        val switch = main.view<SwitchButton>(R.id.isVitulizer)

        // RECORD_AUDIO is not granted yet, so the tap must show the permission dialog instead of
        // turning the visualizer on.
        main.view<View>(R.id.enableVitulizerBtn).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.permission_tip), shadowOf(dialog).message.toString())
        // Cancel must close the dialog and leave both the switch and the static flag off.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(switch.isChecked())
        assertFalse(MainActivity.visualizerOn)

        // With the permission granted, a tap turns the visualizer on directly, with no dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        main.view<View>(R.id.enableVitulizerBtn).performClick()
        assertTrue(switch.isChecked())
        assertTrue(MainActivity.visualizerOn)
        // The state is also written to the "setting_preference" file under "is_vitulizer"; mode 0
        // is MODE_PRIVATE.
        assertTrue(main.getSharedPreferences("setting_preference", 0).getBoolean("is_vitulizer", false))
        // Reads the private field "visualizer" by reflection, so renaming that field breaks this
        // test with NoSuchFieldException.
        assertNotNull(MainActivity::class.java.getDeclaredField("visualizer").apply { isAccessible = true }.get(main))
        main.view<View>(R.id.enableVitulizerBtn).performClick()
        assertFalse(switch.isChecked())
        assertFalse(MainActivity.visualizerOn)
    }

    @Test
    fun tenBandRowSendsTheBroadcastAndTheSwitchShowsTheStoredState() {
        val main = openDrawer()
        val row = main.view<View>(R.id.changedTenBtn)
        // On a fresh install the row is shown and ten-band mode starts off.
        assertEquals(View.VISIBLE, row.visibility)
        assertFalse(main.view<SwitchButton>(R.id.isChangedTen).isChecked())

        row.performClick()
        idle()
        // Takes the last broadcast with the ten-band action, so earlier broadcasts with the same
        // action during start-up do not matter.
        val sent = shadowOf(app).broadcastIntents.toTypedArray().last { it.action == EqActions.getInstance(app).tenBandChangedAction() }
        assertTrue(sent.getBooleanExtra("bundle_is_changed_ten_band", false))
        // The service switches its mode at once, while the stored value and the switch follow
        // later.
        assertTrue(service!!.isTenBand)
        // the service stores the mode off the main thread, then the switch shows it
        val switch = main.view<SwitchButton>(R.id.isChangedTen)
        // Polls up to 300 times with a 10 ms sleep each time, about three seconds at most. It
        // stops early once the stored value and the switch both match, and it never fails by
        // itself; the assertion after it reports a timeout.
        fun waitForStored(on: Boolean) {
            for (i in 0 until 300) {
                if (DisplayUtils.isChangedTenEnabled(main) == on && switch.isChecked() == on) break
                Thread.sleep(10)
                idle()
            }
        }
        waitForStored(true)
        // Both values are compared as one list, so a failure shows which of the two lags.
        assertEquals(listOf(true, true), listOf(DisplayUtils.isChangedTenEnabled(main), switch.isChecked()))
        // a tap on the switch itself turns ten-band off again: five bands
        switch.performClick()
        waitForStored(false)
        // With ten-band off, the equalizer is back to five bands.
        assertEquals(listOf(false, false, 5), listOf(DisplayUtils.isChangedTenEnabled(main), switch.isChecked(), EqBands.bandCount()))
        row.performClick()
        waitForStored(true)

        // A freshly started activity must read the stored mode back into the switch.
        assertTrue(openDrawer().view<SwitchButton>(R.id.isChangedTen).isChecked())
    }

    @Test
    fun edgeLightRowOpensTheEdgeLightSettingsWithRequestCode57() {
        val main = openDrawer()
        main.view<View>(R.id.marqueeLayout).performClick()
        // Peeked, not taken, so startedFor below can still take it; the intent is kept to deliver
        // the result.
        val started = shadowOf(main).peekNextStartedActivityForResult().intent
        // The edge-light screen must be started for a result with request code 57.
        startedFor(main, MarqueeSettings3Activity::class.java, 57)

        // on return the sweep view is redrawn for the current play state
        shadowOf(app.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        // RESULT_OK goes back to the activity's result handling while music counts as playing.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null)
        val sweep = main.view<MarqueeView>(R.id.mainSweView)
        // Same polling as waitForStored, up to about three seconds, until the sweep view turns
        // active.
        for (i in 0 until 300) {
            if (sweep.isActive) break
            Thread.sleep(10)
            idle()
        }
        assertTrue(sweep.isActive)
    }

    @Test
    fun rateCheckUpdatePrivacyFeedbackAndGiftRowsOpenTheirScreens() {
        val main = openDrawer()

        main.view<View>(R.id.rateBtn).performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        // Dismissed so the next check proves that a new dialog was shown; otherwise the
        // still-latest rate dialog would be found and fail isShowing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        main.view<View>(R.id.checkBtn).performClick()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        main.view<View>(R.id.privacyBtn).performClick()
        // nextStartedActivity takes the started intent off the queue, so the feedback check below
        // sees only its own start.
        assertEquals(PrivacyActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        main.view<View>(R.id.feedbackBtn).performClick()
        assertEquals(FeedbackActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        val gift = main.view<View>(R.id.toolbar_gift)
        // The test expects the gift button to be shown on a fresh install.
        assertEquals(View.VISIBLE, gift.visibility)
        gift.performClick()
        // The gift screen must be started for a result with request code 69.
        startedFor(main, GiftWithGameActivity::class.java, 69)
    }

    @Test
    fun menuTakesTheThemeColours() {
        val main = openDrawer()
        // The index changes after the menu is built, so only the broadcast below can bring the new
        // colours to it.
        ThemeManager.themeIndex = 3
        // setPackage limits the broadcast to this app's own receivers; idle() delivers it.
        app.sendBroadcast(Intent("CHANGE_THEME_ACTION").setPackage(app.packageName))
        idle()
        // Read after the index change, so it is the theme for index 3.
        val theme = ThemeManager.theme
        assertEquals(theme.backgroundColor, (main.view<LinearLayout>(R.id.menuLayout).background as ColorDrawable).color)

        // The image loader's colour settings are checked only after the drawer closes.
        main.findViewById<DrawerLayout>(R.id.mDrawerLayout).closeDrawer(GravityCompat.START, false)
        idle()
        assertEquals(main.getColor(theme.colorRes), ImageLoader.settings["themeColor"])
        // The expected value comes from blendColors itself, so this checks which colours are
        // blended, not the blend arithmetic.
        assertEquals(MenuFragment.blendColors(0x80000000.toInt(), theme.backgroundColor), ImageLoader.settings["backgroundColor"])
    }
}
