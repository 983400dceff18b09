/*
 * Robolectric tests for MainActivity's effect pages: the equalizer dial and the bass, virtualizer
 * and volume level tabs. launch builds the service, waits until it has restored its saved switches
 * and posted its foreground notification, then binds an activity to it and shows one pager page.
 * Dials are turned by synthetic taps at an angle after drawing enough frames for their start
 * animation to finish. Results are read through the AIDL binder, the service's eqAudioEffect, the
 * notification and the tab views. LevelTab lists the three level tabs, so one routine checks each
 * of them.
 */
package unnamed

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.ArcProgressView
import com.music.tools.equalizer.bassbooster_v2.view.CircleVisualView
import com.music.tools.equalizer.bassbooster_v2.view.EQArcProgressView
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

@RunWith(RobolectricTestRunner::class)
class EffectTabsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: MusicEffectService
    /**
     * The service's binder as the AIDL interface, so switches are read and set the way a client
     * would.
     */
    private lateinit var binder: AudioEffectService

    /**
     * Moves the paused clock on by ms and runs whatever falls due; with 0 it only runs tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The tabs send levels to the service from Dispatchers.Default. */
    private fun waitFor(check: () -> Boolean) {
        // Up to 200 tries, each a 10 ms sleep plus an idle, so about two seconds of real time. The
        // last assert reports the failure.
        repeat(200) { if (check()) return; Thread.sleep(10); idle() }
        assertTrue(check())
    }

    /** Starts the service and MainActivity bound to it, showing tab [page]. */
    private fun launch(page: Int): ActivityController<MainActivity> {
        service = Robolectric.buildService(MusicEffectService::class.java).create().get()
        val b = service.onBind(Intent(app, MusicEffectService::class.java))
        binder = AudioEffectService.Stub.asInterface(b)
        // The service restores the saved effects in the background.
        val saved = AppSettings.getInstance(app)
        // Binding before the restore ends could show switches that the background restore then
        // changes.
        waitFor {
            shadowOf(service).lastForegroundNotification != null && binder.isEqualizerEnabled == saved.isEqEnabled() &&
                binder.isBassBoostEnabled == saved.isBassEnabled() && binder.isVirtualizerEnabled == saved.isVirtualizerEnabled()
        }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicEffectService::class.java), b)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.windowFocusChanged(true)
        idle()
        // false switches the page without a smooth scroll; the 1500 ms idle lets the page and its
        // animations settle.
        main.get().findViewById<ViewPager2>(R.id.view_pager2).setCurrentItem(page, false)
        idle(1500)
        return main
    }

    private fun close(main: ActivityController<MainActivity>) {
        // Ends the activity in lifecycle order, then destroys the service so its final save runs
        // before a relaunch reads it.
        main.pause().stop().destroy()
        service.onDestroy()
        idle()
    }

    private inline fun <reified T : Fragment> tabView(main: MainActivity): View =
        main.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    /** A touch at [degrees] (clockwise from +x) around the centre of a dial. */
    private fun touch(view: View, action: Int, degrees: Double) {
        // Half the measured width serves as the centre on both axes, so the dial is taken to be
        // square. With a radius of 0.8 of that: width 200 gives c = 100, and 270 degrees lands at
        // (100, 20), the top, since y grows downward.
        val c = view.measuredWidth / 2f
        val rad = Math.toRadians(degrees)
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, action, (c + 0.8 * c * cos(rad)).toFloat(), (c + 0.8 * c * sin(rad)).toFloat(), 0)
        view.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Draws frames the way the screen would, so the dial's start animation runs to its end. */
    private fun frames(view: View, n: Int = 30) = repeat(n) {
        // An 8 by 8 bitmap is enough, because the draw only has to run onDraw. Thirty frames of 20
        // ms move the clock 600 ms.
        view.draw(Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        idle(20)
    }

    private fun turnDial(view: View, degrees: Double) {
        frames(view)
        touch(view, MotionEvent.ACTION_DOWN, degrees)
        // Down and up at one point: a tap, not a drag.
        touch(view, MotionEvent.ACTION_UP, degrees)
        frames(view, 1)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun equalizerTabSelectsPresetsAndSwitchesTheEqualizer() {
        val main = launch(0)
        val tab = tabView<EqualizerFragment>(main.get())
        assertTrue(binder.isEqualizerEnabled)
        assertEquals(View.GONE, tab.findViewById<View>(R.id.closeShadow).visibility)

        // Step n of the dial (18 degrees each from 135) is ThemeManager.equalizers[n - 1].
        turnDial(tab.findViewById<EQArcProgressView>(R.id.equalizer), 135.0 + 3 * 18)
        // 135 + 54 = 189 degrees is step 3, so list entry 2.
        val preset = ThemeManager.equalizers[2]
        assertEquals(3, binder.equalizerPreset)
        assertEquals(preset.name, tab.text(R.id.dotTxt))
        val icon = shadowOf(tab.findViewById<ImageView>(R.id.dotBtn).drawable).createdFromResId
        // The icon comes from an icon_type_ resource, and it is not the custom one.
        assertTrue(app.resources.getResourceEntryName(icon).startsWith("icon_type_"))
        assertNotEquals(R.mipmap.icon_type_custom, icon)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Inflates notification 1's content view to read its title text.
        val title = shadowOf(nm).getNotification(1).contentView.apply(app, FrameLayout(app))
        assertTrue(title.text(R.id.tv_smallNotification_title).contains(preset.name))
        // Step 0 is the custom slot, which shows the saved preset while no own bands exist.
        turnDial(tab.findViewById<EQArcProgressView>(R.id.equalizer), 136.0)
        assertEquals(0, binder.equalizerPreset)
        assertEquals(ThemeManager.equalizers[AppSettings.getInstance(app).getPresetIndex()].name, tab.text(R.id.dotTxt))
        // Steps past the 12 presets (the last 54 degrees) put the dial back on the last preset.
        val dial = tab.findViewById<EQArcProgressView>(R.id.equalizer)
        // 135 + 270 - 1 = 404 degrees lies in the last 54 degrees, past step 12; the two extra
        // frames let the dial move back.
        turnDial(dial, 135.0 + 15 * 18 - 1)
        frames(dial, 2)
        assertEquals(listOf(12, 12, ThemeManager.equalizers[11].name), listOf(dial.value, binder.equalizerPreset, tab.text(R.id.dotTxt)))

        // With bass on, the power dot still turns the equalizer off and on again.
        Thread { binder.setBassBoostEnabled(true) }.apply { start(); join() }
        tab.findViewById<View>(R.id.dotBtn).performClick()
        waitFor { !binder.isEqualizerEnabled }
        // The off label shows only after the animation time that each idle moves on.
        waitFor { idle(100); tab.findViewById<View>(R.id.offTxt).visibility == View.VISIBLE }
        idle(700)
        tab.findViewById<View>(R.id.closeShadow).performClick()
        waitFor { binder.isEqualizerEnabled }
        idle(1500)
        assertEquals(View.INVISIBLE, tab.findViewById<View>(R.id.offTxt).visibility)
    }

    /**
     * A tab's pager page, its fragment class, the id of its arc, and lambdas that read its switch
     * and its level from the binder and the service.
     */
    private class LevelTab(val page: Int, val type: Class<*>, val arc: Int, val on: () -> Boolean, val level: () -> Int)

    private val levelTabs get() = listOf(
        LevelTab(1, BassBoosterFragment::class.java, R.id.bassBooster, { binder.isBassBoostEnabled }, { service.eqAudioEffect.getBassStrength() }),
        LevelTab(2, VirtualizerFragment::class.java, R.id.visualizer, { binder.isVirtualizerEnabled }, { service.eqAudioEffect.getVirtualizerStrength() }),
        LevelTab(3, VolumeBoostFragment::class.java, R.id.visualizer, { binder.isLoudnessEnabled }, { service.eqAudioEffect.getVolumeBoost().getLevel() }))

    private fun tabOf(main: MainActivity, t: LevelTab): View {
        main.findViewById<ViewPager2>(R.id.view_pager2).setCurrentItem(t.page, false)
        // 700 ms lets the page switch and the tab's animations finish.
        idle(700)
        return main.supportFragmentManager.fragments.single { t.type.isInstance(it) }.requireView()
    }

    /** Drag to 50%, + once and - twice: the service gets 500, 510 and 490. */
    private fun checkLevelTab(t: LevelTab) {
        val tab = tabOf(launch(t.page).get(), t)
        // The power dot turns the effect on.
        tab.findViewById<View>(R.id.dotBtn).performClick()
        waitFor(t.on)
        val arc = tab.findViewById<ArcProgressView>(t.arc)
        // The look follows the service's broadcast, sent from its background coroutine, and
        // then animates: the clock moves on while waiting.
        waitFor { idle(100); arc.visibility == View.VISIBLE }
        idle(700)
        // 270 degrees is the middle of the arc: 50%, a level of 500. Each +/- tap moves 10, or 1%.
        turnDial(arc, 270.0)
        assertEquals("50%", tab.text(R.id.dotBtn))
        waitFor { t.level() == 500 }
        tab.findViewById<View>(R.id.addBtn).performClick()
        waitFor { t.level() == 510 }
        assertEquals("51%", tab.text(R.id.dotBtn))
        // Each tap sends its level from its own background coroutine: one tap at a time.
        tab.findViewById<View>(R.id.reduceBtn).performClick()
        waitFor { t.level() == 500 }
        tab.findViewById<View>(R.id.reduceBtn).performClick()
        waitFor { t.level() == 490 }
        assertEquals("49%", tab.text(R.id.dotBtn))

        tab.findViewById<View>(R.id.dotBtn).performClick()
        waitFor { !t.on() }
        waitFor { idle(100); tab.findViewById<View>(R.id.closeShadow).visibility == View.VISIBLE }
        idle(700)
        // With the effect off, the dot reads OFF in place of a percentage.
        assertEquals("OFF", tab.text(R.id.dotBtn))
    }

    @Test
    fun bassTabSetsTheBassStrength() = checkLevelTab(levelTabs[0])

    @Test
    fun virtualizerTabSetsTheVirtualizerStrength() = checkLevelTab(levelTabs[1])

    /** The arc runs to LimitConfig's maximum (1000), so half the arc is a gain of 500. */
    @Test
    fun volumeTabSetsTheLoudnessGain() = checkLevelTab(levelTabs[2])

    @Test
    fun eachTabKeepsItsLevel() {
        var main = launch(0)
        // 135 + 90 = 225 degrees is step 5, which is checked again after the relaunch.
        turnDial(tabView<EqualizerFragment>(main.get()).findViewById<View>(R.id.equalizer), 135.0 + 5 * 18)
        for (t in levelTabs) {
            val tab = tabOf(main.get(), t)
            tab.findViewById<View>(R.id.dotBtn).performClick()
            waitFor(t.on)
            waitFor { idle(100); tab.findViewById<View>(t.arc).visibility == View.VISIBLE }
            idle(700)
            turnDial(tab.findViewById<View>(t.arc), 270.0)
            waitFor { t.level() == 500 }
        }
        close(main)
        waitFor { ProgressStore.isVolumeBoostEnabled(app) } // the service's last saved switch

        // A second launch builds a new service and activity, so every value checked next comes
        // from saved state.
        main = launch(0)
        val eq = tabView<EqualizerFragment>(main.get())
        frames(eq.findViewById(R.id.equalizer))
        // Frames first, so the dial's start animation has ended before its value is read.
        assertEquals(5, eq.findViewById<EQArcProgressView>(R.id.equalizer).value)
        assertEquals(ThemeManager.equalizers[4].name, eq.text(R.id.dotTxt))
        for (t in levelTabs) {
            val tab = tabOf(main.get(), t)
            // Arc progress uses the same 0 to 1000 scale as the service, so 500 is 50%.
            assertEquals(500, tab.findViewById<ArcProgressView>(t.arc).progress)
            assertEquals("50%", tab.text(R.id.dotBtn))
            assertEquals(500, t.level())
        }
    }

    @Test
    fun tabShowsTheVisualizerWhileMusicPlaysAndItsEffectIsOn() {
        // The visualizer view is checked with the record-audio permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launch(2).get()
        val tab = tabView<VirtualizerFragment>(main)
        val visual = tab.findViewById<CircleVisualView>(R.id.circleVisualView)
        Thread { binder.setVirtualizerEnabled(true) }.apply { start(); join() }
        waitFor { binder.isVirtualizerEnabled }
        waitFor { idle(100); tab.findViewById<View>(R.id.closeShadow).visibility == View.GONE }
        idle(700)

        // A playing state from the broadcast shows the visualizer, but only while the virtualizer
        // is on.
        app.sendBroadcast(Intent(ActionNames.playStateAction(app)).putExtra("isPlaying", true))
        idle()
        assertEquals(View.VISIBLE, visual.visibility)

        Thread { binder.setVirtualizerEnabled(false) }.apply { start(); join() }
        waitFor { !binder.isVirtualizerEnabled }
        waitFor { idle(100); tab.findViewById<View>(R.id.closeShadow).visibility == View.VISIBLE }
        idle(700)
        // Turning the effect off hides the visualizer even though the play state is unchanged.
        assertEquals(View.GONE, visual.visibility)
    }

    @Test
    fun blendColorsDrawsTheFirstColourOverTheSecond() {
        // Alpha 128 keeps 127/255 of the lower colour: 200 -> 99.
        assertEquals(0xFF636363.toInt(), MenuFragment.blendColors(0x80000000.toInt(), 0xFFC8C8C8.toInt()))
        // An opaque top colour comes back unchanged.
        assertEquals(0xFF102030.toInt(), MenuFragment.blendColors(0xFF102030.toInt(), 0x00FFFFFF))
        // A fully transparent top keeps all of the lower colour's RGB, and the result is opaque,
        // as in the other two cases.
        assertEquals(0xFFFFFFFF.toInt(), MenuFragment.blendColors(0x00000000, 0x00FFFFFF))
    }
}
