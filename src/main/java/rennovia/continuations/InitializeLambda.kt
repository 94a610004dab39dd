package rennovia.continuations

import android.content.Context
import com.rennovia.core.Rennovia
import com.rennovia.core.adapters.ModuleAdapter
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.internal.dispatchOnMain

class InitializeLambda(
  private val context: Context,
  private val config: CoreConfig,
  private val adapters: List<ModuleAdapter>,
  private val callback: (InitializationReport) -> Unit
) {
  suspend operator fun invoke() {
    val report = Rennovia.initialize(context, config, adapters)
    // The callback goes through dispatchOnMain, not this coroutine, and only after initialize
    // returns its report.
    dispatchOnMain { callback(report) }
  }
}
