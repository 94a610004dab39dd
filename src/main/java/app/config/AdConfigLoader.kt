/*
 * Loads ad configuration either from a server over HTTPS or from a local asset, and returns it as
 * a ConfigLoadResult. loadConfig runs the config request and the flags request at the same time on
 * the IO dispatcher. Both requests go through fetchJson. The config JSON then passes through
 * parseConfigData, which builds per-format slot maps, global targeting, and the prebid and amazon
 * adapter maps. loadRemoteConfig fetches flags only, and loadLocalSnapshot parses a local asset
 * with the same parser and marks the result as Cache. Most failures come back as Result.failure
 * values instead of thrown exceptions.
 */
package app.config

import android.content.Context
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The only state is localConfigReader, which only loadLocalSnapshot uses; the remote paths depend
 * only on the CoreConfig passed in.
 */
class AdConfigLoader(
    private val localConfigReader: LocalConfigReader = LocalConfigReader(),
) : ConfigPipeline {
    // initial load: config and flags are fetched concurrently; a flags failure does not fail the load
    override suspend fun loadConfig(context: Context, config: CoreConfig): ConfigLoadResult = withContext(Dispatchers.IO) {
        // A null or blank appId ends the call here, before any network request is started.
        val appId = appIdOrFailure(config).getOrElse { error -> return@withContext Result.failure(error) }
        val deviceType = resolveDeviceType(context)

        val asyncConfigRequest = async {
            fetchConfig(
                baseUrl = config.asyncBaseUrl,
                appId = appId,
                deviceType = deviceType,
                timeoutMs = config.configTimeoutMs,
            )
        }

        val flagsRequest = async {
            fetchFlags(
                baseUrl = config.asyncBaseUrl,
                timeoutMs = config.flagsTimeoutMs,
            )
        }

        // Both requests are already running, so the total wait is roughly the slower of the two,
        // bounded by their separate timeouts.
        val configResult = asyncConfigRequest.await()
        val flagsFetchResult = flagsRequest.await()

        // A failed config result fails the whole load whatever happened with flags; map only runs
        // for a successful config.
        configResult.map { parsedConfig ->
            val flagsPayload = flagsFetchResult.getOrDefault(JSONObject().put("error", "flagsUnavailable"))
            ConfigSnapshot(
                configSource = ConfigSource.Server,
                appId = appId,
                configData = parsedConfig.configData,
                flags = parseFlags(flagsPayload),
                flagsError = flagsFetchResult.exceptionOrNull()?.message,
                adapterConfigs = parsedConfig.adapterConfigs,
            )
        }
    }

    // flags only: config data and adapter configs stay empty
    suspend fun loadRemoteConfig(config: CoreConfig): ConfigLoadResult = withContext(Dispatchers.IO) {
        val appId = appIdOrFailure(config).getOrElse { error -> return@withContext Result.failure(error) }

        val flagsPayloadResult = fetchFlags(
            baseUrl = config.asyncBaseUrl,
            timeoutMs = config.flagsTimeoutMs,
        )

        // Unlike loadConfig, a flags failure here fails the whole result, so flagsError is only
        // ever null on success.
        flagsPayloadResult.map { flagsPayload ->
            ConfigSnapshot(
                configSource = ConfigSource.Server,
                appId = appId,
                configData = ConfigData(
                    slotsByFormat = emptyMap(),
                    globalTargeting = emptyMap(),
                ),
                flags = parseFlags(flagsPayload),
                flagsError = null,
                adapterConfigs = emptyMap(),
            )
        }
    }

    private fun appIdOrFailure(config: CoreConfig): Result<String> {
        // Whitespace-only ids such as "  " count as missing and produce the
        // IllegalArgumentException below.
        val appId = config.appId?.takeIf { it.isNotBlank() }
        return if (appId != null) {
            Result.success(appId)
        } else {
            Result.failure(IllegalArgumentException("CoreConfig.appId is required"))
        }
    }

    /**
     * Classifies by smallest screen width: 600dp gives "tablet" and 599dp gives "mobile", whatever
     * the orientation.
     */
    private fun resolveDeviceType(context: Context): String =
        if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "mobile"

    private suspend fun fetchConfig(
        baseUrl: String,
        appId: String,
        deviceType: String,
        timeoutMs: Int,
    ): Result<ParsedConfigData> = withContext(Dispatchers.IO) {
        // The path is appended directly to baseUrl, so baseUrl needs a trailing slash; mapCatching
        // turns parse exceptions into failures.
        fetchJson(
            baseUrl = baseUrl,
            path = "config/android/$appId/$deviceType",
            timeoutMs = timeoutMs,
        ).mapCatching(::parseConfigData)
    }

    private suspend fun fetchFlags(
        baseUrl: String,
        timeoutMs: Int,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        fetchJson(
            baseUrl = baseUrl,
            path = "flags/android",
            timeoutMs = timeoutMs,
        )
    }

    fun loadLocalSnapshot(
        context: Context,
        appId: String,
        localOverride: LocalConfigOverride,
    ): ConfigLoadResult {
        // A read failure is wrapped with the asset name so the cause stays attached for callers.
        val jsonText = localConfigReader.readOverride(context, localOverride)
            .getOrElse { error ->
                return Result.failure(
                    RuntimeException("Failed to load local config asset '${localOverride.assetName}'", error)
                )
            }

        // Any exception from JSONObject or parseConfigData, including getBoolean and getInt
        // errors, becomes a failure naming the asset.
        val config = runCatching {
            parseConfigData(JSONObject(jsonText))
        }.getOrElse { error ->
            return Result.failure(
                RuntimeException("Failed to parse local config asset '${localOverride.assetName}'", error)
            )
        }

        // Local snapshots carry no flags and report ConfigSource.Cache, even though they use the
        // same parser as server responses.
        return Result.success(
            ConfigSnapshot(
                configSource = ConfigSource.Cache,
                appId = appId,
                configData = config.configData,
                flags = emptyList(),
                flagsError = null,
                adapterConfigs = config.adapterConfigs,
            )
        )
    }

    private fun fetchJson(
        baseUrl: String,
        path: String,
        timeoutMs: Int,
    ): Result<JSONObject> {
        // Plain string concatenation: a baseUrl without a trailing slash merges its last segment
        // with the path.
        val endpoint = URL("$baseUrl$path")
        val connection = (endpoint.openConnection() as HttpsURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
        }

        return try {
            connection.connect()
            val statusCode = connection.responseCode
            // errorStream can be null for error responses; orEmpty then leaves body as "" so the
            // status check below still runs.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.let { input ->
                InputStreamReader(input, Charsets.UTF_8).buffered().use { reader -> reader.readText() }
            }.orEmpty()

            // Any status outside 200..299, for example 404, fails with the status and whatever
            // body was read.
            if (statusCode !in 200..299) {
                return Result.failure(
                    RuntimeException("Request failed: $statusCode, body=$body")
                )
            }

            // A 2xx response with an empty or whitespace body fails here, before JSONObject would
            // throw.
            if (body.isBlank()) {
                return Result.failure(RuntimeException("Request returned empty body for $path"))
            }

            // A body that is valid JSON but not an object, such as an array, throws JSONException,
            // which is caught below.
            Result.success(JSONObject(body))
        } catch (ioException: IOException) {
            Result.failure(ioException)
        } catch (jsonException: JSONException) {
            Result.failure(jsonException)
        } finally {
            // Runs on every exit path, including the early returns inside try, so the connection
            // is released each time.
            connection.disconnect()
        }
    }

    private fun parseConfigData(json: JSONObject): ParsedConfigData {
        // A missing data object yields empty slot maps, empty targeting and empty adapter maps
        // instead of an error.
        val data = json.optJSONObject("data") ?: JSONObject()
        val ads = data.optJSONObject("ads")
        val display = ads?.optJSONObject("display") ?: JSONObject()
        val video = ads?.optJSONObject("video") ?: JSONObject()

        // flatten all format containers into slotsByFormat[format][slotKey]
        val slotsByFormat = mutableMapOf<AdFormat, MutableMap<String, SlotConfig>>()

        // Slots are keyed by slot name within a format, so a later array overwrites an earlier one
        // with the same key.
        fun addSlots(slots: List<SlotConfig>, format: AdFormat) {
            for (slot in slots) {
                slotsByFormat
                    .getOrPut(format) { mutableMapOf() }[slot.slot] = slot
            }
        }

        addSlots(parseAdUnits(display.optJSONArray("banner"), AdFormat.Banner), AdFormat.Banner)
        addSlots(parseAdUnits(display.optJSONArray("inlineAdaptiveBanner"), AdFormat.Banner), AdFormat.Banner)
        addSlots(parseAdUnits(display.optJSONArray("anchoredAdaptiveBanner"), AdFormat.Banner), AdFormat.Banner)
        // Display and video interstitials share AdFormat.Interstitial; because the video array is
        // added later, it wins on duplicate slot keys.
        addSlots(parseAdUnits(display.optJSONArray("interstitial"), AdFormat.Interstitial), AdFormat.Interstitial)
        addSlots(parseAdUnits(display.optJSONArray("native"), AdFormat.Native), AdFormat.Native)
        addSlots(parseAdUnits(display.optJSONArray("googleNative"), AdFormat.Native), AdFormat.Native)
        addSlots(parseAdUnits(video.optJSONArray("rewardedAd"), AdFormat.Rewarded), AdFormat.Rewarded)
        addSlots(parseAdUnits(video.optJSONArray("interstitial"), AdFormat.Interstitial), AdFormat.Interstitial)
        addSlots(parseAdUnits(video.optJSONArray("instream"), AdFormat.InStream), AdFormat.InStream)

        val globalTargeting = parseTargeting(data.optJSONObject("targetingMap"))

        val prebid = data.optJSONObject("prebid")
        val prebidConfig: Map<String, Any> = if (prebid == null) {
            emptyMap()
        } else {
            buildMap {
                // optString returns "" for a missing key, so the blank check leaves absent fields
                // out of the map.
                prebid.optString("storedRequestId").takeIf { it.isNotBlank() }?.let { put("storedRequestId", it) }
                // host is forwarded as serverUrl
                prebid.optString("host").takeIf { it.isNotBlank() }?.let { put("serverUrl", it) }
                // getBoolean and getInt throw JSONException when the value cannot be coerced.
                // mapCatching in fetchConfig and runCatching in loadLocalSnapshot turn that into a
                // failure result.
                if (prebid.has("prebidBidding")) put("prebidBidding", prebid.getBoolean("prebidBidding"))
                if (prebid.has("timeout")) put("timeout", prebid.getInt("timeout"))
                if (prebid.has("creativeFactoryTimeout")) put("creativeFactoryTimeout", prebid.getInt("creativeFactoryTimeout"))
                prebid.optString("omidPartnerName").takeIf { it.isNotBlank() }?.let { put("omidPartnerName", it) }
                prebid.optString("omidPartnerVersion").takeIf { it.isNotBlank() }?.let { put("omidPartnerVersion", it) }
            }
        }

        val amazon = data.optJSONObject("amazon")
        val amazonConfig: Map<String, Any> = if (amazon == null) {
            emptyMap()
        } else {
            buildMap {
                // appID is forwarded as appId
                amazon.optString("appID").takeIf { it.isNotBlank() }?.let { put("appId", it) }
                // Booleans are only read when the key exists; a missing flag is omitted, not
                // stored as false.
                if (amazon.has("amazonBidding")) put("amazonBidding", amazon.getBoolean("amazonBidding"))
                if (amazon.has("debug")) put("debug", amazon.getBoolean("debug"))
                if (amazon.has("useGeoLocation")) put("useGeoLocation", amazon.getBoolean("useGeoLocation"))
            }
        }

        // Both adapter keys are always present, holding an empty map when their section is absent.
        return ParsedConfigData(
            configData = ConfigData(
                slotsByFormat = slotsByFormat.mapValues { it.value.toMap() },
                globalTargeting = globalTargeting,
            ),
            adapterConfigs = mapOf(
                "prebid" to prebidConfig,
                "amazon" to amazonConfig,
            ),
        )
    }

    private fun parseAdUnits(array: JSONArray?, adFormat: AdFormat): List<SlotConfig> {
        if (array == null) return emptyList()
        // optJSONObject yields null for entries that are not objects; those nulls are dropped
        // below.
        val units = (0 until array.length()).map { array.optJSONObject(it) }

        return units.mapNotNull { unit ->
            if (unit == null) return@mapNotNull null

            // Falls back to "key" when "slot" is blank. For example, slot "" with key " top "
            // becomes "top".
            val slot = unit.optString("slot").ifBlank { unit.optString("key") }.trim()
            val adUnitId = unit.optString("adUnitId").trim()
            // Units without a usable slot or ad unit id are skipped silently rather than failing
            // the parse.
            if (slot.isBlank() || adUnitId.isBlank()) return@mapNotNull null

            val configId = unit.optString("configId").takeIf { it.isNotBlank() }
            val validSizes = parseAdSizes(unit.optJSONArray("validAdSizes"))
            val adSizes = parseAdSizes(unit.optJSONArray("adSizes"))

            // Native units ignore width and height, but validAdSizes or adSizes still apply to
            // them.
            val sizes = if (adFormat == AdFormat.Native) {
                emptyList()
            } else {
                val width = unit.optInt("width")
                val height = unit.optInt("height")
                // optInt returns 0 for a missing or non-numeric value, so either dimension missing
                // gives no size.
                if (width > 0 && height > 0) {
                    listOf(AdSize(width, height))
                } else {
                    emptyList()
                }
            }

            // prefer validAdSizes over adSizes over width/height
            val mappedSizes = when {
                validSizes.isNotEmpty() -> validSizes
                adSizes.isNotEmpty() -> adSizes
                else -> sizes
            }

            SlotConfig(
                slot = slot,
                adUnitId = adUnitId,
                configId = configId,
                sizes = mappedSizes,
                targeting = parseTargeting(unit.optJSONObject("targetingMap")),
                refreshTimeSeconds = unit.optInt("refreshTimeSeconds").takeIf { it > 0 },
            )
        }
    }

    private fun parseAdSizes(array: JSONArray?): List<AdSize> {
        if (array == null || array.length() == 0) return emptyList()
        // Entries that are not objects, or that have non-positive dimensions, are dropped. For
        // example, [{320x50},{0x250}] yields one AdSize.
        return (0 until array.length()).map { index -> array.optJSONObject(index) }.mapNotNull { item ->
            if (item == null) return@mapNotNull null
            val width = item.optInt("width")
            val height = item.optInt("height")
            if (width > 0 && height > 0) AdSize(width, height) else null
        }
    }

    // keeps string values and non-empty lists of non-blank strings; other value types are skipped
    private fun parseTargeting(json: JSONObject?): Map<String, Any> {
        if (json == null) return emptyMap()
        val targeting = mutableMapOf<String, Any>()
        for (key in json.keys()) {
            when (val value = json.opt(key)) {
                is String -> targeting[key] = value
                is JSONArray -> {
                    val values = buildList {
                        for (i in 0 until value.length()) {
                            // optString stringifies non-string items, so ["a"," ",3] becomes
                            // ["a","3"].
                            val item = value.optString(i)
                            if (item.isNotBlank()) add(item)
                        }
                    }
                    // An array with no non-blank items leaves the key out entirely instead of
                    // storing an empty list.
                    if (values.isNotEmpty()) {
                        targeting[key] = values
                    }
                }
            }
        }
        return targeting
    }
}
