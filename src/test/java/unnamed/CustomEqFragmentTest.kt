/*
 * Robolectric tests that drive the custom equalizer overlay inside MainActivity, with a
 * MusicEffectService built in the test process and handed to the activity's bind. openOverlay must
 * run first in every test: it reloads ThemeManager's shared preset list, builds the service,
 * starts the activity and opens the overlay. Each test then works the sliders, the preset popup or
 * the name dialogs. It checks three places that must agree: the views, the service's band levels
 * and title, and the preset rows that PresetSource reads back. Much of the work finishes on
 * background threads, so results are polled with waitFor while the main looper is idled.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.EQArcProgressView
import com.music.tools.equalizer.bassbooster_v2.view.EqualizerSeekBar
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

@RunWith(RobolectricTestRunner::class)
class CustomEqFragmentTest {
    /**
     * A getter, so every use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: MusicEffectService
    private lateinit var main: MainActivity

    /**
     * Runs everything already posted to the main looper; without it, posted UI work stays queued
     * and views never update.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The overlay's work runs on Dispatchers.Default and comes back through the main looper. */
    private fun waitFor(cond: () -> Boolean) {
        // Five-second deadline: once it passes, the assert fails the test instead of looping
        // forever. Each round idles so callbacks posted from background threads land, then sleeps
        // 5 ms to give those threads time.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * ThemeManager is shared static state. The lock is the same one the ten-band wait takes when
     * it reads the list, so the list is not read while it is reloaded.
     */
    private fun reload() = synchronized(ThemeManager) { ThemeManager.loadEqualizers(app) }

    /** Starts the app with the service bound and opens the overlay by the toolbar's EQ button. */
    private fun openOverlay(): CustomEqFragment {
        reload()
        // Index 0 makes the header start on the first preset, as the first test checks.
        ThemeManager.equalizerIndex = 0
        service = Robolectric.buildService(MusicEffectService::class.java).create().get()
        // Registers the service's binder so MainActivity's bindService connects to this instance
        // at once.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicEffectService::class.java),
            service.onBind(Intent(app, MusicEffectService::class.java))
        )
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        shadowOf(main).clickMenuItem(R.id.eqBtn)
        idle()
        // The cast fails the test if the menu click did not add the overlay under its tag.
        return main.supportFragmentManager.findFragmentByTag(CustomEqFragment.getTagName()) as CustomEqFragment
    }

    private fun bands(): ViewGroup = main.findViewById(R.id.testLinLayout)
    /**
     * Each band row holds the dB text at child 0, the slider at child 1 and the label at child 2,
     * as the tests read them.
     */
    private fun bar(i: Int) = (bands().getChildAt(i) as ViewGroup).getChildAt(1) as EqualizerSeekBar
    private fun presetName() = main.findViewById<TextView>(R.id.eqList).text.toString()
    private fun custom() = app.getString(R.string.fenvaro_custom)
    /**
     * single() fails unless exactly one EqualizerFragment is attached.
     */
    private fun tab() = main.supportFragmentManager.fragments.filterIsInstance<EqualizerFragment>().single().requireView()
    private fun tabName() = tab().findViewById<TextView>(R.id.dotTxt).text.toString()
    private fun dial() = tab().findViewById<EQArcProgressView>(R.id.equalizer).value
    /**
     * Reads the stored rows for the current band count, so a test can compare the database with
     * ThemeManager's list.
     */
    private fun dbRows() = PresetSource(app).queryAll(EqBands.bandCount())

    /** Drags band i's slider to the top (the highest level) and lets go. */
    private fun dragToTop(i: Int) {
        val bar = bar(i)
        // The bar must be laid out, or y = 0 would not be its top.
        assertTrue(bar.height > 0)
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the same moment and the same point, with y = 0 at the top edge; the
            // tests expect this to set MAX_DB.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.width / 2f, 0f, 0))
        }
    }

    /** Opens the preset list from the preset name and lays it out. */
    private fun presetList(): RecyclerView {
        main.findViewById<View>(R.id.eqList).performClick()
        // The list lives in the popup the click opens, not in the activity's layout.
        return shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
            .also { layout(it) }
    }

    private fun layout(list: RecyclerView) {
        // Popup content is not laid out here. An exact 2000 by 2000 measure gives the RecyclerView
        // room to bind every preset row.
        val spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 2000, 2000)
    }

    private fun item(list: RecyclerView, position: Int): View {
        // Lays out again first, since clicks can change the adapter's data between calls. The !!
        // fails if that position has no bound row.
        layout(list)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun dialogName(text: String): View {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.eqNameEdit).setText(text)
        // Returns the OK button unclicked, so the caller decides when to submit.
        return dialog.findViewById(R.id.eqDialogOk)
    }

    @Test
    fun overlayOpensWithASliderAndLabelPerBandAndThePresetListAndBackClosesIt() {
        openOverlay()
        fun checkBands(count: Int) {
            assertEquals(count, bands().childCount)
            for (i in 0 until count) {
                val label = (bands().getChildAt(i) as ViewGroup).getChildAt(2) as TextView
                assertEquals(EqBands.labelFor(i), label.text.toString())
            }
        }

        // The default mode has five bands.
        checkBands(5)
        assertEquals(ThemeManager.equalizers[0].name, presetName())
        // One popup row per preset in ThemeManager's list.
        assertEquals(ThemeManager.equalizers.size, presetList().adapter!!.itemCount)

        main.onBackPressed()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag(CustomEqFragment.getTagName()))

        // Ten-band mode (the menu's broadcast; the service reloads the presets) gives 10 sliders.
        EqualizerNotificationService.sendTenBandBroadcast(app, true)
        // Waits under ThemeManager's lock until the first preset has 10 values, which shows the
        // reload in ten-band mode is done.
        waitFor { synchronized(ThemeManager) { ThemeManager.equalizers.firstOrNull()?.values?.size } == 10 }
        shadowOf(main).clickMenuItem(R.id.eqBtn)
        idle()
        checkBands(10)
        // Opening holds the vibration flag off while the sliders are set, then gives it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(MusicEffectService.vibrateEnabled)
        // Switches back and waits, so the shared band count is five again for other tests.
        EqualizerNotificationService.sendTenBandBroadcast(app, false)
        waitFor { EqBands.bandCount() == 5 }
    }

    @Test
    fun movingASliderSetsTheBandInTheServiceShowsItsDbAndTurnsTheNameCustom() {
        openOverlay()

        dragToTop(1)

        val top = EqualizerSeekBar.MAX_DB
        // Both must hold: the service has the new level, and the header has turned to the custom
        // name.
        waitFor { service.eqAudioEffect.getBandLevels()[1] == top && presetName() == custom() }
        assertEquals("$top", ((bands().getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text.toString())
        // After a slider move, no preset in the list is picked, which shows as -1.
        assertEquals(-1, ThemeManager.equalizerIndex)
    }

    @Test
    fun pickingAPresetAppliesItsBandsInTheServiceAndMovesTheSliders() {
        openOverlay()
        val preset = ThemeManager.equalizers[2]

        item(presetList(), 2).performClick()

        assertEquals(preset.name, presetName())
        // The sliders take the preset's values at once; only the service's copy needs polling.
        assertEquals(preset.values.toList(), (0 until EqBands.bandCount()).map { bar(it).getDBValue() })
        waitFor { service.eqAudioEffect.getBandLevels().toList() == preset.values.toList() }

        // After Back, the service's preset, the EQ tab's name and its dial show the pick.
        main.onBackPressed()
        idle()
        // The dial shows 3 for list row 2: its value is the list position plus one.
        assertEquals(listOf(preset.name, preset.name, 3), listOf(service.getPresetTitle(), tabName(), dial()))
    }

    @Test
    fun aPresetPastTheServicesFifteenSlotsIsAppliedThroughItsCustomSlot() {
        reload()
        // Four user presets (type 14) on top of the twelve defaults make sixteen rows, so row 15
        // is past the service's fifteen slots.
        repeat(4) { PresetSource(app).insert(EqPreset().apply { name = "Mine $it"; type = 14; index = 0 }) }
        openOverlay()
        val preset = ThemeManager.equalizers[15]

        item(presetList(), 15).performClick()
        // The service ends on slot 0, the custom slot, and must then hold that preset's bands.
        waitFor { service.presetIndex == 0 }
        // The sliders' and the service's band writes run on background threads: let all land.
        Thread.sleep(300)
        idle()
        assertEquals(preset.values.toList(), service.eqAudioEffect.getBandLevels().toList())
    }

    @Test
    fun saveStoresANamedUserPresetOnTopAndRefusesAnEmptyName() {
        openOverlay()
        dragToTop(0)
        waitFor { presetName() == custom() }
        // Row count before saving, to check the refused save adds nothing.
        val count = ThemeManager.equalizers.size

        main.findViewById<View>(R.id.saveBtn).performClick()
        // A blank name is refused with a toast; neither the list nor the table grows.
        dialogName("  ").performClick()
        assertEquals(app.getString(R.string.eq_name_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(count, ThemeManager.equalizers.size)
        assertEquals(count, dbRows().size)

        dialogName("Mine").performClick()
        waitFor { ThemeManager.equalizers[0].name == "Mine" }
        // A saved preset goes to row 0 with type 14.
        assertEquals(14, ThemeManager.equalizers[0].type)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val stored = dbRows()[0]
        assertEquals("Mine", stored.name)
        assertEquals(14, stored.type)
        // Band 0 keeps the MAX_DB from the drag.
        assertEquals(EqualizerSeekBar.MAX_DB, stored.values[0])
        assertEquals(count + 1, dbRows().size)
    }

    @Test
    fun aUserPresetIsRenamedAndDeletedButADefaultOneIsNeither() {
        reload()
        // One user preset, which the list then shows on top.
        PresetSource(app).insert(EqPreset().apply { name = "Mine"; type = 14; index = 0 })
        openOverlay()
        assertEquals("Mine", ThemeManager.equalizers[0].name)
        // Picks row 3 first, so the test can check the pick follows its row when the row above is
        // deleted.
        item(presetList(), 3).performClick()
        val list = presetList()

        // A long click on a user preset opens the dialog for renaming or deleting it.
        item(list, 0).performLongClick()
        dialogName("Renamed").performClick()
        waitFor { ThemeManager.equalizers[0].name == "Renamed" }
        assertEquals("Renamed", dbRows()[0].name)

        item(list, 0).performLongClick()
        val deleting = ShadowDialog.getLatestDialog()
        deleting.findViewById<View>(R.id.eqDialogDelete).performClick()
        // The delete ends (after a hop to IO that updates the service) by closing the dialog.
        waitFor { !deleting.isShowing }
        assertTrue(ThemeManager.equalizers.none { it.type == 14 })
        assertTrue(dbRows().none { it.type == 14 })
        // The row above the pick is gone: the header, the service and the EQ tab name one preset.
        assertEquals(ThemeManager.equalizers[2].name, presetName())
        assertEquals(listOf(presetName(), presetName()), listOf(service.getPresetTitle(), tabName()))

        // Row 0 is now a default preset: a long click only toasts and opens no new dialog.
        val dialog = ShadowDialog.getLatestDialog()
        item(list, 0).performLongClick()
        assertEquals(app.getString(R.string.tip_not_delete), ShadowToast.getTextOfLatestToast())
        assertSame(dialog, ShadowDialog.getLatestDialog())
        // Only the twelve defaults are left.
        assertEquals(12, dbRows().size)
    }

    @Test
    fun draggingAPresetSwapsTheRowsInTheListAndTheDatabaseAndTheOrderHolds() {
        val fragment = openOverlay()
        val first = ThemeManager.equalizers[0].id
        val second = ThemeManager.equalizers[1].id
        // Picks row 0, so the move also moves the current pick.
        item(presetList(), 0).performClick()

        // onItemMove returns true when the move is taken. The reload further down shows that
        // onMoveFinished stored the new order.
        assertTrue(fragment.onItemMove(0, 1))
        fragment.onMoveFinished()
        idle()

        assertEquals(listOf(second, first), ThemeManager.equalizers.take(2).map { it.id })
        // The picked preset moved down a row: after Back the EQ tab's dial is on the service's preset.
        main.onBackPressed()
        idle()
        // The pick is now row 1, so the service's index and the dial are both 2.
        assertEquals(listOf(2, 2), listOf(service.presetIndex, dial()))
        reload()
        assertEquals(listOf(second, first), ThemeManager.equalizers.take(2).map { it.id })
        assertEquals(12, ThemeManager.equalizers.size)
    }

    @Test
    fun theSwitchTurnsTheEqualizerOnAndOffAndTheDisabledLayerCoversTheSliders() {
        openOverlay()
        val switch = main.findViewById<View>(R.id.btnEq)
        val cover = main.findViewById<View>(R.id.vi_disable)

        // Two rounds flip the switch both ways. The cover shows only after the equalizer is turned
        // off.
        for (round in 0..1) {
            val wasOn = service.isEqEnabled2()
            switch.performClick()
            // The service's broadcast that sets the look is sent from a background coroutine.
            waitFor { service.isEqEnabled2() == !wasOn && cover.visibility == (if (wasOn) View.VISIBLE else View.GONE) }
        }
    }
}
