/*
 * Module adapters that build one render handle per ad format, each returned as a Result.
 */
package com.rennovia.core.adapters

import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.RenderRequest

interface RenderingAdapter : ModuleAdapter {
    /**
     * Only banners take a bid payload, and it defaults to null.
     */
    fun createBannerHandle(request: RenderRequest, bidPayload: BidPayload? = null): Result<RenderHandle>
    fun createInterstitialHandle(request: RenderRequest): Result<RenderHandle>
    fun createRewardedHandle(request: RenderRequest): Result<RenderHandle>
}
