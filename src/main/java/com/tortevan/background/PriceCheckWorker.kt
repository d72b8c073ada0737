package com.tortevan.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.amnzpricealert.R
import com.tortevan.App
import com.tortevan.AlertRepository
import com.tortevan.rating.AppRater
import com.tortevan.store.Marketplace
import com.tortevan.store.PriceAlert
import com.tortevan.store.PricePoint
import com.tortevan.store.ProfileStore
import com.tortevan.store.SearchState
import com.tortevan.view.MainActivity
import com.tortevan.view.PriceAlertActivity

import java.util.Date
import java.util.concurrent.CountDownLatch

/**
 * Checks up to ten stored alerts against the marketplace price endpoint and posts a notification
 * for each one whose new price is at or below its target.
 */
class PriceCheckWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    companion object {
        /**
         * Used both as the PendingIntent request code and as the notification id of the group
         * summary, so the summary stays one fixed notification.
         */
        private const val LAUNCH_ACTIVITY_REQ_CODE = 2020
        /**
         * Channel id shared by the per-alert notifications and the group summary; once the channel
         * exists on API 26+, changing its settings here has no effect.
         */
        private const val CHANNEL_ALERTS = "1000"
    }

    /**
     * Stays 0 until comparePricesWithCache sets it, so both notification builders must run after
     * that assignment.
     */
    private var accentColor: Int = 0

    /**
     * Always reports success, even when every fetch failed, so the work is not retried for a
     * failed check.
     */
    override fun doWork(): ListenableWorker.Result {
        comparePricesWithCache()

        return ListenableWorker.Result.success()
    }

    /**
     * state.notificationId serves as both the notification id and the PendingIntent request code,
     * so each alert gets its own notification and its own intent.
     */
    private fun showAlertNotification(state: SearchState) {
        val notifSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, so the lights colour is fixed by whichever
            // run creates it first.
            var channel: NotificationChannel? = notificationManager.getNotificationChannel(CHANNEL_ALERTS)
            val importance = NotificationManager.IMPORTANCE_HIGH
            if (channel == null) {
                channel = NotificationChannel(CHANNEL_ALERTS, "Price Alerts", importance)
                channel.enableLights(true)
                channel.lightColor = accentColor
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
        }

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ALERTS)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(notifSoundUri)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_PROMO)
                .setLights(accentColor, 1200, 2200)
                .setGroupSummary(false)
                .setAutoCancel(true)
                .setGroup("PRICE_ALERTS")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(accentColor)
                .setContentText(state.text)
                .setContentTitle(state.title)

        val resultIntent: Intent
        // Without an alert the tap opens the main screen; with one it opens the alert details and
        // marks the launch as coming from a notification.
        if (state.alert == null) {
            resultIntent = Intent(applicationContext, MainActivity::class.java)
        } else {
            resultIntent = Intent(applicationContext, PriceAlertActivity::class.java)
            resultIntent.putExtra("alert", state.alert)
            resultIntent.putExtra("isFromNotification", true)
        }

        // The target activity receives the id, so it can dismiss this notification itself.
        resultIntent.putExtra("NotificationIdToCancel", state.notificationId)
        val stackBuilder = TaskStackBuilder.create(applicationContext)
        // The parent stack makes Back from the opened screen return to MainActivity instead of
        // leaving the app.
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(resultIntent)
        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code, so stale
        // extras are never delivered.
        val resultPendingIntent = stackBuilder.getPendingIntent(state.notificationId, PendingIntent.FLAG_CANCEL_CURRENT)

        builder.setContentIntent(resultPendingIntent)

        notificationManager.notify(state.notificationId, builder.build())
    }

    /**
     * Group summary for "PRICE_ALERTS"; it bundles the individual alert notifications under one
     * entry.
     */
    private fun buildLaunchNotification(): Notification {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TOP reuses an existing MainActivity instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        val pendingIntent = PendingIntent.getActivity(
                applicationContext, LAUNCH_ACTIVITY_REQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(accentColor)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.InboxStyle())
                .setGroup("PRICE_ALERTS")
                .setGroupSummary(true)
                .setContentIntent(pendingIntent)

        return builder.build()
    }

    private fun comparePricesWithCache() {
        // Resolved on every run before any notification is built.
        accentColor = ContextCompat.getColor(applicationContext, R.color.colorPrimary)

        // At most ten alerts are checked per run. The loop walks a copy: the price callbacks
        // replace alerts in the live list that getNearestAlerts may return.
        val alerts = ArrayList(ProfileStore.Companion.getNearestAlerts(10))

        val updatedAlerts = ArrayList<PriceAlert>()
        // Counted down as each alert's answer comes on the main thread; awaiting it hands the list
        // over to this thread with every late answer in.
        val answered = CountDownLatch(alerts.size)
        for (alert in alerts) {
            // Uses the stored country first and falls back to matching the product URL; alerts
            // with neither match are skipped.
            val site = Marketplace.findSiteFor(alert.storeId!!, alert.productUrl!!)

            if (site == null) {
                answered.countDown()
                continue
            }

            val url = site.buildMapPopoverUrl(alert.productId!!)

            Log.d(App.tag, "Getting URL : $url")

            AlertRepository
                    .fetchUrl(url,
                            AlertRepository.SuccessCallback { result ->
                                val currentPrice = site.extractMapPrice(result)

                                Log.d(App.tag, "Current Price is $currentPrice")

                                // if a valid price was extracted
                                // and is diffrent from the old price
                                if (currentPrice > 0 && currentPrice != alert.currentPrice) {
                                    Log.d(App.tag, "Price Change. Old : ${alert.currentPrice} - New : $currentPrice")

                                    val pricePoint = PricePoint()
                                    pricePoint.price = currentPrice
                                    pricePoint.setChangeDate(Date())

                                    // add a new price point to the chart
                                    alert.addPricePoint(pricePoint)

                                    // store the new price locally and remotely
                                    alert.currentPrice = currentPrice
                                    // The local copy is saved before the remote update, so the
                                    // device keeps the new price even if the upload fails.
                                    ProfileStore.Companion.updateAlert(applicationContext, alert)
                                    AlertRepository.updateAlert(ProfileStore.Companion.uuid!!, alert)

                                    // send the price drop an alert if the target is reached
                                    if (alert.currentPrice <= alert.targetPrice) {
                                        Log.d(App.tag, "Target Price Reached. Target : ${alert.targetPrice} - Price : $currentPrice")
                                        updatedAlerts.add(alert)
                                    }
                                }
                            },
                            AlertRepository.ErrorCallback {
                                // errors fetching the map URL are ignored
                                answered.countDown()
                            },
                            null,
                            AlertRepository.ErrorCallback {
                                // remember when the alert was last checked
                                alert.lastChecked = Date()
                                answered.countDown()
                            })

            // Spaces out requests to the marketplace; ten alerts take about 50 seconds.
            Thread.sleep(5000)
        }

        answered.await()
        if (updatedAlerts.size > 0) {
            Log.d(App.tag, "" + updatedAlerts.size + " alerts now have lower price")

            for ((index, alert) in updatedAlerts.withIndex()) {
                val state = SearchState()
                // The id is derived from the clock, negated, less the alert's index, so alerts
                // posted in one run get different ids. For example, a truncated value of 1,000
                // gives ids of -1000, then -1001 in the same millisecond.
                state.notificationId = -System.currentTimeMillis().toInt() - index
                state.text = applicationContext.getString(R.string.notif_title_price_target_reached)
                state.alert = alert
                state.title = alert.productName
                showAlertNotification(state)
            }

            // show a notification to group
            val notif = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posted after the individual notifications so the group summary covers them.
            notif.notify(LAUNCH_ACTIVITY_REQ_CODE, buildLaunchNotification())

            AppRater.actions.markTargetReached()

            // Saving happens only when a target was reached; on other runs the profile is not
            // saved here.
            ProfileStore.Companion.save(applicationContext)
        } else {
            Log.d(App.tag, "No Price Drops")
        }
    }
}
