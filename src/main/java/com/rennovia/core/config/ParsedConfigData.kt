package com.rennovia.core.config

/**
 * Private, so only usable within this file; adapterConfigs values are nested maps whose entries
 * may be null.
 */
private data class ParsedConfigData(
    val configData: ConfigData,
    val adapterConfigs: Map<String, Map<String, Any?>>
)
