/*
 * Stand-in for the mesh radio SDK's connection manager (com.gotenna.android.sdk): connects to one
 * GTRadio stand-in found in the air of this process, and reports states and errors to its
 * listeners on the main thread.
 */
package com.gotenna.android.sdk.transport;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public class GTConnectionManager {
    public interface GTConnectionListener {
        void onConnectionStateUpdated(GTConnectionState connectionState);

        void onConnectionError(GTConnectionState connectionState, GTConnectionError error);
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<GTConnectionListener> listeners = new LinkedHashSet<>();
    private final GTCommandCenter commandCenter = new GTCommandCenter(this);
    private GTConnectionState state = GTConnectionState.DISCONNECTED;
    private String wantedAddress;
    private GTRadio radio;

    public synchronized boolean isConnected() {
        return state == GTConnectionState.CONNECTED;
    }

    public synchronized void addGTConnectionListener(GTConnectionListener listener) {
        listeners.add(listener);
    }

    /** Scans until a radio with the address (any free radio when null) is in range, then connects. */
    public void scanAndConnect(GTDeviceType deviceType, String address) {
        synchronized (this) {
            if (state != GTConnectionState.DISCONNECTED) return;
            wantedAddress = address;
        }
        setState(GTConnectionState.SCANNING);
        GTRadio.startScanning(this);
    }

    public void stopScan() {
        GTRadio.stopScanning(this);
        synchronized (this) {
            if (state != GTConnectionState.SCANNING) return;
        }
        setState(GTConnectionState.DISCONNECTED);
    }

    public void disconnect() {
        GTRadio.stopScanning(this);
        GTRadio previous;
        synchronized (this) {
            previous = radio;
            radio = null;
            if (state == GTConnectionState.DISCONNECTED) return;
        }
        if (previous != null) previous.release(this);
        setState(GTConnectionState.DISCONNECTED);
    }

    public GTCommandCenter getCommandCenter() {
        return commandCenter;
    }

    /** The address of the radio this manager is connected to, or null. */
    public synchronized String getConnectedDeviceAddress() {
        return radio == null ? null : radio.getAddress();
    }

    synchronized GTRadio connectedRadio() {
        return state == GTConnectionState.CONNECTED ? radio : null;
    }

    void radioInRange(GTRadio candidate) {
        synchronized (this) {
            if (state != GTConnectionState.SCANNING) return;
            if (wantedAddress != null && !wantedAddress.equals(candidate.getAddress())) return;
            if (!candidate.claim(this)) return;
            radio = candidate;
        }
        // Both states are set back to back as soon as the radio is claimed. Unlike a real radio
        // over Bluetooth, there is no connect delay and no connect failure between them.
        setState(GTConnectionState.CONNECTING);
        setState(GTConnectionState.CONNECTED);
    }

    void radioLost(GTRadio lost) {
        synchronized (this) {
            if (radio != lost) return;
            radio = null;
        }
        GTConnectionError error = new GTConnectionError(GTConnectionError.ErrorState.CONNECTION_LOST,
                "radio " + lost.getAddress() + " went out of reach");
        for (GTConnectionListener listener : listenersCopy()) {
            handler.post(() -> listener.onConnectionError(GTConnectionState.DISCONNECTED, error));
        }
        setState(GTConnectionState.DISCONNECTED);
    }

    private void setState(GTConnectionState newState) {
        synchronized (this) {
            state = newState;
        }
        for (GTConnectionListener listener : listenersCopy()) {
            handler.post(() -> listener.onConnectionStateUpdated(newState));
        }
    }

    private synchronized Set<GTConnectionListener> listenersCopy() {
        return new LinkedHashSet<>(listeners);
    }
}
