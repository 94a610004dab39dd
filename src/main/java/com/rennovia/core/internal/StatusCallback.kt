/*
 * Resumes a suspended coroutine with the first status it receives. The shared flag makes any later
 * call do nothing, and a continuation that has already been cancelled is not resumed.
 */
package com.rennovia.core.internal

import com.rennovia.core.init.ModuleStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class StatusCallback(
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<ModuleStatus>
) : (ModuleStatus) -> Unit {
    override fun invoke(status: ModuleStatus) {
        if (!resumed.compareAndSet(false, true)) return
        if (continuation.isActive) {
            continuation.resume(status)
        }
    }
}
