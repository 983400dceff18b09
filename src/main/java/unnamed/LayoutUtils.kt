package unnamed

import android.text.TextUtils
import android.view.View
import java.util.Locale

object LayoutUtils {
    /** True when the current locale is written right to left. */
    @JvmStatic
    fun isRtl(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
