// Stand-in for the outside rating / remove-ads library. The remove-ads purchase answers unpaid; only
// a test's own setRemoveAds call changes that. Rating shows a plain dialog; exit finishes the activity.
package unnamed

import android.app.Activity
import android.app.AlertDialog

object RateHelper {
    private var removeAds = false
    private var gifts: ArrayList<GiftItem> = ArrayList()

    fun isRemoveAds(): Boolean = removeAds

    fun setRemoveAds(paid: Boolean) {
        removeAds = paid
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int) {}

    fun isGiftShown(activity: Activity): Boolean = false

    fun exit(activity: Activity) {
        activity.finish()
    }

    fun shouldShowRate(): Boolean = false

    fun showRateDialog(activity: Activity) {
        showRate(activity)
    }

    fun setGiftList(list: ArrayList<GiftItem>) {
        gifts = list
    }

    fun updateGiftState(activity: Activity) {}

    fun shouldShowGift(activity: Activity?): Boolean = !removeAds

    fun showRate(activity: Activity?) {
        activity ?: return
        AlertDialog.Builder(activity)
            .setTitle("Rate us")
            .setMessage("Do you enjoy this app?")
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
