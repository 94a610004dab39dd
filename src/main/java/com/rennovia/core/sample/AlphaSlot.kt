/*
 * Holds one ad slot name, its unit ID and sizes, defaulting to none.
 */
package com.rennovia.core.sample

import com.rennovia.core.request.AdSize

data class AlphaSlot(
    val adSlot: String,
    val adUnitId: String,
    val sizes: List<AdSize> = emptyList(),
)
