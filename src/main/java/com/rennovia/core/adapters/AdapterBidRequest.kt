/*
 * Carries one ad slot's inputs to a bidding adapter; the targeting and extras maps default to
 * empty, so callers may omit them.
 */
package com.rennovia.core.adapters

import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize

data class AdapterBidRequest(
    val adSlot: String,
    val adUnitId: String,
    val configId: String?,
    val format: AdFormat,
    val sizes: List<AdSize>,
    val slotTargeting: Map<String, Any?> = emptyMap(),
    val globalTargeting: Map<String, Any?> = emptyMap(),
    val extras: Map<String, String> = emptyMap()
)
