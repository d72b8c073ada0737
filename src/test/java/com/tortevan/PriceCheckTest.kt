package com.tortevan

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tortevan.rating.AppRater
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import com.tortevan.view.MainActivity
import com.tortevan.view.PriceAlertActivity
import com.tortevan.view.PriceAlertPreCreateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.MarketStandIn
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PriceCheckTest : AppTest() {

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Starts the app with these alerts and waits for the run of the check that its start schedules;
     * with holdMillis, the answers to the check come that long after its first request.
     */
    private fun startAndCheck(vararg alerts: PriceAlert, holdMillis: Long = 0) {
        if (holdMillis > 0) gate = CountDownLatch(1)
        restart(profile(*alerts))
        var ran = false
        if (holdMillis > 0) {
            idleUntil("the check's request") { ShadowLog.getLogsForTag(App.tag).any { it.msg.startsWith("Getting URL") } }
            Thread.sleep(holdMillis)
            gate.countDown()
            ran = true
        }
        idleUntil("the price check to run") {
            val state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("PriceCheckWorker").get().single().state
            ran = ran || state == WorkInfo.State.RUNNING
            ran && state == WorkInfo.State.ENQUEUED
        }
    }

    @Test
    fun checkRecordsNewPricesAndNotifiesTheAlertAtItsTarget() {
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 18f)
        server.products["B00TOASTER"] = MarketStandIn.Product("Toaster", 28f)
        startAndCheck(alert("B00KETTLE1", "Kettle", 24.99f, 20), alert("B00TOASTER", "Toaster", 30f, 25))

        assertEquals(listOf(18f, 28f), ProfileStore.Companion.alerts.map { it.currentPrice })
        assertEquals(listOf(listOf(18f), listOf(28f)), ProfileStore.Companion.alerts.map { a -> a.priceHistory.map { it.price } })
        assertTrue(storedProfile().contains("\"currentPrice\" : 28.0"))
        assertTrue(server.alerts["test-uid"]!!["US/B00TOASTER"]!!.contains("\"currentPrice\" : 28.0"))

        val (alertNote, summary) = notifications.partition { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(1, summary.size)
        val note = alertNote.single()
        assertEquals("Kettle", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Target price reached!", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(note.contentIntent).savedIntents.last()
        assertEquals(PriceAlertActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("isFromNotification", false))
        assertEquals("B00KETTLE1", (tap.getSerializableExtra("alert") as PriceAlert).productId)
        assertTrue(AppRater.isShouldShow())
    }

    @Test
    fun aPriceDropAnsweredAfterTheLoopIsStillNotified() {
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 18f)
        startAndCheck(alert("B00KETTLE1", "Kettle", 24.99f, 20), holdMillis = 6000)
        assertEquals(2, notifications.size)
    }

    @Test
    fun unchangedPriceAndFailedFetchPostNothing() {
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 24.99f)
        startAndCheck(alert("B00KETTLE1", "Kettle", 24.99f, 30), alert("B00GONE001", "Gone", 10f, 20))
        assertTrue(notifications.isEmpty())
        assertTrue(ProfileStore.Companion.alerts.all { it.priceHistory.isEmpty() })
        assertTrue(!AppRater.isShouldShow())
    }

    @Test
    fun firstStartedActivityIsForegroundLastStoppedIsBackground() {
        fun events() = ShadowLog.getLogsForTag(App.tag).map { it.msg }.filter { it.startsWith("App is") }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val pre = Robolectric.buildActivity(PriceAlertPreCreateActivity::class.java).setup()
        main.pause().stop()
        assertEquals(listOf("App is foreground"), events())
        pre.pause().stop()
        assertEquals(listOf("App is foreground", "App is background"), events())
        pre.restart()
        assertEquals(listOf("App is foreground", "App is background", "App is foreground"), events())
    }
}
