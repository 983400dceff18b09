/*
 * Checks the RECORD_AUDIO permission and stores the result through DisplayUtils, whether it is
 * granted or not.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.Manifest
import unnamed.DisplayUtils
import unnamed.PermissionHelper

fun MainActivity.permissionCoroutine() {
    val isGranted = PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)
    DisplayUtils.setPermissionGranted(this, isGranted)
}
