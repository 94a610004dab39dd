/*
 * Queries each bidding adapter in turn, in the order PriorityComparator gives, and merges their
 * answers into one BidPayload. Each adapter's result is stored in an insertion-ordered map keyed
 * by adapter. Thrown errors and failed results become RennoviaError values, while cancellation is
 * rethrown so coroutine cancellation still propagates. If no adapter succeeds, the first recorded
 * failure is returned. Otherwise targeting and metadata are merged and lists of successful and
 * failed sources are attached.
 */
package com.rennovia.core.internal

import com.rennovia.core.RennoviaError
import com.rennovia.core.adapters.AdapterBidRequest
import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.request.BidPayload
import com.rennovia.core.request.BidPayloadSource
import java.util.concurrent.CancellationException

internal class BidDispatcher {

    suspend fun fetchBids(adapters: List<BiddingAdapter>, request: AdapterBidRequest): Result<BidPayload> {
        if (adapters.isEmpty()) {
            return Result.failure(RennoviaError.NoBiddingAdapter)
        }

        val prioritized = adapters.sortedWith(PriorityComparator())
        val outcomes = linkedMapOf<BiddingAdapter, Result<BidPayload>>()

        prioritized.forEach { adapter ->
            val result = try {
                adapter.fetchBid(request)
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the caller's coroutine is not recorded as an adapter
                // failure.
                throw cancellation
            } catch (throwable: Throwable) {
                Result.failure(
                    RennoviaError.BiddingFailed(
                        source = adapter.id.value,
                        reason = throwable.message ?: "Adapter threw while preparing bid"
                    )
                )
            }

            // Every failure becomes an RennoviaError; existing RennoviaErrors pass through
            // unchanged.
            val normalized = result.fold(
                onSuccess = { payload -> Result.success(payload) },
                onFailure = { throwable ->
                    if (throwable is CancellationException) {
                        // A failed Result holding a cancellation is treated like a thrown one and
                        // stops the whole dispatch.
                        throw throwable
                    }
                    val mapped = (throwable as? RennoviaError)
                        ?: RennoviaError.BiddingFailed(
                            source = adapter.id.value,
                            reason = throwable.message ?: "Adapter failed to provide bid"
                        )
                    Result.failure(mapped)
                }
            )

            outcomes[adapter] = normalized
        }

        val successfulPayloads = outcomes.values.mapNotNull { it.getOrNull() }
        if (successfulPayloads.isEmpty()) {
            // Every outcome is a failure here, so this picks the failure from the earliest adapter
            // in priority order.
            val failure = outcomes.values.firstNotNullOfOrNull { it.exceptionOrNull() }
            return Result.failure(failure ?: RennoviaError.BiddingFailed("unknown", "No bidding adapters produced a successful payload"))
        }

        val mergedTargeting = buildMap {
            // Later payloads overwrite earlier keys. If two adapters both set key "k", the
            // lower-priority adapter's value wins.
            successfulPayloads.forEach { payload -> putAll(payload.targeting) }
        }

        val combinedMetadata = buildMap {
            successfulPayloads.forEach { payload -> putAll(payload.metadata) }
        }

        // When several payloads carry a hook, only the last one in priority order is kept.
        val postLoadHook = successfulPayloads.mapNotNull { it.postLoadHook }.lastOrNull()

        val failedSources = outcomes.filterValues { it.isFailure }.keys.map { it.id.value }.distinct()
        val mergedSources = successfulPayloads.flatMap { it.sources.successful }
            .ifEmpty { outcomes.filterValues { it.isSuccess }.keys.map { adapter -> adapter.id.value } }.distinct()
        val aggregatedSources = BidPayloadSource(
            successful = mergedSources,
            failed = failedSources
        )

        val aggregatedMetadata = buildMap {
            putAll(combinedMetadata)
            // These two keys overwrite any adapter metadata that uses the same names.
            put("failedSources", failedSources)
            put("successfulSources", mergedSources)
        }

        val aggregatedPayload = BidPayload(
            targeting = mergedTargeting,
            sources = aggregatedSources,
            metadata = aggregatedMetadata,
            postLoadHook = postLoadHook
        )

        return Result.success(aggregatedPayload)
    }
}
