package com.tortevan;

import com.android.volley.Request;

import com.tortevan.store.AppConfig;
import com.tortevan.store.PriceAlert;

object AlertRepository {
	
	/**
	 * Both callbacks are reused by ApiCall for start, finish and error signals, not only for
	 * success and failure.
	 */
	fun interface SuccessCallback {
		fun onSuccess(response: String)
	}
	fun interface ErrorCallback {
		fun onError()
	}
	
	fun saveAlert(alert: PriceAlert) {
	}
	
	fun loadAlerts(uid: String) {
	}
	
	/**
	 * The URL is read from AppConfig under "config_url"; AppConfig must have been initialized by
	 * App.onCreate first.
	 */
	fun fetchConfig(successCallback: SuccessCallback, errorCallback: ErrorCallback) {
		val url = AppConfig.Companion.getConfig("config_url")
		val apiRequest =
			ApiCall(Request.Method.GET, url, successCallback, errorCallback, null, null)
		apiRequest.execute()
	}

	/**
	 * The start and finish callbacks are optional; null skips that notification.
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
	}
	fun deleteAlerts(uid: String) {
	}
	fun updateAlert(uid: String, alert: PriceAlert) {
	}
	fun removeAlert(uid: String, alert: PriceAlert) {
	}

}
