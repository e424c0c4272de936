/*
 * Checks the enum lookups. File type comes from an exact extension, so the upper-case "JPG" and a
 * null extension both give UNKNOWN. Presence status comes from a numeric code, and the test
 * expects codes 0, 2 and 7 not to follow declaration order.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class EnumLookupTest {

    @Test
    fun fileTypeIsFoundByExactExtensionOnly() {
        assertEquals(FileType.PDF, FileType.getTypeFromFile(File("/tmp/plan.pdf")))
        assertEquals(FileType.UNKNOWN, FileType.getTypeFromFile(File("photo.JPG")))
        assertEquals(FileType.MICROSOFT_WORD, FileType.getTypeFromFileExtension("docx"))
        assertEquals(FileType.UNKNOWN, FileType.getTypeFromFileExtension(null))
    }

    @Test
    fun presenceCodesMapOutOfDeclarationOrder() {
        assertEquals(PresenceStatus.CONNECTED, PresenceStatus.fromCode(0))
        assertEquals(PresenceStatus.AWAY, PresenceStatus.fromCode(2))
        assertEquals(PresenceStatus.DISCONNECTED, PresenceStatus.fromCode(7))
    }
}
