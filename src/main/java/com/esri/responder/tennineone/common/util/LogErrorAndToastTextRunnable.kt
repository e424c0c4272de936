/*
 * A Runnable used by String.logErrorAndToast that shows its text as a long toast on the current
 * activity and logs it at error level under the tag.
 */
package com.esri.responder.tennineone.common.util

import android.util.Log
import android.widget.Toast
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity

internal class LogErrorAndToastTextRunnable(
	private val text: String,
	private val tag: String,
) : Runnable {
	override fun run() {
		text.let {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show()
			Log.e(tag, text)
		}
	}
}
