/*
 * Shows a page in a WebView, taking the toolbar title and the page address from the "title" and
 * "url" String extras of the starting intent; the toolbar's up button acts as back.
 */
package com.tortevan.view

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.amnzpricealert.R

class HtmlViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_html_viewer)

        // If either extra is missing or is not a String, the cast throws and the activity fails to
        // start.
        val title = intent.extras?.get("title") as String
        val url = intent.extras?.get("url") as String

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(title)

        val localHtmlView = findViewById<WebView>(R.id.webView)
        localHtmlView.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
