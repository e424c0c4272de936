package com.esri.responder.tennineone.architecture.network.arcgis.entity

/**
 * One step of an upload or download: its progress in percent, its result, or the error that ended it.
 */
sealed class TransferResult<out T> {
    data class Progress(val progress: Int) : TransferResult<Nothing>()
    data class Result<out T>(val result: T) : TransferResult<T>()
    data class Error(val message: String, val error: Exception?) : TransferResult<Nothing>()
}
