/*
 * Sends the loudness switch state to the service's reverb setting; skipped when musicService is
 * null.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.os.RemoteException

fun MainActivity.loudnessEnableCoroutine(isChecked: Boolean) {
    try {
        musicService?.setReverbEnabled(isChecked)
    } catch (e: RemoteException) {
        e.printStackTrace()
    }
}
