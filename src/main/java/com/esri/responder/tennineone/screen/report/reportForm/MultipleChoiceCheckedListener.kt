/*
 * Keeps a multiple-choice report answer in step with one checkbox. Checking the box adds the
 * choice value to the mutable answers set, and unchecking removes it. A copy of the set is then
 * stored in the adapter's cachedQuestionAnswerMap, and the adapter re-evaluates whether submitting
 * is allowed.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

class MultipleChoiceCheckedListener(
    private val index: Int,
    private val choice: ReportForm.Question.Choice,
    private val thisWith: View,
    private val answers: MutableSet<String>,
    private val checkboxes: List<CheckBox>,
    private val holder: ReportFormAdapter.MultipleChoiceQuestionViewHolder,
    private val question: ReportForm.Question
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Answers are keyed by the choice value, not the checkbox label text. Unchecking every box
     * stores an empty set rather than null.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Because answers is a set, re-adding a present value or removing an absent one leaves it
        // unchanged.
        if (isChecked) {
            answers.add(choice.value)
            // toSet makes a copy, so later edits to answers do not alter the stored answer.
            holder.adapter.cachedQuestionAnswerMap[question] = Report.Answer.MultipleChoiceAnswer(
                question.fieldName,
                answers.toSet()
            )
        } else {
            answers.remove(choice.value)
            holder.adapter.cachedQuestionAnswerMap[question] = Report.Answer.MultipleChoiceAnswer(
                question.fieldName,
                answers.toSet()
            )
        }

        // This runs on every toggle, whether checked or unchecked, so that submit state follows
        // the new answer.
        holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
    }
}
