package com.esri.responder.tennineone.common.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the app runs its work on: UI and MAIN are the Android main thread, MVI and
 * COMPUTATION the shared background pool, IO and NETWORK the blocking-I/O pool.
 */
object CoroutineDispatchers {
    val UI: CoroutineDispatcher get() = Dispatchers.Main
    val MAIN: CoroutineDispatcher get() = Dispatchers.Main
    val MVI: CoroutineDispatcher get() = Dispatchers.Default
    val COMPUTATION: CoroutineDispatcher get() = Dispatchers.Default
    val IO: CoroutineDispatcher get() = Dispatchers.IO
    val NETWORK: CoroutineDispatcher get() = Dispatchers.IO
}
