/*
 * Builds a banner ad wrapper from a rendering adapter and reports failures as a Result holding a
 * RennoviaError. createBannerAd checks for an adapter, asks it for a banner handle, and then wraps
 * the handle with the load callbacks.
 */
package com.rennovia.core.internal

import app.banner.BannerAdWrapper
import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.RenderingAdapter
import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest

internal object RenderCoordinator {

    fun createBannerAd(
        adapter: RenderingAdapter?,
        request: RenderRequest,
        payload: BidPayload?,
        onFailedToLoad: ((RennoviaError) -> Unit)? = null,
        onAdLoaded: (() -> Unit)? = null
    ): Result<BannerAdWrapper> {
        // With no adapter, nothing is attempted and the call fails with NoRenderingAdapter.
        if (adapter == null) return Result.failure(RennoviaError.NoRenderingAdapter)
        // createBannerHandle returns its own Result, which passes through unchanged. Only a thrown
        // exception is caught here, so even a thrown RennoviaError ends up wrapped in
        // RenderCreationFailed.
        val handleResult: Result<RenderHandle> = runCatching { adapter.createBannerHandle(request, payload) }
            .getOrElse {
                // For example, an adapter that throws an exception with a null message yields
                // RenderCreationFailed with the adapter id, the fallback text below and the
                // exception as its cause.
                Result.failure(
                    RennoviaError.RenderCreationFailed(
                        adapter.id,
                        it.message ?: "Adapter threw while creating banner handle",
                        it
                    )
                )
            }
        // The wrapper is built only on success; RennoviaError failures keep their type, and any
        // other failure is wrapped with the adapter id.
        return handleResult
            .map { handle -> BannerAdWrapper(handle, onFailedToLoad, onAdLoaded) }
            .fold(
                onSuccess = { Result.success(it) },
                onFailure = {
                    Result.failure(
                        (it as? RennoviaError)
                            ?: RennoviaError.RenderCreationFailed(
                                adapter.id,
                                it.message ?: "Adapter failed to create banner handle",
                                it
                            )
                    )
                }
            )
    }

}
