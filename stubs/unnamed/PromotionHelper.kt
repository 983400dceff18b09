// Stand-in for the outside promotion library's drawer helper. It has no promoted app (the row is
// hidden), no gifts, and "check update" shows a plain dialog instead of asking a store.
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.view.View
import android.widget.ImageView
import android.widget.TextView

object PromotionHelper {
    fun release(application: Application) {}

    fun resume(activity: Activity?) {}

    fun showPromotion(activity: Activity?, layout: View?, icon: ImageView?, info: TextView?) {
        layout?.visibility = View.GONE
    }

    fun isPromotionHidden(): Boolean = false

    fun getGiftCount(): Int = 0

    fun checkUpdate(activity: Activity?) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setTitle("Check for updates")
            .setMessage("No update information is available.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
