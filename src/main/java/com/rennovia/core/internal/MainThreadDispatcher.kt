/*
 * Runs the action immediately on the main thread or without a main looper; otherwise posts it
 * there.
 */
package com.rennovia.core.internal

import android.os.Handler
import android.os.Looper

internal fun dispatchOnMain(action: () -> Unit) {
    val mainLooper = Looper.getMainLooper() ?: run {
        action()
        return
    }
    if (Looper.myLooper() == mainLooper) {
        action()
        return
    }
    Handler(mainLooper).post(action)
}
