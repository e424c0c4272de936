/*
 * Maps file extensions to file types, falling back to UNKNOWN when no constant matches.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

import java.io.File

enum class FileType(val fileExtension: String) {
    IMAGE_JPG("jpg"),
    IMAGE_JPEG("jpeg"),
    IMAGE_TIF("tif"),
    IMAGE_TIFF("tiff"),
    IMAGE_PNG("png"),
    PDF("pdf"),
    CSV("csv"),
    MICROSOFT_WORD_2003("doc"),
    MICROSOFT_WORD("docx"),
    MICROSOFT_EXCEL_2003("xls"),
    MICROSOFT_EXCEL("xlsx"),
    MICROSOFT_POWERPOINT_2003("ppt"),
    MICROSOFT_POWERPOINT("pptx"),
    ANY("*"),
    UNKNOWN("");

    companion object {
        fun getTypeFromFile(file: File): FileType {
            // File.extension is the text after the last dot, or empty if there is none, so a file
            // without an extension matches UNKNOWN's empty extension.
            val extension = file.extension

            for (fileType in FileType.values()) {
                // The comparison is case-sensitive, so "JPG" matches nothing and yields UNKNOWN.
                if (fileType.fileExtension == extension) {
                    return fileType
                }
            }

            return FileType.UNKNOWN
        }

        fun getTypeFromFileExtension(fileExtension: String?): FileType {
            if (fileExtension == null) return FileType.UNKNOWN

            values().forEach {
                // A literal "*" returns ANY.
                if (it.fileExtension == fileExtension) return it
            }

            return FileType.UNKNOWN
        }
    }
}
