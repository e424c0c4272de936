/*
 * Suspending view extensions that pause 500 ms and then navigate. They pass the required bundle
 * found under the screen-args key of the view's arguments.
 */
package com.esri.responder.tennineone.screen.missionMap

import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.common.util.getRequiredScreenArgsBundle
import kotlinx.coroutines.delay

// Waits briefly before opening the screen with this view's screen arguments.
internal suspend fun MissionMapContainerView.showCreateGeomessageAfterDelay() {
    delay(500)
    MainCoordinator.showDestination(Screen.CREATE_GEOMESSAGE, getRequiredScreenArgsBundle(arguments, Screen.Args.SCREEN_ARGS))
}

/**
 * Works like the geomessage helper but opens sketch details. It must run in a coroutine, and
 * cancelling it during the delay skips navigation.
 */
internal suspend fun MissionMapContainerView.showSketchDetailsAfterDelay() {
    delay(500)
    MainCoordinator.showDestination(Screen.SKETCH_DETAILS, getRequiredScreenArgsBundle(arguments, Screen.Args.SCREEN_ARGS))
}
