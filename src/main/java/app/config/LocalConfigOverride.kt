package app.config

/**
 * Local override configuration read from an asset.
 */
data class LocalConfigOverride(
  val assetName: String,
)
