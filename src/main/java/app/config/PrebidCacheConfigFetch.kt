/*
 * Fetches the current cached config JSON for an account, site and device type and parses it
 * through AdConfigLoader. Only the tablet device type gets a second attempt, against the mobile
 * path.
 */
package app.config

import org.json.JSONObject

internal class PrebidCacheConfigFetch(
    private val fetcher: AdConfigLoader,
    private val accountId: String,
    private val siteId: String,
    private val deviceType: String,
    private val timeoutMs: Int,
) {
    suspend fun run(): Result<ParsedConfigData> {
        val primaryPath = "/prebid/cache/$accountId/$siteId/$deviceType/current.json"
        val primaryResult = fetcher.fetchJson("https://cache.prebid-server.com", primaryPath, timeoutMs)
        if (primaryResult.isSuccess) return parsed(primaryResult)
        // A tablet whose own fetch fails falls back to the mobile config.
        if (deviceType == "tablet") {
            val fallbackPath = "/prebid/cache/$accountId/$siteId/mobile/current.json"
            val fallbackResult = fetcher.fetchJson("https://cache.prebid-server.com", fallbackPath, timeoutMs)
            if (fallbackResult.isSuccess) return parsed(fallbackResult)
            // A failed tablet fetch reports the fallback's error, not the primary one, and a
            // generic RuntimeException is used only when no exception is present.
            return Result.failure(fallbackResult.exceptionOrNull() ?: RuntimeException("Config fetch failed"))
        }
        return Result.failure(primaryResult.exceptionOrNull() ?: RuntimeException("Config fetch failed"))
    }

    /**
     * Parse exceptions are caught into a failure instead of propagating to the caller.
     */
    private fun parsed(json: Result<JSONObject>): Result<ParsedConfigData> =
        runCatching { fetcher.parseConfigData(json.getOrThrow()) }
}
