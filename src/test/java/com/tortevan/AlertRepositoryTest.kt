/*
 * Checks three things: AlertRepository calls reach the server's alert map for the profile uuid,
 * alerts held there load into a profile that has none, and a config fetched at start replaces
 * Marketplace.patternStrings unless it is cut off. Requests answer on the main looper, so every
 * step waits with idleUntil before it asserts.
 */
package com.tortevan

import com.tortevan.store.Marketplace
import com.tortevan.store.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AlertRepositoryTest : AppTest() {

    private val kettle = alert("B00KETTLE1", "Kettle", 24.99f, 20)
    private val toaster = alert("B00TOASTER", "Toaster", 30f, 25)

    /**
     * The server's alerts of uid test-uid as JSON, keyed by store id, a slash and product id, so
     * the kettle is "US/B00KETTLE1"; empty when that uid has none.
     */
    private fun held(): Map<String, String> = server.alerts["test-uid"] ?: emptyMap()

    @Test
    fun addedAlertsLoadIntoAFreshProfileOnce() {
        restart(profile())
        AlertRepository.addAlert("test-uid", kettle)
        idleUntil("the alert to be added") { held().keys == setOf("US/B00KETTLE1") }

        // A second start with an empty profile must pull the held kettle into ProfileStore and
        // write it to profile.json.
        restart(profile())
        idleUntil("the alert to be loaded") { ProfileStore.Companion.alerts.isNotEmpty() }
        val loaded = ProfileStore.Companion.alerts.single()
        assertEquals("Kettle", loaded.productName)
        assertEquals(20, loaded.targetPrice)
        assertTrue(storedProfile().contains("\"B00KETTLE1\""))

        restart(profile(kettle))
        AlertRepository.addAlert("test-uid", toaster)
        idleUntil("the second alert") { held().size == 2 }
        // Restarting without a profile keeps the profile.json the app last wrote, and both alerts
        // must be present after it.
        restart()
        idleUntil("the alerts to be loaded") { ProfileStore.Companion.alerts.size == 2 }
    }

    @Test
    fun updateSaveRemoveAndDeleteReachTheService() {
        restart(profile())
        AlertRepository.addAlert("test-uid", kettle)
        AlertRepository.addAlert("test-uid", toaster)
        idleUntil("two alerts") { held().size == 2 }
        kettle.targetPrice = 15
        AlertRepository.updateAlert("test-uid", kettle)
        idleUntil("the update") { held()["US/B00KETTLE1"]!!.contains("\"targetPrice\" : 15") }
        toaster.targetPrice = 12
        // saveAlert takes no uid, yet the toaster must land under test-uid, the uuid of the loaded
        // profile.
        AlertRepository.saveAlert(toaster)
        idleUntil("the save under the profile's uid") { held()["US/B00TOASTER"]!!.contains("\"targetPrice\" : 12") }
        AlertRepository.removeAlert("test-uid", kettle)
        idleUntil("the removal") { held().keys == setOf("US/B00TOASTER") }
        AlertRepository.deleteAlerts("test-uid")
        idleUntil("the deletion") { held().isEmpty() }
    }

    @Test
    fun serverConfigFetchedAtStartReplacesThePatterns() {
        // Narrows one capture group of the bundled config, so patterns from the server can be told
        // apart from the bundled ones.
        server.config = bundledConfig.replace("a-color-price\\\">(.*?)", "a-color-price\\\">([0-9.,]+)")
        restart()
        idleUntil("the server config") { Marketplace.patternStrings["map"] == listOf("<span class=\"a-color-price\">([0-9.,]+)</span>") }
        assertEquals(Marketplace.patternStrings["id"], listOf("data-asin=\"([A-Z0-9]+)\""))

        // A cut-off server config keeps the patterns that work.
        server.config = bundledConfig.substring(0, bundledConfig.length / 2)
        ShadowLog.clear()
        restart()
        // The patterns stay as they were, so this log line is the only sign that the fetch has
        // happened.
        idleUntil("the server config") { ShadowLog.getLogsForTag(App.tag).any { it.msg == "Loading config from server" } }
        assertEquals(listOf("data-asin=\"([A-Z0-9]+)\""), Marketplace.patternStrings["id"])
    }
}
