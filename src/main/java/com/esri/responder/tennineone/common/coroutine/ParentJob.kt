package com.esri.responder.tennineone.common.coroutine

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Owns the coroutines of one component. cancel() stops every coroutine started through it so far,
 * and the ParentJob stays usable for new ones.
 */
interface ParentJob {
    fun scope(context: CoroutineContext): CoroutineScope
    fun child(): Job
    fun cancel(cause: CancellationException? = null)
}

fun ParentJob(): ParentJob = ParentJobImpl()

class ParentJobImpl : ParentJob {
    private val root = SupervisorJob()

    // A failing coroutine ends only its own child job, not its siblings.
    override fun child(): Job = SupervisorJob(root)

    override fun scope(context: CoroutineContext): CoroutineScope = CoroutineScope(context + child())

    override fun cancel(cause: CancellationException?) {
        root.cancelChildren(cause)
    }
}
