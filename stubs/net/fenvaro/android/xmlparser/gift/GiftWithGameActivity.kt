// Stand-in for the outside promotion library's gift screen: a plain screen with its title.
package net.fenvaro.android.xmlparser.gift

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class GiftWithGameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Gifts" })
    }
}
