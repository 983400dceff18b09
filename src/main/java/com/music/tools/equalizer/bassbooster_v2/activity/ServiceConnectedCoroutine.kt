package com.music.tools.equalizer.bassbooster_v2.activity

import android.os.RemoteException
import unnamed.TrackInfoBinder

fun MainActivity.serviceConnectedCoroutine(isConnected: Boolean) {
    if (isConnected) {
        try {
            // Binding needs both names; the effect name and settings string may be null.
            trackName?.let { trackName ->
                artistName?.let { artistName ->
                    TrackInfoBinder
                        .bind(trackName,musicService?.effectName,artistName,musicService?.settingsString)
                }
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
        // Runs even when binding threw a RemoteException.
        checkRecordPermission(true)
    }
}
