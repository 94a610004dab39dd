/*
 * Checks runtimeDiagnostics and alphaSlotInventory, first on an SDK that has not been initialized
 * and then after initialize calls. Before initialize, the status is NotStarted, the config source
 * is None, personalized ads and ads both read as enabled, the inventory is empty, and refreshFlags
 * is refused. After an initialize with NO_AMAZON and personalized ads off, the diagnostics show
 * the amazon module Disabled and the served banner slots. A second initialize with a config
 * holding no banner slots empties the inventory again.
 */
package com.rennovia.core

import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.init.SdkFlag
import com.rennovia.core.request.AdFormat
import com.rennovia.core.request.AdSize
import com.rennovia.core.sample.AlphaSlot
import com.rennovia.core.sample.AlphaSlotGroup
import com.rennovia.core.sample.AlphaSlotInventory
import com.rennovia.core.sample.RuntimeDiagnostics
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TEST_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.initialize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test only: it starts from an SDK that no initialize has reached. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    @get:Rule val server = ConfigServerStub()

    @Test
    fun diagnosticsAndInventoryReflectTheLastInitializeAndAreEmptyBeforeOne() {
        // Before any initialize, both personalizedAdsEnabled and adsEnabled report true.
        assertEquals(RuntimeDiagnostics(CoreStatus.NotStarted, ConfigSource.None, personalizedAdsEnabled = true, adsEnabled = true), Rennovia.runtimeDiagnostics)
        assertEquals(AlphaSlotInventory(), Rennovia.alphaSlotInventory)
        // refreshFlags fails with NotInitialized rather than fetching flags.
        assertEquals(RennoviaError.NotInitialized, runBlocking { Rennovia.refreshFlags() }.exceptionOrNull())

        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP, "NO_AMAZON")
        // Turning off personalizedAds in the config shows up only as personalizedAdsEnabled =
        // false; adsEnabled stays true.
        initialize(TestAdapter("prebid"), TestAdapter("amazon"), config = TEST_CONFIG.copy(personalizedAds = false))

        assertEquals(
            RuntimeDiagnostics(
                coreStatus = CoreStatus.Ready,
                configSource = ConfigSource.Network,
                flags = listOf(SdkFlag.NO_AMAZON),
                personalizedAdsEnabled = false,
                adsEnabled = true,
                moduleStatuses = mapOf(ModuleId("prebid") to ModuleStatus.Ready, ModuleId("amazon") to ModuleStatus.Disabled),
            ),
            Rennovia.runtimeDiagnostics,
        )
        // The inventory keeps "nosize" with no sizes, even though PrepareBidTest shows that
        // bidding on that slot fails with InvalidConfiguration.
        val banners = listOf(
            AlphaSlot("bottom", "/1/bottom", listOf(AdSize(300, 250))),
            AlphaSlot("nosize", "/1/nosize"),
            AlphaSlot("top", "/1/top", listOf(AdSize(320, 50))),
        )
        assertEquals(AlphaSlotInventory(listOf(AlphaSlotGroup(AdFormat.Banner, banners))), Rennovia.alphaSlotInventory)

        // This config declares only one interstitial slot and no banner slot.
        server.serveConfig(APP, """{"data": {"ads": {"display": {"interstitial": [{"slot": "i", "adUnitId": "/1/i"}]}}}}""")
        // No adapters are passed, and the flags file served earlier is still in place.
        initialize()
        // The inventory reflects only the latest initialize, and this config yields no group at
        // all.
        assertEquals(AlphaSlotInventory(), Rennovia.alphaSlotInventory)
    }
}
