/*
 * Opens the placeholder screen for a screen without its own view; the target travels as the
 * serializable Args.SCREEN argument, which PlaceholderView reads back.
 */
package com.esri.responder.tennineone.screen.placeHolder

import android.os.Bundle
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.common.util.putScreenArgsSerializable

/**
 * Shows the placeholder standing for the given screen.
 */
fun navigateToPlaceHolder(screen: Screen) {
    MainCoordinator.showDestination(Screen.PLACEHOLDER, Bundle().putScreenArgsSerializable(Screen.Args.SCREEN, screen))
}
