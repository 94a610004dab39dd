package com.rennovia.core.init

/**
 * Source of configuration used during initialization.
 */
enum class ConfigSource {
    Network,
    Cache,
    /**
     * None covers initialization that used neither network nor cached configuration.
     */
    None
}
