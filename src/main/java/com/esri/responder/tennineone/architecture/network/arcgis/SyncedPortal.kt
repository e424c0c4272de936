/*
 * Holds one shared ArcGIS Portal, exposes its user, info, items, groups, requests and maps, and
 * publishes two connectivity flags as StateFlows. init must run first: it stores the portal and
 * starts two coroutines that each collect the device connectivity status. One emits whether the
 * portal has loaded; the other reads the portal's server list, finds the Mission Server and emits
 * its health check result. Most accessors pass through checkLoadStatus, so they throw
 * UnknownHostException until the portal reaches LOADED. refreshToken lets callers share one
 * pending OAuth token refresh.
 */
package com.esri.responder.tennineone.architecture.network.arcgis

import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.loadable.LoadStatus
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.MobileMapPackage
import com.esri.arcgisruntime.portal.Portal
import com.esri.arcgisruntime.portal.PortalGroup
import com.esri.arcgisruntime.portal.PortalInfo
import com.esri.arcgisruntime.portal.PortalItem
import com.esri.arcgisruntime.portal.PortalQueryParameters
import com.esri.arcgisruntime.portal.PortalQueryResultSet
import com.esri.arcgisruntime.portal.PortalUser
import com.esri.arcgisruntime.security.Credential
import com.esri.arcgisruntime.security.OAuthTokenCredential
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.network.retrofit.ServiceGenerator
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.MissionServerHealthCheck
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ServerListInfo
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import com.esri.responder.tennineone.common.coroutine.emitWithContext
import com.esri.responder.tennineone.common.system.SystemUtils
import com.esri.responder.tennineone.common.util.await
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.onDone
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.layersTool.LayersTool
import com.google.gson.Gson
import io.reactivex.Single
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

object SyncedPortal {

    /**
     * Reading this before init throws UninitializedPropertyAccessException, so every member except
     * init depends on init having run.
     */
    private lateinit var portal: Portal

    /**
     * Stays false until a connected status arrives and a health check reports running.
     */
    private val missionServerStateFlow = MutableStateFlow(false)
    val missionServerConnectivity: StateFlow<Boolean> = missionServerStateFlow
    /**
     * Kept so a later init can cancel the previous collector before it starts a new one.
     */
    private var missionServerMonitorJob: Job? = null

    /**
     * True only while the device is connected and the portal has reached LOADED.
     */
    private val portalStateFlow = MutableStateFlow(false)
    val portalConnectivity: StateFlow<Boolean> = portalStateFlow
    /**
     * Holds the Single while a refresh is pending; it is set back to null when the refresh
     * completes, or when the credential is not OAuth, so the next call builds a new one.
     */
    private var refreshObservable: Single<String>? = null
    private var portalMonitorJob: Job? = null

    //Make thread safe.
    @Synchronized fun init(portal: Portal) {
        // Cancelling both old collectors first stops a replaced portal's monitors from emitting
        // into the shared flows.
        missionServerMonitorJob?.cancel()
        portalMonitorJob?.cancel()

        this.portal = portal
        // Both collectors below read connectivityStatus, so observation has to be running before
        // they start.
        SystemUtils.connectivityTool.startObserving()

        portalMonitorJob = createNetworkCoroutineScope().launch {
            SystemUtils.connectivityTool.connectivityStatus.collect { status ->
                if(!status.isConnected()){
                    // A disconnected status reports false without touching the portal.
                    portalStateFlow.emit(false)
                    return@collect
                }

                // Report the portal as reachable only after it has finished loading. If the load
                // fails, the error is logged and false is emitted for this status.
                if(portal.loadStatus != LoadStatus.LOADED){
                    try {
                        portal.await()
                    } catch (exception: CancellationException) {
                        // CancellationException is rethrown before the general catch, so
                        // cancelling the job in init ends the collector instead of being logged
                        // and reported as false.
                        throw exception
                    } catch (exception: Throwable) {
                        exception.logError()
                        portalStateFlow.emit(false)
                        return@collect
                    }
                }

                // Reached either when the portal was already LOADED or after a successful await.
                portalStateFlow.emit(true)
            }
        }

        missionServerMonitorJob = createNetworkCoroutineScope().launch {
            SystemUtils.connectivityTool.connectivityStatus.collect { status ->
                if(!status.isConnected()){
                    missionServerStateFlow.emit(false)
                    return@collect
                }

                // Fetches the server list JSON, takes the first server whose serverFunction equals
                // the MISSION_SERVER value, builds a service for its url and returns that
                // service's health check. It throws when no server matches. The credential here is
                // this object's property, which runs checkLoadStatus on the stored portal, not on
                // the portal parameter.
                suspend fun getServerHealthCheck(portal: Portal): MissionServerHealthCheck {
                    val response =
                        portal.sendRequestAsync("${portal.uri}/sharing/rest/portals/0123456789ABCDEF/servers/?f=json")
                            .await()

                    val serverInfo =
                        Gson().fromJson(response, ServerListInfo::class.java).servers.firstOrNull {
                            it.serverFunction == ServerListInfo.ServerFunction.MISSION_SERVER.value
                        } ?: throw Exception("No Mission Server found in servers list")

                    // A slash is appended because Retrofit base URLs must end in one.
                    val missionService = ServiceGenerator.createMissionService(
                        "${serverInfo.url}/",
                        credential
                    )

                   return missionService.getServerHealthCheck()

                }

                // Turns any exception from getServerHealthCheck into a logged error and false; on
                // success it emits isRunning.
                suspend fun checkHealth(portal: Portal){

                    runCatching {
                        getServerHealthCheck(portal)
                    }.onSuccess {
                        missionServerStateFlow.emit(it.isRunning())
                    }.onFailure {
                        it.logError()
                        missionServerStateFlow.emit(false)
                    }

                }

                // NOT_LOADED or FAILED_TO_LOAD reloads the portal through OAuthManger using the
                // stored session. LOADING and LOADED go to the else branch. sessionInfo!! throws
                // if there is no session.
                if(portal.loadStatus == LoadStatus.FAILED_TO_LOAD || portal.loadStatus == LoadStatus.NOT_LOADED){
                    val info = KoinJavaComponent.get<ResponderSessionInfoRepository>(
                        ResponderSessionInfoRepository::class.java
                    ).sessionInfo!!

                    // The callbacks launch checks in a new CoroutineScope rather than in this job,
                    // so cancelling the monitor job in init does not cancel them.
                    try{
                        KoinJavaComponent.get<OAuthManger>(OAuthManger::class.java).loadPortal(
                            info.currentPortalUrl,
                            info.currentCredentialJson,
                            onSuccess = {
                                CoroutineScope(CoroutineDispatchers.NETWORK).launch {
                                    checkHealth(it)
                                }
                            },
                            onFailure = {
                                it.logError()
                                missionServerStateFlow.emitWithContext(false, CoroutineDispatchers.NETWORK)
                            }
                        )
                    }catch (exception: Throwable){
                        // If the first call throws, this call loads again with the portal URL
                        // alone and no credential JSON, using the same callbacks.
                        KoinJavaComponent.get<OAuthManger>(OAuthManger::class.java).loadPortal(
                            info.currentPortalUrl,
                            onSuccess = {
                                CoroutineScope(CoroutineDispatchers.NETWORK).launch {
                                    checkHealth(it)
                                }
                            },
                            onFailure = {
                                it.logError()
                                missionServerStateFlow.emitWithContext(false, CoroutineDispatchers.NETWORK)
                            }
                        )
                    }
                }else{
                    // Runs the same check on the stored portal in a separate scope, so the
                    // collector does not wait for the network before taking the next status.
                    CoroutineScope(CoroutineDispatchers.NETWORK).launch {
                        runCatching {
                            getServerHealthCheck(portal)
                        }.onSuccess {
                            missionServerStateFlow.emit(it.isRunning())
                        }.onFailure {
                            missionServerStateFlow.emit(false)
                            it.logError()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun refreshToken(): Single<String> {
        
        // Returns the cached Single while one exists, so callers during a pending refresh share
        // it. @Synchronized covers this check and the assignment.
        if (refreshObservable == null) {
            // Single.create runs its body on each subscription, so the refresh starts when a
            // caller subscribes, not when this method returns.
            refreshObservable = Single.create<String> { ob ->
            val credential = portal.credential
            if (credential is OAuthTokenCredential) {
                credential.refreshTokenAsync().onDone{
                    // Cleared before signalling, so a caller that reacts to the result can start a
                    // fresh refresh.
                    refreshObservable = null

                    if(it.exception != null){
                        ob.onError(it.exception)
                    }else{
                        // The result goes through a string template, so the emitted value is its
                        // toString.
                        ob.onSuccess("${it.result}")
                    }

                }
            } else {
                // Cleared here as well, so a later call, for example after a new init, is not
                // handed this failing Single.
                refreshObservable = null
                ob.onError(IllegalStateException("Portal credential is not an OAuth token credential"))
            }
            }
        }

        return refreshObservable!!
    }

    /**
     * Throws UnknownHostException unless the portal is LOADED.
     */
    val credential: Credential get() = checkLoadStatus { portal.credential }

    // Portal info
    val uri: String get() = portal.uri
    val portalUser: PortalUser get() = checkLoadStatus { portal.user }
    /**
     * Reads the username without the load check, but the portalUser call it makes still runs
     * checkLoadStatus.
     */
    val unloadedPortalUser: PortalUser get() = portalUser(portal.user.username)
    val portalInfo: PortalInfo get() = checkLoadStatus { portal.portalInfo }

    fun portalItem(itemId: String): PortalItem = checkLoadStatus { PortalItem(portal, itemId) }
    /**
     * Passes snippet before description to the PortalItem constructor, the reverse of this
     * method's parameter order.
     */
    fun portalItem(
        type: PortalItem.Type,
        title: String,
        description: String?,
        snippet: String?,
        tags: Iterable<String>
    ): PortalItem = checkLoadStatus { PortalItem(portal, type, title, snippet, description, tags) }

    fun portalUser(userName: String): PortalUser = checkLoadStatus { PortalUser(portal, userName) }
    fun portalGroup(groupId: String): PortalGroup = checkLoadStatus { PortalGroup(portal, groupId) }

    fun findItemsAsync(queryParameters: PortalQueryParameters): ListenableFuture<PortalQueryResultSet<PortalItem>> = checkLoadStatus { portal.findItemsAsync(queryParameters) }
    fun findGroupsAsync(queryParameters: PortalQueryParameters): ListenableFuture<PortalQueryResultSet<PortalGroup>> = checkLoadStatus { portal.findGroupsAsync(queryParameters) }


    fun sendRequestAsync(requestUrl: String): ListenableFuture<String> = checkLoadStatus { portal.sendRequestAsync(requestUrl) }
    fun postRequestAsync(requestUrl: String): ListenableFuture<String> = checkLoadStatus { portal.postRequestAsync(requestUrl) }


    /**
     * Awaits the map's load, then registers it with LayersTool before returning it. portalItem
     * throws if the portal is not loaded.
     */
    suspend fun getPortalMap(portalMapId: String): ArcGISMap {
        val map = ArcGISMap(portalItem(portalMapId)).await()
        LayersTool.init(map)
        return map
    }

    /**
     * Uses only the package's first map; first() throws NoSuchElementException when the package
     * has none.
     */
    suspend fun getPortalMap(mobileMapPackage: MobileMapPackage): ArcGISMap {
        val mmp =  mobileMapPackage.await()
        val map = mmp.maps.first()
        LayersTool.init(map)
        return map
    }

    /**
     * Any status other than LOADED, including LOADING, throws an UnknownHostException with no
     * message, so callers see the same exception as for an unreachable host.
     */
    private fun <T> checkLoadStatus(onSuccess: () -> T): T {
        if (portal.loadStatus != LoadStatus.LOADED) {
            throw UnknownHostException()
        } else {
            return onSuccess.invoke()
        }
    }
}
