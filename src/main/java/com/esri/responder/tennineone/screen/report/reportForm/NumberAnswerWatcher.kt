package com.esri.responder.tennineone.screen.report.reportForm

import android.text.Editable
import android.text.TextWatcher

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

class NumberAnswerWatcher(
    private val holder: ReportFormAdapter.NumberQuestionViewHolder,
    private val question: ReportForm.Question
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // no-op
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // no-op
    }

    /**
     * The answer is updated on every keystroke; the other two callbacks are unused.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Whitespace-only text counts as blank and clears the answer. Other text is parsed as a
        // Double, e.g. "12.5" becomes 12.5. Text that is not yet a number, such as "-", clears it.
        if (s.isNotBlank()) {
            holder.adapter.cachedQuestionAnswerMap[question] = try {
                Report.Answer.NumberAnswer(
                    question.fieldName,
                    s.toString().toDouble()
                )
            } catch (e: NumberFormatException) {
                null
            }
        } else {
            holder.adapter.cachedQuestionAnswerMap[question] = null
        }

        // Runs after the map update so the check sees the new value.
        holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
    }
}
