/*
 * Offers two ways to start a new alert: opening the marketplace's site in a browser or app to find
 * a product, or moving to PriceAlertCreateActivity to paste a URL. onCreate sets up the toolbar
 * with an up arrow and binds one click listener to each button.
 */
package com.tortevan.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.amnzpricealert.R
import com.tortevan.store.Marketplace

class PriceAlertPreCreateActivity : AppCompatActivity() {

    private lateinit var browseAmazon : Button
    private lateinit var pasteUrl : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_price_alert_pre_create)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.title_activity_pre_create_alert)
        }

        browseAmazon = findViewById<Button>(R.id.browseAmazon)
        pasteUrl = findViewById<Button>(R.id.pasteProductUrl)

        browseAmazon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The address comes from Marketplace.getLocalSiteUrl for this context and is
                // opened with ACTION_VIEW, so any installed app that handles the link may take it.
                val amazonUrl: String = Marketplace.getLocalSiteUrl(this@PriceAlertPreCreateActivity)
                val startIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(amazonUrl))
                // With no app able to handle the link, startActivity throws
                // ActivityNotFoundException, which is caught and shown as a long toast instead.
                try {
                    startActivity(startIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@PriceAlertPreCreateActivity,
                        "No browser or amazon app found !",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        })

        pasteUrl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the paste screen without an action or extras, so it runs no lookup until
                // its Next button is pressed.
                val openPasteScreen = Intent(this@PriceAlertPreCreateActivity, PriceAlertCreateActivity::class.java)
                startActivity(openPasteScreen)
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow acts as back, and the result of super is still returned.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }
}
