package com.music.tools.equalizer.bassbooster_v2.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.IntentFactory

internal suspend fun MusicEffectService.selfEqualizerEnableTask(enabled: Boolean) {
    // Reset only when turning off an effect that is idle and not on the default config
    if (!enabled && !eqAudioEffect.isEnabled && !eqAudioEffect.isActive && !eqAudioEffect.config.isDefault) {
        eqAudioEffect.reset()
    } else {
        eqAudioEffect.applySettings()
    }
    eqAudioEffect.isEnabled = enabled
    // Widget and notification updates run on the main thread before the broadcasts go out.
    withContext(Dispatchers.Main) {
        selfEqualizerEnableUpdate(enabled)
    }
    sendBroadcast(IntentFactory.actionIntent(this, MusicEffectService.ACTION_EQUALIZER_ENABLE))
    sendBroadcast(IntentFactory.actionIntent(this, MusicEffectService.ACTION_WIDGET_EQ_ENABLE))
}
