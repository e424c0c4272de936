/*
 * Exposes the portal URL of the stored session, or null when there is no session, as a state set
 * once at construction.
 */
package com.esri.responder.tennineone.screen.settings.qrCode

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The portal of the current session, for another device to scan at sign-in.
 */
class QRCodeModel(sessionRepo: ResponderSessionInfoRepository) : MviModel<QRCodeModel.ViewState, QRCodeIntent.Action> {

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState(sessionRepo.sessionInfo?.currentPortalUrl))

    /**
     * The action type has no cases, so nothing is collected.
     */
    override fun observeActions(flow: Flow<QRCodeIntent.Action>) {}

    /**
     * A null portalUrl makes the view show unknown and no code.
     */
    data class ViewState(val portalUrl: String?) : MviModel.ViewState
}
