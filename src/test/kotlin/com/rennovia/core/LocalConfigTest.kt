/*
 * Tests the choice between the network config and a local asset. The network serves a phone config
 * with NO_ADS, so any test can tell which path a load took. With the manifest flag on in a
 * debuggable app, the config comes from the asset, is reported as Cache, and no server flags
 * apply. With the flag off, the network is used. With a missing asset, nothing loads. Once the app
 * is no longer debuggable, the network is used even with the flag on.
 */
package com.rennovia.core

import android.content.pm.ApplicationInfo
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.initialize
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host app is src/test/host: debuggable, with the local config off in its manifest. */
@RunWith(RobolectricTestRunner::class)
class LocalConfigTest {
    /** Serves a phone config, so a load that takes the network path says Network. */
    @get:Rule val server = ConfigServerStub()

    /**
     * Both getters read Robolectric's mutable package info, so metadata and flag changes made here
     * are what the next initialize sees.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val appInfo: ApplicationInfo
        get() = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!

    @Before
    fun serveNetworkConfig() {
        server.serveConfig(APP, PHONE_CONFIG)
        // NO_ADS is served so that a test can tell whether the flags came from the network.
        server.serveFlags(APP, "NO_ADS")
    }

    @Test
    fun aDebuggableAppWithTheFlagOnReadsItsAssetInsteadOfTheNetwork() {
        appInfo.metaData.putBoolean("com.rennovia.core.local_config_enabled", true)
        val prebid = TestAdapter("prebid")

        val report = initialize(prebid)

        // The local asset is reported as Cache, and the core is Ready although the server serves
        // NO_ADS.
        assertEquals(ConfigSource.Cache, report.configSource)
        assertEquals(CoreStatus.Ready, report.coreStatus)
        // prebid receives only the asset's own section, not the served phone section.
        assertEquals(mapOf("storedRequestId" to "local-sr"), prebid.adapterConfig)
        assertEquals(listOf("local_top"), Rennovia.alphaSlotInventory.groups.single().slots.map { it.adSlot })
        // The server's NO_ADS is absent, so the local path does not take the network flags.
        assertEquals(emptyList<Any>(), Rennovia.getFlags())
    }

    @Test
    fun aMissingAssetFailsTheLoadAndANonDebuggableAppOrTheFlagOffTakesTheNetwork() {
        assertEquals(ConfigSource.Network, initialize(TestAdapter("prebid")).configSource)

        appInfo.metaData.putBoolean("com.rennovia.core.local_config_enabled", true)
        appInfo.metaData.putString("com.rennovia.core.local_config_asset", "missing.json")
        // A named asset that does not exist leaves the source as None, with no fallback to the
        // network.
        assertEquals(ConfigSource.None, initialize(TestAdapter("prebid")).configSource)

        // Only the FLAG_DEBUGGABLE bit is cleared. The metadata flag is still on, yet the network
        // path is taken.
        appInfo.flags = appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(ConfigSource.Network, initialize(TestAdapter("prebid")).configSource)
    }
}
