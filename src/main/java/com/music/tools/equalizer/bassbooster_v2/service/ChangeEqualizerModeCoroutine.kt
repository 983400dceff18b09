package com.music.tools.equalizer.bassbooster_v2.service

internal fun changeEqualizerMode(levels: IntArray, service: MusicEffectService) {

    val sizes = levels.size
    // Band index equals array position, so levels[0] goes to band 0.
    for (num in 0 until sizes) {
        service.eqAudioEffect.setBandLevel(num, levels[num])
    }
}
