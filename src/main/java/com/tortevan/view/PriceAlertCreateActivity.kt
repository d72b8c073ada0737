/*
 * Turns a product URL, typed in or shared from another app as plain text, into a new price alert.
 * onCreate wires the Next button and, for a share intent, pulls the first http link out of the
 * text and may start the lookup at once; both paths end in lookupProduct. lookupProduct checks the
 * URL against Marketplace, shows a progress dialog and fetches the page through AlertRepository.
 * It then parses the page, rejects products already in ProfileStore and, when the page gives no
 * price, fetches a second URL built from the product id. A found price becomes the alert's first
 * PricePoint before openAlertScreen hands the alert to PriceAlertActivity, and each failure closes
 * the progress dialog and calls showErrorDialog.
 */
package com.tortevan.view

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.amnzpricealert.R
import com.tortevan.App
import com.tortevan.AlertRepository
import com.tortevan.AlertRepository.ErrorCallback
import com.tortevan.AlertRepository.SuccessCallback
import com.tortevan.store.Marketplace
import com.tortevan.store.PriceAlert
import com.tortevan.store.PricePoint
import com.tortevan.store.ProfileStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Date
import java.util.regex.Pattern

class PriceAlertCreateActivity : AppCompatActivity() {

    private var nextButton: Button? = null
    private var urlInput: EditText? = null

    /**
     * Starts PriceAlertActivity with the alert under the "alert" extra and "isNew" set to true,
     * then logs the product name and current price.
     */
    private fun openAlertScreen(alert: PriceAlert?) {
        val alertScreenIntent = Intent(this, PriceAlertActivity::class.java)
        alertScreenIntent.putExtra("alert", alert)
        alertScreenIntent.putExtra("isNew", true)
        startActivity(alertScreenIntent)
        Log.i(App.tag, " *** " + alert!!.productName + " *** " + alert.currentPrice)
    }

    /**
     * Every call ends either in an error dialog or in openAlertScreen. The two early returns
     * happen before any network request, so an empty or unrecognised URL never shows the progress
     * dialog.
     */
    private fun lookupProduct(value: String) {
        // the lookup uses the text without surrounding whitespace
        val urlToLoad: String = value.trim { it <= ' ' }
        if (urlToLoad == "") {
            showErrorDialog("Please enter a product URL")
            return
        }
        // A null result means no Marketplace matched the URL. The matched one is captured by the
        // callbacks below to parse the page and build the fallback URL.
        val marketplace: Marketplace? = Marketplace.findSiteByUrl(urlToLoad)
        if (marketplace == null) {
            showErrorDialog("Unable to identify your URL as a valid Amazon URL")
            return
        }
        // Back does not cancel this dialog. It closes only through the dismiss call that each
        // callback path below makes before its error dialog or the next screen.
        val progress = ProgressDialog(this)
        progress.setTitle("Loading")
        progress.setMessage("Getting details from Amazon")
        progress.setCancelable(false)
        progress.show()
        AlertRepository.fetchUrl(
            urlToLoad,
            object : SuccessCallback {
                override fun onSuccess(response: String) {
                    // A null from parseAlert means the page could not be read as a product, and it
                    // ends in the generic error dialog.
                    val alert: PriceAlert? =
                        marketplace.parseAlert(
                            this@PriceAlertCreateActivity,
                            response
                        )
                    if (alert != null) {
                        // check that this product is not already tracked
                        for (oldAlert in ProfileStore.Companion.alerts) {
                            // A product counts as tracked only when both productId and storeId
                            // equal an existing alert's, so the same productId under a different
                            // storeId is accepted.
                            if (oldAlert.productId == alert.productId && oldAlert.storeId == alert.storeId) {
                                progress.dismiss()
                                showErrorDialog("This product is already being tracked.")
                                return
                            }
                        }
                        val originalPrice: Float = alert.originalPrice
                        // A parsed price of exactly zero is taken as no price found: originalPrice
                        // 0f leads to a second fetch, while 12.5f goes straight to the else
                        // branch.
                        if (originalPrice == 0f) {
                            Log.d(App.tag, "Not able to match price, trying with direct link")
                            val directUrl = marketplace.buildMapPopoverUrl(alert.productId!!)
                            AlertRepository.fetchUrl(
                                directUrl,
                                object : SuccessCallback {
                                    override fun onSuccess(directResponse: String) {
                                        val matchPrice: Float = marketplace.extractMapPrice(directResponse)
                                        // Only a positive price counts. With 19.99, both
                                        // originalPrice and currentPrice become 19.99 and one
                                        // PricePoint dated now is added; 0 or less ends in the
                                        // cannot-track error.
                                        if (matchPrice > 0) {
                                            alert.originalPrice = matchPrice
                                            alert.currentPrice = matchPrice

                                            // register a first price
                                            val firstPricePoint = PricePoint()
                                            firstPricePoint.price = matchPrice
                                            firstPricePoint.setChangeDate(Date())
                                            alert.addPricePoint(firstPricePoint)
                                            progress.dismiss()
                                            openAlertScreen(alert)
                                        } else {
                                            Log.e(App.tag, "Unable to match price with directUrl")
                                            progress.dismiss()
                                            showErrorDialog("Sorry we are unable to track this product.")
                                        }

                                    }
                                },
                                object : ErrorCallback {
                                    override fun onError() {
                                        Log.e(App.tag, " ERROR OCCURED")
                                        progress.dismiss()
                                        showErrorDialog("Error getting product details. Please contact us with product URL for help.")
                                    }
                                },
                                null,
                                null
                            )

                        } else {

                            // register a first price
                            val firstPricePoint = PricePoint()
                            // The alert's price history starts with one point at the parsed price
                            // and the current time, the same shape the fallback branch builds.
                            firstPricePoint.price = alert.originalPrice
                            firstPricePoint.setChangeDate(Date())
                            alert.addPricePoint(firstPricePoint)
                            progress.dismiss()
                            // open the new alert
                            openAlertScreen(alert)
                        }

                    } else {
                        progress.dismiss()
                        showErrorDialog("Error getting product details. Please contact us with product URL for help.")
                        Log.e(App.tag, " ERROR OCCURED")
                    }
                }
            },
            object : ErrorCallback {
                // This handles failure of the first fetch; its message differs from the one shown
                // when the fallback fetch fails.
                override fun onError() {
                    progress.dismiss()
                    showErrorDialog("Unable to track this product.")
                    Log.e(App.tag, " ERROR OCCURED")
                }
            },
            null,
            null
        )
    }

    /**
     * Shows a titled dialog whose single OK button only closes it. The activity stays open, so the
     * user can correct the URL and try again.
     */
    private fun showErrorDialog(message: String) {
        val errorDialogBuilder = MaterialAlertDialogBuilder(this)
        errorDialogBuilder.setMessage(message)
        errorDialogBuilder.setTitle("Error")
        errorDialogBuilder.setPositiveButton(
            "OK",
            DoNothingClickListener.instance
        )
        errorDialogBuilder.create().show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_price_alert_create)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.title_activity_add_product_url)
        }

        nextButton = findViewById(R.id.addProductNext)
        urlInput = findViewById(R.id.addProductUrl)
        val headline: TextView? = findViewById(R.id.addProductHeadline)

        // obtain intent from outside App
        val action: String? = intent.action
        val type: String? = intent.type
        var url: String? = ""
        // Defaults to false, so a share without this extra triggers the lookup straight away.
        val isBackFromNextActivity: Boolean =
            intent.getBooleanExtra("isBackFromNextActivity", false)
        // Only an ACTION_SEND intent with type text/plain is read; any other launch leaves the
        // field empty and waits for the button.
        if (Intent.ACTION_SEND == action && type != null) {
            if ("text/plain" == type) {
                val text: String? = intent.getStringExtra(Intent.EXTRA_TEXT)
                val pattern = Pattern.compile(".*?(http[^\\s]+)")
                val matcher = pattern.matcher(text!!)
                if (matcher.find()) {
                    url = matcher.group(1)
                    urlInput!!.setText(url)
                }
                // auto trigger alert if i am not the going back from this next activity.
                if (!isBackFromNextActivity) {
                    // When the text held no link, url is still the empty string, and lookupProduct
                    // answers with the enter-a-URL error dialog.
                    lookupProduct(url!!)
                }
            }
        }

        //add button lister
        nextButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the field at click time, so a typed URL and a shared one that was edited
                // both go through the same lookupProduct checks.
                val url: String = urlInput!!.getText().toString()
                lookupProduct(url)
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back here; super.onOptionsItemSelected is still called
        // afterwards and its result returned.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
