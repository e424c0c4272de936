/*
 * Shows one mission member's details: name, teams, presence, avatar and last known location. The
 * model and intent come from Koin under this screen's qualifier, and the model is built from the
 * mission ID and member username in the screen arguments. Every view state passed to render
 * rewrites all widgets and may carry one-shot location or chat actions. If a host hands over
 * shared map views before the view is created, the member is zoomed to and selected on that map.
 * Without them, the location action navigates to the mission map screen instead.
 */
package com.esri.responder.tennineone.screen.missionOverview.memberDetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen.Args
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.formatPercentage
import com.esri.responder.tennineone.common.util.getConversationKey
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.view.imageView.AvatarView
import com.esri.responder.tennineone.screen.missionMap.MapItemsView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Also a shared-map screen, so a host that owns a map, FABs and a bottom panel can lend them
 * through setSharedMapViews.
 */
class MemberDetailsView : MviFragment<MemberDetailsModel.ViewState, MemberDetailsIntent.Action>(), SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Assigned on every render; as a lateinit, reading it before the first render throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState
    /**
     * Holds the running avatar load so the next render can cancel it before starting another.
     */
    private var thumbnailJob: Job? = null
    /**
     * Stays null unless the host calls setSharedMapViews; null makes onViewCreated skip the map
     * setup and makes the location action navigate instead.
     */
    private var sharedMapViews: SharedMapViews? = null

    /**
     * Both lookups use the MEMBER_DETAILS screen name as the qualifier. The model's parameters are
     * positional: mission ID first, then member username, both read from the fragment arguments.
     */
    override fun createMviComponent(): MviFragment.MviComponent<MemberDetailsModel.ViewState, MemberDetailsIntent.Action> =
        MviFragment.MviComponent(
            model = get(
                named(Screen.MEMBER_DETAILS.name),
                parameters = {
                    parametersOf(
                        arguments.getRequiredScreenArgs(Args.MISSION_ID),
                        arguments.getRequiredScreenArgs(Args.MEMBER_USERNAME)
                    )
                }
            ),
            intent = get(named(Screen.MEMBER_DETAILS.name))
        )

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mission_member_details_layout, container, false)

    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    /**
     * Only does map work when setSharedMapViews ran earlier, since it reads sharedMapViews once
     * here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The member's location graphic is found by username, then zoomed to and selected; the
        // FABs are reset and the bottom sheet is given a new state.
        sharedMapViews?.apply {
            val memberLocationType = MapItemsView.GraphicsType.MEMBER_LOCATION
            val memberUsername = arguments.getRequiredScreenArgs(Args.MEMBER_USERNAME)
            sharedMap.mapItemsView.zoomToItem(memberLocationType, memberUsername)
            sharedMap.mapItemsView.selectItem(memberLocationType, memberUsername)
            sharedFABs.resetDefaultState()
            sharedPanel.bottomSheetState = SharedMapViews.SharedPanel.BottomSheetState(6)
        }
    }

    /**
     * Runs for each new view state and overwrites every field, so what is shown depends only on
     * the latest state.
     */
    override fun render(viewState: MemberDetailsModel.ViewState) {

        // cancel the previous thumbnail request
        thumbnailJob?.cancel()

        // set toolbar state
        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.missionTitle,
            subTitle = getString(R.string.member_details),
            showBackButton = true
        )

        // The action value destructures into the member and the offline map ID.
        viewState.actionMemberLocation.getValue {
            val (member, mapId) = it

            // With a shared map, the action only zooms to the member, without selecting the
            // graphic. Without one, it opens the mission map screen with the mission ID, map area
            // ID and username so that screen can locate the member.
            if (sharedMapViews != null) {
                // show location on shared map
                sharedMapViews!!.apply {
                    sharedMap.mapItemsView.zoomToItem(
                        MapItemsView.GraphicsType.MEMBER_LOCATION, member.userName
                    )
                }
            } else {
                MainCoordinator.showDestination(
                    Screen.MISSION_MAP,
                    Bundle().apply {
                        putScreenArgs(Args.MISSION_ID, viewState.missionId)
                        putScreenArgs(Args.OFFLINE_MAP_AREA_ID, mapId)
                        putScreenArgs(Args.MEMBER_USERNAME, member.userName)
                    }
                )
            }
        }

        // The signed-in member comes from the session repository.
        viewState.actionMemberChat.getValue {
            val selfMember = KoinInjector.koin().get<ResponderSessionInfoRepository>().selfMember()

            MainCoordinator.showDestination(
                Screen.CHAT_CONVERSATION,
                Bundle().apply {
                    putScreenArgs(Args.MISSION_ID, viewState.missionId)

                    // The conversation key is built from the signed-in username, a one-member set
                    // holding this member and no teams.
                    putScreenArgs(
                        Args.CONVERSATION_KEY,
                        getConversationKey(selfMember.userName, setOf(it.userName), emptySet())
                    )

                    // Usernames and teams are passed as Gson JSON strings; the empty team set
                    // serializes to "[]".
                    putScreenArgs(Args.MEMBER_USERNAMES, SystemUtils.gson.toJson(setOf(it.userName)))
                    putScreenArgs(Args.TEAM_INFO_SET, SystemUtils.gson.toJson(emptySet<Any>()))
                }
            )
        }

        // configure list item

        requireView().findViewById<TextView>(R.id.mission_member_item_title_textView).text =
            viewState.missionMember.fullName


        // Menu order is fixed: "show on map" first, only when the state allows it, then "chat",
        // which is always present. Each entry sends its action through performAction.
        requireView().findViewById<ImageButton>(R.id.mission_member_item_overflow_button).apply {

            visibility = View.VISIBLE

            val options = mutableListOf<Pair<String, () -> Unit>>()

            if (viewState.showViewLocationOption)
                options.add(getString(R.string.show_on_map) to { performAction(MemberDetailsIntent.Action.ViewMemberMapLocation) })

            options.add(getString(R.string.chat) to { performAction(MemberDetailsIntent.Action.ChatMember) })

            // Clears the listener from an earlier render before the pop-up listener is attached
            // with this state's options.
            setOnClickListener(null)

            requireView().findViewById<ImageButton>(R.id.mission_member_item_overflow_button).addPopUpClickListener(options)
        }

        // With no teams the description is hidden. Otherwise the titles are joined with the
        // default ", " separator, e.g. teams "Alpha" and "Bravo" show "Alpha, Bravo".
        if (viewState.teams.isEmpty()) {
            requireView().findViewById<TextView>(R.id.mission_member_item_description_textView).visibility = View.GONE
        } else {
            viewState.teams.joinToString { it.title }.apply {
                requireView().findViewById<TextView>(R.id.mission_member_item_description_textView).text = this
                requireView().findViewById<TextView>(R.id.mission_member_item_description_textView).visibility = View.VISIBLE
            }
        }


        // Any connection type except DISCONNECTED or NONE counts as connected. A member type of
        // BOTH turns on the manager and responder icons together.
        if (viewState.presence.memberConnectionType != MemberPresence.MemberConnectionType.DISCONNECTED &&
            viewState.presence.memberConnectionType != MemberPresence.MemberConnectionType.NONE
        ) {
            showConnectedState(
                isManager = viewState.presence.memberType == MemberPresence.MemberType.MANAGER || viewState.presence.memberType == MemberPresence.MemberType.BOTH,
                isResponder = viewState.presence.memberType == MemberPresence.MemberType.RESPONDER || viewState.presence.memberType == MemberPresence.MemberType.BOTH
            )
        } else {
            showDisconnectedState()
        }

        // Loaded on the UI dispatcher under the fragment's parent job; the job is kept so a later
        // render can cancel it.
        thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch { requireView().findViewById<AvatarView>(R.id.mission_member_item_avatarView).setMember(viewState.missionMember) }

        // Fallback text for location fields; it is null if the fragment has no activity.
        val unknownText = activity?.getText(R.string.unknown)

        // details section

        requireView().findViewById<TextView>(R.id.mission_member_userName_value_textView).text = viewState.missionMember.userName
        // Speed and course fall back to the unknown text when null. Battery is shown only above
        // zero, so 0 shows unknown and 57 shows formatPercentage(57).
        viewState.presence.locationTrack?.also {
            requireView().findViewById<TextView>(R.id.mission_member_location_value_textView).text = formatLocation(it.location)
            requireView().findViewById<TextView>(R.id.mission_member_location_timeStamp_value_textView).text = formatDate(it.timestamp, DateFormatType.MEMBER_DETAILS)
            requireView().findViewById<TextView>(R.id.mission_member_speed_value_textView).text = it.speed?.let { getString(R.string.units_mps, it) } ?: unknownText
            requireView().findViewById<TextView>(R.id.mission_member_course_value_textView).text = it.course?.let { getString(R.string.units_bearing, it) } ?: unknownText
            requireView().findViewById<TextView>(R.id.mission_member_location_batter_power_value_textView).text =
                formatPercentage(it.batteryPercentage).takeIf { _ -> it.batteryPercentage > 0 } ?: unknownText

        } ?: {
            // Runs only when locationTrack is null, because the trailing invoke binds to this
            // lambda on the right of the elvis. All five fields are reset to unknown so values
            // from an earlier state do not linger.
            requireView().findViewById<TextView>(R.id.mission_member_location_value_textView).text = unknownText
            requireView().findViewById<TextView>(R.id.mission_member_location_timeStamp_value_textView).text = unknownText
            requireView().findViewById<TextView>(R.id.mission_member_speed_value_textView).text = unknownText
            requireView().findViewById<TextView>(R.id.mission_member_course_value_textView).text = unknownText
            requireView().findViewById<TextView>(R.id.mission_member_location_batter_power_value_textView).text = unknownText
        }.invoke()
    }

    /**
     * Shows the presence row with only the matching role icons, hides the unavailable status and
     * brings the avatar, details and buttons back to full opacity after a disconnected render.
     */
    private fun showConnectedState(isManager: Boolean, isResponder: Boolean) {

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_presence_layout).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.mission_member_item_presence_manager_imageView)
            .visibility = if (isManager) View.VISIBLE else View.GONE

        requireView().findViewById<ImageView>(R.id.mission_member_item_presence_responder_imageView)
            .visibility = if (isResponder) View.VISIBLE else View.GONE

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_unavailable_status_layout).visibility = View.GONE

        requireView().findViewById<AvatarView>(R.id.mission_member_item_avatarView).alpha = 1f

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_details_layout).alpha = 1f

        requireView().findViewById<ConstraintLayout>(R.id.mission_member_item_button_layout).alpha = 1f
    }

    /**
     * Swaps the presence row for the unavailable status and dims the avatar and details to a
     * third. The button layout stays fully opaque.
     */
    private fun showDisconnectedState() {

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_presence_layout).visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_unavailable_status_layout).visibility = View.VISIBLE

        requireView().findViewById<AvatarView>(R.id.mission_member_item_avatarView).alpha = .33f

        requireView().findViewById<LinearLayout>(R.id.mission_member_item_details_layout).alpha = .33f

        requireView().findViewById<ConstraintLayout>(R.id.mission_member_item_button_layout).alpha = 1f
    }

}
