/*
 * Redraws any existing 2x2 and 4x2 widgets, then refreshes widget state and notification.
 */
package com.music.tools.equalizer.bassbooster_v2.service

internal fun MusicEffectService.selfVolumeBoostEnableUpdate() {
    widget2x2?.refreshViews(this)
    widget4x2?.refreshViews(this)
    notifyWidgetUpdate()
    refreshNotification()
}
