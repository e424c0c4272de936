/*
 * Shows one mission's details: title, owner, created and modified dates, an optional summary and
 * description, and a map thumbnail. The MVI component comes from two Koin lookups that share the
 * screen name as qualifier, and the first lookup gets the mission id from the screen arguments.
 * Each render rebuilds the toolbar state and fills the text views. It also cancels the previous
 * thumbnail coroutine before launching a new one on the UI dispatcher. That coroutine picks a
 * thumbnail downloader and a fallback drawable by the runtime type of the mission value, then
 * loads the file with Glide or shows the drawable.
 */
package com.esri.responder.tennineone.screen.missionOverview.details

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.responder.tennineone.NavigationHostActivity
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.mvi.impl.MviFragment
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.getRequiredScreenArgs
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import java.io.FileNotFoundException

class MissionDetailsView : MviFragment<MissionDetailsModel.ViewState, MissionDetailsIntent.Action>() {

    /**
     * Holds the latest thumbnail coroutine so the next render can cancel it; otherwise a slower,
     * older load could finish after a newer render and overwrite its image.
     */
    private var thumbnailJob: Job? = null

    /**
     * Inside with, this is the screen name string, not the fragment, so both named(this) calls
     * resolve their bindings by that name.
     */
    override fun createMviComponent(): MviComponent<MissionDetailsModel.ViewState, MissionDetailsIntent.Action> =
        with(Screen.MISSION_DETAILS.name) {
            MviComponent(
                getKoin().get(qualifier = named(this)) {
                    // The mission id from the fragment arguments becomes the injection parameter
                    // of the first lookup only; the second lookup takes no parameters.
                    parametersOf(arguments?.getRequiredScreenArgs(Screen.Args.MISSION_ID))
                },
                getKoin().get(qualifier = named(this))
            )
        }

    /**
     * Assigned on each render; as a lateinit property, reading it before the first render throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var toolbarState: NavigationHostActivity.ToolbarState

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mission_details_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The summary scrolls inside its own box.
        val summaryTextView = this.view!!.findViewById<TextView>(R.id.missions_details_summary_textView)
        summaryTextView.movementMethod = ScrollingMovementMethod()
        // Asking the parent not to intercept keeps a scrolling container around the text view from
        // taking the drag, and returning false lets the text view still handle the touch itself.
        summaryTextView.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
    }

    override fun render(viewState: MissionDetailsModel.ViewState) {
        // Cancelled first so that at most one thumbnail load is running for this fragment.
        thumbnailJob?.cancel()

        toolbarState = NavigationHostActivity.ToolbarState(
            title = viewState.mission.title,
            subTitle = getString(R.string.mission_details),
            showBackButton = true,
            showSettingsButton = true
        )

        view!!.findViewById<TextView>(R.id.missions_details_map_title_textView).text = viewState.mission.title
        view!!.findViewById<TextView>(R.id.missions_details_info_owner_textView).text = viewState.mission.owner
        view!!.findViewById<TextView>(R.id.missions_details_info_created_textView).text =
            viewState.mission.createdDate.formatDate(DateFormatType.MISSION_OVERVIEW)
        view!!.findViewById<TextView>(R.id.missions_details_info_modified_textView).text =
            viewState.mission.modifiedDate.formatDate(DateFormatType.MISSION_OVERVIEW)

        // isNotBlank treats whitespace-only text as empty, and GONE removes the section from the
        // layout instead of leaving blank space.
        if (viewState.mission.summary.isNotBlank()) {
            view!!.findViewById<LinearLayout>(R.id.mission_details_summary_layout).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.missions_details_summary_textView).text =
                viewState.mission.summary
        } else {
            view!!.findViewById<LinearLayout>(R.id.mission_details_summary_layout).visibility = View.GONE
        }

        if (viewState.mission.description.isNotBlank()) {
            view!!.findViewById<LinearLayout>(R.id.mission_details_description_layout).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.missions_details_description_textView).text =
                viewState.mission.description
        } else {
            view!!.findViewById<LinearLayout>(R.id.mission_details_description_layout).visibility = View.GONE
        }

        // Launched in the parent job's scope, so cancelling the parent job also stops this load.
        thumbnailJob = parentJob.scope(CoroutineDispatchers.UI).launch {
            val imageView = view!!.findViewById<ImageView>(R.id.missions_details_map_imageView)

            // Declared as Int? so the later (fallbackResId ?: defaultResId)?.let chains type-check
            // against a nullable fallback.
            val defaultResId: Int? = R.drawable.ic_map_thumbnail_default
            val requestOptions = RequestOptions()
            var fallbackResId: Int? = defaultResId

            // The value is widened to Any so each type branch can be tested. For a Task, the
            // fallback becomes ic_unknown_task_status and the lookup key is a TaskStatusInfo built
            // from its status and missionId. An Attachment sets the fallback to null, but null ?:
            // defaultResId still gives the default map thumbnail. An unmatched type yields a null
            // path and goes straight to the default drawable.
            val filePath = when (val mission: Any = viewState.mission) {
                is Mission -> {
                    fallbackResId = R.drawable.ic_map_thumbnail_default
                    KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader
                        .tryLoadFilePath(mission)
                }
                is OfflineMapArea -> {
                    fallbackResId = R.drawable.ic_map_thumbnail_default
                    KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader
                        .tryLoadFilePath(mission)
                }
                is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                    fallbackResId = R.drawable.ic_report_form_default
                    KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader
                        .tryLoadFilePath(mission)
                }
                is Attachment -> {
                    fallbackResId = null
                    KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader
                        .tryLoadFilePath(mission)
                }
                is Task -> {
                    fallbackResId = R.drawable.ic_unknown_task_status
                    KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader
                        .tryLoadFilePath(
                            ResponderFileTransferMediator.TaskStatusInfo(mission.status, mission.missionId)
                        )
                }
                else -> null
            }

            // Without a thumbnail, show the type's drawable, or else the default map thumbnail
            if (filePath != null) {
                try {
                    // The error drawable covers load failures that Glide reports later, while the
                    // catch covers a FileNotFoundException thrown during the call. clearOnDetach
                    // clears the request when the image view is detached.
                    Glide.with(imageView.context)
                        .load(filePath)
                        .apply((fallbackResId ?: defaultResId)?.let { requestOptions.error(it) } ?: requestOptions)
                        .into(imageView)
                        .clearOnDetach()
                } catch (fileNotFoundException: FileNotFoundException) {
                    (fallbackResId ?: defaultResId)?.let { imageView.setImageResource(it) }
                }
            } else {
                (fallbackResId ?: defaultResId)?.let { imageView.setImageResource(it) }
            }
        }
    }
}
