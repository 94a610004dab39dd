/*
 * Wraps a RenderHandle as a BannerAd, passing lifecycle, targeting and URL calls straight through.
 * load() first checks the ads-enabled flag, then either loads at once or, when a bid provider is
 * given, fetches a bid on an IO coroutine and returns through dispatchOnMain to set the payload
 * and load. Callback setters store wrappers on the handle, so every handle event reaches the
 * caller through dispatchOnMain. destroy() cancels the coroutine scope before destroying the
 * handle, which stops any queued load.
 */
package com.rennovia.core.render

import android.view.View
import com.rennovia.core.RennoviaError
import com.rennovia.core.internal.dispatchOnMain
import com.rennovia.core.request.BidPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class BannerAdImpl(
    private val handle: RenderHandle,
    private val implicitBidProvider: (suspend () -> Result<BidPayload>)? = null,
    private val adsEnabledProvider: (() -> Boolean)? = null,
) : BannerAd {
    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope for later loads; the scope
     * lives until destroy() and is never restarted.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val view: View
        get() = handle.view

    override fun load() {
        // A null provider counts as enabled, since null?.invoke() gives null, not false.
        if (adsEnabledProvider?.invoke() == false) {
            // This goes through the handle's callback, which is the dispatchOnMain wrapper when
            // set through this class; nothing is loaded.
            handle.onAdFailedToLoad?.invoke(RennoviaError.AdsDisabled)
            return
        }

        val provider = implicitBidProvider
        if (provider == null) {
            handle.load()
            return
        }

        // Fetch a bid first; a failed fetch still loads, just without a bid payload.
        scope.launch {
            val result = provider()
            dispatchOnMain {
                // A destroy() that came while this block was queued ends it here.
                if (!scope.isActive) return@dispatchOnMain
                val exception = result.exceptionOrNull()
                if (exception == null) {
                    handle.setBidPayload(result.getOrNull())
                } else {
                    // The fetch error is dropped here; callers only see a load with no payload.
                    handle.setBidPayload(null)
                }
                handle.load()
            }
        }
    }

    override fun pause() {
        handle.pause()
    }

    override fun resume() {
        handle.resume()
    }

    override fun destroy() {
        // Cancelling first makes the isActive check in a queued block fail, so the handle is not
        // loaded after it is destroyed.
        scope.cancel()
        handle.destroy()
    }

    override fun setTargeting(targeting: Map<String, Any?>) {
        handle.setTargeting(targeting)
    }

    override fun appendTargeting(targeting: Map<String, Any?>, overwriteValues: Boolean) {
        handle.appendTargeting(targeting, overwriteValues)
    }

    override fun setContentUrl(contentUrl: String) {
        handle.setContentUrl(contentUrl)
    }

    override fun setNeighboringContentUrls(neighboringContentUrls: List<String>) {
        handle.setNeighboringContentUrls(neighboringContentUrls)
    }

    override var onAdLoaded: (() -> Unit)?
        get() = handle.onAdLoaded
        set(value) {
            handle.onAdLoaded = value?.let { callback -> { dispatchOnMain(callback) } }
        }

    override var onAdFailedToLoad: ((RennoviaError) -> Unit)?
        get() = handle.onAdFailedToLoad
        set(value) {
            // The error is captured and handed to the callback inside the dispatched block.
            handle.onAdFailedToLoad = value?.let { callback -> { error: RennoviaError -> dispatchOnMain { callback(error) } } }
        }

    override var onAdImpression: (() -> Unit)?
        get() = handle.onAdImpression
        set(value) {
            handle.onAdImpression = value?.let { callback -> { dispatchOnMain(callback) } }
        }

    override var onAdClicked: (() -> Unit)?
        get() = handle.onAdClicked
        set(value) {
            handle.onAdClicked = value?.let { callback -> { dispatchOnMain(callback) } }
        }

    override var onAdOpened: (() -> Unit)?
        get() = handle.onAdOpened
        set(value) {
            handle.onAdOpened = value?.let { callback -> { dispatchOnMain(callback) } }
        }

    override var onAdClosed: (() -> Unit)?
        get() = handle.onAdClosed
        set(value) {
            handle.onAdClosed = value?.let { callback -> { dispatchOnMain(callback) } }
        }
}
