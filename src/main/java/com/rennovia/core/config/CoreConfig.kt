/*
 * Caller-supplied SDK settings; the adapter timeout is a Long and the network timeout an Int, both
 * in milliseconds.
 */
package com.rennovia.core.config

data class CoreConfig(
    val appId: String? = null,
    val publicApiKey: String? = null,
    val adapterTimeoutMs: Long = 5_000L,
    val networkTimeoutMs: Int = 10_000,
    val testDeviceId: String? = null,
    val personalizedAds: Boolean = true,
    val publisherProvidedId: String? = null,
)
