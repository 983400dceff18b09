/*
 * Switches all effects on or off as a suspend function. It adjusts the bands, toggles volume boost
 * and the effect, refreshes widgets on the main dispatcher, then broadcasts the total-enable
 * status and updates the media session state. Notifications stay blocked from the start of the
 * change until selfAllEnableUi allows them again.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import kotlinx.coroutines.withContext
import unnamed.DispatcherProvider
import unnamed.EqualizerEffect
import unnamed.IntentFactory
import unnamed.MediaSessionHelper
import unnamed.ServiceSettings

internal suspend fun selfAllEnable(
    enabled: Boolean,
    mService: MusicEffectService,
) {
    // Enabling clears the bands, while disabling resets them only when the settings report active.
    if (enabled) {
        mService.eqAudioEffect.clearBands()
    } else if (mService.eqAudioEffect.settings.isActive()) {
        mService.eqAudioEffect.resetBands()
    }
    mService.setNotifyAllowed(false)
    // The order of the volume-boost and effect switches depends on whether EqualizerEffect is
    // supported.
    if (EqualizerEffect.isSupported()) {
        mService.eqAudioEffect.settings.setVolumeBoost(enabled)
        mService.eqAudioEffect.setEnabled(enabled)
    } else {
        mService.eqAudioEffect.setEnabled(enabled)
        mService.eqAudioEffect.settings.setVolumeBoost(enabled)
    }
    withContext(DispatcherProvider.main()) {
        selfAllEnableUi( enabled, mService)
    }
    val intent = IntentFactory.createIntent(mService, ServiceSettings.getInstance(mService).statusAction)
        .putExtra("totalEnable", mService.isTotalEnabledStatic())
    // A failed broadcast is only printed, so the media session update below still runs.
    try {
        mService.sendBroadcast(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    MediaSessionHelper.getInstance().updateState(mService, mService.eqAudioEffect.state)
}
