// Stand-in for the outside promotion library's toolbar gift badge: a plain View; c() (refresh the
// badge) only redraws it, as there are no gifts.
package net.fenvaro.android.xmlparser.widget.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

class GiftBadgeActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun c() {
        invalidate()
    }
}
