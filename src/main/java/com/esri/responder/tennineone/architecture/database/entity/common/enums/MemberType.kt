/*
 * Identifies a member's role by its app ID string. fromAppId scans the constants in order and
 * returns UNKNOWN when nothing matches.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

enum class MemberType(val appId: String) {
    RESPONDER(appId = MemberType.RESPONDER_APP_ID),
    MANAGER(appId = MemberType.MANAGER_APP_ID),
    UNKNOWN(appId = "");

    companion object {
        const val RESPONDER_APP_ID = "arcgisMissionResponder"
        const val MANAGER_APP_ID = "arcgisMissionManager"

        fun fromAppId(appId: String): MemberType {
            for (memberType in MemberType.values()) {
                // The match is exact and case-sensitive, and an empty appId matches UNKNOWN
                // itself.
                if (memberType.appId == appId) {
                    return memberType
                }
            }

            return UNKNOWN
        }
    }
}
