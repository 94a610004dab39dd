package rennovia.continuations

import com.rennovia.core.Rennovia
import com.rennovia.core.internal.CallbackDispatcher

class RefreshFlagsLambda(
  private val callback: (Result<*>) -> Unit
) {
  suspend operator fun invoke() {
    val result = Rennovia.refreshFlags()
    // The callback is handed to CallbackDispatcher only after the refresh completes.
    CallbackDispatcher.dispatch { callback(result) }
  }
}
