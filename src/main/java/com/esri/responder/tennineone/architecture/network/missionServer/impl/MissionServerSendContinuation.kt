@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.esri.responder.tennineone.architecture.network.missionServer.impl

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds emit's state across a suspension. Resuming re-enters owner.emit with this same object.
 */
internal class MissionServerSendContinuation(
    private val owner: MissionServerSendEmitter,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    // Locals of emit kept across suspension points
    var spilled0: Any? = null
    var spilled1: Any? = null
    var spilled2: Any? = null
    var label: Int = 0

    var result: Any? = null
        private set

    override fun invokeSuspend(result: Any?): Any? {
        // Stored before re-entering emit so the resumed call can read it.
        this.result = result
        // Sign bit tells emit that it is resuming with this continuation
        label = label or Int.MIN_VALUE

        return owner.emit(null, this)
    }
}
