/*
 * When a slave audio effect opens, refreshes whichever of the three widgets exist, with the preset
 * widget given the default bands, then broadcasts the settings' active action and notifies state
 * listeners.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import android.content.Intent
import unnamed.IntentFactory
import unnamed.ServiceSettings

internal fun onOpenSlaveAudioEffect(service: MusicEffectService) {
    val widget2x2 = service.widget2x2
    widget2x2?.refreshViews( service)
    val widget4x2 = service.widget4x2
    widget4x2?.refreshViews( service)
    val widgetPreset = service.widgetPreset
    widgetPreset?.refreshViews( service,  MusicEffectService.defaultBands())
    val intent: Intent = IntentFactory.createIntent(service, ServiceSettings.getInstance(service).activeAction)
    service.sendBroadcast(intent)
    service.notifyStateChanged()
}
