/*
 * Robolectric tests for MusicEffectService as a running foreground service, driven through its
 * AudioEffectService binder, its broadcasts, its notification views and direct calls. The service
 * applies changes on background coroutines, so almost every check polls through waitFor, which
 * drains the main looper until the condition holds or ten seconds pass. The notification is
 * re-inflated from its latest RemoteViews on each read. Equalizer levels are read under the
 * effect's lock, and presets under ThemeManager's lock. Throughout, app band levels are whole
 * numbers that reach the platform Equalizer multiplied by 100 (6 becomes 600 millibels), and a
 * preset index n selects list entry n - 1.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.AppSettings
import unnamed.AudioEffectService
import unnamed.EqActions
import unnamed.EqBands
import unnamed.EqPrefs
import unnamed.EqualizerNotificationService
import unnamed.ProgressStore
import unnamed.ThemeManager

/**
 * MusicEffectService as MainActivity starts it (ServiceBinder: startService, then bind), driven
 * through its AudioEffectService binder, its broadcasts and its notification.
 */
@RunWith(RobolectricTestRunner::class)
class MusicEffectServiceTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * These three fields are set by start(). A test may call start() again after destroy() to
     * replace them with a fresh service.
     */
    private lateinit var controller: ServiceController<MusicEffectService>
    private lateinit var service: MusicEffectService
    private lateinit var binder: AudioEffectService

    private fun start() {
        val intent = Intent(app, MusicEffectService::class.java)
        // startCommand(0, 1) passes no flags and start id 1. The binder is wrapped from the same
        // onBind intent that started the service.
        controller = Robolectric.buildService(MusicEffectService::class.java, intent).create().startCommand(0, 1)
        service = controller.get()
        binder = AudioEffectService.Stub.asInterface(service.onBind(intent))
        // start() returns only once the service has posted its foreground notification, so every
        // test begins with a notification to read.
        waitFor("foreground notification") { shadowOf(service).lastForegroundNotification != null }
    }

    /** Runs the main looper until the condition holds; the service works on background coroutines. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Ten-second deadline. Each round first runs the main looper's queued work, then tests the
        // condition. It fails with the message once the deadline has passed, and otherwise sleeps
        // 10 ms so background threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** The binder's level setters refuse the main thread, as the screens call them from workers. */
    private fun offMain(block: () -> Unit) {
        var error: Throwable? = null
        // Any throwable is caught on the worker and rethrown on the test thread after join(), so
        // an assertion or a refusal inside block fails the test instead of ending the worker
        // silently.
        val t = Thread { try { block() } catch (e: Throwable) { error = e } }
        t.start()
        t.join()
        error?.let { throw it }
    }

    /** The notification's collapsed layout, inflated as the status bar would. */
    private fun notificationView(): View {
        // Each call inflates the most recent foreground notification, so repeated reads inside
        // waitFor see the service's updates.
        val views = shadowOf(service).lastForegroundNotification.contentView
        return views.apply(app, FrameLayout(app))
    }

    private fun text(id: Int) = notificationView().findViewById<TextView>(id).text.toString()

    /** Read from a copy: the service sends its broadcasts from background threads. */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.toTypedArray().any { it.action == action }

    /** A preset of the list, read under the list's lock (the app and the service reload it). */
    private fun preset(i: Int) = synchronized(ThemeManager) { ThemeManager.equalizers.getOrNull(i) }

    /** Read under the effect's lock, so no release comes between; empty while there is no equalizer. */
    private fun equalizerLevels(): IntArray = synchronized(service.eqAudioEffect) {
        // Band levels come back in the Equalizer's millibel units; for example, an app level of 6
        // reads as 600 here.
        val eq = service.eqAudioEffect.getEqualizer() ?: return IntArray(0)
        IntArray(eq.numberOfBands.toInt()) { eq.getBandLevel(it.toShort()).toInt() }
    }

    @Test
    fun startGoesToForegroundWithPresetStrengthsAndSwitchIcon() {
        // Stored preset index 2 selects list entry 1, so the title shows preset(1)'s name. A
        // stored bass strength of 550 appears as "Bass Boost: 55", a tenth of the stored value.
        EqPrefs.setPresetIndex(app, 2)
        AppSettings.getInstance(app).setBassEnabled(true)
        EqPrefs.setBassStrength(app, 550)
        start()

        // The foreground notification uses id 1.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        waitFor("notification texts") {
            text(R.id.tv_smallNotification_title) == "Equalizer: ${preset(1)?.name}" &&
                text(R.id.tv_smallNotification_subtitle) == "Bass Boost: 55"
        }
        assertEquals("Virtualizer: OFF", text(R.id.tv_smallNotification_subtitle2))
        val icon = notificationView().findViewById<ImageView>(R.id.img_smallNotification_eqSwitch)
        assertEquals(ThemeManager.theme.getIconRes(), shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun eachSwitchChangesItsEffectBroadcastsAndTheNotificationFollows() {
        start()
        // The equalizer must first come back on from its restored state, so the switch below has
        // something to turn off.
        waitFor("EQ restored on") { service.eqAudioEffect.getEqualizer()?.enabled == true }
        val effect = service.eqAudioEffect

        binder.setEqualizerEnabled(false)
        waitFor("EQ off") { !effect.getEqualizer()!!.enabled && sent(MusicEffectService.actionEqChanged()) }
        // With bass, virtualizer and loudness still off, turning the equalizer off leaves no
        // effect active. isEffectActive becomes true again once bass is on.
        assertFalse(binder.isEqualizerEnabled())
        assertFalse(binder.isEffectActive())
        waitFor("title off") { text(R.id.tv_smallNotification_title) == "Equalizer: OFF" }
        val off = notificationView().findViewById<ImageView>(R.id.img_smallNotification_eqSwitch)
        assertEquals(R.drawable.off, shadowOf(off.drawable).createdFromResId)

        binder.setBassBoostEnabled(true)
        waitFor("bass on") { effect.getBassBoost()!!.enabled && sent(MusicEffectService.actionBassChanged()) }
        assertTrue(binder.isBassBoostEnabled())
        assertTrue(binder.isEffectActive())
        // Bass strength was never set in this test, so the subtitle shows 0. The virtualizer line
        // below likewise shows 0.
        waitFor("bass shown") { text(R.id.tv_smallNotification_subtitle) == "Bass Boost: 0" }

        binder.setVirtualizerEnabled(true)
        waitFor("virtualizer on") {
            effect.getVirtualizer()!!.enabled && sent(MusicEffectService.actionVirtualizerChanged())
        }
        assertTrue(binder.isVirtualizerEnabled())
        waitFor("virtualizer shown") { text(R.id.tv_smallNotification_subtitle2) == "Virtualizer: 0" }

        binder.setLoudnessEnabled(true)
        waitFor("volume boost on") {
            // Loudness is carried by the volume boost's enhancer, so its enabled flag is the check
            // here, not the one on the other effects.
            effect.getVolumeBoost().getEnhancer()?.enabled == true && sent(MusicEffectService.actionLoudnessChanged())
        }
        assertTrue(binder.isLoudnessEnabled())

        binder.setLoudnessEnabled(false)
        waitFor("volume boost off") { effect.getVolumeBoost().getEnhancer()?.enabled == false }
        assertFalse(binder.isLoudnessEnabled())
    }

    @Test
    fun levelsAndPresetsReachTheEffectsAndARestartRestoresThem() {
        start()
        waitFor("restored") { service.eqAudioEffect.getEqualizer() != null }
        // The binder takes app units and the effects get ten times as much: 40 becomes a bass
        // roundedStrength of 400, and 30 becomes a virtualizer strength of 300. Band 1 at level 6
        // reads back as 600.
        offMain {
            binder.setBandLevel(1, 6)
            binder.setBassBoostStrength(40)
            binder.setVirtualizerStrength(30)
            binder.setLoudnessGain(500)
        }
        val effect = service.eqAudioEffect
        assertEquals(600, equalizerLevels()[1])
        assertEquals(400, effect.getBassBoost()!!.roundedStrength.toInt())
        assertEquals(300, effect.getVirtualizer()!!.roundedStrength.toInt())
        binder.setLoudnessEnabled(true)
        // The loudness gain of 500 shows up as the enhancer's target gain only once loudness is
        // enabled.
        waitFor("boost gain") { effect.getVolumeBoost().getEnhancer()?.targetGain == 500f }

        // Preset 3 is list entry 2, so each hardware band must equal that entry's value times 100.
        binder.setEqualizerPreset(3)
        val preset = preset(2)!!.values
        waitFor("preset 3 bands") { equalizerLevels().contentEquals(IntArray(5) { preset[it] * 100 }) }
        assertEquals(3, binder.equalizerPreset)

        // After the service is destroyed, the test waits for the volume boost flag in
        // ProgressStore as the sign that state was written. The restarted service must then bring
        // back strengths 400 and 300, the boost at level 500, preset 3 and its band levels.
        controller.destroy()
        waitFor("state saved") { ProgressStore.isVolumeBoostEnabled(app) }
        start()
        val restored = service.eqAudioEffect
        waitFor("levels restored") {
            restored.getBassStrength() == 400 && restored.getVirtualizerStrength() == 300 &&
                restored.getVolumeBoost().isEnabled() && restored.getEqualizer() != null &&
                equalizerLevels().contentEquals(IntArray(5) { preset[it] * 100 })
        }
        assertEquals(500, restored.getVolumeBoost().getLevel())
        assertEquals(3, binder.equalizerPreset)
    }

    @Test
    fun notificationButtonsCloseAndSwitch() {
        start()
        waitFor("effects on") { service.isEffectEnabled() && service.eqAudioEffect.getEqualizer()?.enabled == true }

        // Clicking the inflated switch fires the notification's own action. The explicit broadcast
        // that follows is limited to this package with the same switch action, and it toggles the
        // effects back on.
        notificationView().findViewById<View>(R.id.img_smallNotification_eqSwitch).performClick()
        waitFor("switched off") { !service.isEffectEnabled() }
        assertFalse(service.eqAudioEffect.getEqualizer()!!.enabled)
        app.sendBroadcast(Intent(EqActions.getInstance(app).eqSwitchAction()).setPackage(app.packageName))
        waitFor("switched on again") { service.isEffectEnabled() && service.eqAudioEffect.getEqualizer()!!.enabled }

        // The close button ends the service through stopSelf, which the shadow records as stopped
        // by itself.
        notificationView().findViewById<View>(R.id.img_smallNotification_close).performClick()
        waitFor("stopped") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun tenBandBroadcastSwitchesBandCountAndReappliesBands() {
        EqPrefs.setPresetIndex(app, 2)
        start()
        waitFor("preset applied") { service.eqAudioEffect.getEqualizer() != null }

        // The ten-band broadcast changes EqBands' count, the service's band array and the
        // slave-mode flag together. Sending false restores all three for five bands.
        EqualizerNotificationService.sendTenBandBroadcast(app, true)
        waitFor("ten bands") { EqBands.bandCount() == 10 && service.eqAudioEffect.getBandLevels().size == 10 }
        assertTrue(EqPrefs.isSlaveMode(app))
        // Waits on the equalizer itself: the presets can be reloaded (the app does it too) while the
        // old session, still on five bands, is not yet released. Ten app bands pair up on five.
        waitFor("bands re-applied") {
            val ten = preset(1)?.values
            // Each hardware band gets the integer mean of a pair of app bands, times 100. For
            // example, app values 3 and 4 give (3 + 4) * 100 / 2 = 350.
            ten?.size == 10 && service.eqAudioEffect.getBandLevels().contentEquals(ten) &&
                equalizerLevels().contentEquals(IntArray(5) { (ten[2 * it] + ten[2 * it + 1]) * 100 / 2 })
        }

        EqualizerNotificationService.sendTenBandBroadcast(app, false)
        waitFor("five bands") { EqBands.bandCount() == 5 && service.eqAudioEffect.getBandLevels().size == 5 }
        assertFalse(EqPrefs.isSlaveMode(app))
    }

    @Test
    fun presetIndexZeroIsCustomNIsPresetNMinusOneAndPastTheListIsZeros() {
        // The custom values only take part with the edit flag set. applyPreset(0) then loads
        // exactly 1 to 5.
        EqPrefs.setEqValue(app, intArrayOf(1, 2, 3, 4, 5))
        EqPrefs.setHasEditEq(app, true)
        start()
        val effect = service.eqAudioEffect

        service.applyPreset(0)
        waitFor("custom") { effect.getBandLevels().contentEquals(intArrayOf(1, 2, 3, 4, 5)) }
        service.applyPreset(2)
        waitFor("presets[1]") { effect.getBandLevels().contentEquals(preset(1)!!.values) }
        // Index size + 1 points at list entry size, one past the end, so the bands become five
        // zeros. The stored preset index keeps the value as given rather than a clamped one.
        val past = synchronized(ThemeManager) { ThemeManager.equalizers.size } + 1
        service.applyPreset(past)
        waitFor("zeros") { effect.getBandLevels().contentEquals(IntArray(5)) }
        assertEquals(past, EqPrefs.getPresetIndex(app))
    }

    @Test
    fun stubAndProxyRoundTripTwoArgumentsThroughAParcel() {
        start()
        waitFor("effects") { service.eqAudioEffect.getEqualizer() != null }
        // A Proxy marshals into a real Parcel; the service's Stub unmarshals it in onTransact.
        val proxy = AudioEffectService.Stub.Proxy(service.getBinder())
        offMain { proxy.setBandLevel(2, -4) }
        // One call sets both representations: the equalizer holds -400 millibels and the service's
        // app-level array holds -4.
        assertEquals(-400, equalizerLevels()[2])
        assertEquals(-4, service.eqAudioEffect.getBandLevels()[2])
    }

    @Test
    fun effectChainClosesOnlyWhenAllFourEffectsAreOff() {
        start()
        val effect = service.eqAudioEffect
        waitFor("EQ on") { effect.getEqualizer()?.enabled == true }
        // The equalizer is on from the restored state; bass and loudness are switched on here, and
        // the virtualizer stays off throughout.
        binder.setBassBoostEnabled(true)
        binder.setLoudnessEnabled(true)
        waitFor("bass and boost on") { effect.getBassBoost()!!.enabled && effect.getVolumeBoost().isEnabled() }

        binder.setEqualizerEnabled(false)
        binder.setBassBoostEnabled(false)
        waitFor("EQ and bass off") { !effect.isEqEnabled() && !effect.isBassEnabled() }
        assertTrue("volume boost keeps the chain open", effect.isOpen())

        binder.setLoudnessEnabled(false)
        waitFor("all off") { !effect.getVolumeBoost().isEnabled() }
        // Once the last of the four effects is off, the chain closes, and the equalizer, bass
        // boost and virtualizer all report disabled.
        assertFalse(effect.isOpen())
        assertFalse(effect.getEqualizer()!!.enabled || effect.getBassBoost()!!.enabled || effect.getVirtualizer()!!.enabled)
    }
}
