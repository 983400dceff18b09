/*
 * Turns each incoming player broadcast into up to two app broadcasts built by IntentFactory,
 * tagged with the player package and label the subclass sets. Track info and playing state are
 * checked independently, so one incoming intent can yield both broadcasts, one, or neither.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives one music player's meta-changed and play-state broadcasts (the manifest gives each
 * subclass the filters for its player) and passes track, artist and playing state on inside the
 * app: ActionNames.songChangedAction carries "track" and "artist", ActionNames.playStateAction
 * carries "isPlaying". Both also carry the player's "package" and "player" label. MainActivity
 * listens for them; the service's EqSongInfo takes the player's broadcast itself (MediaNotifier).
 *
 * The player's playing flag is read under [playingKey]; players that follow the common
 * broadcast form use "playing".
 */
open class BaseMusicReceiver @JvmOverloads constructor(
    private val playerPackage: String,
    private val label: String,
    private val playingKey: String = "playing"
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val track = intent.getStringExtra("track")
        val artist = intent.getStringExtra("artist")
        // Sent when either field is present; the missing one goes on as a null extra.
        if (track != null || artist != null) {
            context.sendBroadcast(
                IntentFactory.broadcastIntent(context, ActionNames.songChangedAction(context))
                    .putExtra("track", track)
                    .putExtra("artist", artist)
                    .putExtra("package", playerPackage)
                    .putExtra("player", label)
            )
        }
        // hasExtra ensures a broadcast without the flag does not report paused; the false default
        // applies only when the extra is present but is not a Boolean.
        if (intent.hasExtra(playingKey)) {
            context.sendBroadcast(
                IntentFactory.broadcastIntent(context, ActionNames.playStateAction(context))
                    .putExtra("isPlaying", intent.getBooleanExtra(playingKey, false))
                    .putExtra("package", playerPackage)
                    .putExtra("player", label)
            )
        }
    }
}
