/*
 * Distinct inline type around a module's string id, usually stored unboxed.
 */
package com.rennovia.core.adapters

@JvmInline
value class ModuleId(val value: String)
