/*
 * Tests prepareBid. It resolves the slot from the config, asks each ready bidding adapter in turn,
 * merges their targeting, and records which adapters succeeded or failed. Optional adapters are
 * asked before required ones, so a later adapter's value wins a shared key. A missing slot, a slot
 * without sizes, no bidding adapter, or every adapter failing each make the call fail. A single
 * failure still yields a payload. With personalized ads off, no adapter is asked and an empty
 * payload comes back with a reason.
 */
package com.rennovia.core

import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.InitPriority
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidPayloadSource
import com.rennovia.core.request.BidRequest
import com.rennovia.core.request.RenderRequest
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TEST_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.awaitMain
import com.rennovia.core.testing.initialize
import com.rennovia.core.testing.onMainThread
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rennovia.continuations.BannerBidLambda

@RunWith(RobolectricTestRunner::class)
class PrepareBidTest {
    @get:Rule val server = ConfigServerStub()

    /**
     * prebid is Required, adds metadata "from", and shares the key "shared" with amazon under a
     * different value.
     */
    private val prebid = TestAdapter(
        "prebid",
        InitPriority.Required,
        bid = Result.success(BidPayload(targeting = mapOf("hb_pb" to "1.00", "shared" to "prebid"), metadata = mapOf("from" to "prebid"))),
    )
    /**
     * amazon is Optional, so it is asked before prebid.
     */
    private val amazon = TestAdapter("amazon", InitPriority.Optional, bid = Result.success(BidPayload(mapOf("amzn_b" to "x", "shared" to "amazon"))))

    /**
     * The helper blocks on the suspending slot form and returns its Result unchanged.
     */
    private fun prepareBid(slot: String) = runBlocking { Rennovia.prepareBid(slot, AdFormat.Banner) }

    @Before
    fun serveConfig() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
    }

    @Test
    fun asksTheReadyBiddingAdaptersInOrderAndMergesTheirPayloads() {
        initialize(prebid, amazon)

        // The BidRequest form carries extras, which reach every adapter unchanged.
        val payload = runBlocking { Rennovia.prepareBid(BidRequest("top", AdFormat.Banner, extras = mapOf("k" to "v"))) }.getOrThrow()

        // The optional adapter is asked first, so the required one's value wins a shared key.
        assertEquals(mapOf("amzn_b" to "x", "shared" to "prebid", "hb_pb" to "1.00"), payload.targeting)
        // The successful sources are listed in the order the adapters were asked.
        assertEquals(BidPayloadSource(successful = listOf("amazon", "prebid")), payload.sources)
        assertEquals("prebid", payload.metadata["from"])
        // Both adapters get the same request, built from the config's "top" slot, including its
        // configId and the config's global targeting. No publisher targeting was set.
        val expected = AdapterBidRequest(
            adSlot = "top", adUnitId = "/1/top", configId = "cfg-top", format = AdFormat.Banner,
            sizes = listOf(AdSize(320, 50)), slotTargeting = mapOf("pos" to "top"),
            globalTargeting = mapOf("site" to "news", "tags" to listOf("a", "b")), extras = mapOf("k" to "v"),
        )
        assertEquals(listOf(expected), prebid.bidRequests)
        assertEquals(listOf(expected), amazon.bidRequests)
    }

    @Test
    fun slotSizeAdapterAndFailureRules() {
        initialize(prebid, amazon)
        assertEquals(RennoviaError.AdSlotNotFound("nope"), prepareBid("nope").exceptionOrNull())
        assertTrue(prepareBid("nosize").exceptionOrNull() is RennoviaError.InvalidConfiguration)
        // prebid's last recorded request carries the 300x250 size of "bottom" from the config.
        assertEquals(listOf(AdSize(300, 250)), prepareBid("bottom").let { prebid.bidRequests.last().sizes })

        amazon.bid = Result.failure(IOException("down"))
        // With only amazon failing, the call still succeeds, and the sources list prebid as
        // successful and amazon as failed.
        assertEquals(BidPayloadSource(listOf("prebid"), listOf("amazon")), prepareBid("top").getOrThrow().sources)

        prebid.bid = Result.failure(RennoviaError.NetworkError(503, "busy"))
        // With both adapters failing, the call fails. The error names amazon and its message
        // "down".
        assertEquals(RennoviaError.BiddingFailed("amazon", "down"), prepareBid("top").exceptionOrNull())

        // Re-initializing with no adapters leaves nothing to bid.
        initialize()
        assertEquals(RennoviaError.NoBiddingAdapter, prepareBid("top").exceptionOrNull())
    }

    @Test
    fun theBannerBidLambdaBidsForTheRenderRequestsSlot() {
        initialize(prebid)
        // The request is built by hand rather than through getBannerAd.
        val request = RenderRequest(adSlot = "top", adUnitId = "/1/top", format = AdFormat.Banner, sizes = listOf(AdSize(320, 50)))

        // The lambda gets the app id, the request and the GPID "/1/top_1", and it bids for the
        // request's adSlot.
        runBlocking { BannerBidLambda(APP, request, "/1/top_1")() }.getOrThrow()

        assertEquals("top", prebid.bidRequests.single().adSlot)
    }

    @Test
    fun withoutPersonalizedAdsNoAdapterIsAsked() {
        initialize(prebid, config = TEST_CONFIG.copy(personalizedAds = false))

        val payload = prepareBid("top").getOrThrow()

        // The payload has empty targeting and explains itself through metadata["reason"].
        assertEquals(emptyMap<String, Any?>(), payload.targeting)
        assertEquals("personalized_ads_disabled", payload.metadata["reason"])
        assertTrue(prebid.bidRequests.isEmpty())
    }

    @Test
    fun theCallbackFormDeliversOnTheMainThread() {
        initialize(prebid)
        var result: Result<BidPayload>? = null
        var onMain = false

        // The callback form returns at once and hands over the Result later.
        Rennovia.prepareBid("top", AdFormat.Banner) {
            onMain = onMainThread()
            result = it
        }

        awaitMain { result != null }
        assertEquals("1.00", result!!.getOrThrow().targeting["hb_pb"])
        assertTrue(onMain)
    }
}
