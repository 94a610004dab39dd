package com.rennovia.core.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages an independent timer for each ad view to check refresh conditions at regular intervals
 */
class AdRefreshTimer(
    private val refreshIntervalSeconds: Int,
    private val adView: () -> View?,
    private val context: Context,
    private val adSlot: String,
    private val onRefreshTrigger: () -> Unit
) {
    
    companion object {
        private const val TAG = "Rennovia Refresh Timer"
    }
    
    private var timer: Timer? = null
    internal val isRunning = AtomicBoolean(false)
    private val isPaused = AtomicBoolean(false)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Starts the timer for ad refresh checks
     */
    fun start() {
        // A second start() while running is ignored, so the interval is not reset by repeated
        // calls.
        if (isRunning.get()) {
            Log.d(TAG, "Timer already running for slot: $adSlot")
            return
        }
        
        // Clears any leftover timer and pause flag before the new schedule begins.
        stop()
        Log.i(TAG, "Starting refresh timer for slot: $adSlot with interval: ${refreshIntervalSeconds}s")
        
        isRunning.set(true)
        isPaused.set(false)
        scheduleNextRefresh()
    }
    
    /**
     * Pauses the timer without stopping it
     */
    fun pause() {
        // compareAndSet makes repeated pause() calls log once; ticks keep firing while paused but
        // skip the check.
        if (isPaused.compareAndSet(false, true)) {
            Log.d(TAG, "Pausing refresh timer for slot: $adSlot")
        }
    }
    
    /**
     * Resumes the timer from paused state
     */
    fun resume() {
        if (isPaused.compareAndSet(true, false)) {
            Log.d(TAG, "Resuming refresh timer for slot: $adSlot")
        }
    }
    
    /**
     * Stops the timer completely
     */
    @Synchronized
    fun stop() {
        if (isRunning.compareAndSet(true, false)) {
            Log.d(TAG, "Stopping refresh timer for slot: $adSlot")
        }
        
        timer?.cancel()
        timer = null
        // Reset so the next start() never begins in a paused state.
        isPaused.set(false)
    }
    
    /**
     * Schedules the next refresh check
     */
    @Synchronized
    internal fun scheduleNextRefresh() {
        // After stop() no new timer is created, even if a tick is already running. Both are
        // synchronized, so a stop() on another thread cannot fall between the check and the
        // assignment below.
        if (!isRunning.get()) {
            return
        }
        
        // Each check runs on a fresh timer; the previous one is cancelled
        this.timer?.cancel()
        // Daemon thread, so a pending check never keeps the process alive. When called from a
        // running tick, cancelling the old timer lets that tick finish and ends its thread.
        val timer = Timer("AdRefreshTimer-$adSlot", true)
        timer.schedule(RefreshTask(this), refreshIntervalSeconds * 1000L)
        
        this.timer = timer
    }
    
    /**
     * Checks refresh conditions and triggers refresh if appropriate
     */
    internal fun checkAndTriggerRefresh() {
        if (isPaused.get()) {
            Log.d(TAG, "Timer paused, skipping refresh check for slot: $adSlot")
            return
        }
        
        // Runs on the timer thread, not the main thread.
        val canRefresh = RefreshConditionChecker.canRefreshAd(adView(), context)
        
        if (canRefresh) {
            Log.i(TAG, "Refresh conditions met, triggering refresh for slot: $adSlot")
            // The refresh callback always runs on the main looper; its exceptions are logged so
            // they cannot crash the main thread.
            mainHandler.post {
                try {
                    onRefreshTrigger()
                } catch (e: Exception) {
                    Log.e(TAG, "Error during refresh trigger for slot: $adSlot", e)
                }
            }
        } else {
            Log.d(TAG, "Refresh conditions not met, skipping refresh for slot: $adSlot")
        }
    }
    
}
