/*
 * Click handler that runs sendAttachmentsJob, passing this handler, in a coroutine on the view's
 * parent-job IO scope.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import kotlinx.coroutines.launch

internal class SendAttachmentsButtonClick(
    internal val view: CreateGeomessageView
) : () -> Unit {
    /**
     * The let discards the launched Job, so invoke returns Unit as () -> Unit requires.
     */
    override fun invoke() = view.parentJob.scope(CoroutineDispatchers.IO).launch {
        sendAttachmentsJob(this@SendAttachmentsButtonClick)
    }.let { Unit }
}
