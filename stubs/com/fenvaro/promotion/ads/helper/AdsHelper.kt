// Stand-in for the outside ads library's AdsHelper (com.fenvaro.promotion.ads.helper), which can't
// be had here. It loads and shows no ad: every "show" call answers false so the caller goes on.
package com.fenvaro.promotion.ads.helper

import android.app.Activity
import android.app.Application
import android.view.View
import android.widget.LinearLayout
import unnamed.AdCallback
import unnamed.AdsCallback

class AdsHelper private constructor(private val application: Application) {

    /** Whether ads are loaded: never. */
    fun e0(): Boolean = false

    /** Would start loading ads for the activity: nothing to load. */
    fun L(activity: Activity) {}

    /** Would show an interstitial: none is shown, so the callback is never called. */
    fun z0(activity: Activity, place: String, showLoading: Boolean): Boolean = false

    fun z0(activity: Activity, place: String, showLoading: Boolean, callback: AdCallback): Boolean = false

    fun z0(activity: Activity, place: String, showLoading: Boolean, callback: AdsCallback): Boolean = false

    /** Would show an exit/back ad: none. */
    fun A0(activity: Activity, place: String, showLoading: Boolean): Boolean = false

    /** Releases a banner container. */
    fun Q(layout: LinearLayout) {
        layout.removeAllViews()
    }

    /** Would put a banner into the view: none. */
    fun C(activity: Activity, view: View) {}

    companion object G {
        private var instance: AdsHelper? = null

        fun a(application: Application): AdsHelper =
            instance ?: AdsHelper(application).also { instance = it }
    }
}
