// Stand-in for the outside ads library's interstitial callback. No ad is shown, so it is never called.
package unnamed

interface AdCallback {
    fun onAdShown()
    fun onAdClosed()
}
