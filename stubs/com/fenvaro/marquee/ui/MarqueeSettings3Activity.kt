// Stand-in for the outside edge-light library's settings screen: a plain screen with its title.
package com.fenvaro.marquee.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MarqueeSettings3Activity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Edge lighting" })
    }
}
