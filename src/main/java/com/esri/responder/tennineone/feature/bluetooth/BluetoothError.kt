/*
 * Base exception for Bluetooth failures, with an optional message.
 */
package com.esri.responder.tennineone.feature.bluetooth

open class BluetoothError(message: String?) : Exception(message)
