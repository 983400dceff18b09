// Stand-in for the outside ads library's policy check: ads are allowed unless remove-ads was paid
// (it never is here, see RateHelper).
package unnamed

import android.content.Context

object AdPolicy {
    fun isAllowed(context: Context): Boolean = !RateHelper.isRemoveAds()
}
