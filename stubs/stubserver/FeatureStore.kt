/*
 * Part of the portal and mission server replacement (stubs/stubserver, not the real products):
 * the hosted feature services. Holds the layers read from data/services.json with their features
 * and attachments in memory, assigns OBJECTIDs and GlobalIDs, fills the editor-tracking fields,
 * and answers layer queries, edits and attachment calls.
 */
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/** One feature service (`<base>/server/rest/services/Hosted/<name>/FeatureServer`). */
class FeatureService(val name: String, val definition: JsonObject, val layers: List<Layer>) {

    fun layer(id: Int): Layer? = layers.firstOrNull { it.id == id }

    fun toJson(): JsonObject = definition.deepCopy().apply {
        remove("layers")
        // The version, capabilities and spatial reference are fixed here and overwrite whatever
        // the data file's definition holds, whereas a real feature service reports its own values
        // for each.
        addProperty("currentVersion", 11.0)
        addProperty("serviceDescription", definition.get("serviceDescription")?.asString ?: name)
        addProperty("capabilities", "Query,Create,Update,Delete,Editing")
        add("spatialReference", wgs84())
        add("layers", JsonArray().apply {
            layers.forEach { l ->
                add(JsonObject().apply {
                    addProperty("id", l.id)
                    addProperty("name", l.name)
                    addProperty("geometryType", l.geometryType)
                })
            }
        })
        add("tables", JsonArray())
    }
}

class Attachment(val id: Long, val name: String, val contentType: String, val bytes: ByteArray, val globalId: String)

class Feature(var attributes: JsonObject, var geometry: JsonObject?) {
    val attachments = mutableListOf<Attachment>()

    fun toJson(outFields: Set<String>?, returnGeometry: Boolean, oidField: String): JsonObject = JsonObject().apply {
        add("attributes", JsonObject().also { out ->
            attributes.entrySet().forEach { (k, v) ->
                if (outFields == null || k.lowercase() in outFields || k.equals(oidField, true)) out.add(k, v)
            }
        })
        if (returnGeometry && geometry != null) add("geometry", geometry!!.deepCopy())
    }
}

/** Thrown for a request the layer rejects; becomes an error result or error response. */
class EditException(val code: Int, message: String) : Exception(message)

/**
 * One layer. Its definition (fields, renderer...) comes from the data file; its features live
 * here. Optional settings in the definition:
 * - `upsertKeyField`: an add or update with a value already present in this field replaces that
 *   feature (presence, last known location);
 * - `connectionIdField`: filled with the mission-server connection id of the sender;
 * - `mirrorLayerId`: every stored feature is also upserted into this layer of the same service.
 */
class Layer(val serviceName: String, val definition: JsonObject) {
    val id: Int = definition.get("id").asInt
    val name: String = definition.get("name").asString
    val geometryType: String = definition.get("geometryType")?.asString ?: "esriGeometryPoint"
    val oidField: String = definition.get("objectIdField")?.asString ?: "OBJECTID"
    val globalIdField: String? = definition.get("globalIdField")?.asString
    val upsertKeyField: String? = definition.get("upsertKeyField")?.asString
    val connectionIdField: String? = definition.get("connectionIdField")?.asString
    val mirrorLayerId: Int? = definition.get("mirrorLayerId")?.asInt
    private val editFields: JsonObject? = definition.getAsJsonObject("editFieldsInfo")

    /** Declared fields: name → esri field type. */
    val fields: Map<String, String> = LinkedHashMap<String, String>().apply {
        definition.getAsJsonArray("fields")?.forEach {
            val f = it.asJsonObject
            put(f.get("name").asString, f.get("type").asString)
        }
        putIfAbsent(oidField, "esriFieldTypeOID")
    }

    private val features = LinkedHashMap<Long, Feature>()
    private val nextOid = AtomicLong(1)
    private val nextAttachmentId = AtomicLong(1)

    @Synchronized
    fun features(): List<Pair<Long, Feature>> = features.entries.map { it.key to it.value }

    @Synchronized
    fun get(oid: Long): Feature? = features[oid]

    fun toJson(): JsonObject = definition.deepCopy().apply {
        remove("features"); remove("upsertKeyField"); remove("connectionIdField"); remove("mirrorLayerId")
        // The layer's version, type and capabilities are fixed, and its spatial reference is
        // always WGS84 (wkid 4326), whatever the data file gives; a real layer reports its own.
        addProperty("currentVersion", 11.0)
        addProperty("type", "Feature Layer")
        addProperty("objectIdField", oidField)
        globalIdField?.let { addProperty("globalIdField", it) }
        addProperty("geometryType", geometryType)
        addProperty("hasAttachments", definition.get("hasAttachments")?.asBoolean ?: true)
        addProperty("capabilities", "Query,Create,Update,Delete,Editing")
        add("fields", fieldsJson())
        add("extent", extent())
        add("spatialReference", wgs84())
    }

    fun fieldsJson(): JsonArray = JsonArray().apply {
        val declared = definition.getAsJsonArray("fields")
        if (declared != null) declared.forEach { add(it.deepCopy()) }
        if (declared == null || declared.none { it.asJsonObject.get("name").asString == oidField }) {
            add(JsonObject().apply { addProperty("name", oidField); addProperty("type", "esriFieldTypeOID"); addProperty("alias", oidField) })
        }
    }

    @Synchronized
    private fun extent(): JsonObject {
        // The extent is computed on each call from features whose geometry has x and y, so line
        // and polygon features add nothing, and an empty layer reports -180..180 by -90..90; a
        // real layer reports the extent stored with it.
        val points = features.values.mapNotNull { f -> f.geometry?.let { g -> g.get("x")?.asDouble?.let { x -> x to (g.get("y")?.asDouble ?: 0.0) } } }
        return JsonObject().apply {
            addProperty("xmin", points.minOfOrNull { it.first } ?: -180.0)
            addProperty("ymin", points.minOfOrNull { it.second } ?: -90.0)
            addProperty("xmax", points.maxOfOrNull { it.first } ?: 180.0)
            addProperty("ymax", points.maxOfOrNull { it.second } ?: 90.0)
            add("spatialReference", wgs84())
        }
    }

    private fun fieldName(key: String): String? = fields.keys.firstOrNull { it.equals(key, ignoreCase = true) }

    /** Keeps the declared fields only, with values converted to the field's type. */
    private fun clean(attributes: JsonObject?): JsonObject = JsonObject().apply {
        attributes?.entrySet()?.forEach { (key, value) ->
            val name = fieldName(key) ?: return@forEach
            add(name, convert(fields.getValue(name), value))
        }
    }

    private fun convert(type: String, value: JsonElement?): JsonElement {
        if (value == null || value.isJsonNull) return JsonNull.INSTANCE
        if (!value.isJsonPrimitive) return JsonPrimitive(value.toString())
        val p = value.asJsonPrimitive
        return when (type) {
            "esriFieldTypeOID", "esriFieldTypeInteger", "esriFieldTypeSmallInteger", "esriFieldTypeDate" ->
                if (p.isNumber) JsonPrimitive(p.asDouble.toLong()) else p.asString.toDoubleOrNull()?.let { JsonPrimitive(it.toLong()) }
                    ?: throw EditException(400, "Value '${p.asString}' is not valid for a field of type $type")
            "esriFieldTypeDouble", "esriFieldTypeSingle" ->
                if (p.isNumber) JsonPrimitive(p.asDouble) else p.asString.toDoubleOrNull()?.let { JsonPrimitive(it) }
                    ?: throw EditException(400, "Value '${p.asString}' is not valid for a field of type $type")
            else -> JsonPrimitive(p.asString)
        }
    }

    private fun track(attributes: JsonObject, user: String?, adding: Boolean) {
        val fields = editFields ?: return
        val now = System.currentTimeMillis()
        if (adding) {
            fields.get("creationDateField")?.asString?.let { attributes.addProperty(it, now) }
            if (user != null) fields.get("creatorField")?.asString?.let { attributes.addProperty(it, user) }
        }
        fields.get("editDateField")?.asString?.let { attributes.addProperty(it, now) }
        if (user != null) fields.get("editorField")?.asString?.let { attributes.addProperty(it, user) }
    }

    private fun keyValue(attributes: JsonObject): String? =
        upsertKeyField?.let { key -> attributes.get(key)?.takeIf { !it.isJsonNull }?.asString }

    @Synchronized
    private fun findByKey(value: String): Long? =
        features.entries.firstOrNull { e -> e.value.attributes.get(upsertKeyField!!)?.takeIf { !it.isJsonNull }?.asString == value }?.key

    /** Loads a feature from the data file: its own OBJECTID if it has one, dates already resolved. */
    @Synchronized
    fun load(json: JsonObject) {
        val attributes = clean(json.getAsJsonObject("attributes"))
        fields.keys.forEach { if (!attributes.has(it)) attributes.add(it, JsonNull.INSTANCE) }
        val oid = attributes.get(oidField)?.takeIf { !it.isJsonNull }?.asLong ?: nextOid.get()
        attributes.addProperty(oidField, oid)
        if (globalIdField != null && attributes.get(globalIdField).let { it == null || it.isJsonNull }) {
            attributes.addProperty(globalIdField, newGlobalId())
        }
        val feature = Feature(attributes, json.getAsJsonObject("geometry"))
        features[oid] = feature
        nextOid.set(maxOf(nextOid.get(), oid + 1))
        json.getAsJsonArray("attachments")?.forEach { a ->
            val o = a.asJsonObject
            val bytes = (o.get("text")?.asString ?: "").toByteArray()
            val id = nextAttachmentId.getAndIncrement()
            feature.attachments.add(Attachment(id, o.get("name").asString, o.get("contentType")?.asString ?: "text/plain", bytes, newGlobalId()))
        }
    }

    /** Adds a feature (or replaces the one with the same upsert key). Returns its OBJECTID. */
    @Synchronized
    fun add(json: JsonObject, user: String?, connectionId: String? = null): Long {
        val attributes = clean(json.getAsJsonObject("attributes"))
        attributes.remove(oidField)
        connectionIdField?.let { if (connectionId != null) attributes.addProperty(it, connectionId) }
        val existing = keyValue(attributes)?.let { findByKey(it) }
        if (existing != null) return update(JsonObject().apply {
            add("attributes", attributes.deepCopy().apply { addProperty(oidField, existing) })
            json.get("geometry")?.let { add("geometry", it) }
        }, user, connectionId)
        val oid = nextOid.getAndIncrement()
        fields.keys.forEach { if (!attributes.has(it)) attributes.add(it, JsonNull.INSTANCE) }
        attributes.addProperty(oidField, oid)
        if (globalIdField != null) attributes.addProperty(globalIdField, newGlobalId())
        track(attributes, user, adding = true)
        features[oid] = Feature(attributes, json.get("geometry")?.takeIf { it.isJsonObject }?.asJsonObject)
        return oid
    }

    /** Updates the feature named by its OBJECTID (or by its upsert key); unknown ones fail. */
    @Synchronized
    fun update(json: JsonObject, user: String?, connectionId: String? = null): Long {
        val attributes = clean(json.getAsJsonObject("attributes"))
        connectionIdField?.let { if (connectionId != null) attributes.addProperty(it, connectionId) }
        val oid = attributes.get(oidField)?.takeIf { !it.isJsonNull }?.asLong
            ?: keyValue(attributes)?.let { findByKey(it) }
        if (oid == null) {
            if (upsertKeyField != null && keyValue(attributes) != null) return add(json, user, connectionId)
            throw EditException(400, "Update needs the $oidField attribute")
        }
        val feature = features[oid] ?: throw EditException(404, "Feature $oid not found in layer $name")
        attributes.remove(oidField)
        globalIdField?.let { attributes.remove(it) }
        if (editFields != null) listOf("creatorField", "creationDateField").forEach { k -> editFields.get(k)?.asString?.let { attributes.remove(it) } }
        attributes.entrySet().forEach { (k, v) -> feature.attributes.add(k, v) }
        track(feature.attributes, user, adding = false)
        json.get("geometry")?.takeIf { it.isJsonObject }?.let { feature.geometry = it.asJsonObject }
        return oid
    }

    @Synchronized
    fun delete(oid: Long) {
        features.remove(oid) ?: throw EditException(404, "Feature $oid not found in layer $name")
    }

    fun globalId(oid: Long): String? = globalIdField?.let { get(oid)?.attributes?.get(it)?.takeIf { v -> !v.isJsonNull }?.asString }

    /** Runs a query; `params` are the REST parameters (where, objectIds, outFields, ...). */
    @Synchronized
    fun query(params: Map<String, String>): JsonObject {
        // Only where, objectIds, outFields, returnGeometry, orderByFields, returnCountOnly,
        // returnIdsOnly, resultOffset and resultRecordCount are read. Spatial filters (geometry,
        // spatialRel), outSR and statistics requests are ignored, where a real layer query would
        // apply them.
        val where = Where.parse(params["where"]?.takeIf { it.isNotBlank() } ?: "1=1")
        val ids = params["objectIds"]?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim().toLong() }?.toSet()
        val outFields = params["outFields"]?.takeIf { it.isNotBlank() && it.trim() != "*" }
            ?.split(",")?.map { it.trim().lowercase() }?.toSet()
        val returnGeometry = params["returnGeometry"]?.toBoolean() ?: true
        var matched = features().filter { (oid, f) ->
            (ids == null || oid in ids) && where.matches(fields.keys.associateWith { k -> value(f.attributes.get(k)) })
        }
        params["orderByFields"]?.takeIf { it.isNotBlank() }?.split(",")?.reversed()?.forEach { spec ->
            val parts = spec.trim().split(Regex("\\s+"))
            val field = fieldName(parts[0]) ?: throw IllegalArgumentException("Invalid field: ${parts[0]}")
            val comparator = Comparator<Pair<Long, Feature>> { a, b -> sortCompare(a.second.attributes.get(field), b.second.attributes.get(field)) }
            matched = matched.sortedWith(if (parts.getOrNull(1).equals("desc", true)) comparator.reversed() else comparator)
        }
        if (params["returnCountOnly"].toBoolean()) return JsonObject().apply { addProperty("count", matched.size) }
        if (params["returnIdsOnly"].toBoolean()) return JsonObject().apply {
            addProperty("objectIdFieldName", oidField)
            add("objectIds", JsonArray().apply { matched.forEach { add(it.first) } })
        }
        val offset = params["resultOffset"]?.toIntOrNull() ?: 0
        // Nothing caps the page size: without resultRecordCount, every match comes back in one
        // response and exceededTransferLimit stays false. A real service cuts pages at its
        // maxRecordCount and then sets the flag.
        val count = params["resultRecordCount"]?.toIntOrNull() ?: Int.MAX_VALUE
        val page = matched.drop(offset).take(count)
        return JsonObject().apply {
            addProperty("objectIdFieldName", oidField)
            globalIdField?.let { addProperty("globalIdFieldName", it) }
            addProperty("geometryType", geometryType)
            add("spatialReference", wgs84())
            add("fields", fieldsJson())
            add("features", JsonArray().apply { page.forEach { add(it.second.toJson(outFields, returnGeometry, oidField)) } })
            addProperty("exceededTransferLimit", offset + page.size < matched.size)
        }
    }

    @Synchronized
    fun addAttachment(oid: Long, name: String, contentType: String, bytes: ByteArray): Attachment {
        val feature = features[oid] ?: throw EditException(404, "Feature $oid not found in layer $name")
        val attachment = Attachment(nextAttachmentId.getAndIncrement(), name, contentType, bytes, newGlobalId())
        feature.attachments.add(attachment)
        return attachment
    }

    @Synchronized
    fun attachments(oid: Long): List<Attachment> =
        (features[oid] ?: throw EditException(404, "Feature $oid not found in layer $name")).attachments.toList()

    @Synchronized
    fun deleteAttachment(oid: Long, attachmentId: Long) {
        val feature = features[oid] ?: throw EditException(404, "Feature $oid not found in layer $name")
        if (!feature.attachments.removeIf { it.id == attachmentId }) throw EditException(404, "Attachment $attachmentId not found")
    }

    fun attachmentInfo(oid: Long, a: Attachment): JsonObject = JsonObject().apply {
        addProperty("id", a.id)
        addProperty("globalId", a.globalId)
        addProperty("parentObjectId", oid)
        globalId(oid)?.let { addProperty("parentGlobalId", it) }
        addProperty("name", a.name)
        addProperty("contentType", a.contentType)
        addProperty("size", a.bytes.size)
        addProperty("keywords", "")
    }

    companion object {
        fun value(e: JsonElement?): Any? = when {
            e == null || e.isJsonNull -> null
            e.isJsonPrimitive && e.asJsonPrimitive.isNumber -> e.asDouble
            e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> e.asBoolean
            else -> e.asString
        }

        /** Nulls first, numbers by value, anything else as text. */
        private fun sortCompare(a: JsonElement?, b: JsonElement?): Int {
            val x = value(a)
            val y = value(b)
            return when {
                x == null || y == null -> (if (x == null) 0 else 1) - (if (y == null) 0 else 1)
                x is Double && y is Double -> x.compareTo(y)
                else -> x.toString().compareTo(y.toString())
            }
        }
    }
}

fun newGlobalId(): String = "{${UUID.randomUUID().toString().uppercase()}}"

fun wgs84(): JsonObject = JsonObject().apply { addProperty("wkid", 4326); addProperty("latestWkid", 4326) }

/** All feature services, found by the `.../rest/services/<folder>/<name>/FeatureServer[/<layer>]` part of a URL. */
class FeatureStore(val services: Map<String, FeatureService>) {

    fun service(key: String): FeatureService? = services[key.lowercase()]

    /** The layer a full layer URL names (as carried in mission-server messages). */
    fun layerByUrl(url: String): Pair<FeatureService, Layer>? {
        val m = LAYER_URL.find(url) ?: return null
        val service = service(m.groupValues[1]) ?: return null
        val layer = service.layer(m.groupValues[2].toInt()) ?: return null
        return service to layer
    }

    fun mirror(service: FeatureService, layer: Layer, oid: Long) {
        val target = layer.mirrorLayerId?.let { service.layer(it) } ?: return
        val copy = synchronized(layer) {
            val feature = layer.get(oid) ?: return
            JsonObject().apply {
                add("attributes", feature.attributes.deepCopy().apply { remove(layer.oidField); layer.globalIdField?.let { remove(it) } })
                feature.geometry?.let { add("geometry", it.deepCopy()) }
            }
        }
        target.add(copy, null)
    }

    companion object {
        private val LAYER_URL = Regex("/rest/services/(.+?/FeatureServer)/(\\d+)", RegexOption.IGNORE_CASE)
    }
}
