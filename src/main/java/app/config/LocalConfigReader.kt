/*
 * Reads the text of a local override asset through a swappable reader function, and returns any
 * exception it throws as a failed Result instead of letting it escape.
 */
package app.config

import android.content.Context

internal class LocalConfigReader(
  private val assetReader: (Context, String) -> String = { context, assetName ->
    readAsset(context, assetName)
  },
) {
  fun readOverride(context: Context, localConfigOverride: LocalConfigOverride): Result<String> {
    return runCatching {
      assetReader(context.applicationContext, localConfigOverride.assetName)
    }
  }

  private companion object {
    fun readAsset(context: Context, assetName: String): String {
      // use closes the asset stream even when reading throws.
      return context.assets.open(assetName).bufferedReader().use { it.readText() }
    }
  }
}
