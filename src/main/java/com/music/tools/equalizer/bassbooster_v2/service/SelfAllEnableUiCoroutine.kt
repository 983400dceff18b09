/*
 * Does the UI part of switching all effects: it marks the session suspended when disabling,
 * refreshes any existing widgets, and then sends the state notification.
 */
package com.music.tools.equalizer.bassbooster_v2.service

import unnamed.SessionState

internal fun selfAllEnableUi(enabled: Boolean, service: MusicEffectService) {
    SessionState.isSuspended = !enabled
    if (service.widgetPreset != null) {
        val widgetPreset = service.widgetPreset
        widgetPreset?.refreshViews( service.applicationContext,  MusicEffectService.defaultBands())
    }
    if (service.widget2x2 != null) {
        val widget2x2 = service.widget2x2
        widget2x2?.refreshViews( service)
    }
    if (service.widget4x2 != null) {
        val widget4x2 = service.widget4x2
        widget4x2?.refreshViews( service)
    }
    // Lifts the block set by selfAllEnable so that the notifyStateChanged call below can go
    // through.
    service.setNotifyAllowed(true)
    service.notifyStateChanged()
}
