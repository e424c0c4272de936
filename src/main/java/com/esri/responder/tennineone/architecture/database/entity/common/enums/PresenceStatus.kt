/*
 * Converts presence states to and from integer codes, where CONNECTED is 0.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

enum class PresenceStatus(val integerCode: Int) {
    AVAILABLE(1),
    AWAY(2),
    CONNECTED(0),
    DISCONNECTED(3);

    companion object {
        fun fromCode(code: Int): PresenceStatus = when (code) {
            AVAILABLE.integerCode -> AVAILABLE
            AWAY.integerCode -> AWAY
            CONNECTED.integerCode -> CONNECTED
            // Any unrecognised code, such as 7 or -1, falls through to DISCONNECTED, the same
            // result as code 3.
            DISCONNECTED.integerCode -> DISCONNECTED
            else -> DISCONNECTED
        }
    }
}
