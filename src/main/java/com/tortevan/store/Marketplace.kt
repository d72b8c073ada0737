/*
 * Holds the marketplace sites and the regex patterns, read from JSON config, that turn a product
 * page into a PriceAlert and a price-check page into a price. loadConfig parses the bundled
 * config.json first, then parses the server copy given to its callback, so server patterns replace
 * the bundled ones while sites from each parse are appended to the shared sites list. findSiteFor
 * picks a site by country code and falls back to matching the product URL. The chosen instance
 * then reads pages with the shared compiled patterns and its own decimal separator.
 */
package com.tortevan.store

import android.content.Context
import android.os.Build
import android.text.Html
import android.util.Log

import com.tortevan.App
import com.tortevan.AlertRepository
import com.tortevan.download.DownloadHelper

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException
import java.text.NumberFormat
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * decimal is the site's decimal separator; only "," changes how parsePrice reads numbers, and any
 * other value is read as a dot decimal.
 */
class Marketplace(val country: String, val domain: String, private val decimal: String) {
    companion object {
        /**
         * Both maps are replaced on every parseConfig call that parses; readers use `!!` on the keys
         * id, name, price, image and map, so the config must define them.
         */
        var patternStrings = hashMapOf<String, java.util.ArrayList<String>>()
        var compiledPatterns = hashMapOf<String, java.util.ArrayList<Pattern>>()
        /**
         * Lookups scan in insertion order and return the first match, so when a country or domain
         * appears more than once the earliest added entry wins.
         */
        val sites = ArrayList<Marketplace>()

        fun findByCountry(country: String): Marketplace? {
            for (site in sites) {
                if (site.country == country) {
                    return site
                }
            }

            return null
        }

        /**
         * The country code is tried first, and the URL is matched only when no site has that code;
         * PriceCheckWorker passes an alert's storeId and productUrl here.
         */
        fun findSiteFor(country: String, url: String): Marketplace? {
            val foundByCountry = Marketplace.findByCountry(country)

            return foundByCountry ?: Marketplace.findSiteByUrl(url)

        }

        fun getLocalSiteUrl(context: Context): String {
            var currentLocale = context.resources.configuration.locale
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                currentLocale = context.resources.configuration.locales.get(0)
            }

            val currentCountryCode = currentLocale.country
            val currentSite = Marketplace.findByCountry(currentCountryCode)

            // Used when the device's country has no configured site.
            var currentSiteUrl = "https://www.amazon.com"
            if (currentSite != null) {
                currentSiteUrl = "https://www.${currentSite.domain}"
            }

            return currentSiteUrl
        }

        fun findSiteByUrl(url: String): Marketplace? {
            for (site in sites) {
                val p = Pattern.compile("^(https?://)?(www\\.)?" + site.domain + "/",
                        Pattern.DOTALL)

                val m = p.matcher(url)
                if (m.find()) {
                    return site
                }
            }

            return null
        }

        fun loadConfig(context: Context) {
            try {
                val inputStream = context.assets.open("config.json")
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()

                val json = String(buffer, charset("UTF-8"))

                // The bundled copy is parsed before the server request starts, so patterns exist
                // even if the server never answers; a server response that parses then replaces
                // both pattern maps.
                Marketplace.parseConfig(json)

                AlertRepository
                        .fetchConfig(AlertRepository.SuccessCallback { result ->
                            Log.d(App.tag, "Loading config from server")
                            Marketplace.parseConfig(result)
                        },
                                AlertRepository.ErrorCallback {
                                    Log.d(App.tag, "Error occured")
                                })
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        fun parseConfig(json: String) {
            // The pattern maps are replaced only once the whole config has parsed, so malformed
            // JSON keeps the patterns in use.
            val newPatternStrings = hashMapOf<String, java.util.ArrayList<String>>()
            val newCompiledPatterns = hashMapOf<String, java.util.ArrayList<Pattern>>()
            try {
                val configJson = JSONObject(json)

                val sitesJson = configJson.getJSONArray("sites")
                val sitesJsonLength = sitesJson.length()
                for (i in 0 until sitesJsonLength) {
                    val site = sitesJson.getJSONObject(i)
                    // Sites are appended as each entry parses, before the patterns are read, so
                    // they stay in the list even when a later part of the config throws.
                    sites.add(Marketplace(site.getString("country"),
                            site.getString("domain"),
                            site.getString("decimal")))
                }

                val patternsJson = configJson.getJSONObject("patterns")

                for (key in patternsJson.keys()) {
                    val stringsList = java.util.ArrayList<String>()
                    val patternsList = java.util.ArrayList<Pattern>()

                    val patternsArrJson = patternsJson.getJSONArray(key)
                    val patternsArrJsonLength = patternsArrJson.length()
                    for (i in 0 until patternsArrJsonLength) {
                        stringsList.add(patternsArrJson.getString(i))
                        // Each key keeps its raw strings and compiled patterns in the same order;
                        // DOTALL lets . cross the newlines in HTML pages.
                        patternsList.add(Pattern.compile(patternsArrJson.getString(i), Pattern.DOTALL))
                    }

                    newPatternStrings.put(key, stringsList)
                    newCompiledPatterns.put(key, patternsList)
                }
                patternStrings = newPatternStrings
                compiledPatterns = newCompiledPatterns
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * For each key the patterns are tried in order and the first match's group 1 is used; returns
     * null when no id or name pattern matches or when the price is a range.
     */
    fun parseAlert(context: Context, pageContent: String): PriceAlert? {
        val priceAlert = PriceAlert()
        priceAlert.storeId = country

        // Save the product id
        for (pattern in compiledPatterns["id"]!!) {
            val m = pattern.matcher(pageContent)
            if (m.find()) {
                priceAlert.productId = m.group(1)
                break
            }
        }

        // If couldn't extract product id, return bad news
        if (priceAlert.productId == null) {
            return null
        }

        // Save the product name
        for (pattern in compiledPatterns["name"]!!) {
            val m = pattern.matcher(pageContent)
            if (m.find()) {
                // Newlines are removed and the ends trimmed before Html.fromHtml decodes entities,
                // using the flagged overload on API 24 and up.
                priceAlert.productName = m.group(1)!!.replace("\n".toRegex(), "").trim { it <= ' ' }
                priceAlert.productName =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            Html.fromHtml(priceAlert.productName, 0)
                        else
                            Html.fromHtml(priceAlert.productName)).toString()
                break
            }
        }

        // If couldn't extract product product name, return bad news
        if (priceAlert.productName == null) {
            return null
        }

        // Save price
        for (pattern in compiledPatterns["price"]!!) {
            val m = pattern.matcher(pageContent)
            if (m.find()) {
                // A matched price holding " - ", such as "$10.00 - $20.00", is a range, and the
                // whole page is rejected rather than storing one end of it.
                val rangePrice = Pattern.compile(".*? - .*?", Pattern.DOTALL).matcher(m.group(1)!!)
                if (rangePrice.find()) {
                    return null
                }

                priceAlert.originalPrice = parsePrice(m.group(1))
                priceAlert.currentPrice = priceAlert.originalPrice
                break
            }
        }


        val urlPattern = Pattern.compile("^https?://.*")

        // Save the image
        val imageLocation = country + "_" + priceAlert.productId + ".image"
        for (pattern in compiledPatterns["image"]!!) {
            val m = pattern.matcher(pageContent)
            if (m.find()) {
                // A value starting with http or https is downloaded; anything else is taken as
                // base64 image data. Either way it is saved under the same name, for example
                // US_B00X.image for country US and id B00X.
                if (urlPattern.matcher(m.group(1)!!).find()) {
                    DownloadHelper.downloadToFile(context, m.group(1), imageLocation)
                } else {
                    DownloadHelper.saveBase64ToFile(context, m.group(1), imageLocation)
                }

                break
            }
        }

        priceAlert.productUrl = "https://www.$domain/dp/${priceAlert.productId}"
        return priceAlert
    }

    fun formatPrice(price: Float): String {
        // Formats with the currency of the locale DownloadHelper returns for this site's country.
        val numberFormat = NumberFormat.getCurrencyInstance(DownloadHelper.localeForCountry(country))
        return numberFormat.format(price.toDouble())
    }

    fun buildMapPopoverUrl(productId: String): String {
        return "https://www.$domain/gp/product/du/map-popover-update.html?a=$productId"
    }

    /**
     * PriceCheckWorker fetches buildMapPopoverUrl's page and passes it here; only the first map
     * pattern is tried, and the worker skips a result of 0.
     */
    fun extractMapPrice(priceCheckPage: String): Float {
        var price = 0f

        // extract the price with the first map pattern
        val m: Matcher = compiledPatterns["map"]!![0].matcher(priceCheckPage)
        if (m.find()) {
            price = parsePrice(m.group(1))
        }

        return price // returns 0 if no price was found
    }

    fun parsePrice(str: String?): Float {
        // Strip the string so that it only contains:
        // Digits, commas, dots
        var priceStr = ""
        // str must not be null; every character except digits, commas and dots is dropped.
        for (c in str!!.toCharArray()) {
            if ("0123456789,.".contains(c)) {
                priceStr += c
            }
        }

        // Replace the comma from the price string then cast it to float
        var commaReplacement = ""
        // On comma-decimal sites dots are thousands separators and are removed before the comma
        // becomes the point, so "1.299,99 €" becomes "1299.99"; otherwise commas are just dropped,
        // so "$1,299.99" becomes "1299.99".
        if (decimal == ",") {
            commaReplacement = "."
            priceStr = priceStr.replace(" ", "").replace(".", "")
        }

        priceStr = priceStr.replace(",", commaReplacement)

        var floatVal = 0f
        // Only the first run of digits and dots is parsed; a string with none of them yields 0.
        val matcher = Pattern.compile("([0-9.]+)").matcher(priceStr)
        if (matcher.find()) {
            floatVal = matcher.group(1)!!.toFloat()
        }

        return floatVal
    }
}
