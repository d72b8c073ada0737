/*
 * Holds the views of one alert row in a RecyclerView list and fills them from a PriceAlert in
 * bind. The constructor looks up the name, image, price and threshold views once. bind sets their
 * texts, colours the current price against the target, loads the product picture from the app's
 * private files and attaches a click listener that reports the alert.
 */
package com.tortevan.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amnzpricealert.R
import com.tortevan.store.PriceAlert
import java.io.FileInputStream

class ProductViewHolder : RecyclerView.ViewHolder {
    private var nameView: TextView
    private var imageView: ImageView
    private var priceView: TextView
    private var thresholdView: TextView

    constructor(itemView: View) : super(itemView) {
        nameView = itemView.findViewById<TextView>(R.id.productName)
        imageView = itemView.findViewById<ImageView>(R.id.productImage)
        priceView = itemView.findViewById<TextView>(R.id.productPrice)
        thresholdView = itemView.findViewById<TextView>(R.id.priceThreshold)
    }

    fun bind(product: PriceAlert, listener: AlertAdapter.ItemClickListener?) {
        nameView.setText(product.productName)
        priceView.setText(product.formatCurrentPrice())
        // The price is red unless the current price is at or below the target. Current 18 with
        // target 20, or both at 20, gives #45A163; current 21 with target 20 stays red.
        var priceColor: Int = Color.RED
        if (product.currentPrice <= product.targetPrice) {
            priceColor = Color.parseColor("#45A163")
        }
        priceView.setTextColor(priceColor)
        thresholdView.setText(product.formatPrice(product.targetPrice.toFloat()))
        val imageName: String? = product.imageFileName
        // A recycled row drops the picture of the alert it showed before.
        imageView.setImageDrawable(null)
        if (imageName != null) {
            if (imageName != "") {
                // A missing or unreadable image file is only logged, and one that does not decode
                // shows no picture; the rest of the row is still bound.
                try {
                    val stream: FileInputStream =
                        itemView.context.openFileInput(imageName)
                    // decodeStream returns null for data it cannot decode, which leaves the image
                    // cleared, as the earlier null drawable did.
                    val bmp: Bitmap? = BitmapFactory.decodeStream(stream)
                    stream.close()
                    imageView.setImageBitmap(bmp)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // With a null listener, this call sets no click listener on the row.
        if (listener != null) {
            itemView.setOnClickListener(
                ProductClickListener(
                    listener,
                    product
                )
            )
        }
    }
}
