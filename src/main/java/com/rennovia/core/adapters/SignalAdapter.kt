/*
 * Module adapters that suspend while fetching signals, returning a Result-wrapped payload.
 */
package com.rennovia.core.adapters

import com.rennovia.core.signal.SignalPayload
import com.rennovia.core.signal.SignalRequest

interface SignalAdapter : ModuleAdapter {
    suspend fun fetchSignals(request: SignalRequest): Result<SignalPayload>
}
