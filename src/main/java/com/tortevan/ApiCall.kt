/*
 * Wraps one Volley string request together with its callbacks. execute runs the start hook at
 * once, then builds a request with fixed headers and queues it on App's request queue. A response
 * calls success and then finish. An error calls the error callback and logs.
 */
package com.tortevan;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.tortevan.AlertRepository.ErrorCallback;
import com.tortevan.AlertRepository.SuccessCallback;

class ApiCall(private var method: Int, private var url: String, doneCallback: SuccessCallback, errorCallback: ErrorCallback,
	startCallback: ErrorCallback?, finishCallback: ErrorCallback?) {
	
	private var successCallback: SuccessCallback?
	private var errorCallback: ErrorCallback?
	private var startCallback: ErrorCallback?
	private var finishCallback: ErrorCallback?
	init {
		successCallback = doneCallback
		this.startCallback = startCallback
		this.finishCallback = finishCallback
		this.errorCallback = errorCallback
	}

	fun execute() {
		if (startCallback != null)
			// The start hook runs on the calling thread before the request is queued.
			startCallback!!.onError()
			
		val stringRequest = object : StringRequest(
			method,
			url,
			Response.Listener { response ->
				// Perform action on response
				if (successCallback != null)
					successCallback!!.onSuccess(response)
				if (finishCallback != null)
					// finish runs only after a successful response.
					finishCallback!!.onError()
			},
			Response.ErrorListener { error ->
				if (errorCallback != null)
					// This path does not call finishCallback.
					errorCallback!!.onError()
				Log.e("ApiCall", error.toString())
			}
		) {
			// Replaces the header map with just these two entries.
			override fun getHeaders(): MutableMap<String, String> {
				val headers = hashMapOf<String, String>()
				headers["User-agent"] =
					"Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36"
				headers["Accept"] = "*/*;q=0.8"
				return headers
			}
		}
		// Add the request to RequestQueue.
		App.instance!!.addToRequestQueue(stringRequest)
	}
}
