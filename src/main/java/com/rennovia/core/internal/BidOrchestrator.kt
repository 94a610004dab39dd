/*
 * Collects bids from bidding adapters one at a time and merges them into a single payload.
 * prepareBid puts Optional adapters before Required ones, awaits fetchBid on each in that order,
 * and records every outcome, turning thrown exceptions and returned non-Rennovia errors into
 * BiddingFailed tagged with the adapter id. Coroutine cancellation is rethrown rather than
 * recorded. mergeBidResponses then combines all successful payloads, or returns the first recorded
 * error when none succeeded.
 */
package com.rennovia.core.internal

import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.InitPriority
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidPayloadSource
import kotlinx.coroutines.CancellationException

internal class BidOrchestrator {
    
    suspend fun prepareBid(
        adapters: List<BiddingAdapter>,
        request: AdapterBidRequest
    ): Result<BidPayload> {
        // An empty list fails at once with NoBiddingAdapter, before any adapter is called.
        if (adapters.isEmpty()) {
            return Result.failure(RennoviaError.NoBiddingAdapter)
        }
        
        // Optional adapters are queried before required ones
        val ordered = adapters.sortedBy { adapter ->
            when (adapter.priority) {
                InitPriority.Optional -> 0
                InitPriority.Required -> 1
            }
        }
        
        // A linked map keeps call order, which the merge relies on for which error comes first and
        // which value wins.
        val responses = linkedMapOf<BiddingAdapter, Result<BidPayload>>()
        for (adapter in ordered) {
            // runCatching handles exceptions thrown by fetchBid; a failure Result the adapter
            // returns itself is handled by the second fold below.
            val response = runCatching { adapter.fetchBid(request) }
                .fold(
                    onSuccess = { it },
                    onFailure = { throwable ->
                        if (throwable is CancellationException) {
                            // Rethrowing lets cancellation of the calling coroutine stop the loop
                            // instead of being recorded as a bid failure.
                            throw throwable
                        }
                        Result.failure(
                            RennoviaError.BiddingFailed(
                                adapter.id.value,
                                throwable.message ?: "Adapter threw while preparing bid"
                            )
                        )
                    }
                )
            // Non-Rennovia errors from a returned failure are wrapped with the adapter id; Rennovia
            // errors pass through unchanged.
            responses[adapter] = response.fold(
                onSuccess = { Result.success(it) },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    val rennoviaError = when (throwable) {
                        is RennoviaError -> throwable
                        else -> RennoviaError.BiddingFailed(
                            adapter.id.value,
                            throwable.message ?: "Adapter failed to provide bid"
                        )
                    }
                    Result.failure(rennoviaError)
                }
            )
        }
        
        return mergeBidResponses(responses)
    }
    
    private fun mergeBidResponses(
        responses: Map<BiddingAdapter, Result<BidPayload>>
    ): Result<BidPayload> {
        val successfulPayloads = responses.values.mapNotNull { it.getOrNull() }
        if (successfulPayloads.isEmpty()) {
            // Every failed entry carries an exception, so when all adapters fail, the first
            // failure in call order is returned.
            val fallbackError = responses.values.firstNotNullOfOrNull { it.exceptionOrNull() }
            return Result.failure(
                fallbackError ?: RennoviaError.BiddingFailed("unknown", "No bidding adapters produced a successful payload")
            )
        }
        
        // putAll overwrites earlier keys, so if an Optional and a Required adapter both set the
        // same key, the Required adapter's value, queried later, is kept.
        val mergedTargeting = buildMap {
            successfulPayloads.forEach { payload -> putAll(payload.targeting) }
        }
        
        val mergedMetadata = buildMap {
            successfulPayloads.forEach { payload -> putAll(payload.metadata) }
        }
        
        // Only the last non-null hook survives; earlier hooks are dropped.
        val postLoadHook = successfulPayloads.mapNotNull { it.postLoadHook }.lastOrNull()
        
        val failed = responses.entries.mapNotNull { (adapter, result) ->
            if (result.isFailure) adapter.id.value else null
        }.distinct()
        
        // When no payload lists its own successful sources, the ids of adapters whose result
        // succeeded are used instead.
        val successful = successfulPayloads.flatMap { it.sources.successful }
            .ifEmpty {
                responses.filterValues { it.isSuccess }.keys.map { it.id.value }
            }.distinct()
        
        // failedSources and successfulSources are added after the adapters' metadata, so they
        // replace any adapter keys with those names.
        return Result.success(
            BidPayload(
                targeting = mergedTargeting,
                sources = BidPayloadSource(
                    successful = successful,
                    failed = failed
                ),
                metadata = mergedMetadata + mapOf(
                    "failedSources" to failed,
                    "successfulSources" to successful
                ),
                postLoadHook = postLoadHook
            )
        )
    }
}
