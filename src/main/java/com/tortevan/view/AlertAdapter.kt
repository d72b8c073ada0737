/*
 * Feeds a list of PriceAlert items to a RecyclerView, one row per alert inflated from
 * price_alert_item and bound by ProductViewHolder together with the shared click listener.
 * setItems swaps in a new list and calls notifyDataSetChanged, so every visible row is bound
 * again.
 */
package com.tortevan.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.amnzpricealert.R
import com.tortevan.store.PriceAlert

/**
 * The rows of the alert list; a tap on a row hands its alert to the listener.
 */
class AlertAdapter(private var items: ArrayList<PriceAlert>, private val listener: ItemClickListener)
    : RecyclerView.Adapter<ProductViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(product: PriceAlert)
    }

    fun setItems(items: ArrayList<PriceAlert>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder =
        ProductViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.price_alert_item, parent, false))

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) = holder.bind(items[position], listener)

    override fun getItemCount(): Int = items.size
}
