/*
 * Builds the first ConfigSnapshot for the app once its app id is resolved. In a debuggable build
 * whose manifest metadata enables it, a local asset is loaded instead of the network. Otherwise a
 * non-blank public API key is required, and config and flags are fetched concurrently. A config
 * failure fails the load, while a flags failure only becomes a warning alongside an empty flag
 * list.
 */
package app.config

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ConfigSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal class InitialConfigLoad(
    private val fetcher: AdConfigLoader,
    private val config: CoreConfig,
    private val context: Context,
) {
    suspend fun load(): Result<ConfigSnapshot> {
        val appId =
            fetcher.appIdOrFailure(config).getOrElse { return Result.failure(it) }
        val appContext = context.applicationContext
        // A package lookup that throws is turned into null, which simply disables the local
        // override.
        val appInfo =
            runCatching {
                appContext.packageManager.getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            }.getOrNull()
        // A local config asset is only honoured in debuggable builds.
        val local =
            appInfo
                ?.takeIf { it.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }
                ?.metaData
                ?.takeIf { it.getBoolean("com.rennovia.core.local_config_enabled", false) }
                ?.let {
                    // A blank or absent asset name falls back to the default asset file name.
                    LocalConfigOverride(
                        it.getString("com.rennovia.core.local_config_asset")?.ifBlank {
                            null
                        } ?: "rennovia_local_config.json",
                    )
                }
        if (local != null) {
            return fetcher.loadLocalSnapshot(appContext, appId, local)
        }
        // A null or blank key skips the network path and yields an IllegalArgumentException
        // failure.
        return config.publicApiKey
            ?.takeIf { it.isNotBlank() }
            ?.let { apiKey ->
                val deviceType = fetcher.resolveDeviceType(appContext)
                // coroutineScope keeps both fetches as children of this call, so load returns only
                // after both have finished.
                return coroutineScope {
                    val configDeferred =
                        async {
                            fetcher.fetchConfig(apiKey, appId, deviceType, config.networkTimeoutMs)
                        }
                    val flagsDeferred =
                        async {
                            fetcher.fetchFlags(appId, config.networkTimeoutMs)
                        }

                    val configResult = configDeferred.await()
                    val flagsResult = flagsDeferred.await()

                    // Flags are awaited even when the config fetch failed, but only the config
                    // result decides success or failure.
                    return@coroutineScope configResult.map { parsed ->
                        val flags = flagsResult.getOrDefault(emptyList())
                        val flagsError = flagsResult.exceptionOrNull()?.message
                        ConfigSnapshot(
                            source = ConfigSource.Network,
                            appId = appId,
                            configData = parsed.configData,
                            flags = flags,
                            flagsWarning = flagsError,
                            adapterConfigs = parsed.adapterConfigs,
                        )
                    }
                }
            } ?: Result.failure(IllegalArgumentException("CoreConfig.publicApiKey is required"))
    }
}
