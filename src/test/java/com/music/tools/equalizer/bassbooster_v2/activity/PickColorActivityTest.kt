/*
 * Robolectric tests for the theme picker that MainActivity opens from its toolbar paint button.
 * Each test starts MainActivity with MusicEffectService's binder registered for its bind. It then
 * opens PickColorActivity with the very intent MainActivity started for a result, and checks the
 * rows, what a pick writes to ThemeManager and AppSettings, and how MainActivity recolours itself.
 * ThemeManager holds its index in shared static state. That is why both index fields are reset
 * around every test, and why themeBackground must restore the index it borrows.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppSettings
import unnamed.BassBoosterFragment
import unnamed.ImageLoader
import unnamed.ThemeManager

@RunWith(RobolectricTestRunner::class)
class PickColorActivityTest {
    /**
     * Evaluated on each access rather than stored, so it always returns the application of the
     * running test's environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs both before and after each test, so a theme picked in one test never becomes the
     * starting theme of the next.
     */
    @Before
    @After
    fun resetTheme() {
        ThemeManager.themeIndex = 0
        ThemeManager.lastThemeIndex = -1
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due. With the default 0, only
     * work that is already queued runs; the tests pass 500 to let the picker's delayed finish
     * happen.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns a MainActivity that has bound to the service, resumed, received window focus and
     * drained its looper, so work posted on those events is done before a test reads any view.
     */
    private fun launchMain(): ActivityController<MainActivity> {
        // The service is created directly and its onBind result is registered with the application
        // shadow. A bindService from MainActivity then connects to this binder.
        val service = Robolectric.buildService(MusicEffectService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicEffectService::class.java),
            service.onBind(Intent(app, MusicEffectService::class.java))
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.windowFocusChanged(true)
        idle()
        return main
    }

    /** Taps the toolbar's paint button and starts the screen it asks for. */
    private fun openPicker(main: MainActivity): ActivityController<PickColorActivity> {
        shadowOf(main).clickMenuItem(R.id.paintBtn)
        // nextStartedActivityForResult consumes the start that the click recorded. The picker is
        // built from that same intent, so it receives whatever extras MainActivity put in.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(PickColorActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PickColorActivity::class.java, intent).setup()
    }

    /**
     * Assumes every child of contentLayout is a TextView; the cast throws otherwise. Index i of
     * the list is theme index i.
     */
    private fun rows(picker: PickColorActivity): List<TextView> {
        val layout = picker.findViewById<LinearLayout>(R.id.contentLayout)
        return (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
    }

    /**
     * The broadcasts are copied to an array before scanning, and any broadcast sent so far with
     * this action counts.
     */
    private fun themeSent() = shadowOf(app).broadcastIntents.toTypedArray().any { it.action == "CHANGE_THEME_ACTION" }

    /**
     * Borrows ThemeManager to read another theme's colour, then puts the index back. For example,
     * with the current index at 0, themeBackground(6) sets 6, reads theme 6's background and
     * restores 0, so the current theme is unchanged afterwards.
     */
    private fun themeBackground(index: Int): Int {
        val saved = ThemeManager.themeIndex
        ThemeManager.themeIndex = index
        val color = ThemeManager.theme.backgroundColor
        ThemeManager.themeIndex = saved
        return color
    }

    /** At twice the base density, where sp and px differ. */
    @Test
    @Config(qualifiers = "xhdpi")
    fun paintButtonOpensThemesWithOneRowPerThemeAndTheCurrentOneEnlarged() {
        // The index is set after MainActivity starts but before the picker opens, so the picker
        // sees theme 4 as current while MainActivity keeps its original colours.
        val main = launchMain().get()
        ThemeManager.themeIndex = 4
        val picker = openPicker(main).get()

        assertEquals("Themes", picker.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val rows = rows(picker)
        // Twelve rows, one per theme index 0 to 11, each painted with that theme's background and
        // given a label.
        assertEquals(12, rows.size)
        rows.forEachIndexed { i, row ->
            assertEquals(themeBackground(i), (row.background as ColorDrawable).color)
            assertTrue(row.text.isNotEmpty())
        }
        // Only the current row, index 4, is taller and uses the larger text. Rows 0 and 11 share
        // the same height.
        assertTrue(rows[4].maxHeight > rows[0].maxHeight)
        assertTrue(rows[4].textSize > rows[0].textSize)
        // The text sizes are the dimensions' pixels, scaled once.
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.text_size_selected).toFloat(), rows[4].textSize)
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.text_size_default_).toFloat(), rows[0].textSize)
        assertEquals(rows[0].maxHeight, rows[11].maxHeight)
    }

    @Test
    fun pickingAThemeSavesItRecoloursMainAndIsReadBackOnTheNextStart() {
        val mainController = launchMain()
        val main = mainController.get()
        val pickerController = openPicker(main)
        val picker = pickerController.get()

        // Clicking a different row stores index 6 at once. The picker only finishes once the
        // delayed work runs, which is why it is still open before idle(500).
        rows(picker)[6].performClick()
        assertEquals(6, ThemeManager.themeIndex)
        assertFalse(picker.isFinishing)
        idle(500)
        assertTrue(picker.isFinishing)
        assertTrue(themeSent())

        // MainActivity took the broadcast and recoloured itself.
        val powder = themeBackground(6)
        // The drawer layout and the root background both take theme 6's background colour after
        // the broadcast reaches MainActivity.
        assertEquals(powder, (main.findViewById<View>(R.id.mDrawerLayout).background as ColorDrawable).color)
        assertEquals(powder, (main.findViewById<View>(R.id.rootBgView).background as ColorDrawable).color)
        // There must be exactly one BassBoosterFragment; its dot button's drawable must come from
        // the powder variant of the on-state resource.
        val bassTab = main.supportFragmentManager.fragments.filterIsInstance<BassBoosterFragment>().single()
        val dot = bassTab.requireView().findViewById<View>(R.id.dotBtn)
        assertEquals(R.drawable.eq_bg_on_powder, shadowOf(dot.background).createdFromResId)

        // The saved index is read only after the picker has been paused, stopped and destroyed.
        pickerController.pause().stop().destroy()
        assertEquals(6, AppSettings.getInstance(app).getThemeIndex())

        // next start
        ThemeManager.themeIndex = 0
        // This simulates a cold start. The in-memory index is put back to 0, and applyTheme must
        // restore 6 from the saved settings and also fill ImageLoader's background entry.
        ThemeManager.applyTheme(app)
        assertEquals(6, ThemeManager.themeIndex)
        assertEquals(powder, ThemeManager.theme.backgroundColor)
        assertNotNull(ImageLoader.settings["background"])
    }

    @Test
    fun tappingTheSelectedRowDoesNothingAndBackOrUpLeavesUnchanged() {
        val main = launchMain().get()
        ThemeManager.themeIndex = 2
        val picker = openPicker(main).get()

        // Tapping the row that is already selected neither finishes the picker nor changes the
        // index, even after the delay has run.
        rows(picker)[2].performClick()
        idle(500)
        assertFalse(picker.isFinishing)
        assertEquals(2, ThemeManager.themeIndex)

        // Both back and the home (up) menu item finish the picker and leave the index at 2. The
        // second picker is opened from the same MainActivity.
        picker.onBackPressed()
        assertTrue(picker.isFinishing)
        assertEquals(2, ThemeManager.themeIndex)

        val second = openPicker(main).get()
        shadowOf(second).clickMenuItem(android.R.id.home)
        assertTrue(second.isFinishing)
        assertEquals(2, ThemeManager.themeIndex)
    }

    @Test
    fun themeIsRebuiltOnlyWhenThemeIndexChanges() {
        // ThemeManager.theme is cached per index. Two reads at index 3 return the same object;
        // moving to 5 builds a new one, which is then reused. Theme 5's colorRes is
        // marquee_seekbar_color_05.
        ThemeManager.themeIndex = 3
        val first = ThemeManager.theme
        assertSame(first, ThemeManager.theme)

        ThemeManager.themeIndex = 5
        val second = ThemeManager.theme
        assertNotSame(first, second)
        assertSame(second, ThemeManager.theme)
        assertEquals(R.color.marquee_seekbar_color_05, second.colorRes)
    }
}
