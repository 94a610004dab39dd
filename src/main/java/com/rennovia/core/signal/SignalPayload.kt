package com.rennovia.core.signal

/**
 * Equality and hashCode compare both the values map and raw, which defaults to null.
 */
data class SignalPayload(
    /** Signal-Schlüssel-Wert-Paare. */
    val values: Map<String, String>,
    /** Optionaler Roh-String. */
    val raw: String? = null,
)
