/*
 * Resolves the items selected together on the map into typed rows, and turns taps on those rows
 * into one-off navigation values. The constructor reads members, teams, geomessages, tasks,
 * reports and their forms from the database once, so the list stays fixed for the model's
 * lifetime. ViewMissionItemDetail and ShowChat then only copy the state with a new TransientValue.
 * Whether a row can open a chat is decided when the row is built and checked again in chatMember.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.multiItemDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The items selected together on the map, each with what its row shows. A row opens the item's
 * details; its chat icon (for someone other than the user) opens a chat with that member.
 */
class MultiItemDetailsModel(
    private val missionId: String,
    selectedItems: SelectedItems,
    private val db: ResponderDatabaseMediator,
    sessionInfoRepository: ResponderSessionInfoRepository
) : MviModel<MultiItemDetailsModel.ViewState, MultiItemDetailsIntent.Action> {

    /**
     * Ids are grouped by kind, and each kind is looked up through its own DAO. Map elements arrive
     * whole and need no lookup.
     */
    data class SelectedItems(
        val memberUsernames: Set<String> = emptySet(),
        val geomessageIds: Set<String> = emptySet(),
        val taskIds: Set<String> = emptySet(),
        val reportIds: Set<String> = emptySet(),
        val mapElements: List<MapElement> = emptyList()
    )

    /**
     * showChatOption is fixed by each subclass. Tasks and map elements never offer chat, and the
     * other kinds offer it when a member is known and is not the user.
     */
    sealed class MissionDetailItem(val showChatOption: Boolean) {
        class MemberDetailItem(val member: Member, val teams: Collection<Team>, showChatOption: Boolean) :
            MissionDetailItem(showChatOption)
        class GeomessageDetailItem(val geomessage: Message, val senderMember: Member?, showChatOption: Boolean) :
            MissionDetailItem(showChatOption)
        class TaskDetailItem(val task: Task) : MissionDetailItem(false)
        class ReportDetailItem(val report: Report, val reportForm: ReportForm, val creatorMember: Member?, showChatOption: Boolean) :
            MissionDetailItem(showChatOption)
        class MapElementItem(val mapElement: MapElement) : MissionDetailItem(false)
    }

    data class ViewState(
        val missionId: String,
        val selfUser: Member,
        val items: List<MissionDetailItem>,
        val showItemDetails: TransientValue<MissionDetailItem> = TransientValue(),
        val showChat: TransientValue<Member> = TransientValue()
    ) : MviModel.ViewState

    override var parentJob = ParentJob()

    /**
     * This must stay declared before viewStateStream, because property initializers run in order
     * and items() compares user names with self while building the initial state.
     */
    private val self = sessionInfoRepository.selfMember()

    override val viewStateStream = MutableStateFlow(ViewState(missionId, self, items(selectedItems)))

    private fun items(selected: SelectedItems): List<MissionDetailItem> {
        // Teams are read once per call and filtered per member, so each member row lists every
        // team of this mission whose members include that member's user name.
        val teams = db.teamDao.getAllByMissionId(missionId)
        val members = db.memberDao.getByIds(selected.memberUsernames).map { member ->
            MissionDetailItem.MemberDetailItem(member, teams.filter { member.userName in it.members },
                member.userName != self.userName)
        }
        val geomessages = db.messageDao.getByIds(selected.geomessageIds).map { message ->
            val sender = db.memberDao.getById(message.senderUserName)
            MissionDetailItem.GeomessageDetailItem(message, sender, sender != null && sender.userName != self.userName)
        }
        val tasks = db.taskDao.getByIds(selected.taskIds).map { MissionDetailItem.TaskDetailItem(it) }
        // A report whose form is missing is left out entirely. A report whose creator is missing
        // stays, but with no chat option.
        val reports = db.reportDao.getByIds(selected.reportIds).mapNotNull { report ->
            val form = db.reportFormDao.getById(report.reportFormId) ?: return@mapNotNull null
            val creator = db.memberDao.getById(report.creatorUsername)
            MissionDetailItem.ReportDetailItem(report, form, creator, creator != null && creator.userName != self.userName)
        }
        // Rows are ordered by kind (members, geomessages, tasks, reports, then map elements), and
        // within each kind they keep the order the DAO returned.
        return members + geomessages + tasks + reports + selected.mapElements.map { MissionDetailItem.MapElementItem(it) }
    }

    override fun observeActions(flow: Flow<MultiItemDetailsIntent.Action>) {
        flow.onEach { action ->
            val state = viewStateStream.value
            // A ShowChat on a row with no chat member puts back the same state object, so the
            // state flow emits nothing new.
            viewStateStream.value = when (action) {
                is MultiItemDetailsIntent.Action.ViewMissionItemDetail ->
                    state.copy(showItemDetails = TransientValue(TransientValue.Type.SingleRetrieval, action.item))
                is MultiItemDetailsIntent.Action.ShowChat -> chatMember(action.item)
                    ?.let { state.copy(showChat = TransientValue(TransientValue.Type.SingleRetrieval, it)) }
                    ?: state
            }
        }.launchIn(parentJob.scope(CoroutineDispatchers.UI))
    }

    /**
     * Picks the member behind the row, then drops it unless the row offers chat. For example, a
     * report created by the user has showChatOption false, so the result is null.
     */
    private fun chatMember(item: MissionDetailItem): Member? = when (item) {
        is MissionDetailItem.MemberDetailItem -> item.member
        is MissionDetailItem.GeomessageDetailItem -> item.senderMember
        is MissionDetailItem.ReportDetailItem -> item.creatorMember
        else -> null
    }?.takeIf { item.showChatOption }
}
