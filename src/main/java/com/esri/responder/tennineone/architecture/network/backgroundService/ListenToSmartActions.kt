/*
 * Turns smart-button actions into aggregate server requests for one mission, for as long as the
 * flow runs. It collects `smartButtonMediator.actions` and branches on the action kind: New,
 * Update and Cancel each build a request stamped with `missionId` and the action's timestamp in
 * milliseconds, then call the matching `aggregateServer` send method. Only the New branch reports
 * anything back, through `sendResult`. `collect` takes the actions one at a time in the order they
 * are emitted, and the call suspends until that flow completes or the coroutine is cancelled.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.AggregateServerResult
import com.esri.responder.tennineone.architecture.network.backgroundService.ResponderService.PayloadType
import com.esri.responder.tennineone.feature.bluetooth.BluetoothMediator

import kotlinx.coroutines.flow.collect

import timber.log.Timber

private suspend fun ResponderService.listenToSmartActions(missionId: String) {
    smartButtonMediator.actions.collect { action ->
        when (action) {
            is BluetoothMediator.Action.New -> {
                Timber.i("[SYS][ACT] New :: [${action.button.type}]:=${action.button.id}")
                val actionReq = NewMessageReq(
                    missionId,
                    action.button.type,
                    action.timestamp.millis
                )

                with(aggregateServer) {
                    // The server's reply is forwarded as a SMART_ACTION_UPDATE with an ACTION
                    // payload only when `sendAction` returns non-null; a null reply is dropped
                    // without any log or result.
                    sendAction(actionReq)?.let { smartAction ->
                        sendResult(
                            AggregateServerResult.SMART_ACTION_UPDATE,
                            PayloadType.ACTION,
                            smartAction
                        )
                    }
                }
            }

            is BluetoothMediator.Action.Update -> {
                Timber.i("[SYS][ACT] Update :: [${action.button.type}]:=${action.button.id}")

                val actionUpdate = UpdateMessageReq(
                    missionId,
                    action.button.type,
                    action.payload,
                    action.timestamp.millis
                )

                // Nothing is returned to the caller for updates, unlike New actions.
                aggregateServer.sendUpdate(actionUpdate)
            }

            is BluetoothMediator.Action.Cancel -> {
                Timber.i("[SYS][ACT] Cancel :: [${action.button.type}]:=${action.button.id}")

                // The cancel request carries the action payload but no button type, unlike the New
                // and Update requests.
                val actionCancel = CancelMessageReq(
                    missionId,
                    action.payload,
                    action.timestamp.millis
                )

                aggregateServer.sendCancel(actionCancel)
            }
        }
    }
}
