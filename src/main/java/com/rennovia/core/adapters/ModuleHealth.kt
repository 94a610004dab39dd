/*
 * Health snapshot from an adapter; details defaults to an empty map.
 */
package com.rennovia.core.adapters

data class ModuleHealth(
    val isHealthy: Boolean,
    val details: Map<String, String> = emptyMap()
)
