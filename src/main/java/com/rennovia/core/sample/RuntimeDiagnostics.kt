/*
 * Bundles core status, config source, flags, both ad switches and per-module statuses into one
 * data value; callers may omit only the flags and module statuses.
 */
package com.rennovia.core.sample

import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.init.SdkFlag

data class RuntimeDiagnostics(
    val coreStatus: CoreStatus,
    val configSource: ConfigSource,
    val flags: List<SdkFlag> = emptyList(),
    val personalizedAdsEnabled: Boolean,
    val adsEnabled: Boolean,
    val moduleStatuses: Map<ModuleId, ModuleStatus> = emptyMap(),
)
