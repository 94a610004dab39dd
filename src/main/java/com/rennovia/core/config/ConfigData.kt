/*
 * Slot settings keyed by ad format, then by slot name, plus global targeting values.
 */
package com.rennovia.core.config

import com.rennovia.core.request.AdFormat

data class ConfigData(
    val slotsByFormat: Map<AdFormat, Map<String, SlotConfig>> = emptyMap(),
    val globalTargeting: Map<String, Any> = emptyMap(),
) {

    fun findSlot(adSlot: String, format: AdFormat): SlotConfig? {
        // Returns null if either the format or the slot name is missing.
        return slotsByFormat[format]?.get(adSlot)
    }
}
