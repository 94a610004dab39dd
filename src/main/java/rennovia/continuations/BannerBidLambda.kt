package rennovia.continuations

import com.rennovia.core.Rennovia
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.BidRequest
import com.rennovia.core.request.RenderRequest

class BannerBidLambda(
  private val appId: String,
  private val renderRequest: RenderRequest,
  private val gpid: String,
) {
  suspend operator fun invoke(): Result<*> {
    // The slot and sizes come from the render request, and gpid travels under the "gpid" key.
    val bidRequest =
      BidRequest(renderRequest.adSlot, AdFormat.Banner, renderRequest.sizes, mapOf("gpid" to gpid))
    return Rennovia.prepareBid(bidRequest)
  }
}
