/*
 * Decodes QR codes from CameraX frames. For YUV frames it copies the first plane, which holds
 * luminance, into a byte array, wraps it for ZXing and passes any decoded text to the listener.
 * Frames in other formats are skipped.
 */
package com.esri.responder.tennineone.feature.qrCode

import android.graphics.ImageFormat

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.nio.ByteBuffer

class QRCodeImageAnalyzer(private val listener: (String) -> Unit) : ImageAnalysis.Analyzer {

    override fun analyze(image: ImageProxy) {
        if (image.format == ImageFormat.YUV_420_888 ||
                image.format == ImageFormat.YUV_422_888 ||
                image.format == ImageFormat.YUV_444_888) {
            val planes = image.planes
            val buffer: ByteBuffer = planes[0].buffer
            val data = ByteArray(buffer.capacity())
            buffer.get(data)

            // Passing rowStride as the data width and image.width as the crop leaves out padding
            // at the end of each row. For example, a stride of 1280 with a width of 1200 skips 80
            // bytes per row.
            val source = PlanarYUVLuminanceSource(
                data, planes[0].rowStride, image.height, 0, 0, image.width, image.height, false
            )
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))

            // Frames without a readable QR code are skipped
            try {
                val result = QRCodeReader().decode(binaryBitmap)
                listener(result.text)
            } catch (e: FormatException) {
            } catch (e: ChecksumException) {
            } catch (e: NotFoundException) {
            }
        }
        // Runs after the format check and the try for every frame, because CameraX delivers no
        // further frames until each image is closed.
        image.close()
    }
}
