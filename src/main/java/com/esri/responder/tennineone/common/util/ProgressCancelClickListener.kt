/*
 * A click handler whose only action is to dismiss the dialog that owns the clicked button.
 */
package com.esri.responder.tennineone.common.util

import android.content.DialogInterface

internal object ProgressCancelClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
