/*
 * Bridges app code and ResponderService, sending commands out as Android service intents and
 * taking results back through this ResultReceiver. Each command is packed into a Bundle under
 * "COMMAND" and checked in sendAction against the last service state the service reported. It is
 * then started as a service intent whose action is the CommandType name, and the start command
 * also carries this receiver so the service can reply. Replies arrive in onReceiveResult, which
 * updates the state flow or the cached notification state, or re-emits mission network results to
 * collectors.
 */
package com.esri.responder.tennineone.architecture.network.backgroundService

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Log

import com.esri.responder.tennineone.architecture.dependencyInjection.getActivity
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.emitWithContext

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Handler() binds to the Looper of the constructing thread, so the instance must be created on a
 * thread that has a Looper, and onReceiveResult runs on that thread.
 */
class ResponderServiceReceiver : ResultReceiver(Handler()) {

    private val serviceClass: Class<*> =
        ResponderService::class.java

    /**
     * Starts as NOT_RUNNING and changes only when the service sends SERVICE_STATE_UPDATE;
     * sendAction gates every command on this value.
     */
    private val serviceStateChannel = MutableStateFlow(ResponderService.State.NOT_RUNNING)
    val stateObservable = serviceStateChannel as StateFlow<ResponderService.State>

    /**
     * Has no replay, so MISSION_NETWORK result bundles reach only collectors that are active when
     * they are emitted.
     */
    private val aggregateServerResultChannel = MutableSharedFlow<Bundle>()
    val aggregateServerResultObservable = aggregateServerResultChannel as SharedFlow<Bundle>

    /**
     * Local copy that is replaced only by a NOTIFICATION_STATE_UPDATE reply; setNotificationState
     * does not change it directly.
     */
    private var notificationStateValue = ResponderService.NotificationState()
    val notificationState get() = notificationStateValue

    fun startService() {
        val payload = Bundle().also {
            it.putSerializable("COMMAND", ResponderService.ServiceCommand.START_SERVICE)
        }

        sendAction(ResponderService.CommandType.SERVICE, payload)
    }

    fun stopService() {
        val payload = Bundle().also {
            it.putSerializable("COMMAND", ResponderService.ServiceCommand.STOP_SERVICE)
        }

        sendAction(ResponderService.CommandType.SERVICE, payload)
    }

    /**
     * START_SERVICE goes out only while the state is not RUNNING, and every other SERVICE command
     * and every MISSION_NETWORK command only while it is RUNNING; blocked commands are logged and
     * dropped. For example, stopService with the state NOT_RUNNING sends nothing, while
     * startService in that state sends an intent carrying this receiver. Other command types are
     * ignored.
     */
    fun sendAction(commandType: ResponderService.CommandType, payload: Bundle = Bundle()) {
        val serviceRunning = stateObservable.value == ResponderService.State.RUNNING

        when (commandType) {
            ResponderService.CommandType.SERVICE -> {
                // The payload must hold a ServiceCommand under "COMMAND"; a missing value or one
                // of another type makes this cast throw.
                val command = payload.getSerializable("COMMAND") as ResponderService.ServiceCommand

                if (command == ResponderService.ServiceCommand.START_SERVICE && !serviceRunning) {
                    Log.d(TAG, "Sent ${command.name}")

                    // Attached only to start intents, giving the service a ResultReceiver to send
                    // its results to.
                    payload.putParcelable(
                        ResponderService.PayloadType.SERVICE_RECEIVER.name,
                        this
                    )
                    sendIntent(getActivity(), commandType, payload)
                } else if (command == ResponderService.ServiceCommand.START_SERVICE && serviceRunning) {
                    Log.d(
                        TAG,
                        "Tried ${command.name}, but service not in state ${ResponderService.State.RUNNING}"
                    )
                } else if (serviceRunning) {
                    Log.d(TAG, "Sent ${command.name}")

                    sendIntent(getActivity(), commandType, payload)
                } else {
                    Log.d(
                        TAG,
                        "Tried ${command.name}, but service not in state ${ResponderService.State.RUNNING}"
                    )
                }
            }
            ResponderService.CommandType.MISSION_NETWORK -> {
                // MISSION_NETWORK payloads must hold an AggregateServerCommand under "COMMAND", or
                // the cast throws.
                val command = payload.getSerializable("COMMAND") as ResponderService.AggregateServerCommand

                if (serviceRunning) {
                    Log.d(TAG, "Sent ${command.name}")

                    sendIntent(getActivity(), commandType, payload)
                } else {
                    Log.d(
                        TAG,
                        "Tried ${command.name}, but service not in state ${ResponderService.State.RUNNING}"
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * The new state shows up in notificationState only after the service answers with
     * NOTIFICATION_STATE_UPDATE; while the state is not RUNNING the request is dropped.
     */
    fun setNotificationState(notificationState: ResponderService.NotificationState) {
        val payload = Bundle().also {
            it.putSerializable("COMMAND", ResponderService.ServiceCommand.SET_NOTIFICATION_STATE)
            it.putPayloadValue(ResponderService.PayloadType.NOTIFICATION_STATE, notificationState)
        }

        sendAction(ResponderService.CommandType.SERVICE, payload)
    }

    private fun sendIntent(
        activity: Activity,
        commandType: ResponderService.CommandType,
        payload: Bundle = Bundle.EMPTY
    ) {
        // The service tells command types apart by the intent action, which is set to the enum
        // name, with the bundle stored under "PAYLOAD".
        val intent = Intent(activity, serviceClass).also {
            it.action = commandType.name
            it.putExtra("PAYLOAD", payload)
        }

        // From API 26, apps in the background cannot start plain services, hence
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            activity.startForegroundService(intent)
        else
            activity.startService(intent)
    }

    /**
     * resultCode is read as the CommandType ordinal, so the sender must pass commandType.ordinal;
     * a code outside the enum range throws, and a reply without a "PAYLOAD" bundle fails the !!
     * below.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        super.onReceiveResult(resultCode, resultData)

        val payload = resultData.getBundle("PAYLOAD")!!
        val commandType = ResponderService.CommandType.values()[resultCode]

        when (commandType) {
            ResponderService.CommandType.SERVICE -> {
                val result = resultData.getResultType() as ResponderService.ServiceResult

                when (result) {
                    ResponderService.ServiceResult.SERVICE_STATE_UPDATE -> {
                        // Replaces the state that sendAction checks, passing the reported value to
                        // emitWithContext with the NETWORK dispatcher.
                        serviceStateChannel.emitWithContext(
                            payload.getPayloadValue(ResponderService.PayloadType.SERVICE_STATE),
                            CoroutineDispatchers.NETWORK
                        )
                    }
                    ResponderService.ServiceResult.NOTIFICATION_STATE_UPDATE -> {
                        notificationStateValue =
                            payload.getPayloadValue(ResponderService.PayloadType.NOTIFICATION_STATE)
                    }
                    else -> {}
                }
            }
            ResponderService.CommandType.MISSION_NETWORK -> {
                // The whole resultData is forwarded, not the inner payload, so collectors read the
                // result type and payload themselves.
                aggregateServerResultChannel.emitWithContext(
                    resultData,
                    CoroutineDispatchers.NETWORK
                )
            }
            else -> {}
        }
    }

    companion object {
        const val TAG = "ResponderServiceReceiver"
    }
}
