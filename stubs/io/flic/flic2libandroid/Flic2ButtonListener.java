/*
 * Stand-in for the smart-button library's button listener (io.flic.flic2libandroid): every
 * callback does nothing unless overridden.
 */
package io.flic.flic2libandroid;

/**
 * Callbacks with empty defaults. The stub buttons never call onFailure, onNameUpdated,
 * onFirmwareVersionUpdated or onBatteryLevelUpdated, which real Flic 2 buttons can trigger.
 */
public abstract class Flic2ButtonListener {
    public void onConnect(Flic2Button button) {}

    public void onReady(Flic2Button button, long timestamp) {}

    public void onDisconnect(Flic2Button button) {}

    public void onUnpaired(Flic2Button button) {}

    public void onFailure(Flic2Button button, int errorCode, int subCode) {}

    public void onNameUpdated(Flic2Button button, String newName) {}

    public void onFirmwareVersionUpdated(Flic2Button button, int newVersion) {}

    public void onBatteryLevelUpdated(Flic2Button button, BatteryLevel level) {}

    public void onButtonUpOrDown(Flic2Button button, boolean wasQueued, boolean lastQueued, long timestamp,
                                 boolean isUp, boolean isDown) {}

    public void onButtonSingleOrDoubleClickOrHold(Flic2Button button, boolean wasQueued, boolean lastQueued,
                                                  long timestamp, boolean isSingleClick, boolean isDoubleClick,
                                                  boolean isHold) {}

    public void onAllQueuedButtonEventsProcessed(Flic2Button button) {}
}
