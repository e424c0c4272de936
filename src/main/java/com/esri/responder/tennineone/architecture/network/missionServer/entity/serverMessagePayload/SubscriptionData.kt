/*
 * Models a subscription payload read by Gson, keeping the raw action and subscription names as
 * strings and turning them into enum values only when asked.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity.serverMessagePayload

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SubscriptionData constructor(
    @Expose
    @SerializedName("action")
    val action: String,
    @Expose
    @SerializedName("subscriptions")
    private val rawSubscriptions: Collection<String>
) {
    enum class Action(val rawSource: String) {
        SUBSCRIBE("subscribe"),
        UNKNOWN("");

        companion object {
            /**
             * Scans the values in order for an exact, case-sensitive match, so "Subscribe" matches
             * nothing and yields UNKNOWN.
             */
            fun fromRawSource(rawSource: String): Action = values().firstOrNull { it.rawSource == rawSource } ?: UNKNOWN
        }
    }

    enum class Subscription(val rawSource: String) {
        REPORT("report"),
        CHAT("chat"),
        TASK("task"),
        TRACK("track"),
        INFO("info"),
        PRESENCE("presence"),
        ATTACHMENT("attachment"),
        UNKNOWN("");

        companion object {
            fun fromRawSource(rawSource: String): Subscription = values().firstOrNull { it.rawSource == rawSource } ?: UNKNOWN
        }
    }

    /**
     * Recomputed on each read: every raw name is mapped and unknown ones are dropped, so ["chat",
     * "foo", "chat"] gives [CHAT, CHAT] with duplicates kept.
     */
    val subscriptions: List<Subscription>
        get() = rawSubscriptions.map { Subscription.fromRawSource(it) }.filter { it != Subscription.UNKNOWN }
}
