/*
 * Shows one task of a mission as an MVI fragment whose model and intent come from Koin, keyed by
 * the screen name and the mission and task ids in the arguments. Each view state is handled by
 * render, which runs any one-shot navigation or update result first and then fills in the task
 * fields. Edits to notes and status build up in taskUpdate. The update button is enabled only
 * while taskUpdate differs from originalTask or the attachment list differs from the stored one.
 * New photo or gallery files pass through addAttachmentsResult, which onStart forwards as
 * AddLocalAttachments actions. Report submission opens a location picker that leads to the report
 * form, either directly or through the drop-point screen.
 */
package com.esri.responder.tennineone.screen.task.taskDetails

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.NavigationHostActivity.ToolbarState
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.impl.MainCoordinator
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViews
import com.esri.responder.tennineone.architecture.coordinator.impl.SharedMapViewsCoordinator
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.FileRepo
import com.esri.responder.tennineone.architecture.mvi.MviIntent
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.createTempImageFile
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.logErrorAndToast
import com.esri.responder.tennineone.common.util.putScreenArgs
import com.esri.responder.tennineone.common.util.putScreenArgsParcelable
import com.esri.responder.tennineone.common.util.showErrorDialog
import com.esri.responder.tennineone.common.util.toLocation
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter.ViewMode
import com.esri.responder.tennineone.common.view.textView.addLimitTextChangeListener
import com.esri.responder.tennineone.screen.missionMap.MapItemsView
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsIntent.Action
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsModel.NavigationAction
import com.esri.responder.tennineone.screen.task.taskDetails.TaskDetailsModel.UpdateResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

private const val TAG = "TaskDetailsView"
/**
 * The drop-point screen gets this as its RESULT_KEY, and onViewCreated reads its result back under
 * the same key, so the two uses must match.
 */
private const val POSITION_DROP_KEY = "createReport"

class TaskDetailsView : MviFragment<TaskDetailsModel.ViewState, TaskDetailsIntent.Action>(),
    SharedMapViewsCoordinator.SharedMapScreen {

    /**
     * Rebuilt from the task title on every render that is not suppressed by a navigation action.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    /**
     * Stays null until setSharedMapViews runs; while it is null, onViewCreated skips all map, FAB
     * and bottom-sheet setup.
     */
    private var sharedMapViews: SharedMapViews? = null

    /**
     * Baseline that taskUpdate is compared against to decide whether there are unsaved edits. It
     * is set on the first render and again after every update result except TASK_COMPLETE.
     */
    private lateinit var originalTask: Task
    /**
     * Working copy changed by the notes and status listeners and sent by both buttons. It is a
     * lateinit, so render must have run once before either button reads it.
     */
    lateinit var taskUpdate: Task
    /**
     * True when the attachment ids in the view state differ from the task's stored attachments.
     * This keeps the update button enabled even when taskUpdate equals originalTask.
     */
    private var editedAttachments: Boolean = false

    /**
     * Filled from the drop-point navigation result. Render passes its location to the report form
     * screen.
     */
    private var locationResult = TransientValue<Location>()
    /**
     * Holds the paths of new local image files, and null means nothing is pending. The collector
     * resets it to null after each dispatch, so the StateFlow still emits if an equal set arrives
     * later.
     */
    val addAttachmentsResult = MutableStateFlow<Set<String>?>(null)

    /**
     * Both lookups use Screen.TASK_DETAILS.name as the qualifier. Only the model takes parameters,
     * namely the mission id and task id from the fragment arguments, in that order.
     */
    override fun createMviComponent(): MviComponent<TaskDetailsModel.ViewState, TaskDetailsIntent.Action> {
        // resolve the screen's model (with mission and task ids) and intent from Koin
        val model = getKoin().get<MviModel<TaskDetailsModel.ViewState, TaskDetailsIntent.Action>>(named(Screen.TASK_DETAILS.name),
            parameters = { parametersOf(
                getRequiredScreenArgs(arguments, Screen.Args.MISSION_ID),
                getRequiredScreenArgs(arguments, Screen.Args.TASK_ID)
            ) })
        val intent = getKoin().get<MviIntent<TaskDetailsIntent.Action>>(named(Screen.TASK_DETAILS.name))

        return MviComponent(model, intent)
    }

    /**
     * Has an effect only if called before onViewCreated, which is the only place the stored views
     * are used.
     */
    override fun setSharedMapViews(sharedMapViews: SharedMapViews) {
        this.sharedMapViews = sharedMapViews
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(
        R.layout.task_details_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Centres the shared map on this task's graphic and selects it, resets the shared FABs,
        // and opens the bottom sheet half way.
        sharedMapViews?.let { sharedMapViews ->
            val taskId = getRequiredScreenArgs(arguments, Screen.Args.TASK_ID)

            with(sharedMapViews) {
                sharedMap.mapItemsView.apply {
                    zoomToItem(MapItemsView.GraphicsType.TASK, taskId)
                    selectItem(MapItemsView.GraphicsType.TASK, taskId)
                }
                sharedFABs.resetDefaultState()
                sharedPanel.bottomSheetState =
                    SharedMapViews.SharedPanel.BottomSheetState(BottomSheetBehavior.STATE_HALF_EXPANDED)
            }
        }

        // Only the second element of the result pair is used. Wrapping it as a SingleRetrieval
        // TransientValue lets render pick the location up.
        parentJob.scope(CoroutineDispatchers.UI).launch {
            MainCoordinator.getNavigationResult<Pair<Nothing, Location>>(POSITION_DROP_KEY)
                ?.let { locationResult = TransientValue(TransientValue.Type.SingleRetrieval, it.second) }
        }
        // Rendering starts after the read above is queued, so the first render finds the location.
        super.onViewCreated(view, savedInstanceState)

        // The scrolling movement method and NotesTouchListener let long notes scroll inside the
        // field. The length filter stops input at 400 characters.
        requireView().findViewById<EditText>(R.id.task_details_notes_editText).apply {
            movementMethod = ScrollingMovementMethod()
            setOnTouchListener(NotesTouchListener)
            filters = arrayOf(InputFilter.LengthFilter(400))
        }

        // The button disables itself at once so repeated taps cannot queue more UpdateTask
        // actions. Later renders turn it back on through enableTaskUpdateButton.
        requireView().findViewById<AppCompatButton>(R.id.task_details_update_task_button).setOnClickListener {
            it.isEnabled = false
            performAction(Action.UpdateTask(taskUpdate))
        }

        requireView().findViewById<AppCompatButton>(R.id.task_details_submit_report_button).setOnClickListener {
            // The outcome comes back through the view state rather than from this call.
            performAction(Action.SubmitReport(taskUpdate))
        }

        requireView().findViewById<RecyclerView>(R.id.task_details_attachment_recyclerView).apply {
            // Items show as thumbnails, and the remove callback turns the tapped attachment into a
            // RemoveAttachment action.
            adapter = AttachmentAdapter(ViewMode.THUMBNAIL, get<ResponderFileTransferMediator>().attachmentFileDownloader) {
                performAction(Action.RemoveAttachment(it))
            }
            addItemDecoration(DividerItemDecoration(context, LinearLayout.VERTICAL))
        }


        requireView().findViewById<ImageButton>(R.id.task_details_take_photo_button).setOnClickListener {
            // A null file means the temp image could not be created, so no photo is requested and
            // an error toast is shown instead.
            val outputFile = createTempImageFile(get<FileRepo>())

            if (outputFile != null) {
                // The runCatching covers both the activity cast and takePhoto. On success the
                // single file path is emitted as a one-element set; any thrown error is logged and
                // toasted instead.
                parentJob.scope(CoroutineDispatchers.IO).launch {
                    runCatching {
                        val navHost = activity as NavigationHostActivity
                        navHost.takePhoto(2222, outputFile)
                    }.onSuccess { addAttachmentsResult.emit(setOf(outputFile.absolutePath)) }
                        .onFailure { e -> logErrorAndToast(e.message.toString(), TAG) }
                }
            } else logErrorAndToast("Couldn't create tempFile", TAG)
        }

        requireView().findViewById<ImageButton>(R.id.task_details_attachment_button).setOnClickListener {
            // Each selected Uri is copied into a temp file. Uris whose copy returns null are
            // dropped, so three picks with one failed copy emit a set of two paths. An exception
            // in either step goes to onFailure.
            parentJob.scope(CoroutineDispatchers.IO).launch {
                runCatching {
                    val navHost = activity as NavigationHostActivity
                    navHost.selectImages(2223) as Set<Uri>
                }.mapCatching { result ->
                    val fileRepo = get<FileRepo>()
                    result.mapNotNull { createTempImageFile(fileRepo, it)?.absolutePath }.toSet()
                }.onSuccess { addAttachmentsResult.emit(it) }
                    .onFailure { e -> logErrorAndToast(e.message.toString(), TAG) }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Started on every onStart, so pending paths are turned into actions once the fragment is
        // visible.
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            addAttachmentsResult.collect {
                if (it != null){
                    performAction(Action.AddLocalAttachments(it))
                    // Resetting to null marks the set as handled, so a later emission of the same
                    // set still reaches this collector.
                    addAttachmentsResult.emit(null)
                }
            }

        }
    }

    override fun render(viewState: TaskDetailsModel.ViewState) {
        var shouldRender = true

        // When the state carries a navigation action, the first callback handles it and sets
        // shouldRender to false. For that state only the progress bar is then updated.
        viewState.showNavigationAction.getValue(
            {
                shouldRender = false
                when (it) {
                    is NavigationAction.CompleteTaskWithReport -> showLocationSelector(it.task)
                    is NavigationAction.TaskUnavailable -> showErrorDialog(
                        requireActivity(),
                        it.task.title ?: getString(R.string.default_task_title),
                        getString(R.string.unavailable)
                    )
                        .also { MainCoordinator.showPreviousDestination() }
                }
            },
            { shouldRender = true }
        )

        if (shouldRender) {
            // update the toolbar
            toolbarState = ToolbarState(
                title = viewState.task.title ?: getString(R.string.default_task_title),
                showBackButton = true
            )

            // initialize state from initial viewState
            if (!::taskUpdate.isInitialized) {
                // Seeding both copies from the same task makes the first render show no edits,
                // which keeps the update button disabled.
                taskUpdate = viewState.task
                originalTask = viewState.task
            }

            // Runs only when a location came back from the drop-point screen. It opens the report
            // form with that location, but only if the task has a report form id; otherwise it
            // does nothing.
            locationResult.getValue(
                { location ->
                    // if report form present, navigate to create a new report
                    viewState.task.reportFormId?.let {
                        MainCoordinator.showDestination(
                            Screen.REPORT_FORM,
                            Bundle().apply {
                                putScreenArgs(Screen.Args.MISSION_ID, viewState.task.missionId)
                                putScreenArgs(Screen.Args.TASK_ID, viewState.task.id)
                                putScreenArgs(Screen.Args.REPORT_FORM_ID, it)
                                putScreenArgsParcelable(Screen.Args.LOCATION, location)
                            }
                        )
                    }
                }
            )

            viewState.updateResult.getValue({

                // A completed task shows the thank-you dialog and navigates back. A success or
                // failure shows the matching dialog and stays on this screen; any other value
                // shows nothing.
                when (it) {
                    UpdateResult.TASK_COMPLETE -> showTaskUpdateResult(true, true)
                    UpdateResult.TASK_UPDATE_SUCCESS -> showTaskUpdateResult(true, false)
                    UpdateResult.TASK_UPDATE_FAIL -> showTaskUpdateResult(false, false)
                    else -> {}
                }

                // sync local task state with the latest task unless it was completed
                if (it != UpdateResult.TASK_COMPLETE){
                    taskUpdate = viewState.task
                    originalTask = viewState.task
                }

            })

            // For example, view-state ids {a, b, c} against stored attachments {a, b} gives true.
            editedAttachments = viewState.attachments.map { it.id }.toSet() != viewState.task.attachments

            // Content views are filled only once loading has finished; while loading they keep
            // what they showed before.
            if (!viewState.isLoading) {
                val task = viewState.task

                requireView().apply {
                    findViewById<TextView>(R.id.task_details_header_title_textView).text =
                        task.title ?: getString(R.string.task_details)
                    findViewById<ImageView>(R.id.task_details_priority_imageView)
                        .setImageResource(selectPriorityIcon(task.priority))
                    findViewById<TextView>(R.id.task_details_due_date_textView).text =
                        setDueDateText(task.dueDate)
                    findViewById<TextView>(R.id.task_details_priority_textView).text =
                        setPriorityText(task.priority)
                    findViewById<TextView>(R.id.task_details_coordinates_textView).text =
                        task.location.formatLocation()
                    findViewById<TextView>(R.id.task_details_description_textView).text =
                        task.description


                    // cast as AttachmentAdapter because I don't know a better way
                    (requireView().findViewById<RecyclerView>(R.id.task_details_attachment_recyclerView).adapter as AttachmentAdapter)
                        .updateState(viewState.attachments.toSet(), viewState.numOfPlaceHolderAttachments)

                    // The report section appears only when the task has a non-blank report form
                    // id.
                    findViewById<ConstraintLayout>(R.id.task_details_submit_report_layout).visibility =
                        if (task.reportFormId.isNullOrBlank()) View.GONE else View.VISIBLE

                    // set up notes editText with character limit
                    findViewById<EditText>(R.id.task_details_notes_editText).setText(
                        taskUpdate.notes ?: task.notes
                        ?: ""
                    )
                    addLimitTextChangeListener(
                        findViewById<EditText>(R.id.task_details_notes_editText),
                        findViewById(R.id.task_details_notes_character_count_textView),
                        200,
                        50
                    ) {
                        // Blank text is stored as null, so clearing notes that were originally
                        // null leaves taskUpdate equal to originalTask. For example, typing spaces
                        // into empty notes keeps the button disabled.
                        taskUpdate = taskUpdate.copy(notes = it.ifBlank { null })
                        enableTaskUpdateButton()
                    }
                    // Re-checked after the notes and attachments are refreshed, because
                    // editedAttachments may have changed in this render.
                    enableTaskUpdateButton()

                    findViewById<ConstraintLayout>(R.id.task_details_subheader_layout).visibility =
                        View.VISIBLE
                    findViewById<NestedScrollView>(R.id.task_details_content_sv).visibility = View.VISIBLE
                }

                // A new adapter is built on every non-loading render, so the spinner's items
                // always reflect the latest task.
                setupStatusSpinner(viewState)
            }
        }

        // handle progress bar visibility
        if (viewState.isLoading) requireView().findViewById<ContentLoadingProgressBar>(R.id.task_details_progressBar)
            .show()
        else requireView().findViewById<ContentLoadingProgressBar>(R.id.task_details_progressBar).hide()
    }

    /**
     * Shows the due-title string followed by the formatted date, or by the not-applicable string
     * when the date is null.
     */
    private fun setDueDateText(instant: Instant?): String {
        val dueDate = instant?.formatDate(DateFormatType.TASK_LIST) ?: getString(R.string.not_applicable)
        return "${getString(R.string.due_title)} $dueDate"
    }

    /**
     * Shows the priority-title string followed by the label for the priority, and UNSUPPORTED uses
     * the generic unsupported string.
     */
    private fun setPriorityText(priority: Task.Priority) : String {
        val priorityText = when (priority){
            Task.Priority.CRITICAL -> getString(R.string.task_priority_critical)
            Task.Priority.HIGH -> getString(R.string.task_priority_high)
            Task.Priority.MEDIUM -> getString(R.string.task_priority_medium)
            Task.Priority.LOW -> getString(R.string.task_priority_low)
            Task.Priority.NONE -> getString(R.string.task_priority_none)
            Task.Priority.UNSUPPORTED -> getString(R.string.unsupported)
        }
        return "${getString(R.string.priority_title)} $priorityText"
    }

    /**
     * UNSUPPORTED shares the icon used for NONE.
     */
    private fun selectPriorityIcon(priority: Task.Priority) : Int{
        return when (priority){
            Task.Priority.CRITICAL -> R.drawable.ic_task_priority_critical
            Task.Priority.HIGH -> R.drawable.ic_task_priority_high
            Task.Priority.MEDIUM -> R.drawable.ic_task_priority_medium
            Task.Priority.LOW -> R.drawable.ic_task_priority_low
            Task.Priority.NONE -> R.drawable.ic_task_priority_none
            Task.Priority.UNSUPPORTED -> R.drawable.ic_task_priority_none
        }

    }

    private fun setupStatusSpinner(viewState: TaskDetailsModel.ViewState) {
        val statusAdapter = TaskDetailsStatusAdapter(viewState.task)

        val statusSpinner = requireView().findViewById<AppCompatSpinner>(R.id.task_details_status_spinner)
        statusSpinner.adapter = statusAdapter
        // The selection prefers the locally edited status and falls back to the task's status.
        statusSpinner.setSelection(statusAdapter.getPosition(taskUpdate.status ?: viewState.task.status))

        statusSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // If the callback reports the status that is already selected, the copy equals the
                // current taskUpdate and the button state does not change.
                taskUpdate = taskUpdate.copy(status = parent.getItemAtPosition(position) as Task.Status)
                enableTaskUpdateButton()
            }
        }
    }

    /**
     * Compares by Task equality, so reverting an edit (for example setting the status back to its
     * original value) disables the button again, unless the attachments differ.
     */
    fun enableTaskUpdateButton() {
            requireView().findViewById<AppCompatButton>(R.id.task_details_update_task_button).isEnabled =
                taskUpdate != originalTask || editedAttachments
    }

    /**
     * Opens a bottom sheet with two ways to choose the report location. Custom location opens the
     * drop-point screen, whose result comes back through POSITION_DROP_KEY and is then handled in
     * onViewCreated and render. Device location goes straight to the report form.
     */
    private fun showLocationSelector(task: Task) {
        val postBottomSheetDialog =
            BottomSheetDialog(requireContext())

        val layout = requireActivity().layoutInflater.inflate(
            R.layout.report_form_location_selector_layout,
            null
        )

        layout.findViewById<LinearLayout>(R.id.report_form_location_selector_custom_location_layout)
            .setOnClickListener {
                postBottomSheetDialog.dismiss()
                MainCoordinator.showDestination(
                    Screen.DROP_POINT,
                    Bundle().apply {
                        putScreenArgs(Screen.Args.MISSION_ID, task.missionId)
                        // The task is expected to carry a report form id here, since the non-null
                        // assertion throws otherwise.
                        putScreenArgs(Screen.Args.REPORT_FORM_ID, task.reportFormId!!)
                        putScreenArgs(Screen.Args.TASK_ID, task.id)
                        putScreenArgs(Screen.Args.RESULT_KEY, POSITION_DROP_KEY)
                    }

                )
            }

        layout.findViewById<LinearLayout>(R.id.report_form_location_selector_device_location_layout)
            .setOnClickListener {
                postBottomSheetDialog.dismiss()
                val locationProviderClient =
                    LocationServices.getFusedLocationProviderClient(requireContext())
                // The last known location is used without requesting a new fix. A null location
                // ends the flow with the sheet already closed and no navigation.
                locationProviderClient.lastLocation.addOnSuccessListener { location ->
                    if (location == null) return@addOnSuccessListener
                    MainCoordinator.showDestination(
                        Screen.REPORT_FORM,
                        Bundle().apply {
                            putScreenArgs(Screen.Args.MISSION_ID, task.missionId)
                            putScreenArgs(Screen.Args.REPORT_FORM_ID, task.reportFormId)
                            putScreenArgs(Screen.Args.TASK_ID, task.id)
                            putScreenArgsParcelable(Screen.Args.LOCATION, location.toLocation())
                        }
                    )
                }
            }

        postBottomSheetDialog.setContentView(layout)
        postBottomSheetDialog.show()
    }

    /**
     * Picks the title and message from the two flags: a completed task thanks the user, a
     * successful update thanks the user, and a failure apologises.
     */
    private fun showTaskUpdateResult(isSuccess: Boolean, isCompleted: Boolean) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        if (isSuccess) {
            if (isCompleted) {
                builder.setTitle(builder.context.getString(R.string.thank_you))
                builder.setMessage(builder.context.getString(R.string.task_completed_success_message))

                // return to the previous screen
                MainCoordinator.showPreviousDestination()
            } else {
                builder.setTitle(builder.context.getString(R.string.thank_you))
                builder.setMessage(builder.context.resources.getString(R.string.task_update_success_message))
            }
        } else {
            builder.setTitle(builder.context.getString(R.string.sorry))
            builder.setMessage(builder.context.resources.getString(R.string.task_update_error_message))
        }

        val dialog = builder.create()
        dialog.show()
        // The dialog closes itself after 2000 ms, with no need for the user to act.
        Handler().postDelayed({ dialog.dismiss() }, 2000)
    }
}
