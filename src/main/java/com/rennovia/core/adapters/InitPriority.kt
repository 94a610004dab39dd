/*
 * Two initialization levels a module adapter reports through its priority property.
 */
package com.rennovia.core.adapters

enum class InitPriority {
    Required,
    Optional
}
