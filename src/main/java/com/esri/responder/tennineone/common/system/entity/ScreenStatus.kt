/*
 * Whether the device screen is on or off.
 */
package com.esri.responder.tennineone.common.system.entity

enum class ScreenStatus {
    SCREEN_ON,
    SCREEN_OFF
}
