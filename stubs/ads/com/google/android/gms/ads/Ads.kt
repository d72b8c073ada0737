/*
 * Stand-in for Google Mobile Ads, which no registry serves: only the members the app calls.
 * It loads no ads and reaches no network; an "ad" is a full-screen dialog naming the ad unit,
 * closed by a tap.
 */
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

class InterstitialAd(private val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /** "Loads" at once: the listener hears onAdLoaded on the main thread, as with the real SDK. */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun show() {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val text = TextView(context)
        text.text = "Ad: $adUnitId"
        text.gravity = Gravity.CENTER
        text.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(text)
        dialog.show()
    }
}
