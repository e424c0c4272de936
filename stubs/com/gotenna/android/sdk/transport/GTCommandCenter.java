/*
 * Stand-in for the mesh radio SDK's command channel to the connected radio
 * (com.gotenna.android.sdk): sets the GID and frequency channels, sends messages over the GTRadio
 * stand-in air, reads system info and hands heard messages to the incoming listeners. Replies come
 * on the main thread; with no connected radio the error listener is told.
 */
package com.gotenna.android.sdk.transport;

import com.gotenna.android.sdk.frequency.GTFrequencyChannel;
import com.gotenna.android.sdk.session.messages.GTIncomingMessageListener;
import com.gotenna.android.sdk.session.messages.GTMessageMetaData;
import com.gotenna.android.sdk.session.messages.GTMessageType;
import com.gotenna.android.sdk.transport.responses.GTCommandResponseListener;
import com.gotenna.android.sdk.transport.responses.GTErrorListener;
import com.gotenna.android.sdk.transport.responses.GTResponse;
import com.gotenna.android.sdk.transport.responses.GTResponseCode;
import com.gotenna.android.sdk.transport.responses.SystemInfoResponseData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GTCommandCenter {
    private final GTConnectionManager manager;
    private final List<GTIncomingMessageListener> incomingListeners = new CopyOnWriteArrayList<>();

    GTCommandCenter(GTConnectionManager manager) {
        this.manager = manager;
    }

    public void sendSetGidCommand(long gid, GTMessageType type, GTCommandResponseListener listener,
                                  GTErrorListener errorListener) {
        GTRadio radio = manager.connectedRadio();
        if (radio == null) {
            fail(errorListener);
            return;
        }
        radio.setGid(gid);
        reply(listener, new GTResponse(GTResponseCode.POSITIVE, null));
    }

    public void sendSetFrequencyChannels(List<GTFrequencyChannel> channels, GTCommandResponseListener listener,
                                         GTErrorListener errorListener) {
        GTRadio radio = manager.connectedRadio();
        if (radio == null) {
            fail(errorListener);
            return;
        }
        radio.setChannels(channels);
        reply(listener, new GTResponse(GTResponseCode.POSITIVE, null));
    }

    /** Positive when at least one radio heard the message. */
    public void sendMessage(GTMessageMetaData metaData, byte[] payload, GTCommandResponseListener listener,
                            GTErrorListener errorListener) {
        GTRadio radio = manager.connectedRadio();
        if (radio == null) {
            fail(errorListener);
            return;
        }
        int heard = radio.transmit(metaData, payload);
        reply(listener, new GTResponse(heard > 0 ? GTResponseCode.POSITIVE : GTResponseCode.NEGATIVE, null));
    }

    public void sendGetSystemInfo(GTCommandResponseListener listener, GTErrorListener errorListener) {
        GTRadio radio = manager.connectedRadio();
        if (radio == null) {
            fail(errorListener);
            return;
        }
        SystemInfoResponseData data = new SystemInfoResponseData(radio.getSerialNumber(), radio.getBatteryLevel());
        reply(listener, new GTResponse(GTResponseCode.POSITIVE, data));
    }

    public void addIncomingMessageListener(GTIncomingMessageListener listener) {
        incomingListeners.add(listener);
    }

    void receive(GTMessageMetaData metaData, byte[] payload) {
        for (GTIncomingMessageListener listener : incomingListeners) {
            manager.handler.post(() -> listener.onIncomingMessage(metaData, payload));
        }
    }

    private void reply(GTCommandResponseListener listener, GTResponse response) {
        if (listener != null) manager.handler.post(() -> listener.onResponse(response));
    }

    private void fail(GTErrorListener errorListener) {
        GTConnectionError error = new GTConnectionError(GTConnectionError.ErrorState.NOT_CONNECTED, "no radio connected");
        if (errorListener != null) manager.handler.post(() -> errorListener.onError(error));
    }
}
