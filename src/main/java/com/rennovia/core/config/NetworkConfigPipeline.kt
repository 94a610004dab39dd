/*
 * Loads an app's ad configuration and SDK flags, either from a local asset override or over HTTPS,
 * and returns them as a ConfigPipelineSnapshot. load validates appId, then asks the override
 * resolver; an override short-circuits to loadLocalSnapshot, otherwise the public API key is
 * required and the config and flags requests run concurrently. The config URL depends on a device
 * type derived from screen width, and tablets retry with the mobile path. parseConfigData turns
 * the JSON into slot configs per format and slot name, global targeting, and option maps for the
 * prebid and amazon adapters. refreshFlags repeats only the flags request.
 */
package com.rennovia.core.config

import android.content.Context
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.SdkFlag
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The resolver is used twice per local load: load asks it whether an override applies, and
 * loadLocalSnapshot reads the asset through it.
 */
class NetworkConfigPipeline(
    private val localConfigOverrideResolver: LocalConfigOverrideResolver = LocalConfigOverrideResolver(),
) : ConfigPipeline {

    /**
     * Checks run in a fixed order: a missing appId fails before the override is consulted, while
     * publicApiKey is only checked on the network path, so a local override works without a key.
     */
    override suspend fun load(context: Context, config: CoreConfig): Result<ConfigPipelineSnapshot> =
        withContext(Dispatchers.IO) {
            // getOrElse returns from the whole withContext block, so the failure Result becomes
            // load's result unchanged.
            val appId = appIdOrFailure(config).getOrElse { return@withContext Result.failure(it) }
            val applicationContext = context.applicationContext
            // When an override resolves, no network request is made and the snapshot comes from
            // the asset alone.
            localConfigOverrideResolver.resolve(applicationContext)?.let { localConfigOverride ->
                return@withContext loadLocalSnapshot(
                    context = applicationContext,
                    appId = appId,
                    localConfigOverride = localConfigOverride,
                )
            }
            val key = config.publicApiKey
            if (key.isNullOrBlank()) {
                return@withContext Result.failure(IllegalArgumentException("CoreConfig.publicApiKey is required"))
            }
            // Computed once and shared by the config request; the flags request does not depend on
            // device type.
            val deviceType = resolveDeviceType(applicationContext)

            // The config and flags requests run at the same time, each with its own timeout. Only
            // a config failure fails the load. A flags failure still yields a snapshot, with empty
            // flags and the error message in flagsError.
            coroutineScope {
                val configDeferred = async {
                    fetchConfig(
                        publicApiKey = key,
                        appId = appId,
                        deviceType = deviceType,
                        timeoutMs = config.networkTimeoutMs,
                    )
                }
                val flagsDeferred = async {
                    fetchFlags(appId = appId, timeoutMs = config.networkTimeoutMs)
                }

                // Both results are awaited even when the config fetch fails, so a load never
                // finishes while the flags request is still running.
                val configResult = configDeferred.await()
                val flagsResult = flagsDeferred.await()

                // A config failure passes through map unchanged; otherwise the flags result is
                // split into a list (empty on failure) and an error message.
                configResult.map { parsedConfigData ->
                    ConfigPipelineSnapshot(
                        configSource = ConfigSource.Network,
                        appId = appId,
                        configData = parsedConfigData.configData,
                        flags = flagsResult.getOrDefault(emptyList()),
                        flagsError = flagsResult.exceptionOrNull()?.message,
                        adapterConfigs = parsedConfigData.adapterConfigs,
                    )
                }
            }
        }

    /**
     * Uses the same appId check and flags request as load, without touching the override or the
     * config endpoint.
     */
    override suspend fun refreshFlags(context: Context, config: CoreConfig): Result<List<SdkFlag>> =
        withContext(Dispatchers.IO) {
            val appId = appIdOrFailure(config).getOrElse { return@withContext Result.failure(it) }
            fetchFlags(appId = appId, timeoutMs = config.networkTimeoutMs)
        }

    private fun appIdOrFailure(config: CoreConfig): Result<String> {
        val appId = config.appId
        // isNullOrBlank also rejects whitespace-only IDs such as "  ".
        return if (appId.isNullOrBlank()) {
            Result.failure(IllegalArgumentException("CoreConfig.appId is required"))
        } else {
            Result.success(appId)
        }
    }

    /**
     * Reading and parsing fail separately, each wrapped with a message naming the asset and the
     * original error kept as cause.
     */
    private fun loadLocalSnapshot(
        context: Context,
        appId: String,
        localConfigOverride: LocalConfigOverride,
    ): Result<ConfigPipelineSnapshot> {
        val rawLocalJson = localConfigOverrideResolver.loadJson(
            context = context,
            localConfigOverride = localConfigOverride,
        ).getOrElse { throwable ->
            return Result.failure(
                RuntimeException(
                    "Failed to load local config asset '${localConfigOverride.assetName}'",
                    throwable,
                )
            )
        }

        // runCatching covers both invalid JSON and typed reads inside parseConfigData, such as
        // getBoolean on a non-boolean prebid field.
        val parsedConfigData = runCatching {
            parseConfigData(JSONObject(rawLocalJson))
        }.getOrElse { throwable ->
            return Result.failure(
                RuntimeException(
                    "Failed to parse local config asset '${localConfigOverride.assetName}'",
                    throwable,
                )
            )
        }

        // No flags request is made on this path, so flags is empty and flagsError is null rather
        // than an error message.
        return Result.success(
            ConfigPipelineSnapshot(
                configSource = ConfigSource.Cache,
                appId = appId,
                configData = parsedConfigData.configData,
                flags = emptyList(),
                flagsError = null,
                adapterConfigs = parsedConfigData.adapterConfigs,
            )
        )
    }

    /**
     * smallestScreenWidthDp is the smaller side regardless of orientation, so a 600dp device is
     * "tablet" and a 411dp phone is "mobile" in either rotation.
     */
    private fun resolveDeviceType(context: Context): String {
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        return if (smallestWidthDp >= TABLET_MIN_WIDTH_DP) DEVICE_TYPE_TABLET else DEVICE_TYPE_MOBILE
    }

    private suspend fun fetchConfig(
        publicApiKey: String,
        appId: String,
        deviceType: String,
        timeoutMs: Int,
    ): Result<ParsedConfigData> = withContext(Dispatchers.IO) {
        // For key "k", app "a" on a tablet this is "/prebid/cache/k/a/tablet/current.json".
        val primaryPath = "/prebid/cache/$publicApiKey/$appId/$deviceType/current.json"
        val primaryResult = fetchJson(
            baseUrl = CONFIG_BASE_URL,
            path = primaryPath,
            timeoutMs = timeoutMs,
        )

        // A fetched body that fails to parse becomes a failure through mapCatching and does not
        // trigger the tablet fallback below.
        if (primaryResult.isSuccess) {
            return@withContext primaryResult.mapCatching { configJson ->
                parseConfigData(configJson)
            }
        }

        // Tablets fall back to the mobile config when no tablet-specific one is available.
        if (deviceType == DEVICE_TYPE_TABLET) {
            // Same path with the device segment forced to mobile.
            val fallbackPath = "/prebid/cache/$publicApiKey/$appId/$DEVICE_TYPE_MOBILE/current.json"
            val fallbackResult = fetchJson(
                baseUrl = CONFIG_BASE_URL,
                path = fallbackPath,
                timeoutMs = timeoutMs,
            )

            if (fallbackResult.isSuccess) {
                return@withContext fallbackResult.mapCatching { configJson ->
                    parseConfigData(configJson)
                }
            }

            // Only the fallback's error is returned; the tablet request's error is discarded.
            return@withContext Result.failure(
                fallbackResult.exceptionOrNull() ?: RuntimeException("Config fetch failed")
            )
        }

        // Mobile devices have no second attempt, so the primary error is returned directly.
        Result.failure(primaryResult.exceptionOrNull() ?: RuntimeException("Config fetch failed"))
    }

    private suspend fun fetchFlags(
        appId: String,
        timeoutMs: Int,
    ): Result<List<SdkFlag>> = withContext(Dispatchers.IO) {
        // Flags use a separate base URL and depend only on appId.
        val flagsPath = "/public/sdk-orch/v1/app/$appId"
        // A missing "flags" array yields an empty list; entries are read with optString, blanks
        // are removed, and any value SdkFlag.fromString maps to null is skipped.
        fetchJson(
            baseUrl = FLAGS_BASE_URL,
            path = flagsPath,
            timeoutMs = timeoutMs,
        ).mapCatching { flagsJson ->
            val flagsArray = flagsJson.optJSONArray("flags") ?: JSONArray()
            (0 until flagsArray.length())
                .map { index -> flagsArray.optString(index) }
                .filter { it.isNotBlank() }
                .mapNotNull { rawFlag -> SdkFlag.fromString(rawFlag) }
        }
    }

    /**
     * Makes one GET with the same timeout for connecting and reading, and succeeds only for a 2xx
     * status with a non-blank body that parses as a JSON object.
     */
    private fun fetchJson(baseUrl: String, path: String, timeoutMs: Int): Result<JSONObject> {
        val connection = (URL(baseUrl + path).openConnection() as HttpsURLConnection).apply {
            requestMethod = METHOD_GET
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }

        return try {
            connection.connect()
            val statusCode = connection.responseCode
            // Both the status check and the choice between inputStream and errorStream use the
            // inclusive 200..299 range; a missing stream reads as an empty string through orEmpty.
            val responseText = if (statusCode in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()

            if (statusCode !in HTTP_SUCCESS_MIN..HTTP_SUCCESS_MAX) {
                // The error body is included in the message to keep the server's explanation with
                // the status code.
                Result.failure(RuntimeException("Request failed: $statusCode, body=$responseText"))
            } else if (responseText.isBlank()) {
                Result.failure(RuntimeException("Request returned empty body for $path"))
            } else {
                Result.success(JSONObject(responseText))
            }
        } catch (exception: IOException) {
            Result.failure(exception)
        } catch (exception: JSONException) {
            Result.failure(exception)
        } finally {
            // Runs after every outcome of the try, including the failure branches.
            connection.disconnect()
        }
    }

    /**
     * Missing "data", "ads", "display" or "video" objects are replaced by empty ones, so an empty
     * JSON object yields no slots, empty global targeting, and both adapter keys mapped to empty
     * maps.
     */
    internal fun parseConfigData(configJson: JSONObject): ParsedConfigData {
        val dataObject = configJson.optJSONObject("data") ?: JSONObject()
        val adsObject = dataObject.optJSONObject("ads")
        val displayObject = adsObject?.optJSONObject("display") ?: JSONObject()
        val videoObject = adsObject?.optJSONObject("video") ?: JSONObject()

        val slotsByFormat: MutableMap<AdFormat, MutableMap<String, SlotConfig>> = mutableMapOf()

        // A format key is created only when at least one slot parses, and a later slot with the
        // same name in the same format replaces an earlier one.
        fun collect(format: AdFormat, array: JSONArray?) {
            parseSlotArray(array = array, defaultFormat = format).forEach { slotConfig ->
                val formatMap = slotsByFormat.getOrPut(format) { mutableMapOf() }
                formatMap[slotConfig.slot] = slotConfig
            }
        }

        // Several JSON arrays feed one format; with the call order here, a slot "home" in both
        // "banner" and "anchoredAdaptiveBanner" keeps the anchored entry.
        collect(AdFormat.Banner, displayObject.optJSONArray("banner"))
        collect(AdFormat.Banner, displayObject.optJSONArray("inlineAdaptiveBanner"))
        collect(AdFormat.Banner, displayObject.optJSONArray("anchoredAdaptiveBanner"))
        collect(AdFormat.Interstitial, displayObject.optJSONArray("interstitial"))
        collect(AdFormat.Native, displayObject.optJSONArray("native"))
        collect(AdFormat.Native, displayObject.optJSONArray("googleNative"))

        collect(AdFormat.Rewarded, videoObject.optJSONArray("rewardedAd"))
        // Video interstitials are merged into the same Interstitial map as display ones, so a
        // same-named video slot overrides the display slot.
        collect(AdFormat.Interstitial, videoObject.optJSONArray("interstitial"))
        collect(AdFormat.InStream, videoObject.optJSONArray("instream"))

        // The mutable inner maps are copied into read-only maps before being stored in ConfigData.
        val slots = slotsByFormat.mapValues { (_, valueMap) -> valueMap.toMap() }
        val configData = ConfigData(
            slotsByFormat = slots,
            globalTargeting = parseTargetingMap(dataObject.optJSONObject("targetingMap")),
        )

        // Both adapter IDs are always present, with an empty map when their section is absent.
        val adapterConfigs: Map<String, Map<String, Any?>> = mapOf(
            PREBID_ADAPTER_ID to parsePrebidConfig(dataObject),
            AMAZON_ADAPTER_ID to parseAmazonConfig(dataObject),
        )

        return ParsedConfigData(
            configData = configData,
            adapterConfigs = adapterConfigs,
        )
    }

    /**
     * String options are kept only when non-blank, and "host" is stored under the key "serverUrl";
     * boolean and int options use the throwing getters, so a wrongly typed value fails the whole
     * parse.
     */
    private fun parsePrebidConfig(dataObject: JSONObject): Map<String, Any?> {
        val prebidObject = dataObject.optJSONObject("prebid") ?: return emptyMap()
        return buildMap {
            prebidObject.optString("storedRequestId").takeIf { it.isNotBlank() }?.let { put("storedRequestId", it) }
            prebidObject.optString("host").takeIf { it.isNotBlank() }?.let { put("serverUrl", it) }
            if (prebidObject.has("prebidBidding")) put("prebidBidding", prebidObject.getBoolean("prebidBidding"))
            if (prebidObject.has("timeout")) put("timeout", prebidObject.getInt("timeout"))
            if (prebidObject.has("creativeFactoryTimeout")) {
                put("creativeFactoryTimeout", prebidObject.getInt("creativeFactoryTimeout"))
            }
            prebidObject.optString("omidPartnerName").takeIf { it.isNotBlank() }?.let { put("omidPartnerName", it) }
            prebidObject.optString("omidPartnerVersion").takeIf { it.isNotBlank() }?.let {
                put("omidPartnerVersion", it)
            }
        }
    }

    /**
     * The JSON key "appID" is stored as "appId"; booleans are read with getBoolean, so a wrong
     * type fails the parse.
     */
    private fun parseAmazonConfig(dataObject: JSONObject): Map<String, Any?> {
        val amazonObject = dataObject.optJSONObject("amazon") ?: return emptyMap()
        return buildMap {
            amazonObject.optString("appID").takeIf { it.isNotBlank() }?.let { put("appId", it) }
            if (amazonObject.has("amazonBidding")) put("amazonBidding", amazonObject.getBoolean("amazonBidding"))
            if (amazonObject.has("debug")) put("debug", amazonObject.getBoolean("debug"))
            if (amazonObject.has("useGeoLocation")) put("useGeoLocation", amazonObject.getBoolean("useGeoLocation"))
        }
    }

    /**
     * Entries that are not objects, or that lack a slot name or ad unit ID after trimming, are
     * skipped rather than failing the array.
     */
    private fun parseSlotArray(array: JSONArray?, defaultFormat: AdFormat): List<SlotConfig> {
        if (array == null) return emptyList()

        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null

            // "key" is used only when "slot" is blank; for {"key":" top ","adUnitId":"u1"} the
            // slot name is "top".
            val slotName = item.optString("slot").ifBlank { item.optString("key") }.trim()
            val adUnitId = item.optString("adUnitId").trim()
            if (slotName.isBlank() || adUnitId.isBlank()) return@mapNotNull null

            // Unlike the slot name and ad unit ID, configId is not trimmed; a blank value becomes
            // null.
            val configId = item.optString("configId").takeIf { it.isNotBlank() }
            val sizes = parseSlotSizes(slotJson = item, format = defaultFormat)
            val slotTargetingMap = parseTargetingMap(item.optJSONObject("targetingMap"))
            // Missing, zero or negative values become null.
            val refreshSeconds = item.optInt("refreshTimeSeconds").takeIf { it > 0 }

            SlotConfig(
                slot = slotName,
                adUnitId = adUnitId,
                configId = configId,
                sizes = sizes,
                targeting = slotTargetingMap,
                refreshTimeSeconds = refreshSeconds,
            )
        }
    }

    /**
     * Sizes come from the first non-empty source: "validAdSizes", then "adSizes", then top-level
     * width and height; for example width 320 and height 50 with no arrays gives one 320x50 size.
     */
    private fun parseSlotSizes(slotJson: JSONObject, format: AdFormat): List<AdSize> {
        val validAdSizes = parseValidSizesArray(slotJson.optJSONArray("validAdSizes"))
        val adSizesFromField = parseValidSizesArray(slotJson.optJSONArray("adSizes"))
        // Native slots get no width/height fallback, so without size arrays their list is empty.
        val fallbackSizes = if (format == AdFormat.Native) {
            emptyList()
        } else {
            val width = slotJson.optInt("width")
            val height = slotJson.optInt("height")
            if (width > 0 && height > 0) listOf(AdSize(width, height)) else emptyList()
        }

        return when {
            validAdSizes.isNotEmpty() -> validAdSizes
            adSizesFromField.isNotEmpty() -> adSizesFromField
            else -> fallbackSizes
        }
    }

    /**
     * Entries that are not objects or lack a positive width and height are dropped, so
     * {"width":300} alone contributes nothing.
     */
    private fun parseValidSizesArray(rawSizes: JSONArray?): List<AdSize> {
        if (rawSizes == null || rawSizes.length() == 0) return emptyList()

        return (0 until rawSizes.length()).mapNotNull { index ->
            val sizeJson = rawSizes.optJSONObject(index) ?: return@mapNotNull null
            val width = sizeJson.optInt("width")
            val height = sizeJson.optInt("height")
            if (width > 0 && height > 0) AdSize(width, height) else null
        }
    }

    /**
     * String values are kept as they are, arrays become lists of their non-blank elements read as
     * strings, and numbers, booleans and nested objects are ignored.
     */
    private fun parseTargetingMap(targetingJson: JSONObject?): Map<String, Any> {
        if (targetingJson == null) return emptyMap()

        return buildMap {
            val keys = targetingJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                when (val value = targetingJson.opt(key)) {
                    is String -> put(key, value)
                    is JSONArray -> {
                        // For ["1","",2] the list is ["1","2"], because optString renders the
                        // number 2 as text.
                        val list = (0 until value.length())
                            .map { idx -> value.optString(idx) }
                            .filter { it.isNotBlank() }
                        // An array that is empty after filtering adds no key at all.
                        if (list.isNotEmpty()) {
                            put(key, list)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    private companion object {
        private const val CONFIG_BASE_URL = "https://cdn.config-cache.example"
        private const val FLAGS_BASE_URL = "https://cloud.sdk-vendor.example/api"
        private const val METHOD_GET = "GET"
        private const val DEVICE_TYPE_MOBILE = "mobile"
        private const val DEVICE_TYPE_TABLET = "tablet"
        /**
         * Compared with >=, so exactly 600dp counts as a tablet.
         */
        private const val TABLET_MIN_WIDTH_DP = 600
        /**
         * Both bounds are inclusive, covering 200 through 299.
         */
        private const val HTTP_SUCCESS_MIN = 200
        private const val HTTP_SUCCESS_MAX = 299
        private const val PREBID_ADAPTER_ID = "prebid"
        private const val AMAZON_ADAPTER_ID = "amazon"
    }
}
