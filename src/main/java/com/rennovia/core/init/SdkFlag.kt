/*
 * Maps flag strings to SdkFlag constants; each constant's value equals its name.
 */
package com.rennovia.core.init

/**
 * Flags for disabling specific SDK modules.
 */
enum class SdkFlag(val value: String) {
    NO_ADS("NO_ADS"),
    NO_PREBID("NO_PREBID"),
    NO_AMAZON("NO_AMAZON");

    companion object {
        fun fromString(value: String): SdkFlag? {
            // Matching is exact and case-sensitive, and an unknown string yields null.
            return entries.find { it.value == value }
        }
    }
}
