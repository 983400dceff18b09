// Stand-in for the outside ads library's interstitial callback (closed/failed form). No ad is shown,
// so it is never called.
package unnamed

interface AdsCallback {
    fun onAdClosed()
    fun onAdFailed()
}
