/*
 * The activity implements these; the parts call it for gifts, ad permission and marquee settings.
 */
package unnamed

/**
 * The activity side of the gift list, ad and edge-light parts.
 */
interface EqualizerCallback {
    fun onGiftsLoaded(gifts: ArrayList<GiftItem>): Boolean

    fun isAdsAllowed(): Boolean

    fun getMarqueeConfig(): MarqueeConfig
}
