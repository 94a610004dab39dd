/*
 * Enumerates the overall core initialization states, from NotStarted through Failed.
 */
package com.rennovia.core.init

enum class CoreStatus {
    NotStarted,
    Initializing,
    Ready,
    Degraded,
    Failed
}
