/*
 * Immutable result of one pipeline load; every field except source and app id has an empty
 * default, so a snapshot can be built without them.
 */
package com.rennovia.core.config

import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.SdkFlag

data class ConfigPipelineSnapshot(
    val configSource: ConfigSource,
    val appId: String,
    val configData: ConfigData = ConfigData(),
    val flags: List<SdkFlag> = emptyList(),
    val flagsError: String? = null,
    val adapterConfigs: Map<String, Map<String, Any?>> = emptyMap(),
)
