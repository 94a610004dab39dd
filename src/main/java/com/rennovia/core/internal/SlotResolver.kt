/*
 * Builds per-slot requests from a config pipeline snapshot: a banner RenderRequest for rendering
 * and an AdapterBidRequest for bidding, each returned as a Result. Both look the slot up by name
 * and format in the snapshot's config data, and fail with AdSlotNotFound when the snapshot, its
 * config data or the slot is absent. Missing banner sizes fail with InvalidConfiguration.
 */
package com.rennovia.core.internal

import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.config.ConfigPipelineSnapshot
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidRequest
import com.rennovia.core.request.RenderRequest

/**
 * Resolves slot configuration and request context using pipeline snapshot input.
 */
internal class SlotResolver {

    /**
     * Builds a render request from a pipeline snapshot.
     */
    fun resolveBannerRenderRequest(
        snapshot: ConfigPipelineSnapshot?,
        coreConfig: CoreConfig?,
        adSlot: String,
        bidPayload: BidPayload?
    ): Result<RenderRequest> {
        val configData = snapshot?.configData
            ?: return Result.failure(RennoviaError.AdSlotNotFound(adSlot))
        val slotConfig = configData.findSlot(adSlot, AdFormat.Banner)
            ?: return Result.failure(RennoviaError.AdSlotNotFound(adSlot))

        val sizes = slotConfig.sizes
        // Banner rendering needs at least one size from the slot config; unlike the bid path,
        // there are no request sizes to fall back on here.
        if (sizes.isEmpty()) {
            return Result.failure(
                RennoviaError.InvalidConfiguration("No banner sizes for slot $adSlot")
            )
        }

        // personalizedAds defaults to true when coreConfig is null, and contentUrl is kept only
        // when the metadata value is a String, so any other type yields null.
        return Result.success(
            RenderRequest(
                adSlot = adSlot,
                adUnitId = slotConfig.adUnitId,
                format = AdFormat.Banner,
                sizes = sizes,
                configGlobalTargeting = configData.globalTargeting,
                slotTargeting = slotConfig.targeting,
                bidTargeting = bidPayload?.targeting ?: emptyMap(),
                personalizedAds = coreConfig?.personalizedAds ?: true,
                publisherProvidedId = coreConfig?.publisherProvidedId,
                contentUrl = bidPayload?.metadata?.get(CONTENT_URL_KEY) as? String,
                neighboringContentUrls = resolveNeighboringContentUrls(bidPayload),
                refreshSeconds = slotConfig.refreshTimeSeconds
            )
        )
    }

    /**
     * Builds an adapter request from a pipeline snapshot and base request.
     */
    fun resolveAdapterBidRequest(
        snapshot: ConfigPipelineSnapshot?,
        request: BidRequest
    ): Result<AdapterBidRequest> {
        val configData = snapshot?.configData
            ?: return Result.failure(RennoviaError.AdSlotNotFound(request.adSlot))
        val slotConfig = configData.findSlot(request.adSlot, request.format)
            ?: return Result.failure(RennoviaError.AdSlotNotFound(request.adSlot))

        // Request sizes win when present: a request for [320x50] on a slot with [300x250] gives
        // [320x50], while an empty request list falls back to the slot's sizes.
        val resolvedSizes = if (request.sizes.isNotEmpty()) request.sizes else slotConfig.sizes
        // Only banners fail on empty sizes; other formats go through with an empty list.
        if (resolvedSizes.isEmpty() && request.format == AdFormat.Banner) {
            return Result.failure(
                RennoviaError.InvalidConfiguration("No banner sizes for slot ${request.adSlot}")
            )
        }

        return Result.success(
            AdapterBidRequest(
                adSlot = request.adSlot,
                adUnitId = slotConfig.adUnitId,
                configId = slotConfig.configId,
                format = request.format,
                sizes = resolvedSizes,
                slotTargeting = slotConfig.targeting,
                globalTargeting = configData.globalTargeting,
                extras = request.extras
            )
        )
    }

    private fun resolveNeighboringContentUrls(bidPayload: BidPayload?): List<String> {
        // A metadata value that is not a List gives an empty result; non-String elements are
        // dropped and the rest trimmed, so [" a ", 3, " "] becomes ["a"].
        val raw = bidPayload?.metadata?.get(NEIGHBORING_CONTENT_URLS_KEY) as? List<*> ?: return emptyList()
        return raw.filterIsInstance<String>().map { it.trim() }.filter { it.isNotBlank() }
    }

    companion object {
        private const val CONTENT_URL_KEY = "contentUrl"
        private const val NEIGHBORING_CONTENT_URLS_KEY = "neighboringContentUrls"
    }
}
