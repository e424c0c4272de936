/*
 * Emits one TransferResult.Error for a failure, pairing its localized message with the throwable
 * wrapped in an Exception.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.responder.tennineone.architecture.network.arcgis.entity.TransferResult
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<TransferResult<String>>.emitPortalItemThumbnailError(e: Throwable) {
    // A null message becomes an empty string.
    emit(TransferResult.Error(e.localizedMessage ?: "", Exception(e)))
}
