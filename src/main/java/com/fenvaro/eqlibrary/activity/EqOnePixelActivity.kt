/*
 * An activity whose window is shrunk to one pixel at the top-left and which finishes on its first
 * onResume. It is open so that subclasses reuse the same window and lifetime.
 */
package com.fenvaro.eqlibrary.activity

import android.app.Activity
import android.os.Bundle
import android.view.Gravity

/**
 * Started by the effect service (on screen off) to bring the app to the foreground for a moment:
 * a 1x1 window in the top-left corner that finishes itself as soon as it is shown.
 */
open class EqOnePixelActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setGravity(Gravity.START or Gravity.TOP)
        window.attributes = window.attributes.apply {
            x = 0
            y = 0
            width = 1
            height = 1
        }
    }

    override fun onResume() {
        super.onResume()
        // Finishing in onResume rather than onCreate lets the activity actually reach the resumed
        // state first.
        finish()
    }
}
