/*
 * Tests the banner path. getBannerAd resolves a slot from the served phone config. load then
 * either asks the bidding adapters for an implicit bid or uses a payload the caller supplied,
 * passes a RenderRequest to the rendering adapter, and delivers onAdLoaded on the main thread.
 * TestAdapter records the bid requests, the render request and every handle call, so the
 * assertions can check exactly what the core sent and in what order. Each test initializes after
 * serveConfig has run. The last test swaps the flags and re-initializes without adapters to reach
 * the error cases.
 */
package com.rennovia.core

import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.awaitMain
import com.rennovia.core.testing.initialize
import com.rennovia.core.testing.onMainThread
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdTest {
    /**
     * With no directory given, each test instance gets a fresh temporary directory, which
     * serveConfig fills before every test.
     */
    @get:Rule val server = ConfigServerStub()

    /**
     * JUnit builds a new test instance per test, so each test gets its own adapter acting as both
     * bidder and renderer.
     */
    private val adapter = TestAdapter("prebid")

    // Each banner takes the next GPID of its ad unit, so only the first test creates "top" banners.

    @Before
    fun serveConfig() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
    }

    @Test
    fun loadPreparesTheImplicitBidThenLoadsTheAdaptersHandle() {
        initialize(adapter)
        // Publisher targeting is set before the banner exists. It reaches the render request as
        // publisherGlobalTargeting, kept apart from the config's own global targeting.
        Rennovia.setGlobalTargeting(mapOf("pub" to "1"))

        val banner = Rennovia.getBannerAd("top").getOrThrow()
        var loadedOnMain: Boolean? = null
        // null means the callback has not run yet. Once it runs, the value records whether it ran
        // on the main thread.
        banner.onAdLoaded = { loadedOnMain = onMainThread() }
        banner.load()
        awaitMain { loadedOnMain != null }

        // The ad unit, the 320x50 size, the 30-second refresh, the slot targeting and the config
        // targeting all come from the served config's "top" slot.
        assertEquals(
            RenderRequest(
                adSlot = "top", adUnitId = "/1/top", format = AdFormat.Banner, sizes = listOf(AdSize(320, 50)),
                configGlobalTargeting = mapOf("site" to "news", "tags" to listOf("a", "b")),
                slotTargeting = mapOf("pos" to "top"), publisherGlobalTargeting = mapOf("pub" to "1"), refreshSeconds = 30,
            ),
            adapter.renderRequest,
        )
        assertTrue(loadedOnMain!!)
        // The implicit bid carries the GPID: the ad unit id plus "_0", because this is the first
        // "top" banner. PrepareBidTest uses "/1/top_1" for a later one.
        assertEquals(mapOf("gpid" to "/1/top_0"), adapter.bidRequests.single().extras)
        // The handle holds the adapter's own bid payload, showing that the implicit bid was handed
        // to the handle as part of the load.
        assertEquals(mapOf("hb_prebid" to "1"), adapter.handle.payload?.targeting)

        banner.pause()
        banner.resume()
        banner.setTargeting(mapOf("a" to "1"))
        banner.appendTargeting(mapOf("b" to "2"), overwriteValues = true)
        banner.setContentUrl("https://news.example/1")
        banner.setNeighboringContentUrls(listOf("https://news.example/2"))
        banner.destroy()
        // bidPayload comes before load, and each banner call after that is forwarded to the handle
        // once, in the order it was made.
        assertEquals(
            listOf(
                "bidPayload", "load", "pause", "resume", "targeting {a=1}", "append {b=2} true",
                "contentUrl https://news.example/1", "neighbors [https://news.example/2]", "destroy",
            ),
            adapter.handle.calls,
        )
    }

    @Test
    fun aFailedImplicitBidStillLoadsWithoutAPayload() {
        initialize(adapter)
        // The payload is pre-filled so that the later assertNull proves a failed bid cleared it,
        // rather than leaving it untouched.
        adapter.handle.payload = adapter.bid.getOrThrow()
        // Only the bid fails; the rendering side still works, and load must go ahead without a
        // payload.
        adapter.bid = Result.failure(IOException("no fill"))
        val banner = Rennovia.getBannerAd("bottom").getOrThrow()
        var loaded = false
        banner.onAdLoaded = { loaded = true }

        banner.load()

        awaitMain { loaded }
        assertNull(adapter.handle.payload)
    }

    @Test
    fun aCallersPayloadGoesToTheAdapterAndLoadAsksForNoBid() {
        initialize(adapter)
        // A payload supplied at creation goes straight into the render request as bidTargeting.
        val banner = Rennovia.getBannerAd("bottom", BidPayload(targeting = mapOf("hb_pb" to "2.00"))).getOrThrow()

        // The assertions follow load with no wait, so with a caller's payload the handle is loaded
        // within this call and no adapter is asked to bid.
        banner.load()

        assertEquals(mapOf("hb_pb" to "2.00"), adapter.renderRequest?.bidTargeting)
        assertEquals(listOf("load"), adapter.handle.calls)
        assertTrue(adapter.bidRequests.isEmpty())
    }

    @Test
    fun adsDisabledMissingSlotOrAdapterAndAdapterErrors() {
        initialize(adapter)
        // This banner is created while ads are still on and is loaded after NO_ADS, to show that
        // the flag also stops existing banners.
        val banner = Rennovia.getBannerAd("bottom").getOrThrow()
        assertEquals(RennoviaError.AdSlotNotFound("nope"), Rennovia.getBannerAd("nope").exceptionOrNull())

        // A throwing render lambda makes getBannerAd fail with RenderCreationFailed, which carries
        // the adapter id as source and the exception message as reason.
        adapter.render = { throw IllegalStateException("no view") }
        val failed = Rennovia.getBannerAd("bottom").exceptionOrNull() as RennoviaError.RenderCreationFailed
        assertEquals("prebid" to "no view", failed.source to failed.reason)

        // The flags file changes on the server and refreshFlags applies it without
        // re-initializing.
        server.serveFlags(APP, "NO_ADS")
        runBlocking { Rennovia.refreshFlags() }
        var error: RennoviaError? = null
        banner.onAdFailedToLoad = { error = it }
        // The banner created earlier fails its load with AdsDisabled through onAdFailedToLoad, and
        // new banners are refused with the same error.
        banner.load()
        awaitMain { error != null }
        assertEquals(RennoviaError.AdsDisabled, error)
        assertEquals(RennoviaError.AdsDisabled, Rennovia.getBannerAd("bottom").exceptionOrNull())

        // The flags are cleared, then initialize runs with no adapters, so the config loads but no
        // rendering adapter exists.
        server.serveFlags(APP)
        initialize()
        assertEquals(RennoviaError.NoRenderingAdapter, Rennovia.getBannerAd("bottom").exceptionOrNull())
    }
}
