/*
 * A shared dialog button listener that does nothing when pressed, so the dialog only closes.
 */
package com.tortevan.view

import android.content.DialogInterface

internal class DoNothingClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // do nothing, just dismiss
    }

    companion object {
        val instance = DoNothingClickListener()
    }
}
