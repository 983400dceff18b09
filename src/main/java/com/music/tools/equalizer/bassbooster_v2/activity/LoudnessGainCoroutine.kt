/*
 * Sends the loudness gain to musicService; skipped when it is null, RemoteException only printed.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.os.RemoteException

fun MainActivity.loudnessGainCoroutine(gain: Int) {
    try {
        musicService?.setLoudnessGain(gain)
    } catch (e: RemoteException) {
        e.printStackTrace()
    }
}
