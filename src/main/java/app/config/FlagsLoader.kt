/*
 * Loads flags by first resolving the app id from CoreConfig, passing on its failure unchanged,
 * then fetching flags with the configured network timeout.
 */
package app.config

import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.SdkFlag

internal class FlagsLoader(
    private val fetcher: AdConfigLoader,
    private val config: CoreConfig,
) {
    suspend fun load(): Result<List<SdkFlag>> {
        val appId =
            fetcher.appIdOrFailure(config).getOrElse { return Result.failure(it) }
        return fetcher.fetchFlags(appId, config.networkTimeoutMs)
    }
}
