/*
 * Stand-in for a Flic 2 button of the smart-button library (io.flic.flic2libandroid). It is an
 * in-process object: connect() reaches it at once once it is paired, and a test presses it with
 * click(), doubleClick() or hold(). Listener callbacks run on the manager's handler.
 */
package io.flic.flic2libandroid;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Flic2Button {
    public static final int CONNECTION_STATE_DISCONNECTED = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED_STARTING = 2;
    public static final int CONNECTION_STATE_CONNECTED_READY = 3;

    private final String bdAddr;
    private final String serialNumber;
    private final List<Flic2ButtonListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int connectionState = CONNECTION_STATE_DISCONNECTED;
    private volatile boolean paired;

    public Flic2Button(String bdAddr, String serialNumber) {
        this.bdAddr = bdAddr;
        this.serialNumber = serialNumber;
    }

    public String getBdAddr() {
        return bdAddr;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void addListener(Flic2ButtonListener listener) {
        listeners.add(listener);
    }

    public void connect() {
        if (!paired || connectionState != CONNECTION_STATE_DISCONNECTED) {
            return;
        }
        connectionState = CONNECTION_STATE_CONNECTING;
        post(() -> {
            if (connectionState != CONNECTION_STATE_CONNECTING) {
                return;
            }
            connectionState = CONNECTION_STATE_CONNECTED_STARTING;
            for (Flic2ButtonListener l : listeners) l.onConnect(this);
            connectionState = CONNECTION_STATE_CONNECTED_READY;
            long now = SystemClock.uptimeMillis();
            for (Flic2ButtonListener l : listeners) l.onReady(this, now);
        });
    }

    public void disconnectOrAbortPendingConnection() {
        int previous = connectionState;
        connectionState = CONNECTION_STATE_DISCONNECTED;
        if (previous >= CONNECTION_STATE_CONNECTED_STARTING) {
            post(() -> {
                for (Flic2ButtonListener l : listeners) l.onDisconnect(this);
            });
        }
    }

    /** A single click on the physical button. */
    public void click() {
        press(true, false, false);
    }

    public void doubleClick() {
        press(false, true, false);
    }

    public void hold() {
        press(false, false, true);
    }

    void pair() {
        paired = true;
    }

    void unpair() {
        paired = false;
        connectionState = CONNECTION_STATE_DISCONNECTED;
        post(() -> {
            for (Flic2ButtonListener l : listeners) l.onUnpaired(this);
        });
    }

    /** A press reaches the phone only over a ready connection. */
    private void press(boolean single, boolean doubleClick, boolean hold) {
        if (connectionState != CONNECTION_STATE_CONNECTED_READY) {
            return;
        }
        // Each press posts a down, an up and then the click, double click or hold, all with one
        // timestamp and wasQueued false. A real button reports a hold while it is still held down,
        // reports a single click only after the double-click window, and gives a double click two
        // down/up pairs.
        post(() -> {
            long now = SystemClock.uptimeMillis();
            for (Flic2ButtonListener l : listeners) {
                l.onButtonUpOrDown(this, false, false, now, false, true);
                l.onButtonUpOrDown(this, false, false, now, true, false);
                l.onButtonSingleOrDoubleClickOrHold(this, false, false, now, single, doubleClick, hold);
                l.onAllQueuedButtonEventsProcessed(this);
            }
        });
    }

    private void post(Runnable runnable) {
        Flic2Manager.getInstance().handler.post(runnable);
    }
}
