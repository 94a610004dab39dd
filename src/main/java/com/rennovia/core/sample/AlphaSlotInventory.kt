/*
 * Wraps the list of slot groups; constructing it without arguments yields no groups.
 */
package com.rennovia.core.sample

data class AlphaSlotInventory(
    val groups: List<AlphaSlotGroup> = emptyList(),
)
