/*
 * On a service connection, fills the track and artist views from musicService and then runs the
 * record-permission check. A disconnect does nothing.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.os.RemoteException
import unnamed.TrackInfoBinder

fun MainActivity.serviceConnectedCoroutine(isConnected: Boolean) {
    if (isConnected) {
        try {
            // Binding needs both views; the track and artist may be null.
            trackNameView?.let { trackView ->
                artistNameView?.let { artistView ->
                    TrackInfoBinder
                        .bind(trackView,musicService?.trackName,artistView,musicService?.artistName)
                }
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // Runs even when binding threw RemoteException, because the catch ends before this call.
        checkRecordPermission(true)
    }
}
