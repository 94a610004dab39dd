/*
 * Turns an adapter's callback-based startup into a suspending call that yields a ModuleStatus.
 * initialize suspends on a cancellable coroutine and hands the adapter a StatusCallback that
 * shares the settled flag and continuation with the catch block. A synchronous throw becomes a
 * Failed status carrying the exception message or a fallback text.
 */
package com.rennovia.core.internal

import android.content.Context
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ModuleStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class AdapterInitializer(
    private val adapter: ModuleAdapter,
    private val context: Context,
    private val config: CoreConfig,
    private val options: Map<String, Any?>,
) {
    suspend fun initialize(): ModuleStatus {
        return suspendCancellableCoroutine { continuation ->
            // Guards against resuming twice when the callback and the failure path both fire
            val settled = AtomicBoolean(false)
            try {
                adapter.initialize(
                    context,
                    config,
                    options,
                    StatusCallback(settled, continuation)
                )
            } catch (cause: Throwable) {
                // Cancellation propagates to the caller instead of being reported as a Failed
                // status.
                if (cause is CancellationException) throw cause
                // Also skips resuming once the coroutine is no longer active, such as after
                // cancellation.
                if (settled.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resume(
                        ModuleStatus.Failed(
                            cause.message ?: "Adapter initialization threw",
                        )
                    )
                }
            }
        }
    }

}
