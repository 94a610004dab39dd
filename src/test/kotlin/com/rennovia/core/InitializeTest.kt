/*
 * Tests initialize against the config server. The config and flags are fetched, each adapter
 * receives its own config section by id, and together the flags and adapter outcomes decide each
 * module status and the core status. The combinations covered: NO_AMAZON disables amazon while the
 * core stays Ready; disabling every adapter gives Failed; an adapter that fails or times out gives
 * Degraded; a missing flags file fails the "core-flags" module, also Degraded; a blank API key
 * loads nothing and runs no module. The testing initialize helper returns the report once
 * initialization has finished.
 */
package com.rennovia.core

import com.rennovia.core.adapters.ModuleId
import com.rennovia.core.init.ConfigSource
import com.rennovia.core.init.CoreStatus
import com.rennovia.core.init.InitializationReport
import com.rennovia.core.init.ModuleStatus
import com.rennovia.core.init.SdkFlag
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TEST_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.awaitMain
import com.rennovia.core.testing.initialize
import com.rennovia.core.testing.onMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    /**
     * Each test gets a fresh temporary directory, so a file served in one test is absent in the
     * next.
     */
    @get:Rule val server = ConfigServerStub()


    @Test
    fun loadsConfigAndFlagsFromTheServerAndHandsEachAdapterItsSection() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
        val prebid = TestAdapter("prebid")
        val amazon = TestAdapter("amazon")

        // prebid and amazon are two separate adapters, each expected to get only its own section.
        val report = initialize(prebid, amazon)

        assertEquals(CoreStatus.Ready, report.coreStatus)
        assertEquals(ConfigSource.Network, report.configSource)
        assertEquals(mapOf(ModuleId("prebid") to ModuleStatus.Ready, ModuleId("amazon") to ModuleStatus.Ready), report.moduleStatuses)
        // prebid receives exactly its section of the served config, with value types kept: a
        // Boolean for prebidBidding and an Int for timeout.
        assertEquals(
            mapOf("storedRequestId" to "sr-1", "serverUrl" to "https://pbs.example", "prebidBidding" to true, "timeout" to 1500),
            prebid.adapterConfig,
        )
        assertEquals(mapOf("appId" to "amz-1", "amazonBidding" to true), amazon.adapterConfig)
        // isReady follows a Ready core status, and initializationReport holds the same report that
        // initialize returned.
        assertTrue(Rennovia.isReady)
        assertEquals(report, Rennovia.initializationReport)
    }

    @Test
    fun flagsAndAdapterOutcomesDecideModuleAndCoreStatus() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP, "NO_AMAZON")
        var report = initialize(TestAdapter("prebid"), TestAdapter("amazon"))
        // NO_AMAZON marks amazon Disabled without failing it. prebid is still Ready, so the core
        // stays Ready.
        assertEquals(ModuleStatus.Disabled, report.moduleStatuses[ModuleId("amazon")])
        assertEquals(CoreStatus.Ready, report.coreStatus)
        assertEquals(listOf(SdkFlag.NO_AMAZON), Rennovia.getFlags())

        server.serveFlags(APP, "NO_PREBID", "NO_AMAZON")
        // With both adapters disabled by flags, no adapter is left to run and the core is Failed.
        report = initialize(TestAdapter("prebid"), TestAdapter("amazon"))
        assertEquals(CoreStatus.Failed, report.coreStatus)

        server.serveFlags(APP)
        // An adapter that reports Failed keeps its message in the report and lowers the core to
        // Degraded rather than Failed.
        report = initialize(TestAdapter("prebid"), TestAdapter("amazon", initStatus = ModuleStatus.Failed("boom")))
        assertEquals(ModuleStatus.Failed("boom"), report.moduleStatuses[ModuleId("amazon")])
        assertEquals(CoreStatus.Degraded, report.coreStatus)

        // The amazon adapter with no init status ends as TimedOut(1_000) although adapterTimeoutMs
        // is 1. For this setting, the report records a 1000 ms wait.
        report = initialize(TestAdapter("prebid"), TestAdapter("amazon", initStatus = null), config = TEST_CONFIG.copy(adapterTimeoutMs = 1))
        assertEquals(ModuleStatus.TimedOut(1_000), report.moduleStatuses[ModuleId("amazon")])
        assertEquals(CoreStatus.Degraded, report.coreStatus)
        // isReady is false when the core is Degraded.
        assertTrue(!Rennovia.isReady)
    }

    /**
     * The sw600dp qualifier makes Robolectric report a tablet, while only the mobile file is
     * served.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletWithoutItsOwnFileGetsTheMobileConfig() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)

        // The tablet still loads from the network and gets the same three phone slots.
        val report = initialize(TestAdapter("prebid"))

        assertEquals(ConfigSource.Network, report.configSource)
        assertEquals(listOf("bottom", "nosize", "top"), Rennovia.alphaSlotInventory.groups.single().slots.map { it.adSlot })
    }

    @Test
    fun aMissingFlagsFileFailsTheCoreFlagsModuleWhileTheConfigLoads() {
        server.serveConfig(APP, PHONE_CONFIG)
        val prebid = TestAdapter("prebid")

        // serveFlags was never called, so the flags request finds no file.
        val report = initialize(prebid)

        // The missing flags show up as a failed "core-flags" entry in the report. The config and
        // the adapters still load.
        assertTrue(report.moduleStatuses[ModuleId("core-flags")] is ModuleStatus.Failed)
        assertEquals(ModuleStatus.Ready, report.moduleStatuses[ModuleId("prebid")])
        assertEquals(CoreStatus.Degraded, report.coreStatus)
        assertEquals(ConfigSource.Network, report.configSource)
    }

    @Test
    fun withoutAPublicApiKeyNoConfigLoadsAndNoModuleRuns() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
        val prebid = TestAdapter("prebid")

        // A key made only of whitespace counts as missing.
        val report = initialize(prebid, config = TEST_CONFIG.copy(publicApiKey = " "))

        assertEquals(ConfigSource.None, report.configSource)
        assertEquals(CoreStatus.Failed, report.coreStatus)
        // No module appears in the report, and prebid was never initialized, so it never got a
        // config section.
        assertTrue(report.moduleStatuses.isEmpty())
        assertNull(prebid.adapterConfig)
    }

    @Test
    fun theCallbackFormDeliversTheReportOnTheMainThread() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
        var delivered: InitializationReport? = null
        var onMain = false

        // The callback form returns at once and delivers the report later.
        Rennovia.initialize(RuntimeEnvironment.getApplication(), TEST_CONFIG, listOf(TestAdapter("prebid"))) { report ->
            onMain = onMainThread()
            delivered = report
        }

        // awaitMain waits until the callback has run, and only then are the values it captured
        // checked.
        awaitMain { delivered != null }
        assertEquals(CoreStatus.Ready, delivered!!.coreStatus)
        assertTrue(onMain)
    }
}
