package app.config

/**
 * Parsed config: [ConfigData] plus the adapter config map.
 */
data class ParsedConfigData(
  val configData: ConfigData,
  val adapterConfigs: Map<String, Any?>
)
