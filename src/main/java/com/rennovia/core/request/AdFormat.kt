/*
 * Lists the five ad formats that a BidRequest can ask for.
 */
package com.rennovia.core.request

enum class AdFormat {
  Banner,
  Interstitial,
  Rewarded,
  Native,
  InStream,
}
