package com.rennovia.core

import android.content.pm.ApplicationInfo
import com.rennovia.core.config.CoreConfig
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TestAdapter
import kotlinx.coroutines.runBlocking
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

    private val context get() = RuntimeEnvironment.getApplication()
    private val appInfo: ApplicationInfo
        get() = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!

    private fun initialize(adapter: TestAdapter = TestAdapter("prebid")) = runBlocking {
        Rennovia.initialize(context, CoreConfig(appId = "app-1", publicApiKey = ConfigServerStub.KEY), listOf(adapter))
    }

    @Before
    fun serveNetworkConfig() {
        server.serveConfig("app-1", PHONE_CONFIG)
        server.serveFlags("app-1", "NO_ADS")
    }

    @Test
    fun aDebuggableAppWithTheFlagOnReadsItsAssetInsteadOfTheNetwork() {
        appInfo.metaData.putBoolean("com.rennovia.core.local_config_enabled", true)
        val prebid = TestAdapter("prebid")

        val report = initialize(prebid)

        assertEquals(ConfigSource.Cache, report.configSource)
        assertEquals(CoreStatus.Ready, report.coreStatus)
        assertEquals(mapOf("storedRequestId" to "local-sr"), prebid.adapterConfig)
        assertEquals(listOf("local_top"), Rennovia.alphaSlotInventory.groups.single().slots.map { it.adSlot })
        assertEquals(emptyList<Any>(), Rennovia.getFlags())
    }

    @Test
    fun aMissingAssetFailsTheLoadAndANonDebuggableAppOrTheFlagOffTakesTheNetwork() {
        assertEquals(ConfigSource.Network, initialize().configSource)

        appInfo.metaData.putBoolean("com.rennovia.core.local_config_enabled", true)
        appInfo.metaData.putString("com.rennovia.core.local_config_asset", "missing.json")
        assertEquals(ConfigSource.None, initialize().configSource)

        appInfo.flags = appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        assertEquals(ConfigSource.Network, initialize().configSource)
    }
}
