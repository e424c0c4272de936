package com.esri.responder.tennineone.common.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ticks every periodMillis, the first tick one period after the first collector arrives. All
 * collectors share the ticks, which run in the given scope while anyone collects.
 */
fun createFixedRateTimer(scope: CoroutineScope, periodMillis: Long): Flow<Unit> = flow {
    while (true) {
        delay(periodMillis)
        emit(Unit)
    }
}.shareIn(scope, SharingStarted.WhileSubscribed())

/**
 * Passes on the first value, then a value for which trigger(last passed, new) holds, and, whenever
 * maxTimeMillis pass without anything passed on, the latest value received.
 */
fun <T> Flow<T>.maxTimeOrValueTrigger(maxTimeMillis: Long, trigger: ((T, T) -> Boolean)? = null): Flow<T> =
    channelFlow {
        val lock = Mutex()
        var latest: Pair<T, Unit>? = null
        var lastSent: Pair<T, Unit>? = null
        var lastSentTime = System.currentTimeMillis()

        suspend fun sendValue(value: T) {
            lastSent = Pair(value, Unit)
            lastSentTime = System.currentTimeMillis()
            send(value)
        }

        launch {
            while (true) {
                val wait = lock.withLock { lastSentTime + maxTimeMillis - System.currentTimeMillis() }
                if (wait > 0) {
                    delay(wait)
                    continue
                }
                lock.withLock {
                    val value = latest
                    if (value != null && System.currentTimeMillis() - lastSentTime >= maxTimeMillis) {
                        sendValue(value.first)
                    }
                }
                delay(maxTimeMillis)
            }
        }

        collect { value ->
            lock.withLock {
                latest = Pair(value, Unit)
                val sent = lastSent
                if (sent == null || trigger?.invoke(sent.first, value) == true) {
                    sendValue(value)
                }
            }
        }
    }
