/*
 * Turns the session's portal URL into a QR code bitmap and shows it together with the URL as text.
 * Each render encodes again with ZXing's QRCodeWriter. The bit matrix is then copied into an ARGB
 * bitmap, black for set modules and white otherwise.
 */
package com.esri.responder.tennineone.screen.settings.qrCode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.koin.android.ext.android.get
import org.koin.core.qualifier.named

/**
 * Shows the session's portal URL as a QR code, which the portal login of another device scans.
 */
class QRCodeView : MviFragment<QRCodeModel.ViewState, QRCodeIntent.Action>() {

    override val toolbarState: NavigationHostActivity.ToolbarState
        get() = NavigationHostActivity.ToolbarState(title = getString(R.string.qr_code), showBackButton = true)

    override fun createMviComponent(): MviComponent<QRCodeModel.ViewState, QRCodeIntent.Action> =
        MviComponent(get(named(Screen.SETTINGS_QR_CODE.name)), get(named(Screen.SETTINGS_QR_CODE.name)))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qr_code_layout, container, false)

    override fun render(viewState: QRCodeModel.ViewState) {
        val view = view ?: return
        val url = viewState.portalUrl
        view.findViewById<TextView>(R.id.qr_code_url_textView).text = url ?: getString(R.string.unknown)
        // With no URL, the image is cleared by passing null.
        view.findViewById<ImageView>(R.id.qr_code_imageView).setImageBitmap(url?.let { encode(it) })
    }

    private fun encode(text: String): Bitmap {
        // The size is only requested; the bitmap uses the matrix's own width and height.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE)
        // Pixels run row by row: index i is column i % width and row i / width, so with width 512,
        // i = 1030 is column 6, row 2.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /**
         * Width and height in pixels requested from the QR writer.
         */
        private const val QR_CODE_SIZE = 512
    }
}
