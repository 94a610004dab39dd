package com.rennovia.core

import android.content.Context
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.config.ConfigPipeline
import com.rennovia.core.config.ConfigPipelineSnapshot
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.config.NetworkConfigPipeline
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.init.SdkFlag
import com.rennovia.core.internal.BidOrchestrator
import com.rennovia.core.internal.InitCoordinator
import com.rennovia.core.internal.RenderOrchestrator
import com.rennovia.core.internal.SlotResolver
import com.rennovia.core.internal.dispatchOnMain
import com.rennovia.core.render.BannerAd
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidRequest
import com.rennovia.core.sample.AlphaSlot
import com.rennovia.core.sample.AlphaSlotGroup
import com.rennovia.core.sample.AlphaSlotInventory
import com.rennovia.core.sample.RuntimeDiagnostics
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rennovia SDK entry point.
 *
 * Provides [initialize], [prepareBid], [refreshFlags], and readiness/flag getters.
 *
 * Thread safety: All public suspend functions are safe to call from any coroutine
 * context. Callback-based convenience overloads dispatch the callback on the main
 * thread.
 */
object Rennovia {

    /**
     * SupervisorJob keeps one failed callback launch from cancelling the scope and every later
     * launch. Work runs on the IO dispatcher, and only the callback is moved to the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var configPipeline: ConfigPipeline =
        NetworkConfigPipeline()
    /**
     * The coordinator captures the pipeline it is built with, so any change to configPipeline must
     * also rebuild this coordinator.
     */
    @Volatile private var initCoordinator: InitCoordinator =
        InitCoordinator(configPipeline)
    private val slotResolver = SlotResolver()
    private val bidOrchestrator = BidOrchestrator()
    private val renderOrchestrator = RenderOrchestrator()
    private val refreshFlagsMutex = Mutex()
    private val gpidCounters = ConcurrentHashMap<String, AtomicInteger>()

    private val publisherSetGlobalTargeting = ConcurrentHashMap<String, Any>()

    @Volatile
    private var lastReport: InitializationReport? = null

    @Volatile
    private var renderingAdapters: List<RenderingAdapter> = emptyList()

    @Volatile
    private var biddingAdapters: List<BiddingAdapter> = emptyList()

    @Volatile
    private var lastFlags: List<SdkFlag> = emptyList()

    @Volatile
    private var lastConfigSnapshot: ConfigPipelineSnapshot? = null

    @Volatile
    private var lastCoreConfig: CoreConfig? = null

    @Volatile
    private var appContext: Context? = null

    private const val GPID_EXTRA_KEY = "gpid"

    private val ALPHA_SUPPORTED_FORMATS = listOf(AdFormat.Banner)

    /**
     * Initializes the SDK through the init coordinator, stores the resulting adapters,
     * flags and config snapshot, and returns the [InitializationReport].
     *
     * @param context Application context.
     * @param config Core configuration.
     * @param adapters Module adapters to register.
     * @return The [InitializationReport].
     */
    suspend fun initialize(
        context: Context,
        config: CoreConfig,
        adapters: List<ModuleAdapter>,
    ): InitializationReport {
        // lastReport is written last. A reader that sees it through isReady or
        // initializationReport also sees the adapters, flags, snapshot and config stored before
        // it, because all of these fields are volatile.
        val result = initCoordinator.initialize(context, config, adapters)
        renderingAdapters = result.renderingAdapters
        biddingAdapters = result.biddingAdapters
        lastFlags = result.flags
        lastConfigSnapshot = result.configSnapshot
        lastCoreConfig = config
        // This stores the application context so that refreshFlags does not hold on to an Activity
        // passed in here.
        appContext = context.applicationContext
        lastReport = result.report
        return result.report
    }

    /**
     * Callback convenience overload of [initialize]. Dispatches callback on main thread.
     */
    fun initialize(
        context: Context,
        config: CoreConfig,
        adapters: List<ModuleAdapter>,
        callback: (InitializationReport) -> Unit,
    ) {
        scope.launch {
            val report = initialize(context, config, adapters)
            dispatchOnMain { callback(report) }
        }
    }

    /**
     * Whether the SDK core has reached [CoreStatus.Ready] state.
     */
    val isReady: Boolean
        get() = lastReport?.coreStatus == CoreStatus.Ready

    /**
     * Last initialization report, or null if [initialize] has not yet completed.
     */
    val initializationReport: InitializationReport?
        get() = lastReport

    /**
     * Alpha-stable slot inventory derived from currently resolved config.
     */
    val alphaSlotInventory: AlphaSlotInventory
        get() {
            // Before initialize there is no snapshot, so an empty inventory is returned rather
            // than null.
            val snapshot = lastConfigSnapshot ?: return AlphaSlotInventory()
            val groups = ALPHA_SUPPORTED_FORMATS.mapNotNull { format ->
                val slotMap = snapshot.configData.slotsByFormat[format].orEmpty()
                // Formats with no slots are left out instead of giving an empty group.
                if (slotMap.isEmpty()) return@mapNotNull null
                // Sorting by slot name gives a stable order that does not depend on map iteration
                // order.
                AlphaSlotGroup(
                    format = format,
                    slots = slotMap.values
                        .sortedBy { it.slot }
                        .map { AlphaSlot(adSlot = it.slot, adUnitId = it.adUnitId, sizes = it.sizes) },
                )
            }
            return AlphaSlotInventory(groups = groups)
        }

    /**
     * Runtime diagnostics snapshot combining composition-time and runtime state.
     */
    val runtimeDiagnostics: RuntimeDiagnostics
        get() = RuntimeDiagnostics(
            coreStatus = lastReport?.coreStatus ?: CoreStatus.NotStarted,
            configSource = lastReport?.configSource ?: ConfigSource.None,
            flags = lastFlags,
            personalizedAdsEnabled = lastCoreConfig?.personalizedAds ?: true,
            adsEnabled = shouldShowAds(),
            moduleStatuses = lastReport?.moduleStatuses ?: emptyMap(),
        )

    /**
     * Whether ads should be shown based on NO_ADS flag presence.
     */
    fun shouldShowAds(): Boolean {
        // Before initialize the flags are empty, so ads count as allowed.
        return !lastFlags.contains(SdkFlag.NO_ADS)
    }

    /**
     * Resolved enabled flags.
     */
    fun getFlags(): List<SdkFlag> {
        return lastFlags
    }

    /**
     * Sets publisher global targeting values using replacement semantics. Key and
     * value types are application-defined (typically strings, numbers, or string
     * arrays/lists). Publisher-supplied values override matching config
     * keys during conflict resolution.
     */
    fun setGlobalTargeting(targeting: Map<String, Any>) {
        publisherSetGlobalTargeting.clear()
        publisherSetGlobalTargeting.putAll(targeting)
    }

    /**
     * Appends publisher global targeting. Existing keys keep their values unless
     * [overwriteValues] is true.
     */
    fun appendGlobalTargeting(targeting: Map<String, Any>, overwriteValues: Boolean = false) {
        if (overwriteValues) {
            publisherSetGlobalTargeting.putAll(targeting)
            return
        }

        for ((key, value) in targeting) {
            // putIfAbsent leaves any existing publisher value in place. For example, appending
            // {"k": 2} over {"k": 1} keeps 1.
            publisherSetGlobalTargeting.putIfAbsent(key, value)
        }
    }

    /**
     * Current resolved global targeting snapshot. Includes config-delivered targeting 
     * merged with the publisher-set targeting 
     */
    val globalTargeting: Map<String, Any>
        get() {
            val configTargeting = lastConfigSnapshot?.configData?.globalTargeting.orEmpty()
            // With Map plus, the right-hand side wins on duplicate keys, so publisher values
            // replace config values for the same key. Both sides are copies, so the result does
            // not change with later edits.
            return configTargeting + publisherSetGlobalTargeting.toMap()
        }

    /**
     * Renders a banner ad for [adSlot].
     *
     * Pipeline: resolve slot -> create/render banner. When no [bidPayload] is
     * supplied, a bid is prepared for the slot as a fallback.
     *
     * @param adSlot Slot identifier
     * @param bidPayload Optional caller-provided bid payload
     * @return Result of the banner creation or a typed [RennoviaError].
     */
    fun getBannerAd(
        adSlot: String,
        bidPayload: BidPayload? = null,
    ): Result<BannerAd> {
        return getBannerAdInternal(adSlot, bidPayload)
    }

    private fun getBannerAdInternal(
        adSlot: String,
        bidPayload: BidPayload?,
    ): Result<BannerAd> {
        // The NO_ADS check comes before slot resolution, so disabled ads report AdsDisabled even
        // for an unknown slot.
        if (!shouldShowAds()) {
            return Result.failure(RennoviaError.AdsDisabled)
        }
        val request = slotResolver.resolveBannerRenderRequest(
            lastConfigSnapshot,
            lastCoreConfig,
            adSlot,
            bidPayload,
        ).getOrElse { error ->
            return Result.failure(
                when (error) {
                    is RennoviaError -> error
                    else -> RennoviaError.InvalidConfiguration(
                        "Failed to resolve banner slot '$adSlot': ${error.message}"
                    )
                }
            )
        }
        // Only publisher-set targeting is copied onto the render request here. Config-delivered
        // targeting is not merged in on this path.
        val publisherRequest = request.copy(publisherGlobalTargeting = publisherSetGlobalTargeting.toMap())
        // One GPID is taken on every call that gets past slot resolution, even when the caller
        // supplies a payload. The counter for this ad unit advances either way.
        val gpid = nextBannerGpid(publisherRequest.adUnitId)
        return renderOrchestrator.createBannerAd(
            renderingAdapter = renderingAdapters.firstOrNull(),
            request = publisherRequest,
            bidPayload = bidPayload,
            implicitBidProvider = if (bidPayload == null) {
                {
                    // This runs only when the caller gave no payload. The fallback bid carries the
                    // GPID in its extras under the "gpid" key.
                    prepareBid(
                        BidRequest(
                            adSlot = adSlot,
                            format = AdFormat.Banner,
                            sizes = publisherRequest.sizes,
                            extras = mapOf(GPID_EXTRA_KEY to gpid),
                        )
                    )
                }
            } else {
                null
            },
            adsEnabledProvider = { shouldShowAds() },
        )
    }

    /**
     * Prepares a bid for [request.adSlot]: resolves the slot configuration and
     * delegates to the bid orchestrator with the registered bidding adapters.
     */
    suspend fun prepareBid(request: BidRequest): Result<BidPayload> {
        // A resolver RennoviaError is passed through unchanged. Any other throwable is wrapped as
        // InvalidConfiguration with the slot name.
        val resolvedRequest = slotResolver.resolveAdapterBidRequest(lastConfigSnapshot, request)
            .getOrElse { error ->
                return Result.failure(
                    when (error) {
                        is RennoviaError -> error
                        else -> RennoviaError.InvalidConfiguration(
                            "Failed to resolve bid slot '${request.adSlot}': ${error.message}"
                        )
                    }
                )
            }

        // Personalized ads guard - applies before adapter call.
        val config = lastCoreConfig
        // The check is "== false", so a missing config (before initialize) still reaches the
        // adapters. When personalized ads are off, this returns success with empty auction data
        // and no adapter is called.
        if (config?.personalizedAds == false) {
            return Result.success(
                BidPayload(
                    targeting = emptyMap(),
                    metadata = mapOf("reason" to "personalized_ads_disabled"),
                ),
            )
        }

        // The adapters come from the last initialize and the list is empty before it.
        return bidOrchestrator.prepareBid(biddingAdapters, resolvedRequest)
    }

    /**
     * Callback convenience overload of [prepareBid]. Dispatches callback on main thread.
     */
    fun prepareBid(
        request: BidRequest,
        callback: (Result<BidPayload>) -> Unit,
    ) {
        scope.launch {
            val result = prepareBid(request)
            dispatchOnMain { callback(result) }
        }
    }

    /**
     * Backward-compatible bid API that builds a [BidRequest] and delegates to [prepareBid].
     */
    suspend fun prepareBid(
        adSlot: String,
        format: AdFormat,
        sizes: List<AdSize> = emptyList(),
        extras: Map<String, String> = emptyMap(),
    ): Result<BidPayload> {
        return prepareBid(
            BidRequest(
                adSlot = adSlot,
                format = format,
                sizes = sizes,
                extras = extras,
            ),
        )
    }

    /**
     * Callback convenience overload of [prepareBid] for backward compatibility.
     */
    fun prepareBid(
        adSlot: String,
        format: AdFormat,
        sizes: List<AdSize> = emptyList(),
        extras: Map<String, String> = emptyMap(),
        callback: (Result<BidPayload>) -> Unit,
    ) {
        prepareBid(
            BidRequest(
                adSlot = adSlot,
                format = format,
                sizes = sizes,
                extras = extras,
            ),
            callback,
        )
    }

    /**
     * Explicitly refreshes feature flags through the config pipeline.
     * Concurrent refreshes are serialized.
     */
    suspend fun refreshFlags(): Result<List<SdkFlag>> {
        val context = appContext
        // appContext and lastCoreConfig are set only by initialize, so a refresh before that fails
        // with NotInitialized.
        if (context == null) {
            return Result.failure(RennoviaError.NotInitialized)
        }
        val config = lastCoreConfig
        if (config == null) {
            return Result.failure(RennoviaError.NotInitialized)
        }
        // Context and config are read before taking the lock, so only the network refresh and the
        // state update are serialized. A failure is wrapped in FlagsRefreshFailed and leaves the
        // stored flags unchanged.
        return refreshFlagsMutex.withLock {
            configPipeline.refreshFlags(context, config)
                .onSuccess { refreshedFlags ->
                    lastFlags = refreshedFlags
                    // The snapshot is copied only if one exists. A refresh before any snapshot
                    // updates lastFlags only. A successful refresh clears any earlier flags error.
                    lastConfigSnapshot = lastConfigSnapshot?.copy(flags = refreshedFlags, flagsError = null)
                }
                .fold(
                    onSuccess = { Result.success(it) },
                    onFailure = { Result.failure(RennoviaError.FlagsRefreshFailed(it)) },
                )
        }
    }

    /**
     * Callback convenience overload of [refreshFlags].
     */
    fun refreshFlags(callback: (Result<List<SdkFlag>>) -> Unit) {
        scope.launch {
            val result = refreshFlags()
            dispatchOnMain { callback(result) }
        }
    }

    /**
     * Test-only helper allowing replacement of the config pipeline.
     */
    internal fun overrideConfigPipelineForTesting(pipeline: ConfigPipeline) {
        // The coordinator is rebuilt so that a later initialize uses the new pipeline.
        configPipeline = pipeline
        initCoordinator = InitCoordinator(configPipeline)
    }

    internal fun resetConfigPipelineForTesting() {
        configPipeline = NetworkConfigPipeline()
        initCoordinator = InitCoordinator(configPipeline)
    }

    private fun nextBannerGpid(adUnitId: String): String {
        // GPID uniqueness is scoped to adUnitId.
        val next = gpidCounters.getOrPut(adUnitId) { AtomicInteger(0) }.getAndIncrement()
        return "${adUnitId}_$next"
    }
}
