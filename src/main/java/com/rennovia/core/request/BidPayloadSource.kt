/*
 * Splits bid source names into successful and failed lists, both empty by default.
 */
package com.rennovia.core.request

data class BidPayloadSource(
  val successful: List<String> = emptyList(),
  val failed: List<String> = emptyList(),
)
