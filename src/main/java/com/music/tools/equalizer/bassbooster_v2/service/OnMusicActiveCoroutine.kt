/*
 * When music turns active and the equalizer settings are enabled, switches volume boost on;
 * otherwise it changes nothing.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import unnamed.AppLog

internal fun onMusicActive(active: Boolean, service: MusicEffectService) {
    if (active && service.eqAudioEffect.settings.isEnabled()) {
        AppLog.log("refreshVolumeBoost2")
        service.eqAudioEffect.settings.setVolumeBoost(true)
    }
}
