/*
 * Passes this activity, sweepView and the switch state to SweepGradientHelper.update.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import unnamed.SweepGradientHelper

fun MainActivity.sweepGradientCoroutine(isChecked: Boolean) {
    SweepGradientHelper.update(this, sweepView, isChecked)
}
