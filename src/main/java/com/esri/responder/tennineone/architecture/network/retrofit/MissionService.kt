package com.esri.responder.tennineone.architecture.network.retrofit

import com.esri.responder.tennineone.architecture.database.entity.common.PortalSelfInfo
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.ConnectionInfo
import com.esri.responder.tennineone.architecture.network.retrofit.dataModel.MissionServerHealthCheck
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The mission server's REST calls, relative to its base URL; the federated token goes as the
 * `token` query parameter.
 */
interface MissionService {

    @GET("health")
    suspend fun getServerHealthCheck(): MissionServerHealthCheck

    @GET("self")
    suspend fun getSelf(@Query("token") token: String): PortalSelfInfo

    @GET("missions/{missionId}/connection")
    suspend fun getConnectionInfo(@Path("missionId") missionId: String, @Query("token") token: String): ConnectionInfo
}
