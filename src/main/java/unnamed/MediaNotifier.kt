package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * Registers a receiver for the track and play-state broadcasts that music players send, and
 * unregisters it again.
 */
class MediaNotifier {
    private var registered: BroadcastReceiver? = null

    fun register(context: Context, receiver: BroadcastReceiver?) {
        if (receiver == null || registered != null) return
        val filter = IntentFilter()
        for (player in PLAYERS) {
            filter.addAction("$player.metachanged")
            filter.addAction("$player.playstatechanged")
            filter.addAction("$player.playbackcomplete")
        }
        filter.addAction("com.spotify.music.metadatachanged")
        filter.addAction("com.spotify.music.playbackstatechanged")
        // Players in other apps send these, so the receiver must be exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        registered = receiver
    }

    fun unregister(context: Context, receiver: BroadcastReceiver?) {
        if (receiver == null || registered !== receiver) return
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            AppLog.error(e)
        }
        registered = null
    }

    companion object {
        /** Action prefixes of the players whose broadcasts follow the stock music player's form. */
        val PLAYERS = arrayOf(
            "com.android.music",
            "com.htc.music",
            "com.miui.player",
            "com.sec.android.app.music",
            "com.jrtstudio.AnotherMusicPlayer",
            "com.tbig.playerprotrial",
            "com.android.mediacenter",
            "com.musixmatch.android.lyrify"
        )
    }
}
