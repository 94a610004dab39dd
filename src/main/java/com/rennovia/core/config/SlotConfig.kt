package com.rennovia.core.config

import com.rennovia.core.request.AdSize

/**
 * Configuration for a specific ad slot/placement.
 */
data class SlotConfig(
    val slot: String,
    val adUnitId: String,
    val configId: String? = null,
    val sizes: List<AdSize> = emptyList(),
    val targeting: Map<String, Any> = emptyMap(),
    val refreshTimeSeconds: Int? = null
)
