/*
 * Shows the back camera in a dialog and closes it after reading one QR code. onStart sizes the
 * dialog, fetches the camera provider future and starts the camera. It does so right away if
 * camera permission is held, or after a request is granted; a refused request dismisses the
 * dialog. startCamera waits for the provider on the main thread, then binds a preview and a
 * QRCodeImageAnalyzer to this fragment's lifecycle. onStop unbinds everything, so each onStart
 * binds again.
 */
package com.esri.responder.tennineone.feature.qrCode

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.common.util.PermissionUtils
import com.esri.responder.tennineone.common.util.logErrorAndToast
import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.ExecutionException

class QrCodeScannerView(private val onResult: (String) -> Unit) : DialogFragment() {

    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
                R.layout.qr_code_scanner_layout, container, false
        )
    }

    override fun onStart() {
        super.onStart()
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        // The dialog takes 90% of the screen width and 60% of its height; on a 1080×2400 display
        // that is 972×1440 pixels.
        dialog?.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.9).toInt(),
                (resources.displayMetrics.heightPixels * 0.6).toInt()
        )
        // Fetched on every start, before either branch, because onStop reads this lateinit field.
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        if (!PermissionUtils.checkCameraPermissions()) {
            PermissionUtils.requestCameraPermissions(
                    { startCamera() },
                    { dismiss() }
            )
        } else {
            startCamera()
        }
    }

    override fun onStop() {
        super.onStop()
        // get() waits for the provider if it is not ready yet. Unbinding releases the camera while
        // the dialog is not visible.
        cameraProviderFuture.get().unbindAll()
    }

    private fun startCamera() {
        // The listener runs on the main executor once the provider future completes. A failure to
        // obtain the provider is logged and shown as a toast instead of being thrown.
        cameraProviderFuture.addListener(
                {
                    // Used to bind the lifecycle of cameras to the lifecycle owner
                    try {
                        val cameraProvider = cameraProviderFuture.get()
                        bindCameraPreview(cameraProvider)
                    } catch (e: ExecutionException) {
                        e.logErrorAndToast(
                                "Scanner", getString(R.string.scan_qr_camera_error)
                        )
                    } catch (e: InterruptedException) {
                        e.logErrorAndToast(
                                "Scanner", getString(R.string.scan_qr_camera_error)
                        )
                    }
                }, ContextCompat.getMainExecutor(requireContext())
        )
    }

    private fun bindCameraPreview(cameraProvider: ProcessCameraProvider) {
        val preview = Preview.Builder().build()
        val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build()

        // requireView works here because binding only happens after onStart, by which point
        // onCreateView has inflated the layout.
        val previewView: PreviewView = requireView()
                .findViewById(R.id.qr_code_scanner_previewView)

        preview.setSurfaceProvider(previewView.surfaceProvider)
        // Keeping only the latest frame means stale frames are dropped when decoding is slower
        // than the camera.
        val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
        // Frames already in flight can still decode after the first success. This flag limits
        // onResult and dismiss to a single call per binding.
        var handled = false
        imageAnalysis.setAnalyzer(
                ContextCompat.getMainExecutor(requireActivity()),
                QRCodeImageAnalyzer {
                    if (!handled) {
                        handled = true
                        onResult(it)
                        dismiss()
                    }
                }
        )
        // Binding to this fragment lets CameraX stop the camera as the fragment's lifecycle ends.
        // Analysis and preview share the back-lens selector.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
    }

}
