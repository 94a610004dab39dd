/*
 * Adapts a RenderHandle to the BannerAd interface, passing view, lifecycle and targeting calls
 * straight through. load() first checks the optional gate. It then either loads at once or fetches
 * a bid on an IO coroutine, gives the payload to the handle through CallbackDispatcher and loads
 * there. destroy() cancels that coroutine scope before destroying the handle. Each listener setter
 * stores a wrapper on the handle that runs the caller's lambda through CallbackDispatcher.
 */
package app.banner

import android.view.View
import com.rennovia.core.RennoviaError
import com.rennovia.core.internal.CallbackDispatcher
import com.rennovia.core.render.BannerAd
import com.rennovia.core.render.RenderHandle
import com.rennovia.core.request.BidPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Wraps a [RenderHandle]; when [bidRequest] is set, triggers fetch then setBidPayload then handle.load(). */
internal class BannerAdWrapper(
  private val handle: RenderHandle,
  private val bidRequest: (suspend () -> Result<BidPayload>)? = null,
  private val loadGate: (() -> Boolean)? = null
) : BannerAd {
  /**
   * SupervisorJob keeps one failed fetch from cancelling the whole scope; once destroy() has
   * cancelled it, later launches never run.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override val view: View
    get() = handle.view

  override fun load() {
    val gate = loadGate
    // A closed gate reports AdsDisabled through the handle's failure listener and skips both the
    // fetch and the load.
    if (gate != null && !gate()) {
      handle.onAdFailedToLoad?.invoke(RennoviaError.AdsDisabled)
      return
    }

    val request = bidRequest
    if (request == null) {
      handle.load()
      return
    }
    scope.launch {
      val result = request()
      CallbackDispatcher.dispatch {
        // A destroy() that came while this block was queued ends it here.
        if (!scope.isActive) return@dispatch
        // A failed fetch still loads, only with a null payload.
        if (result.isSuccess) {
          handle.setBidPayload(result.getOrThrow())
        } else {
          handle.setBidPayload(null)
        }
        handle.load()
      }
    }
  }

  override fun pause() = handle.pause()
  override fun resume() = handle.resume()
  override fun destroy() {
    // Cancelling first means a dispatch block that is already queued sees an inactive scope and
    // skips loading the destroyed handle.
    scope.cancel()
    handle.destroy()
  }

  override fun setTargeting(targeting: Map<String, Any>) = handle.setTargeting(targeting)
  override fun appendTargeting(targeting: Map<String, Any>, overwriteValues: Boolean) =
    handle.appendTargeting(targeting, overwriteValues)
  override fun setContentUrl(contentUrl: String) = handle.setContentUrl(contentUrl)
  override fun setNeighboringContentUrls(neighboringContentUrls: List<String>) =
    handle.setNeighboringContentUrls(neighboringContentUrls)

  // Listeners live on the handle; each call is routed through CallbackDispatcher.
  override var onAdLoaded: (() -> Unit)?
    get() = handle.onAdLoaded
    set(value) {
      // The getter returns this wrapper, not the lambda that was set; setting null clears the
      // handle's listener.
      handle.onAdLoaded =
        value?.let {
          {
            CallbackDispatcher.dispatch(it)
          }
        }
    }

  override var onAdFailedToLoad: ((RennoviaError) -> Unit)?
    get() = handle.onAdFailedToLoad
    set(value) {
      // The error is passed into the dispatched block, so each failure delivers its own value.
      handle.onAdFailedToLoad =
        value?.let { callback ->
          { error ->
            CallbackDispatcher.dispatch { callback(error) }
          }
        }
    }

  override var onAdImpression: (() -> Unit)?
    get() = handle.onAdImpression
    set(value) {
      handle.onAdImpression =
        value?.let {
          {
            CallbackDispatcher.dispatch(it)
          }
        }
    }

  override var onAdClicked: (() -> Unit)?
    get() = handle.onAdClicked
    set(value) {
      handle.onAdClicked =
        value?.let {
          {
            CallbackDispatcher.dispatch(it)
          }
        }
    }

  override var onAdOpened: (() -> Unit)?
    get() = handle.onAdOpened
    set(value) {
      handle.onAdOpened =
        value?.let {
          {
            CallbackDispatcher.dispatch(it)
          }
        }
    }

  /**
   * As with the other listeners, a value read from the getter and set again is wrapped a second
   * time.
   */
  override var onAdClosed: (() -> Unit)?
    get() = handle.onAdClosed
    set(value) {
      handle.onAdClosed =
        value?.let {
          {
            CallbackDispatcher.dispatch(it)
          }
        }
    }
}
