package app.config

/**
 * Config of a single ad slot, keyed by [slot].
 */
data class SlotConfig(
  val slot: String,
  val adUnitId: String,
  val configId: String? = null,
  val sizes: List<Any> = emptyList(),
  val targeting: Map<String, Any> = emptyMap(),
  val refreshTimeSeconds: Int? = null
)
