package com.rennovia.core

/**
 * Sealed class representing all possible SDK errors.
 */
sealed class RennoviaError : Exception() {

    // --- Initialization errors ---

    /** SDK has not been initialized yet. */
    data object NotInitialized : RennoviaError() {
        /**
         * Exception() is built with no message, so every subtype overrides message itself or
         * Throwable.message would stay null.
         */
        override val message = "SDK has not been initialized. Call Rennovia.initialize() first."
    }

    /** No rendering adapter was registered. */
    data object NoRenderingAdapter : RennoviaError() {
        override val message = "No rendering adapter configured. Register a RenderingAdapter."
    }

    /** No bidding adapter was registered. */
    data object NoBiddingAdapter : RennoviaError() {
        override val message = "No bidding adapter configured. Register a BiddingAdapter."
    }

    // --- Runtime errors ---

    /** Ads are disabled via the NO_ADS control flag. */
    data object AdsDisabled : RennoviaError() {
        override val message = "Ads are disabled by the NO_ADS control flag."
    }

    /** The requested ad slot was not found in configuration. */
    data class AdSlotNotFound(val slot: String) : RennoviaError() {
        /**
         * Data-class equality uses only constructor properties, so two AdSlotNotFound errors for
         * the same slot are equal whatever their stack traces.
         */
        override val message = "Ad slot '$slot' not found in configuration."
    }

    /** Configuration is invalid. */
    data class InvalidConfiguration(val reason: String) : RennoviaError() {
        override val message = "Invalid SDK configuration: $reason"
    }

    // --- Network errors ---

    /** A general network error occurred. */
    data class NetworkError(
        val statusCode: Int?,
        override val message: String,
    ) : RennoviaError()

    // --- Ad lifecycle errors ---

    /** The ad failed to load. */
    data class AdLoadFailed(
        val slot: String,
        val code: Int,
        val reason: String,
    ) : RennoviaError() {
        /**
         * Example: slot "top", code 3, reason "timeout" gives "Ad failed to load for slot 'top':
         * timeout (code: 3)".
         */
        override val message = "Ad failed to load for slot '$slot': $reason (code: $code)"
    }

    /** The bidding process failed. */
    data class BiddingFailed(
        val source: String,
        val reason: String,
    ) : RennoviaError() {
        override val message = "Bidding failed from '$source': $reason"
    }

    /** Render creation failed. */
    data class RenderCreationFailed(
        val source: String,
        val reason: String,
        val throwable: Throwable? = null,
    ) : RennoviaError() {
        override val message = "Render creation failed from '$source': $reason"
        /**
         * Exception() is built with no cause, so this override is what lets getCause() and stack
         * traces reach throwable; null when none was given.
         */
        override val cause = throwable
    }

    /** Initialization threw an unexpected exception. */
    data class InitializationError(val throwable: Throwable) : RennoviaError() {
        /**
         * If throwable has no message, the template renders the text "null" here.
         */
        override val message = "SDK initialization failed: ${throwable.message}"
        override val cause = throwable
    }

    /** Flags refresh threw an unexpected exception. */
    data class FlagsRefreshFailed(val throwable: Throwable) : RennoviaError() {
        override val message = "Flags refresh failed: ${throwable.message}"
        override val cause = throwable
    }
}
