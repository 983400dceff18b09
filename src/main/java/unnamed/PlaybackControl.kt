package unnamed

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent

/**
 * Controls the music player that holds the media session by sending it media keys.
 */
object PlaybackControl {
    @JvmStatic
    fun next(context: Context) = sendKey(context, KeyEvent.KEYCODE_MEDIA_NEXT)

    @JvmStatic
    fun previous(context: Context) = sendKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS)

    @JvmStatic
    fun playPause(context: Context) = sendKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    /** A key press is a down event followed by an up event. */
    private fun sendKey(context: Context, keyCode: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val time = SystemClock.uptimeMillis()
        audioManager.dispatchMediaKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0))
        audioManager.dispatchMediaKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, keyCode, 0))
    }
}
