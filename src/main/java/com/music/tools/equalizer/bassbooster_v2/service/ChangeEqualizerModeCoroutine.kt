/*
 * Applies levels to equalizer bands by index, so levels[0] sets band 0.
 */
package com.music.tools.equalizer.bassbooster_v2.service

internal fun changeEqualizerMode(levels: IntArray, service: MusicEffectService) {

    for (band in 0 until levels.size) {
        service.eqAudioEffect.setBandLevel(band, levels[band])
    }
}
