/*
 * Pixels are rounded to the nearest whole number. For example, 10 dp at density 2.625 is 26.25,
 * which gives 26; 3 dp at density 1.5 is 4.5, which rounds up to 5.
 */
package unnamed

import android.content.Context
import android.content.res.Resources
import kotlin.math.roundToInt

class ScreenUtil {
    companion object {
        /** dp to pixels with the context's density; without a context, the system density. */
        fun dpToPx(context: Context?, dp: Int): Int {
            val metrics = context?.resources?.displayMetrics ?: Resources.getSystem().displayMetrics
            return (dp * metrics.density).roundToInt()
        }
    }
}
