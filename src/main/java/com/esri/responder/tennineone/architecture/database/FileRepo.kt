package com.esri.responder.tennineone.architecture.database

import android.content.Context
import java.io.File
import java.time.Instant

/**
 * Where downloaded and temporary files live: one directory in the app's cache, a file per
 * (id, type, subtypes), e.g. "m1_mission_thumbnail", with the file's extension when it has one
 * ("m2_material_file.pdf").
 */
class FileRepo(context: Context) {
    /** A stored file and when it was last written. */
    data class FileInfo(val path: String, val timeStamp: Instant?)

    @get:JvmName("tempDirectory")
    val tempDirectoryPath: String = File(context.cacheDir, "files").apply { mkdirs() }.absolutePath

    fun getTempDirectoryPath(): String = tempDirectoryPath

    fun getTempFilePath(id: String, type: String, subTypes: List<String>, extension: String = ""): String =
        File(tempDirectoryPath, (listOf(id, type) + subTypes).joinToString("_") + (if (extension.isEmpty()) "" else ".$extension")).absolutePath

    /** The file stored for (id, type, subtypes, extension), or null if there is none. */
    fun getFileInfo(id: String, type: String, subTypes: List<String>, extension: String = ""): FileInfo? =
        File(getTempFilePath(id, type, subTypes, extension)).takeIf { it.exists() }
            ?.let { FileInfo(it.absolutePath, Instant.ofEpochMilli(it.lastModified())) }
}
