package com.esri.responder.tennineone.common.util

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity
import java.io.File
import java.time.Instant

/**
 * Authority of the app's FileProvider (AndroidManifest.xml); it serves the FileRepo temp directory.
 */
private const val FILE_PROVIDER_AUTHORITY = "com.esri.responder.tennineone.fileProvider"

/**
 * The MIME type sent with a file of this type.
 */
fun FileType.toContentType(): String = when (this) {
    FileType.IMAGE_JPG, FileType.IMAGE_JPEG -> "image/jpeg"
    FileType.IMAGE_TIF, FileType.IMAGE_TIFF -> "image/tiff"
    FileType.IMAGE_PNG -> "image/png"
    FileType.PDF -> "application/pdf"
    FileType.CSV -> "text/csv"
    FileType.MICROSOFT_WORD_2003 -> "application/msword"
    FileType.MICROSOFT_WORD -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    FileType.MICROSOFT_EXCEL_2003 -> "application/vnd.ms-excel"
    FileType.MICROSOFT_EXCEL -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    FileType.MICROSOFT_POWERPOINT_2003 -> "application/vnd.ms-powerpoint"
    FileType.MICROSOFT_POWERPOINT -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    FileType.ANY, FileType.UNKNOWN -> "application/octet-stream"
}

/**
 * A new, empty image file in the FileRepo temp directory (for the camera to write into), named
 * after the current time; null when it cannot be created.
 */
fun createTempImageFile(fileRepo: FileRepo, extension: String = FileType.IMAGE_JPG.fileExtension): File? = runCatching {
    val timeStamp = Instant.now().format(DateFormatType.IMAGE_FILE_DATE_TIMESTAMP)
    File.createTempFile("IMG_${timeStamp}_", ".$extension", File(fileRepo.tempDirectoryPath))
}.getOrNull()

/**
 * A copy of the picked content [uri] in a new temp image file; null when it cannot be read or
 * written.
 */
fun FileRepo.createTempImageFile(uri: Uri): File? = runCatching {
    val resolver = getActivity().contentResolver
    val extension = resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?: FileType.IMAGE_JPG.fileExtension
    val file = createTempImageFile(this, extension)!!
    try {
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    } catch (t: Throwable) {
        file.delete()
        throw t
    }
    file
}.getOrNull()

@JvmName("createTempImageFileFrom")
fun createTempImageFile(fileRepo: FileRepo, uri: Uri) = fileRepo.createTempImageFile(uri)

/**
 * Deletes the file or directory with everything in it; false instead of an exception when that
 * fails.
 */
fun File.safeDeleteRecursively(): Boolean = runCatching { deleteRecursively() }.getOrDefault(false)

/**
 * Opens the file in an app that views its type, reading it through the app's FileProvider.
 */
fun displayFileViewer(filePath: String) {
    val activity = getActivity()
    val file = File(filePath)
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file), FileType.getTypeFromFile(file).toContentType())
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    activity.startActivity(intent)
}
