/*
 * Runs an action on the main thread, inline if already on it or if no main looper exists, and
 * otherwise posted to it.
 */
package com.rennovia.core.internal

import android.os.Handler
import android.os.Looper

internal fun runOnMainThread(action: () -> Unit) {
    val mainLooper = Looper.getMainLooper()
    if (mainLooper == null || Looper.myLooper() == mainLooper) {
        action()
    } else {
        Handler(mainLooper).post(action)
    }
}
