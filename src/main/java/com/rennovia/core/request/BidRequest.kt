/*
 * Describes a request for one ad slot and format, with sizes and string extras that default to
 * empty.
 */
package com.rennovia.core.request

data class BidRequest(
  val adSlot: String,
  val format: AdFormat,
  val sizes: List<AdSize> = emptyList(),
  val extras: Map<String, String> = emptyMap(),
)
