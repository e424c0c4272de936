/*
 * Makes a group of checkboxes act as one single-choice question and mirrors the selection into the
 * adapter's answer cache. Checking a box unchecks the others, caches a SingleChoiceAnswer with
 * that choice's value, and recomputes whether submit is enabled. When the last checked box is
 * unchecked, a required question has that box checked again, while an optional question has its
 * cached answer set to null.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton

import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

class SingleChoiceCheckedChangeListener(
    private val box: CheckBox,
    private val choice: ReportForm.Question.Choice,
    private val index: Int,
    private val container: View,
    private val checkboxes: List<CheckBox>,
    private val holder: ReportFormAdapter.SingleChoiceQuestionViewHolder,
    private val question: ReportForm.Question
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The others are unchecked only after box itself is already checked, so at least one box
        // in the group stays checked.
        if (isChecked) {
            (checkboxes - box).forEach { checkbox -> checkbox.isChecked = false }

            /**
             *  Keep the selected answer in the adapter's answer cache.
             */
            holder.adapter.cachedQuestionAnswerMap[question] = Report.Answer.SingleChoiceAnswer(
                question.fieldName, choice.value
            )

            holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
        } else {
            /**
             *  Prevent a required single-choice question from getting all its answers unset.
             */
            if (checkboxes.none { checkbox -> checkbox.isChecked }) {
                if (question.isRequired) {
                    // Setting isChecked back to true fires the box's checked-change listener
                    // again, which re-stores the answer and re-evaluates submit.
                    box.isChecked = true
                } else {
                    // The question stays in the map with a null value instead of being removed.
                    holder.adapter.cachedQuestionAnswerMap[question] = null
                }
            }
        }
    }

}
