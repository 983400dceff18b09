package com.music.tools.equalizer.bassbooster_v2.service

import unnamed.EqStatus

internal fun MusicEffectService.selfEqualizerEnableUpdate(enabled: Boolean) {
    EqStatus.setEqOff(!enabled)
    // The preset widget is refreshed with the shared widgetIds; the other widgets take only a
    // context.
    widgetPreset?.refreshViews(applicationContext, MusicEffectService.widgetIds)
    widget2x2?.refreshViews(this)
    widget4x2?.refreshViews(this)
    notifyWidgetUpdate()
    refreshNotification()
}
