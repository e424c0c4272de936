package com.esri.responder.tennineone.feature.bluetooth.goTenna

import com.gotenna.android.sdk.transport.GTConnectionManager

/**
 * Each listener gets its own connection manager, so it talks to its own radio.
 */
internal fun createGtConnectionManager(): GTConnectionManager = GTConnectionManager()
