// Stand-in for the outside ads library's banner container factory: an empty LinearLayout.
package unnamed

import android.app.Activity
import android.widget.LinearLayout

object AdLayoutFactory {
    fun create(activity: Activity): LinearLayout? = LinearLayout(activity)
}
