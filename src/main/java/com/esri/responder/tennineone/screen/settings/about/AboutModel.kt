/*
 * Exposes the portal URL, full name and user name of the stored session as a state that does not
 * change after construction.
 */
package com.esri.responder.tennineone.screen.settings.about

import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.common.coroutine.ParentJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The portal and user of the current session; both are null when nobody is signed in.
 */
class AboutModel(sessionRepo: ResponderSessionInfoRepository) : MviModel<AboutModel.ViewState, AboutIntent.Action> {

    override var parentJob: ParentJob = ParentJob()

    /**
     * Read once here; a null session or a null user leaves the matching fields null, which the
     * view shows as unknown.
     */
    override val viewStateStream = MutableStateFlow(
        sessionRepo.sessionInfo.let { ViewState(it?.currentPortalUrl, it?.currentUser?.fullName, it?.currentUser?.userName) }
    )

    /**
     * Nothing to observe, since the action type has no cases.
     */
    override fun observeActions(flow: Flow<AboutIntent.Action>) {}

    data class ViewState(val portalUrl: String?, val fullName: String?, val userName: String?) : MviModel.ViewState
}
