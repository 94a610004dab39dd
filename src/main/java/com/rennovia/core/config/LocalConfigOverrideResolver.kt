/*
 * Decides whether a bundled asset may replace remote config, and reads that asset. resolve checks
 * the app's own manifest meta-data and returns an asset name or null; loadJson then reads that
 * asset through the reader given to the constructor, which by default reads the whole asset as
 * text.
 */
package com.rennovia.core.config

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal const val LOCAL_CONFIG_ENABLED_METADATA_KEY = "com.rennovia.core.local_config_enabled"
internal const val LOCAL_CONFIG_ASSET_METADATA_KEY = "com.rennovia.core.local_config_asset"
internal const val DEFAULT_LOCAL_CONFIG_ASSET_NAME = "rennovia_local_config.json"

class LocalConfigOverrideResolver(
    private val assetReader: (Context, String) -> String = { context, assetName ->
        context.assets.open(assetName).bufferedReader().use { it.readText() }
    },
) {

    // A local override is only honoured in debuggable builds with the meta-data flag enabled.
    fun resolve(context: Context): LocalConfigOverride? {
        val appContext = context.applicationContext
        // If the lookup fails, the result is null, the same as having no override.
        val info = runCatching {
            appContext.packageManager.getApplicationInfo(
                appContext.packageName,
                PackageManager.GET_META_DATA,
            )
        }.getOrNull() ?: return null

        val isDebuggable = (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE
        if (!isDebuggable) return null

        // Without a meta-data bundle there is no override.
        val metaData = info.metaData ?: return null
        val enabled = metaData.getBoolean(LOCAL_CONFIG_ENABLED_METADATA_KEY, false)
        if (!enabled) return null

        // A missing or blank asset name falls back to the default asset.
        val assetName = metaData.getString(LOCAL_CONFIG_ASSET_METADATA_KEY)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_LOCAL_CONFIG_ASSET_NAME

        return LocalConfigOverride(assetName = assetName)
    }

    fun loadJson(context: Context, localConfigOverride: LocalConfigOverride): Result<String> {
        // A missing asset or a read error comes back as a failed Result instead of being thrown.
        return runCatching {
            assetReader(context.applicationContext, localConfigOverride.assetName)
        }
    }
}
