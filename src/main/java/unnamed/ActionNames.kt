/*
 * Builds each action from the app's package name plus a fixed suffix, so the strings differ
 * between packages.
 */
package unnamed

import android.content.Context

/**
 * The app's broadcasts about the music that plays in a player app. The player receivers send
 * them; MainActivity's track line and play button listen.
 * - songChangedAction: extras "track" and "artist" (Strings).
 * - songClearedAction: no extras.
 * - playStateAction: extra "isPlaying" (Boolean).
 */
object ActionNames {
    @JvmStatic
    fun songChangedAction(context: Context): String = context.packageName + ".SONG_CHANGED"

    @JvmStatic
    fun songClearedAction(context: Context): String = context.packageName + ".SONG_CLEARED"

    @JvmStatic
    fun playStateAction(context: Context): String = context.packageName + ".PLAY_STATE_CHANGED"
}
