/*
 * ServerMessage holds one message from the mission server, with the raw wire fields kept private
 * and read through accessors that convert them. Its "data" object is split in two: the "results"
 * entry is parsed on demand into Results, and dataJson returns everything else as a JSON string.
 * hasError, error and getResults each parse "results" again on every call, so nothing is cached.
 * The receiver string is either "*" for a broadcast or a comma-separated list of user names, and
 * serialize writes the whole message back out with serverMessageGson.
 */
package com.esri.responder.tennineone.architecture.network.missionServer.entity

import com.esri.responder.tennineone.architecture.network.arcgis.serverMessageGson
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.time.Instant

data class ServerMessage(
    @Expose @SerializedName(UID_KEY) val id: String,
    @Expose @SerializedName(RESOURCE_ID_KEY) val resourceId: String,
    @Expose @SerializedName(TYPE_KEY) private val rawTypeString: String,
    @Expose @SerializedName(WHEN_KEY) private val rawTimeStampInMs: Long,
    @Expose @SerializedName(FROM_KEY) val senderUserName: String,
    @Expose @SerializedName(TO_KEY) private val rawReceiversString: String = BROADCAST_TO_ALL_VALUE,
    @Expose @SerializedName(DATA_KEY) private val rawData: JsonObject
) {

    companion object {
        private const val BROADCAST_TO_ALL_VALUE = "*"

        private const val UID_KEY = "uid"
        private const val RESOURCE_ID_KEY = "resourceId"
        private const val TYPE_KEY = "type"
        private const val WHEN_KEY = "when"
        private const val FROM_KEY = "from"
        private const val TO_KEY = "to"
        private const val DATA_KEY = "data"

    }

    /**
     * This is worked out again on each access, and any raw string that no key matches becomes
     * UNKNOWN.
     */
    val type: ServerMessageType get() {
        return ServerMessageType.fromRawSource(rawTypeString)
    }

    val dataJson: String get() {
        val data: String
        if(rawData.has("results")) {
            // The deep copy keeps rawData unchanged, because getResults and serialize still read
            // "results" from it.
            val updatedData = rawData.deepCopy().apply {
                remove("results")
            }

            data = updatedData.toString()
        } else {
            data = rawData.toString()
        }

        return data
    }

    fun getResults(): Results? {
        if(rawData.has("results")) {
            val resultsString = rawData.get("results").asJsonObject

            return try {
                // A parse failure of any kind returns null, just as an absent "results" entry
                // does.
                serverMessageGson.fromJson(resultsString.toString(), Results::class.java)
            } catch (exception: Exception) {
                null
            }
        }

        return null
    }

    fun getTimeStamp(): Instant {
        return Instant.ofEpochMilli(rawTimeStampInMs)
    }

    fun getReceiverInfo(): ReceiverInfo {
        val isBroadcast = rawReceiversString == BROADCAST_TO_ALL_VALUE

        // For example, "u1,u2" gives {"u1", "u2"}. split does not trim, so "u1, u2" keeps " u2"
        // with its leading space, and an empty string gives a set holding one empty name.
        return ReceiverInfo(isBroadcast, if(isBroadcast) setOf() else rawReceiversString.split(",").toSet())
    }

    fun serialize(): String = serverMessageGson.toJson(this)

    fun hasError(): Boolean {
        // Missing or unparseable results count as no error, so only an explicit success of false
        // reports one.
        return !(getResults()?.isSuccessful ?: true)
    }

    /**
     * This is null whenever results carry no error object, even when hasError is true.
     */
    val error: ServerMessageException? get() {
        return getErrorMessage()?.let { ServerMessageException(it) }
    }

    private fun getErrorMessage(): String? {
        return getResults()?.error?.let { error ->
            val errorMessageBuilder = StringBuilder(64)


            errorMessageBuilder.append("Server Error: \n")
            errorMessageBuilder.append("Code: ${error.code}\n")
            errorMessageBuilder.append("Message: ${error.message}\n")
            errorMessageBuilder.append(error.description?.let { "Description: $it\n" } ?: "")
            // Each detail goes on its own indented line, and a null list prints "Unavailable".
            errorMessageBuilder.append("Details:\n  ${error.details?.joinToString("\n  ") ?: "Unavailable"}")

            errorMessageBuilder.toString()
        }
    }

    class ServerMessageException(override val message: String? = null) : Exception(message)

    data class Results(
        @Expose @SerializedName("objectId") val objectId: Long? = null,
        @Expose @SerializedName("globalId") val id: String? = null,
        @Expose @SerializedName("success") val isSuccessful: Boolean,
        @Expose @SerializedName("error") val error: Error? = null
    ) {
        data class Error(
            @Expose @SerializedName("code") val code: Int,
            @Expose @SerializedName("message") val message: String,
            @Expose @SerializedName("details") val details: Collection<String>? = null,
            @Expose @SerializedName("description") val description: String? = null
        )
    }

    data class ReceiverInfo(
        val isBroadcast: Boolean,
        val receiverUserNames: Set<String>
    )

}
