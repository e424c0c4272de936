/*
 * Orders report form questions by their position value, ascending, for sorting; both arguments are
 * cast to ReportForm.Question, so any other element type throws ClassCastException.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm

/**
 *  sort questions by "position" property in ascending order
 */
class QuestionPositionComparator<T> : Comparator<T> {

    override fun compare(question1: T, question2: T) =
        compareValues(
            (question1 as ReportForm.Question).position,
            (question2 as ReportForm.Question).position
        )

}
