/*
 * A no-argument callback that clears the shared completed flag, which SetGeomessageCompleted sets.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import kotlin.jvm.internal.Ref

internal class ResetGeomessageCompleted(
    private val showGeomessageCompleted: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        showGeomessageCompleted.element = false
    }

}
