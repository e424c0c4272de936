package com.esri.responder.tennineone.screen.messages.messageFeed

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.screen.messages.messageFeed.MessageFeedIntent.Action
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The mission's conversations, newest first: one row per chat conversation key, showing its newest
 * message, unread while any message of the conversation is unread. Opening a row or starting a new
 * chat hands the target to the view once.
 */
class MessageFeedModel(
    private val missionId: String,
    private val db: ResponderDatabaseMediator,
    sessionRepo: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator
) : MviModel<MessageFeedModel.ViewState, Action> {

    data class ViewState(
        val missionTitle: String,
        val selfUser: Member,
        val messages: List<Message> = emptyList(),
        val memberList: List<Member> = emptyList(),
        val teamList: List<Team> = emptyList(),
        val attachments: List<Attachment> = emptyList(),
        val showMarkAllAsRead: Boolean = false,
        val showMessageDetails: TransientValue<Message> = TransientValue(),
        val showCreateChatMessage: TransientValue<String> = TransientValue()
    ) : MviModel.ViewState

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(
        ViewState(
            missionTitle = db.missionDao.getById(missionId)?.title ?: "",
            selfUser = sessionRepo.selfMember()
        )
    )

    override fun observeActions(flow: Flow<Action>) {
        parentJob.scope(CoroutineDispatchers.IO).launch {
            combine(
                db.messageDao.getAllByMissionIdObservable(missionId),
                db.memberDao.getAllByMissionIdObservable(missionId),
                db.teamDao.getAllByMissionIdObservable(missionId)
            ) { messages, members, teams -> Triple(messages, members, teams) }
                .collect { (messages, members, teams) ->
                    val threads = messages
                        .groupBy { it.chatConversationKey }
                        .map { (_, conversation) ->
                            conversation.maxByOrNull { it.timeStamp }!!
                                .copy(isUnread = conversation.any { it.isUnread })
                        }
                        .sortedByDescending { it.timeStamp }
                    val attachments = db.attachmentDao.getByIds(threads.flatMap { it.attachments }.toSet())
                    // Updated atomically, so an action handled meanwhile on another thread is kept.
                    viewStateStream.update {
                        it.copy(
                            messages = threads,
                            memberList = members,
                            teamList = teams,
                            attachments = attachments,
                            showMarkAllAsRead = messages.any { message -> message.isUnread }
                        )
                    }
                }
        }
        parentJob.scope(CoroutineDispatchers.MVI).launch {
            flow.collect { handleAction(it) }
        }
    }

    private fun handleAction(action: Action) {
        when (action) {
            is Action.ViewMessage -> viewStateStream.update {
                it.copy(showMessageDetails = TransientValue(TransientValue.Type.SingleRetrieval, action.message))
            }
            Action.MarkAllAsRead -> parentJob.scope(CoroutineDispatchers.IO).launch {
                val unread = db.messageDao.getAllByMissionId(missionId).filter { it.isUnread }
                db.messageDao.insertOrReplace(unread.map { it.copy(isUnread = false) })
            }
            Action.CreateNewChatConversation -> viewStateStream.update {
                it.copy(showCreateChatMessage = TransientValue(TransientValue.Type.SingleRetrieval, missionId))
            }
        }
    }
}
