/*
 * Lets the user pick a date and then a time for one report question, writing the choice into a
 * shared calendar, the row's text view and the adapter's cached answer map. Each click builds both
 * dialogs fresh. The date dialog's OK sets year, month and day on the calendar and then shows the
 * time dialog. The time dialog's OK sets hour and minute, shows the formatted instant, stores the
 * answer and asks the adapter to recheck the submit button. The clear button on either dialog
 * resets the text and maps the question to null.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.dependencyInjection.getString
import com.esri.responder.tennineone.common.util.DateFormatType
import com.esri.responder.tennineone.common.util.formatDate
import java.util.Calendar

/**
 * The calendar is passed in, not created per click, so values chosen in the date dialog are still
 * there when the time dialog reads and extends them.
 */
internal class DateTimeQuestionClickListener(
    private val itemView: View,
    private val holder: ReportFormAdapter.DateTimeQuestionViewHolder,
    private val question: ReportForm.Question,
    private val calendar: Calendar
) : View.OnClickListener {

    // Shows the date dialog first; confirming it opens the time dialog.
    override fun onClick(view: View) {
        // Both layouts are inflated on every click with no parent, so each click gets new picker
        // views rather than reusing earlier ones.
        val timeView =
            LayoutInflater.from(itemView.context)
                .inflate(R.layout.time_picker_layout, null)

        val dateView =
            LayoutInflater.from(itemView.context)
                .inflate(R.layout.date_picker_layout, null)

        // Built but not shown here, so that the date dialog's OK handler can show it. Cancelling
        // the date dialog means this dialog never appears.
        val timeDialog =
            AlertDialog.Builder(itemView.context)
                .setView(timeView)
                .setPositiveButton(
                    getString(R.string.ok_string),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            // Only hour and minute change here. The date set earlier and any
                            // seconds or milliseconds already in the calendar are left as they
                            // are.
                            calendar.apply {
                                set(
                                    Calendar.HOUR_OF_DAY,
                                    timeView.findViewById<TimePicker>(R.id.time_picker).hour
                                )
                                set(
                                    Calendar.MINUTE,
                                    timeView.findViewById<TimePicker>(R.id.time_picker).minute
                                )
                            }

                            itemView.findViewById<TextView>(R.id.report_question_date_time_textView).text =
                                formatDate(calendar.toInstant(), DateFormatType.TASK_LIST)

                            // The answer carries the question's field name and the same instant
                            // that was just displayed. Storing it under the question replaces any
                            // earlier answer for that question.
                            holder.adapter.cachedQuestionAnswerMap[question] =
                                Report.Answer.DateTimeAnswer(question.fieldName, calendar.toInstant())

                            // Rechecked after every change to the map, so the submit button
                            // follows the latest set of answers.
                            holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())

                            di.dismiss()
                        }
                    }
                )
                .setNegativeButton(getString(R.string.cancel), TimeDialogCancelListener)
                .setNeutralButton(
                    getString(R.string.clear),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            itemView.findViewById<TextView>(R.id.report_question_date_time_textView).text =
                                getString(R.string.field_not_set)

                            // This records the question with a null answer instead of removing it.
                            // What null means for submitting is left to
                            // shouldEnableSubmitReportButton.
                            holder.adapter.cachedQuestionAnswerMap[question] = null

                            holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
                        }
                    }
                )

        AlertDialog.Builder(itemView.context)
            .setView(dateView)
            .setPositiveButton(
                getString(R.string.ok_string),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // The three-argument set changes only year, month and day. DatePicker's
                        // month is zero-based like Calendar's, so it passes straight through:
                        // March arrives as 2 and is stored as 2.
                        calendar.set(
                            dateView.findViewById<DatePicker>(R.id.date_picker).year,
                            dateView.findViewById<DatePicker>(R.id.date_picker).month,
                            dateView.findViewById<DatePicker>(R.id.date_picker).dayOfMonth
                        )

                        // Chaining the dialogs forces the date to be chosen before the time. An
                        // answer is stored only after both OK buttons have been pressed.
                        timeDialog.show()
                    }
                }
            )
            .setNegativeButton(getString(R.string.cancel), DateDialogCancelListener)
            .setNeutralButton(
                getString(R.string.clear),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        itemView.findViewById<TextView>(R.id.report_question_date_time_textView).text =
                            getString(R.string.field_not_set)

                        // Clearing from the date dialog removes the answer at once, without
                        // opening the time dialog.
                        holder.adapter.cachedQuestionAnswerMap[question] = null

                        holder.adapter.onEnableSubmitReport(holder.adapter.shouldEnableSubmitReportButton())
                    }
                }
            )
            .show()
    }
}
