/*
 * Module adapters that suspend while fetching one bid, wrapped in a Result.
 */
package com.rennovia.core.adapters

import com.rennovia.core.request.BidPayload

interface BiddingAdapter : ModuleAdapter {
    suspend fun fetchBid(request: AdapterBidRequest): Result<BidPayload>
}
