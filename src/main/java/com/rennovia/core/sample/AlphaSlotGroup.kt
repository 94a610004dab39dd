/*
 * Pairs one AdFormat with its slots; an omitted slot list becomes empty.
 */
package com.rennovia.core.sample

import com.rennovia.core.request.AdFormat

data class AlphaSlotGroup(
    val format: AdFormat,
    val slots: List<AlphaSlot> = emptyList(),
)
