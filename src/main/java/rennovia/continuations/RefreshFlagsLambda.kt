package rennovia.continuations

import com.rennovia.core.Rennovia
import com.rennovia.core.internal.dispatchOnMain

class RefreshFlagsLambda(
  private val callback: (Result<*>) -> Unit
) {
  suspend operator fun invoke() {
    val result = Rennovia.refreshFlags()
    // The callback is handed to dispatchOnMain only after the refresh completes.
    dispatchOnMain { callback(result) }
  }
}
