/*
 * Two-valued connection state; by declaration order, DISCONNECTED has ordinal 0.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

enum class ConnectionState {
    DISCONNECTED,
    CONNECTED
}
