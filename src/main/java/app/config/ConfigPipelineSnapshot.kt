package app.config

import com.rennovia.core.init.ConfigSource

/**
 * Snapshot of the config pipeline state.
 */
data class ConfigPipelineSnapshot(
  val configSource: ConfigSource,
  val appId: String,
  val configData: ConfigData = ConfigData(),
  val flags: List<Any> = emptyList(),
  val flagsError: String? = null,
  val adapterConfigs: Map<String, Any> = emptyMap(),
)
