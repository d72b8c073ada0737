package com.tortevan

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amnzpricealert.R
import com.tortevan.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun mainScreenShowsEmptyStateThenTheStoredAlert() {
        var main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noProducts).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.priceAlertList).visibility)

        restart(profile(alert("B00KETTLE1", "Kettle", 24.99f, 20)))
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, main.findViewById<View>(R.id.noProducts).visibility)
        val row = main.findViewById<RecyclerView>(R.id.priceAlertList).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Kettle", row.findViewById<TextView>(R.id.productName).text.toString())
        assertEquals("$24.99", row.findViewById<TextView>(R.id.productPrice).text.toString())
        assertEquals("$20.00", row.findViewById<TextView>(R.id.priceThreshold).text.toString())
    }
}
