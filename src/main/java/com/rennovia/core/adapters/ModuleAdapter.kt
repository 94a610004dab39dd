/*
 * Common contract for module adapters: initialize reports a ModuleStatus through a callback
 * instead of returning one, while health, requirement and priority are read directly.
 */
package com.rennovia.core.adapters

import android.content.Context
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus

interface ModuleAdapter {
    val id: ModuleId

    fun initialize(
        context: Context,
        config: CoreConfig,
        adapterConfig: Map<String, Any?>,
        callback: (ModuleStatus) -> Unit
    )

    fun shutdown()

    fun healthReport(): ModuleHealth

    fun isRequiredForAds(): Boolean

    val priority: InitPriority
}
