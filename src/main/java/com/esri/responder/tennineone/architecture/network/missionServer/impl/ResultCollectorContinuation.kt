/*
 * Holds the saved state of a suspended ResultCollector.emit call and re-enters emit when the
 * coroutine resumes; the suppressions allow extending the internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResultCollectorContinuation(private val collector: ResultCollector, continuation: Continuation<Any?>?) :
    ContinuationImpl(continuation) {
    /**
     * Values kept across a suspension point, read back by emit on resume.
     */
    var spilled0: Any? = null
    var spilled1: Any? = null
    var spilled2: Any? = null
    var label = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Marks the call as a resumption so emit continues from its saved state.
        label = label or Int.MIN_VALUE
        return collector.emit(null, this)
    }
}
