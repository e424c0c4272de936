package com.esri.responder.tennineone.common.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

fun createUICoroutineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineDispatchers.UI)

fun createComputationCoroutineScope(): CoroutineScope =
    CoroutineScope(SupervisorJob() + CoroutineDispatchers.COMPUTATION)

fun createNetworkCoroutineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineDispatchers.NETWORK)

/**
 * Emits without suspending the caller. A state flow takes the value at once, so successive calls
 * keep their order; other shared flows get it from a coroutine on the given context.
 */
fun <T> MutableSharedFlow<T>.emitWithContext(value: T, context: CoroutineContext) {
    if (this is MutableStateFlow<T>) {
        this.value = value
    } else {
        CoroutineScope(context).launch { emit(value) }
    }
}

@JvmName("emitWithContextTo")
fun <T> emitWithContext(flow: MutableSharedFlow<T>, value: T, context: CoroutineContext) =
    flow.emitWithContext(value, context)
