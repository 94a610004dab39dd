package com.rennovia.core.init

/**
 * Status of individual SDK modules during initialization.
 */
sealed class ModuleStatus {
    data object Pending : ModuleStatus()
    data object Ready : ModuleStatus()
    /**
     * Both payloads default to null, so a failure or timeout can be reported without detail.
     */
    data class Failed(val reason: String? = null) : ModuleStatus()
    data class TimedOut(val timeoutMs: Long? = null) : ModuleStatus()
    data object Disabled : ModuleStatus()
}
