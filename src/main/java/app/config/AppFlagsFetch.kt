/*
 * Fetches an app's flag list as JSON through AdConfigLoader and turns each non-blank string in it
 * into an SdkFlag.
 */
package app.config

import com.rennovia.core.init.SdkFlag
import org.json.JSONArray

internal class AppFlagsFetch(
    private val fetcher: AdConfigLoader,
    private val appId: String,
    private val timeoutMs: Int,
) {
    suspend fun run(): Result<List<SdkFlag>> {
        val path = "/public/sdk-orch/v1/app/$appId"
        val json = fetcher.fetchJson("https://cloud.adsdk.example/api", path, timeoutMs)
        if (!json.isSuccess) return Result.failure(json.exceptionOrNull()!!)
        return runCatching {
            // A missing flags array yields an empty list, and entries that fromString maps to null
            // are dropped rather than failing the whole result.
            val arr = json.getOrThrow().optJSONArray("flags") ?: JSONArray()
            (0 until arr.length())
                .map { arr.optString(it) }
                .filter { it.isNotBlank() }
                .mapNotNull { SdkFlag.fromString(it) }
        }
    }
}
