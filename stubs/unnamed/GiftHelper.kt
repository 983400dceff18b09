// Stand-in for the outside promotion library's gift switch: gifts are on for unpaid users.
package unnamed

import android.app.Activity

object GiftHelper {
    fun isGiftEnabled(activity: Activity): Boolean = !RateHelper.isRemoveAds()
}
