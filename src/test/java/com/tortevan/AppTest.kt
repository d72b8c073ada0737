package com.tortevan

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.work.impl.WorkManagerImpl
import standin.MarketStandIn
import com.tortevan.rating.AppRater
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

/**
 * Base of the Robolectric tests. Robolectric starts the real App before each test; the app's
 * singletons are cleared after it, so the next test starts afresh. The stand-in server
 * (stubs/server) answers at the port of config.properties, and the app's https://www.<domain>/
 * URLs reach it as their proxy.
 */
abstract class AppTest {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper (Volley answers there) until the condition holds. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        // Gives up after 20 s, polling every 20 ms. Each idle runs what background threads posted
        // to the main looper.
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Creates, starts and resumes the activity that this intent names. */
    inline fun <reified T : Activity> open(intent: Intent?): T {
        // Fails here on a null intent or one naming another activity, before anything is built.
        assertEquals(T::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** The activity that this one starts next, waiting for it. */
    fun next(activity: Activity): Intent {
        // Peeks first, so the intent is taken only once it exists.
        idleUntil("an activity to start") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    /** Waits for the app's own alert dialog (not a progress dialog) and gives its message. */
    fun dialogMessage(): String {
        // A progress dialog is not an AlertDialog, so it is skipped while it shows.
        idleUntil("a dialog") { latestDialog() is AlertDialog && latestDialog()!!.isShowing }
        return latestDialog()!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString()
    }

    /** Presses a button of the latest alert dialog. */
    fun press(which: Int) {
        (latestDialog() as AlertDialog).getButton(which).performClick()
        // Runs the work the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first view of this type in the tree, or null. */
    fun <T : View> find(view: View, type: Class<T>): T? =
        if (type.isInstance(view)) type.cast(view)
        else (0 until ((view as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((view as ViewGroup).getChildAt(it), type) }

    /** Starts the app again, as a new process would, with this profile.json when one is given. */
    fun restart(profile: String? = null) {
        // New singletons are built by onCreate, as in a new process.
        clearSingletons()
        // Mode 0 is MODE_PRIVATE and overwrites the file. With no profile, the file already there
        // is kept.
        if (profile != null) app.openFileOutput("profile.json", 0).use { it.write(profile.toByteArray()) }
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The uuid matches the key that held() reads.
     */
    fun profile(vararg alerts: PriceAlert) =
        "{\"uuid\" : \"test-uid\", \"alerts\" : [" + alerts.joinToString(",") { it.toJson() } + "]}"

    fun alert(id: String, name: String, price: Float, target: Int) =
        PriceAlert().apply {
            productId = id; productName = name; storeId = "US"; productUrl = "https://www.amazon.com/dp/$id"
            originalPrice = price; currentPrice = price; targetPrice = target
        }

    fun storedProfile() = File(app.filesDir, "profile.json").readText()

    @Before
    fun resetStandIn() {
        server.products.clear()
        server.alerts.clear()
        server.config = bundledConfig
    }

    @After
    fun clearSingletons() {
        // These names must match the static fields of those classes, or the lookup throws.
        for ((owner, name) in listOf(ProfileStore::class.java to "instance", AppRater::class.java to "instance"))
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppRater::class.java.getDeclaredField("shouldShow").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Ends this test's price checks (their sleep is interrupted) and requests, then WorkManager. */
    @After
    fun stopBackgroundWork() {
        // Opens the gate first, so no request stays blocked in openConnection.
        gate.countDown()
        (WorkManagerImpl.getInstance(app).configuration.executor as ExecutorService).shutdownNow()
        app.getRequestQueue().cancelAll(App.tag)
        // Without this, the next test's app would reuse a WorkManager whose executor is shut down.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    companion object {
        /**
         * A relative path, resolved against the module directory where the tests run.
         */
        val bundledConfig = File("src/main/assets/config.json").readText()
        /**
         * The server listens on the port of config_url.
         */
        private val port = URL(Properties().apply { load(FileInputStream("src/main/assets/config.properties")) }
            .getProperty("config_url")).port

        /** While closed, the app's https requests wait here before they reach the stand-in. */
        @Volatile var gate = CountDownLatch(0)

        /**
         * Lazy, because URL.setURLStreamHandlerFactory throws if set twice in one JVM.
         */
        val server: MarketStandIn by lazy {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // Same host and path over plain http through the proxy, so the server still
                    // sees the requested host.
                    override fun openConnection(u: URL): URLConnection =
                        gate.await().let { URL("http", u.host, u.file).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("localhost", port))) }
                }
            }
            MarketStandIn(port, bundledConfig).apply { start() }
        }

        @JvmStatic
        @BeforeClass
        fun startStandIn() {
            // Touching server starts it before any test of the class.
            server
        }
    }
}
