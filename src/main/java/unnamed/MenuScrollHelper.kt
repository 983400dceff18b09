package unnamed

import android.app.Activity
import android.view.View
import android.widget.ScrollView

object MenuScrollHelper {
    /** The drawer menu scrolls without a scroll bar or over-scroll glow. */
    fun setupScrollView(activity: Activity?, scrollView: ScrollView?) {
        if (activity == null || scrollView == null) return
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.overScrollMode = View.OVER_SCROLL_NEVER
    }
}
