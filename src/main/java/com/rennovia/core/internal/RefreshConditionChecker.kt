package com.rennovia.core.internal

import android.content.Context
import android.graphics.Rect
import android.os.PowerManager
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Utility class for checking ad refresh conditions.
 * 
 * Ads can only be refreshed when:
 * - The app is in the foreground
 * - The device screen is on
 * - The ad view is visible
 */
internal object RefreshConditionChecker {

    private const val TAG = "Rennovia RCC"

    /**
     * Default minimum visibility threshold (50% of the ad must be visible).
     */
    private const val DEFAULT_VISIBILITY_THRESHOLD = 0.5f

    /**
     * Check if ads can be refreshed based on all conditions.
     *
     * @param adView The ad view to check visibility for
     * @param context Android context for system services
     * @param visibilityThreshold Minimum visible percentage (0.0 - 1.0)
     * @return true if all conditions are met for ad refresh
     */
    fun canRefreshAd(
        adView: View?,
        context: Context,
        visibilityThreshold: Float = DEFAULT_VISIBILITY_THRESHOLD
    ): Boolean {
        // All three checks always run, even after one fails, so the log line reports every
        // condition.
        val appForeground = isAppInForeground()
        val screenOn = isScreenOn(context)
        val adVisible = isAdViewVisible(adView, visibilityThreshold)

        Log.d(TAG, "Refresh condition check - App foreground: $appForeground, Screen on: $screenOn, Ad visible: $adVisible")

        return appForeground && screenOn && adVisible
    }

    /**
     * Check if the app is currently in the foreground.
     *
     * @return true if the app is visible to the user
     */
    fun isAppInForeground(): Boolean {
        return try {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            // A process lifecycle in STARTED or RESUMED counts as foreground.
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (e: Exception) {
            Log.e(TAG, "Error checking app foreground state", e)
            // Any failure reports background, which blocks refresh instead of allowing it.
            false
        }
    }

    /**
     * Check if the device screen is on.
     *
     * @param context Android context
     * @return true if the screen is on (interactive)
     */
    fun isScreenOn(context: Context): Boolean {
        return try {
            // A null service makes this cast throw; the catch below then reports the screen as
            // off.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isInteractive
        } catch (e: Exception) {
            Log.e(TAG, "Error checking screen state", e)
            false
        }
    }

    /**
     * Check if the ad view is visible by calculating the percentage of the view
     * that is currently visible on screen.
     *
     * @param adView The ad view to check. If null, returns false.
     * @param visibilityThreshold Minimum visible percentage (0.0 - 1.0)
     * @return true if the ad view meets the visibility threshold
     */
    fun isAdViewVisible(
        adView: View?,
        visibilityThreshold: Float = DEFAULT_VISIBILITY_THRESHOLD
    ): Boolean {
        // Null check - if ad view is not available, conditions fail
        if (adView == null) {
            Log.d(TAG, "Ad view is null")
            return false
        }

        // Check basic visibility properties
        if (!adView.isShown) {
            Log.d(TAG, "Ad view is not shown")
            return false
        }

        // Only an alpha of exactly 0 is rejected; any partial transparency still passes.
        if (adView.alpha == 0f) {
            Log.d(TAG, "Ad view alpha is 0")
            return false
        }

        // Get the visible rect of the view on screen
        val visibleRect = Rect()
        // Returns false when the view is entirely clipped or off screen.
        val isGloballyVisible = adView.getGlobalVisibleRect(visibleRect)

        if (!isGloballyVisible) {
            Log.d(TAG, "Ad view is not globally visible")
            return false
        }

        // Calculate visibility percentage
        val adViewWidth = adView.width
        val adViewHeight = adView.height
        val totalArea = adViewWidth * adViewHeight

        // Guards the division below; a view with zero width or height, such as one not yet laid
        // out, fails.
        if (totalArea <= 0) {
            Log.d(TAG, "Ad view has no area")
            return false
        }

        val visibleWidth = visibleRect.width()
        val visibleHeight = visibleRect.height()
        val visibleArea = visibleWidth * visibleHeight

        // Example: a 320x50 view showing 320x25 gives 8000 / 16000 = 0.5.
        val visibilityPercentage = visibleArea.toFloat() / totalArea.toFloat()

        // The threshold is inclusive, so 0.5 meets the default.
        val meetsThreshold = visibilityPercentage >= visibilityThreshold

        Log.d(TAG, "Ad visibility: ${(visibilityPercentage * 100).toInt()}%, " +
                "threshold: ${(visibilityThreshold * 100).toInt()}%, " +
                "meets threshold: $meetsThreshold")

        return meetsThreshold
    }
}
