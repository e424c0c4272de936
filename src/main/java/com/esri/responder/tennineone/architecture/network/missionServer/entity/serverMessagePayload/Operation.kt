/*
 * Lists the operations a server message can carry, each tied to its wire string, and maps incoming
 * strings back to an enum value.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

enum class Operation(val key: String) {
    ADD("add"),
    UPDATE("update"),
    DELETE("delete"),
    REMOVE_USERS("removeUsers"),
    ADD_USERS("addUsers"),
    SHARE("share"),
    UNSHARE("unshareItems"),
    UNKNOWN("");

    companion object {
        const val OPERATION_KEY = "operation"

        /**
         * Exact, case-sensitive linear search: "unshareItems" gives UNSHARE, while "Update" or any
         * unlisted string falls back to UNKNOWN.
         */
        fun fromKey(key: String): Operation {
            for (value in values()) {
                if (value.key == key) {
                    return value
                }
            }
            return UNKNOWN
        }
    }
}
