/*
 * Test doubles and helpers for Robolectric tests of the SDK. TestAdapter plays a module that bids
 * and renders banners. A test sets its init status, bid result and render result, and the adapter
 * records the config section, bid requests and render request it is given. Banner creation returns
 * the shared TestHandle unless the render lambda supplies a result. TestHandle logs every call as
 * a string in calls, so tests can assert order, and its load() fires onAdLoaded. initialize runs
 * the SDK's initialize blocking with the application context, and awaitMain drives the main looper
 * until a condition holds.
 */
package com.rennovia.core.testing

import android.content.Context
import android.os.Looper
import android.view.View
import com.rennovia.core.Rennovia
import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.InitPriority
import com.rennovia.core.adapters.ModuleHealth
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An adapter as an app hands one in: it bids, and renders banners through [handle]. */
class TestAdapter(
    id: String,
    override val priority: InitPriority = InitPriority.Optional,
    /** What initialize reports; null: it never answers. */
    private val initStatus: ModuleStatus? = ModuleStatus.Ready,
    var bid: Result<BidPayload> = Result.success(BidPayload(targeting = mapOf("hb_$id" to "1"))),
    var render: () -> Result<RenderHandle>? = { null },
) : BiddingAdapter, RenderingAdapter {
    // The default bid's targeting key is built from the same raw string, so id "a" gives
    // ModuleId("a") and targeting hb_a = "1".
    override val id = ModuleId(id)
    // Stays null until initialize runs, so a test can tell whether the SDK initialized this module
    // and with which section.
    var adapterConfig: Map<String, Any?>? = null
    // Each fetchBid appends, so repeated auctions show as extra entries in call order.
    val bidRequests = mutableListOf<AdapterBidRequest>()
    // Holds only the latest banner request; each createBannerHandle overwrites it.
    var renderRequest: RenderRequest? = null
    // One handle per adapter, returned by every banner creation whose render lambda gives null, so
    // repeated creations share it and its calls log.
    val handle = TestHandle()

    override fun initialize(
        context: Context,
        config: CoreConfig,
        adapterConfig: Map<String, Any?>,
        callback: (ModuleStatus) -> Unit,
    ) {
        this.adapterConfig = adapterConfig
        // With initStatus null the callback is never invoked, so the SDK gets no answer from this
        // module.
        initStatus?.let(callback)
    }

    override fun shutdown() = Unit
    override fun healthReport() = ModuleHealth(isHealthy = true)
    override fun isRequiredForAds() = true

    override suspend fun fetchBid(request: AdapterBidRequest): Result<BidPayload> {
        bidRequests += request
        // Returns the current value of the var, so a test can change the outcome between auctions.
        return bid
    }

    override fun createBannerHandle(request: RenderRequest, bidPayload: BidPayload?): Result<RenderHandle> {
        renderRequest = request
        // render runs on every call: null falls back to success(handle), and any non-null Result,
        // failure included, is returned as is. bidPayload is not used.
        return render() ?: Result.success(handle)
    }

    // Interstitial and rewarded creation both fail, so only banners render through this adapter.
    override fun createInterstitialHandle(request: RenderRequest): Result<RenderHandle> =
        Result.failure(UnsupportedOperationException())

    override fun createRewardedHandle(request: RenderRequest): Result<RenderHandle> =
        Result.failure(UnsupportedOperationException())
}

/** A banner handle that records what reaches it and reports loaded on load(). */
class TestHandle : RenderHandle {
    /**
     * Lazy, so the View is built on first access from Robolectric's application, which exists only
     * inside a Robolectric test.
     */
    override val view: View by lazy { View(RuntimeEnvironment.getApplication()) }
    /**
     * Entries use Kotlin's toString of the arguments, e.g. "targeting {pos=top}" or "append {k=v}
     * true".
     */
    val calls = mutableListOf<String>()
    var payload: BidPayload? = null

    override fun load() {
        calls += "load"
        // Fires synchronously inside load on the calling thread. Nothing happens if no listener is
        // set.
        onAdLoaded?.invoke()
    }

    override fun pause() { calls += "pause" }
    override fun resume() { calls += "resume" }
    override fun destroy() { calls += "destroy" }
    override fun setTargeting(targeting: Map<String, Any?>) { calls += "targeting $targeting" }
    override fun appendTargeting(targeting: Map<String, Any?>, overwriteValues: Boolean) {
        calls += "append $targeting $overwriteValues"
    }
    override fun setContentUrl(contentUrl: String) { calls += "contentUrl $contentUrl" }
    override fun setNeighboringContentUrls(neighboringContentUrls: List<String>) {
        calls += "neighbors $neighboringContentUrls"
    }
    override fun setBidPayload(bidPayload: BidPayload?) {
        // The log gets only the marker. The value, null included, is kept in payload.
        calls += "bidPayload"
        payload = bidPayload
    }

    /**
     * These listeners are assigned by the caller. Of them, this class only ever fires onAdLoaded.
     */
    override var onAdLoaded: (() -> Unit)? = null
    override var onAdFailedToLoad: ((RennoviaError) -> Unit)? = null
    override var onAdImpression: (() -> Unit)? = null
    override var onAdClicked: (() -> Unit)? = null
    override var onAdOpened: (() -> Unit)? = null
    override var onAdClosed: (() -> Unit)? = null
}

const val APP = "app-1"
val TEST_CONFIG = CoreConfig(appId = APP, publicApiKey = ConfigServerStub.KEY)

/** Initializes the SDK as the host app does, with the application context. */
fun initialize(vararg adapters: ModuleAdapter, config: CoreConfig = TEST_CONFIG) =
    runBlocking { Rennovia.initialize(RuntimeEnvironment.getApplication(), config, adapters.toList()) }

/** Idles the main looper until [done], as the host's main thread would run posted work. */
fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Checked after done() fails and before each idle, so a condition already true returns at
        // once even with timeout 0. Otherwise it throws IllegalStateException once the deadline
        // passes.
        check(System.currentTimeMillis() < end) { "timed out waiting on the main thread" }
        // Runs the tasks due on the main looper. Work posted from other threads during the sleep
        // is picked up on the next pass.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * False on a thread without a looper, since myLooper then returns null.
 */
fun onMainThread() = Looper.myLooper() == Looper.getMainLooper()

/** A phone config with three banner slots, one interstitial, targeting and adapter sections. */
val PHONE_CONFIG = """
{"data": {
  "targetingMap": {"site": "news", "tags": ["a", "b"]},
  "ads": {"display": {
    "banner": [
      {"slot": "top", "adUnitId": "/1/top", "configId": "cfg-top", "validAdSizes": [{"width": 320, "height": 50}],
       "targetingMap": {"pos": "top"}, "refreshTimeSeconds": 30},
      {"slot": "bottom", "adUnitId": "/1/bottom", "width": 300, "height": 250},
      {"slot": "nosize", "adUnitId": "/1/nosize"}
    ],
    "interstitial": [{"slot": "inter", "adUnitId": "/1/inter"}]
  }},
  "prebid": {"storedRequestId": "sr-1", "host": "https://pbs.example", "prebidBidding": true, "timeout": 1500},
  "amazon": {"appID": "amz-1", "amazonBidding": true}
}}
"""
