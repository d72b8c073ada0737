/*
 * Drives the product lookup screen, PriceAlertCreateActivity, against products placed in
 * server.products. One test follows a URL from the main screen to a stored new alert; the others
 * cancel a new alert, trigger each error dialog, take a price from a popover on the .de site, save
 * an embedded image, start a lookup from shared text and open the store site of the device
 * country. The tests wait for each started activity with next(), because the lookup answers on the
 * main looper.
 */
package com.tortevan

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amnzpricealert.R
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import com.tortevan.view.MainActivity
import com.tortevan.view.PriceAlertActivity
import com.tortevan.view.PriceAlertCreateActivity
import com.tortevan.view.PriceAlertPreCreateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.MarketStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LookupTest : AppTest() {

    /**
     * A PNG from the app's drawables serves as the product image bytes, and saved images are
     * checked by length against it.
     */
    private val png = File("src/main/res/drawable/ic_stat_name.png").readBytes()

    /**
     * Opens the lookup screen, types the URL and taps Next; the returned screen lets next() await
     * the activity that the lookup starts.
     */
    private fun lookup(url: String): PriceAlertCreateActivity {
        val create = Robolectric.buildActivity(PriceAlertCreateActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.addProductUrl).setText(url)
        create.findViewById<View>(R.id.addProductNext).performClick()
        return create
    }

    @Test
    fun typedUrlBecomesANewAlertFromTheMainScreen() {
        // The ampersand in the name must reach the alert screen unchanged.
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle & Co", 24.99f).apply { image = png }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab).performClick()
        val pre = open<PriceAlertPreCreateActivity>(next(main))
        pre.findViewById<View>(R.id.pasteProductUrl).performClick()
        val create = open<PriceAlertCreateActivity>(next(pre))
        create.findViewById<EditText>(R.id.addProductUrl).setText("https://www.amazon.com/dp/B00KETTLE1")
        create.findViewById<View>(R.id.addProductNext).performClick()

        val intent = next(create)
        // isNew true marks an alert that is not yet stored, and the alert screen asks for
        // confirmation in a dialog.
        assertTrue(intent.getBooleanExtra("isNew", false))
        val screen = open<PriceAlertActivity>(intent)
        assertEquals("Kettle & Co", screen.findViewById<TextView>(R.id.productName).text.toString())
        assertEquals("$24.99", screen.findViewById<TextView>(R.id.productPrice).text.toString())
        assertEquals("$23.00", screen.findViewById<TextView>(R.id.priceThreshold).text.toString())
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming replaces the latest dialog with one of another type, which marks the end of
        // the confirmation.
        idleUntil("the interstitial") { latestDialog() !is AlertDialog }

        assertEquals(listOf("B00KETTLE1"), ProfileStore.Companion.alerts.map { it.productId })
        assertTrue(storedProfile().contains("\"B00KETTLE1\""))
        assertEquals(23, ProfileStore.Companion.alerts[0].targetPrice)
        // No profile was written, so the service holds the alert under the uuid the app generated.
        idleUntil("the alert to reach the service") { server.alerts[ProfileStore.Companion.uuid]?.size == 1 }
        assertTrue(latestDialog()!!.isShowing)
        // The image file is named after the store id and the product id, and the download counts
        // as done once its length matches the PNG.
        val image = File(app.filesDir, "US_B00KETTLE1.image")
        idleUntil("the image download") { image.length() == png.size.toLong() }
    }

    @Test
    fun cancelOnANewAlertLeavesWithoutStoring() {
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 24.99f)
        // The negative button of the confirmation dialog closes the screen and stores nothing.
        val screen = open<PriceAlertActivity>(next(lookup("https://www.amazon.com/dp/B00KETTLE1")))
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil("the screen to close") { screen.isFinishing }
        assertTrue(ProfileStore.Companion.alerts.isEmpty())
    }

    @Test
    fun badInputsAndFailedLookupsShowTheirErrors() {
        // A URL of spaces only counts as no URL; the next lookups use a host the app does not
        // accept and an id that server.products lacks.
        lookup("  ")
        assertEquals("Please enter a product URL", dialogMessage())
        lookup("https://www.example.com/dp/B00KETTLE1")
        assertEquals("Unable to identify your URL as a valid Amazon URL", dialogMessage())
        lookup("https://www.amazon.com/dp/B00UNKNOWN")
        assertEquals("Unable to track this product.", dialogMessage())

        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 24.99f)
        // With the kettle already in profile.json, a lookup of the same id is refused.
        restart(profile(alert("B00KETTLE1", "Kettle", 24.99f, 20)))
        lookup("https://www.amazon.com/dp/B00KETTLE1")
        assertEquals("This product is already being tracked.", dialogMessage())
    }

    @Test
    fun pageWithoutPriceTakesThePopoverPriceWithTheSiteDecimal() {
        // priceOnPage false leaves the price out of the product page, so it must come from the
        // popover; 1234.5 has a thousands part and a fraction, so the .de site's separators decide
        // whether 1234.5f comes out.
        server.products["B00DE00001"] = MarketStandIn.Product("Wasserkocher", 1234.5f).apply { priceOnPage = false }
        val alert = next(lookup("https://www.amazon.de/dp/B00DE00001")).getSerializableExtra("alert") as PriceAlert
        assertEquals("DE", alert.storeId)
        assertEquals(1234.5f, alert.currentPrice)
        assertEquals(listOf(1234.5f), alert.priceHistory.map { it.price })

        // With no price anywhere, the lookup fails with a message of its own.
        server.products["B00DE00001"]!!.price = null
        restart()
        lookup("https://www.amazon.de/dp/B00DE00001")
        assertEquals("Sorry we are unable to track this product.", dialogMessage())
    }

    @Test
    fun embeddedImageIsSavedAndShownOnTheAlertScreen() {
        // embedImage puts the picture in the page itself, and the file is already complete when
        // the alert screen opens, with no wait.
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 24.99f).apply { image = png; embedImage = true }
        val screen = open<PriceAlertActivity>(next(lookup("https://www.amazon.com/dp/B00KETTLE1")))
        assertEquals(png.size.toLong(), File(app.filesDir, "US_B00KETTLE1.image").length())
        assertNotNull(screen.findViewById<ImageView>(R.id.productImage).drawable)
    }

    @Test
    fun sharedTextStartsTheLookupByItself() {
        server.products["B00KETTLE1"] = MarketStandIn.Product("Kettle", 24.99f)
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at https://www.amazon.com/dp/B00KETTLE1 now")
        // setPackage limits the query to this app, where only the lookup screen handles a
        // plain-text share.
        val resolved = app.packageManager.queryIntentActivities(share.setPackage(app.packageName), 0)
        assertEquals(PriceAlertCreateActivity::class.java.name, resolved.single().activityInfo.name)
        // The URL is cut out of the surrounding text and looked up without a tap on Next.
        val create = Robolectric.buildActivity(PriceAlertCreateActivity::class.java, share).setup().get()
        assertEquals("https://www.amazon.com/dp/B00KETTLE1", create.findViewById<EditText>(R.id.addProductUrl).text.toString())
        assertEquals("Kettle", (next(create).getSerializableExtra("alert") as PriceAlert).productName)
    }

    @Test
    fun browseOpensTheSiteOfTheDeviceCountryOrToasts() {
        // The de-rDE qualifiers set the device country, which picks the .de site.
        RuntimeEnvironment.setQualifiers("de-rDE")
        val pre = Robolectric.buildActivity(PriceAlertPreCreateActivity::class.java).setup().get()
        pre.findViewById<View>(R.id.browseAmazon).performClick()
        val view = shadowOf(pre).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://www.amazon.de"), view.data)

        // Strict activity checking leaves no browser to resolve, so the second tap must end in the
        // toast.
        shadowOf(app).checkActivities(true)
        pre.findViewById<View>(R.id.browseAmazon).performClick()
        assertEquals("No browser or amazon app found !", ShadowToast.getTextOfLatestToast())
    }
}
