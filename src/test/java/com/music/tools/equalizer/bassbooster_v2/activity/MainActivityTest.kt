/*
 * Robolectric tests of the main screen. Each test launches MainActivity against a real
 * MusicEffectService whose binder is wired into bindService, then acts through views, broadcasts
 * and that binder. The app and the service finish some work on background threads, so the helpers
 * alternate real sleeps with main-looper idling until the awaited state shows up. The before hook
 * turns on receiver export-flag checks, and the after hook resets the static preset index that one
 * test changes.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.Visualizer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.fenvaro.marquee.view.MarqueeView
import com.google.android.material.tabs.TabLayout
import com.music.tools.equalizer.bassbooster_v2.MyApplication
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.view.CircleVisualView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.ActionNames
import unnamed.AudioEffectService
import unnamed.BassBoosterFragment
import unnamed.EqualizerFragment
import unnamed.MenuFragment
import unnamed.ThemeManager
import unnamed.VirtualizerFragment
import unnamed.VolumeBoostFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the application Robolectric created for the test; the first test checks that it is a
     * MyApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * launch sets this to the AIDL view of the service's binder. The tests use it to switch
     * effects and read the service's state directly.
     */
    private lateinit var binder: AudioEffectService

    /** As on Android 14 (targetSdk 34): a receiver registered without an export flag is refused. */
    @Before
    fun refuseReceiversWithoutExportFlag() {
        // The property is set before each launch, so every receiver registered while the screen
        // and service start is checked. A system property stays set for later tests in the same
        // process.
        System.setProperty("robolectric.validateReceiverExportFlags", "true")
    }

    @After
    fun resetStatics() {
        // equalizerIndex is static, so the value the preset-index test leaves would otherwise
        // carry into the next test.
        ThemeManager.equalizerIndex = 0
    }

    /**
     * idleFor moves the looper's clock forward by ms and runs everything due by then. With 0 it
     * runs only the work that is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the app's and the service's background coroutines finish and their main-thread parts run. */
    private fun settle() = repeat(10) { Thread.sleep(20); idle(50) }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls up to 200 times, with 10 ms of real sleep and 10 ms of looper time each round,
        // about two seconds in all. If the condition never holds, the last assert fails with the
        // given description.
        repeat(200) { if (done()) return; Thread.sleep(10); idle(10) }
        assertTrue(what, done())
    }

    /** MainActivity as the launcher starts it, with the real service's binder delivered to its bind. */
    private fun launch(): MainActivity {
        // The test builds and creates the service itself so it holds that service's binder before
        // the activity binds.
        val service = Robolectric.buildService(MusicEffectService::class.java).create().get()
        val ibinder = service.onBind(Intent(app, MusicEffectService::class.java))
        binder = AudioEffectService.Stub.asInterface(ibinder)
        // Maps the service's component to this binder, so MainActivity's bindService connects to
        // the same instance the test reads through binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicEffectService::class.java), ibinder
        )
        // setup takes the activity through create, start, post-create, resume and visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Reports window focus, so whatever the screen does on a focus change has run before the
        // test acts.
        controller.windowFocusChanged(true)
        idle()
        settle()
        return controller.get()
    }

    /** The drawer slides open or shut over the next frames. */
    private fun slide(drawer: DrawerLayout) = repeat(40) { idle(16); drawer.computeScroll() }

    private fun tabs(main: MainActivity) = main.findViewById<TabLayout>(R.id.tab_layout)

    /**
     * Each tab uses a custom view whose text1 child holds the label. The !! make the test fail if
     * the tab or its custom view is missing.
     */
    private fun tabText(main: MainActivity, i: Int): TextView =
        tabs(main).getTabAt(i)!!.customView!!.findViewById(R.id.text1)

    /**
     * Resolves a colour resource to an int so it can be compared with a TextView's current text
     * colour.
     */
    private fun color(id: Int) = ContextCompat.getColor(app, id)

    /**
     * Checks the whole launch: the four tab labels in order, the toolbar and drawer, that the
     * service was both started and connected, and that the EQ toolbar item is visible exactly when
     * the effect is active.
     */
    @Test
    fun mainScreenOpensWithToolbarDrawerAndFourTabsBindsTheServiceAndEqButtonFollowsTheEffect() {
        assertTrue(app is MyApplication)
        val main = launch()
        assertEquals(
            listOf("EQUALIZER", "BASS BOOST", "VIRTUALIZER", "VOLUME BOOST"),
            (0 until tabs(main).tabCount).map { tabText(main, it).text.toString() }
        )
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        assertNotNull(main.supportActionBar)
        assertNotNull(main.findViewById<DrawerLayout>(R.id.mDrawerLayout))
        // nextStartedService takes the recorded start intent. Its component shows that the
        // activity started the service and did not only bind to it.
        assertEquals(MusicEffectService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(main.isServiceConnected())

        val eqButton = toolbar.menu.findItem(R.id.eqBtn)
        // The item's visibility must match isEffectActive, whichever state the service starts in.
        assertEquals(binder.isEffectActive(), eqButton.isVisible)
        // Beside the gift placeholder, the EQ and Theme items take room inside the toolbar.
        assertTrue(listOf(R.id.eqBtn, R.id.paintBtn).map { toolbar.findViewById<View>(it) }.all { it.width > 0 })
        // The test flips the current state, so the check works whether the effect started on or
        // off.
        val target = !binder.isEffectActive()
        binder.setEqualizerEnabled(target)
        // The change reaches the screen through the service and a broadcast, not at once, so the
        // test polls until both the new state and the item's visibility agree.
        waitFor("EQ button follows the effect") { binder.isEffectActive() == target && eqButton.isVisible == target }
    }

    /**
     * Checks both directions of the link between tabs and pager: a tab click moves the pager, and
     * a pager change selects the tab. In each case only the selected tab carries the selected text
     * colour.
     */
    @Test
    fun tappingOrSwipingChangesThePageAndTheSelectedTabTakesTheSelectedColour() {
        val main = launch()
        val pager = main.findViewById<ViewPager2>(R.id.view_pager2)
        assertEquals(color(R.color.tabSelectedTextColor), tabText(main, 0).currentTextColor)

        tabs(main).getTabAt(2)!!.view.performClick()
        // One second of looper time lets the page change and its scroll finish before the checks.
        idle(1000)
        assertEquals(2, pager.currentItem)
        assertEquals(color(R.color.tabSelectedTextColor), tabText(main, 2).currentTextColor)
        assertEquals(color(R.color.tabTextColor), tabText(main, 0).currentTextColor)

        // Setting currentItem changes the page as a finished swipe would, without any touch
        // events.
        pager.currentItem = 3
        idle(1000)
        assertEquals(3, tabs(main).selectedTabPosition)
        assertEquals(color(R.color.tabSelectedTextColor), tabText(main, 3).currentTextColor)
        assertEquals(color(R.color.tabTextColor), tabText(main, 2).currentTextColor)
    }

    /**
     * Drives the playback panel with the player broadcasts the screen listens for, and checks
     * which media keys its buttons send.
     */
    @Test
    fun playbackPanelFollowsPlayerBroadcastsAndSendsMediaKeys() {
        val main = launch()
        val open = main.findViewById<View>(R.id.tv_open)
        val controls = main.findViewById<View>(R.id.playerControlLayout)
        val play = main.findViewById<ImageButton>(R.id.playBtn)
        assertEquals(View.VISIBLE, open.visibility)
        // Before any play-state broadcast arrives, the open prompt shows and the player controls
        // stay hidden.
        assertEquals(View.GONE, controls.visibility)

        // A play-state broadcast with isPlaying true should swap the prompt for the controls, put
        // the stop icon on the play button and start the edge sweep.
        main.sendBroadcast(Intent(ActionNames.playStateAction(main)).putExtra("isPlaying", true))
        idle()
        assertEquals(View.GONE, open.visibility)
        assertEquals(View.VISIBLE, controls.visibility)
        // createdFromResId gives the resource the button's drawable was loaded from.
        assertEquals(R.mipmap.home_icon_music_stop, shadowOf(play.drawable).createdFromResId)
        assertTrue(main.findViewById<MarqueeView>(R.id.mainSweView).isActive)

        main.sendBroadcast(
            Intent(ActionNames.songChangedAction(main)).putExtra("track", "Blue Song").putExtra("artist", "The Band")
        )
        idle()
        assertEquals("Blue Song", main.findViewById<TextView>(R.id.trackName).text.toString())
        assertEquals("The Band", main.findViewById<TextView>(R.id.artistName).text.toString())
        // A song-changed broadcast without a track extra should end in the song-failed toast.
        main.sendBroadcast(Intent(ActionNames.songChangedAction(main)))
        idle()
        assertEquals(main.getString(R.string.toast_song_failed), ShadowToast.getTextOfLatestToast())

        // Each button press should send one media key as a down event and an up event. The down
        // events must arrive in the same order as the clicks.
        play.performClick()
        main.findViewById<View>(R.id.nextBtn).performClick()
        main.findViewById<View>(R.id.previousBtn).performClick()
        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val keys = shadowOf(audio).dispatchedMediaKeyEvents
        assertEquals(
            listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
            keys.filter { it.action == KeyEvent.ACTION_DOWN }.map { it.keyCode }
        )
        // Three up events are expected, one per click, in any order.
        assertEquals(3, keys.count { it.action == KeyEvent.ACTION_UP })
    }

    /**
     * With all four effects on, no tab should show the off look. Each of bass, virtualizer and
     * volume boost is then turned off alone, and only its tab should look off. With all effects
     * off, every tab should look off. The test also checks that every broadcast the service sent
     * along the way is one MainActivity's receivers listen for.
     */
    @Test
    fun eachServiceChangeBroadcastSwitchesItsTabsLook() {
        val main = launch()
        val tabs = listOf(
            EqualizerFragment::class.java, BassBoosterFragment::class.java,
            VirtualizerFragment::class.java, VolumeBoostFragment::class.java
        ).map { c -> main.supportFragmentManager.fragments.first { c.isInstance(it) } }
        // The off look is the tab's close shadow over its controls.
        fun offLooks() = tabs.map { it.requireView().findViewById<View>(R.id.closeShadow).visibility == View.VISIBLE }
        // One setter per tab, in the same order as tabs, so index i switches the effect shown by
        // tab i.
        val effects = listOf<(Boolean) -> Unit>(
            { binder.setEqualizerEnabled(it) }, { binder.setBassBoostEnabled(it) },
            { binder.setVirtualizerEnabled(it) }, { binder.setLoudnessEnabled(it) }
        )
        // The broadcasts already sent are counted here, so that only those caused by the changes
        // below are checked.
        val start = shadowOf(app).broadcastIntents.size
        effects.forEach { it(true) }
        settle(); idle(1000)
        assertEquals(listOf(false, false, false, false), offLooks())
        // Index 0, the equalizer, is left out of this loop; its tab is covered by the all-off
        // check below.
        for (i in 1 until 4) {
            effects[i](false)
            settle(); idle(1000)
            // For i = 2 the expected looks are false, false, true, false.
            assertEquals("effect $i off", (0 until 4).map { it == i }, offLooks())
            // Each effect is turned back on before the next one goes off, so exactly one is off at
            // each check.
            effects[i](true)
            settle(); idle(1000)
        }
        // The EQ tab follows the whole effect (isEffectEnabled), so it turns off with the last one.
        effects.forEach { it(false) }
        settle(); idle(1000)
        assertEquals(listOf(true, true, true, true), offLooks())
        // Every change broadcast the service sent is one the screen registered for.
        val listened = shadowOf(app).registeredReceivers
            .filter { it.broadcastReceiver.javaClass.name.startsWith(MainActivity::class.java.name) }
            .map { it.intentFilter }
        // The set removes repeated actions, so its size counts distinct actions.
        val sent = shadowOf(app).broadcastIntents.toTypedArray().drop(start).map { it.action }.toSet()
        // At least five distinct actions are required, so the coverage check below cannot pass on
        // an empty or near-empty set.
        assertTrue(sent.size >= 5)
        // Each sent action must match the filter of some receiver whose class name starts with
        // MainActivity's, which takes in its nested and anonymous classes.
        assertTrue(sent.toString(), sent.all { action -> listened.any { it.hasAction(action) } })
    }

    /**
     * Checks that the menu fragment is in the drawer, and that the toolbar's navigation button
     * opens and then closes the drawer.
     */
    @Test
    fun toolbarButtonOpensAndClosesTheDrawerThatHoldsTheMenu() {
        val main = launch()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.menuFragment) is MenuFragment)
        val drawer = main.findViewById<DrawerLayout>(R.id.mDrawerLayout)
        val toolbar = main.findViewById<Toolbar>(R.id.toolbar)
        // The navigation button is the toolbar's only ImageButton child; single fails the test if
        // there are none or several.
        val navButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }
        navButton.performClick()
        // Opening is animated, so the drawer is stepped through its frames before the check.
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        navButton.performClick()
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun backClosesAnOpenDrawerFirstThenLeaves() {
        val main = launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.mDrawerLayout)
        // The drawer is opened without animation, so it is fully open at once.
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        // The first back press goes to the open drawer, which closes while the activity stays.
        main.onBackPressed()
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)
        // With the drawer shut, the second back press finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun visualizerSwitchRendersOnlyWhilePlayingAndAPageChangeReleasesTheOldVisualizer() {
        // RECORD_AUDIO is granted before launch so that the screen can create a Visualizer.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = launch()
        val visual = main.supportFragmentManager.fragments.filterIsInstance<EqualizerFragment>().single()
            .requireView().findViewById<CircleVisualView>(R.id.circleVisualView)
        // The view's private enabled field is read by reflection; it is the flag this test treats
        // as rendering.
        val rendering = CircleVisualView::class.java.getDeclaredField("enabled").apply { isAccessible = true }
        // Nothing plays: the drawer's switch turned on shows the rings, still.
        main.findViewById<View>(R.id.enableVitulizerBtn).performClick()
        assertTrue(MainActivity.visualizerOn)
        // The switch is on, but with nothing playing the view still does not render.
        assertFalse(rendering.get(visual) as Boolean)

        // Holds the activity's current Visualizer so the test can later check that the page change
        // replaced and released it.
        val field = MainActivity::class.java.getDeclaredField("visualizer").apply { isAccessible = true }
        val old = field.get(main) as Visualizer
        main.findViewById<ViewPager2>(R.id.view_pager2).currentItem = 1
        idle(1000)
        // A different instance after the page change shows that a new Visualizer was made.
        assertNotSame(old, field.get(main))
        // A released Visualizer refuses every call.
        assertThrows(IllegalStateException::class.java) { old.enabled }
    }

    /**
     * Checks the value setEqPresetIndex sends to the service: indexes 0 to 14 go as the index plus
     * one, while 15 or a negative index goes as 0.
     */
    @Test
    fun presetIndexIsSentShiftedByOneAndOutOfRangeAsZero() {
        val main = launch()
        // Each pair is the equalizerIndex and the preset the service should then report. For
        // example, 3 becomes 4, and 15, one past the highest shifted index, becomes 0.
        for ((index, sent) in listOf(0 to 1, 3 to 4, 14 to 15, 15 to 0, -1 to 0)) {
            ThemeManager.equalizerIndex = index
            main.setEqPresetIndex()
            assertEquals("equalizerIndex $index", sent, binder.getEqualizerPreset())
        }
    }

    /**
     * parseIntArray reads the bracketed, comma-separated form: spaces after commas are accepted,
     * negatives are kept and empty brackets give an empty array. A non-number element or a null
     * input gives null instead of an exception.
     */
    @Test
    fun parseIntArrayReadsTheListFormAndRejectsBadInput() {
        assertArrayEquals(intArrayOf(3, -2, 7), MainActivity.parseIntArray("[3, -2, 7]"))
        assertArrayEquals(intArrayOf(), MainActivity.parseIntArray("[]"))
        assertNull(MainActivity.parseIntArray("[1, x, 3]"))
        assertNull(MainActivity.parseIntArray(null))
    }
}
