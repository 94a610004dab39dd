/*
 * Holds one ad slot's format, optional sizes and extra key-value pairs; sizes and extras default
 * to empty.
 */
package com.rennovia.core.signal

import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize

data class SignalRequest(
    val adSlot: String,
    val format: AdFormat,
    val sizes: List<AdSize> = emptyList(),
    /** Additional key-value pairs. */
    val extras: Map<String, String> = emptyMap(),
)
