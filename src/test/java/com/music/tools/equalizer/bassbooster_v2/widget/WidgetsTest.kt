/*
 * Robolectric tests for the home-screen widgets and for player broadcasts. The class-wide shadow
 * makes updates addressed to a provider reach its placed widgets. Each test starts the real
 * MusicEffectService and registers its binder for binds, places widgets through the
 * AppWidgetManager shadow and taps their inflated views. Taps only record a service start, so the
 * test passes each one back to the controller with withIntent().startCommand and a new start id.
 * The service answers on background work, so checks poll through waitFor for up to five seconds.
 */
package com.music.tools.equalizer.bassbooster_v2.widget

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.service.UpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppActions
import unnamed.AudioEffectService
import unnamed.Constants
import unnamed.EqPrefs
import unnamed.ThemeManager

/**
 * The widgets placed through AppWidgetManager's shadow, the real MusicEffectService started as the
 * widgets start it, and the players' broadcasts reaching the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetsTest.ProviderUpdateShadow::class])
class WidgetsTest {

    /**
     * Robolectric's AppWidgetManager drops an update addressed to a provider's ComponentName; the
     * platform applies it to every placed widget of that provider, which is what this does.
     */
    @Implements(AppWidgetManager::class)
    class ProviderUpdateShadow : ShadowAppWidgetManager() {
        @Implementation
        fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
            // Looks up every placed widget id of the provider and updates them all with the same
            // views; with none placed, nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views)
        }
    }

    /**
     * Both fields are assigned in setUp because each test runs with a fresh application and its
     * own widget manager.
     */
    private lateinit var app: Application
    private lateinit var widgets: ShadowAppWidgetManager

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        widgets = shadowOf(AppWidgetManager.getInstance(app))
    }

    /**
     * Drains the main looper, tests the condition, then sleeps 10 ms. After five seconds, check
     * throws IllegalStateException with the message.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    private fun startService(): ServiceController<MusicEffectService> {
        // Start id 1 is used here, so the tests number their later starts from 2.
        val controller = Robolectric.buildService(MusicEffectService::class.java).create().startCommand(0, 1)
        waitFor("the service's start") { shadowOf(controller.get()).lastForegroundNotification != null }
        // What a bind to the service (MainActivity's) receives.
        val component = ComponentName(app, MusicEffectService::class.java)
        // A bindService for this component, such as MainActivity's, now receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, controller.get().onBind(Intent()))
        return controller
    }

    /**
     * Wraps a new binder each call, so reads through it see the service's current state.
     */
    private fun binder(service: MusicEffectService): AudioEffectService =
        AudioEffectService.Stub.asInterface(service.onBind(Intent(app, MusicEffectService::class.java)))

    /**
     * Returns the resource id the widget image's drawable was created from. The widget view is
     * looked up afresh on every call, so polling sees later updates.
     */
    private fun image(widgetId: Int, viewId: Int): Int =
        shadowOf(widgets.getViewFor(widgetId).findViewById<ImageView>(viewId).drawable).createdFromResId

    /** Taps a view of a placed widget and returns the service start it makes. */
    private fun tap(widgetId: Int, viewId: Int): Intent {
        // The click fires the view's pending intent. nextStartedService consumes that start, so
        // each tap's intent is read exactly once.
        widgets.getViewFor(widgetId).findViewById<View>(viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    private fun assertEnterOpensMain(widgetId: Int) {
        widgets.getViewFor(widgetId).findViewById<View>(R.id.enterBtn).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun twoByTwoShowsAndTogglesAllEffectsAndOpensTheApp() {
        val controller = startService()
        val service = controller.get()
        val id = widgets.createWidget(Widget2x2::class.java, R.layout.widget2x2_layout)
        // Two rounds flip the total switch off and back on from whatever state the service starts
        // in. Rounds use start ids 2 and 3. In each round the image must match the state before
        // the tap, and the state must flip after it.
        for (round in 1..2) {
            val on = service.isTotalEnabled()
            waitFor("the switch to show $on") {
                image(id, R.id.totalSwitch) ==
                    if (on) R.drawable.widget_total_switch_open else R.drawable.widget_total_switch_close
            }
            val start = tap(id, R.id.totalSwitch)
            assertEquals(ComponentName(app, MusicEffectService::class.java), start.component)
            // The tap's action must equal both Constants' total-switch action and AppActions'
            // switch action, so the two sources must give the same string.
            assertEquals(Constants.getInstance(app).totalSwitchAction(), start.action)
            assertEquals(AppActions.getInstance(app).switchAction(), start.action)
            controller.withIntent(start).startCommand(0, 1 + round)
            waitFor("all effects to turn ${!on}") { service.isTotalEnabled() == !on }
        }
        assertEnterOpensMain(id)
    }

    @Test
    fun fourByTwoShowsAndTogglesEachEffect() {
        val controller = startService()
        val service = controller.get()
        val id = widgets.createWidget(Widget4x2::class.java, R.layout.widget4x2_layout)
        // Each entry pairs a switch view with the service action it must send, its open and closed
        // images, and the service getter that reports its effect.
        data class Switch(val view: Int, val action: String, val open: Int, val close: Int, val on: () -> Boolean)
        val switches = listOf(
            Switch(R.id.eqSwitch, MusicEffectService.eqAction,
                R.drawable.widget_eq_open, R.drawable.widget_eq_close) { service.isEqEnabled2() },
            Switch(R.id.bassBoostSwitch, MusicEffectService.bassBoostAction,
                R.drawable.widget_bassboost_open, R.drawable.widget_bassboost_close) { service.isBassEnabled() },
            Switch(R.id.virtualizerSwitch, MusicEffectService.virtualizerAction,
                R.drawable.widget_virtualizer_open, R.drawable.widget_virtualizer_close) { service.isVirtualizerEnabled() },
            Switch(R.id.volumeBoostSwitch, MusicEffectService.volumeBoostAction,
                R.drawable.widget_volume_boost_open, R.drawable.widget_volume_boost_close) { service.isVolumeBoostEnabled() },
        )
        waitFor("the four switches to show the effects") {
            switches.all { image(id, it.view) == if (it.on()) it.open else it.close }
        }
        // Ids continue from 2, one per tap. Each tap must flip only its own effect. For example, a
        // switch that was on must end off and show its closed image.
        var startId = 2
        for (s in switches) {
            val before = s.on()
            val start = tap(id, s.view)
            assertEquals(s.action, start.action)
            controller.withIntent(start).startCommand(0, startId++)
            waitFor("switch ${s.action} to turn ${!before} and show it") {
                s.on() == !before && image(id, s.view) == if (before) s.close else s.open
            }
        }
        assertEnterOpensMain(id)
    }

    @Test
    fun placedWidgetsAskTheServiceToRedrawThem() {
        val service = startService().get()
        // Turning bass on is enough to make the total state on, which the 2x2 total switch then
        // reflects.
        service.setEffectEnable(true, MusicEffectService.TYPE_BASS)
        waitFor("bass on") { service.isBassEnabled() && service.isTotalEnabled() }
        // Placing runs each provider's onUpdate; the layouts start with the closed images.
        val small = widgets.createWidget(Widget2x2::class.java, R.layout.widget2x2_layout)
        val large = widgets.createWidget(Widget4x2::class.java, R.layout.widget4x2_layout)
        // Placing each widget must broadcast that provider's refresh action; the service's redraw
        // then replaces the closed images.
        val sent = shadowOf(app).broadcastIntents.toTypedArray().map { it.action }
        assertTrue(sent.contains(Widget2x2.REFRESH_ACTION))
        assertTrue(sent.contains(Widget4x2.REFRESH_ACTION))
        waitFor("the service to redraw both widgets") {
            image(small, R.id.totalSwitch) == R.drawable.widget_total_switch_open &&
                image(large, R.id.bassBoostSwitch) == R.drawable.widget_bassboost_open
        }
    }

    @Test
    fun presetWidgetListsPresetsAndARowPicksItsPreset() {
        val controller = startService()
        val service = controller.get()
        val id = widgets.createWidget(WidgetPreset::class.java, R.layout.widget_preset_layout)
        // The factory is built for this widget's id, passed under the "widgetIds" extra, and
        // onCreate loads its rows.
        val factory = Robolectric.buildService(UpdateService::class.java).create().get()
            .onGetViewFactory(Intent(app, UpdateService::class.java).putExtra("widgetIds", intArrayOf(id)))
        factory.onCreate()
        assertEquals(16, factory.count)
        // Row 0 is the current (custom slot) preset, rows 1..15 the presets in order.
        assertTrue(title(row(factory, 0)).isNotEmpty())
        // Row n shows list entry n - 1's name, or an empty title where the list is shorter than
        // 15.
        for (n in 1..15) assertEquals(ThemeManager.equalizers.getOrNull(n - 1)?.name ?: "", title(row(factory, n)))
        // The fill-in intent is read from the row's internal tag via reflection on the response
        // object's mFillIntent field. For row 3 it carries the pick action and position 3.
        val response = row(factory, 3).findViewById<View>(R.id.itemLayout).getTag(internalId("fillInIntent"))
        val fillIn = response.javaClass.getDeclaredField("mFillIntent").apply { isAccessible = true }.get(response) as Intent
        assertEquals(MusicEffectService.ACTION_WIDGET_PICK_PRESET, fillIn.action)
        assertEquals(3, fillIn.getIntExtra("pos", -1))

        // The template the widget set on its list, filled in by the row, starts the service.
        val template = widgets.getViewFor(id).findViewById<ListView>(R.id.widget_list).tag as PendingIntent
        // Sending the list's template with the row's fill-in merges the two into the service
        // start, which is then passed to the controller with start id 2.
        template.send(app, 0, fillIn)
        val pick = shadowOf(app).nextStartedService
        assertEquals(MusicEffectService.ACTION_WIDGET_PICK_PRESET, pick.action)
        controller.withIntent(pick).startCommand(0, 2)
        waitFor("preset 3 to be applied") {
            // Preset 3 is list entry 2. Success means the change broadcast carries 3 and the band
            // levels equal that entry's values.
            presetChange() == 3 && service.eqAudioEffect.getBandLevels().contentEquals(ThemeManager.equalizers[2].values)
        }
        assertEquals(3, binder(service).equalizerPreset)
        assertEquals(3, EqPrefs.getPresetIndex(app))
        // The picked row is the highlighted one once the list reloads.
        factory.onDataSetChanged()
        // The highlight colour marks the picked row; other rows are white. onDataSetChanged must
        // be called before the rows reflect a new pick.
        assertEquals(Color.parseColor("#68d6ff"), row(factory, 3).findViewById<TextView>(R.id.titleTxt).currentTextColor)
        assertEquals(Color.WHITE, row(factory, 1).findViewById<TextView>(R.id.titleTxt).currentTextColor)
        // The 4x2 widget's EQ button: EQ off shows no highlighted row, EQ on highlights it again.
        for ((startId, colour) in listOf(3 to Color.WHITE, 4 to Color.parseColor("#68d6ff"))) {
            // Start ids 3 and 4 send the EQ action twice: the first turns EQ off so row 3 turns
            // white, and the second turns it on so the highlight returns. The list is reloaded on
            // every poll.
            controller.withIntent(Intent(app, MusicEffectService::class.java).setAction(MusicEffectService.eqAction)).startCommand(0, startId)
            waitFor("row 3 to turn $colour") {
                factory.onDataSetChanged()
                row(factory, 3).findViewById<TextView>(R.id.titleTxt).currentTextColor == colour
            }
        }

        // Positions past the 16 rows fall back to 0.
        shadowOf(app).clearBroadcastIntents()
        controller.withIntent(Intent(pick).putExtra("pos", 20)).startCommand(0, 5)
        waitFor("position 20 to fall back to 0") { presetChange() == 0 }
        assertEquals(0, binder(service).equalizerPreset)
    }

    /** A row as the widget host shows it: applied as a child of the collection. */
    private fun row(factory: RemoteViewsService.RemoteViewsFactory, position: Int): View =
        factory.getViewAt(position).also { it.addFlags(2 /* FLAG_WIDGET_IS_COLLECTION_CHILD */) }
            .apply(app, FrameLayout(app))

    private fun title(row: View): String = row.findViewById<TextView>(R.id.titleTxt).text.toString()

    /**
     * Returns the pos extra of the latest preset-change broadcast: null when none was sent, and -1
     * when the extra is missing.
     */
    private fun presetChange(): Int? = shadowOf(app).broadcastIntents.toTypedArray()
        .lastOrNull { it.action == MusicEffectService.ACTION_PRESET_CHANGE }?.getIntExtra("pos", -1)

    /**
     * Reads the static int field of that name from the platform's internal id class; null is
     * passed because the field is static.
     */
    private fun internalId(name: String): Int =
        Class.forName("com.android.internal.R\$id").getField(name).getInt(null)

    @Test
    fun playersBroadcastsReachTheTrackLineThePlayButtonAndTheService() {
        val service = startService().get()
        // A second MainActivity is created later without the service being restarted. Both screens
        // reach the same service through the registered binder.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // Spotify: the common form, track and artist in the meta-changed broadcast.
        app.sendBroadcast(Intent("com.spotify.music.metadatachanged")
            .putExtra("track", "First Song").putExtra("artist", "Some Band"))
        // The meta-changed broadcast must reach three places: the open screen's track and artist
        // lines, the binder's trackName and artistName, and any screen opened afterwards.
        waitFor("the track line") {
            activity.findViewById<TextView>(R.id.trackName).text.toString() == "First Song"
        }
        assertEquals("Some Band", activity.findViewById<TextView>(R.id.artistName).text.toString())
        assertEquals("First Song", binder(service).trackName)
        assertEquals("Some Band", binder(service).artistName)
        // A screen opened now fills its track line from the service's EqSongInfo, through the binder.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the new screen's track line") {
            next.findViewById<TextView>(R.id.trackName).text.toString() == "First Song"
        }

        // HTC reads its playing flag under its own key, "isplaying".
        app.sendBroadcast(Intent("com.htc.music.playstatechanged").putExtra("isplaying", true))
        // While playing, the play button shows the stop icon.
        waitFor("the play button to show playing") {
            shadowOf(activity.findViewById<ImageView>(R.id.playBtn).drawable).createdFromResId ==
                R.mipmap.home_icon_music_stop
        }
        // The service relays the play state as a new broadcast. It carries the player's name and
        // an "isPlaying" extra taken from the player's own key, and the last such broadcast is the
        // one checked.
        val relayed = shadowOf(app).broadcastIntents.toTypedArray().last { it.hasExtra("isPlaying") }
        assertEquals("HTC Player", relayed.getStringExtra("player"))
        assertEquals(true, relayed.getBooleanExtra("isPlaying", false))
    }
}
