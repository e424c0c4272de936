/*
 * Builds the view state for a sketch geomessage's details screen from the local database and keeps
 * it current. The message is loaded at construction and reduced into a ViewState. After
 * observeActions is called, the state is rebuilt on each database change to that message and
 * pushed to viewStateStream. A sender tap becomes a showChat value when the sender is a known
 * member.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.sketchDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.Location
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.util.geomessageSketchJsonToGraphic
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.syncAttachments
import com.esri.responder.tennineone.common.util.toLocation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class SketchDetailsModel(
        messageId: String,
        internal val db: ResponderDatabaseMediator,
        sessionInfoRepository: ResponderSessionInfoRepository
) : MviModel<SketchDetailsModel.ViewState, SketchDetailsIntent.Action> {
    data class ViewState(
            val missionId: String,
            val selfUser: Member,
            val senderUser: Member,
            val geomessage: Message,
            val geomessageLocation: Location?,
            val attachments: Set<Attachment>,
            val numOfPlaceHolderAttachments: Int,
            val showChat: TransientValue<Message> = TransientValue(),
    ) : MviModel.ViewState

    override var parentJob = ParentJob()

    private val self = sessionInfoRepository.selfMember()

    /**
     * Construction fails outright when the id is not in the database, so callers must pass an
     * existing message id.
     */
    internal val geomessage = db.messageDao.getById(messageId)
            ?: throw Exception("Geomessage with $messageId not found in db")

    /**
     * Property initializers run in declaration order, so self and geomessage must stay above this
     * line or reduce would read them uninitialized.
     */
    internal var viewState = reduce(geomessage)
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<SketchDetailsIntent.Action>) {
        flow
                .flowOn(CoroutineDispatchers.MVI)
                .onEach { action -> handleAction(action) }
                .launchIn(parentJob.scope(CoroutineDispatchers.UI))

        // Pushes the initial state once the actions are wired.
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)

        // A null message from the observable is skipped, so the screen keeps its last state rather
        // than clearing.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch {
            db.messageDao.getByIdObservable(geomessage.id).collect { message ->
                message?.let {
                    viewState = reduce(message)
                    viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
                }
            }
        }

        // Gets its own launch because the collect above suspends for as long as the observable
        // stays open, which would otherwise hold back the attachment sync.
        parentJob.scope(CoroutineDispatchers.COMPUTATION).launch { geomessage.syncAttachments() }
    }

    private fun handleAction(action: SketchDetailsIntent.Action) {
        when (action) {
            is SketchDetailsIntent.Action.MessageSender -> {
                // Chat is only offered when the sender is a known member
                db.memberDao.getById(viewState.geomessage.senderUserName)?.let {
                    // Wraps the current message as the chat target, keeping all other state
                    // fields.
                    viewState = viewState.copy(showChat = TransientValue(TransientValue.Type.SingleRetrieval, viewState.geomessage))
                    viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
                }
            }
        }
    }

    internal fun reduce(message: Message): SketchDetailsModel.ViewState {
        val attachmentSource = Attachment.Source.Message(message.id)
        // Message attachment ids are turned into source-qualified ids before the database lookup,
        // and the set drops duplicates.
        val attachments = message.attachments.map { attachmentId -> Attachment.getSourcedId(attachmentId, attachmentSource) }.toSet()
        // Only attachments already stored locally are shown; the rest count as placeholders below.
        val existingAttachments = db.attachmentDao.getByIds(attachments).toSet()
        // The map location is the centre of the sketch geometry's extent, and it stays null when
        // there is no sketch JSON or it yields no graphic or geometry.
        val geomessageLocation = message.geomessageSketchJson?.let {
            val sketchGraphic = geomessageSketchJsonToGraphic(it)
            val sketchLocation = sketchGraphic?.geometry?.extent?.center
            sketchLocation?.let { geometry -> geometry.toLocation("") }
        }

        // An unknown sender still gets a Member built from its user name, with the two middle
        // fields set to "?".
        val senderUser = db.memberDao.getById(geomessage.senderUserName)
                ?: Member(geomessage.senderUserName,
                        "?",
                        "?",
                        geomessage.senderUserName)

        return SketchDetailsModel.ViewState(
                missionId = message.missionId,
                selfUser = self,
                senderUser = senderUser,
                geomessage = message,
                geomessageLocation = geomessageLocation,
                attachments = existingAttachments,
                numOfPlaceHolderAttachments = message.attachments.size - existingAttachments.size
        )
    }
}
