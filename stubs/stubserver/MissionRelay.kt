/*
 * Part of the portal and mission server replacement (stubs/stubserver, not the real products):
 * the mission server's WebSocket. Each connection belongs to one user and one mission. Feature
 * messages (chat, report, task, track, presence, info) are applied to the feature layer their
 * `layerUrl` names, answered with the same uid and type and the stored feature, and relayed to
 * the mission's other connections that subscribed to that type; attachment announcements are
 * checked against the layer and relayed the same way. Messages a member missed while offline are
 * delivered when the member subscribes again.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Each socket gets a Connection listener from connect, which joins the shared connections list
 * only when the socket opens and leaves it in gone. Incoming text goes through handle, which
 * checks the envelope, edits the layer through FeatureStore, replies to the sender and passes the
 * cleaned data to relay. Relay records every frame except track and presence in a per-mission
 * history and sends it to matching connections. Gone stamps lastSeen, and deliverMissed replays
 * newer history after the next subscribe. publishEdit feeds REST edits into the same relay, and
 * one daemon timer closes connections whose token runs out.
 */
class MissionRelay(private val features: FeatureStore) {

    /**
     * A relayed envelope kept for replay; to holds the addressed usernames, or null when it went
     * to everyone.
     */
    private class Frame(val time: Long, val type: String, val sender: String, val to: Set<String>?, val json: JsonObject)

    inner class Connection(val username: String, val missionId: String, tokenExpires: Long) : WebSocketListener() {
        val id: String = UUID.randomUUID().toString()
        @Volatile var socket: WebSocket? = null
        /**
         * Replaced as a whole by each subscribe message; relay and deliverMissed read it to pick
         * receivers.
         */
        val subscriptions: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /**
         * The delay is clamped at zero, so a token that expired 5 s ago gives a delay of 0 and the
         * connection is closed at once.
         */
        private val expiry: ScheduledFuture<*> = timer.schedule({ tokenExpired(this) },
            maxOf(0L, tokenExpires - System.currentTimeMillis()), TimeUnit.MILLISECONDS)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections.add(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Stored again so a reply goes out on the socket the message arrived on.
            socket = webSocket
            handle(this, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close with a normal close before the connection is dropped.
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        /**
         * May run more than once (closing, then closed); remove gives false after the first run,
         * so lastSeen is stamped once, and only when this user has no other open connection to the
         * mission.
         */
        private fun gone() {
            expiry.cancel(false)
            if (connections.remove(this) && connections.none { it.username == username && it.missionId == missionId }) {
                lastSeen["$username|$missionId"] = System.currentTimeMillis()
            }
        }

        fun send(json: JsonObject) {
            // Does nothing before onOpen has stored a socket.
            socket?.send(json.toString())
        }
    }

    /**
     * Only connections that have opened and not yet gone; a relay reaches only these.
     */
    private val connections = CopyOnWriteArrayList<Connection>()
    private val history = ConcurrentHashMap<String, MutableList<Frame>>()
    /**
     * Keyed "username|missionId"; holds the time the member's last connection to the mission went
     * away.
     */
    private val lastSeen = ConcurrentHashMap<String, Long>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stubserver-relay").apply { isDaemon = true } }

    fun connect(username: String, missionId: String, tokenExpires: Long) = Connection(username, missionId, tokenExpires)

    /**
     * No close frame: the server's sockets go away under the connections, as when a server stops,
     * so each client's socket fails.
     */
    fun stop() {
        // Clearing first makes each later gone find nothing to remove, so no lastSeen is stamped;
        // the shut-down timer also rejects new schedules, so connect throws afterwards.
        connections.clear()
        timer.shutdownNow()
    }

    /** Tells the client its token ran out (code 4555: reconnect with a new one), then closes. */
    private fun tokenExpired(c: Connection) {
        c.send(envelope(UUID.randomUUID().toString(), c.missionId, "server", "server", c.username, JsonObject().apply {
            addProperty("code", 4555)
            addProperty("message", "Token expired")
            add("details", JsonArray().apply { add("The connection token expired; reconnect with a new one") })
            addProperty("expires", System.currentTimeMillis())
        }))
        c.socket?.close(1000, "Token expired")
    }

    private fun envelope(uid: String, resourceId: String, type: String, from: String, to: String, data: JsonObject) = JsonObject().apply {
        addProperty("uid", uid)
        addProperty("resourceId", resourceId)
        addProperty("type", type)
        addProperty("when", System.currentTimeMillis())
        addProperty("from", from)
        addProperty("to", to)
        add("data", data)
    }

    /**
     * objectId and globalId appear only when given, and the error object only on failure;
     * results(false, code = 404) yields success false with the message "Request failed".
     */
    private fun results(success: Boolean, objectId: Long? = null, globalId: String? = null, code: Int = 0, message: String? = null) = JsonObject().apply {
        objectId?.let { addProperty("objectId", it) }
        globalId?.let { addProperty("globalId", it) }
        addProperty("success", success)
        if (!success) add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message ?: "Request failed")
            add("details", JsonArray())
        })
    }

    private fun handle(c: Connection, text: String) {
        // Text that is not JSON, or JSON that is not an object such as [1], becomes null and gets
        // a 400 with a fresh uid, since none could be read.
        val msg = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
        if (msg == null) {
            c.send(envelope(UUID.randomUUID().toString(), c.missionId, "server", "server", c.username, JsonObject().apply {
                addProperty("code", 400); addProperty("message", "Message is not a JSON object"); add("details", JsonArray())
            }))
            return
        }
        val uid = msg.get("uid")?.asString ?: UUID.randomUUID().toString()
        val type = msg.get("type")?.asString ?: ""
        val resourceId = msg.get("resourceId")?.asString ?: c.missionId
        // Copied so later edits leave msg untouched; a client-sent results member is dropped so
        // only the server's results ever appear.
        val data = msg.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: JsonObject()
        data.remove("results")
        // A missing to means every member, the "*" that relay treats as no receiver filter.
        val to = msg.get("to")?.asString ?: "*"

        fun reply(d: JsonObject) = c.send(envelope(uid, resourceId, type, c.username, c.username, d))
        // Echoes the client's data with failed results, under the client's uid and type.
        fun fail(code: Int, message: String) = reply(data.deepCopy().apply { add("results", results(false, code = code, message = message)) })

        // Checked before the type, so even a subscription naming another mission is refused.
        if (resourceId != c.missionId) return fail(403, "This connection belongs to mission ${c.missionId}")
        when (type) {
            "subscription" -> {
                if (data.get("action")?.asString != "subscribe") return fail(400, "Unsupported subscription action")
                c.subscriptions.clear()
                // A missing subscriptions array leaves the set empty, so this connection receives
                // no relays.
                data.getAsJsonArray("subscriptions")?.forEach { c.subscriptions.add(it.asString) }
                reply(data)
                // Runs after the reply, so the confirmation reaches the client before any missed
                // messages.
                deliverMissed(c)
            }
            "chat", "report", "task", "track", "presence", "info" -> {
                val layerUrl = data.get("layerUrl")?.asString ?: return fail(400, "layerUrl is missing")
                val (service, layer) = features.layerByUrl(layerUrl) ?: return fail(404, "Unknown layer $layerUrl")
                val feature = data.getAsJsonObject("feature") ?: return fail(400, "feature is missing")
                val oid = try {
                    // Operation defaults to add; each branch yields the object id that the reply
                    // and the read-back use.
                    when (val op = data.get("operation")?.asString ?: "add") {
                        "add" -> layer.add(feature, c.username, c.id)
                        "update" -> layer.update(feature, c.username, c.id)
                        "delete" -> {
                            // The id comes from the feature's attributes under the layer's own
                            // object-id field name.
                            val id = feature.getAsJsonObject("attributes")?.get(layer.oidField)?.asLong
                                ?: return fail(400, "delete needs ${layer.oidField}")
                            layer.delete(id); id
                        }
                        else -> return fail(400, "Unsupported operation $op")
                    }
                } catch (e: EditException) {
                    // EditException is caught first so its own code wins over the generic 400
                    // below.
                    return fail(e.code, e.message ?: "Edit failed")
                } catch (e: RuntimeException) {
                    return fail(400, e.message ?: "Edit failed")
                }
                features.mirror(service, layer, oid)
                // When get finds nothing for the id the client's own feature stays in data.
                synchronized(layer) { layer.get(oid)?.let { data.add("feature", it.toJson(null, true, layer.oidField)) } }
                // Results go only on the reply copy, so other members receive the feature without
                // them.
                reply(data.deepCopy().apply { add("results", results(true, oid, layer.globalId(oid))) })
                relay(c, uid, type, to, data)
            }
            "attachment" -> {
                val layerUrl = data.get("layerUrl")?.asString ?: return fail(400, "layerUrl is missing")
                val (_, layer) = features.layerByUrl(layerUrl) ?: return fail(404, "Unknown layer $layerUrl")
                val properties = data.getAsJsonObject("properties") ?: return fail(400, "properties is missing")
                val oid = properties.get("featureObjectId")?.asLong ?: return fail(400, "featureObjectId is missing")
                // Nothing is stored here: each announced objectId must already be an attachment of
                // the feature.
                val known = try { layer.attachments(oid).map { it.id }.toSet() } catch (e: EditException) { return fail(e.code, e.message!!) }
                val announced = properties.getAsJsonArray("attachmentResults")?.map { it.asJsonObject.get("objectId").asLong } ?: emptyList()
                // The first unknown id fails the whole message: announced [7, 9] with known {7}
                // gives 404 for 9.
                announced.firstOrNull { it !in known }?.let { return fail(404, "Attachment $it not found on feature $oid") }
                reply(data.deepCopy().apply { add("results", results(true, oid, layer.globalId(oid))) })
                relay(c, uid, type, to, data)
            }
            else -> fail(400, "Unsupported message type '$type'")
        }
    }

    private fun relay(sender: Connection, uid: String, type: String, to: String, data: JsonObject) =
        relay(sender.missionId, sender.username, uid, type, to, data) { it !== sender }

    private fun relay(missionId: String, from: String, uid: String, type: String, to: String, data: JsonObject, receiving: (Connection) -> Boolean) {
        // "alice,bob" becomes {alice, bob}; names are split on commas without trimming.
        val receivers = if (to == "*") null else to.split(",").toSet()
        val json = envelope(uid, missionId, type, from, to, data)
        // Track and presence frames are never kept, so they are never replayed; other frames are
        // kept even when no one is listening now.
        if (type != "track" && type != "presence") {
            val list = history.getOrPut(missionId) { CopyOnWriteArrayList() }
            list.add(Frame(System.currentTimeMillis(), type, from, receivers, json))
            // Keeps the newest 1000 frames per mission by dropping the oldest.
            if (list.size > 1000) list.removeAt(0)
        }
        // A receiver must be on the mission, subscribed to the type and, when to names users, one
        // of them.
        connections.filter { receiving(it) && it.missionId == missionId && type in it.subscriptions && (receivers == null || it.username in receivers) }
            .forEach { it.send(json) }
    }

    /**
     * A feature that a client added or updated through the feature service's REST API reaches the
     * mission's other members' connections as a message of its layer's type, from its author.
     */
    fun publishEdit(layerUrl: String, operation: String, feature: JsonObject, user: String?) {
        // Edits without a non-null mission_id attribute are not published.
        val missionId = feature.getAsJsonObject("attributes")?.get("mission_id")?.takeIf { !it.isJsonNull }?.asString ?: return
        val (service, layer) = features.layerByUrl(layerUrl) ?: return
        // Any layer of a service whose name ends in Reports gives report; otherwise a layer named
        // Tasks gives task, and a layer absent from LAYER_TYPES is not published.
        val type = if (service.name.endsWith("Reports")) "report" else LAYER_TYPES[layer.name] ?: return
        val data = JsonObject().apply {
            addProperty("layerUrl", layerUrl)
            addProperty("operation", operation)
            add("feature", feature)
        }
        val from = user ?: "server"
        // Excludes every connection of the author, unlike a socket message, which excludes only
        // the sending connection.
        relay(missionId, from, UUID.randomUUID().toString(), type, "*", data) { it.username != from }
    }

    private companion object {
        val LAYER_TYPES = mapOf("Messages" to "chat", "Tasks" to "task", "Presence" to "presence", "Tracks" to "track")
    }

    /** Sends what reached the mission while this member had no connection to it. */
    private fun deliverMissed(c: Connection) {
        // Removing the stamp makes the replay happen once; a member with no stamp gets nothing.
        val since = lastSeen.remove("${c.username}|${c.missionId}") ?: return
        // Replays frames newer than the stamp, not sent by this member, of a subscribed type and
        // addressed to everyone or to this member.
        history[c.missionId]?.filter { f ->
            f.time > since && f.sender != c.username && f.type in c.subscriptions && (f.to == null || c.username in f.to)
        }?.forEach { c.send(it.json) }
    }
}
