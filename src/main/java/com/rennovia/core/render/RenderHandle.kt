/*
 * Declares the lower-level renderer that BannerAdImpl forwards to. It mirrors BannerAd and adds
 * setBidPayload; both it and setNeighboringContentUrls default to doing nothing, so
 * implementations without bids or neighbour URLs need not override them.
 */
package com.rennovia.core.render

import android.view.View
import com.rennovia.core.RennoviaError
import com.rennovia.core.request.BidPayload

interface RenderHandle {
    val view: View

    fun load()
    fun pause()
    fun resume()
    fun destroy()
    fun setTargeting(targeting: Map<String, Any?>)
    fun appendTargeting(targeting: Map<String, Any?>, overwriteValues: Boolean = false)
    fun setContentUrl(contentUrl: String)
    fun setNeighboringContentUrls(neighboringContentUrls: List<String>) = Unit
    /**
     * BannerAdImpl calls this just before load() when a bid provider is set, passing null after a
     * failed fetch.
     */
    fun setBidPayload(bidPayload: BidPayload?) = Unit

    var onAdLoaded: (() -> Unit)?
    var onAdFailedToLoad: ((RennoviaError) -> Unit)?
    var onAdImpression: (() -> Unit)?
    var onAdClicked: (() -> Unit)?
    var onAdOpened: (() -> Unit)?
    var onAdClosed: (() -> Unit)?
}
