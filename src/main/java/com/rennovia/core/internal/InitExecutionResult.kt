package com.rennovia.core.internal

import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.ConfigPipelineSnapshot
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.init.SdkFlag

/**
 * Internal bundle returned by the initialization pipeline.
 */
internal data class InitExecutionResult(
    val report: InitializationReport,
    val renderingAdapters: List<RenderingAdapter>,
    val biddingAdapters: List<BiddingAdapter>,
    val flags: List<SdkFlag> = emptyList(),
    val configSnapshot: ConfigPipelineSnapshot? = null
)
