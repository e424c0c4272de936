/*
 * Two network states; isConnected is true only for CONNECTED.
 */
package com.esri.responder.tennineone.common.system.entity

enum class ConnectivityStatus {
    CONNECTED,
    DISCONNECTED;

    fun isConnected(): Boolean = this == CONNECTED
}
