/*
 * Runs the SDK end to end with one adapter of the app's own: it initializes, prints the init
 * report, the slot inventory and a prepared bid, then creates a banner for "home_banner" and waits
 * until the banner reports it loaded. DemoAdapter serves as both bidder and renderer. Its fetchBid
 * returns fixed targeting that echoes the ad unit, and its banner handle reports loaded as soon as
 * load is called. The banner's onAdLoaded is set before load, so the callback is already in place
 * when the load completes.
 */
package com.rennovia.example

import android.content.Context
import android.view.View
import com.rennovia.core.Rennovia
import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.InitPriority
import com.rennovia.core.adapters.ModuleHealth
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.awaitMain
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README example: an app that hands in one adapter and shows a banner. Robolectric is its
 * Android host; the config server stand-in serves the files under stubs/sample.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    /**
     * The rule starts the config server before the test and serves the committed stubs/sample
     * files, so initialize reads that sample config rather than an empty temporary directory.
     */
    @get:Rule val configServer = ConfigServerStub(File("stubs/sample"))

    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val config = CoreConfig(appId = "demo-app", publicApiKey = "demo-key")

        // The suspending initialize returns the report that is printed. DemoAdapter is the only
        // adapter passed in, so it alone bids for and renders every slot.
        println("report: " + Rennovia.initialize(context, config, listOf(DemoAdapter(context))))
        println("slots: " + Rennovia.alphaSlotInventory)
        println("bid: " + Rennovia.prepareBid("home_banner", AdFormat.Banner))

        // getOrThrow ends the example at once on an unknown slot or when ads are off, rather than
        // going on without a banner.
        val banner = Rennovia.getBannerAd("home_banner").getOrThrow()
        // The callback writes this flag and awaitMain polls it, so the test ends only once the
        // banner has reported loaded.
        var loaded = false
        banner.onAdLoaded = {
            println("banner: onAdLoaded")
            loaded = true
        }
        banner.load()
        awaitMain { loaded }
    }
}

/** The app's own adapter: bids a fixed price and renders a plain view. */
class DemoAdapter(private val context: Context) : BiddingAdapter, RenderingAdapter {
    /**
     * The id selects which section of the served config reaches initialize as adapterConfig, as
     * the printed "prebid section" line shows.
     */
    override val id = ModuleId("prebid")
    /**
     * PrepareBidTest shows that optional adapters are asked before required ones, so a required
     * adapter's value wins a shared targeting key. Here it is the only adapter, so nothing
     * competes.
     */
    override val priority = InitPriority.Required

    /**
     * The adapter reports Ready synchronously through the callback, after printing the config
     * section it was given.
     */
    override fun initialize(context: Context, config: CoreConfig, adapterConfig: Map<String, Any?>, callback: (ModuleStatus) -> Unit) {
        println("prebid section: $adapterConfig")
        callback(ModuleStatus.Ready)
    }

    override fun shutdown() = Unit
    override fun healthReport() = ModuleHealth(isHealthy = true)
    override fun isRequiredForAds() = true

    /**
     * The bid always succeeds, with price bucket "0.50" and hb_slot echoing the ad unit id, so the
     * printed bid shows which ad unit the SDK resolved for the slot.
     */
    override suspend fun fetchBid(request: AdapterBidRequest) =
        Result.success(BidPayload(targeting = mapOf("hb_pb" to "0.50", "hb_slot" to request.adUnitId)))

    /**
     * The bid payload is ignored. Each call builds a new handle whose view is a plain View on the
     * adapter's context.
     */
    override fun createBannerHandle(request: RenderRequest, bidPayload: BidPayload?): Result<RenderHandle> =
        Result.success(object : RenderHandle {
            override val view = View(context)
            // Load completes synchronously by invoking onAdLoaded. If that listener is still null
            // when load is called, the load reports nothing.
            override fun load() { onAdLoaded?.invoke() }
            override fun pause() = Unit
            override fun resume() = Unit
            override fun destroy() = Unit
            override fun setTargeting(targeting: Map<String, Any?>) = Unit
            override fun appendTargeting(targeting: Map<String, Any?>, overwriteValues: Boolean) = Unit
            override fun setContentUrl(contentUrl: String) = Unit
            // The listener fields start as null and are assigned by whoever holds the handle.
            override var onAdLoaded: (() -> Unit)? = null
            override var onAdFailedToLoad: ((RennoviaError) -> Unit)? = null
            override var onAdImpression: (() -> Unit)? = null
            override var onAdClicked: (() -> Unit)? = null
            override var onAdOpened: (() -> Unit)? = null
            override var onAdClosed: (() -> Unit)? = null
        })

    /**
     * Interstitial and rewarded creation return a failed Result rather than throwing, so callers
     * see the refusal as an error value.
     */
    override fun createInterstitialHandle(request: RenderRequest): Result<RenderHandle> =
        Result.failure(UnsupportedOperationException("banners only"))

    override fun createRewardedHandle(request: RenderRequest): Result<RenderHandle> =
        Result.failure(UnsupportedOperationException("banners only"))
}
