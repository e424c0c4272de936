/*
 * Renders a submitted report as a vertical list with a description row, one row per form question
 * with its answer, and a final attachments row. updateData flattens the report, its form and its
 * attachments into one list of row records and asks the RecyclerView to rebind everything.
 * getItemViewType maps each record's class to a ViewType ordinal, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder casts the record back. Each question row hosts a nested
 * list of answer labels; for single-choice and drop-down questions those labels may carry
 * thumbnails loaded in coroutines launched through parentJob, which is cancelled when the adapter
 * is detached from its RecyclerView.
 */
package com.esri.responder.tennineone.screen.report.reportDetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.HORIZONTAL
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.DateTimeAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.DropDownAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.MultipleChoiceAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.NumberAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.SingleChoiceAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.TextAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.Report.Answer.UnknownAnswer
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.DROP_DOWN
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.SINGLE_CHOICE
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import com.esri.responder.tennineone.common.util.tryLoadFilePath
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import com.esri.responder.tennineone.common.view.recyclerView.BaseViewHolder
import com.esri.responder.tennineone.common.view.recyclerView.TextIconViewAdapter
import com.esri.responder.tennineone.common.view.recyclerView.TextViewAdapter
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsAdapter.ViewType.ATTACHMENTS
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsAdapter.ViewType.DESCRIPTION
import com.esri.responder.tennineone.screen.report.reportDetails.ReportDetailsAdapter.ViewType.QUESTION_ANSWER
import java.io.FileNotFoundException
import kotlinx.coroutines.launch

class ReportDetailsAdapter : RecyclerView.Adapter<ReportDetailsAdapter.ReportDetailViewHolder<*>>() {

    /**
     * Owns the scope in which question rows launch their thumbnail coroutines, and is cancelled in
     * onDetachedFromRecyclerView.
     */
    val parentJob = ParentJob()
    /**
     * Kept from the last updateData call; rows are bound from data, not from these two fields.
     */
    private var report: Report? = null
    private var reportForm: ReportForm? = null
    /**
     * Row records in display order: one DescriptionData first, then one QuestionAnswerData per
     * form question, then one AttachmentsData last. A record of any other class makes
     * getItemViewType throw.
     */
    private val data: MutableList<Any> = mutableListOf()
    /**
     * Assigned in updateData. Rows are only bound after data has been filled there, so question
     * rows never read this before it is set.
     */
    private lateinit var thumbnailInfo: ResponderFileTransferMediator.ReportFormThumbnailInfo

    /**
     * Replaces all rows. For a form with three questions the list becomes five entries: the
     * description at 0, the questions at 1 to 3 in form order, and the attachments at 4.
     * numOfPlaceHolders is passed through unchanged to the attachment list.
     */
    fun updateData(
        report: Report,
        reportForm: ReportForm,
        attachments: Collection<Attachment>,
        numOfPlaceHolders: Int
    ) {
        this.report = report
        this.reportForm = reportForm
        // Derived once from the form and the report, so every question row bound after this call
        // uses the same thumbnail source.
        thumbnailInfo = reportForm.thumbnailInfo(report)

        // Cleared before rebuilding, so repeated calls replace the rows instead of appending to
        // them.
        data.clear()

        data.add(DescriptionData(reportForm.description))
        reportForm.questions.forEach { question ->
            val answer = report.answers.firstOrNull { question.fieldName == it.fieldName() }
            data.add(QuestionAnswerData(question, answer))
        }
        data.add(AttachmentsData(attachments, numOfPlaceHolders))

        // A full refresh is used because both the row count and every row may change.
        notifyDataSetChanged()
    }

    //region Adapter Methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportDetailViewHolder<*> {
        // viewType is the ordinal returned by getItemViewType, so indexing values() recovers the
        // enum. Both sides use ordinal, so the mapping holds even if the enum entries are
        // reordered.
        return when (ViewType.values()[viewType]) {
            DESCRIPTION -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.report_description_item_layout, parent, false)
                DescriptionViewHolder(view)
            }
            QUESTION_ANSWER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.report_details_item_layout, parent, false)
                QuestionAnswerViewHolder(view)
            }
            ATTACHMENTS -> {
                // Attachments reuse the question row layout; AttachmentsViewHolder fills its title
                // text view and its nested RecyclerView.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.report_details_item_layout, parent, false)
                AttachmentsViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: ReportDetailViewHolder<*>, position: Int) {
        // The holder class was chosen from the record at the same position, so each cast matches
        // that record's type.
        when (holder) {
            is DescriptionViewHolder -> holder.bind(data[position] as DescriptionData)
            is QuestionAnswerViewHolder -> holder.bind(data[position] as QuestionAnswerData)
            is AttachmentsViewHolder -> holder.bind(data[position] as AttachmentsData)
        }
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        // Any record class added to data without a matching ViewType ends in the else branch and
        // throws.
        return when (data[position]) {
            is DescriptionData -> DESCRIPTION.ordinal
            is QuestionAnswerData -> QUESTION_ANSWER.ordinal
            is AttachmentsData -> ATTACHMENTS.ordinal
            else -> throw IllegalArgumentException("Unknown type")
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Cancels the job that owns the thumbnail coroutines launched by question rows, before the
        // adapter detaches.
        parentJob.cancel()
        super.onDetachedFromRecyclerView(recyclerView)
    }
    //endregion

    private data class DescriptionData(val description: String)

    /**
     * answer is null when the report has no answer with the question's field name.
     */
    private data class QuestionAnswerData(
        val question: ReportForm.Question,
        val answer: Report.Answer?
    )

    private data class AttachmentsData(
        val attachments: Collection<Attachment>,
        val numOfPlaceHolders: Int
    )

    enum class ViewType {
        DESCRIPTION,
        QUESTION_ANSWER,
        ATTACHMENTS
    }

    /**
     * Common base for the three row holders, so the adapter can be typed over one holder class
     * while each subclass binds its own record type.
     */
    abstract class ReportDetailViewHolder<T>(view: View) : BaseViewHolder<T>(view)

    private class DescriptionViewHolder(view: View) :
        ReportDetailViewHolder<DescriptionData>(view) {
        override fun bind(item: DescriptionData) {
            with(itemView.findViewById<TextView>(R.id.report_description_textView)) {
                text = item.description
            }
        }
    }

    /**
     * Declared inner because binding reads the adapter's thumbnailInfo and parentJob.
     */
    private inner class QuestionAnswerViewHolder(view: View) :
        ReportDetailViewHolder<QuestionAnswerData>(view) {

        override fun bind(item: QuestionAnswerData) {
            val answerStringList = getAnswerStrings(item.question, item.answer)
            itemView.findViewById<TextView>(R.id.report_details_item_title_textView)
                .text = item.question.label


            // Only single-choice and drop-down questions can get icons. Every other question type
            // shows plain text rows, and so do these two when the thumbnail info has no unique
            // value.
            val adapter =
                if (item.question.type == SINGLE_CHOICE || item.question.type == DROP_DOWN) {
                    if (thumbnailInfo.uniqueValue == null) {  // No thumbnails
                        TextViewAdapter(answerStringList)
                    } else {
                        // Each label is paired with a callback that receives an ImageView; the
                        // callback launches a coroutine that fills that view.
                        TextIconViewAdapter(answerStringList.map {
                            it to fun(imageView: ImageView): Unit {
                                // Runs on the UI dispatcher within parentJob's scope. The when
                                // below takes thumbnailInfo as Any and picks the downloader and
                                // the fallback drawables from its runtime class; each matched
                                // branch resolves its downloader from Koin and yields a file path
                                // or null.
                                parentJob.scope(CoroutineDispatchers.UI).launch {
                                    // Thumbnail path, type-specific fallback drawable, generic fallback drawable
                                    val (imageUri, placeholderDrawableIdFromDownloader, errorDrawableIdFromDownloader) = when (val info: Any = thumbnailInfo) {
                                        is Mission -> {
                                            val koin = KoinInjector.koin()
                                            val fileDownloader = koin
                                                .get<ResponderFileTransferMediator>().missionThumbnailDownloader
                                            val imageUri = fileDownloader.tryLoadFilePath(info)
                                            Triple(
                                                imageUri,
                                                R.drawable.ic_map_thumbnail_default,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                        is OfflineMapArea -> {
                                            val koin = KoinInjector.koin()
                                            val fileDownloader = koin
                                                .get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader
                                            val imageUri = fileDownloader.tryLoadFilePath(info)
                                            Triple(
                                                imageUri,
                                                R.drawable.ic_map_thumbnail_default,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                        is Task -> {
                                            val koin = KoinInjector.koin()
                                            val fileDownloader = koin
                                                .get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader
                                            // Task thumbnails are looked up by the task's status
                                            // and mission id rather than by the task itself.
                                            val taskInfo = ResponderFileTransferMediator.TaskStatusInfo(info.status, info.missionId)
                                            val imageUri = fileDownloader.tryLoadFilePath(taskInfo)
                                            Triple(
                                                imageUri,
                                                R.drawable.ic_unknown_task_status,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
                                            val koin = KoinInjector.koin()
                                            val fileDownloader = koin
                                                .get<ResponderFileTransferMediator>().reportFormThumbnailDownloader
                                            val imageUri = fileDownloader.tryLoadFilePath(info)
                                            Triple(
                                                imageUri,
                                                R.drawable.ic_report_form_default,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                        is Attachment -> {
                                            val koin = KoinInjector.koin()
                                            val fileDownloader = koin
                                                .get<ResponderFileTransferMediator>().attachmentThumbnailDownloader
                                            val imageUri = fileDownloader.tryLoadFilePath(info)
                                            // Attachments have no type-specific fallback, so only
                                            // the generic image icon can be shown for them.
                                            Triple(
                                                imageUri,
                                                null,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                        else -> {
                                            // An unmatched type gets no path, which sends control
                                            // to the no-thumbnail branch below, where the generic
                                            // icon is shown.
                                            Triple(
                                                null,
                                                R.drawable.icon_file_image,
                                                R.drawable.icon_file_image
                                            )
                                        }
                                    }

                                    if (imageUri != null) { // There should be a thumbnail
                                        try {
                                            // On a failed load Glide shows the type-specific
                                            // drawable, or the generic one when the first is null.
                                            // clearOnDetach clears the request when the image view
                                            // is detached from its window.
                                            Glide.with(imageView.context)
                                                .load(imageUri)
                                                .apply(RequestOptions().error(placeholderDrawableIdFromDownloader ?: errorDrawableIdFromDownloader))
                                                .into(imageView)
                                                .clearOnDetach()
                                        } catch (e: FileNotFoundException) {
                                            // A FileNotFoundException raised while starting the
                                            // request gets the same fallback order as a missing
                                            // path.
                                            if (placeholderDrawableIdFromDownloader != null) {
                                                imageView.setImageResource(placeholderDrawableIdFromDownloader)
                                            } else if (errorDrawableIdFromDownloader != null) {
                                                imageView.setImageResource(errorDrawableIdFromDownloader)
                                            }
                                        }
                                    } else { // No thumbnail available
                                        if (placeholderDrawableIdFromDownloader != null) {
                                            imageView.setImageResource(placeholderDrawableIdFromDownloader)
                                        } else if (errorDrawableIdFromDownloader != null) {
                                            imageView.setImageResource(errorDrawableIdFromDownloader)
                                        }
                                    }
                                }
                            }
                        })
                    }
                } else {
                    TextViewAdapter(answerStringList)
                }

            // The nested list gets a new adapter on every bind, so entries from a recycled row are
            // replaced.
            with(itemView.findViewById<RecyclerView>(R.id.report_details_item_recyclerView)) {
                this.adapter = adapter
                // A recycled row drops the divider of the question it showed before. A divider is
                // only useful between entries, so it is skipped for zero or one answer.
                while (itemDecorationCount > 0) removeItemDecorationAt(0)
                if (answerStringList.size > 1) {
                    this.addItemDecoration(
                        DividerItemDecoration(
                            this.context,
                            DividerItemDecoration.VERTICAL
                        )
                    )
                }
            }
        }

        /**
         * Turns an answer into display strings. Choice answers map stored values back to the
         * question's choice labels. With choices (a, Yes) and (b, No), a single-choice answer b
         * yields [No]. A value with no matching choice, or a question whose choices are null,
         * yields an empty list.
         */
        private fun getAnswerStrings(
            question: ReportForm.Question,
            answer: Report.Answer?
        ): List<String> {
            return when (answer) {
                is TextAnswer -> listOf(answer.answer)
                is NumberAnswer -> listOf(answer.answer.toString())
                is SingleChoiceAnswer -> {
                    question.choices
                        ?.filter { it.value == answer.answer }
                        ?.map { it.label }
                        ?: emptyList()
                }
                is MultipleChoiceAnswer -> {
                    // Labels come out in the order of the question's choices, not in the order of
                    // the answer. An answer [b, a] over choices a then b gives [Yes, No].
                    question.choices
                        ?.filter { choice -> answer.answer.any { it == choice.value } }
                        ?.map { it.label }
                        ?: emptyList()
                }
                is DropDownAnswer -> {
                    question.choices
                        ?.filter { it.value == answer.answer }
                        ?.map { it.label }
                        ?: emptyList()
                }
                is DateTimeAnswer -> listOf(formatDate(answer.answer, DateFormatType.TASK_LIST))
                is UnknownAnswer -> throw IllegalArgumentException("Unknown answer type")
                // An unanswered question shows an empty nested list, and with no entries no
                // divider is added.
                null -> emptyList()
            }
        }
    }

    private inner class AttachmentsViewHolder(view: View) :
        ReportDetailViewHolder<AttachmentsData>(view) {
        override fun bind(item: AttachmentsData) {
            with(itemView.findViewById<TextView>(R.id.report_details_item_title_textView)) {
                text = getString(R.string.images)
            }
            // Resolves the attachment file downloader from Koin on each bind and hands it to a new
            // thumbnail-mode adapter.
            val koin = KoinInjector.koin()
            val fileDownloader = koin
                .get<ResponderFileTransferMediator>().attachmentFileDownloader
            val adapter = AttachmentAdapter(
                AttachmentAdapter.ViewMode.THUMBNAIL,
                fileDownloader
            )

            with(itemView.findViewById<RecyclerView>(R.id.report_details_item_recyclerView)) {
                this.adapter = adapter
                // Attachments are laid out in a single horizontally scrolling row.
                layoutManager = LinearLayoutManager(this.context, HORIZONTAL, false)
            }
            // State is pushed after the adapter is attached. toSet drops attachments that are
            // equal to one another, and numOfPlaceHolders comes straight from updateData.
            adapter.updateState(item.attachments.toSet(), item.numOfPlaceHolders)
        }


    }

}
