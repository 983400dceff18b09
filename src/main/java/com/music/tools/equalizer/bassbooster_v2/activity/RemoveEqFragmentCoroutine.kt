/*
 * Hides the content layout after 400 ms, or at once, then re-runs focus handling 300 ms later.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import android.view.View
import kotlinx.coroutines.delay

suspend fun MainActivity.removeEqFragmentCoroutine(animate: Boolean) {
    delay(if (animate) 400 else 0)
    contentLayout?.visibility = View.GONE
    delay(300)
    onWindowFocusChanged(true)
}
