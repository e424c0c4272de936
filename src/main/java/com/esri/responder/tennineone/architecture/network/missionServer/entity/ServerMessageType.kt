package com.esri.responder.tennineone.architecture.network.missionServer.entity

enum class ServerMessageType(val key: String) {
    SUBSCRIPTION("subscription"),
    CHAT("chat"),
    ATTACHMENT("attachment"),
    REPORT("report"),
    TASK("task"),
    TRACK("track"),
    INFO("info"),
    SERVER("server"),
    PRESENCE("presence"),
    AUTHORIZATION("authorization"),
    UNKNOWN( "");

    companion object {
        /**
         * Returns the case whose key matches the raw value, or [UNKNOWN] if none matches.
         */
        fun fromRawSource(key: String): ServerMessageType {
            // Matching is exact and case-sensitive, so "Chat" yields UNKNOWN. values() allocates a
            // new array on every call.
            return values().find {
                it.key == key
            } ?: UNKNOWN
        }
    }
}
