/*
 * Negative-button handler that does nothing, since AlertDialog buttons already dismiss their
 * dialog when clicked.
 */
package com.esri.responder.tennineone.common.util

import android.content.DialogInterface

internal object ConfirmationCancelClickListener : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {}
}
