/*
 * Exercises PriceAlertActivity on an alert already in the profile, and ProfileStore around it.
 * Each screen test starts from screen(), which seeds the server with the kettle, restarts with it
 * in profile.json and waits until opening the screen has removed it from the service. Edits go
 * through the screen's input dialogs and are checked on screen, in profile.json and at the
 * service. Removal, price history, the buy button, persistence across restarts and the order of
 * getNearestAlerts are covered as well.
 */
package com.tortevan

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.amnzpricealert.R
import com.tortevan.store.PricePoint
import com.tortevan.store.ProfileStore
import com.tortevan.view.MainActivity
import com.tortevan.view.PriceAlertActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class AlertScreenTest : AppTest() {

    private val kettle = alert("B00KETTLE1", "Kettle", 24.99f, 20)

    private fun held(): Map<String, String> = server.alerts["test-uid"] ?: emptyMap()

    /** The alert screen of the stored kettle, once the start's deletion has emptied the service. */
    private fun screen(): PriceAlertActivity {
        // Seeding the service first makes the deletion observable: held() goes from one entry to
        // none.
        server.alerts["test-uid"] = ConcurrentHashMap(mapOf("US/B00KETTLE1" to kettle.toJson()))
        restart(profile(kettle))
        // The extra is the alert loaded from the profile, not the test's kettle object, and isNew
        // false marks it as an existing alert.
        val intent = Intent(app, PriceAlertActivity::class.java).putExtra("alert", ProfileStore.Companion.alerts[0]).putExtra("isNew", false)
        return Robolectric.buildActivity(PriceAlertActivity::class.java, intent).setup().get()
            .also { idleUntil("the start's deletion") { held().isEmpty() } }
    }

    /**
     * Opens the edit dialog behind this button, types the value into its first EditText and
     * confirms.
     */
    private fun enter(screen: PriceAlertActivity, button: Int, value: String) {
        screen.findViewById<View>(button).performClick()
        find(latestDialog()!!.window!!.decorView, EditText::class.java)!!.setText(value)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * Reads a number field of the first alert in profile.json as the app wrote it.
     */
    private fun stored(key: String) = JSONObject(storedProfile()).getJSONArray("alerts").getJSONObject(0).getDouble(key)

    @Test
    fun editTargetAndCurrentPriceAreStored() {
        val screen = screen()
        enter(screen, R.id.editPriceThreshold, "18")
        assertEquals("$18.00", screen.findViewById<TextView>(R.id.priceThreshold).text.toString())
        assertEquals(18.0, stored("targetPrice"), 0.0)
        idleUntil("the new target at the service") { held()["US/B00KETTLE1"]?.contains("\"targetPrice\" : 18") == true }
        // An empty entry must leave the stored target at 18.
        enter(screen, R.id.editPriceThreshold, "")
        assertEquals(18.0, stored("targetPrice"), 0.0)
        enter(screen, R.id.editCurrentPrice, "21")
        assertEquals(21.0, stored("currentPrice"), 0.0)
    }

    @Test
    fun removeAfterConfirmationReturnsToAnEmptyList() {
        val screen = screen()
        // Refilled after screen() waited for the service to empty, so the removal below has
        // something to remove.
        server.alerts["test-uid"] = ConcurrentHashMap(mapOf("US/B00KETTLE1" to kettle.toJson()))
        screen.findViewById<View>(R.id.removePriceAlert).performClick()
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(screen.isFinishing)
        assertTrue(ProfileStore.Companion.alerts.isEmpty())
        idleUntil("the removal at the service") { held().isEmpty() }
        // The finishing screen starts MainActivity, which shows its noProducts view when there are
        // no alerts.
        val main = open<MainActivity>(shadowOf(screen).nextStartedActivity)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noProducts).visibility)
    }

    @Test
    fun priceHistoryListsEachPointWithItsDate() {
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-30 15:45")
        kettle.addPricePoint(PricePoint().apply { price = 30f; setChangeDate(date) })
        kettle.addPricePoint(PricePoint().apply { price = 24.99f; setChangeDate(date) })
        val screen = screen()
        screen.findViewById<View>(R.id.showPriceHistory).performClick()
        val list = find(latestDialog()!!.window!!.decorView, ListView::class.java)!!
        // Each history row is the price, three spaces, a dash, three spaces and the date in the
        // locale's short date-time format; the name when_ avoids the keyword when.
        val when_ = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
        assertEquals(listOf("$30.00   -   $when_", "$24.99   -   $when_"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    }

    @Test
    fun buyOpensTheTaggedProductUrlOrToastsAndUpLeaves() {
        val screen = screen()
        screen.findViewById<View>(R.id.buyProduct).performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://www.amazon.com/gp/redirect.html?location=https%3A%2F%2Fwww.amazon.com%2Fdp%2FB00KETTLE1"), view.data)
        // With strict activity checking no browser resolves, so the second tap must end in the
        // toast instead.
        shadowOf(app).checkActivities(true)
        screen.findViewById<View>(R.id.buyProduct).performClick()
        assertEquals("No browser found to open the product URL", ShadowToast.getTextOfLatestToast())

        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun profileKeepsAlertsHistoryAndUuidAcrossRestarts() {
        // An id made only of digits with leading zeros must come back as the same string after a
        // reload.
        val digits = alert("0012345678", "Digits", 5f, 4)
        digits.lastChecked = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 21:15:07")
        digits.addPricePoint(PricePoint().apply { price = 6f; setChangeDate(SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-01 21:15")) })
        // Restarting without a profile lets the app create one, and its uuid must survive the next
        // restart.
        restart()
        val uuid = ProfileStore.Companion.uuid
        ProfileStore.Companion.addAlert(app, digits)
        restart()
        assertEquals(uuid, ProfileStore.Companion.uuid)
        val loaded = ProfileStore.Companion.alerts.single()
        assertEquals("0012345678", loaded.productId)
        assertEquals(digits.lastChecked, loaded.lastChecked)
        assertEquals(digits.priceHistory[0].formatDate(), loaded.priceHistory.single().formatDate())
        assertEquals("2026-12-01 21:15", loaded.priceHistory[0].formatDate())
    }

    @Test
    fun nearestAlertsAreTheLeastRecentlyCheckedOldestFirst() {
        // lastChecked is 1,000,000 ms times (7i mod 12); 7 and 12 share no factor, so the twelve
        // alerts get each multiple from 0 to 11 once, e.g. i=1 gives 7, i=2 gives 2 and i=5 gives
        // 11.
        val alerts = (0 until 12).map { i -> alert("B0000000%02d".format(i), "P$i", 1f, 1).apply { lastChecked = Date(1_000_000L * ((i * 7) % 12)) } }
        restart(profile(*alerts.toTypedArray()))
        val nearest = ProfileStore.Companion.getNearestAlerts(10)
        // The ten nearest must be the multiples 0 to 9 in rising order, whatever their order in
        // the profile.
        assertEquals((0 until 10).map { 1_000_000L * it }, nearest.map { it.lastChecked.time })
        assertEquals(12, ProfileStore.Companion.getNearestAlerts(12).size)
    }
}
