package com.rennovia.core.internal

import com.rennovia.core.adapters.BiddingAdapter
import com.rennovia.core.adapters.InitPriority

/**
 * Sorts Required adapters before Optional ones; a new InitPriority value won't compile until
 * ranked.
 */
class PriorityComparator : Comparator<BiddingAdapter> {
    override fun compare(first: BiddingAdapter, second: BiddingAdapter): Int {
        return compareValues(rank(first.priority), rank(second.priority))
    }

    private fun rank(priority: InitPriority): Int = when (priority) {
        InitPriority.Required -> 0
        InitPriority.Optional -> 1
    }
}
