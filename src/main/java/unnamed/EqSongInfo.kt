/*
 * One receiver parses player broadcasts and keeps the last track name, artist, id and play state.
 * It reacts only between start and release, and it reports changes, not repeats, to two optional
 * listeners. The caller registers getReceiver for the players' actions, and start seeds the play
 * state from AudioManager so the first broadcast is compared with what is actually playing.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/**
 * Follows the current track from the players' broadcasts (registered through MediaNotifier). A
 * change of track id is reported to the index listener, a change of play state to the state
 * listener.
 */
class EqSongInfo(private val context: Context, private val audioEffect: EqAudioEffect) {

    interface IndexListener {
        fun onIndexChanged(index: Int)
    }

    interface StateListener {
        fun onStateChanged(isActive: Boolean)
    }

    @Volatile
    private var track: String? = null
    @Volatile
    private var artist: String? = null
    private var trackId = -1L
    private var playing = false
    private var started = false
    private var indexListener: IndexListener? = null
    private var stateListener: StateListener? = null

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts before start or after release are ignored, even while the receiver stays
            // registered.
            if (!started) return
            val action = intent.action ?: return
            // Matched by suffix, so a metachanged action under any player's package prefix counts.
            if (action.endsWith("metachanged") || action.endsWith("metadatachanged")) {
                intent.getStringExtra("track")?.let { track = it }
                intent.getStringExtra("artist")?.let { artist = it }
                val id = readId(intent)
                // Only a new id notifies, so repeated broadcasts for one song stay silent. The
                // first song notifies because trackId starts at -1, unless its own id is -1.
                if (id != trackId) {
                    trackId = id
                    // toInt keeps the low 32 bits of the long id.
                    indexListener?.onIndexChanged(id.toInt())
                }
            }
            if (intent.hasExtra("playing") || intent.hasExtra("isPlaying") || intent.hasExtra("isplaying")) {
                // Key precedence is playing, then isPlaying, then isplaying, each read only as the
                // default of the one before; an intent carrying only isplaying=true reads true.
                val isPlaying = intent.getBooleanExtra("playing",
                    intent.getBooleanExtra("isPlaying", intent.getBooleanExtra("isplaying", false)))
                if (isPlaying != playing) {
                    playing = isPlaying
                    stateListener?.onStateChanged(isPlaying)
                }
            } else if (action.endsWith("playbackcomplete") && playing) {
                playing = false
                stateListener?.onStateChanged(false)
            }
        }
    }

    /** Players send the id as a long or an int, or only a track name; the name then stands in. */
    private fun readId(intent: Intent): Long {
        // Reads the raw value so a Long id and an Int id can be told apart.
        val extra = intent.extras?.get("id")
        return when (extra) {
            is Long -> extra
            is Int -> extra.toLong()
            else -> (track ?: "").hashCode().toLong()
        }
    }

    /** Starts following; the play state starts from whether music is playing right now. */
    fun start() {
        started = true
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        playing = audioManager?.isMusicActive ?: false
    }

    fun release() {
        started = false
        indexListener = null
        // Listeners are dropped, so a later start without setting them again reports nothing.
        stateListener = null
    }

    fun setIndexListener(listener: IndexListener) {
        indexListener = listener
    }

    fun setStateListener(listener: StateListener) {
        stateListener = listener
    }

    fun getReceiver(): BroadcastReceiver? = receiver

    fun getTrack(): String? = track

    fun getArtist(): String? = artist
}
