package com.esri.responder.tennineone.screen.splash

import com.esri.responder.tennineone.architecture.coordinator.navigator.Screen
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Decides the first screen. A stored session signs in to its portal again with the stored
 * credential (offline counts as signed in) and goes on to the mission list, reconnecting a paired
 * smart button; without a session, or when signing in again fails, the portal login comes next.
 * The goTenna radio reconnects to a saved device when it is created for this model.
 */
class SplashModel(
    private val oAuthManger: OAuthManger,
    private val responderSessionInfoRepository: ResponderSessionInfoRepository,
    private val flicMediator: BluetoothMediator,
    gotennaMediator: BluetoothMediator
) : MviModel<SplashModel.ViewState, SplashIntent.Action> {

    override var parentJob: ParentJob = ParentJob()

    override val viewStateStream = MutableStateFlow(ViewState())

    override fun observeActions(flow: Flow<SplashIntent.Action>) {
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            val session = responderSessionInfoRepository.sessionInfo
            if (session == null) {
                showNext(Screen.PORTAL_LOGIN)
                return@launch
            }
            oAuthManger.loadPortal(
                session.currentPortalUrl,
                session.currentCredentialJson,
                onSuccess = {
                    flicMediator.setupConnection()
                    showNext(Screen.MISSION_LIST)
                },
                onFailure = { showNext(Screen.PORTAL_LOGIN) }
            )
        }
    }

    private fun showNext(screen: Screen) {
        viewStateStream.value = ViewState(TransientValue(TransientValue.Type.SingleRetrieval, screen))
    }

    data class ViewState(
        val nextScreen: TransientValue<Screen> = TransientValue()
    ) : MviModel.ViewState
}
