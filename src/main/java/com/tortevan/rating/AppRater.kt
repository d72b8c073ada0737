package com.tortevan.rating;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.tortevan.store.AppConfig;
import com.tortevan.store.ProfileStore;

import java.net.URLEncoder;

/**
 * Private constructor: one instance per process is made by initialize, which also counts this as
 * one launch.
 */
class AppRater private constructor(context: Context) {
	/**
	 * Every key below lives in this private preferences file.
	 */
	private val prefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

	companion object actions {
		private var prefsName = "azpt_app_rate"
		private var keyAppLaunches = "APP_LAUNCHES"
		private var keyMinLaunches = "MIN_APP_LAUNCHES"
		private var keyDontShowAgain = "DONT_SHOW_AGAIN"
		private var keyDontShowTillUpdate = "DONT_SHOW_TILL_NEXT_UPDATE"
		private var keyTargetReached = "TARGET_REACHED"
		// Number of launches added to the current count when the user chooses "later".
		private var postponeStep: Long = 5
		private var instance: AppRater? = null
		private var shouldShow: Boolean = false

		fun initialize(context: Context) {
			// Repeated calls are ignored, so the launch counter goes up once per process.
			if (instance == null)
				instance = AppRater(context)
		}

		private fun setShouldShow(_shouldShow: Boolean) {
			shouldShow = _shouldShow
		}

		fun getPrefsName(): String {
			return prefsName
		}

		fun getKeyAppLaunches(): String {
			return keyAppLaunches
		}

		fun getKeyMinLaunches(): String {
			return keyMinLaunches
		}

		fun getKeyDontShowAgain(): String {
			return keyDontShowAgain
		}

		fun getKeyDontShowTillUpdate(): String {
			return keyDontShowTillUpdate
		}

		fun getKeyTargetReached(): String {
			return keyTargetReached
		}

		fun isShouldShow() : Boolean {
			return shouldShow
		}

		/**
		public methods
		 */

		/**
		 * User clicked on "Use Google Play"
		 */
		fun rateNow(context: Context) {
			// Go to Google Play to rate this application.
			try {
				val intent = Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.amnzpricealert")
				)
				context.startActivity(intent)
			} catch (ex: android.content.ActivityNotFoundException) {
				Log.d("AppRater", "No Play store installed")
			}
			// Never show this dialog again.
			dismissForever()
		}

		/**
		 * User clicked on "Never show this dialog again"
		 */
		fun dismissForever() {
			// Every action from here on uses instance!! and throws if initialize has not run yet.
			instance!!.prefs.edit().putBoolean(keyDontShowAgain, true).apply()
			setShouldShow(false)
		}

		/**
		 * User clicked to reject and send feedback
		 */
		fun sendFeedbackEmail(context: Context) {
			val supportEmail = AppConfig.Companion.getConfig("support_email")
			val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", supportEmail, null))
			intent.putExtra(Intent.EXTRA_SUBJECT, "[v1.5] Support/Contact/Feedback")
			context.startActivity(Intent.createChooser(intent, "Send email..."))
			// Sending feedback hides the prompt until the next update flag is cleared rather than
			// forever.
			dismissUntilUpdate()
		}
		/**
		 * Shares a link to the app's store page
		 */
		fun shareApp(context: Context) {
			val intent = Intent()
			intent.action = Intent.ACTION_SEND
			intent.putExtra(Intent.EXTRA_SUBJECT, "Check out Amazon Price Tracker!")
			intent.putExtra(
				Intent.EXTRA_TEXT,
				"Track product prices on Amazon ==> " +
						"https://play.google.com/store/apps/details?id=com.amnzpricealert" +
						"&referrer=" +
						URLEncoder.encode("medium=appshare&uid=${ProfileStore.Companion.uuid!!}")
			)
			intent.type = "text/plain"
			context.startActivity(intent)
		}
		/**
		 * User clicked on "Don't remind until next update" button
		 */
		fun dismissUntilUpdate() {
			instance!!.prefs.edit().putBoolean(
				keyDontShowTillUpdate,
				true
			).apply()
			setShouldShow(false)
		}
		/**
		 * Moves the minimum launch count a few launches ahead of the current one
		 */
		fun postponeRating() {
			// Example: at 7 launches, the minimum becomes 12, so the dialog stays hidden until
			// launch 12.
			val launches = instance!!.prefs
				.getLong(keyAppLaunches, 0)
			instance!!.prefs.edit()
				.putLong(keyMinLaunches, launches + postponeStep)
				.apply()
			setShouldShow(false)
		}
		/**
		 * Marks the rating target as reached so the dialog may be shown
		 */
		fun markTargetReached() {
			// Unlike the other actions, this does nothing before initialize instead of throwing.
			// The dialog stays hidden while dismissed or before the minimum launch count.
			if (instance != null) {
				instance!!.prefs.edit().putBoolean(
					keyTargetReached, true).apply()
				val prefs = instance!!.prefs
				setShouldShow(!prefs.getBoolean(keyDontShowAgain, false) && !prefs.getBoolean(keyDontShowTillUpdate, false)
						&& prefs.getLong(keyMinLaunches, 0) <= prefs.getLong(keyAppLaunches, 0))
			}
		}
	}

	/**
	 * ctor
	 */
	init {

		// Get a SharedPreferences editor to increment APP_LAUNCHES.
		val editor = prefs.edit()
		// Increment APP_LAUNCHES;
		val appLaunches = prefs.getLong(keyAppLaunches, 0) + 1
		// The count is written before the checks below, so it grows even when the dialog is
		// suppressed.
		editor.putLong(keyAppLaunches, appLaunches)
		editor.apply()

		// Read the preferences.
		val dontShowAgain = prefs.getBoolean(keyDontShowAgain, false)
		val dontShowTillUpdate =
			prefs.getBoolean(keyDontShowTillUpdate, false)
		val minLaunches = prefs.getLong(keyMinLaunches, 0)
		val targetReached = prefs.getBoolean(keyTargetReached, false)

		run {
			// Dismissed forever, or until the next update.
			if (dontShowAgain || dontShowTillUpdate) {
				return@run
			}

			// Should the dialog be shown now?
			if (minLaunches > appLaunches) {
				// Shown once the launch count reaches minLaunches; with the default 0 this never
				// blocks.
				return@run
			}

			// do not show if the rating target has not been reached so far
			if (targetReached == false)
				return@run

			// Reached only when not dismissed, the minimum is met and the target is marked.
			shouldShow = true
		}
	}

}
