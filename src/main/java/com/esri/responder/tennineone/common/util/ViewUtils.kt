/*
 * Extension helpers for UI feedback and view state: toasts, snackbars and error logging,
 * visibility switches, popup menus, alert, progress and colour-picker dialogs, bottom-navigation
 * checks and badges, and dp/px conversion. The toast and logErrorAndToast helpers post their work
 * to the main thread, either through getActivity().runOnUiThread or a context's main executor, so
 * background threads may call them. The alert dialogs share one pattern: configure an
 * AlertDialog.Builder, create, then show, tinting buttons in an OnShowListener where that is done.
 * Top-level functions marked @JvmName forward to the extensions under distinct JVM names for Java
 * callers.
 */
package com.esri.responder.tennineone.common.util

import android.app.Activity
import android.content.Context
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity
import com.esri.responder.tennineone.common.view.DebounceOnClickListener
import com.esri.responder.tennineone.common.view.recyclerView.ColorPickerAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar

/**
 * Unlike the toast helpers, this does not switch threads itself.
 */
fun String.snackBar(view: View) = Snackbar.make(view, this, Snackbar.LENGTH_LONG).show()

/**
 * runOnUiThread runs the toast at once when already on the UI thread, and otherwise posts it.
 */
fun String.toast() {
	val context = getActivity()
	context.runOnUiThread {
		Toast.makeText(context, this@toast, Toast.LENGTH_SHORT).show()
	}
}

/**
 * For callers holding their own context: the main executor of that context posts the toast to the
 * main thread.
 */
fun String.toast(context: Context) = ContextCompat.getMainExecutor(context).execute {
	Toast.makeText(context, this@toast, Toast.LENGTH_SHORT).show()
}

@JvmName("toastText") fun toast(text: String) = text.toast()

fun String.toastLong() {
	val context = getActivity()
	context.runOnUiThread {
		Toast.makeText(context, this@toastLong, Toast.LENGTH_LONG).show()
	}
}

/**
 * The tag is used only for the log entry, and the toast shows the text alone.
 */
fun String.logErrorAndToast(tag: String) {
	getActivity().runOnUiThread(LogErrorAndToastTextRunnable(this, tag))
}

/**
 * Only message reaches the toast and the log, so the throwable's own message and stack trace are
 * not used here.
 */
fun Throwable.logErrorAndToast(tag: String, message: String) = message.let {
	getActivity().runOnUiThread(LogErrorAndToastMessageRunnable(it, tag))
}

/**
 * Arguments are message first, then tag.
 */
@JvmName("logErrorAndToastMessage") fun logErrorAndToast(message: String, tag: String) = message.logErrorAndToast(tag)

/**
 * The tag is the runtime class's simple name, so each exception subclass logs under its own name,
 * with its stack trace attached.
 */
fun Throwable.logError() {
	Log.e(this::class.simpleName, message, this)
}

@JvmName("logErrorOf") fun logError(exception: Throwable) = exception.logError()

fun View.visibilityToggle(show: Boolean) {
	visibility = if (show) View.VISIBLE else View.GONE
}

fun View.inverseVisibilityToggle(show: Boolean) {
	visibility = if (show) View.GONE else View.VISIBLE
}

/**
 * Visible only when every flag is true. An empty set counts as all true, so the view shows.
 */
fun View.visibilityToggle(show: Set<Boolean>) {
	visibility = if (show.all { it }) View.VISIBLE else View.GONE
}

/**
 * Turns the view into a popup-menu trigger. Each pair's index becomes its menu item id, so the
 * second pair gets id 1, and the click handler looks the action up by that id. With an empty list
 * the view is hidden, unless hideViewIfEmpty is false, in which case it is left as it was.
 */
fun View.addPopUpClickListener(
	itemList: List<Pair<String, () -> Unit>>,
	hideViewIfEmpty: Boolean = true
) {
	if (itemList.isNotEmpty()) {
		visibility = View.VISIBLE
		val popup = PopupMenu(context, this)

		itemList.forEachIndexed { index, item ->
			popup.menu.add(0, index, 0, item.first)
		}

		popup.setOnMenuItemClickListener { item ->
			itemList[item.itemId].second.invoke()
			// Returning true marks the menu click as handled.
			true
		}

		setOnClickListener { popup.show() }
	} else if (hideViewIfEmpty) visibility = View.GONE
}

/**
 * Shows a determinate horizontal progress dialog and returns an updater. Call it with (progress,
 * false) to move the bar, or with any progress and true to dismiss. The updater posts to the UI
 * thread, so worker threads may call it. Progress uses the bar's default 0–100 range.
 */
fun Activity.showProgressDialog(title: String, onCancelButton: (() -> Unit)? = null): (Int, Boolean) -> Unit {
	val builder = AlertDialog.Builder(this)
	builder.setTitle(title)
	builder.setPositiveButton(getString(R.string.ok_string), ProgressOkClickListener)

	// The cancel button exists only when a callback is given.
	if (onCancelButton != null) {
		builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> onCancelButton.invoke() }
	}

	val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
		isIndeterminate = false
		// These padding values are raw pixels, not dp.
		setPadding(16, 16, 16, 16)
		layoutParams =
			LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT,
			)
	}

	builder.setView(bar)

	val dialog: AlertDialog = builder.create()

	// Dialog buttons exist only once the dialog is shown, so they are tinted here rather than
	// before show().
	dialog.setOnShowListener {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
			.setTextColor(getColor(R.color.active_link_color))
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setTextColor(getColor(R.color.active_link_color))
	}

	dialog.show()

	return { progress, destroy ->
		runOnUiThread {
			if (destroy) dialog.dismiss() else bar.progress = progress
		}
	}
}

/**
 * Shows a confirmation dialog. The positive label is positiveButtonText if given, else Retry when
 * useRetryConfirmationText is set, else OK. Cancel uses a no-op listener because the dialog closes
 * itself.
 */
fun Context.showConfirmationDialog(
	message: String?,
	onConfirmationButton: (() -> Unit),
	title: String? = null,
	showCancel: Boolean = true,
	useRetryConfirmationText: Boolean = false,
	positiveButtonText: String? = null
) {
	val builder = AlertDialog.Builder(this)
	if (title != null) builder.setTitle(title)
	builder.setMessage(message)
	builder.setPositiveButton(
		positiveButtonText ?: when (useRetryConfirmationText) {
			true -> getString(R.string.retry)
			false -> getString(R.string.ok_string)
		}
	) { _, _ -> onConfirmationButton.invoke() }

	if (showCancel) builder.setNegativeButton(
		getString(R.string.cancel),
		ConfirmationCancelClickListener
	)

	val dialog: AlertDialog = builder.create()

	dialog.setOnShowListener {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
			.setTextColor(getColor(R.color.active_link_color))
		dialog.getButton(AlertDialog.BUTTON_POSITIVE)
			.setTextColor(getColor(R.color.active_link_color))
	}

	dialog.show()
}

/**
 * Java entry point. It cannot pass positiveButtonText, so the label is always OK or Retry.
 */
@JvmName("showConfirmationDialogOf")
fun showConfirmationDialog(
	context: Context,
	message: String?,
	onConfirmationButton: (() -> Unit),
	title: String? = null,
	showCancel: Boolean = true,
	useRetryConfirmationText: Boolean = false
) = context.showConfirmationDialog(message, onConfirmationButton, title, showCancel, useRetryConfirmationText)

/**
 * Java entry point with a custom positive label and no title; negativeButtonVisible maps to
 * showCancel.
 */
@JvmName("showConfirmationDialogWithText")
fun showConfirmationDialog(
	context: Context,
	message: String,
	positiveButtonText: String,
	negativeButtonVisible: Boolean,
	positivecallback: (() -> Unit)
) = context.showConfirmationDialog(message, positivecallback, null, negativeButtonVisible, positiveButtonText = positiveButtonText)

/**
 * Error dialog with at most one button, shown only when positiveButtonText is given.
 */
fun Activity.showErrorDialog(
	title: String? = null,
	message: String,
	positiveButtonText: String? = null,
	onPositiveButtonClicked: (() -> Unit)? = null
) {
	val builder = AlertDialog.Builder(this)
	if (title != null) builder.setTitle(title)
	builder.setMessage(message)
	if (positiveButtonText != null) builder.setPositiveButton(
		positiveButtonText
	) { dialog, _ ->
		// Without a callback the button only closes the dialog
		if (onPositiveButtonClicked == null) dialog.dismiss() else onPositiveButtonClicked.invoke()
	}
	val dialog: AlertDialog = builder.create()
	dialog.show()
}

/**
 * Passes no button text, so the dialog has no buttons.
 */
@JvmName("showErrorDialogOf") fun showErrorDialog(activity: Activity, title: String?, message: String) = activity.showErrorDialog(title, message)

/**
 * Checking is switched to non-exclusive for group 0 before clearing, because in an exclusive group
 * setting an item's checked state checks that item. Exclusivity is restored afterwards.
 */
fun BottomNavigationView.uncheckAllItems() = menu.setGroupCheckable(0, true, false).let {
	menu.forEach {
		it.isChecked = false
	}
	menu.setGroupCheckable(0, true, true)
}

/**
 * Returns the last checked item found, or null when none is checked.
 */
fun BottomNavigationView.selectedItem(): MenuItem? {
	var item: MenuItem? = null
	menu.forEach {
		if (it.isChecked) item = it
	}
	return item
}

/**
 * True only when every item is checked. An empty menu gives true.
 */
fun BottomNavigationView.isCheckedAll(): Boolean {
	val checkedStates = mutableListOf<Boolean>()
	menu.forEach { checkedStates.add(it.isChecked) }
	return checkedStates.all { it }
}

/**
 * The badge is created on first use and kept. A count of zero or less hides it and clears its
 * number.
 */
fun BottomNavigationView.setupBadge(menuId: Int, count: Int) {
	getOrCreateBadge(menuId).apply {
		if (count > 0) {
			setNumber(count)
			isVisible = true
		} else {
			isVisible = false
			clearNumber()
		}
	}
}

@JvmName("setupBadgeOf") fun setupBadge(bottomNavigationView: BottomNavigationView, menuId: Int, count: Int) = bottomNavigationView.setupBadge(menuId, count)

/**
 * T must be Int or Float, and any other Number type throws IllegalArgumentException. Int
 * truncates: 10 dp at density 2.625 gives 26.25 px, returned as 26.
 */
inline fun <reified T : Number> Context.dpToPx(dp: Number) =
	TypedValue.applyDimension(
		TypedValue.COMPLEX_UNIT_DIP,
		dp.toFloat(),
		resources.displayMetrics
	).let {
		when (T::class) {
			Int::class -> it.toInt() as T
			Float::class -> it as T
			else -> throw IllegalArgumentException()
		}
	}

/**
 * Divides by display density: 100 px at density 2.0 gives 50 dp. Int truncates toward zero.
 */
inline fun <reified T : Number> Context.pxToDp(px: Number) =
	(px.toFloat() / resources.displayMetrics.density).let {
		when (T::class) {
			Int::class -> it.toInt() as T
			Float::class -> it as T
			else -> throw IllegalArgumentException()
		}
	}

/**
 * Shows a bottom sheet listing the colours. The adapter is attached when the sheet is shown.
 * Picking a colour calls onColorSelected and then closes the sheet. The layout must contain
 * color_picker_recyclerView, or the !! throws when the sheet appears.
 */
fun Activity.showColorPicker(colorList: List<Int>, onColorSelected: (Int) -> Unit) =
	BottomSheetDialog(this).also { bottomSheet ->
		bottomSheet.setContentView(
			bottomSheet.layoutInflater.inflate(
				com.esri.responder.tennineone.R.layout.color_picker_layout,
				null
			)
		)

		bottomSheet.setOnShowListener {
			bottomSheet.findViewById<RecyclerView>(R.id.color_picker_recyclerView)!!.let { recyclerView ->
				recyclerView.adapter = ColorPickerAdapter(
					colorList = colorList,
					onClick = {
						onColorSelected(it)
						bottomSheet.dismiss()
					}
				)
			}
		}
	}.show()

@JvmName("showColorPickerOf") fun showColorPicker(activity: Activity, colorList: List<Int>, onColorSelected: (Int) -> Unit) =
	activity.showColorPicker(colorList, onColorSelected)

/**
 * Replaces any existing click listener on the view with a DebounceOnClickListener that wraps
 * listener.
 */
fun View.setDebounceListener(listener: (view: View) -> Unit) {
	val debounceListener = DebounceOnClickListener(listener = listener)
	setOnClickListener(debounceListener)
}
