package com.rennovia.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalTargetingTest {

    @Test
    fun setReplacesAndAppendKeepsOrOverwritesExistingKeys() {
        Rennovia.setGlobalTargeting(mapOf("old" to "x"))
        Rennovia.setGlobalTargeting(mapOf("k" to "1", "list" to listOf("a", "b")))
        assertEquals(mapOf("k" to "1", "list" to listOf("a", "b")), Rennovia.globalTargeting)

        Rennovia.appendGlobalTargeting(mapOf("k" to "2", "n" to 3))
        assertEquals(mapOf("k" to "1", "list" to listOf("a", "b"), "n" to 3), Rennovia.globalTargeting)

        Rennovia.appendGlobalTargeting(mapOf("k" to "2"), overwriteValues = true)
        assertEquals("2", Rennovia.globalTargeting["k"])
    }
}
