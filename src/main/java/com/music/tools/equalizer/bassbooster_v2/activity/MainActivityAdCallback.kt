/*
 * Ad listener for MainActivity. On load, unless the user is ad-free, it creates a banner layout,
 * adds it to the video container and passes it to AdsHelper. Any exception is printed. Load
 * failures are ignored.
 */
package com.music.tools.equalizer.bassbooster_v2.activity

import com.fenvaro.promotion.ads.helper.AdsHelper
import unnamed.AdLayoutFactory
import unnamed.AdLoadListener
import unnamed.PromotionUtils

class MainActivityAdCallback(private val activity: MainActivity) : AdLoadListener {

    override fun onLoaded() {
        if (PromotionUtils.isAdFree(activity)) return
        try {
            activity.adBannerLayout = AdLayoutFactory.create(activity)
            activity.adBannerLayout?.let { view ->
                activity.adVideoLayout?.addView(view)
                AdsHelper.a(activity.application).C(activity, view)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onFailed(adType: String) {}
}
