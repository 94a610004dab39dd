package com.rennovia.core.internal

import java.util.TimerTask

/**
 * TimerTask that checks refresh conditions and reschedules itself.
 */
internal class RefreshTask(private val timer: AdRefreshTimer) : TimerTask() {
    override fun run() {
        timer.checkAndTriggerRefresh()
        // Reschedule for next cycle if timer is still running
        if (timer.isRunning.get()) {
            timer.scheduleNextRefresh()
        }
    }
}
