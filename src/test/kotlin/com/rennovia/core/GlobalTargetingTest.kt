/*
 * Checks how publisher global targeting combines with config targeting. setGlobalTargeting
 * replaces every earlier publisher key. appendGlobalTargeting adds new keys and keeps existing
 * values unless overwriteValues is true. globalTargeting lays the publisher keys over the config's
 * own keys.
 */
package com.rennovia.core

import com.rennovia.core.testing.APP
import com.rennovia.core.testing.ConfigServerStub
import com.rennovia.core.testing.PHONE_CONFIG
import com.rennovia.core.testing.initialize
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalTargetingTest {
    @get:Rule val server = ConfigServerStub()

    @Test
    fun publisherTargetingIsReplacedOrAppendedAndMergedOverConfigTargeting() {
        server.serveConfig(APP, PHONE_CONFIG)
        server.serveFlags(APP)
        initialize()

        Rennovia.setGlobalTargeting(mapOf("old" to "x"))
        // The second set drops "old" entirely, and its "site" overrides the config's "news".
        Rennovia.setGlobalTargeting(mapOf("k" to "1", "site" to "sports"))
        assertEquals(mapOf("site" to "sports", "tags" to listOf("a", "b"), "k" to "1"), Rennovia.globalTargeting)

        // Without overwriteValues, "k" keeps "1" while the new key "n" is added.
        Rennovia.appendGlobalTargeting(mapOf("k" to "2", "n" to 3))
        assertEquals(mapOf("site" to "sports", "tags" to listOf("a", "b"), "k" to "1", "n" to 3), Rennovia.globalTargeting)

        Rennovia.appendGlobalTargeting(mapOf("k" to "2"), overwriteValues = true)
        assertEquals("2", Rennovia.globalTargeting["k"])
    }
}
