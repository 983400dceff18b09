/*
 * Handles a start command that selects a preset from the intent's "pos" extra. On the first start,
 * it copies the enabled state of each of the four effect types from eqAudioEffect into the
 * service, and applies the preset only if EQ is enabled. On later starts, it always applies the
 * preset and then turns EQ on if it was off. Both paths clamp the index, save it, refresh the
 * preset widget with the intent's widget ids, apply it, update widgets and broadcast
 * ACTION_PRESET_CHANGE carrying the same index.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import android.content.Intent
import unnamed.EqPrefs
import unnamed.IntentFactory

internal fun onStartCommand(service: MusicEffectService, intent: Intent) {
    if (service.isFirstStart()) {
        // Syncs the service's per-type flags with eqAudioEffect before any preset work, so later
        // checks see the current states.
        service.setEffectEnable(service.eqAudioEffect.isEqEnabled(),  MusicEffectService.TYPE_EQ);
        service.setEffectEnable(service.eqAudioEffect.isBassEnabled(),  MusicEffectService.TYPE_BASS);
        service.setEffectEnable(service.eqAudioEffect.isVirtualizerEnabled(),  MusicEffectService.TYPE_VIRTUALIZER);
        service.setEffectEnable(service.eqAudioEffect.getVolumeBoost().isEnabled(), MusicEffectService.TYPE_VOLUME_BOOST);
        if (service.eqAudioEffect.isEqEnabled()) {
            // A missing extra gives 0, and pos 20 becomes 0 through the check below, while pos 15
            // stays 15.
            val extraPos = intent.getIntExtra("pos", 0)
            var index = extraPos
            // preset positions above 15 fall back to the first preset
            if (extraPos > 15) {
                index = 0
            }
            val widgetIds = intent.getIntArrayExtra("widgetIds")
            EqPrefs.savePresetIndex(service.applicationContext, index);
            if (service.widgetPreset != null) {
                val widgetPreset = service.widgetPreset
                widgetPreset?.refreshViews(service.applicationContext, widgetIds)
            }
            // presetIndex is stored first because applyPreset is passed the field, not the local
            // index.
            service.presetIndex = index
            service.applyPreset( service.presetIndex)
            service.notifyWidgetUpdate()
            service.sendBroadcast(IntentFactory.createIntent(service, MusicEffectService.ACTION_PRESET_CHANGE).putExtra("pos", index));
        }
    } else {
        // Same steps as the first-start branch, but they run whatever the EQ state is.
        val extraPos = intent.getIntExtra("pos", 0)
        var index = extraPos
        if (extraPos > 15) {
            index = 0
        }
        val widgetIds = intent.getIntArrayExtra("widgetIds")
        EqPrefs.savePresetIndex(service.applicationContext, index);
        if (service.widgetPreset != null) {
            val widgetPreset = service.widgetPreset
            widgetPreset?.refreshViews(service.applicationContext, widgetIds)
        }
        service.presetIndex = index
        service.applyPreset( service.presetIndex)
        service.notifyWidgetUpdate()
        // EQ is switched on only after the preset has been applied, and only when it was off.
        if (!service.eqAudioEffect.isEqEnabled()) {
            service.setEffectEnable(true,  MusicEffectService.TYPE_EQ)
        }
        service.sendBroadcast(IntentFactory.createIntent(service, MusicEffectService.ACTION_PRESET_CHANGE).putExtra("pos", index));
    }
}
