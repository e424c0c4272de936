package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.SensorQuestionType
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.common.util.formatLocation
import com.esri.responder.tennineone.common.util.selfMember
import io.flic.flic2libandroid.Flic2Button
import java.time.Instant
import kotlinx.coroutines.flow.collect

/**
 * Sends the sensor reports of the connected mission when the paired smart button is pressed:
 * while it runs, each button action goes through [SmartActionCollector].
 */
class SmartActionsStarter(val service: ResponderService, val missionId: String) {
    suspend operator fun invoke() {
        service.smartButtonMediator.actions.collect(SmartActionCollector(this))
    }
}

/**
 * The report a button press makes from a sensor form, by the current user at [location]: each
 * question is answered by its sensor kind (the question's default message, the button's serial
 * number, the location, the user's full name or the time of the press).
 */
fun ResponderService.createReport(missionId: String, form: ReportForm, location: Location, button: Flic2Button): Report {
    val now = Instant.now()
    val self = KoinInjector.koin().get<ResponderSessionInfoRepository>().selfMember()
    val answers = form.questions.map { question ->
        when (question.sensorQuestionType) {
            SensorQuestionType.MESSAGE -> Report.Answer.TextAnswer(question.fieldName, question.defaultValue ?: "")
            SensorQuestionType.DEVICE_ID -> Report.Answer.TextAnswer(question.fieldName, button.serialNumber)
            SensorQuestionType.LOCATION_XY -> Report.Answer.TextAnswer(question.fieldName, formatLocation(location))
            SensorQuestionType.USER_FULLNAME -> Report.Answer.TextAnswer(question.fieldName, self.fullName)
            SensorQuestionType.DATE_NOW -> Report.Answer.DateTimeAnswer(question.fieldName, now)
        }
    }
    return Report(
        createLocalLayerObjectId(null),
        missionId,
        form.id,
        null,
        answers,
        // Default stale time for a report, as for reports made from the form screen
        Instant.ofEpochMilli(2384424000000L),
        self.userName,
        now,
        self.userName,
        now,
        location,
        emptySet()
    )
}
