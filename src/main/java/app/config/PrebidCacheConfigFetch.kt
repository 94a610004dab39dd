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
        val device = "/prebid/cache/$accountId/$siteId/$deviceType/current.json"
        val r = fetcher.fetchJson("https://cache.prebid-server.com", device, timeoutMs)
        if (r.isSuccess) return parsed(r)
        // A tablet whose own fetch fails falls back to the mobile config.
        if (deviceType == "tablet") {
            val mobile = "/prebid/cache/$accountId/$siteId/mobile/current.json"
            val alt = fetcher.fetchJson("https://cache.prebid-server.com", mobile, timeoutMs)
            if (alt.isSuccess) return parsed(alt)
            // If both fetches fail, the mobile error is reported and the tablet error is dropped.
            return Result.failure(alt.exceptionOrNull() ?: RuntimeException("Config fetch failed"))
        }
        return Result.failure(r.exceptionOrNull() ?: RuntimeException("Config fetch failed"))
    }

    /**
     * Parse exceptions are caught and returned as a failure, so run() never throws for bad config
     * data.
     */
    private fun parsed(json: Result<JSONObject>): Result<ParsedConfigData> =
        runCatching { fetcher.parseConfigData(json.getOrThrow()) }
}
