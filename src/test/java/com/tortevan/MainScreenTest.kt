/*
 * Tests MainActivity: the alert list with its price colours, images, row taps and refresh on
 * resume; the navigation drawer's items; the welcome dialog and the rating dialog. The rating
 * tests drive AppRater through its shared preferences and through restart(), where each start
 * counts one launch and clearSingletons resets AppRater's state.
 */
package com.tortevan

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.amnzpricealert.R
import com.google.android.material.navigation.NavigationView
import com.tortevan.rating.AppRater
import com.tortevan.store.PriceAlert
import com.tortevan.store.ProfileStore
import com.tortevan.view.HtmlViewerActivity
import com.tortevan.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * AppRater's preferences file, opened with mode 0, which is private mode.
     */
    private fun prefs() = app.getSharedPreferences(AppRater.getPrefsName(), 0)

    /**
     * The rating dialog is the last showing dialog that holds the feeling_actions view.
     */
    private fun ratingDialog(): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.feeling_actions) != null }

    /**
     * The welcome dialog is any showing dialog whose first TextView reads Important Note.
     */
    private fun welcomeShown() = ShadowDialog.getShownDialogs().any { it.isShowing && find(it.window!!.decorView, TextView::class.java)?.text == "Important Note" }

    @Test
    fun listShowsTheAlertsOpensARowAndRefreshesOnResume() {
        // The picture file is put in place before the start, so the kettle row can show it.
        File("src/main/res/drawable/ic_stat_name.png").copyTo(File(app.filesDir, "US_B00KETTLE1.image"))
        restart(profile(alert("B00KETTLE1", "Kettle", 19.5f, 20), alert("B00TOASTER", "Toaster", 30f, 25)))
        val controller = main()
        val main = controller.get()
        val list = main.findViewById<RecyclerView>(R.id.priceAlertList)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        // The kettle at 19.5 is below its target of 20 and shows green; the toaster at 30 is above
        // its 25 and shows red.
        assertEquals(Color.parseColor("#45A163"), row(0).findViewById<TextView>(R.id.productPrice).currentTextColor)
        assertEquals(Color.RED, row(1).findViewById<TextView>(R.id.productPrice).currentTextColor)
        assertNotNull(row(0).findViewById<ImageView>(R.id.productImage).drawable)

        row(1).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals("B00TOASTER", (intent.getSerializableExtra("alert") as PriceAlert).productId)
        assertFalse(intent.getBooleanExtra("isNew", true))

        // While the screen is stopped, the kettle is removed and a mixer added straight through
        // ProfileStore; restart and resume must rebuild the list as Toaster, then Mixer.
        controller.pause().stop()
        ProfileStore.Companion.removeAlert("B00KETTLE1", "US", app)
        ProfileStore.Companion.addAlert(app, alert("B00MIXER01", "Mixer", 50f, 40))
        controller.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Toaster", "Mixer"), (0..1).map { row(it).findViewById<TextView>(R.id.productName).text.toString() })
        // The rows reused from the kettle's show no picture of it.
        assertEquals(listOf(null, null), (0..1).map { row(it).findViewById<ImageView>(R.id.productImage).drawable })
    }

    @Test
    fun drawerOpensHelpSupportShareAndRateAndCloses() {
        val main = main().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opens the drawer without animation, runs the menu item, lets its delayed work run for a
        // second and asserts that the drawer has closed; returns the intent the item started, or
        // null.
        fun pick(id: Int): Intent? {
            drawer.openDrawer(GravityCompat.START, false)
            main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll() // runs the closing slide, which no frame draws here
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            return shadowOf(main).nextStartedActivity
        }
        val help = open<HtmlViewerActivity>(pick(R.id.nav_help))
        assertEquals("Help", help.supportActionBar!!.title)
        assertEquals("file:///android_asset/help.html", shadowOf(help.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val chooser = pick(R.id.nav_support)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose data holds the support address as its scheme-specific
        // part.
        assertEquals("support@example.com", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)

        val share = pick(R.id.nav_share)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(ProfileStore.Companion.uuid!!))

        assertEquals(Uri.parse("market://details?id=com.amnzpricealert"), pick(R.id.nav_rate)!!.data)
        // With strict activity checking no store app resolves, and the rate item must then start
        // nothing rather than fail.
        shadowOf(app).checkActivities(true)
        assertNull(pick(R.id.nav_rate))
    }

    @Test
    fun welcomeDialogReadsTheFaqOrCloses() {
        // Each fresh MainActivity shows the welcome dialog: its positive button opens
        // HtmlViewerActivity, and its negative one only closes the dialog.
        var main = main().get()
        press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(latestDialog()!!.isShowing)
        open<HtmlViewerActivity>(shadowOf(main).nextStartedActivity)

        main = main().get()
        press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(latestDialog()!!.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun ratingDialogActionsAreStoredForTheNextStart() {
        // The target flag lets the rating dialog appear once the launch minimum is met.
        prefs().edit().putBoolean(AppRater.getKeyTargetReached(), true).commit()
        // Restarts, opens the main screen and taps a face, then checks that the face's action
        // group replaces the faces; finally taps the action and checks that the dialog closed.
        fun show(face: Int, action: Int): MainActivity {
            restart()
            val main = main().get()
            val dialog = ratingDialog()!!
            dialog.findViewById<View>(face).performClick()
            val actions = if (face == R.id.satisfied) R.id.satisfied_actions else R.id.dissatisfied_actions
            assertEquals(View.VISIBLE, dialog.findViewById<View>(actions).visibility)
            assertEquals(View.GONE, dialog.findViewById<View>(R.id.feeling_actions).visibility)
            dialog.findViewById<View>(action).performClick()
            assertFalse(dialog.isShowing)
            return main
        }
        fun launches() = prefs().getLong(AppRater.getKeyAppLaunches(), 0)
        fun minimum() = prefs().getLong(AppRater.getKeyMinLaunches(), 0)

        show(R.id.satisfied, R.id.ratelaterbutton)
        // Both later buttons set the minimum to the current launch count plus five; setting the
        // count to one below that lets the next restart reach it.
        assertEquals(launches() + 5, minimum())
        prefs().edit().putLong(AppRater.getKeyAppLaunches(), minimum() - 1).commit()
        show(R.id.dissatisfied, R.id.feedbacklaterbutton)
        assertEquals(launches() + 5, minimum())

        prefs().edit().putLong(AppRater.getKeyAppLaunches(), minimum() - 1).commit()
        val chooser = shadowOf(show(R.id.dissatisfied, R.id.feedbacknowbutton)).nextStartedActivity
        assertEquals("support@example.com", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
        // Asking for feedback now sets the flag that keeps the dialog away until an update, as the
        // next start confirms.
        assertTrue(prefs().getBoolean(AppRater.getKeyDontShowTillUpdate(), false))
        restart()
        main()
        assertNull(ratingDialog())
        prefs().edit().remove(AppRater.getKeyDontShowTillUpdate()).commit() // as after an update

        val store = shadowOf(show(R.id.satisfied, R.id.ratenowbutton)).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.amnzpricealert"), store.data)
        // Clearing the shown dialogs makes the checks below see only what the last start shows.
        ShadowDialog.reset()
        restart()
        main()
        // After rating, neither the rating dialog nor the welcome dialog comes back.
        assertNull(ratingDialog())
        assertFalse(welcomeShown())
    }

    @Test
    fun ratingRulesLaunchesMinimumTargetAndNever() {
        // Each call is a fresh start, so it also counts one launch.
        fun shows(): Boolean {
            restart()
            return AppRater.isShouldShow()
        }
        assertFalse(shows())
        // Reaching the target shows the dialog at once and again at the next start.
        AppRater.markTargetReached()
        assertTrue(AppRater.isShouldShow())
        assertTrue(shows())

        // Postponing at launch n sets the minimum to n+5, so a reached target waits: the starts
        // that bring launches to n+1 through n+4 show nothing, and the fifth shows the dialog.
        AppRater.postponeRating()
        AppRater.markTargetReached()
        assertFalse(AppRater.isShouldShow())
        repeat(4) { assertFalse(shows()) }
        assertTrue(shows())

        // After dismissForever, neither a new start nor a reached target brings the dialog back.
        AppRater.dismissForever()
        assertFalse(shows())
        AppRater.markTargetReached()
        assertFalse(AppRater.isShouldShow())
    }
}
