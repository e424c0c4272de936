/*
 * Suspend extensions that read and write reports in an ArcGIS feature service through a
 * ServiceFeatureTable built from the layer's featureServiceUrl. Each call makes its own table,
 * sets MANUAL_CACHE so the table holds only what is explicitly populated or added, and loads it.
 * Writes keep a fixed order: attach files to the feature, add or update it in the local table,
 * then applyEditsAsync to push it and read back FeatureEditResults. Other calls inspect the
 * layer's renderer for symbols and unique values, or fetch attachments. queryFeatures and
 * updateFeature rethrow failures wrapped with the function name, while the unique-value and
 * attachment readers return null or empty instead.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.data.ArcGISFeature
import com.esri.arcgisruntime.data.Attachment
import com.esri.arcgisruntime.data.Feature
import com.esri.arcgisruntime.data.FeatureEditResult
import com.esri.arcgisruntime.data.QueryParameters
import com.esri.arcgisruntime.data.ServiceFeatureTable
import com.esri.arcgisruntime.layers.FeatureLayer
import com.esri.arcgisruntime.symbology.SimpleRenderer
import com.esri.arcgisruntime.symbology.Symbol
import com.esri.arcgisruntime.symbology.UniqueValueRenderer
import com.esri.responder.tennineone.architecture.database.entity.arcgis.FeatureLayerInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.addCallback
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.load
import com.esri.responder.tennineone.common.util.onDone
import com.esri.responder.tennineone.common.util.toContentType
import com.esri.responder.tennineone.common.util.checkForUnknownHostException

import java.time.Instant

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.io.extension
import kotlin.io.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The where clause every report layer is queried with: all of its reports.
 */
const val responderReportQuery = "1=1"

/**
 * The table is returned along with the features so callers such as updateFeature can edit those
 * features in the same table and apply the edits. The default field filter "*" requests every
 * field.
 */
suspend fun FeatureLayerInfo.LayerInfo.queryFeatures(
    queryWhereClause: String,
    fieldFilter: Set<String> = mutableSetOf("*")
): Pair<ServiceFeatureTable, Set<Feature>> {
    val query = QueryParameters().apply { whereClause = queryWhereClause }
    val (serviceTable, features) = try {
        val serviceTable = ServiceFeatureTable(this.featureServiceUrl).await()
        serviceTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.MANUAL_CACHE
        // The true argument clears the table's cache before populating, so only this query's
        // results are held.
        serviceTable to serviceTable.populateFromServiceAsync(query, true, fieldFilter).await()
    } catch (e: Throwable) {
        // Any failure, whether loading or querying, is rethrown under this function's name, with
        // the cause passed through checkForUnknownHostException.
        throw Throwable("FeatureLayerInfo.LayerInfo.queryFeatures()", checkForUnknownHostException(e))
    }
    return Pair(serviceTable, features.toSet())
}

suspend fun FeatureLayerInfo.LayerInfo.createAndAddFeature(
    featureProperties: FeatureProperties
): Pair<Feature, FeatureEditResult> {
    // The load and attachment APIs report through callbacks, so a continuation bridges them to the
    // suspend result. It must be resumed exactly once, on success or on the first error.
    return suspendCoroutine { cont ->
        ServiceFeatureTable(this.featureServiceUrl).onDone { serviceTable ->
            serviceTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.MANUAL_CACHE
            // The outer onDone configures the table, and this inner one runs the creation on the
            // loaded table. Each block runs only after the following loadAsync call starts
            // loading.
            serviceTable.onDone { loadedServiceTable ->
                try {
                    val feature = loadedServiceTable.createFeature(featureProperties.attributes, featureProperties.geometry)
                    if (featureProperties.attachmentPaths.isNotEmpty()) {
                        val pathSize = featureProperties.attachmentPaths.size
                        // The count tracks attachment successes. For example, with three paths,
                        // the third success callback triggers addFeature.
                        var count = 0
                        // This guards against a second failing attachment resuming the
                        // continuation again.
                        var failed = false
                        for(path in featureProperties.attachmentPaths) {
                            val file = File(path)
                            val contentType = FileType.getTypeFromFileExtension(file.extension).toContentType()
                            val timestamp = Instant.now().toEpochMilli()
                            (feature as ArcGISFeature).addAttachmentAsync(file.readBytes(), contentType, "${timestamp}_${file.name}").addCallback({
                                count++
                                // The feature is added once every attachment has been attached
                                if (count == pathSize) {
                                    // Attachment callbacks are not coroutines, so the suspend
                                    // addFeature is launched in a new scope on the NETWORK
                                    // dispatcher.
                                    CoroutineScope(CoroutineDispatchers.NETWORK + Job()).launch {
                                        try {
                                            cont.resume(loadedServiceTable.addFeature(feature))
                                        } catch (e: Exception) {
                                            cont.resumeWithException(e)
                                        }
                                    }
                                }
                            }, { if (!failed) { failed = true; cont.resumeWithException(it) } }, Throwable("Could not sync attachment locally to feature"))
                        }
                    } else {
                        CoroutineScope(CoroutineDispatchers.NETWORK + Job()).launch {
                            try {
                                cont.resume(loadedServiceTable.addFeature(feature))
                            } catch (e: Exception) {
                                cont.resumeWithException(e)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures in createFeature or in reading a file before any callback arrives
                    // end the call here.
                    cont.resumeWithException(e)
                }
            }.loadAsync()
        }.loadAsync()
    }
}

/**
 * Items are turned into features chunk by chunk, and every attachment is awaited before the next
 * item. All features go into one map that is sent in a single addFeatures call. For example, with
 * 1200 items and a batchSize of 500, the chunks are 500, 500 and 200. An item equal to an earlier
 * one replaces its map entry.
 */
suspend fun FeatureLayerInfo.LayerInfo.createAndAddFeatures(
    items: Collection<FeatureProperties>,
    batchSize: Int = 500
): Map<String, Pair<Feature, FeatureEditResult>> {
    val serviceFeatureTable = ServiceFeatureTable(this.featureServiceUrl)
    serviceFeatureTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.MANUAL_CACHE
    return serviceFeatureTable.load().let { loadedSfTable ->
        val requestMap = LinkedHashMap<FeatureProperties, Feature>()
        items.chunked(batchSize).forEach { chunk ->
            chunk.map { featureProperties ->
                val feature = loadedSfTable.createFeature(featureProperties.attributes, featureProperties.geometry)
                if (featureProperties.attachmentPaths.isNotEmpty()) {
                    // One timestamp per item, so all of an item's attachment names share the same
                    // prefix.
                    val timestamp = Instant.now().toEpochMilli()
                    for (path in featureProperties.attachmentPaths) {
                        val file = File(path)
                        (feature as ArcGISFeature).addAttachmentAsync(
                            file.readBytes(),
                            FileType.getTypeFromFileExtension(file.extension).toContentType(),
                            "${timestamp}_${file.name}"
                        ).await()
                    }
                }
                requestMap[featureProperties] = feature
            }.toSet()
        }
        loadedSfTable.addFeatures(requestMap)
    }
}

/**
 * The feature is added locally and then all pending edits are applied. The first edit result is
 * taken as this feature's result, which holds while the fresh table has no other pending edits.
 */
suspend fun ServiceFeatureTable.addFeature(feature: Feature): Pair<Feature, FeatureEditResult> {
    return this
        .addFeatureAsync(feature).addCallback()
        .let { _ ->
            applyEditsAsync().addCallback().let{ Pair(feature, it.first()) }
        }
}

/**
 * Returns results keyed by each item's sourceId. If two items share a sourceId, the later one wins
 * in associate.
 */
suspend fun ServiceFeatureTable.addFeatures(requestMap: Map<FeatureProperties, Feature>): Map<String, Pair<Feature, FeatureEditResult>> {
    val features = requestMap.values
    addFeaturesAsync(features).addCallback()
    val applyEditsResults = applyEditsAsync().addCallback()
    // Each added feature is matched to its edit result by the object id read back from the refreshed feature
    return features.associate { feature ->
        requestMap.entries.first { it.value == feature }.key.let { featureProperties ->
            feature.refresh()
            // After refresh, the id field must hold a number. first throws NoSuchElementException
            // if no edit result carries that object id.
            val objectId = feature.attributes.getExpectedValue<Number>(featureProperties.featureIdField).toLong()
            featureProperties.sourceId to (feature to applyEditsResults.first { it.objectId == objectId })
        }
    }
}

suspend fun FeatureLayerInfo.LayerInfo.updateFeature(
    featureProperties: FeatureProperties
): Pair<Feature, FeatureEditResult> {
    val (feature, editResults) = try {
        // Single quotes are doubled so the value stays one SQL string literal. For example, O'Neil
        // becomes O''Neil.
        val featureIdValue = featureProperties.featureIdValue.toString().replace("'", "''")
        val whereClause = "${featureProperties.featureIdField.key} = '$featureIdValue'"
        val (serviceTable, features) = queryFeatures(whereClause)
        val attrFieldNames = serviceTable.editableAttributeFields.map { it.name }
        // first throws if no feature matches. That error is wrapped by the catch below.
        val feature = features.first()
        // Only attributes the service marks editable are copied, and all others are silently
        // skipped.
        featureProperties.attributes.entries.forEach { if(it.key in attrFieldNames) feature.attributes[it.key] = it.value  }
        feature.geometry = featureProperties.geometry
        for (path in featureProperties.attachmentPaths) {
            val file = File(path)
            val contentType = FileType.getTypeFromFileExtension(file.extension).toContentType()
            // Here the name prefix is Instant's ISO text form rather than the epoch milliseconds
            // used when creating features.
            val timestamp = Instant.now()
            (feature as ArcGISFeature).addAttachmentAsync(file.readBytes(), contentType, "${timestamp}_${file.name}").await()
        }
        serviceTable.updateFeatureAsync(feature).await()
        feature to serviceTable.applyEditsAsync().await()
    } catch (e: Throwable) {
        throw Throwable("FeatureLayerInfo.LayerInfo.updateFeature()", checkForUnknownHostException(e))
    }
    // Only the first edit result is returned, which is the one for this feature in a table holding
    // a single edit.
    return Pair(feature, editResults.first())
}

/**
 * Returns the renderer's first field name together with every unique value rendered as a string
 * and deduplicated. The result is null if the renderer is not a UniqueValueRenderer, has no field
 * names, or if anything throws.
 */
suspend fun FeatureLayerInfo.LayerInfo.getUniqueValueFieldNameValuePair(): Pair<String, Set<String>>? {
    var ret: Pair<String, Set<String>>? = null
    val serviceFeatureTable = ServiceFeatureTable(this.featureServiceUrl)
    try {
        serviceFeatureTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.MANUAL_CACHE
        serviceFeatureTable.load().let { loadedSfTable ->
            FeatureLayer(loadedSfTable).renderer.let { renderer ->
                if (renderer is UniqueValueRenderer) {
                    // Values are flattened across all unique-value entries, so entries with values
                    // [1, 2] and [2] give {"1", "2"}.
                    renderer.fieldNames.firstOrNull()?.let { uniqueValueFieldName ->
                        mutableListOf<String>().let { uniqueValues ->
                            renderer.uniqueValues.forEach { uv ->
                                uv.values.forEach { v ->
                                    uniqueValues.add(v.toString())
                                }
                            }; ret = Pair(uniqueValueFieldName, uniqueValues.toSet())
                        }
                    }
                }
            }
        }
    } catch (e: Throwable) {
        // Any failure leaves the result null
    }
    return ret
}

/**
 * @return The symbol the layer's renderer uses for [symbolFieldValue].
 */
suspend fun FeatureLayerInfo.LayerInfo.getSymbol(symbolFieldValue: Any?): Symbol {
    val serviceFeatureTable = ServiceFeatureTable(this.featureServiceUrl)
    serviceFeatureTable.featureRequestMode = ServiceFeatureTable.FeatureRequestMode.MANUAL_CACHE
    return serviceFeatureTable.load().let { loadedSfTable ->
        return FeatureLayer(loadedSfTable).renderer.let { renderer ->
            when (renderer) {
                is SimpleRenderer -> renderer.symbol
                is UniqueValueRenderer -> {
                    // A missing value always maps to the renderer's default symbol.
                    if (symbolFieldValue == null) {
                        renderer.defaultSymbol
                    } else {
                        renderer
                            .uniqueValues
                            .firstOrNull {
                                // contains compares with equals, so the value's type must match.
                                // An Int 1 does not match a stored String "1", and that case falls
                                // back to the default symbol.
                                it.values.contains(symbolFieldValue)
                            }
                            ?.symbol ?: renderer.defaultSymbol
                    }
                }
                else -> throw UnsupportedOperationException("Renderer not supported $renderer")
            }
        }
    }
}

/**
 * Attachments are fetched one feature at a time, in sequence.
 */
suspend fun Set<Feature>.getArcGISAttachments(): Map<Feature, Set<Attachment>> {
    return if(isEmpty()) mapOf()
    else map { it to it.getArcGISAttachments()}.toMap()
}

suspend fun Feature.getArcGISAttachments(): Set<Attachment> {
    // Features that are not ArcGISFeature fail the cast, and that error, like a fetch failure,
    // yields an empty set.
    return try {
        (this as ArcGISFeature).fetchAttachmentsAsync().await().toSet()
    } catch (e: Exception) {
        setOf()
    }
}
