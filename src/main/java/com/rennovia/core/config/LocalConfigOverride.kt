/*
 * Names the app asset that a local config override reads.
 */
package com.rennovia.core.config

data class LocalConfigOverride(val assetName: String)
