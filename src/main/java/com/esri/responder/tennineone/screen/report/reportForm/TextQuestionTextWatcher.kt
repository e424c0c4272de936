/*
 * Keeps the adapter in step with a text question on every change to its input. Non-blank text is
 * cached as a TextAnswer, and blank text clears the cached answer. The submit button's enabled
 * state is then recomputed, and the holder updates the character-count display from the current
 * length. Only onTextChanged does any work, because the before and after callbacks are empty.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

class TextQuestionTextWatcher(
    private val container: View,
    private val holder: ReportFormAdapter.TextQuestionViewHolder,
    private val question: ReportForm.Question
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (charSequence.isNotBlank()) {
            /**
             *  Keep the entered answer in the adapter's answer cache.
             */
            holder.adapter.cachedQuestionAnswerMap[question] =
                if (charSequence.isNotBlank()) Report.Answer.TextAnswer(question.fieldName, charSequence.toString()) else null

        } else {
            // Blank includes whitespace-only input, so "   " clears the answer the same way an
            // empty field does.
            holder.adapter.cachedQuestionAnswerMap[question] = null
        }

        holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())

        // Both views are looked up in container on each change and are not kept as fields.
        val charCountTextView: TextView =
            container.findViewById(R.id.report_question_text_char_count_textView)

        val editText: EditText = container.findViewById(R.id.report_question_text_editText)

        // The full current length is passed even for blank text, so three spaces give 3.
        holder.shouldShowCharacterLimit(charCountTextView, editText, question, charSequence.length)
    }

    override fun afterTextChanged(editable: Editable?) {
    }

}
