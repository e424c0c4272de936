/*
 * Lets the user sketch a point or a freehand drawing on the shared map and send it with a chat
 * message and attachments, as one screen of an MVI flow. Koin builds the model from the screen
 * arguments, and user input reaches the model through performAction. Each new ViewState comes back
 * through render, which updates the bottom sheet, the send button, the sketch graphics and the
 * drawing tool buttons. The shared map, panel and floating buttons come from setSharedMapViews,
 * which must be called before onViewCreated. Two touch listeners are swapped on the shared map
 * view: one sketches and one keeps the default map gestures.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity as getCurrentActivity
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext as getAppContext
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.defaultGeomessageColor
import com.esri.responder.tennineone.common.util.isInsideMapExtent
import com.esri.responder.tennineone.common.util.getOptionalScreenArgs
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.removeScreenArgs
import com.esri.responder.tennineone.common.util.toLocalAttachment
import com.esri.responder.tennineone.common.util.addPopUpClickListener
import com.esri.responder.tennineone.common.util.setDebounceListener
import com.esri.responder.tennineone.common.util.toast
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.common.view.textView.addLimitTextChangeListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.android.ext.android.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * A fragment that plays one role among the shared map screens; it holds no geometry of its own,
 * since the model's ViewState is drawn through geomessageCreateListener.
 */
class CreateGeomessageView : MviFragment<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    // region Properties
    // region MviFragment
    override var toolbarState: NavigationHostActivity.ToolbarState? =
        NavigationHostActivity.ToolbarState(
            false,
            getAppContext().getString(R.string.sketch_location),
            null,
            true,
            false,
            false
        )
    // endregion

    // region Internal
    val addAttachmentsResult = MutableStateFlow<Set<String>?>(null)
    // endregion

    // region Private
    private lateinit var sharedMapViews: SharedMapViews
    /**
     * The map's default touch listener, installed by render whenever viewState.enableSketching is
     * false, so touches on the map no longer create a point or a drawing.
     */
    private lateinit var editOnTouchListener: DefaultMapViewOnTouchListener

    /**
     * Holds the attachments waiting to be sent. Created on first use, and filled both from the
     * LOCAL_FILE_PATHS argument and from the attachment pickers. Its itemCount counts toward
     * enabling the send button, and it is cleared once a message is sent.
     */
    internal val newChatAttachmentAdapter by lazy {
        AttachmentAdapter(
            viewMode = AttachmentAdapter.ViewMode.THUMBNAIL,
            attachmentFileDownloader = get<ResponderFileTransferMediator>().attachmentFileDownloader
        )
    }

    /**
     * Assigned in onViewCreated after super.onViewCreated. render, the text-change callback and
     * the send button all call it, so none of them may run before that assignment.
     */
    internal lateinit var geomessageCreateListener: CreateGeomessageMapViewOnTouchListener
    // endregion
    // endregion

    // region Lifecycle Management
    override fun createMviComponent(): MviComponent<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> =
        MviComponent<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action>(
            model = get(named(Screen.CREATE_GEOMESSAGE.name)) {
                // Koin passes these values by position, so their order is part of the contract
                // with the model definition. toBoolean yields true only for "true" in any letter
                // case; any other value gives false. Missing optional arguments become empty sets.
                parametersOf(
                    arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID),
                    arguments.getRequiredScreenArgs(Screen.Args.GEOMESSAGE_POINT_MODE).toBoolean(),
                    arguments.getRequiredScreenArgs(Screen.Args.CONVERSATION_KEY),
                    arguments.getOptionalScreenArgs(Screen.Args.MEMBER_USERNAMES)?.let {
                        // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                        // a Set<String>. For example, the argument ["ann","bo"] becomes
                        // setOf("ann", "bo").
                        SystemUtils.gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type)
                    } ?: emptySet<String>(),
                    arguments.getOptionalScreenArgs(Screen.Args.TEAM_INFO_SET)?.let {
                        SystemUtils.gson.fromJson<Set<TeamInfo>>(it, TeamInfoSetToken().type)
                    } ?: emptySet<TeamInfo>()
                )
            },
            intent = get(named(Screen.CREATE_GEOMESSAGE.name))
        )

    /**
     * Stores the shared map views in a lateinit field, which onViewCreated reads at once, so this
     * must run first.
     */
    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.mission_draw_content_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The panel starts hidden, before the first render (queued by super) picks the real sheet
        // state: a hide still pending once render has made the sheet unhideable would throw.
        sharedMapViews.sharedPanel.bottomSheetState = SharedMapViews.SharedPanel.BottomSheetState(
            panelState = BottomSheetBehavior.STATE_HIDDEN
        )
        // Runs after the hidden panel state is set, so the first render sees the sheet already
        // hidden.
        super.onViewCreated(view, savedInstanceState)
        (getCurrentActivity() as NavigationHostActivity).inSketchLocation = true
        // A new overlay is made for each view and added to the shared map. The sketch listener
        // draws the point or drawing into it.
        val drawingLayer = GraphicsOverlay()
        // FAB
        sharedMapViews.sharedFABs.resetDefaultState()
        // Map tools are disabled and the location button stays enabled, after a reset to the
        // defaults, and the bottom navigation is hidden while sketching.
        sharedMapViews.sharedFABs.mapToolsButtonEnable(false)
        sharedMapViews.sharedFABs.locationButtonEnable(true)
        sharedMapViews.toggleBottomNavigationVisibility(false)

        sharedMapViews.sharedMap.addGraphics(drawingLayer)

        geomessageCreateListener = CreateGeomessageMapViewOnTouchListener(
            onPointCreated = ::onCreatePoint,
            onDrawingCreated = ::onCreateDrawing,
            graphicsOverlay = drawingLayer,
            color = defaultGeomessageColor,
            mapView = sharedMapViews.sharedMap.mapView
        )
        // Built from the same map view as the sketch listener, so render can switch between the
        // two without further setup.
        editOnTouchListener = DefaultMapViewOnTouchListener(
            sharedMapViews.sharedMap.mapView.context,
            sharedMapViews.sharedMap.mapView
        )

        setupChatSendMessageLayout()

        requireView().findViewById<ImageButton>(R.id.mission_draw_content_delete_action).setOnClickListener {
            performAction(CreateGeomessageIntent.Action.Delete)
        }
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_fill_action).setOnClickListener {
            performAction(CreateGeomessageIntent.Action.ToggleFill)
        }
        // Colour choice is handed to a separate listener that gets this fragment. render tints
        // this button with the current drawing colour.
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_color_picker_action).setOnClickListener(
            ColorPickerClickListener(
                fragment = this
            )
        )
        // The smart shape buttons only ask the model for a fitted shape; render then prefers
        // viewState.smartShapeDrawing over the raw drawing.
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_circle_action)
            .setOnClickListener {
                performAction(
                    CreateGeomessageIntent.Action.SmartShape(CreateGeomessageModel.ViewState.ShapeFit.CIRCLE)
                )
            }
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_rectangle_action)
            .setOnClickListener {
                performAction(
                    CreateGeomessageIntent.Action.SmartShape(CreateGeomessageModel.ViewState.ShapeFit.RECTANGLE)
                )
            }
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_straight_line_action)
            .setOnClickListener {
                performAction(
                    CreateGeomessageIntent.Action.SmartShape(CreateGeomessageModel.ViewState.ShapeFit.LINE)
                )
            }
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_revert_action)
            .setOnClickListener {
                performAction(CreateGeomessageIntent.Action.RevertSmartShape)
            }

        // Restore the message text passed in through the screen arguments, once
        arguments?.getOptionalScreenArgs(Screen.Args.MESSAGE_TEXT)?.let {
            requireView().findViewById<EditText>(R.id.chat_send_message_editText).setText(it)
            // The argument is removed once used, so that a recreated view does not put the passed
            // text back over what the user has typed since.
            arguments?.removeScreenArgs(Screen.Args.MESSAGE_TEXT)
        }

        // Attach the local files passed in through the screen arguments, once
        arguments?.getOptionalScreenArgs(Screen.Args.LOCAL_FILE_PATHS)?.let {
            // Each local file becomes a local attachment tagged with the mission id from the
            // required MISSION_ID argument.
            val messageMissionId = arguments.getRequiredScreenArgs(Screen.Args.MISSION_ID)
            val filePaths = SystemUtils.gson.fromJson<Set<String>>(it, object : TypeToken<Set<String>>() {}.type)
            newChatAttachmentAdapter.addAttachments(filePaths.map { filePath ->
                File(filePath).toLocalAttachment(messageMissionId)
            })
            // Removed like the message text, so the same files are not added to the adapter again
            // when the view is rebuilt.
            arguments?.removeScreenArgs(Screen.Args.LOCAL_FILE_PATHS)
        }
    }

    override fun onStart() {
        super.onStart()
        // A new collector is launched on the MVI dispatcher in parentJob's scope each time the
        // fragment starts.
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            OnStartCollector(this@CreateGeomessageView).collectAttachments()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (getCurrentActivity() as NavigationHostActivity).inSketchLocation = false
        // Undoes the sketch mode flag and resets the shared map view state, so the next screen
        // does not inherit this screen's touch listener or settings.
        sharedMapViews.sharedMap.resetMapViewState()
    }

    /**
     * Applies one ViewState in a fixed order: completion, bottom sheet, loading, touch listener,
     * point and drawing graphics, then tool button visibility. Both the completion branch and the
     * loading branch return early, and the loading branch leaves the sketch state untouched.
     */
    override fun render(viewState: CreateGeomessageModel.ViewState) {
        var showGeomessageTransitionRequired = false
        // getValue runs one of the two callbacks; only the first one flags that the geomessage was
        // completed.
        viewState.showGeomessageCompleted.getValue(
            { showGeomessageTransitionRequired = true },
            { showGeomessageTransitionRequired = false }
        )
        // When complete, the toolbar state is cleared and two destinations are popped, leaving
        // both this screen and the one before it. The early return keeps the views of a screen
        // that is leaving from being updated.
        if (showGeomessageTransitionRequired) {
            toolbarState = null
            MainCoordinator.showPreviousDestination()
            MainCoordinator.showPreviousDestination()
            return
        }

        // region Chat Send Message Layout
        val haveGeomessageData =
            (!viewState.isCreatePointMode && viewState.drawing != null) ||
                    (viewState.isCreatePointMode && viewState.point != null)
        // The geomessage counts as data only for the current mode: the point in point mode, the
        // drawing otherwise. For example, blank text, no attachments and a placed point in point
        // mode still enable sending.
        val sendMessageSendButton = requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button)
        val messageText = requireView().findViewById<EditText>(R.id.chat_send_message_editText).text
        sendMessageSendButton.isEnabled =
            messageText.isNotBlank() || newChatAttachmentAdapter.itemCount > 0 || haveGeomessageData
        with(sharedMapViews.sharedPanel) {
            // There are three sheet states. While loading, the sheet is collapsed with a 96 dp
            // peek and is fixed. With sketch data it is half expanded with a 96 dp peek, also
            // fixed. Otherwise it is collapsed with a 16 dp peek, draggable and not hideable. The
            // dp values are converted to pixels with the screen density.
            bottomSheetState = if (viewState.showLoading) SharedMapViews.SharedPanel.BottomSheetState(
                BottomSheetBehavior.STATE_COLLAPSED,
                peekHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    96f,
                    requireContext().resources.displayMetrics
                ).toInt(),
                isDraggable = false,
                isHideable = true
            )
            else if (haveGeomessageData)
                SharedMapViews.SharedPanel.BottomSheetState(
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    peekHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        96f,
                        requireContext().resources.displayMetrics
                    ).toInt(),
                    isDraggable = false,
                    isHideable = true
                )
            else SharedMapViews.SharedPanel.BottomSheetState(
                BottomSheetBehavior.STATE_COLLAPSED,
                peekHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    requireContext().resources.displayMetrics
                ).toInt(),
                isDraggable = true,
                isHideable = false
            )
        }

        // endregion

        // region Loading
        if (viewState.showLoading) {
            // While loading, only the loading layout is shown, and the return skips the listener,
            // graphics and button updates below.
            requireView().findViewById<ConstraintLayout>(R.id.mission_draw_loading_layout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.mission_draw_layout).visibility = View.GONE
            return
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.mission_draw_loading_layout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.mission_draw_layout).visibility = View.VISIBLE
        }
        // endregion

        if (viewState.enableSketching) {
            // The mode is copied into the listener before it is installed, so the next touch
            // creates the right kind of geometry.
            geomessageCreateListener.isCreatePointMode = viewState.isCreatePointMode
            sharedMapViews.sharedMap.setMapViewOnTouchListener(geomessageCreateListener)
        } else {
            sharedMapViews.sharedMap.setMapViewOnTouchListener(editOnTouchListener)
        }

        // A point is shown only in point mode; in drawing mode any earlier point graphic is
        // removed.
        if (viewState.point != null && viewState.isCreatePointMode) {
            geomessageCreateListener.setPoint(viewState.point, viewState.drawingColor)
        } else {
            geomessageCreateListener.removePoint()
        }

        // A fitted smart shape wins over the raw drawing. The condition ensures that drawing is
        // non-null whenever smartShapeDrawing is null.
        if ((viewState.smartShapeDrawing != null || viewState.drawing != null) && !viewState.isCreatePointMode) {
            geomessageCreateListener.setDrawing(
                geometry = viewState.smartShapeDrawing ?: viewState.drawing!!,
                color = viewState.drawingColor,
                filled = viewState.drawingFilled
            )
        } else {
            geomessageCreateListener.removeDrawing()
        }

        // Each tool button is shown or removed from the layout by its own ViewState flag.
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_delete_action).visibility =
            if (viewState.showDeleteAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_fill_action).visibility =
            if (viewState.showFillAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_circle_action).visibility =
            if (viewState.showSmartShapeCircleAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_rectangle_action).visibility =
            if (viewState.showSmartShapeRectangleAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_straight_line_action).visibility =
            if (viewState.showSmartShapeLineAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_smart_shape_revert_action).visibility =
            if (viewState.showSmartShapeRevertAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_color_picker_action).visibility =
            if (viewState.showColorPickerAction) View.VISIBLE else View.GONE
        requireView().findViewById<ImageButton>(R.id.mission_draw_content_color_picker_action)
            .setColorFilter(viewState.drawingColor)
    }

    /**
     * Runs once, from onViewCreated. It hides the sketch button, wires the attachment and send
     * buttons, applies the text limit and binds the attachment list.
     */
    private fun setupChatSendMessageLayout() {
        // region Sketch Button
        requireView().findViewById<ImageButton>(R.id.chat_send_message_sketch_button).apply {
            visibility = View.GONE
        }
        // endregion

        setupSendMessageAttachmentsButton()
        setupSendMessageSendButton()

        // region Set up EditText input limit
        val sendMessageText = requireView().findViewById<EditText>(R.id.chat_send_message_editText)
        val sendMessageCharacterCount =
            requireView().findViewById<TextView>(R.id.chat_send_message_charLimit_textView)
        // The text is limited to 280 characters, and the count view is passed along with 50 as the
        // alert value. On each change the send button is re-enabled from the text, the attachment
        // count and the listener's hasSketch. It does not wait for a new ViewState.
        sendMessageText.addLimitTextChangeListener(
            textCountTextView = sendMessageCharacterCount,
            maxCharactersCount = 280,
            startAlertCharactersCount = 50
        ) {
            val itemCount = newChatAttachmentAdapter.itemCount
            requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button).apply {
                isEnabled = it.isNotBlank() || itemCount > 0 || geomessageCreateListener.hasSketch()
            }
        }
        // endregion

        // region RecyclerView
        requireView().findViewById<RecyclerView>(R.id.chat_send_message_attachments_recyclerView).apply {
            adapter = newChatAttachmentAdapter
        }
        // endregion
    }

    /**
     * The attachments button opens a pop-up with two labelled choices, gallery or camera, each
     * handled by its own click object that gets this fragment.
     */
    private fun setupSendMessageAttachmentsButton() {
        // region Attachments Button
        val chooseFromGalleryText = getString(R.string.choose_from_gallery)
        val takePhotoText = getString(R.string.take_photo)
        requireView().findViewById<ImageButton>(R.id.chat_send_message_attachments_button)
            .addPopUpClickListener(
                listOf(
                    chooseFromGalleryText to SendAttachmentsButtonClick(view = this),
                    takePhotoText to CreateTempAttachmentClick(view = this)
                )
            )
        // endregion
    }

    /**
     * The send button starts disabled until render or the text callback enables it. The debounced
     * listener checks the same three conditions again before sending.
     */
    private fun setupSendMessageSendButton() {
        // region Send Button
        requireView().findViewById<ImageButton>(R.id.chat_send_message_send_button).apply {
            isEnabled = false
            setDebounceListener {
                val messageText = requireView().findViewById<EditText>(R.id.chat_send_message_editText).text.toString()
                if (messageText.isNotEmpty() ||
                    newChatAttachmentAdapter.itemCount > 0 ||
                    geomessageCreateListener.hasSketch()
                ) {
                    // The text field and the adapter are emptied before the action is sent. Only
                    // attachments with a local source give up a file path; any others are dropped
                    // from the message.
                    requireView().findViewById<EditText>(R.id.chat_send_message_editText).text.clear()
                    val localAttachmentFilePaths = newChatAttachmentAdapter.attachments
                        .mapNotNull { (it.source as? Attachment.Source.Local)?.filePath }
                        .toSet()
                    newChatAttachmentAdapter.clear()

                    performAction(
                        CreateGeomessageIntent.Action.SendChat(
                            message = messageText,
                            localAttachmentFilePaths = localAttachmentFilePaths
                        )
                    )
                }
            }
        }
        // endregion
    }

    /**
     * Validates a tapped point. In an offline map area, a point outside the map extent is rejected
     * with a toast and never reaches the model.
     */
    private fun onCreatePoint(point: Point) {
        val arcGISMap = sharedMapViews.sharedMap.mapView.map
        // Offline map areas only accept geometry inside the map extent
        if (sharedMapViews.sharedMap.isOfflineMapArea && !point.isInsideMapExtent(arcGISMap)) {
            getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
            return
        }
        performAction(CreateGeomessageIntent.Action.SetPoint(point))
    }

    /**
     * Applies the same extent check to a finished drawing before it is handed to the model as
     * SetDrawing.
     */
    private fun onCreateDrawing(polyline: Polyline) {
        val arcGISMap = sharedMapViews.sharedMap.mapView.map
        // Offline map areas only accept geometry inside the map extent
        if (sharedMapViews.sharedMap.isOfflineMapArea && !polyline.isInsideMapExtent(arcGISMap)) {
            getString(R.string.eaf_element_not_in_map_extent_error_message).toast()
            return
        }
        performAction(CreateGeomessageIntent.Action.SetDrawing(polyline))
    }
    // endregion
}
