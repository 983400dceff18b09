// Stand-in for the outside promotion library's toolbar gift badge: a plain placeholder the size of
// one toolbar button, a solid amber square with the word "Gift"; c() (refresh the badge) only
// redraws it, as there are no gifts.
package net.fenvaro.android.xmlparser.widget.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class GiftBadgeActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        val size = (40 * resources.displayMetrics.density).toInt()
        setWidth(size)
        setHeight(size)
        gravity = Gravity.CENTER
        text = "Gift"
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.parseColor("#FFB300"))
    }

    fun c() {
        invalidate()
    }
}
