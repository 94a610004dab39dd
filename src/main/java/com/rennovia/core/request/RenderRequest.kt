package com.rennovia.core.request

/**
 * Normalized render request.
 */
public data class RenderRequest(
    val adSlot: String,
    val adUnitId: String,
    val format: AdFormat,
    val sizes: List<AdSize> = emptyList(),

    val configGlobalTargeting: Map<String, Any> = emptyMap(),
    val slotTargeting: Map<String, Any> = emptyMap(),
    val publisherGlobalTargeting: Map<String, Any> = emptyMap(),
    val bidTargeting: Map<String, Any?> = emptyMap(),

    val personalizedAds: Boolean = true,
    val publisherProvidedId: String? = null,

    val contentUrl: String? = null,
    val neighboringContentUrls: List<String> = emptyList(),

    /**
     * Slot-level refresh interval (seconds).
     */
    val refreshSeconds: Int? = null
)
