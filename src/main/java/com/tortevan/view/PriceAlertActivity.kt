/*
 * Shows one price alert passed in through the intent and lets the user change its target and
 * current price, remove it, open the product in a browser, or see its price history. onCreate
 * reads the extras, fills the views and wires each button to a dialog method. The dialogs change
 * the shared alert field in place and save it through ProfileStore and AlertRepository. For a new
 * alert the target price is preset and the target dialog opens at once: OK with a valid number
 * saves the alert, and Cancel leaves the screen. A successful target save also loads an
 * interstitial ad, which shows itself once it has loaded.
 */
package com.tortevan.view

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.amnzpricealert.R
import com.tortevan.AlertRepository
import com.tortevan.store.AppConfig
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.net.URLEncoder

class PriceAlertActivity : AppCompatActivity() {

    /**
     * Set from the intent. Together with isNew it decides whether Up opens MainActivity explicitly
     * or simply goes back.
     */
    private var fromNotification: Boolean = false
    /**
     * True when the alert is not stored yet. It presets the target price, makes a save add rather
     * than update, and makes Cancel in the target dialog leave the screen.
     */
    private var isNew: Boolean = false
    /**
     * Working copy from the intent. Every dialog mutates it and then persists it.
     */
    private lateinit var alert: PriceAlert
    private lateinit var imageView: ImageView
    private lateinit var nameView: TextView
    private lateinit var priceView: TextView
    private lateinit var priceThresholdView: TextView
    private lateinit var editPriceThresholdView: Button
    private lateinit var editCurrentPrice: Button
    private lateinit var removePriceAlert: Button
    private lateinit var buyProduct: Button
    private lateinit var showPriceHistory: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_price_alert)

        // The cast throws if the extra is missing or is not a PriceAlert, so every caller must
        // supply it.
        alert = intent.getSerializableExtra("alert") as PriceAlert
        isNew = intent.getBooleanExtra("isNew", false)
        fromNotification = intent.getBooleanExtra("isFromNotification", false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.title_activity_setup_price_alert)
        }

        imageView = findViewById(R.id.productImage)
        nameView = findViewById(R.id.productName)
        priceView = findViewById(R.id.productPrice)

        // Green when the current price is at or below the target, red otherwise. For example,
        // current 50.0 and target 49 gives red. It is set once here, and the dialogs do not
        // recompute it.
        val priceColor = if (alert.currentPrice <= alert.targetPrice) Color.parseColor("#45A163") else Color.RED
        priceView.setTextColor(priceColor)

        priceThresholdView = findViewById(R.id.priceThreshold)
        editCurrentPrice = findViewById(R.id.editCurrentPrice)
        showPriceHistory = findViewById(R.id.showPriceHistory)
        removePriceAlert = findViewById(R.id.removePriceAlert)
        buyProduct = findViewById(R.id.buyProduct)

        if (isNew) {
            // targetPrice is an Int, so the current price is truncated first. For example, 49.99
            // becomes 49, so the target is 48.
            alert.targetPrice = alert.currentPrice.toInt() - 1
        }
        priceThresholdView.text = alert.formatPrice(alert.targetPrice.toFloat())
        editPriceThresholdView = findViewById(R.id.editPriceThreshold)

        editPriceThresholdView.setOnClickListener { showTargetPriceDialog(alert.currentPrice) }

        editCurrentPrice.setOnClickListener { showCurrentPriceDialog(alert.currentPrice) }

        removePriceAlert.setOnClickListener { showRemoveConfirmDialog() }

        showPriceHistory.setOnClickListener { showPriceHistory(alert) }

        buyProduct.setOnClickListener {
            // The configured template holds a "[URL]" placeholder that receives the product URL.
            // productUrl!! throws if the alert has no URL.
            val launchUrlTemplate = AppConfig.Companion.getConfig("tag_url")
            val productUrl = alert.productUrl!!
            // Encoding keeps the product URL's own ?, & and / characters from breaking the
            // template's query string.
            val launchUrl = Uri.parse(launchUrlTemplate.replace("[URL]", URLEncoder.encode(productUrl, "utf-8")))
            val launchIntent = Intent(Intent.ACTION_VIEW, launchUrl)
            // If no app can handle ACTION_VIEW, a toast is shown instead of crashing.
            try {
                startActivity(launchIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@PriceAlertActivity,
                        "No browser found to open the product URL", Toast.LENGTH_LONG).show()
            }
        }

        // Loads the image from the app's private files.
        loadImage(imageView, alert.imageFileName)
        nameView.text = alert.productName
        priceView.text = alert.formatCurrentPrice()

        // The dialog opens only after the views are filled, so its message shows the preset
        // target.
        if (isNew) {
            showTargetPriceDialog(alert.currentPrice)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            // In these two cases MainActivity is brought forward explicitly. The flags reuse an
            // already running instance before this screen finishes. Other cases behave like Back.
            if (fromNotification || isNew) {

                val upIntent = Intent(this@PriceAlertActivity, MainActivity::class.java)
                upIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

                startActivity(upIntent)
                finish()
            } else {
                super.onBackPressed()
            }

        }

        // The base class still sees every item, including home after it has been handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * A null or empty name leaves the layout's default image. Any failure, such as a missing file,
     * is only logged and the view stays unchanged.
     */
    private fun loadImage(imageView: ImageView, fileName: String?) {
        if (fileName != null && "" != fileName) {
            try {
                val fis = openFileInput(fileName)
                val imageBitmap = BitmapFactory.decodeStream(fis)
                fis.close()
                imageView.setImageBitmap(imageBitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The field is prefilled from alert.targetPrice, not from the parameter.
     */
    private fun showTargetPriceDialog(initialValue: Float) {

        val builder = MaterialAlertDialogBuilder(this@PriceAlertActivity)
        builder.setTitle("Set Target Price")
        builder.setMessage(String.format(getString(R.string.message_edit_price_alert), alert.formatCurrentPrice(),
                alert.formatPrice(alert.targetPrice.toFloat()))
        )

        val priceInput = EditText(this@PriceAlertActivity)
        priceInput.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        priceInput.gravity = Gravity.CENTER
        priceInput.inputType = InputType.TYPE_CLASS_NUMBER
        // Only digits can be typed, so the value is a non-negative integer without a sign or
        // decimal point.
        priceInput.keyListener = DigitsKeyListener.getInstance("0123456789")
        priceInput.setSingleLine(true)
        // For example, a target of 48 prefills "48".
        priceInput.setText(alert.targetPrice.toString())
        builder.setView(priceInput)

        // Set up the buttons
        builder.setPositiveButton("OK") { dialog, which ->
            val typedValue = priceInput.text.toString()
            // An empty field, or a value too large for Int, leaves the alert unchanged and closes
            // the dialog. No ad is shown in that case.
            if (typedValue.toIntOrNull() != null) {
                // parseInt cannot fail here, because toIntOrNull has just accepted the same text.
                alert.targetPrice = Integer.parseInt(typedValue)
                priceThresholdView.text = alert.formatPrice(alert.targetPrice.toFloat())
                // New alerts are added to the profile and the repository. Existing ones are
                // updated in both.
                if (isNew) {
                    ProfileStore.Companion.addAlert(this@PriceAlertActivity, alert)
                    // uuid!! throws if the profile has no uuid yet.
                    AlertRepository.addAlert(ProfileStore.Companion.uuid!!, alert)

                } else {
                    ProfileStore.Companion.updateAlert(this@PriceAlertActivity, alert)
                    AlertRepository.updateAlert(ProfileStore.Companion.uuid!!, alert)
                }
                // The ad is requested only after a target price has been saved.
                showInterstitialAd()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.cancel()
            // A new alert has not been stored, so cancelling leaves the screen without saving
            // anything. This calls the base class's back handling directly.
            if (isNew) {
                super@PriceAlertActivity.onBackPressed()
            }
        }

        // Back and outside taps cannot dismiss the dialog, so the user must pick OK or Cancel. OK
        // with an empty field still closes it without saving.
        builder.setCancelable(false)
        builder.show()
    }


    /**
     * Shows the interstitial from the listener callback onAdLoaded(), which is invoked by the ads
     * library. The ad is shown from there rather than right after loadAd returns.
     */
    private class InterstitialAdListener(private val interstitial: InterstitialAd) : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            interstitial.show()
        }
    }

    /**
     * Each call creates and loads a fresh InterstitialAd whose unit id comes from AppConfig. The
     * listener shows it when loading finishes.
     */
    private fun showInterstitialAd() {

        val interstitial = InterstitialAd(this@PriceAlertActivity)
        interstitial.adUnitId = AppConfig.Companion.getConfig("interstitial_ad_id")

        val adRequestBuilder = AdRequest.Builder()
        interstitial.adListener = InterstitialAdListener(interstitial)
        interstitial.loadAd(adRequestBuilder.build())
    }

    /**
     * After confirmation, the alert is removed locally by productId and storeId and remotely
     * through the repository. The screen then returns to MainActivity. productId!!, storeId!! and
     * uuid!! throw if they are null.
     */
    private fun showRemoveConfirmDialog() {
        // Use the Builder class for convenient dialog construction
        val builder = MaterialAlertDialogBuilder(this@PriceAlertActivity)
        builder.setTitle(R.string.price_alert_remove_confirm_title)
        builder.setMessage(R.string.price_alert_remove_confirm_message)
        builder.setPositiveButton("Remove") { dialog, id ->

            ProfileStore.Companion.removeAlert(alert.productId!!, alert.storeId!!, this@PriceAlertActivity)
            AlertRepository.removeAlert(ProfileStore.Companion.uuid!!, alert)

            val upIntent = Intent(this@PriceAlertActivity, MainActivity::class.java)
            upIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

            startActivity(upIntent)
            finish()
        }
        // Cancel only closes the dialog, and the alert is kept.
        builder.setNegativeButton("Cancel", CancelClickListener)

        builder.show()
    }

    /**
     * Closes the price history dialog when its close icon is tapped.
     */
    private class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Used by the remove dialog. It cancels the dialog and does nothing else.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

    /**
     * Used by the current price dialog, and behaves the same as CancelClickListener.
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }
    }

    /**
     * The alert is matched against ProfileStore.alerts by productId and storeId. If no stored
     * alert matches, the dialog still opens with an empty list.
     */
    private fun showPriceHistory(alert: PriceAlert) {

        var storedAlert: PriceAlert? = null
        val builder = MaterialAlertDialogBuilder(this@PriceAlertActivity)

        // Get the layout inflater
        val inflater = this@PriceAlertActivity.layoutInflater

        val layout = inflater.inflate(R.layout.dialog_price_history, null)
        builder.setView(layout)

        // The dialog is created before the close listener is set, so the listener can hold a
        // reference to it.
        val alertDialog = builder.create()
        val close = layout.findViewById<ImageView>(R.id.closePriceHistory)
        close.setOnClickListener(DismissDialogListener(alertDialog))

        val priceChangeList = layout.findViewById<ListView>(R.id.priceChangeList)

        // Use the stored copy of the alert, which carries the recorded price history
        for (priceAlert in ProfileStore.Companion.alerts) {
            if (priceAlert.productId == alert.productId && priceAlert.storeId == alert.storeId) {
                storedAlert = priceAlert
                break
            }
        }

        if (storedAlert != null) {
            val priceHistory = storedAlert.priceHistory
            // The array is sized to the history, and each row holds a formatted price, a
            // separator, then the change's localized formatLocalized text.
            val valueList = arrayOfNulls<String>(priceHistory.size)
            var i = 0
            for (priceChange in priceHistory) {
                valueList[i++] = storedAlert.formatPrice(priceChange.price) + "   -   " + priceChange.formatLocalized(this@PriceAlertActivity)
            }

            // Each row's text goes into android.R.id.text1 inside R.layout.price_change_item.
            val itemsAdapter = ArrayAdapter(this@PriceAlertActivity, R.layout.price_change_item, android.R.id.text1, valueList)
            priceChangeList.adapter = itemsAdapter

        }
        alertDialog.show()
    }


    /**
     * Only digits can be typed, so the new price is always a whole number. An empty field leaves
     * the price unchanged. A save goes to ProfileStore only, not AlertRepository, and no ad is
     * shown.
     */
    private fun showCurrentPriceDialog(initialValue: Float) {
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle("Set Current Price")
        builder.setMessage(String.format(getString(R.string.message_edit_price_alert),
                alert.formatCurrentPrice(), alert.formatPrice(alert.targetPrice.toFloat())))

        val priceInput = EditText(this@PriceAlertActivity)
        priceInput.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
        priceInput.gravity = Gravity.CENTER
        priceInput.inputType = InputType.TYPE_CLASS_NUMBER
        priceInput.keyListener = DigitsKeyListener.getInstance("0123456789")
        priceInput.setSingleLine(true)
        priceInput.setText(alert.currentPrice.toString())
        builder.setView(priceInput)

        // Set up the buttons
        builder.setPositiveButton("OK") { dialog, which ->
            val typedValue = priceInput.text.toString()
            if ("" != typedValue) {
                // For example, "45" becomes 45.0f. priceView is not refreshed here.
                alert.currentPrice = java.lang.Float.parseFloat(typedValue)

                ProfileStore.Companion.updateAlert(this@PriceAlertActivity, alert)
            }
        }
        builder.setNegativeButton("Cancel", CancelDialogListener)

        builder.show()
    }

}
