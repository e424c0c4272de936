/*
 * Checks and requests Android runtime permissions for storage, location, camera and Bluetooth, and
 * reacts to the results the host forwards. Each group pairs a check, which returns false at the
 * first permission not granted, with a request sent under that group's own request code. The host
 * must pass its permission-result data to checkPermissionRequestCode, which uses the code to pick
 * the group and shows a rationale dialog for whatever is still denied. Camera callbacks wait in a
 * shared map keyed by request code and are removed when they fire. Java callers use the renamed
 * plain functions that take the activity or fragment as an argument.
 */
package com.esri.responder.tennineone.common.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity

object PermissionUtils {

	/**
	 * The first three codes each have a branch in checkPermissionRequestCode; a result with any
	 * other code, the two Bluetooth codes included, matches no branch and does nothing there.
	 */
	private const val REQUIRED_PERMISSIONS_REQUEST_CODE = 1319
	private const val REQUIRED_LOCATION_REQUEST_CODE = 1320
	private const val OPTIONAL_CAMERA_REQUEST_CODE = 1321
	const val REQUIRED_BLUETOOTH_REQUEST_CODE = 1322
	const val REQUEST_BLUETOOTH_ENABLE_REQUEST_CODE = 1323

	/**
	 * Lives as long as the object, shared by every caller. Only requestCameraPermissions adds
	 * entries, and each call with a callback appends to the list until a grant or a cancelled
	 * rationale removes the whole list.
	 */
	private val permissionResultListenerMap = mutableMapOf<Int, MutableList<PermissionResult>>()

	/**
	 * Background location is added from Android 10, so on API 29 with only foreground location
	 * granted this returns false.
	 */
	fun Activity.checkRequiredPermissions(): Boolean {
		val requiredPermissions = mutableListOf(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
		)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			requiredPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
		}

		for (requiredPermission in requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}

		return true
	}

	fun Activity.requestRequiredPermissions() {
		val requiredPermissions = mutableListOf(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
		)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			requiredPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
		}

		// Only permissions not yet granted are put in the request.
		val notGrantedRequiredPermissions = requiredPermissions.filter {
			checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
		}
		ActivityCompat.requestPermissions(this, notGrantedRequiredPermissions.toTypedArray(), REQUIRED_PERMISSIONS_REQUEST_CODE)
	}

	/**
	 * Same pair as requestLocationPermissions, without background location.
	 */
	fun Activity.checkLocationPermissions(): Boolean {
		val requiredPermissions = mutableListOf(
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		)

		for (requiredPermission in requiredPermissions) {
			if (ContextCompat.checkSelfPermission(this, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}

		return true
	}

	fun Activity.requestLocationPermissions() {
		ActivityCompat.requestPermissions(this, arrayOf(
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		), REQUIRED_LOCATION_REQUEST_CODE)
	}

	@Suppress("NAME_SHADOWING")
	fun checkCameraPermissions(): Boolean {
		val cameraPermissions = listOf(
			Manifest.permission.CAMERA
		)

		for (cameraPermission in cameraPermissions) {
			if (ContextCompat.checkSelfPermission(getActivity(), cameraPermission) != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}

		return true
	}

	@Suppress("NAME_SHADOWING")
	fun requestCameraPermissions(cameraPermissionsGranted: (() -> Unit)? = null, cameraPermissionsDenied: (() -> Unit)? = null) {
		// Null when both callbacks are null, as when the rationale dialog asks again; nothing is
		// queued then, and listeners queued earlier stay waiting for the next result.
		val listener = createListener(cameraPermissionsGranted, cameraPermissionsDenied)

		val permissions = arrayOf(Manifest.permission.CAMERA)

		if (listener != null) {
			// Appends instead of replacing, so two pending camera requests both get onAllowed on
			// one grant.
			permissionResultListenerMap.put(OPTIONAL_CAMERA_REQUEST_CODE, (permissionResultListenerMap[OPTIONAL_CAMERA_REQUEST_CODE] ?: mutableListOf()).apply {
				add(listener)
			})
		}

		ActivityCompat.requestPermissions(getActivity(), permissions, OPTIONAL_CAMERA_REQUEST_CODE)
	}

	/**
	 * Returns true only if BLUETOOTH and, on Android 11 or lower, fine location are granted.
	 */
	fun Activity.checkBluetoothPermissions(): Boolean {
		val permissions = mutableListOf(
			Manifest.permission.BLUETOOTH
		)

		// Fine location is only requested up to Android 11.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
		}

		for (permission in permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false
			}
		}
		return true
	}

	/**
	 * Requests the Bluetooth permissions.
	 */
	fun Activity.requestBluetoothPermissions() {
		val permissions = mutableListOf(
			Manifest.permission.BLUETOOTH
		)

		// Fine location is only requested up to Android 11.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
		}

		ActivityCompat.requestPermissions(
			this,
			permissions.toTypedArray(),
			REQUIRED_BLUETOOTH_REQUEST_CODE
		)
	}

	/**
	 * Requests the Bluetooth permissions.
	 */
	fun Fragment.requestBluetoothPermissions() {
		val permissions = mutableListOf(
			Manifest.permission.BLUETOOTH
		)

		// Fine location is only requested up to Android 11.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
		}

		// The fragment's requestPermissions sends the result to that fragment's own result
		// callback, not straight to the activity's.
		requestPermissions(permissions.toTypedArray(), REQUIRED_BLUETOOTH_REQUEST_CODE)
	}

	/**
	 * permissions and grantResults must be parallel arrays, since each permission is judged by the
	 * grant result at its own index.
	 */
	fun Activity.checkPermissionRequestCode(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		// Example: permissions [storage, coarse, fine, background] with results [granted, granted,
		// granted, denied] gives {background}; on Android 10 or later with both foreground
		// permissions granted, background is then removed, the set is empty and no dialog shows.
		val deniedPermissions = permissions.filterIndexed { index, _ ->
			return@filterIndexed grantResults[index] != PackageManager.PERMISSION_GRANTED
		}.toMutableSet()

		when (requestCode) {
			REQUIRED_PERMISSIONS_REQUEST_CODE -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					&& deniedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					&& !deniedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !deniedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					deniedPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				}
				if (deniedPermissions.isNotEmpty()) {
					// Not cancelable, so the dialog only closes through allow, which asks again or
					// opens settings.
					showPermissionRationale(requestCode, deniedPermissions, false) { requestRequiredPermissions() }
				}
			}

			REQUIRED_LOCATION_REQUEST_CODE -> {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					&& deniedPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
					&& !deniedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !deniedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					deniedPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
				}
				if (deniedPermissions.isNotEmpty()) {
					// Cancelling this dialog clears only this code's map entry, which never has
					// listeners.
					showPermissionRationale(requestCode, deniedPermissions) { requestLocationPermissions() }
				}
			}

			// A denial does not call onDenied here; it runs only if the user cancels the
			// rationale, while allow asks again and leaves the queued listeners for the next
			// result.
			OPTIONAL_CAMERA_REQUEST_CODE -> {
				if (deniedPermissions.isNotEmpty()) {
					showPermissionRationale(requestCode, deniedPermissions) { requestCameraPermissions() }
				} else {
					// Listeners are removed as they fire, so each request's callbacks run once.
					permissionResultListenerMap.remove(requestCode).orEmpty().forEach {
						it.onAllowed()
					}
				}
			}
		}
	}

	/**
	 * The extension and this wrapper would have the same JVM signature, so each wrapper needs its
	 * own JVM name.
	 */
	@JvmName("checkRequiredPermissionsOf") fun checkRequiredPermissions(activity: Activity) = activity.checkRequiredPermissions()

	@JvmName("requestRequiredPermissionsOf") fun requestRequiredPermissions(activity: Activity) = activity.requestRequiredPermissions()

	@JvmName("checkLocationPermissionsOf") fun checkLocationPermissions(activity: Activity) = activity.checkLocationPermissions()

	@JvmName("requestLocationPermissionsOf") fun requestLocationPermissions(activity: Activity) = activity.requestLocationPermissions()

	@JvmName("checkBluetoothPermissionsOf") fun checkBluetoothPermissions(activity: Activity) = activity.checkBluetoothPermissions()

	@JvmName("requestBluetoothPermissionsOf") fun requestBluetoothPermissions(fragment: Fragment) = fragment.requestBluetoothPermissions()

	@JvmName("checkPermissionRequestCodeOf") fun checkPermissionRequestCode(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
		activity.checkPermissionRequestCode(requestCode, permissions, grantResults)

	/**
	 * Shows the denial dialog; cancelable decides whether the user may dismiss it without acting.
	 */
	private fun Activity.showPermissionRationale(requestCode: Int, permissions: Collection<String>, cancelable: Boolean = true, requestPermissions: () -> Unit) {
		AlertDialog.Builder(this).apply {
			setPositiveButton(this@showPermissionRationale.getString(R.string.allow)) { _, _ ->
				// Without a rationale to show, the permission can only be granted from the app settings
				val deniedPermanently = permissions.any { !this@showPermissionRationale.shouldShowRequestPermissionRationale(it) }

				if (!deniedPermanently) {
					requestPermissions()
				} else {
					// Opens this app's details page in the system settings; no permission result
					// comes back from there, so queued camera listeners do not fire on this path.
					val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
						data = Uri.fromParts("package", this@showPermissionRationale.packageName, null)
					}
					this@showPermissionRationale.startActivity(intent)
				}
			}
			setTitle(this@showPermissionRationale.getString(R.string.permission_denied))
			setMessage(this@showPermissionRationale.getString(R.string.permission_denied_feature_message))
			// When false, back presses and taps outside also leave the dialog open.
			setCancelable(cancelable)
			if (cancelable) {
				// Only cancelling (the cancel button, back or a tap outside) counts as a denial;
				// the allow button asks again instead. They are never invoked for
				// non-cancelable dialogs.
				setOnCancelListener { permissionResultListenerMap.remove(requestCode).orEmpty().forEach { it.onDenied() } }
				setNegativeButton(this@showPermissionRationale.getString(R.string.cancel)) { dialog, _ ->
					dialog.cancel()
				}
			}
		}.show()
	}

	/**
	 * Returns null when both callbacks are null so that no empty listener is queued; otherwise
	 * each method runs its callback only if that callback is non-null.
	 */
	private fun createListener(onSuccess: (() -> Unit)? = null, onDenied: (() -> Unit)? = null): PermissionResult? {
		if (onSuccess == null && onDenied == null) {
			return null
		}

		return object : PermissionResult {
			override fun onAllowed() {
				onSuccess?.invoke()
			}

			override fun onDenied() {
				onDenied?.invoke()
			}
		}
	}

	/**
	 * Private, so only this object can create listeners, through createListener.
	 */
	private interface PermissionResult {
		fun onAllowed()
		fun onDenied()
	}
}
