/*
 * Builds and binds the report form's question rows and keeps the user's input for the form in
 * public caches. updateReportForm must come first: it sets the form, sorts the questions and
 * resets the caches, and the item count and view types follow from that state. Each row type has
 * its own view holder built with a reference to this adapter. Through it a holder reads the
 * current form, maxLength and parentJob, or changes the caches and calls onEnableSubmitReport. The
 * screen reads the results back through getAnswers and getAttachments.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.view.recyclerView.AttachmentAdapter
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * The question list of a report form: one row per question sorted by position, then an attachments
 * row when the form supports attachments. Answers and attachments are kept in the caches below and
 * read back on submit.
 */
class ReportFormAdapter(
    enableSubmitReportButton: (Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept as a property so view holders can report a change in the submit state;
     * AttachmentsViewHolder calls it after a removal.
     */
    val onEnableSubmitReport: (Boolean) -> Unit = enableSubmitReportButton

    /**
     * A question with no key or a null value counts as unanswered, both for the submit check and
     * for getAnswers.
     */
    val cachedQuestionAnswerMap: MutableMap<ReportForm.Question, Report.Answer?> = mutableMapOf()

    /**
     * Set only in updateReportForm. While it is null there is no attachments row, no choice
     * thumbnails, and AttachmentsViewHolder binds nothing.
     */
    var cachedReportForm: ReportForm? = null

    /**
     * A set, so an attachment added twice is kept once as far as Attachment equality goes.
     */
    val cachedAttachments: MutableCollection<Attachment> = mutableSetOf()

    /**
     * Scope for the thumbnail loads that single-choice rows launch on the UI dispatcher.
     */
    val parentJob: ParentJob = ParentJob()

    /**
     * Sorted copy of the form's questions; positions below its size are question rows.
     */
    private var questions: List<ReportForm.Question> = emptyList()

    /** A new form clears the answers and attachments kept for the previous one. */
    fun updateReportForm(reportForm: ReportForm) {
        // An equal form keeps the cached answers and attachments, so the same form delivered again
        // does not wipe the user's input.
        if (reportForm == cachedReportForm) return
        cachedReportForm = reportForm
        cachedQuestionAnswerMap.clear()
        cachedAttachments.clear()
        questions = reportForm.questions.sortedWith(QuestionPositionComparator())
        notifyDataSetChanged()
        // Right after the reset this is true only when the form has no required question.
        onEnableSubmitReport(shouldEnableSubmitReportButton())
    }

    /**
     * Drops unanswered entries so the result type can be non-null.
     */
    fun getAnswers(): Map<ReportForm.Question, Report.Answer> =
        cachedQuestionAnswerMap.filterValues { it != null }.mapValues { it.value!! }

    /**
     * Returns a copy, so later edits to the cache do not change what the caller holds.
     */
    fun getAttachments(): Collection<Attachment> = cachedAttachments.toList()

    /** Every required question holds an answer (a multiple choice one at least one choice). */
    fun shouldEnableSubmitReportButton(): Boolean = questions.filter { it.isRequired }.all { question ->
        when (val answer = cachedQuestionAnswerMap[question]) {
            // A required text answer plus a required multiple choice answer with an empty set
            // gives false; a form with no required question gives true.
            null -> false
            is Report.Answer.MultipleChoiceAnswer -> answer.answer.isNotEmpty()
            else -> true
        }
    }

    /**
     * The attachments row adds one only when the form supports attachments, so 4 questions give 5
     * rows.
     */
    override fun getItemCount(): Int =
        questions.size + if (cachedReportForm?.supportsAttachments == true) 1 else 0

    /**
     * Positions past the questions are the attachments row; question rows use their type's
     * ordinal, which never equals ATTACHMENTS.
     */
    override fun getItemViewType(position: Int): Int =
        if (position >= questions.size) ATTACHMENTS else questions[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layout: Int) = inflater.inflate(layout, parent, false)
        // Types without their own branch, MULTI_LINE_TEXT among them, fall to the text holder,
        // whose bind handles multi-line; single and multiple choice share one layout.
        return when (viewType) {
            ATTACHMENTS -> AttachmentsViewHolder(inflate(R.layout.report_question_attachments_item_layout), this)
            ReportForm.Question.Type.NUMBER.ordinal -> NumberQuestionViewHolder(inflate(R.layout.report_question_number_item_layout), this)
            ReportForm.Question.Type.SINGLE_CHOICE.ordinal -> SingleChoiceQuestionViewHolder(inflate(R.layout.report_question_choice_item_layout), this)
            ReportForm.Question.Type.MULTIPLE_CHOICE.ordinal -> MultipleChoiceQuestionViewHolder(inflate(R.layout.report_question_choice_item_layout), this)
            ReportForm.Question.Type.DROP_DOWN.ordinal -> DropDownQuestionViewHolder(inflate(R.layout.report_question_dropdown_item_layout), this)
            ReportForm.Question.Type.DATE_TIME.ordinal -> DateTimeQuestionViewHolder(inflate(R.layout.report_question_date_time_item_layout), this)
            else -> TextQuestionViewHolder(inflate(R.layout.report_question_text_item_layout), this)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The attachments row goes first because it has no question, and its position is out of
        // range for questions.
        if (holder is AttachmentsViewHolder) {
            holder.bind()
            return
        }
        val question = questions[position]
        // Required questions get a trailing asterisk, so label Name becomes "Name *".
        holder.itemView.findViewById<TextView>(R.id.report_question_label_textView).text =
            if (question.isRequired) "${question.label} *" else question.label
        when (holder) {
            is TextQuestionViewHolder -> holder.bind(question)
            is NumberQuestionViewHolder -> holder.bind(question)
            is SingleChoiceQuestionViewHolder -> holder.bind(question)
            is MultipleChoiceQuestionViewHolder -> holder.bind(question)
            is DropDownQuestionViewHolder -> holder.bind(question)
            is DateTimeQuestionViewHolder -> holder.bind(question)
        }
    }

    /**
     * The max of the first enabled text ValueRange validation; null means no length limit, and so
     * no input filter and no counter.
     */
    private fun maxLength(question: ReportForm.Question): Int? = question.validations
        .filterIsInstance<ReportForm.Question.Validation.TextValidation.ValueRange>()
        .firstOrNull { it.isEnabled }?.max

    class TextQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        private var textWatcher: TextWatcher? = null

        fun bind(question: ReportForm.Question) {
            val editText = itemView.findViewById<EditText>(R.id.report_question_text_editText)
            if (question.type == ReportForm.Question.Type.MULTI_LINE_TEXT) {
                editText.setSingleLine(false)
                editText.setOnTouchListener(MultiLineTextTouchListener)
            }
            adapter.maxLength(question)?.let { editText.filters = arrayOf(InputFilter.LengthFilter(it)) }
            // Holders are recycled across questions, so the previous question's watcher is removed
            // first; otherwise it would keep reacting to this field's edits.
            textWatcher?.let { editText.removeTextChangedListener(it) }
            textWatcher = TextQuestionTextWatcher(itemView, this, question).also { editText.addTextChangedListener(it) }
            // Sets the counter for the text the field already holds.
            shouldShowCharacterLimit(
                itemView.findViewById(R.id.report_question_text_char_count_textView), editText, question, editText.text.length
            )
        }

        /** Shows "length/max" under the field when the question limits its length. */
        fun shouldShowCharacterLimit(textView: TextView, editText: EditText, question: ReportForm.Question, length: Int) {
            val max = adapter.maxLength(question)
            // With max 50, an empty unfocused field hides the counter and 12 typed characters show
            // "12/50"; with no max it stays hidden.
            textView.visibility = if (max != null && editText.hasFocus() || max != null && length > 0) View.VISIBLE else View.GONE
            if (max != null) textView.text = "$length/$max"
        }
    }

    class NumberQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        private var textWatcher: TextWatcher? = null

        fun bind(question: ReportForm.Question) {
            val editText = itemView.findViewById<EditText>(R.id.report_question_number_editText)
            // Removes the recycled holder's previous watcher, as in TextQuestionViewHolder.
            textWatcher?.let { editText.removeTextChangedListener(it) }
            textWatcher = NumberAnswerWatcher(this, question).also { editText.addTextChangedListener(it) }
        }
    }

    class SingleChoiceQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        fun bind(question: ReportForm.Question) {
            val container = itemView.findViewById<LinearLayout>(R.id.report_question_choices_layout)
            // A recycled row still holds the previous question's choices.
            container.removeAllViews()
            val choices = question.choices.orEmpty().sortedBy { it.position }
            // All rows are inflated before any listener is set, because each choice's listener
            // receives every checkbox of the question.
            val rows = choices.map {
                LayoutInflater.from(itemView.context).inflate(R.layout.checkbox_icon_view_item_layout, container, false)
            }
            val checkboxes = rows.map { it.findViewById<CheckBox>(R.id.checkboxIconView_item_layout_checkBox) }
            val form = adapter.cachedReportForm
            choices.forEachIndexed { index, choice ->
                val row = rows[index]
                checkboxes[index].text = choice.label
                checkboxes[index].setOnCheckedChangeListener(
                    SingleChoiceCheckedChangeListener(checkboxes[index], choice, index, row, checkboxes, this, question)
                )
                // Only the question whose field name is the form's unique-value field gets
                // thumbnails; the info is matched by choice value and is null when no entry
                // matches.
                if (form != null && form.uniqueValueQuestionFieldName == question.fieldName) {
                    val info = form.thumbnailInfoList().find { it.uniqueValue == choice.value }
                    // One load per choice, launched on the UI dispatcher in the adapter's
                    // parentJob scope.
                    adapter.parentJob.scope(CoroutineDispatchers.UI).launch { singleChoiceThumbnailLoad(row, info) }
                } else {
                    row.findViewById<ImageView>(R.id.checkboxIconView_item_layout_icon_imageView).visibility = View.GONE
                }
                container.addView(row)
            }
        }
    }

    class MultipleChoiceQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        fun bind(question: ReportForm.Question) {
            val container = itemView.findViewById<LinearLayout>(R.id.report_question_choices_layout)
            container.removeAllViews()
            // One selection set per bind, shared by all of this question's listeners, so a rebind
            // starts from an empty set.
            val answers = mutableSetOf<String>()
            val choices = question.choices.orEmpty().sortedBy { it.position }
            // Built in code, not from the icon row layout, so multiple choice rows show no
            // thumbnail.
            val checkboxes = choices.map { choice -> CheckBox(itemView.context).apply { text = choice.label } }
            choices.forEachIndexed { index, choice ->
                checkboxes[index].setOnCheckedChangeListener(
                    MultipleChoiceCheckedListener(index, choice, itemView, answers, checkboxes, this, question)
                )
                container.addView(checkboxes[index])
            }
        }
    }

    class DropDownQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        fun bind(question: ReportForm.Question) {
            val choices = question.choices.orEmpty().sortedBy { it.position }
            val hasThumbnails = adapter.cachedReportForm?.uniqueValueQuestionFieldName == question.fieldName
            // One icon loader per sorted choice, in the same order; without thumbnails each one is
            // NoOpImageClick.
            val iconLoads: List<(ImageView) -> Unit> =
                choices.map { if (hasThumbnails) DropDownThumbnailClick(it, this) else NoOpImageClick }
            // An optional question gets an empty first entry (see DropDownItemSelectedListener).
            val labels: List<CharSequence> = (if (question.isRequired) emptyList() else listOf("")) + choices.map { it.label }
            val spinner = itemView.findViewById<Spinner>(R.id.report_question_dropdown_spinner)
            spinner.adapter = ArrayAdapter(itemView.context, android.R.layout.simple_spinner_dropdown_item, labels)
            val listener = DropDownItemSelectedListener(this, question, labels, iconLoads, choices)
            val imageView = itemView.findViewById<ImageView>(R.id.report_question_dropdown_imageView)
            // Wraps the selection listener so the icon follows each selection after the listener
            // has handled it.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    listener.onItemSelected(parent, view, pos, id)
                    // Shifts past the empty entry of an optional question. For an optional
                    // question with choices A and B the labels are "", A, B. Position 2 gives
                    // index 1, B's loader, and position 0 gives -1, so getOrNull loads nothing.
                    val index = if (question.isRequired) pos else pos - 1
                    iconLoads.getOrNull(index)?.invoke(imageView)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = listener.onNothingSelected(parent)
            }
        }
    }

    class DateTimeQuestionViewHolder(view: View, val adapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        fun bind(question: ReportForm.Question) {
            // Resets the text, since a recycled row may still show another question's value; each
            // bind also starts from a fresh Calendar set to now.
            itemView.findViewById<TextView>(R.id.report_question_date_time_textView).setText(R.string.field_not_set)
            itemView.setOnClickListener(DateTimeQuestionClickListener(itemView, this, question, Calendar.getInstance()))
        }
    }

    class AttachmentsViewHolder(view: View, val reportFormAdapter: ReportFormAdapter) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // Without a form there is no mission id, and the row binds nothing.
            val missionId = reportFormAdapter.cachedReportForm?.missionId ?: return
            // A new attachment adapter each bind, showing thumbnails; removing an attachment from
            // it updates the cache and re-checks the submit state.
            val attachmentAdapter = AttachmentAdapter(
                AttachmentAdapter.ViewMode.THUMBNAIL,
                KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentFileDownloader
            ) { attachment ->
                reportFormAdapter.cachedAttachments.remove(attachment)
                reportFormAdapter.onEnableSubmitReport(reportFormAdapter.shouldEnableSubmitReportButton())
            }
            itemView.findViewById<RecyclerView>(R.id.report_form_attachments_recyclerView).apply {
                layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = attachmentAdapter
            }
            // Shows a snapshot of the cached attachments.
            attachmentAdapter.updateState(reportFormAdapter.cachedAttachments.toSet())
            // Taking and picking photos both get this holder, the attachment adapter and the
            // form's mission id.
            itemView.findViewById<Button>(R.id.report_form_take_photo_button)
                .setOnClickListener(ReportFormAttachmentCaptureClickListener(this, attachmentAdapter, missionId))
            itemView.findViewById<Button>(R.id.report_form_pick_photo_button)
                .setOnClickListener(ReportFormAttachmentPickClickListener(this, attachmentAdapter, missionId))
        }
    }

    companion object {
        /**
         * Negative, so it cannot collide with a question type ordinal, which starts at 0.
         */
        private const val ATTACHMENTS = -1
    }
}
