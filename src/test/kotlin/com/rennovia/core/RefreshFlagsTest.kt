/*
 * Tests refreshFlags after an initialize that served no flags. A fetched list replaces the old one
 * in getFlags and in runtimeDiagnostics, and NO_ADS makes shouldShowAds false and getBannerAd
 * fail. A failed fetch returns FlagsRefreshFailed and keeps the previous flags. The callback form
 * delivers its Result on the main thread.
 */
package com.rennovia.core

import com.rennovia.core.init.SdkFlag
import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.TestAdapter
import com.rennovia.core.testing.awaitMain
import com.rennovia.core.testing.initialize
import com.rennovia.core.testing.onMainThread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefreshFlagsTest {
    @get:Rule val server = ConfigServerStub()

    /**
     * Every test starts initialized with prebid and an empty flag list.
     */
    @Before
    fun initializeWithoutFlags() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
        initialize(TestAdapter("prebid"))
    }

    @Test
    fun newFlagsReplaceTheOldAndNoAdsTurnsAdsOff() {
        // Before the refresh, a banner for "top" can be created.
        assertTrue(Rennovia.getBannerAd("top").isSuccess)
        server.serveFlags(APP, "NO_ADS")

        assertEquals(listOf(SdkFlag.NO_ADS), runBlocking { Rennovia.refreshFlags() }.getOrThrow())

        assertEquals(listOf(SdkFlag.NO_ADS), Rennovia.getFlags())
        assertEquals(listOf(SdkFlag.NO_ADS), Rennovia.runtimeDiagnostics.flags)
        assertFalse(Rennovia.shouldShowAds())
        assertEquals(RennoviaError.AdsDisabled, Rennovia.getBannerAd("top").exceptionOrNull())
    }

    @Test
    fun aFailedFetchKeepsTheOldFlags() {
        server.serveFlags(APP, "NO_PREBID")
        runBlocking { Rennovia.refreshFlags() }
        // Deleting the flags file makes the next fetch fail after NO_PREBID has been applied.
        server.removeFlags(APP)

        val error = runBlocking { Rennovia.refreshFlags() }.exceptionOrNull()

        assertTrue(error is RennoviaError.FlagsRefreshFailed)
        // The failed refresh left the previously applied flags in place.
        assertEquals(listOf(SdkFlag.NO_PREBID), Rennovia.getFlags())
    }

    @Test
    fun theCallbackFormDeliversOnTheMainThread() {
        server.serveFlags(APP, "NO_AMAZON")
        var result: Result<List<SdkFlag>>? = null
        var onMain = false

        Rennovia.refreshFlags {
            onMain = onMainThread()
            result = it
        }

        awaitMain { result != null }
        assertEquals(listOf(SdkFlag.NO_AMAZON), result!!.getOrThrow())
        assertTrue(onMain)
    }
}
