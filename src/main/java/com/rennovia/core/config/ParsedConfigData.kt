package com.rennovia.core.config

/**
 * Internal, so usable within this module; adapterConfigs values are nested maps whose entries
 * may be null.
 */
internal data class ParsedConfigData(
    val configData: ConfigData,
    val adapterConfigs: Map<String, Map<String, Any?>>
)
