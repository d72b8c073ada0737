/*
 * Main screen listing the stored price alerts in a RecyclerView, with a navigation drawer for
 * help, feedback, sharing and rating, and a button that opens alert creation. onCreate wires the
 * views, the drawer and an AlertAdapter that starts with an empty list, then fills it from
 * ProfileStore.alerts. onResume refills it each time the screen returns. updateAlerts must run
 * only after onCreate has assigned the lateinit views, or it throws. Tapping an alert sends it to
 * PriceAlertActivity as the "alert" extra with "isNew" false.
 */
package com.tortevan.view

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tortevan.AlertRepository
import com.tortevan.rating.AppRater
import com.tortevan.rating.RateDialog
import com.tortevan.store.AppConfig
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import com.amnzpricealert.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var alertList: RecyclerView
    private lateinit var fab: FloatingActionButton

    private lateinit var noProductView: RelativeLayout
    private lateinit var noTargetReachedView: RelativeLayout

    /**
     * True when Build.MANUFACTURER, lowercased with Locale.US so the device language has no
     * effect, equals one of the listed names. For example, "Samsung" gives "samsung" and true.
     */
    private val isAggressiveBatteryOem: Boolean
        get() = arrayOf("xiaomi", "asus", "vivo", "huawei", "oppo", "oneplus", "redmi", "samsung", "letv").contains(Build.MANUFACTURER.lowercase(Locale.US))

    private fun showWelcomeDialog() {
        val builder = StringBuilder()
        // Both messages share the first sentence; the matching one adds the manufacturer name and
        // points to the FAQ's issues section.
        if (isAggressiveBatteryOem)
            builder.append("Welcome! We hope you will save money with our app. Don't forget to enable notifications, otherwise the app is useless.")
                    .append(" Also, ").append(Build.MANUFACTURER)
                    .append(" phones are known to have problems with notifications and background processing, so a good start is to read the \"issues\" section in our short FAQ to ensure the app works properly.")
        else
            builder.append("Welcome! We hope you will save money with our app. Don't forget to enable notifications, otherwise the app is useless.")
                    .append(" Please take a quick tour of our short FAQ to get started.")
        val message = builder.toString()


        val dialogBuilder = MaterialAlertDialogBuilder(this)
        dialogBuilder.setMessage(message)
        dialogBuilder.setTitle("Important Note")
        dialogBuilder.setPositiveButton("Read the FAQ") { dialog, _ ->
            dialog.dismiss()
            val intent = Intent(this@MainActivity, HtmlViewerActivity::class.java)
            // Same help_url lookup and extras as the drawer's help item, so HtmlViewerActivity
            // finds the "title" and "url" it casts to String.
            val helpUrl = AppConfig.Companion.getConfig("help_url")
            intent.putExtra("title", "Help")
            intent.putExtra("url", helpUrl)
            startActivity(intent)
        }
        dialogBuilder.setNegativeButton("Close", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })
        dialogBuilder.create().show()
    }

    /**
     * Copies alerts into a new list and hands that to the adapter rather than the caller's list.
     * An empty input shows the no-products view and hides the list.
     */
    fun updateAlerts(alerts: ArrayList<PriceAlert>) {
        val products = ArrayList<PriceAlert>()
        val numAlerts = alerts.size
        for (i in 0 until numAlerts) {
            products.add(alerts[i])
        }
        if (products.size > 0) {
            // The adapter is the one set in onCreate. The nullable cast means a missing adapter
            // skips the update, but the visibility still switches.
            val adapter = alertList.adapter as AlertAdapter?
            adapter?.setItems(products)
            noProductView.visibility = View.GONE
            noTargetReachedView.visibility = View.GONE
            alertList.visibility = View.VISIBLE
        } else {
            noProductView.visibility = View.VISIBLE
            noTargetReachedView.visibility = View.GONE
            alertList.visibility = View.GONE
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_help -> {
                    val intent = Intent(this@MainActivity, HtmlViewerActivity::class.java)
                    val helpUrl = AppConfig.Companion.getConfig("help_url")
                    intent.putExtra("title", "Help")
                    intent.putExtra("url", helpUrl)
                    startActivity(intent)
                }
                R.id.nav_support -> AppRater.sendFeedbackEmail(this@MainActivity)
                R.id.nav_share -> AppRater.shareApp(this@MainActivity)
                R.id.nav_rate -> AppRater.rateNow(this@MainActivity)
            }

            // Every drawer item, handled or not, closes the drawer and returns true so the item
            // counts as selected.
            drawer.closeDrawer(GravityCompat.START)
            true
        }

        noProductView = findViewById(R.id.noProducts)
        alertList = findViewById(R.id.priceAlertList)
        fab = findViewById(R.id.fab)
        noTargetReachedView = findViewById(R.id.noTargetReached)

        alertList.setHasFixedSize(true)
        alertList.setItemViewCacheSize(17)

        val layoutManager = LinearLayoutManager(this)
        alertList.setLayoutManager(layoutManager)

        val adapter = AlertAdapter(ArrayList<PriceAlert>(), object : AlertAdapter.ItemClickListener {
            override fun onItemClick(product: PriceAlert) {
                val intent = Intent(this@MainActivity, PriceAlertActivity::class.java)
                // Passing product through putExtra requires PriceAlert to be Parcelable or
                // Serializable.
                intent.putExtra("alert", product)
                intent.putExtra("isNew", false)
                startActivity(intent)
            }
        })

        alertList.setAdapter(adapter)

        fab.setOnClickListener { view ->
            val intent = Intent(this@MainActivity, PriceAlertPreCreateActivity::class.java)
            startActivity(intent)
        }


         // Filling here as well as in onResume means the list loads twice on first start, since
         // onResume follows onCreate.
         updateAlerts(ProfileStore.Companion.alerts)

        // The rating dialog can appear on the same start as the welcome dialog below.
        if (AppRater.isShouldShow()) {
            RateDialog.show(this)
        }

        val prefs = getSharedPreferences(AppRater.getPrefsName(), Context.MODE_PRIVATE)
        // The welcome dialog shows until the rating dialog's "never" has stored true.
        if (!prefs.getBoolean(AppRater.getKeyDontShowAgain(), false))
            showWelcomeDialog()
    }

    override fun onResume() {
        super.onResume()
        val alerts = ProfileStore.Companion.alerts
        updateAlerts(alerts)

        // The !! throws if ProfileStore has no uuid, ending onResume before deleteAlerts is
        // called; the list above is already refreshed by then.
        val uuid = ProfileStore.Companion.uuid!!

        AlertRepository.deleteAlerts(uuid)


    }
}
