/*
 * Bundles the core status, per-module statuses keyed by ModuleId, a timestamp and the config
 * source.
 */
package com.rennovia.core.init

import com.rennovia.core.adapters.ModuleId

data class InitializationReport(
    val coreStatus: CoreStatus,
    val moduleStatuses: Map<ModuleId, ModuleStatus>,
    val timestampMs: Long,
    val configSource: ConfigSource
)
