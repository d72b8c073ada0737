/*
 * Talks to a remote alerts service and a config endpoint, sending every call through ApiCall,
 * which queues it on the application's Volley queue. Alert calls go through send, which builds the
 * URL from the configured base plus the encoded uid, adds the alert's JSON as a query parameter
 * when there is one, and only logs failures. loadAlerts merges the service's alerts into
 * ProfileStore. fetchConfig and fetchUrl pass the caller's own callbacks straight through.
 */
package com.tortevan;

import android.util.Log;

import com.android.volley.Request;

import com.tortevan.store.AppConfig;
import com.tortevan.store.PriceAlert;
import com.tortevan.store.ProfileStore;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.URLEncoder;

object AlertRepository {
	
	fun interface SuccessCallback {
		fun onSuccess(response: String)
	}
	fun interface ErrorCallback {
		fun onError()
	}
	
	/**
	 * One request to the alerts service at "alerts_url"/uid; the alert travels as its JSON text in
	 * the query parameter "alert".
	 */
	private fun send(method: Int, uid: String, alert: PriceAlert?,
		successCallback: SuccessCallback = SuccessCallback { }) {
		// The uid is form-encoded so it stays one path segment: "a b/c" becomes "a+b%2Fc".
		var url = AppConfig.Companion.getConfig("alerts_url") + "/" + URLEncoder.encode(uid, "utf-8")
		if (alert != null)
			url += "?alert=" + URLEncoder.encode(alert.toJson(), "utf-8")
		// Failures only log the URL; callers of send get no error signal, and no start or finish
		// hooks are passed.
		ApiCall(method, url, successCallback, ErrorCallback { Log.e(App.tag, "Alerts service failed: $url") },
			null, null).execute()
	}

	fun saveAlert(alert: PriceAlert) {
		// Throws NullPointerException if ProfileStore has no uuid yet.
		send(Request.Method.PUT, ProfileStore.Companion.uuid!!, alert)
	}
	
	/**
	 * Adds to the profile the alerts that the service keeps for this uid and the profile lacks.
	 */
	fun loadAlerts(uid: String) {
		send(Request.Method.GET, uid, null, SuccessCallback { response ->
			try {
				val loaded = JSONArray(response)
				for (i in 0 until loaded.length()) {
					val alert = PriceAlert.Companion.fromJson(loaded.getJSONObject(i))
					// An alert is skipped when the profile already has one with the same product
					// and store id; for example, if (p1, s1) is stored and the service returns
					// (p1, s1) and (p1, s2), only (p1, s2) is added.
					if (ProfileStore.Companion.alerts.none { it.productId == alert.productId && it.storeId == alert.storeId })
						ProfileStore.Companion.addAlert(App.instance!!, alert)
				}
			} catch (e: JSONException) {
				// A malformed entry ends the loop, but alerts added before it stay in the profile.
				Log.e(App.tag, "Unreadable alerts: $response")
			}
		})
	}
	
	fun fetchConfig(successCallback: SuccessCallback, errorCallback: ErrorCallback) {
		val url = AppConfig.Companion.getConfig("config_url")
		val apiRequest =
			ApiCall(Request.Method.GET, url, successCallback, errorCallback, null, null)
		apiRequest.execute()
	}

	/**
	 * startCallback and finishCallback may be null, and ApiCall then skips them.
	 */
	fun fetchUrl(
		url: String, successCallback: SuccessCallback,
		errorCallback: ErrorCallback,
		startCallback: ErrorCallback?,
		finishCallback: ErrorCallback?
	) {
		val apiRequest =
			ApiCall(Request.Method.GET, url, successCallback, errorCallback, startCallback, finishCallback)
		apiRequest.execute()
	}
	fun addAlert(uid: String, alert: PriceAlert) {
		send(Request.Method.POST, uid, alert)
	}
	fun deleteAlerts(uid: String) {
		// Sends no alert parameter, unlike removeAlert, which names one alert.
		send(Request.Method.DELETE, uid, null)
	}
	fun updateAlert(uid: String, alert: PriceAlert) {
		send(Request.Method.PUT, uid, alert)
	}
	fun removeAlert(uid: String, alert: PriceAlert) {
		send(Request.Method.DELETE, uid, alert)
	}

}
