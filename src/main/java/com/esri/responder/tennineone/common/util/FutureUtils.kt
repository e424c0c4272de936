package com.esri.responder.tennineone.common.util

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.loadable.Loadable
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The outcome of a [ListenableFuture]: its result, or the exception it ended with.
 */
data class FutureResult<V>(val result: V?, val exception: Throwable?)

/**
 * Loads the receiver and suspends until it is done; throws its load error if it failed to load.
 */
suspend fun <T : Loadable> T.await(): T = suspendCoroutine { cont ->
    addDoneLoadingListener {
        if (loadStatus == LoadStatus.LOADED) cont.resume(this)
        else cont.resumeWithException(loadError ?: IllegalStateException("Failed to load"))
    }
    loadAsync()
}

suspend fun <T : Loadable> T.load(): T = await()

/**
 * Adds [onDoneLoading] as a done-loading listener; returns the receiver so that loadAsync() can follow.
 */
fun <T : Loadable> T.onDone(onDoneLoading: (T) -> Unit): T {
    addDoneLoadingListener { onDoneLoading(this) }
    return this
}

/**
 * Suspends until the future is done; returns its result or throws what it failed with. Cancelling
 * the caller cancels the future.
 */
suspend fun <V> ListenableFuture<V>.await(): V = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel(true) }
    addDoneListener {
        try {
            cont.resume(get())
        } catch (e: Throwable) {
            cont.resumeWithException(e.cause ?: e)
        }
    }
}

suspend fun <V> ListenableFuture<V>.suspendTry(): V = await()

suspend fun <V> ListenableFuture<V>.addCallback(): V = await()

/**
 * Calls [onSuccess] with the future's result, or [onError] with what it failed with ([nullError]
 * when it gave no result).
 */
fun <V> ListenableFuture<V>.addCallback(onSuccess: (V) -> Unit, onError: (Throwable) -> Unit, nullError: Throwable) {
    addDoneListener {
        val result = try {
            get()
        } catch (e: Throwable) {
            onError(e.cause ?: e)
            return@addDoneListener
        }
        if (result == null) onError(nullError) else onSuccess(result)
    }
}

fun <V> ListenableFuture<V>.onDone(onDone: (FutureResult<V>) -> Unit) {
    addDoneListener {
        val futureResult = try {
            FutureResult<V>(get(), null)
        } catch (e: Throwable) {
            FutureResult<V>(null, e.cause ?: e)
        }
        onDone(futureResult)
    }
}
