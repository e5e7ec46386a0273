/*
 * Dialog button listener that cancels the dialog it was clicked in.
 */
package com.dradario.relaxoplayer

import android.content.DialogInterface

class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dia: DialogInterface, id: Int) {
        dia.cancel()
    }
}
