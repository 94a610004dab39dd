/*
 * Bundles a bid's targeting map with its source outcomes and metadata; an optional hook receives a
 * view and a resize callback taking width and height.
 */
package com.rennovia.core.request

import android.view.View

data class BidPayload(
  val targeting: Map<String, Any?>,
  val sources: BidPayloadSource = BidPayloadSource(),
  val metadata: Map<String, Any?> = emptyMap(),
  val raw: String? = null,
  val postLoadHook: ((view: View, resize: (width: Int, height: Int) -> Unit) -> Unit)? = null,
)
