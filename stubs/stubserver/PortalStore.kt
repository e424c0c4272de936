/*
 * Part of the portal and mission server replacement (stubs/stubserver, not the real products):
 * the portal's content. Users, groups and items come from data/portal.json and data/items.json
 * (files such as thumbnails and material documents from data/files); tokens are issued here and
 * checked on every call that names one.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class TokenInfo(val username: String, val expires: Long, val clientId: String? = null, val missionId: String? = null)

class PortalStore(val portal: JsonObject, items: JsonArray, private val filesDir: File) {

    val users: Map<String, JsonObject> = portal.getAsJsonArray("users").associate { it.asJsonObject.get("username").asString to it.asJsonObject }
    val groups: Map<String, JsonObject> = portal.getAsJsonArray("groups").associate { it.asJsonObject.get("id").asString to it.asJsonObject }
    val items: Map<String, JsonObject> = items.associate { it.asJsonObject.get("id").asString to it.asJsonObject }

    private val tokens = ConcurrentHashMap<String, TokenInfo>()
    private val refreshTokens = ConcurrentHashMap<String, TokenInfo>()
    private val codes = ConcurrentHashMap<String, TokenInfo>()
    private val random = SecureRandom()

    private fun newSecret(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun issueToken(username: String, minutes: Long, clientId: String? = null, missionId: String? = null): Pair<String, TokenInfo> {
        val info = TokenInfo(username, System.currentTimeMillis() + minutes * 60_000, clientId, missionId)
        val token = newSecret()
        tokens[token] = info
        return token to info
    }

    fun issueRefreshToken(info: TokenInfo): String = newSecret().also { refreshTokens[it] = info }

    /**
     * In this stub, a refresh token is accepted however long ago it was issued, because no expiry
     * is checked here; the real portal's refresh tokens expire.
     */
    fun useRefreshToken(token: String): TokenInfo? = refreshTokens[token]

    fun issueCode(username: String, clientId: String?): String = newSecret().also { codes[it] = TokenInfo(username, System.currentTimeMillis() + 600_000, clientId) }

    fun useCode(code: String): TokenInfo? = codes.remove(code)?.takeIf { it.expires > System.currentTimeMillis() }

    /** The token's holder, or null when it is unknown or expired. */
    fun check(token: String): TokenInfo? = tokens[token]?.takeIf { it.expires > System.currentTimeMillis() }

    fun checkPassword(username: String, password: String): Boolean =
        users[username]?.get("password")?.asString == password

    /** The user JSON as the portal shows it (no password). */
    fun userJson(username: String): JsonObject? = users[username]?.deepCopy()?.apply {
        remove("password")
        addProperty("id", username)
        addProperty("orgId", portal.getAsJsonObject("self").get("id").asString)
        add("groups", JsonArray().apply { groupsOf(username).forEach { add(groupJson(it)) } })
    }

    fun groupsOf(username: String): List<String> = groups.values.filter { g -> isMember(g, username) }.map { it.get("id").asString }

    fun isMember(group: JsonObject, username: String): Boolean =
        group.get("owner")?.asString == username ||
            group.getAsJsonArray("users")?.any { it.asString == username } == true ||
            group.getAsJsonArray("admins")?.any { it.asString == username } == true

    fun groupJson(id: String): JsonObject? = groups[id]?.deepCopy()?.apply {
        remove("users"); remove("admins")
        addProperty("access", get("access")?.asString ?: "org")
        // In this stub, every group is reported as invitation-only, whatever the stored group
        // says; the real portal reports each group's own setting.
        addProperty("isInvitationOnly", true)
    }

    fun groupUsers(id: String): JsonObject? = groups[id]?.let { g ->
        JsonObject().apply {
            addProperty("owner", g.get("owner").asString)
            add("admins", g.getAsJsonArray("admins")?.deepCopy() ?: JsonArray())
            add("users", g.getAsJsonArray("users")?.deepCopy() ?: JsonArray())
        }
    }

    /** Whether `username` (null = anonymous) may see the item. */
    fun canSee(item: JsonObject, username: String?): Boolean {
        val access = item.get("access")?.asString ?: "shared"
        if (access == "public") return true
        if (username == null) return false
        if (access == "org") return true
        if (item.get("owner").asString == username) return true
        return item.getAsJsonArray("groups")?.any { g -> groups[g.asString]?.let { isMember(it, username) } == true } == true
    }

    fun canSeeGroup(group: JsonObject, username: String?): Boolean {
        val access = group.get("access")?.asString ?: "org"
        return access == "public" || (username != null && (access == "org" || isMember(group, username)))
    }

    /** The item JSON as the portal shows it; the size is that of its data. */
    fun itemJson(id: String): JsonObject? = items[id]?.deepCopy()?.apply {
        remove("data"); remove("file"); remove("groups"); remove("related")
        addProperty("size", dataBytes(id)?.size ?: 0)
        if (!has("name")) items.getValue(id).get("file")?.asString?.let { addProperty("name", File(it).name) }
        addProperty("access", get("access")?.asString ?: "shared")
        addProperty("orgId", portal.getAsJsonObject("self").get("id").asString)
    }

    /** The item's data: its JSON, or the bytes of its file. */
    fun dataBytes(id: String): ByteArray? {
        val item = items[id] ?: return null
        item.get("data")?.let { return it.toString().toByteArray() }
        item.get("file")?.asString?.let { return file(it)?.readBytes() }
        return null
    }

    fun dataContentType(id: String): String {
        val item = items[id] ?: return "application/octet-stream"
        if (item.has("data")) return "application/json"
        return contentType(item.get("file")?.asString ?: "")
    }

    fun file(name: String): File? = File(filesDir, name).takeIf { it.isFile && it.canonicalPath.startsWith(filesDir.canonicalPath) }

    /** Items matching a portal search query such as `type:"Mission" AND tags:"x"` (OR of AND terms). */
    fun searchItems(q: String?, username: String?): List<JsonObject> =
        items.values.filter { canSee(it, username) && Query(q).matches { field, value -> itemField(it, field, value) } }
            .mapNotNull { itemJson(it.get("id").asString) }

    fun searchGroups(q: String?, username: String?): List<JsonObject> =
        groups.values.filter { canSeeGroup(it, username) && Query(q).matches { field, value -> groupField(it, field, value) } }
            .mapNotNull { groupJson(it.get("id").asString) }

    private fun itemField(item: JsonObject, field: String, value: String): Boolean = when (field) {
        "id" -> item.get("id").asString == value
        "owner" -> item.get("owner").asString == value
        "type" -> item.get("type").asString.equals(value, true)
        "typekeywords" -> item.getAsJsonArray("typeKeywords")?.any { it.asString.equals(value, true) } == true
        "tags" -> item.getAsJsonArray("tags")?.any { it.asString.equals(value, true) } == true
        "title" -> item.get("title").asString.contains(value, true)
        "group" -> item.getAsJsonArray("groups")?.any { it.asString == value } == true
        "orgid" -> portal.getAsJsonObject("self").get("id").asString == value
        "ownerfolder" -> item.get("ownerFolder")?.asString == value
        "" -> listOf("title", "tags", "type", "snippet", "description").any { k -> textOf(item.get(k)).contains(value, true) }
        else -> textOf(item.get(field)).equals(value, true)
    }

    private fun groupField(group: JsonObject, field: String, value: String): Boolean = when (field) {
        "id" -> group.get("id").asString == value
        "owner" -> group.get("owner").asString == value
        "tags" -> group.getAsJsonArray("tags")?.any { it.asString.equals(value, true) } == true
        "title" -> group.get("title").asString.contains(value, true)
        "orgid" -> portal.getAsJsonObject("self").get("id").asString == value
        "" -> listOf("title", "tags", "description", "snippet").any { k -> textOf(group.get(k)).contains(value, true) }
        else -> textOf(group.get(field)).equals(value, true)
    }

    private fun textOf(e: JsonElement?): String = when {
        e == null || e.isJsonNull -> ""
        e.isJsonArray -> e.asJsonArray.joinToString(" ") { textOf(it) }
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }

    /** A portal search query: terms `field:value` or `value`, joined by AND (or blanks) and OR. */
    private class Query(q: String?) {
        private val alternatives: List<List<Pair<String, String>>>

        init {
            val text = (q ?: "").replace("(", " ").replace(")", " ").trim()
            alternatives = if (text.isEmpty()) listOf(emptyList()) else text.split(Regex("\\s+OR\\s+")).map { part ->
                TERM.findAll(part.replace(Regex("\\s+AND\\s+"), " ")).map { m ->
                    val field = m.groupValues[1].lowercase()
                    val value = m.groupValues[2].ifEmpty { m.groupValues[3] }
                    field to value
                }.toList()
            }
        }

        fun matches(test: (String, String) -> Boolean): Boolean =
            alternatives.any { terms -> terms.all { (field, value) -> value == "*" || test(field, value) } }

        companion object {
            private val TERM = Regex("(?:([A-Za-z]+):)?(?:\"([^\"]*)\"|([^\\s\"]+))")
        }
    }

    companion object {
        fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "pdf" -> "application/pdf"
            "csv" -> "text/csv"
            "txt" -> "text/plain"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
    }
}
