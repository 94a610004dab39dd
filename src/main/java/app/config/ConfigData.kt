package app.config

import com.rennovia.core.request.AdFormat

/**
 * Parsed config data.
 *
 * slotsByFormat maps AdFormat → (adSlotId → SlotConfig).
 */
data class ConfigData(
  val slotsByFormat: Map<AdFormat, Map<String, SlotConfig>> = emptyMap(),
  val globalTargeting: Map<String, Any> = emptyMap(),
) {
  /**
   * Null when the format has no slots or the slot id is absent.
   */
  fun getSlot(adSlot: String, format: AdFormat): SlotConfig? =
    slotsByFormat[format]?.get(adSlot)
}
