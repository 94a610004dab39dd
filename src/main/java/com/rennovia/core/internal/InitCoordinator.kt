/*
 * Runs SDK startup by loading configuration through the pipeline, choosing which adapters apply
 * under the loaded flags, initializing those adapters concurrently on the IO dispatcher with a
 * per-adapter timeout, and folding the outcomes into an initialization report. If the config load
 * fails, the method returns early with no module statuses. Otherwise every adapter starts as
 * Pending and is then overwritten, in order, by a flags error entry, Disabled markers and adapter
 * results. Only adapters that reached Ready are returned, split into rendering and bidding lists.
 */
package com.rennovia.core.internal

import android.content.Context
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.ConfigPipeline
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.init.SdkFlag
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

internal class InitCoordinator(
    private val configPipeline: ConfigPipeline,
) {
    suspend fun initialize(
        context: Context,
        config: CoreConfig,
        adapters: List<ModuleAdapter>,
    ): InitExecutionResult {
        // Exceptions thrown by load become a failed Result, but cancellation is rethrown so the
        // calling coroutine still stops when cancelled.
        val pipelineResult = runCatching {
            configPipeline.load(context.applicationContext, config)
        }.getOrElse {
            if (it is CancellationException) throw it
            Result.failure(it)
        }

        // With no config snapshot the report has no module statuses, so computeCoreStatus gives
        // NotStarted for zero adapters and otherwise Failed. For example, three adapters give
        // ready, failed and pending counts of 0, which yields Failed.
        val configSnapshot = pipelineResult.getOrElse {
            return InitExecutionResult(
                report = buildReport(
                    moduleStatuses = emptyMap(),
                    adapterCount = adapters.size,
                    configSource = ConfigSource.None,
                ),
                renderingAdapters = emptyList(),
                biddingAdapters = emptyList(),
            )
        }

        // The prebid and amazon adapters are dropped when their opt-out flag is set. Adapters with
        // any other id always apply.
        val applicableAdapters = adapters.filter { adapter ->
            when (adapter.id.value) {
                PREBID_ADAPTER_ID -> SdkFlag.NO_PREBID !in configSnapshot.flags
                AMAZON_ADAPTER_ID -> SdkFlag.NO_AMAZON !in configSnapshot.flags
                else -> true
            }
        }

        // The cast widens the map's value type so that Disabled, Failed and other statuses can be
        // stored later.
        val moduleStatuses = adapters.associate { adapter ->
            adapter.id to (ModuleStatus.Pending as ModuleStatus)
        }.toMutableMap()
        // A non-blank flags error is stored under a separate module id. It counts as failed, so
        // one Ready adapter plus a flags error gives Degraded.
        configSnapshot.flagsError?.takeIf { it.isNotBlank() }?.let { flagsError ->
            moduleStatuses[ModuleId(FLAGS_MODULE_ID)] = ModuleStatus.Failed(flagsError)
        }

        // Disabled falls into none of computeCoreStatus's tallies, so a disabled adapter affects
        // the core status only through adapterCount.
        adapters.filterNot(applicableAdapters::contains).forEach { adapter ->
            moduleStatuses[adapter.id] = ModuleStatus.Disabled
        }

        if (applicableAdapters.isNotEmpty()) {
            // The timeout is floored, so a configured 200 ms becomes 1000 ms.
            val adapterTimeoutMs = config.adapterTimeoutMs.coerceAtLeast(MIN_ADAPTER_TIMEOUT_MS)
            // associateWith starts every async before any await, so adapters run concurrently.
            // withContext returns only after all of them finish.
            val adapterStatuses = withContext(Dispatchers.IO) {
                applicableAdapters.associateWith { adapter ->
                    async {
                        runAdapterInitialization(
                            adapter = adapter,
                            context = context.applicationContext,
                            config = config,
                            adapterConfig = configSnapshot.adapterConfigs[adapter.id.value].orEmpty(),
                            timeoutMs = adapterTimeoutMs,
                        )
                    }
                }.mapValues { (_, deferred) -> deferred.await() }
            }

            adapterStatuses.forEach { (adapter, status) ->
                moduleStatuses[adapter.id] = status
            }

            // Adapters that timed out or failed are excluded from the returned lists but remain in
            // the report.
            val readyAdapters = applicableAdapters.filter { adapter ->
                adapterStatuses[adapter] is ModuleStatus.Ready
            }

            return InitExecutionResult(
                report = buildReport(
                    moduleStatuses = moduleStatuses,
                    adapterCount = adapters.size,
                    configSource = configSnapshot.configSource,
                ),
                renderingAdapters = readyAdapters.filterIsInstance<RenderingAdapter>(),
                biddingAdapters = readyAdapters.filterIsInstance<BiddingAdapter>(),
                flags = configSnapshot.flags,
                configSnapshot = configSnapshot,
            )
        }

        // This return is reached when every adapter is disabled or none were given. With all
        // disabled, ready and pending counts are 0, so the core status is Failed.
        return InitExecutionResult(
            report = buildReport(
                moduleStatuses = moduleStatuses,
                adapterCount = adapters.size,
                configSource = configSnapshot.configSource,
            ),
            renderingAdapters = emptyList(),
            biddingAdapters = emptyList(),
            flags = configSnapshot.flags,
            configSnapshot = configSnapshot,
        )
    }

    private suspend fun runAdapterInitialization(
        adapter: ModuleAdapter,
        context: Context,
        config: CoreConfig,
        adapterConfig: Map<String, Any?>,
        timeoutMs: Long,
    ): ModuleStatus {
        // A timeout yields null, which is reported as TimedOut carrying the effective timeout.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { continuation ->
                // Only the first reported status resumes the continuation.
                val resumed = AtomicBoolean(false)
                try {
                    // The callback may run later or more than once. The isActive check skips
                    // resuming once the timeout has cancelled the continuation.
                    adapter.initialize(context, config, adapterConfig) { status ->
                        if (resumed.compareAndSet(false, true) && continuation.isActive) {
                            continuation.resume(status)
                        }
                    }
                } catch (error: Throwable) {
                    // Cancellation thrown by the adapter propagates instead of being reported as a
                    // module failure.
                    if (error is CancellationException) {
                        throw error
                    }
                    // A synchronous throw becomes Failed, with a fallback message when the error
                    // has none, unless the callback already reported a status.
                    if (resumed.compareAndSet(false, true) && continuation.isActive) {
                        continuation.resume(
                            ModuleStatus.Failed(
                                error.message ?: "Adapter initialization threw",
                            ),
                        )
                    }
                }
            }
        } ?: ModuleStatus.TimedOut(timeoutMs)
    }

    private fun buildReport(
        moduleStatuses: Map<ModuleId, ModuleStatus>,
        adapterCount: Int,
        configSource: ConfigSource,
    ): InitializationReport =
        InitializationReport(
            coreStatus = computeCoreStatus(moduleStatuses, adapterCount),
            moduleStatuses = moduleStatuses.toMap(),
            timestampMs = System.currentTimeMillis(),
            configSource = configSource,
        )

    /**
     * The when branches apply in order. For example, 2 Ready and 1 TimedOut give Degraded, 0 Ready
     * and 1 Pending give Initializing, and 0 Ready with only Disabled give Failed.
     */
    private fun computeCoreStatus(
        moduleStatuses: Map<ModuleId, ModuleStatus>,
        adapterCount: Int,
    ): CoreStatus {
        // adapterCount includes disabled adapters, so NotStarted appears only when the adapter
        // list itself is empty.
        if (adapterCount == 0) {
            return CoreStatus.NotStarted
        }

        val readyCount = moduleStatuses.values.count { it is ModuleStatus.Ready }
        val failedCount = moduleStatuses.values.count {
            it is ModuleStatus.Failed || it is ModuleStatus.TimedOut
        }
        val pendingCount = moduleStatuses.values.count { it is ModuleStatus.Pending }

        return when {
            readyCount > 0 && failedCount > 0 -> CoreStatus.Degraded
            readyCount > 0 -> CoreStatus.Ready
            pendingCount > 0 -> CoreStatus.Initializing
            else -> CoreStatus.Failed
        }
    }

    private companion object {
        const val FLAGS_MODULE_ID = "core-flags"
        const val PREBID_ADAPTER_ID = "prebid"
        const val AMAZON_ADAPTER_ID = "amazon"
        const val MIN_ADAPTER_TIMEOUT_MS = 1_000L
    }
}
