/*
 * Stand-in for the Flic 2 smart-button library's manager (io.flic.flic2libandroid, not served by
 * Maven Central). There is no Bluetooth here: buttons are in-process objects. A test makes a
 * button, puts it in pairing mode within range with putInPairingMode, and a running scan pairs it.
 * Paired buttons live for the life of the process. Callbacks run on the handler given to
 * initAndGetInstance.
 */
package io.flic.flic2libandroid;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class Flic2Manager {
    public static final int RESULT_SUCCESS = 0;

    private static Flic2Manager instance;

    final Handler handler;
    private final List<Flic2Button> buttons = new ArrayList<>();
    private final List<Flic2Button> inPairingMode = new ArrayList<>();
    private Flic2ScanCallback scanCallback;

    private Flic2Manager(Handler handler) {
        this.handler = handler;
    }

    public static synchronized Flic2Manager initAndGetInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new Flic2Manager(handler);
        }
        return instance;
    }

    public static synchronized Flic2Manager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Flic2Manager.initAndGetInstance was not called");
        }
        return instance;
    }

    public static String errorCodeToString(int errorCode) {
        return "Flic 2 error " + errorCode;
    }

    public synchronized List<Flic2Button> getButtons() {
        return new ArrayList<>(buttons);
    }

    public synchronized void startScan(Flic2ScanCallback callback) {
        scanCallback = callback;
        handler.post(this::scanStep);
    }

    public synchronized void stopScan() {
        scanCallback = null;
    }

    public void forgetButton(Flic2Button button) {
        synchronized (this) {
            buttons.remove(button);
        }
        button.unpair();
    }

    /** The user holds the button down until it enters pairing mode, within range of the phone. */
    public synchronized void putInPairingMode(Flic2Button button) {
        inPairingMode.add(button);
        if (scanCallback != null) {
            handler.post(this::scanStep);
        }
    }

    private void scanStep() {
        Flic2ScanCallback callback;
        Flic2Button button;
        boolean alreadyPaired;
        synchronized (this) {
            callback = scanCallback;
            if (callback == null || inPairingMode.isEmpty()) {
                return;
            }
            button = inPairingMode.remove(0);
            alreadyPaired = buttons.contains(button);
            if (alreadyPaired) {
                scanCallback = null;
            }
        }
        if (alreadyPaired) {
            callback.onDiscoveredAlreadyPairedButton(button);
            return;
        }
        callback.onDiscovered(button.getBdAddr());
        callback.onConnected();
        synchronized (this) {
            if (scanCallback != callback) {
                return;
            }
            scanCallback = null;
            buttons.add(button);
        }
        button.pair();
        callback.onComplete(RESULT_SUCCESS, 0, button);
    }
}
