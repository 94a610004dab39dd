package com.rennovia.core.config

internal const val LOCAL_CONFIG_ENABLED_METADATA_KEY = "com.rennovia.core.local_config_enabled"
internal const val LOCAL_CONFIG_ASSET_METADATA_KEY = "com.rennovia.core.local_config_asset"
/**
 * Default asset file name, alongside the metadata keys for enabling and naming the local config.
 */
internal const val DEFAULT_LOCAL_CONFIG_ASSET_NAME = "rennovia_local_config.json"
