/*
 * Defines the public banner ad contract: a view to place in layouts, lifecycle and load calls,
 * targeting and content URL setters, and nullable event callback properties.
 */
package com.rennovia.core.render

import android.view.View
import com.rennovia.core.RennoviaError

interface BannerAd {
    val view: View

    fun load()
    fun pause()
    fun resume()
    fun destroy()
    fun setTargeting(targeting: Map<String, Any?>)
    fun appendTargeting(targeting: Map<String, Any?>, overwriteValues: Boolean = false)
    fun setContentUrl(contentUrl: String)
    fun setNeighboringContentUrls(neighboringContentUrls: List<String>)

    /**
     * Each callback is optional, and a null value means nobody is told of that event.
     */
    var onAdLoaded: (() -> Unit)?
    var onAdFailedToLoad: ((RennoviaError) -> Unit)?
    var onAdImpression: (() -> Unit)?
    var onAdClicked: (() -> Unit)?
    var onAdOpened: (() -> Unit)?
    var onAdClosed: (() -> Unit)?
}
