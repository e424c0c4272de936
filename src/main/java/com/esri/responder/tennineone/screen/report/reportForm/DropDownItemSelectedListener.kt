/*
 * Records the answer to a drop-down report question whenever the spinner selection changes. It
 * stores the answer in the adapter's shared cachedQuestionAnswerMap, keyed by the question, and
 * then asks the adapter to re-evaluate whether the report can be submitted.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.View
import android.widget.AdapterView
import android.widget.ImageView

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

class DropDownItemSelectedListener(
    private val holder: ReportFormAdapter.DropDownQuestionViewHolder,
    private val question: ReportForm.Question,
    private val choicesString: List<CharSequence>,
    private val choicesIconLoadFunctions: List<(ImageView) -> Unit>,
    private val choices: List<Any>
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        // For required questions, the position indexes choices directly, so position 2 reads
        // choices[2].
        if (question.isRequired) {
            holder.adapter.cachedQuestionAnswerMap[question] =
                Report.Answer.DropDownAnswer(
                    question.fieldName,
                    (choices[pos] as ReportForm.Question.Choice).value
                )
        } else {
            // Optional questions have an empty first entry, so choices are shifted by one
            if (pos > 0) {
                // For example, position 3 reads choices[2]. The element must be a
                // ReportForm.Question.Choice, or the cast throws ClassCastException.
                holder.adapter.cachedQuestionAnswerMap[question] =
                    Report.Answer.DropDownAnswer(
                        question.fieldName,
                        (choices[pos - 1] as ReportForm.Question.Choice).value
                    )
            } else {
                // Position 0 is the blank entry, so the key is kept with a null value, which marks
                // the question as unanswered.
                holder.adapter.cachedQuestionAnswerMap[question] = null
            }
        }

        // This runs after every selection so that the submit button follows the updated map.
        holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
    }

    /**
     * Any previously cached answer is left as it is.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // no-op
    }
}
