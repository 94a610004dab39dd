/*
 * Contract for loading a full config snapshot or refreshing only the flags; failures come back
 * inside Result.
 */
package com.rennovia.core.config

import android.content.Context
import com.rennovia.core.init.SdkFlag

interface ConfigPipeline {

    suspend fun load(context: Context, config: CoreConfig): Result<ConfigPipelineSnapshot>

    suspend fun refreshFlags(
        context: Context,
        config: CoreConfig,
    ): Result<List<SdkFlag>>
}
