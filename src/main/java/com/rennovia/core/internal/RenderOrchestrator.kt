package com.rennovia.core.internal

import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.render.BannerAd
import com.rennovia.core.render.BannerAdImpl
import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest

/**
 * Orchestrates rendering operations through a rendering adapter.
 */
class RenderOrchestrator {
    
    /**
     * Creates a BannerAd using the given rendering adapter.
     *
     * @param renderingAdapter The rendering adapter to use.
     * @param request The render request containing all necessary information.
     * @param bidPayload Optional bid payload.
     * @param implicitBidProvider Forwarded to [BannerAdImpl].
     * @param adsEnabledProvider Forwarded to [BannerAdImpl].
     * @return Result containing the BannerAd or an error
     */
    fun createBannerAd(
        renderingAdapter: RenderingAdapter?,
        request: RenderRequest,
        bidPayload: BidPayload?,
        implicitBidProvider: (suspend () -> Result<BidPayload>)? = null,
        adsEnabledProvider: (() -> Boolean)? = null
    ): Result<BannerAd> {
        // Check if adapter exists
        if (renderingAdapter == null) {
            // A missing adapter is returned as a failure and never thrown.
            return Result.failure(RennoviaError.NoRenderingAdapter)
        }

        // A thrown exception is always wrapped; the adapter's own failure result is kept as is
        val handleResult: Result<RenderHandle> = runCatching {
            // createBannerHandle itself returns a Result, so its own failure arrives through
            // onSuccess here.
            renderingAdapter.createBannerHandle(request, bidPayload)
        }.fold(
            onSuccess = { adapterHandleResult -> adapterHandleResult },
            onFailure = { throwable ->
                Result.failure(
                    RennoviaError.RenderCreationFailed(
                        source = renderingAdapter.id.value,
                        reason = throwable.message ?: "Adapter threw while creating banner handle",
                        throwable = throwable
                    )
                )
            }
        )

        // Failures that are already RennoviaError are kept unchanged. Any other throwable is
        // wrapped in RenderCreationFailed with the adapter id. A null message falls back to a
        // fixed text.
        return handleResult.fold(
            onSuccess = { handle ->
                Result.success(BannerAdImpl(handle, implicitBidProvider, adsEnabledProvider))
            },
            onFailure = { throwable ->
                Result.failure(
                    (throwable as? RennoviaError)
                        ?: RennoviaError.RenderCreationFailed(
                            source = renderingAdapter.id.value,
                            reason = throwable.message ?: "Adapter failed to create banner handle",
                            throwable = throwable
                        )
                )
            }
        )
    }
}
