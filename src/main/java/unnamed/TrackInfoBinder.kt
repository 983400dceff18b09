/*
 * A null track or artist leaves that view's text unchanged, so passing null for one updates only
 * the other. An empty string does clear the line.
 */
package unnamed

import android.widget.TextView

/**
 * Shows the track and artist that the service knows in the main screen's track line.
 */
object TrackInfoBinder {
    @JvmStatic
    fun bind(trackView: TextView, track: String?, artistView: TextView, artist: String?) {
        if (track != null) trackView.text = track
        if (artist != null) artistView.text = artist
    }
}
