/*
 * Builds and keeps the screen state for one mission member: the mission title, the member, the
 * teams that list them and their live presence. The first state is read synchronously from the
 * database and the network's presence list while the model is constructed, then exposed through a
 * state flow. Once observeActions is called, user actions and presence updates each replace the
 * private viewState with a copy and then push it to the stream, on the UI dispatcher under
 * parentJob. Requests to view the member's location or chat with them travel as transient values
 * inside the state.
 */
package com.esri.responder.tennineone.screen.missionOverview.memberDetails

import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.toDefaultPresence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class MemberDetailsModel(
    missionId: String,
    memberUsername: String,
    db: ResponderDatabaseMediator,
    private val sessionInfo: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator
) : MviModel<MemberDetailsModel.ViewState, MemberDetailsIntent.Action> {
    override var parentJob = ParentJob()

    data class ViewState(
        val missionTitle: String,
        val missionId: String,
        val missionMember: Member,
        val teams: List<Team>,
        val presence: MemberPresence,
        val showViewLocationOption: Boolean,
        val actionMemberLocation: TransientValue<Pair<Member, String?>> = TransientValue(),
        val actionMemberChat: TransientValue<Member> = TransientValue()
    ) : MviModel.ViewState

    private var viewState: ViewState

    init {
        // The mission and member must already exist locally; a missing row makes !! throw, so
        // construction fails.
        val missionTitle = db.missionDao.getById(missionId)!!.title

        val missionMember = db.memberDao.getById(memberUsername)!!

        // A team is kept only when this username appears in its members list, so a member of no
        // team gets an empty list.
        val memberTeams = db.teamDao.getAllByMissionId(missionId).filter { team ->
            memberUsername in team.members
        }

        // Live network presence wins; if the member has no entry yet, a default presence derived
        // from the stored member is used instead.
        val memberPresence =
            network.missionMemberPresence.value.firstOrNull { it.memberUserName == memberUsername }
                ?: db.memberDao.getById(memberUsername)!!.toDefaultPresence()

        // showViewLocationOption starts false even when the first presence has a location; it is
        // recalculated only when the presence collector calls reduceMemberPresence.
        viewState = ViewState(
            missionTitle,
            missionId,
            missionMember,
            memberTeams,
            memberPresence,
            false
        )
    }

    /**
     * Declared after init because property initialisers run in order, so viewState is already
     * assigned when the flow is created.
     */
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<MemberDetailsIntent.Action>) {
        // Actions are handled in a scope built from a child of parentJob, so cancelling parentJob
        // stops action handling.
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach(::handleAction)
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))

        // Keep the member's presence up to date
        parentJob.scope(CoroutineDispatchers.UI).launch {
            network.missionMemberPresence.collect {
                // Matches on the username held in the state; if the member drops out of the list,
                // their presence falls back to the default.
                val memberPresence = it.firstOrNull { memberPresence ->
                    memberPresence.memberUserName == viewState.missionMember.userName
                } ?: viewState.missionMember.toDefaultPresence()

                reduceMemberPresence(memberPresence)
                sendViewState()
            }
        }
    }

    private fun sendViewState() {
        // Each call launches a new child coroutine of parentJob on the UI dispatcher to emit, so
        // the reducers that call it need not suspend.
        CoroutineScope(CoroutineDispatchers.UI + parentJob.child()).launch {
            viewStateStream.emit(
                viewState
            )
        }
    }

    private fun handleAction(intent: MemberDetailsIntent.Action) {
        when (intent) {
            is MemberDetailsIntent.Action.ViewMemberMapLocation -> {
                // Pairs the member with the session's current offline map area id, which may be
                // null; the session info itself must be set, or !! throws.
                viewState = viewState.copy(
                    actionMemberLocation = TransientValue(
                        TransientValue.Type.SingleRetrieval,
                        Pair(
                            viewState.missionMember,
                            sessionInfo.sessionInfo!!.currentOfflineMapAreaId
                        )
                    )
                )

                sendViewState()
            }
            is MemberDetailsIntent.Action.ChatMember -> {
                viewState = viewState.copy(
                    actionMemberChat = TransientValue(TransientValue.Type.SingleRetrieval, viewState.missionMember)
                )

                sendViewState()
            }
        }
    }

    private fun reduceMemberPresence(memberPresence: MemberPresence) {
        viewState = viewState.copy(
            presence = memberPresence,
            showViewLocationOption = memberPresence.hasLocation()
        )
    }

    /**
     * True only for AVAILABLE or AWAY members with a non-null locationTrack; a null receiver or
     * any other state gives false.
     */
    private fun MemberPresence?.hasLocation() =
        when (this?.memberState) {
            MemberPresence.MemberState.AVAILABLE, MemberPresence.MemberState.AWAY -> (this?.locationTrack != null)
            else -> false
        }
}
