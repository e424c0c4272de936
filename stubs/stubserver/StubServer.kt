/*
 * Replacement for the portal and the mission server (a stand-in for tests and local runs, not
 * the real products). One program on loopback (127.0.0.1) serves:
 * - the portal REST API under `<url>/portal/sharing/rest/...` (f=json): portals/self, the
 *   servers list, generateToken, oauth2/authorize and oauth2/token, community users and groups
 *   (with their users and thumbnails), content items with their data and thumbnails, search;
 * - the hosting server's feature services under `<url>/server/rest/services/Hosted/<name>/FeatureServer`:
 *   layer info, query, applyEdits/addFeatures/updateFeatures/deleteFeatures, attachments;
 * - the mission server under `<url>/mission`: REST self, health check and connection info, and
 *   the WebSocket `<url>/mission/ws` (see MissionRelay).
 * The data (one sample mission) is read from stubs/stubserver/data; `{{base}}` in it stands for
 * this server's URL and `{{now±N(s|m|h|d)}}` for a time relative to the start.
 *
 * Start: `StubServer().start(port)` (0 = a free port), then `url`/`portalUrl`, `stop()`; `start(port)`
 * again after a stop; `held` lets a test hold the answer to a path until it lets it go.
 * From the command line: main, with the port from `-Dport=` or the first argument.
 */
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.net.ServerSocketFactory
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Serves a portal, hosted feature services and a mission server from one MockWebServer on
 * loopback. start binds the socket, loads the JSON data on the first start only, and installs a
 * dispatcher. A later start keeps the same PortalStore and FeatureStore and builds only a new
 * MissionRelay. The dispatcher first waits on any matching latch in held, then routes by path to
 * portalCall, featureCall or missionCall, and turns thrown exceptions into portal-style error
 * bodies. Most routes identify the caller through userOf against tokens issued by PortalStore.
 * Feature edits pass through applyEdits, which mirrors them via FeatureStore and announces them on
 * the relay.
 */
class StubServer(private val dataDir: File = File(System.getProperty("stubserver.data") ?: "stubs/stubserver/data")) {

    private var server = MockWebServer()
    /** The portal's users, groups and items, which a test may change. */
    lateinit var portal: PortalStore
        private set
    private lateinit var features: FeatureStore
    private lateinit var relay: MissionRelay

    /** `http://127.0.0.1:<port>` */
    lateinit var url: String
        private set

    /** The portal URL to type at sign-in. */
    val portalUrl: String get() = "$url/portal"

    val port: Int get() = server.port

    /** A request whose path ends with a key here is answered once its latch opens (a test holds it). */
    val held = ConcurrentHashMap<String, CountDownLatch>()

    /** Started again after [stop] (on the same port), it serves what it held when stopped. */
    fun start(port: Int = 0): StubServer {
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.WARNING
        // A MockWebServer starts once only.
        if (::url.isInitialized) server = MockWebServer()
        server.serverSocketFactory = ReusableServerSockets
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
        if (::relay.isInitialized) relay = MissionRelay(features) else load()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                held.entries.firstOrNull { request.path?.substringBefore('?')?.endsWith(it.key) == true }?.value?.await()
                handle(request)
            } catch (e: ApiException) {
                error(e.code, e.message ?: "Error")
            } catch (e: IllegalArgumentException) {
                error(400, e.message ?: "Invalid request")
            } catch (e: EditException) {
                error(e.code, e.message ?: "Invalid request")
            } catch (e: Exception) {
                e.printStackTrace()
                error(500, e.toString())
            }
        }
        return this
    }

    fun stop() {
        held.values.forEach { it.countDown() }
        if (::relay.isInitialized) relay.stop()
        server.shutdown()
    }

    // ---------------------------------------------------------------------------------------
    // Data

    private fun readData(name: String): JsonElement {
        val now = System.currentTimeMillis()
        val text = File(dataDir, name).readText()
            .replace("{{base}}", url)
            .replace(Regex("\"\\{\\{now(?:([+-])(\\d+)([smhd]))?}}\"")) { m ->
                if (m.groupValues[1].isEmpty()) now.toString() else {
                    val unit = when (m.groupValues[3]) { "s" -> 1_000L; "m" -> 60_000L; "h" -> 3_600_000L; else -> 86_400_000L }
                    val delta = m.groupValues[2].toLong() * unit
                    (if (m.groupValues[1] == "+") now + delta else now - delta).toString()
                }
            }
        return JsonParser.parseString(text)
    }

    private fun load() {
        portal = PortalStore(readData("portal.json").asJsonObject, readData("items.json").asJsonObject.getAsJsonArray("items"), File(dataDir, "files"))
        val services = LinkedHashMap<String, FeatureService>()
        readData("services.json").asJsonObject.getAsJsonArray("services").forEach { s ->
            val def = s.asJsonObject
            val name = def.get("name").asString
            val layers = def.getAsJsonArray("layers").map { l -> Layer(name, l.asJsonObject) }
            def.getAsJsonArray("layers").zip(layers).forEach { (json, layer) ->
                json.asJsonObject.getAsJsonArray("features")?.forEach { layer.load(it.asJsonObject) }
            }
            services["${def.get("folder")?.asString ?: "Hosted"}/$name/FeatureServer".lowercase()] = FeatureService(name, def, layers)
        }
        features = FeatureStore(services)
        relay = MissionRelay(features)
    }

    // ---------------------------------------------------------------------------------------
    // HTTP plumbing

    class ApiException(val code: Int, message: String) : Exception(message)

    private class Request(val raw: RecordedRequest, val url: HttpUrl, val params: Map<String, String>, val parts: List<Part>) {
        val path: String = url.encodedPath.split("/").joinToString("/") { URLDecoder.decode(it, StandardCharsets.UTF_8) }
        operator fun get(name: String): String? = params[name]
    }

    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray)

    private fun parse(raw: RecordedRequest): Request {
        val url = raw.requestUrl ?: throw ApiException(400, "No URL")
        val params = LinkedHashMap<String, String>()
        url.queryParameterNames.forEach { n -> url.queryParameter(n)?.let { params[n] = it } }
        val body = raw.body.readByteArray()
        val contentType = raw.getHeader("Content-Type") ?: ""
        val parts = mutableListOf<Part>()
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> String(body, StandardCharsets.UTF_8).split("&").filter { it.isNotEmpty() }.forEach {
                val k = URLDecoder.decode(it.substringBefore("="), StandardCharsets.UTF_8)
                params[k] = URLDecoder.decode(it.substringAfter("=", ""), StandardCharsets.UTF_8)
            }
            contentType.startsWith("multipart/") -> {
                val boundary = contentType.substringAfter("boundary=", "").trim('"').substringBefore(";")
                parts.addAll(multipart(body, boundary))
                parts.filter { it.fileName == null }.forEach { params[it.name] = String(it.bytes, StandardCharsets.UTF_8) }
            }
        }
        return Request(raw, url, params, parts)
    }

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        if (boundary.isEmpty()) throw ApiException(400, "Multipart body without boundary")
        val text = String(body, StandardCharsets.ISO_8859_1)
        val delimiter = "--$boundary"
        return text.split(delimiter).drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd).trim().split("\r\n")
            var content = chunk.substring(headerEnd + 4)
            if (content.endsWith("\r\n")) content = content.dropLast(2)
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: return@mapNotNull null
            val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
            Part(name, fileName, type, content.toByteArray(StandardCharsets.ISO_8859_1))
        }
    }

    private fun json(body: JsonElement, status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun bytes(data: ByteArray, contentType: String): MockResponse =
        MockResponse().setHeader("Content-Type", contentType).setBody(Buffer().write(data))

    /** Errors the portal way: HTTP 200 with an `error` object. */
    private fun error(code: Int, message: String): MockResponse = json(JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            add("details", JsonArray())
        })
    })

    /** The caller's token from `token=`, `Authorization: Bearer` or `X-Esri-Authorization: Bearer`. */
    private fun tokenOf(r: Request): String? =
        r["token"]?.takeIf { it.isNotBlank() }
            ?: listOf("Authorization", "X-Esri-Authorization").firstNotNullOfOrNull { h ->
                r.raw.getHeader(h)?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
            }

    /** The signed-in user, null when anonymous; a token that is unknown or expired is an error. */
    private fun userOf(r: Request): String? {
        val token = tokenOf(r) ?: return null
        return (portal.check(token) ?: throw ApiException(498, "Invalid token.")).username
    }

    private fun handle(raw: RecordedRequest): MockResponse {
        val r = parse(raw)
        val path = r.path
        return when {
            path.contains("/sharing/rest") -> portalCall(r, path.substringAfter("/sharing/rest").trimEnd('/'))
            path.contains("/rest/services/", ignoreCase = true) -> featureCall(r, path.substringAfter("/rest/services/").trimEnd('/'))
            path == "/mission" || path.startsWith("/mission/") -> missionCall(r, path.removePrefix("/mission").trimEnd('/'))
            else -> MockResponse().setResponseCode(404).setBody("Not found: $path")
        }
    }

    // ---------------------------------------------------------------------------------------
    // Portal

    private val self: JsonObject get() = portal.portal.getAsJsonObject("self")

    private fun portalCall(r: Request, path: String): MockResponse {
        val seg = path.split("/").filter { it.isNotEmpty() }
        return when {
            seg.isEmpty() -> json(JsonObject().apply { addProperty("currentVersion", self.get("currentVersion").asString) })
            seg[0] == "info" -> json(JsonObject().apply {
                addProperty("owningSystemUrl", portalUrl)
                add("authInfo", JsonObject().apply {
                    addProperty("isTokenBasedSecurity", true)
                    addProperty("tokenServicesUrl", "$portalUrl/sharing/rest/generateToken")
                })
            })
            seg[0] == "portals" && seg.getOrNull(1) == "self" && seg.size == 2 -> portalSelf(userOf(r))
            seg[0] == "portals" && seg.getOrNull(2) == "servers" -> json(JsonObject().apply {
                add("servers", portal.portal.getAsJsonArray("servers").deepCopy())
            })
            seg[0] == "portals" && seg.size == 2 -> portalSelf(userOf(r))
            seg[0] == "generateToken" -> generateToken(r)
            seg[0] == "oauth2" -> oauth(r, seg.getOrNull(1))
            seg[0] == "community" -> community(r, seg.drop(1))
            seg[0] == "content" -> content(r, seg.drop(1))
            seg[0] == "search" -> {
                val user = userOf(r)
                page(r, portal.searchItems(r["q"], user), "results")
            }
            else -> throw ApiException(404, "Unknown portal resource /sharing/rest$path")
        }
    }

    private fun portalSelf(user: String?): MockResponse = json(self.deepCopy().apply {
        addProperty("portalHostname", url.removePrefix("http://") + "/portal")
        user?.let { add("user", portal.userJson(it)) }
    })

    private fun generateToken(r: Request): MockResponse {
        val username = when {
            r["username"] != null -> r["username"]!!.takeIf { portal.checkPassword(it, r["password"] ?: "") }
                ?: throw ApiException(400, "Unable to generate token. Invalid username or password.")
            else -> userOf(r) ?: throw ApiException(499, "Token Required")
        }
        val minutes = (r["expiration"]?.toLongOrNull() ?: 60L).coerceIn(1L, 20_160L)
        val (token, info) = portal.issueToken(username, minutes)
        return json(JsonObject().apply {
            addProperty("token", token)
            addProperty("expires", info.expires)
            addProperty("ssl", false)
        })
    }

    /**
     * OAuth 2: `authorize` signs in the portal's browser user (`signedInUser` in portal.json, or
     * username/password given) and redirects with a code; `token` takes the grant types
     * authorization_code, password, refresh_token and client_credentials (the browser user).
     */
    private fun oauth(r: Request, step: String?): MockResponse = when (step) {
        "authorize" -> {
            val username = r["username"]?.let { u -> u.takeIf { portal.checkPassword(u, r["password"] ?: "") } ?: throw ApiException(400, "Invalid username or password.") }
                ?: browserUser()
            val code = portal.issueCode(username, r["client_id"])
            val redirect = r["redirect_uri"]
            // No sign-in page is ever shown. With no redirect_uri, the out-of-band URI or f=json,
            // the code is answered as JSON; otherwise the redirect is sent at once. A real
            // authorize endpoint first shows its sign-in page to the user.
            if (redirect == null || redirect == "urn:ietf:wg:oauth:2.0:oob" || r["f"] == "json") json(JsonObject().apply { addProperty("code", code) })
            else MockResponse().setResponseCode(302).setHeader("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=$code" + (r["state"]?.let { "&state=$it" } ?: ""))
        }
        "token" -> {
            val clientId = r["client_id"]
            val user: TokenInfo = when (r["grant_type"]) {
                "authorization_code" -> portal.useCode(r["code"] ?: "") ?: throw ApiException(400, "Invalid authorization code")
                "password" -> TokenInfo(r["username"]?.takeIf { portal.checkPassword(it, r["password"] ?: "") }
                    ?: throw ApiException(400, "Invalid username or password."), 0, clientId)
                "refresh_token" -> portal.useRefreshToken(r["refresh_token"] ?: "") ?: throw ApiException(498, "Invalid refresh_token")
                // No browser here: the app's sign-in is answered for the user signed in at the portal
                "client_credentials" -> TokenInfo(browserUser(), 0, clientId)
                else -> throw ApiException(400, "Unsupported grant_type")
            }
            val minutes = (r["expiration"]?.toLongOrNull() ?: 120L).coerceIn(1L, 20_160L)
            val (token, info) = portal.issueToken(user.username, minutes, clientId)
            json(JsonObject().apply {
                addProperty("access_token", token)
                addProperty("expires_in", (info.expires - System.currentTimeMillis()) / 1000)
                addProperty("username", user.username)
                addProperty("ssl", false)
                addProperty("refresh_token", if (r["grant_type"] == "refresh_token") r["refresh_token"] else portal.issueRefreshToken(user))
            })
        }
        else -> throw ApiException(404, "Unknown oauth2 resource")
    }

    /** The user signed in at the portal's (absent) browser page: `-Dstubserver.user=` or the data's `signedInUser`. */
    private fun browserUser(): String = System.getProperty("stubserver.user") ?: portal.portal.get("signedInUser").asString

    private fun page(r: Request, all: List<JsonObject>, key: String): MockResponse {
        val start = (r["start"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val num = (r["num"]?.toIntOrNull() ?: 10).coerceIn(0, 100)
        val slice = all.drop(start - 1).take(num)
        return json(JsonObject().apply {
            addProperty("query", r["q"] ?: "")
            addProperty("total", all.size)
            addProperty("start", start)
            addProperty("num", num)
            addProperty("nextStart", if (start - 1 + slice.size < all.size) start + slice.size else -1)
            add(key, JsonArray().apply { slice.forEach { add(it) } })
        })
    }

    private fun community(r: Request, seg: List<String>): MockResponse {
        val user = userOf(r)
        return when {
            seg == listOf("self") -> json(portal.userJson(user ?: throw ApiException(499, "Token Required"))!!)
            seg.firstOrNull() == "users" && seg.size >= 2 -> {
                val name = seg[1]
                val u = portal.userJson(name) ?: throw ApiException(400, "User not found")
                if (user == null) throw ApiException(403, "You do not have permissions to access this resource or perform this operation.")
                when {
                    seg.size == 2 -> json(u)
                    seg.getOrNull(2) == "info" -> thumbnail(u.get("thumbnail")?.asString, seg.getOrNull(3))
                    else -> throw ApiException(404, "Unknown user resource")
                }
            }
            seg.firstOrNull() == "groups" && seg.size == 1 -> page(r, portal.searchGroups(r["q"], user), "results")
            seg.firstOrNull() == "groups" -> {
                val g = portal.groups[seg[1]]?.takeIf { portal.canSeeGroup(it, user) } ?: throw ApiException(400, "Group does not exist or is inaccessible.")
                when (seg.getOrNull(2)) {
                    null -> json(portal.groupJson(seg[1])!!)
                    "users" -> json(portal.groupUsers(seg[1])!!)
                    "info" -> thumbnail(g.get("thumbnail")?.asString, seg.getOrNull(3))
                    else -> throw ApiException(404, "Unknown group resource")
                }
            }
            else -> throw ApiException(404, "Unknown community resource")
        }
    }

    private fun thumbnail(own: String?, asked: String?): MockResponse {
        val name = own ?: throw ApiException(404, "No thumbnail")
        if (asked != null && File(asked).name != File(name).name) throw ApiException(404, "No such file: $asked")
        val file = portal.file(name) ?: throw ApiException(404, "No thumbnail")
        return bytes(file.readBytes(), PortalStore.contentType(file.name))
    }

    private fun visibleItem(id: String, user: String?): JsonObject {
        val item = portal.items[id] ?: throw ApiException(400, "Item does not exist or is inaccessible.")
        if (!portal.canSee(item, user)) throw ApiException(if (user == null) 499 else 403, if (user == null) "Token Required" else "You do not have permissions to access this resource or perform this operation.")
        return item
    }

    private fun content(r: Request, seg: List<String>): MockResponse {
        val user = userOf(r)
        return when {
            seg.firstOrNull() == "items" && seg.size >= 2 -> {
                val id = seg[1]
                val item = visibleItem(id, user)
                when (seg.getOrNull(2)) {
                    null -> json(portal.itemJson(id)!!)
                    "data" -> bytes(portal.dataBytes(id) ?: ByteArray(0), portal.dataContentType(id))
                    "info" -> thumbnail(item.get("thumbnail")?.asString, seg.drop(3).lastOrNull())
                    "groups" -> json(JsonObject().apply {
                        add("admin", JsonArray()); add("member", JsonArray())
                        add("other", JsonArray().apply { item.getAsJsonArray("groups")?.forEach { g -> portal.groupJson(g.asString)?.let { add(it) } } })
                    })
                    "relatedItems" -> json(JsonObject().apply {
                        val type = r["relationshipType"]
                        val related = item.getAsJsonArray("related")?.map { it.asJsonObject }
                            ?.filter { type == null || it.get("type").asString == type }
                            ?.mapNotNull { rel -> portal.items[rel.get("id").asString]?.takeIf { portal.canSee(it, user) }?.let { portal.itemJson(rel.get("id").asString) } }
                            ?: emptyList()
                        addProperty("total", related.size)
                        add("relatedItems", JsonArray().apply { related.forEach { add(it) } })
                    })
                    else -> throw ApiException(404, "Unknown item resource")
                }
            }
            seg.firstOrNull() == "groups" && seg.size >= 2 -> {
                val g = portal.groups[seg[1]]?.takeIf { portal.canSeeGroup(it, user) } ?: throw ApiException(400, "Group does not exist or is inaccessible.")
                val q = "group:\"${g.get("id").asString}\"" + (r["q"]?.takeIf { it.isNotBlank() }?.let { " AND $it" } ?: "")
                val items = portal.searchItems(q, user)
                if (seg.getOrNull(2) == "search") page(r, items, "results")
                else json(JsonObject().apply { addProperty("total", items.size); add("items", JsonArray().apply { items.forEach { add(it) } }) })
            }
            seg.firstOrNull() == "users" && seg.size >= 2 -> {
                if (user == null) throw ApiException(499, "Token Required")
                val owner = seg[1]
                val folders = portal.portal.getAsJsonArray("folders")?.map { it.asJsonObject }?.filter { it.get("username").asString == owner } ?: emptyList()
                val folderId = seg.getOrNull(2)
                val folder = folderId?.let { f -> folders.firstOrNull { it.get("id").asString == f } ?: throw ApiException(400, "Folder not found") }
                val items = portal.searchItems("owner:\"$owner\"", user).filter { it.get("ownerFolder")?.asString == folderId }
                json(JsonObject().apply {
                    addProperty("username", owner)
                    addProperty("total", items.size)
                    folder?.let { add("currentFolder", JsonObject().apply { addProperty("id", it.get("id").asString); addProperty("title", it.get("title").asString) }) }
                    add("items", JsonArray().apply { items.forEach { add(it) } })
                    add("folders", JsonArray().apply { if (folder == null) folders.forEach { f -> add(f.deepCopy().apply { remove("username") }) } })
                })
            }
            else -> throw ApiException(404, "Unknown content resource")
        }
    }

    // ---------------------------------------------------------------------------------------
    // Feature services

    private fun featureCall(r: Request, path: String): MockResponse {
        val m = Regex("^(.+?/FeatureServer)(?:/(.*))?$", RegexOption.IGNORE_CASE).find(path) ?: throw ApiException(404, "Service not found")
        val service = features.service(m.groupValues[1]) ?: throw ApiException(404, "Service not found")
        val seg = m.groupValues[2].split("/").filter { it.isNotEmpty() }
        val user = userOf(r)
        if (seg.isEmpty()) return json(service.toJson())
        if (seg[0] == "applyEdits") {
            val edits = JsonParser.parseString(r["edits"] ?: "[]").asJsonArray
            return json(JsonArray().apply {
                edits.forEach { e ->
                    val o = e.asJsonObject
                    val layer = service.layer(o.get("id").asInt) ?: throw ApiException(400, "Layer ${o.get("id")} not found")
                    add(applyEdits(service, layer, o.get("adds"), o.get("updates"), o.get("deletes"), user).apply { addProperty("id", layer.id) })
                }
            })
        }
        val layer = seg[0].toIntOrNull()?.let { service.layer(it) } ?: throw ApiException(400, "Invalid or missing layer")
        val rest = seg.drop(1)
        return when {
            rest.isEmpty() -> json(layer.toJson())
            rest[0] == "query" -> json(layer.query(r.params))
            rest[0] == "applyEdits" -> json(applyEdits(service, layer, r["adds"]?.let { JsonParser.parseString(it) }, r["updates"]?.let { JsonParser.parseString(it) }, r["deletes"]?.let { deletesOf(it) }, user))
            rest[0] == "addFeatures" -> json(JsonObject().apply { add("addResults", applyEdits(service, layer, JsonParser.parseString(r["features"] ?: "[]"), null, null, user).get("addResults")) })
            rest[0] == "updateFeatures" -> json(JsonObject().apply { add("updateResults", applyEdits(service, layer, null, JsonParser.parseString(r["features"] ?: "[]"), null, user).get("updateResults")) })
            rest[0] == "deleteFeatures" -> json(JsonObject().apply {
                val ids = r["objectIds"]?.let { deletesOf(it) } ?: r["where"]?.let { w ->
                    JsonArray().apply { layer.query(mapOf("where" to w, "returnIdsOnly" to "true")).getAsJsonArray("objectIds").forEach { add(it) } }
                }
                add("deleteResults", applyEdits(service, layer, null, null, ids, user).get("deleteResults"))
            })
            rest[0] == "queryAttachments" -> json(JsonObject().apply {
                val ids = layer.query(r.params + ("returnIdsOnly" to "true")).getAsJsonArray("objectIds")
                add("attachmentGroups", JsonArray().apply {
                    ids.forEach { idEl ->
                        val oid = idEl.asLong
                        val list = layer.attachments(oid)
                        if (list.isNotEmpty()) add(JsonObject().apply {
                            addProperty("parentObjectId", oid)
                            layer.globalId(oid)?.let { addProperty("parentGlobalId", it) }
                            add("attachmentInfos", JsonArray().apply { list.forEach { add(layer.attachmentInfo(oid, it)) } })
                        })
                    }
                })
            })
            rest[0].toLongOrNull() != null -> featureResource(r, layer, rest[0].toLong(), rest.drop(1))
            else -> throw ApiException(400, "Unknown layer operation ${rest[0]}")
        }
    }

    private fun deletesOf(text: String): JsonElement =
        if (text.trim().startsWith("[")) JsonParser.parseString(text)
        else JsonArray().apply { text.split(",").filter { it.isNotBlank() }.forEach { add(it.trim().toLong()) } }

    private fun editResult(success: Boolean, oid: Long?, layer: Layer, e: Exception? = null) = JsonObject().apply {
        oid?.let { addProperty("objectId", it) }
        if (success) oid?.let { o -> layer.globalId(o)?.let { addProperty("globalId", it) } }
        addProperty("success", success)
        if (!success) add("error", JsonObject().apply {
            addProperty("code", (e as? EditException)?.code ?: 400)
            addProperty("description", e?.message ?: "Edit failed")
        })
    }

    private fun publish(layerUrl: String, layer: Layer, oid: Long, operation: String, user: String?) {
        val feature = synchronized(layer) { layer.get(oid)?.toJson(null, true, layer.oidField) } ?: return
        relay.publishEdit(layerUrl, operation, feature, user)
    }

    /**
     * Each add, update and delete is applied and reported on its own, and rollbackOnFailure is
     * ignored. One failed edit therefore leaves the edits before and after it in place. A real
     * feature service rolls back the whole request by default when any edit fails.
     */
    private fun applyEdits(service: FeatureService, layer: Layer, adds: JsonElement?, updates: JsonElement?, deletes: JsonElement?, user: String?): JsonObject = JsonObject().apply {
        val layerUrl = "$url/server/rest/services/${service.definition.get("folder")?.asString ?: "Hosted"}/${service.name}/FeatureServer/${layer.id}"
        add("addResults", JsonArray().apply {
            adds?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { f ->
                add(runCatching { layer.add(f.asJsonObject, user).also { features.mirror(service, layer, it); publish(layerUrl, layer, it, "add", user) } }
                    .fold({ editResult(true, it, layer) }, { editResult(false, null, layer, it as? Exception) }))
            }
        })
        add("updateResults", JsonArray().apply {
            updates?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { f ->
                val asked = f.asJsonObject.getAsJsonObject("attributes")?.get(layer.oidField)?.takeIf { !it.isJsonNull }?.asLong
                add(runCatching { layer.update(f.asJsonObject, user).also { features.mirror(service, layer, it); publish(layerUrl, layer, it, "update", user) } }
                    .fold({ editResult(true, it, layer) }, { editResult(false, asked, layer, it as? Exception) }))
            }
        })
        add("deleteResults", JsonArray().apply {
            deletes?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { d ->
                val oid = d.asLong
                val globalId = layer.globalId(oid)
                add(runCatching { layer.delete(oid) }.fold({ JsonObject().apply {
                    addProperty("objectId", oid); globalId?.let { addProperty("globalId", it) }; addProperty("success", true)
                } }, { editResult(false, oid, layer, it as? Exception) }))
            }
        })
    }

    private fun featureResource(r: Request, layer: Layer, oid: Long, rest: List<String>): MockResponse = when {
        rest.isEmpty() -> json(JsonObject().apply {
            add("feature", (layer.get(oid) ?: throw ApiException(404, "Feature $oid not found")).toJson(null, true, layer.oidField))
        })
        rest[0] == "attachments" && rest.size == 1 -> json(JsonObject().apply {
            add("attachmentInfos", JsonArray().apply { layer.attachments(oid).forEach { add(layer.attachmentInfo(oid, it)) } })
        })
        rest[0] == "attachments" -> {
            val a = layer.attachments(oid).firstOrNull { it.id == rest[1].toLongOrNull() } ?: throw ApiException(404, "Attachment not found")
            bytes(a.bytes, a.contentType)
        }
        rest[0] == "addAttachment" || rest[0] == "updateAttachment" -> {
            val part = r.parts.firstOrNull { it.name == "attachment" && it.fileName != null } ?: r.parts.firstOrNull { it.fileName != null }
                ?: throw ApiException(400, "No attachment file in request")
            val name = part.fileName!!.ifEmpty { "attachment" }
            val type = part.contentType ?: PortalStore.contentType(name)
            val key = if (rest[0] == "addAttachment") "addAttachmentResult" else "updateAttachmentResult"
            // An update here deletes the old attachment and adds the file again as a new one. The
            // result therefore reports the new attachment's id, not the attachmentId that was
            // asked for. A real updateAttachment keeps the attachment's id.
            if (rest[0] == "updateAttachment") layer.deleteAttachment(oid, r["attachmentId"]?.toLongOrNull() ?: throw ApiException(400, "attachmentId is missing"))
            val a = layer.addAttachment(oid, name, type, part.bytes)
            json(JsonObject().apply {
                add(key, JsonObject().apply { addProperty("objectId", a.id); addProperty("globalId", a.globalId); addProperty("success", true) })
            })
        }
        rest[0] == "deleteAttachments" -> json(JsonObject().apply {
            add("deleteAttachmentResults", JsonArray().apply {
                (r["attachmentIds"] ?: "").split(",").filter { it.isNotBlank() }.forEach { idText ->
                    val id = idText.trim().toLong()
                    add(JsonObject().apply {
                        addProperty("objectId", id)
                        val ok = runCatching { layer.deleteAttachment(oid, id) }.isSuccess
                        addProperty("success", ok)
                    })
                }
            })
        })
        else -> throw ApiException(400, "Unknown feature operation ${rest[0]}")
    }

    // ---------------------------------------------------------------------------------------
    // Mission server

    /**
     * Mission server REST (paths relative to `<url>/mission/`, a `rest/` prefix allowed): `self`
     * (the caller's settings), `health` (any path naming "health"), and
     * `missions/<missionId>/connection` (or any path naming "connection" with a `missionId`
     * parameter) giving the WebSocket URL and its token. The WebSocket (`ws`) takes that token as
     * `token=` or as a Bearer header.
     */
    private fun missionCall(r: Request, path: String): MockResponse {
        val seg = path.split("/").filter { it.isNotEmpty() }
        val missionServer = portal.portal.getAsJsonObject("missionServer")
        return when {
            seg.firstOrNull() == "ws" -> {
                val token = tokenOf(r)?.let { portal.check(it) } ?: return MockResponse().setResponseCode(401).setBody("Invalid token")
                val missionId = token.missionId ?: r["resourceId"] ?: r["missionId"] ?: seg.getOrNull(1)
                    ?: return MockResponse().setResponseCode(400).setBody("No mission")
                if (!isMissionMember(missionId, token.username)) return MockResponse().setResponseCode(403).setBody("Not a member of mission $missionId")
                MockResponse().withWebSocketUpgrade(relay.connect(token.username, missionId, token.expires))
            }
            seg.any { it.contains("health", true) } -> json(JsonObject().apply {
                addProperty("status", "running")
            })
            seg.lastOrNull() == "self" -> {
                val user = userOf(r) ?: throw ApiException(499, "Token Required")
                json(missionServer.getAsJsonObject("self").deepCopy().apply {
                    val u = portal.users.getValue(user)
                    addProperty("username", user)
                    addProperty("fullName", u.get("fullName").asString)
                    addProperty("role", u.get("role")?.asString ?: "org_user")
                })
            }
            seg.any { it.contains("connection", true) } -> {
                val user = userOf(r) ?: throw ApiException(499, "Token Required")
                val missionId = r["missionId"] ?: seg.getOrNull(seg.indexOf("missions") + 1)?.takeIf { seg.contains("missions") }
                    ?: throw ApiException(400, "missionId is missing")
                if (!isMissionMember(missionId, user)) throw ApiException(403, "Not a member of mission $missionId")
                val minutes = missionServer.get("socketTokenMinutes")?.asLong ?: 720L
                val (token, _) = portal.issueToken(user, minutes, missionId = missionId)
                json(JsonObject().apply {
                    addProperty("token", token)
                    addProperty("messageUrl", url.replace("http://", "ws://") + "/mission/ws")
                    addProperty("missionId", missionId)
                })
            }
            else -> throw ApiException(404, "Unknown mission server resource $path")
        }
    }

    /** A member of a mission is a member of the group its mission data names. */
    private fun isMissionMember(missionId: String, username: String): Boolean {
        val item = portal.items[missionId] ?: return false
        val groupKey = portal.portal.getAsJsonObject("missionServer").get("missionGroupKey").asString
        val groupId = item.getAsJsonObject("data")?.get(groupKey)?.asString ?: return false
        return portal.groups[groupId]?.let { portal.isMember(it, username) } == true
    }

    /**
     * Server sockets that can bind their port again right after a stop, while the connections the
     * stop closed linger (TIME_WAIT): MockWebServer turns address reuse off for port 0.
     */
    private object ReusableServerSockets : ServerSocketFactory() {
        override fun createServerSocket(): ServerSocket = object : ServerSocket() {
            override fun setReuseAddress(on: Boolean) = super.setReuseAddress(true)
        }
        override fun createServerSocket(port: Int): ServerSocket = getDefault().createServerSocket(port)
        override fun createServerSocket(port: Int, backlog: Int): ServerSocket = getDefault().createServerSocket(port, backlog)
        override fun createServerSocket(port: Int, backlog: Int, address: InetAddress?): ServerSocket =
            getDefault().createServerSocket(port, backlog, address)
    }

    companion object {
        private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()

        /** Starts the server on 127.0.0.1; port from `-Dport=`, the first argument, or 8089. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = System.getProperty("port")?.toIntOrNull() ?: args.firstOrNull()?.toIntOrNull() ?: 8089
            val server = StubServer().start(port)
            println("Portal:          ${server.portalUrl}")
            println("Feature services: ${server.url}/server/rest/services")
            println("Mission server:  ${server.url}/mission")
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
