package rennovia.continuations

import com.rennovia.core.Rennovia
import com.rennovia.core.internal.dispatchOnMain
import com.rennovia.core.request.BidRequest

class PrepareBidLambda(
  private val request: BidRequest,
  private val callback: (Result<*>) -> Unit
) {
  suspend operator fun invoke() {
    val result = Rennovia.prepareBid(request)
    // Success or failure alike reaches the callback through dispatchOnMain.
    dispatchOnMain { callback(result) }
  }
}
