/*
 * Shows the map items picked together in one selection and opens the detail or chat screen for a
 * tapped row. createMviComponent rebuilds the selection from the fragment arguments, which hold
 * JSON sets of member, geomessage, task and report ids plus a JSON list of map elements. It then
 * gets the model and intent that Koin has registered under this screen's name, handing the model
 * the mission id and that selection. Row taps go into the intent as actions. render reads the
 * navigation values the model puts in the state and opens each destination through
 * MainCoordinator.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.getConversationKey
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage.StringSetToken
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElement
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.reflect.TypeToken
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Lists the items selected together on the map; a row opens that item's details.
 */
class MultiItemDetailsView : MviFragment<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Replaced on every render, so the title's item count follows the current state.
     */
    override var toolbarState: NavigationHostActivity.ToolbarState? = null

    /**
     * Null until the coordinator calls setSharedMapViews. onViewCreated adjusts the shared panel
     * only if this was set before the view was created.
     */
    private var sharedMapViews: SharedMapViews? = null

    /**
     * Created with the fragment, so it outlives each view. Its callbacks only send actions; the
     * screen to open comes back from the model through the state.
     */
    private val adapter = MissionItemDetailAdapter(
        onShowItemDetails = { performAction(MultiItemDetailsIntent.Action.ViewMissionItemDetail(it)) },
        onShowChat = { performAction(MultiItemDetailsIntent.Action.ShowChat(it)) }
    )

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun createMviComponent(): MviComponent<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action> {
        // A missing argument gives an empty set rather than an error, so a selection of only tasks
        // leaves the member, geomessage and report sets empty. StringSetToken supplies the generic
        // type so Gson builds a Set<String>.
        fun stringSet(arg: Screen.Args): Set<String> = arguments.getOptionalScreenArgs(arg)
            ?.let { SystemUtils.gson.fromJson<Set<String>>(it, StringSetToken().type) } ?: emptySet()
        // The anonymous TypeToken keeps the element type, so Gson produces MapElement objects and
        // not untyped maps. A missing argument gives an empty list.
        val mapElements: List<MapElement> = arguments.getOptionalScreenArgs(Screen.Args.IDENTIFY_RESULTS)
            ?.let { SystemUtils.gson.fromJson<List<MapElement>>(it, object : TypeToken<List<MapElement>>() {}.type) }
            ?: emptyList()
        val selectedItems = MultiItemDetailsModel.SelectedItems(
            memberUsernames = stringSet(Screen.Args.MEMBER_USERNAMES),
            geomessageIds = stringSet(Screen.Args.GEOMESSAGE_IDS),
            taskIds = stringSet(Screen.Args.TASK_IDS),
            reportIds = stringSet(Screen.Args.REPORT_IDS),
            mapElements = mapElements
        )
        // Both lookups use the same qualifier and differ only in the type each MviComponent
        // parameter expects. Only the model lookup receives parameters.
        return MviComponent(
            getKoin().get(named(Screen.MULTI_ITEM_DETAILS.name)) {
                // The model gets the mission id first and the selection second. The mission id
                // must be present in the arguments, unlike the optional selection arguments.
                parametersOf(arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID), selectedItems)
            },
            getKoin().get(named(Screen.MULTI_ITEM_DETAILS.name))
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.multi_item_details_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opens the shared bottom sheet at half height when this list appears, but only if the
        // shared views were set before this point.
        sharedMapViews?.sharedPanel?.bottomSheetState =
            SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        view.findViewById<RecyclerView>(R.id.multi_item_details_recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@MultiItemDetailsView.adapter
        }
    }

    override fun onDestroyView() {
        // The adapter field lives as long as the fragment, so detaching it here removes the
        // adapter's link to the RecyclerView before the view is destroyed.
        requireView().findViewById<RecyclerView>(R.id.multi_item_details_recyclerView).adapter = null
        super.onDestroyView()
    }

    override fun render(viewState: MultiItemDetailsModel.ViewState) {
        // The title string is formatted with the item count, for example 3 selected items gives
        // the title for 3.
        toolbarState = NavigationHostActivity.ToolbarState(
            title = getString(R.string.multi_item_details_title, viewState.items.size),
            showBackButton = true
        )
        adapter.updateData(viewState.items)
        // The navigation values are carried in the state, and these lambdas open their destination
        // when getValue hands them a value.
        viewState.showItemDetails.getValue({ item -> showItemDetails(viewState.missionId, item) })
        viewState.showChat.getValue({ member ->
            MainCoordinator.showDestination(Screen.CHAT_CONVERSATION, Bundle().apply {
                putScreenArgs(Screen.Args.MISSION_ID, viewState.missionId)
                putScreenArgs(Screen.Args.CONVERSATION_KEY,
                    getConversationKey(viewState.selfUser.userName, setOf(member.userName), emptySet()))
                // The member set is sent as a one-name JSON array. The team set is sent as an
                // empty JSON array, matching the empty set used for the conversation key.
                putScreenArgs(Screen.Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(setOf(member.userName)))
                putScreenArgs(Screen.Args.TEAM_INFO_SET, SystemUtils.gson.toJson(emptySet<Any>()))
            })
        })
    }

    /**
     * Each item kind maps to its own detail screen. Geomessage details get only the geomessage id
     * and no mission id. A map element is passed whole as JSON under IDENTIFY_RESULT, the singular
     * key, not the list key this screen reads.
     */
    private fun showItemDetails(missionId: String, item: MultiItemDetailsModel.MissionDetailItem) {
        when (item) {
            is MultiItemDetailsModel.MissionDetailItem.MemberDetailItem -> MainCoordinator.showDestination(
                Screen.MEMBER_DETAILS, Bundle()
                    .putScreenArgs(Screen.Args.MISSION_ID, missionId)
                    .putScreenArgs(Screen.Args.MEMBER_USERNAME, item.member.userName))
            is MultiItemDetailsModel.MissionDetailItem.GeomessageDetailItem -> MainCoordinator.showDestination(
                Screen.SKETCH_DETAILS, Bundle().putScreenArgs(Screen.Args.GEOMESSAGE_ID, item.geomessage.id))
            is MultiItemDetailsModel.MissionDetailItem.TaskDetailItem -> MainCoordinator.showDestination(
                Screen.TASK_DETAILS, Bundle()
                    .putScreenArgs(Screen.Args.MISSION_ID, missionId)
                    .putScreenArgs(Screen.Args.TASK_ID, item.task.id))
            is MultiItemDetailsModel.MissionDetailItem.ReportDetailItem -> MainCoordinator.showDestination(
                Screen.REPORT_DETAILS, Bundle()
                    .putScreenArgs(Screen.Args.REPORT_ID, item.report.id)
                    .putScreenArgs(Screen.Args.MISSION_ID, missionId))
            is MultiItemDetailsModel.MissionDetailItem.MapElementItem -> MainCoordinator.showDestination(
                Screen.MAP_ELEMENT_DETAILS, Bundle()
                    .putScreenArgs(Screen.Args.IDENTIFY_RESULT, SystemUtils.gson.toJson(item.mapElement)))
        }
    }
}
