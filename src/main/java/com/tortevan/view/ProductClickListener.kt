/*
 * Forwards a tap on a list row to the adapter's listener, with the alert that row was bound to.
 */
package com.tortevan.view

import android.view.View
import com.tortevan.store.PriceAlert

internal class ProductClickListener(
    private val listener: AlertAdapter.ItemClickListener,
    private val product: PriceAlert
) : View.OnClickListener {
    override fun onClick(view: View) {
        listener.onItemClick(product)
    }
}
