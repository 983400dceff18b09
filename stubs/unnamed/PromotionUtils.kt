// Stand-in for the outside promotion library's entry points. There is no app list, no listener call
// and no ad: loading an ad reports failure. Ad-free answers unpaid (see RateHelper).
package unnamed

import android.app.Activity

object PromotionUtils {
    fun loadAppList(activity: Activity, path: String) {}

    fun registerListener(activity: Activity, listener: Any) {}

    fun loadAd(activity: Activity, listener: AdLoadListener) {
        listener.onFailed("banner")
    }

    fun isAdFree(activity: Activity): Boolean = RateHelper.isRemoveAds()

    fun isPromotionDisabled(): Boolean = false

    fun isPromotionHidden(activity: Activity): Boolean = PromotionHelper.isPromotionHidden()
}
