/*
 * Builds a placeholder MVI model for one screen, whose view state holds that screen and a set of
 * titled actions built once at construction. Actions from the view arrive as a flow and are
 * collected on the UI dispatcher, while the upstream runs on the MVI dispatcher. Each
 * PerformAction runs the lambda carried by its PlaceHolderAction. As written, every screen gets
 * exactly one default action that shows a short toast.
 */
package com.esri.responder.tennineone.screen.placeHolder

import android.widget.Toast
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.dependencyInjection.context
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PlaceholderModel(
    screen: Screen,
) :
    MviModel<PlaceholderModel.ViewState, PlaceholderIntent.Action> {

    /**
     * observeActions launches its collection under a child of this job, so cancelling parentJob
     * stops that collection.
     */
    override var parentJob = ParentJob()

    /**
     * Built once from the constructor's screen and never reassigned in this class, so the stream
     * starts with, and keeps, this state unless another writer sets viewStateStream.
     */
    private var viewState = ViewState(screen, generatePlaceHolderActions(screen))
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<PlaceholderIntent.Action>) {
        // flowOn moves only the upstream to the MVI dispatcher; onEach runs in the launch scope on
        // the UI dispatcher, so handleAction and any toast it shows run there. Each call starts a
        // separate collector.
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach { action -> this.handleAction(action) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    private fun handleAction(action: PlaceholderIntent.Action) {
        when (action) {
            is PlaceholderIntent.Action.PerformAction -> {
                // Invokes the stored lambda directly; for the default action this shows the toast.
                action.action.action()
            }
            //when implementing a new action be sure to make the function below generate all compatible actions
        }
    }

    private fun generatePlaceHolderActions(screen: Screen): Set<PlaceHolderAction> {
        val actionSet = mutableSetOf<PlaceHolderAction>()
        // Added first, so a later action with the same title is dropped, because the set compares
        // actions by title only.
        actionSet.add(createDefaultPlaceHolderAction(screen))

        // Every branch is empty, so the returned set holds only the default action for every
        // screen.
        when (screen) {
            Screen.SPLASH -> {}
            Screen.SETTINGS_ABOUT -> {}
            Screen.SETTINGS_QR_CODE -> {}
            Screen.SETTINGS_OVERVIEW -> {}
            Screen.PORTAL_LOGIN -> {}
            Screen.MISSION_LIST -> {}
            Screen.MEMBER_DETAILS -> {}
            Screen.TEAMS_AND_MEMBERS_SELECT -> {}
            Screen.MISSION_OVERVIEW -> {}
            Screen.MISSION_MEMBERS_AND_TEAMS -> {}
            Screen.MISSION_DETAILS -> {}
            Screen.MISSION_MATERIALS -> {}
            Screen.CHAT_CONVERSATION -> {}
            Screen.MISSION_MESSAGES -> {}
            Screen.CREATE_GEOMESSAGE -> {}
            Screen.MISSION_MAP_AREAS -> {}
            Screen.MISSION_MAP -> {}
            Screen.TASK_LIST -> {}
            Screen.TASK_DETAILS -> {}
            Screen.REPORT_FORM_LIST -> {}
            Screen.DROP_POINT -> {}
            else -> {}
        }

        return actionSet
    }

    /**
     * The title is the screen label plus " Action"; for example, a label of "Map" gives "Map
     * Action".
     */
    private fun createDefaultPlaceHolderAction(screen: Screen) = PlaceHolderAction(
        "${screen.label} Action",
        action = {
            Toast.makeText(context, "Action!", Toast.LENGTH_SHORT)
                .show()
        }
    )

    /**
     * Gives a title such as "Show Map Screen" for MISSION_MAP, and running it calls
     * navigateToPlaceHolder with that screen.
     */
    private fun createShowScreenPlaceHolderAction(screen: Screen) = PlaceHolderAction("Show ${getScreenName(screen)} Screen",
        action = {
            navigateToPlaceHolder(screen)
        })

    private fun getScreenName(screen: Screen): String {
        return when (screen) {
            Screen.SPLASH -> "Splash"
            Screen.SETTINGS_ABOUT -> "About"
            Screen.SETTINGS_QR_CODE -> "QR Code"
            Screen.SETTINGS_OVERVIEW -> "Settings"
            Screen.PORTAL_LOGIN -> "Enter Portal Url"
            Screen.MISSION_LIST -> "Mission List"
            Screen.MISSION_OVERVIEW -> "Mission Overview"
            Screen.MISSION_MEMBERS_AND_TEAMS -> "Mission Teams & Members"
            Screen.MISSION_DETAILS -> "Mission Details"
            Screen.MEMBER_DETAILS -> "Member Details"
            // Shares its name with MISSION_MEMBERS_AND_TEAMS, so titles built from these two
            // screens are equal and would collide in one set.
            Screen.TEAMS_AND_MEMBERS_SELECT -> "Mission Teams & Members"
            Screen.MISSION_MATERIALS -> "Mission Materials"
            Screen.CHAT_CONVERSATION -> "Chat"
            Screen.MISSION_MESSAGES -> "My Messages"
            Screen.MISSION_MAP -> "Map"
            Screen.CREATE_GEOMESSAGE -> "Create Geomessage"
            Screen.MISSION_MAP_AREAS -> "Map Areas"
            Screen.TASK_LIST -> "My Tasks"
            Screen.TASK_DETAILS -> "TODO: Get Task Name"
            Screen.REPORT_FORM_LIST -> "My Reports"
            Screen.DROP_POINT -> "Drop a Point"
            else -> "TODO: Screen name"
        }
    }


    data class ViewState(
        val screen: Screen,
        val actionsList: Set<PlaceHolderAction>
    ) : MviModel.ViewState

    data class PlaceHolderAction(
        val title: String,
        val action: () -> Unit
    ) {
        /**
         * Only the title counts, so two actions with different lambdas but the same title are
         * equal and a Set keeps whichever was added first.
         */
        override fun equals(other: Any?): Boolean {
            return other != null && other is PlaceHolderAction && other.title == this.title
        }

        /**
         * Hashes the title alone, which keeps hashCode consistent with equals.
         */
        override fun hashCode(): Int {
            return title.hashCode()
        }
    }
}
