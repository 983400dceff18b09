/*
 * Owns the framework effects for one audio session and keeps their desired state in fields: flags,
 * strengths and band levels. That state survives releaseSession, and applySettings pushes it again
 * when initSession recreates the effects. Public methods synchronize on the instance, and
 * VolumeBoost locks the same outer instance, so all four effects change under one lock. Setting a
 * flag runs followChain, which opens or closes the chain; applyEnabled then enables each framework
 * effect only when the chain is open and its flag is set. create and trySet log device errors and
 * swallow them, leaving an effect null or unchanged.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer

/**
 * The effect engine: an Equalizer, a BassBoost and a Virtualizer on one audio session, plus the
 * volume boost (a LoudnessEnhancer, see [VolumeBoost]).
 *
 * Each effect has its own on/off flag. The framework effects are switched on only while the
 * effect chain is open and their flag is set. The chain closes only when all four effects are off:
 * closeEffects is ignored while one is on, turning one on opens the chain, and turning the last
 * one off closes it.
 * Band levels are in dB, one per band of [EqBands]; the Equalizer gets them in millibels, each of
 * its own bands taking the app bands that fall on it. Strengths are 0..1000.
 *
 * @param globalSession true attaches to session 0, the output mix every player plays into; false
 * to a session of its own.
 */
class EqAudioEffect(private val context: Context, globalSession: Boolean) {
    /**
     * The session id is fixed at construction. A private id is generated once and also used by a
     * LoudnessEnhancer that is created lazily.
     */
    private val sessionId = if (globalSession) 0
        else (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()

    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    private var open = false

    private var eqEnabled = false
    private var bassEnabled = false
    private var virtualizerEnabled = false
    private var bassStrength = 0
    private var virtualizerStrength = 0
    /**
     * Desired levels in dB, sized to the band count at construction; fitBands resizes the array
     * after a mode change.
     */
    private var bandLevels = IntArray(EqBands.bandCount())

    /** The flags (eq, bass, virtualizer, volume boost) that the last total switch-off turned off. */
    private var switchedOff: BooleanArray? = null

    private val volumeBoost = VolumeBoost()

    /** Creates the three effects on the session (releasing earlier ones) and applies the state. */
    @Synchronized
    fun initSession() {
        releaseSession()
        // An effect the device refuses stays null, and every later call skips it through the ?.
        // checks.
        equalizer = create { Equalizer(0, sessionId) }
        bassBoost = create { BassBoost(0, sessionId) }
        virtualizer = create { Virtualizer(0, sessionId) }
        // The new framework objects hold none of the stored state, so levels, strengths and flags
        // are pushed into them here.
        applySettings()
    }

    /** Releases the three effects; the flags and levels stay for the next initSession. */
    @Synchronized
    fun releaseSession() {
        equalizer?.release()
        bassBoost?.release()
        virtualizer?.release()
        equalizer = null
        bassBoost = null
        virtualizer = null
    }

    @Synchronized
    fun release() {
        // Only the three session effects are freed here; the volume boost's enhancer is freed by
        // VolumeBoost.release.
        releaseSession()
    }

    /** Opens the chain: creates the effects if needed and switches on those whose flag is set. */
    @Synchronized
    fun openEffects() {
        open = true
        // When no effect exists (never created, released, or all refused), they are created, which
        // also applies all settings; otherwise only the enabled states are refreshed.
        if (equalizer == null && bassBoost == null && virtualizer == null) {
            initSession()
        } else {
            applyEnabled()
        }
    }

    /** Closes the chain, switching every framework effect off, unless an effect is on. */
    @Synchronized
    fun closeEffects() {
        // isEnabled counts the volume boost, so an active boost alone keeps the chain open.
        if (isEnabled()) return
        open = false
        applyEnabled()
    }

    @Synchronized
    fun isOpen(): Boolean = open

    /** True while the equalizer, bass boost or virtualizer is on (the volume boost not counted). */
    @Synchronized
    fun hasActiveEffect(): Boolean = eqEnabled || bassEnabled || virtualizerEnabled

    /** The total switch: true while any of the four effects is on. */
    @Synchronized
    fun isEnabled(): Boolean = hasActiveEffect() || volumeBoost.isEnabled()

    /**
     * The total switch. Off remembers which effects were on and turns them all off, closing the
     * chain. On turns the remembered effects back on, or the equalizer when none is remembered.
     */
    @Synchronized
    fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            if (isEnabled()) {
                // The snapshot is taken only while something is on, so a second switch-off keeps
                // the first snapshot instead of overwriting it with all false.
                switchedOff = booleanArrayOf(eqEnabled, bassEnabled, virtualizerEnabled, volumeBoost.isEnabled())
            }
            eqEnabled = false
            bassEnabled = false
            virtualizerEnabled = false
            // This goes through followChain(false), which can already close the chain;
            // closeEffects then finds everything off and closes it as well.
            volumeBoost.setEnabled(false)
            closeEffects()
        } else {
            // Flags are ORed in, so effects already on stay on. Example: the snapshot [false,
            // true, false, true] turns on bass boost, opens the chain, then re-enables the volume
            // boost.
            val restore = switchedOff ?: booleanArrayOf(true, false, false, false)
            switchedOff = null
            eqEnabled = restore[0] || eqEnabled
            bassEnabled = restore[1] || bassEnabled
            virtualizerEnabled = restore[2] || virtualizerEnabled
            openEffects()
            if (restore[3]) volumeBoost.setEnabled(true)
        }
    }

    @Synchronized
    fun isEqEnabled(): Boolean = eqEnabled

    @Synchronized
    fun setEqEnabled(enabled: Boolean) {
        eqEnabled = enabled
        followChain(enabled)
    }

    @Synchronized
    fun isBassEnabled(): Boolean = bassEnabled

    @Synchronized
    fun setBassEnabled(enabled: Boolean) {
        bassEnabled = enabled
        followChain(enabled)
    }

    @Synchronized
    fun isVirtualizerEnabled(): Boolean = virtualizerEnabled

    @Synchronized
    fun setVirtualizerEnabled(enabled: Boolean) {
        virtualizerEnabled = enabled
        followChain(enabled)
    }

    /** Sets the three flags at once. */
    @Synchronized
    fun updateStates(eq: Boolean, bass: Boolean, virtualizer: Boolean) {
        eqEnabled = eq
        bassEnabled = bass
        virtualizerEnabled = virtualizer
        // One followChain call for all three flags: any flag on opens the chain, and all off
        // closes it unless the volume boost is on.
        followChain(eq || bass || virtualizer)
    }

    /** Applies a strength (restoring a saved one); it is not saved again. */
    @Synchronized
    fun setBassStrength(strength: Int) {
        // Clamped to BassBoost's 0..1000 range, so 1500 becomes 1000 and -5 becomes 0. The value
        // is kept even while no effect exists yet.
        bassStrength = strength.coerceIn(0, 1000)
        bassBoost?.let { trySet { it.setStrength(bassStrength.toShort()) } }
    }

    @Synchronized
    fun setVirtualizerStrength(strength: Int) {
        virtualizerStrength = strength.coerceIn(0, 1000)
        virtualizer?.let { trySet { it.setStrength(virtualizerStrength.toShort()) } }
    }

    @Synchronized
    fun getBassStrength(): Int = bassStrength

    @Synchronized
    fun getVirtualizerStrength(): Int = virtualizerStrength

    /** A new bass level from the user: applied and saved (EqPrefs bass strength). */
    @Synchronized
    fun setBassLevel(level: Int) {
        // The saved value is the clamped one, so a level of 1200 stores 1000.
        setBassStrength(level)
        EqPrefs.setBassStrength(context, bassStrength)
    }

    /** A new virtualizer level from the user: applied and saved. */
    @Synchronized
    fun setVirtualizerLevel(level: Int) {
        setVirtualizerStrength(level)
        EqPrefs.setVirtualizerStrength(context, virtualizerStrength)
    }

    @Synchronized
    fun getBandLevels(): IntArray {
        // Resizes first so the copy always has one value per current band, even right after a mode
        // switch.
        fitBands()
        return bandLevels.copyOf()
    }

    @Synchronized
    fun setBandLevel(band: Int, level: Int) {
        fitBands()
        bandLevels[band] = level
        applyBands()
    }

    /** Sets all bands; missing ones become 0 and extra values are dropped. */
    @Synchronized
    fun setBandLevels(levels: IntArray) {
        val count = EqBands.bandCount()
        // For example, 3 values in five-band mode give [a, b, c, 0, 0], and 10 values in five-band
        // mode keep only the first five.
        bandLevels = IntArray(count) { if (it < levels.size) levels[it] else 0 }
        applyBands()
    }

    /** Pushes every level, strength and on/off state to the framework effects. */
    @Synchronized
    fun applySettings() {
        fitBands()
        // Strengths go through their setters so they are clamped and pushed. Enabled states come
        // last, so the effects switch on with their levels already in place.
        applyBands()
        setBassStrength(bassStrength)
        setVirtualizerStrength(virtualizerStrength)
        applyEnabled()
    }

    fun getVolumeBoost(): VolumeBoost = volumeBoost

    /** The framework equalizer, bass boost and virtualizer, null before initSession. */
    @Synchronized
    fun getEqualizer(): Equalizer? = equalizer

    @Synchronized
    fun getBassBoost(): BassBoost? = bassBoost

    @Synchronized
    fun getVirtualizer(): Virtualizer? = virtualizer

    private fun fitBands() {
        val count = EqBands.bandCount()
        // Existing values are kept by index: going from 5 to 10 bands pads with zeros, and going
        // from 10 to 5 keeps the first five.
        if (bandLevels.size != count) bandLevels = IntArray(count) { if (it < bandLevels.size) bandLevels[it] else 0 }
    }

    /**
     * Each Equalizer band takes the mean of the app bands that map onto it (app band i falls on
     * band i * n / count), so 10 app bands on a 5-band equalizer pair up and 5 on 5 map one to one.
     */
    private fun applyBands() {
        val eq = equalizer ?: return
        trySet {
            val n = eq.numberOfBands.toInt()
            // return@trySet leaves only the lambda, so a device reporting no bands leaves the
            // equalizer as it is.
            if (n <= 0) return@trySet
            val count = bandLevels.size
            val range = eq.bandLevelRange
            for (b in 0 until n) {
                var sum = 0
                var taken = 0
                for (i in 0 until count) {
                    // With 10 app bands and n = 5, app bands 0 and 1 land on equalizer band 0,
                    // bands 2 and 3 on band 1, and so on.
                    if (i * n / count == b) {
                        sum += bandLevels[i]
                        taken++
                    }
                }
                if (taken == 0) {
                    // Fewer app bands than equalizer bands: the nearest app band below.
                    sum = bandLevels[minOf(b * count / n, count - 1)]
                    taken = 1
                }
                // Converts dB to millibels. The mean of 3 dB and 4 dB is (3+4)*100/2 = 350 mB, and
                // integer division drops any remainder.
                var millibel = sum * 100 / taken
                // The value is clamped only when the device reports a proper two-value range;
                // otherwise it is passed on as computed.
                if (range != null && range.size == 2 && range[0] < range[1]) {
                    millibel = millibel.coerceIn(range[0].toInt(), range[1].toInt())
                }
                eq.setBandLevel(b.toShort(), millibel.toShort())
            }
        }
    }

    /** An effect turned on opens the chain; the last one turned off closes it. */
    private fun followChain(turnedOn: Boolean) {
        if (turnedOn) {
            openEffects()
        } else {
            // The chain closes only when isEnabled is false, which means the volume boost is off
            // too; otherwise just the flagged effect is switched off.
            if (!isEnabled()) open = false
            applyEnabled()
        }
    }

    private fun applyEnabled() {
        // With the chain closed, all three framework effects are switched off while their flags
        // stay, so reopening restores them.
        equalizer?.let { e -> trySet { e.enabled = open && eqEnabled } }
        bassBoost?.let { e -> trySet { e.enabled = open && bassEnabled } }
        virtualizer?.let { e -> trySet { e.enabled = open && virtualizerEnabled } }
    }

    /** The volume boost: a LoudnessEnhancer whose target gain (mB) is the level. */
    inner class VolumeBoost {
        private var enhancer: LoudnessEnhancer? = null
        private var enabled = false
        /**
         * The same number is the arc progress and the target gain, so progress 1000 means a gain
         * of 1000 mB.
         */
        private var level = 0

        /** Restores a saved state on the given session. */
        fun init(enabled: Boolean, level: Int, session: Int) {
            // Locks the outer engine, not this inner object, so volume-boost changes cannot
            // interleave with updates to the other effects.
            synchronized(this@EqAudioEffect) {
                this.level = level
                // Any earlier enhancer is freed before a new one is created on the given session.
                release()
                enhancer = create { LoudnessEnhancer(session) }
                setEnabled(enabled)
            }
        }

        fun isEnabled(): Boolean = synchronized(this@EqAudioEffect) { enabled }

        fun setEnabled(enabled: Boolean) {
            synchronized(this@EqAudioEffect) {
                this.enabled = enabled
                // followChain runs first, so enabling the boost opens the chain even while the
                // other three effects are off.
                followChain(enabled)
                // When the boost is turned on without an earlier init, the enhancer is created
                // here on the engine's own session.
                if (enabled && enhancer == null) enhancer = create { LoudnessEnhancer(sessionId) }
                enhancer?.let { e ->
                    trySet {
                        e.setTargetGain(level)
                        e.enabled = enabled
                    }
                }
            }
        }

        /** A new level from the user: applied and saved (ProgressStore). */
        fun setLevel(level: Int) {
            synchronized(this@EqAudioEffect) {
                this.level = level
                enhancer?.let { e -> trySet { e.setTargetGain(level) } }
                // Unlike the bass and virtualizer levels, the boost level is persisted through
                // ProgressStore.
                ProgressStore.instance.saveProgress(context, level)
            }
        }

        fun getLevel(): Int = synchronized(this@EqAudioEffect) { level }

        fun getEnhancer(): LoudnessEnhancer? = synchronized(this@EqAudioEffect) { enhancer }

        /** Frees the framework effect; the flag and level stay. */
        fun release() {
            synchronized(this@EqAudioEffect) {
                enhancer?.release()
                enhancer = null
            }
        }
    }

    companion object {
        /** The volume boost is restored before the other three effects, so they start boosted. */
        @JvmStatic
        fun volumeBoostFirst(): Boolean = true

        /** A device may refuse an effect; the engine then runs without it. */
        private fun <T> create(block: () -> T): T? = try {
            block()
        } catch (e: Exception) {
            AppLog.error(e)
            null
        }

        /**
         * A failing framework call is logged and the caller goes on with its next step, so one
         * refused setting does not stop the rest.
         */
        private fun trySet(block: () -> Unit) {
            try {
                block()
            } catch (e: Exception) {
                AppLog.error(e)
            }
        }
    }
}
