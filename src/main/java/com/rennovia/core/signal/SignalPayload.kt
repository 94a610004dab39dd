package com.rennovia.core.signal

/**
 * Equality and hashCode compare both the values map and raw, which defaults to null.
 */
data class SignalPayload(
    /** Signal key-value pairs. */
    val values: Map<String, String>,
    /** Optional raw string. */
    val raw: String? = null,
)
