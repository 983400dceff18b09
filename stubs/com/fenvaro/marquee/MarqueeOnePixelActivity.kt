// Stand-in for the outside edge-light library's one-pixel keep-alive screen: it finishes at once.
package com.fenvaro.marquee

import android.app.Activity
import android.os.Bundle

class MarqueeOnePixelActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
