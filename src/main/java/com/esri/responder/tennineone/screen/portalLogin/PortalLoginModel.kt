/*
 * Drives the portal sign-in screen; each assignment to viewState re-emits it on the UI dispatcher,
 * so every step below only replaces the state. ContinueUrl validates the trimmed URL, marks
 * loading and loads the portal on the network dispatcher. Success records the URL among the recent
 * portals and sets isLoggedIn, and failure maps the error into a PortalUrlError. RemoveUrl drops a
 * URL from the repository and reloads the list.
 */
package com.esri.responder.tennineone.screen.portalLogin

import android.util.Patterns
import com.esri.responder.tennineone.architecture.database.entity.common.PortalUrlRepository
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.network.arcgis.OAuthManger
import com.esri.responder.tennineone.architecture.network.arcgis.impl.OAuthMangerImpl
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator
import com.esri.responder.tennineone.screen.portalLogin.PortalLoginIntent.Action
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Signs in to the portal URL the user types or scans, and keeps the list of recent portal URLs.
 */
class PortalLoginModel(
    private val oAuthManger: OAuthManger,
    private val smartButton: BluetoothMediator,
    private val portalUrlRepository: PortalUrlRepository =
        KoinJavaComponent.get(PortalUrlRepository::class.java)
) : MviModel<PortalLoginModel.ViewState, PortalLoginIntent.Action> {

    /**
     * Must be declared before viewStateStream, which starts from its value. The initial value does
     * not call the observer; every later assignment does, even one equal to the old state.
     */
    private var viewState by Delegates.observable(
        ViewState(recentPortals = portalUrlRepository.recentPortals)
    ) { _, _, _ -> sendViewState() }

    override var parentJob = ParentJob()
    override val viewStateStream = MutableStateFlow(viewState)

    override fun observeActions(flow: Flow<Action>) {
        // flowOn applies only upstream, to the action flow; onEach and so handleAction run on the
        // UI dispatcher, in a scope built on a child of parentJob.
        flow
            .flowOn(CoroutineDispatchers.MVI)
            .onEach { handleAction(it) }
            .launchIn(CoroutineScope(CoroutineDispatchers.UI + parentJob.child()))
    }

    private fun sendViewState() {
        viewStateStream.emitWithContext(viewState, CoroutineDispatchers.UI)
    }

    private fun handleAction(action: Action) {
        // The URL is trimmed first, so spaces around the address do not fail validation.
        when (action) {
            is Action.ContinueUrl -> signIn(action.url.trim())
            is Action.RemoveUrl -> {
                portalUrlRepository.remove(action.url)
                viewState = viewState.copy(recentPortals = portalUrlRepository.recentPortals)
            }
        }
    }

    private fun signIn(url: String) {
        // An address that does not match Patterns.WEB_URL sets InvalidUrl without touching
        // isLoading and starts no network call.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            viewState = viewState.copy(isError = PortalUrlError.InvalidUrl)
            return
        }
        // Clears any earlier error as loading starts.
        viewState = viewState.copy(isLoading = true, isError = null)
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            // The callbacks assign viewState from whatever thread loadPortal calls them on;
            // sendViewState moves the emission to the UI dispatcher.
            oAuthManger.loadPortal(
                url,
                onSuccess = {
                    portalUrlRepository.add(url)
                    viewState = viewState.copy(
                        recentPortals = portalUrlRepository.recentPortals,
                        isLoading = false,
                        isLoggedIn = true
                    )
                },
                onFailure = { error ->
                    viewState = viewState.copy(isLoading = false, isError = error.toPortalUrlError())
                }
            )
        }
    }

    /**
     * A PortalUrlError passes through unchanged, and an unsupported portal becomes
     * UnSupportedPortalVersion. Any other error becomes PortalLoadError, keeping its message,
     * which may be null.
     */
    private fun Throwable.toPortalUrlError(): PortalUrlError = when (this) {
        is PortalUrlError -> this
        is OAuthMangerImpl.UnsupportedPortalException -> PortalUrlError.UnSupportedPortalVersion
        else -> PortalUrlError.PortalLoadError(message)
    }

    /**
     * isError is null when there is no error to show.
     */
    data class ViewState(
        val recentPortals: List<String> = emptyList(),
        val isLoggedIn: Boolean = false,
        val isLoading: Boolean = false,
        val isError: PortalUrlError? = null
    ) : MviModel.ViewState

    /**
     * Why a portal URL could not be signed in to.
     */
    sealed class PortalUrlError(message: String? = null) : Throwable(message) {
        object InvalidUrl : PortalUrlError()
        class NoServerConnection : PortalUrlError()
        class PortalLoadError(message: String?) : PortalUrlError(message)
        object UnSupportedPortalVersion : PortalUrlError()
    }
}
