/*
 * Drives the report form screen: it loads the mission title, the report form and an optional task
 * from the local database, and turns SubmitReport actions into a submitted report. Every
 * assignment to viewState pushes the new state into viewStateStream, so changes made in background
 * coroutines also reach observers. On submission each answer is first checked by its question
 * type. An invalid set only sets INVALID_REPORT. A valid set stores the attachments, builds a
 * Report and sends it over the network, either alone or together with the completed task.
 * observeActions must be called before actions are handled or form updates collected, and all
 * coroutines hang off parentJob.
 */
package com.esri.responder.tennineone.screen.report.reportForm

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.common.enums.FileType
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.DATE_TIME
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.DROP_DOWN
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.MULTIPLE_CHOICE
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.MULTI_LINE_TEXT
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.NUMBER
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.SINGLE_CHOICE
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.SINGLE_LINE_TEXT
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Type.UNKNOWN
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Validation.ImageValidation.AllowableFileType
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Validation.MultipleChoiceValidation
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Validation.NumberValidation
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm.Question.Validation.TextValidation
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.mvi.TransientValue.Type.SingleRetrieval
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.architecture.network.arcgis.fromLayerObjectIdToObjectId
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext

import java.time.Instant

import kotlin.properties.Delegates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Constructor arguments fix the mission, form, optional task and capture location for the whole
 * lifetime of the model; a different form or task needs a new instance.
 */
class ReportFormModel(
        private val missionId: String,
        val reportFormId: String,
        private val taskId: String? = null,
        private val location: Location,
        private val sessionInfo: ResponderSessionInfoRepository,
        val db: ResponderDatabaseMediator,
        private val network: ResponderNetworkMediator
) : MviModel<ReportFormModel.ViewState, ReportFormIntent.Action> {

    /**
     * isLoading is true only while a valid report is in flight; report is never set by this model,
     * and submissionResult carries the outcome of the last submit attempt.
     */
    data class ViewState(
            val missionTitle: String,
            val isLoading: Boolean,
            val reportForm: ReportForm?,
            val taskId: String?,
            val report: Report? = null,
            val submissionResult: TransientValue<SubmissionResult>? = null
    ) : MviModel.ViewState

    /**
     * The TASK variants are used when the model was built with a taskId, the plain variants when
     * not; INVALID_REPORT means validation failed and nothing was stored or sent.
     */
    enum class SubmissionResult {
        REPORT_SUBMISSION_SUCCESS,
        REPORT_SUBMISSION_FAIL,
        REPORT_TASK_SUBMISSION_SUCCESS,
        REPORT_TASK_SUBMISSION_FAIL,
        INVALID_REPORT
    }

    /**
     * Read eagerly at construction; if a taskId is given but no such task is in the database, the
     * non-null assertion throws and the model cannot be created.
     */
    private val task: Task? = taskId?.let { it -> db.taskDao.getById(it)!! }

    /**
     * Only later assignments fire the observer, not this initial value. The mission must exist, or
     * the non-null assertion on its title throws during construction.
     */
    internal var viewState: ViewState by Delegates.observable(
                ViewState(
                    db.missionDao.getById(missionId)!!.title,
                    false,
                    db.reportFormDao.getById(reportFormId),
                    taskId
                )
            ) { _, _, _ ->
        sendViewState()
    }

    override var parentJob: ParentJob = ParentJob()
    /**
     * Seeded with the initial viewState; MutableStateFlow skips a new value equal to the current
     * one, so an identical copy is not re-delivered.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<ReportFormIntent.Action>) {
        // Actions flow on the MVI dispatcher upstream but handleAction runs on UI, under a child
        // of parentJob so cancelling parentJob stops it.
        flow.flowOn(CoroutineDispatchers.MVI)
            .onEach(::handleAction)
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        // Keeps reportForm in step with database changes; null emissions, such as when the row is
        // missing, are dropped, so the last known form stays on screen.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            db.reportFormDao.getByIdObservable(reportFormId).filterNotNull().collect {
                viewState = viewState.copy(reportForm = it)
            }
        }
    }

    /**
     * Called from the viewState observer, so it should not be needed directly after an assignment
     * to viewState.
     */
    internal fun sendViewState() = viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)

    private fun handleAction(action: ReportFormIntent.Action) {
        when (action) {
            is ReportFormIntent.Action.SubmitReport -> submitReport(
                action.questionAnswerMap,
                action.attachments
            )
        }
    }

    /**
     * Null answers stand for unanswered questions; they count in validation but are left out of
     * the stored report.
     */
    private fun submitReport(answers: Map<ReportForm.Question, Report.Answer?>, attachments: Collection<Attachment>) {
        // Validation runs on the calling thread before anything is written, so an invalid report
        // touches neither the database nor the network.
        if (isValid(answers)) {
            viewState = viewState.copy(isLoading = true)

            // Requires an active session; without one the assertion throws before isLoading is
            // cleared, leaving the screen in its loading state.
            val sessionInfo = this.sessionInfo.getSessionInfo()!!

            val now = Instant.now()
            val user = sessionInfo.currentUserName
            val id = createLocalLayerObjectId(null)
            // Only a task given at construction links the report; its layer object id is turned
            // back into a plain object id string for the report.
            val taskId = this.task?.id?.let { taskObjectId -> taskObjectId.fromLayerObjectIdToObjectId().toString()  }
            val answers = answers.values.filterNotNull()
            val staleTime = Instant.ofEpochMilli(2384424000000L)
            // Collecting into a set means two attachments with the same unsourced id are
            // referenced once.
            val attachmentIds = attachments.map { Attachment.getUnSourcedId(it) }.toSet()
            val report = Report(
                id,
                missionId,
                reportFormId,
                taskId,
                answers,
                staleTime,
                user,
                now,
                user,
                now,
                location,
                attachmentIds
            )

            // Attachments are saved locally before the network call, so they remain stored even if
            // sending fails.
            db.attachmentDao.insertOrReplace(attachments.toList())

            // Runs on the NETWORK dispatcher as a child of parentJob; each branch ends by clearing
            // isLoading and setting exactly one result.
            CoroutineScope(CoroutineDispatchers.NETWORK + parentJob.child()).launch {
                if (this@ReportFormModel.task == null) {
                    // runCatching turns any thrown exception from sendReport into
                    // REPORT_SUBMISSION_FAIL instead of crashing the coroutine.
                    runCatching {
                        network.sendReport(report)
                    }.onSuccess {
                        viewState = viewState.copy(
                            isLoading = false,
                            submissionResult = TransientValue(
                                SingleRetrieval,
                                SubmissionResult.REPORT_SUBMISSION_SUCCESS
                            )
                        )
                    }.onFailure {
                        viewState = viewState.copy(
                            isLoading = false,
                            submissionResult = TransientValue(
                                SingleRetrieval,
                                SubmissionResult.REPORT_SUBMISSION_FAIL
                            )
                        )
                    }
                } else {
                    runCatching {
                                              // task is a val, so the null check above lets it be
                                              // used directly; the copy links the new report,
                                              // marks the task COMPLETED and stamps the edit time.
                                              val taskCopy = this@ReportFormModel.task.copy(
                            reportId = report.id,
                            status = Task.Status.COMPLETED,
                            lastEditedDate = Instant.now()
                        )
                        network.completeTaskWithReport(taskCopy, report)
                    }.onSuccess {
                        viewState = viewState.copy(
                            isLoading = false,
                            submissionResult = TransientValue(
                                SingleRetrieval,
                                SubmissionResult.REPORT_TASK_SUBMISSION_SUCCESS
                            )
                        )
                    }.onFailure {
                        viewState = viewState.copy(
                            isLoading = false,
                            submissionResult = TransientValue(
                                SingleRetrieval,
                                SubmissionResult.REPORT_TASK_SUBMISSION_FAIL
                            )
                        )
                    }
                }
            }
        } else {
            // isLoading is not touched here, and no coroutine is started, so the screen only
            // receives the INVALID_REPORT result.
            viewState = viewState.copy(
                submissionResult = TransientValue(
                    SingleRetrieval,
                    SubmissionResult.INVALID_REPORT
                )
            )
        }
    }

    /**
     * Every entry is checked, not stopping at the first failure; the result is true only when all
     * pass, so an empty map is valid.
     */
    private fun isValid(questionAnswerList: Map<Question, Report.Answer?>): Boolean {
        val validated: MutableList<Pair<Question, Boolean>> = mutableListOf()
        questionAnswerList.forEach {
            val question = it.key
            val answer = it.value
            when (question.type) {
                SINGLE_LINE_TEXT, MULTI_LINE_TEXT -> validated.add(
                    Pair(
                        question,
                        validateTextAnswer(
                            question = question,
                            answer = answer
                        )
                    )
                )
                NUMBER -> validated.add(
                    Pair(
                        question,
                        validateNumberAnswer(
                            question = question,
                            answer = answer
                        )
                    )
                )
                SINGLE_CHOICE -> validated.add(
                    Pair(
                        question,
                        validateSingleChoiceAnswer(
                            question = question,
                            answer = answer
                        )
                    )
                )
                MULTIPLE_CHOICE -> validated.add(
                    Pair(
                        question,
                        validateMultipleChoiceAnswer(
                            question = question,
                            answer = answer
                        )
                    )
                )
                // Drop-down answers are accepted as they are, whether null, required or not.
                DROP_DOWN-> validated.add(Pair(question,true))

                DATE_TIME -> validated.add(
                    Pair(
                        question,
                        validateDateTimeAnswer(
                            question = question,
                            answer = answer
                        )
                    )
                )
                // An UNKNOWN question throws out of isValid, so submitReport sets no submission
                // result for that attempt.
                UNKNOWN -> throw Exception("Unknown question type")
            }
        }

        // For example, three questions validated as true, false, true make all() false and the
        // report invalid.
        if(validated.all { it.second }) return true
        return false
    }

    private fun validateTextAnswer(
        question: Question,
        answer: Report.Answer?
    ): Boolean {
        // This check comes before the null check, so isRequired is only consulted when the
        // question has at least one validation.
        if (question.validations.isEmpty()) return true
        if (answer == null) { // only TextAnswer is expected
            if (question.isRequired) return false
            else return true
        } else {
            // A non-null answer of the wrong answer class fails outright, before any range is
            // checked.
            if (answer !is Report.Answer.TextAnswer) return false
        }

        // Only ValueRange entries matter; other validations in the list are ignored.
        val validations = question.validations
            .filterIsInstance<TextValidation>()
            .filterIsInstance<TextValidation.ValueRange>()

        // Only the maximum length is checked: with max 10, a 5-character answer passes and an
        // 11-character one fails; a disabled range always passes.
        return validations.all {
            if (!it.isEnabled) true
            else if (answer.answer.length <= it.max) true
            else false
        }
    }

    private fun validateNumberAnswer(
        question: Question,
        answer: Report.Answer?
    ): Boolean {
        if (question.validations.isEmpty()) return true
        if (answer == null) { // only NumberAnswer is expected
            if (question.isRequired) return false
            else return true
        } else {
            if (answer !is Report.Answer.NumberAnswer) return false
        }

        // Only ValueRange entries are used, and of those only the integer flag is applied here,
        // not any numeric bounds.
        val validations = question.validations
            .filterIsInstance<NumberValidation>()
            .filterIsInstance<NumberValidation.ValueRange>()

        return validations.all {
            if (!it.isEnabled || !it.isInteger) true
            else {
                // intValueExact throws when the value has a nonzero fractional part or falls
                // outside Int range, so 3.5 fails while 3.0 passes.
                runCatching {
                    answer.answer.toBigDecimal().intValueExact()
                }.isSuccess
            }
        }
    }

    /**
     * Any non-null answer passes, whatever its class and whatever validations the question has; a
     * null answer passes only when the question is optional.
     */
    private fun validateSingleChoiceAnswer(
        question: Question,
        answer: Report.Answer?
    ): Boolean {
        return if (answer == null) { // only SingleChoiceAnswer is expected
            !question.isRequired
        } else true
    }

    private fun validateMultipleChoiceAnswer(
        question: Question,
        answer: Report.Answer?
    ): Boolean {
        if (question.validations.isEmpty()) return true
        if (answer == null) { // only MultipleChoiceAnswer is expected
            if (question.isRequired) return false
            else return true
        } else {
            if (answer !is Report.Answer.MultipleChoiceAnswer) return false
        }

        val validations = question.validations
            .filterIsInstance<MultipleChoiceValidation>()
            .filterIsInstance<MultipleChoiceValidation.InputCount>()

        // Each enabled InputCount bounds the number of selected options, inclusive at both ends.
        return validations.all {
            if (!it.isEnabled) true
            else {
                // With min 1 and max 3, two selections pass and zero or four fail.
                answer.answer.size in it.min..it.max
            }
        }
    }

    /**
     * Unlike text and number checks, this one ignores validations entirely: null passes only if
     * optional, and a non-null answer must be a DateTimeAnswer.
     */
    private fun validateDateTimeAnswer(
        question: Question,
        answer: Report.Answer?
    ): Boolean {
        return if (answer == null) { // only DateTimeAnswer is expected
            !question.isRequired
        } else answer is Report.Answer.DateTimeAnswer
    }

    private fun checkExtensions(
        filePaths: List<String>,
        validation: AllowableFileType
    ): Boolean {
        var result = false
        filePaths.forEach {
            if (validation.types.contains(FileType.ANY) || validation.types.any { type -> type.fileExtension == it.substring(it.lastIndexOf(".") + 1) }) {
                result = true
            }
        }

        return result
    }
}
