/*
 * Positive-button handler for the dialog built by showProgressDialog, which only dismisses that
 * dialog.
 */
package com.esri.responder.tennineone.common.util

import android.content.DialogInterface

internal object ProgressOkClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		dialog.dismiss()
	}
}
