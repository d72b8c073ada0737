/*
 * Application entry point that holds the process-wide instance and a lazily created Volley queue.
 * onCreate sets the instance, initialises config and stores in a fixed order, then starts the
 * foreground tracker and schedules the price check worker. ApiCall reaches this class through
 * App.instance to queue requests.
 */
package com.tortevan;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequestBuilder;
import androidx.work.WorkManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.tortevan.background.PriceCheckWorker;
import com.tortevan.download.AppLifecycle;
import com.tortevan.rating.AppRater;
import com.tortevan.store.AppConfig;
import com.tortevan.store.Marketplace;
import com.tortevan.store.ProfileStore;
import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.TimeUnit;

class App : Application(), Configuration.Provider {

    private var requestQueue: RequestQueue? = null

    companion object {
        var tag: String = "AmazonPriceTracker"
            private set
        var instance: App? = null
            /**
             * The synchronized getter lets other threads read the instance published in onCreate.
             */
            @Synchronized get
            private set
    }

    fun getRequestQueue(): RequestQueue {
        if (requestQueue == null) {
            // Built from the application context, so the queue lasts as long as the process.
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        return requestQueue!!
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // A shared tag lets every queued request be cancelled together through cancelAll(tag).
        req.tag = tag
        // Volley adds timeout times the multiplier to the timeout after each retry, so the three
        // attempts wait 5 s, 10 s and 20 s.
        req.retryPolicy = DefaultRetryPolicy(5000, 2, 1f)
        getRequestQueue().add(req)
    }

    // WorkManager initialises on demand from this configuration (no startup provider runs first).
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set first, because the code that runs next reaches the application through App.instance.
        instance = this

        AppConfig.Companion.init(this)
        // ProfileStore is created before AppRater, whose share link reads ProfileStore.uuid.
        ProfileStore.Companion.init(this)
        Marketplace.loadConfig(this)
        AppRater.initialize(this)

        MobileAds.initialize(this)
        AppLifecycle.tracker.attach(instance!!)
        // From here on, each return to the foreground sends a delete request for this profile's
        // alerts.
        AppLifecycle.tracker.addListener(AppForegroundListener())

        // Periodic background task
        val workRequest = PeriodicWorkRequestBuilder<PriceCheckWorker>(2, TimeUnit.HOURS)
            .build()

        val workmanager: WorkManager = WorkManager.getInstance(this)
        // REPLACE swaps any schedule already stored under this name on every launch, giving a
        // two-hour interval.
        workmanager.enqueueUniquePeriodicWork(
            "PriceCheckWorker",
            ExistingPeriodicWorkPolicy.REPLACE, // Existing Periodic Work policy
            workRequest                         // Periodic Work request
        )
    }
}
