/*
 * Closes whichever dialog it is attached to, ignoring the button index, and saves nothing.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.content.DialogInterface

internal object DateDialogCancelListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
