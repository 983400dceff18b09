package com.music.tools.equalizer.bassbooster_v2.service

import android.content.Intent
import unnamed.EqPrefs
import unnamed.IntentFactory

internal fun onStartCommand(service: MusicEffectService, intent: Intent) {
    // On first start, current effect states are pushed first; the preset is applied only if the
    // equalizer is already on.
    if (service.isFirstStart()) {
        service.updateEffectStatus(service.eqAudioEffect.isEqEnabled(),  service.typeEq());
        service.updateEffectStatus(service.eqAudioEffect.isBassEnabled(),  service.typeBass());
        service.updateEffectStatus(service.eqAudioEffect.isVirtualizerEnabled(),  service.typeVirtualizer());
        service.updateEffectStatus(service.eqAudioEffect.settings.isEnabled(), service.typeVolumeBoost());
        if (service.eqAudioEffect.isEqEnabled()) {
            val extraPos = intent.getIntExtra("pos", 0)
            var num = extraPos
            // preset positions above 15 fall back to the first preset
            if (extraPos > 15) {
                num = 0
            }
            // Null when the intent carries no widgetIds; it is passed on as is.
            val intArrayExtra = intent.getIntArrayExtra("widgetIds")
            // The clamped index is saved before the widget refresh and applied after it.
            EqPrefs.savePresetIndex(service.applicationContext, num);
            if (service.widgetPreset != null) {
                val widgetPreset = service.widgetPreset
                widgetPreset?.refreshViews(service.applicationContext, intArrayExtra)
            }
            service.setPresetIndexRaw(num)
            service.applyPresetStatic( service.getPresetIndex())
            service.notifyStateChanged()
            // The broadcast carries the clamped index, e.g. pos 20 is sent as 0.
            service.sendBroadcast(IntentFactory.createIntent(service, service.presetChangeAction()).putExtra("pos", num));
        }
    } else {
        // Later starts always apply the preset, with the same clamp as above.
        val extraPos = intent.getIntExtra("pos", 0)
        var num = extraPos
        if (extraPos > 15) {
            num = 0
        }
        val intArrayExtra = intent.getIntArrayExtra("widgetIds")
        EqPrefs.savePresetIndex(service.applicationContext, num);
        if (service.widgetPreset != null) {
            val widgetPreset = service.widgetPreset
            widgetPreset?.refreshViews(service.applicationContext, intArrayExtra)
        }
        service.setPresetIndexRaw(num)
        service.applyPresetStatic( service.getPresetIndex())
        service.notifyStateChanged()
        // Picking a preset turns the equalizer on if it was off.
        if (!service.eqAudioEffect.isEqEnabled()) {
            service.updateEffectStatus(true,  service.typeEq())
        }
        service.sendBroadcast(IntentFactory.createIntent(service, service.presetChangeAction()).putExtra("pos", num));
    }
}
