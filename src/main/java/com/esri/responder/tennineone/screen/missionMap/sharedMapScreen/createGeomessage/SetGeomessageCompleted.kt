/*
 * A callback that takes a Message, ignores its content, and only sets the shared completed flag to
 * true; ResetGeomessageCompleted clears it.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import kotlin.jvm.internal.Ref

internal class SetGeomessageCompleted(
    private val showGeomessageCompleted: Ref.BooleanRef
) : (Message) -> Unit {

    override fun invoke(message: Message) {
        showGeomessageCompleted.element = true
    }

}
