package com.esri.responder.tennineone.architecture.database

/**
 * The store of the signed-in user's session; [sessionInfo] is null when nobody is signed in.
 * Callers read it both as the property and as getSessionInfo(), so this is an abstract class:
 * an interface can't give the two the distinct JVM names they need.
 */
abstract class ResponderSessionInfoRepository {
    abstract val sessionInfo: SessionInfo?

    @JvmName("currentSessionInfo")
    fun getSessionInfo(): SessionInfo? = sessionInfo

    /** Stores [session] as the one session. */
    abstract fun update(session: SessionInfo)

    abstract fun clear()
}
