/*
 * Re-applies the current enabled setting to the new session id. Volume boost is refreshed only for
 * wired, Bluetooth or USB output, or during a call.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import unnamed.AudioRoutes

internal fun onUpdateSessionId(service: MusicEffectService, sessionId: Int) {
    service.eqAudioEffect.settings.setBandEnabled(
        sessionId,
        service.eqAudioEffect.settings.isEnabled()
    )
    if (AudioRoutes.isWiredOutput() || AudioRoutes.isBluetoothOutput() || AudioRoutes.isUsbOutput() || AudioRoutes.isCallActive()) {
        service.refreshVolumeBoostStatic()
    }
}
