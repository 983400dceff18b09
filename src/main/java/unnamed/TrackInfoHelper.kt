/*
 * bindTrackInfo writes both lines only when the track extra is not blank, and clearTrackInfo
 * empties both. A null view is skipped in either case.
 */
package unnamed

import android.content.Intent
import android.widget.TextView

/**
 * Fills the track line from a song-changed broadcast (see ActionNames).
 */
object TrackInfoHelper {
    /**
     * Returns the track name; a broadcast without one leaves the lines as they are.
     */
    @JvmStatic
    fun bindTrackInfo(intent: Intent?, trackView: TextView?, artistView: TextView?): String? {
        val track = intent?.getStringExtra("track")
        // Whitespace alone counts as no track, so the views keep their text and the caller gets
        // null.
        if (!isValid(track)) return null
        trackView?.text = track
        // A missing artist extra clears the artist line, whereas TrackInfoBinder would leave the
        // old artist in place.
        artistView?.text = intent?.getStringExtra("artist") ?: ""
        return track
    }

    @JvmStatic
    fun isValid(song: String?): Boolean = !song.isNullOrBlank()

    @JvmStatic
    fun clearTrackInfo(trackView: TextView?, artistView: TextView?) {
        trackView?.text = ""
        artistView?.text = ""
    }
}
