/*
 * Loads a configuration snapshot, switches adapters off by flag, then starts every remaining
 * adapter at once on the IO dispatcher, each with its own timeout, and gathers one status per
 * adapter into a report. The steps run in a fixed order: the status map is first seeded with
 * Pending, then flag errors and Disabled entries are written, and the finished results overwrite
 * the rest. Adapters that end Ready are returned, split into rendering and bidding lists, along
 * with the snapshot.
 */
package com.rennovia.core.internal

import android.content.Context
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.init.SdkFlag
import app.config.ConfigPipeline
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class ModuleInitializer(
    private val configPipeline: ConfigPipeline
) {
    suspend fun initialize(
        context: Context,
        config: CoreConfig,
        adapters: List<ModuleAdapter>
    ): InitResult {
        // Errors thrown by loadConfig become a failed Result, so a thrown error and a returned
        // failure take the same path. Cancellation is rethrown so that the caller can still
        // cancel.
        val loaded = try {
            configPipeline.loadConfig(context.applicationContext, config)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        if (loaded.isFailure) {
            // The report has no module entries here, so its core status is NotStarted when there
            // are no adapters and Failed otherwise.
            return InitResult(
                report = buildReport(
                    statuses = emptyMap(),
                    registeredModuleCount = adapters.size,
                    configSource = ConfigSource.None
                ),
                rendering = emptyList(),
                bidding = emptyList()
            )
        }
        val snapshot = loaded.getOrThrow()

        // Only the prebid and amazon ids can be switched off by a flag; every other adapter stays
        // enabled.
        val enabledAdapters = adapters.filter { adapter ->
            when (adapter.id.value) {
                KnownAdapterIds.PREBID -> !snapshot.flags.contains(SdkFlag.NO_PREBID)
                KnownAdapterIds.AMAZON -> !snapshot.flags.contains(SdkFlag.NO_AMAZON)
                else -> true
            }
        }

        // The linked map keeps the report in registration order. Adapters that share an id
        // collapse into one entry.
        val statusMap = adapters.associateTo(linkedMapOf<ModuleId, ModuleStatus>()) {
            it.id to ModuleStatus.Pending
        }
        // A non-blank flags error is filed under the id "core-flags". If any adapter ends Ready,
        // this entry makes the core status Degraded.
        snapshot.flagsError?.takeIf { it.isNotBlank() }?.let { error ->
            statusMap[ModuleId("core-flags")] = ModuleStatus.Failed(error)
        }
        adapters.filterNot { it in enabledAdapters }.forEach { adapter ->
            statusMap[adapter.id] = ModuleStatus.Disabled
        }

        // With every adapter disabled, the report has no Ready or Pending entries, so its core
        // status is Failed.
        if (enabledAdapters.isEmpty()) {
            return InitResult(
                report = buildReport(statusMap, adapters.size, snapshot.configSource),
                rendering = emptyList(),
                bidding = emptyList(),
                flags = snapshot.flags,
                snapshot = snapshot
            )
        }

        // Each adapter gets at least one second to initialize.
        val timeout = maxOf(1_000L, config.adapterTimeoutMs)
        // Every async is started before any await, so the adapters run side by side. The total
        // wait is bounded by the slowest adapter, not by the sum of all of them.
        val resolvedStatuses = withContext(Dispatchers.IO) {
            val enabledStatuses = enabledAdapters.associateWith { adapter ->
                async {
                    val adapterConfig = snapshot.adapterConfigs[adapter.id.value].orEmpty()
                    runAdapterInitialization(
                        adapter = adapter,
                        applicationContext = context.applicationContext,
                        coreConfig = config,
                        adapterConfig = adapterConfig,
                        timeoutMs = timeout
                    )
                }
            }
            enabledStatuses.mapValues { (_, deferred) -> deferred.await() }
        }

        resolvedStatuses.forEach { (adapter, status) -> statusMap[adapter.id] = status }

        // An adapter that implements both RenderingAdapter and BiddingAdapter appears in both
        // lists.
        val ready = enabledAdapters.filter { resolvedStatuses[it] is ModuleStatus.Ready }
        return InitResult(
            report = buildReport(statusMap, adapters.size, snapshot.configSource),
            rendering = ready.filterIsInstance<RenderingAdapter>(),
            bidding = ready.filterIsInstance<BiddingAdapter>(),
            flags = snapshot.flags,
            snapshot = snapshot
        )
    }

    /**
     * With adapterTimeoutMs at 200, timeoutMs is 1000, and an adapter that has not finished by
     * then yields TimedOut(1000).
     */
    private suspend fun runAdapterInitialization(
        adapter: ModuleAdapter,
        applicationContext: Context,
        coreConfig: CoreConfig,
        adapterConfig: Map<String, Any?>,
        timeoutMs: Long
    ): ModuleStatus =
        withTimeoutOrNull(timeoutMs) {
            // If the adapter never calls back, the timeout cancels this wait and the adapter is
            // reported as TimedOut.
            // AdapterInitializer reports a synchronous throw as Failed for this adapter alone.
            AdapterInitializer(adapter, applicationContext, coreConfig, adapterConfig).initialize()
        } ?: ModuleStatus.TimedOut(timeoutMs)

    private fun buildReport(
        statuses: Map<ModuleId, ModuleStatus>,
        registeredModuleCount: Int,
        configSource: ConfigSource
    ): InitializationReport {
        // The branch order matters: Degraded is tested before Ready. Ready plus Disabled gives
        // Ready, Pending alone gives Initializing, and Disabled alone gives Failed.
        val coreStatus = when {
            registeredModuleCount == 0 -> CoreStatus.NotStarted
            statuses.values.any { it is ModuleStatus.Ready } &&
                statuses.values.any { it is ModuleStatus.Failed || it is ModuleStatus.TimedOut } -> CoreStatus.Degraded
            statuses.values.any { it is ModuleStatus.Ready } -> CoreStatus.Ready
            statuses.values.any { it is ModuleStatus.Pending } -> CoreStatus.Initializing
            else -> CoreStatus.Failed
        }
        // toMap copies the statuses, so later writes to the caller's map do not change the report.
        return InitializationReport(
            coreStatus = coreStatus,
            modules = statuses.toMap(),
            timestamp = System.currentTimeMillis(),
            configSource = configSource
        )
    }

    private companion object {
        object KnownAdapterIds {
            const val PREBID = "prebid"
            const val AMAZON = "amazon"
        }
    }
}
