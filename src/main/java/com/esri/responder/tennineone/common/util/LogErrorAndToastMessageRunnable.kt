/*
 * A Runnable that shows its message as a long toast on the current activity and logs it at error
 * level under the tag. Throwable.logErrorAndToast posts it to the UI thread.
 */
package com.esri.responder.tennineone.common.util

import android.util.Log
import android.widget.Toast
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity

internal class LogErrorAndToastMessageRunnable(
	private val message: String,
	private val tag: String,
) : Runnable {
	override fun run() {
		message.let {
			Toast.makeText(getActivity(), it, Toast.LENGTH_LONG).show()
			Log.e(tag, it)
		}
	}
}
