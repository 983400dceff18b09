/*
 * Handles release of a slave audio effect: notifies the state change, marks the session suspended,
 * refreshes any existing widgets, and finally sets the media session inactive.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import unnamed.MediaSessionHelper
import unnamed.SessionState

internal fun onReleaseSlaveAudioEffect(service: MusicEffectService) {
    service.notifyStateChanged()
    SessionState.isSuspended = true
    if (service.widgetPreset != null) {
        val widgetPreset = service.widgetPreset
        widgetPreset?.refreshViews( service,  MusicEffectService.defaultBands())
    }
    val widget2x2 = service.widget2x2
    widget2x2?.refreshViews( service)
    val widget4x2 = service.widget4x2
    widget4x2?.refreshViews( service)
    MediaSessionHelper.getInstance().setActive( service, false)
}
