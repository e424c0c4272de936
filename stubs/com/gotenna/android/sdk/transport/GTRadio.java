/*
 * Stand-in for a mesh radio device and the air between radios (com.gotenna.android.sdk has no such
 * class: the real radios talk over BLE and RF). A test powers radios on; a GTConnectionManager
 * scanning for one connects to it. A message sent through one connected radio reaches every other
 * connected radio that shares a frequency channel with it (a PRIVATE one only the radio with that
 * GID), so two app instances in one process can talk.
 */
package com.gotenna.android.sdk.transport;

import com.gotenna.android.sdk.frequency.GTFrequencyChannel;
import com.gotenna.android.sdk.session.messages.GTMessageMetaData;
import com.gotenna.android.sdk.session.messages.GTMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GTRadio {
    private static final List<GTRadio> AIR = new ArrayList<>();
    private static final List<GTConnectionManager> SCANNERS = new ArrayList<>();

    private final String address;
    private final String serialNumber;
    private volatile int batteryLevel;
    private volatile long gid;
    private volatile List<GTFrequencyChannel> channels = Collections.emptyList();
    private GTConnectionManager connectedManager;

    public GTRadio(String address, String serialNumber, int batteryLevel) {
        this.address = address;
        this.serialNumber = serialNumber;
        this.batteryLevel = batteryLevel;
    }

    public String getAddress() {
        return address;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getGid() {
        return gid;
    }

    public List<GTFrequencyChannel> getChannels() {
        return channels;
    }

    public void powerOn() {
        List<GTConnectionManager> scanners;
        synchronized (AIR) {
            if (!AIR.contains(this)) AIR.add(this);
            scanners = new ArrayList<>(SCANNERS);
        }
        for (GTConnectionManager manager : scanners) manager.radioInRange(this);
    }

    public void powerOff() {
        GTConnectionManager manager;
        synchronized (AIR) {
            AIR.remove(this);
            manager = connectedManager;
            connectedManager = null;
            channels = Collections.emptyList();
        }
        if (manager != null) manager.radioLost(this);
    }

    /** Powers every radio off and forgets every scan, between tests. */
    public static void clearAir() {
        List<GTRadio> radios;
        synchronized (AIR) {
            radios = new ArrayList<>(AIR);
            SCANNERS.clear();
        }
        for (GTRadio radio : radios) radio.powerOff();
    }

    static void startScanning(GTConnectionManager manager) {
        List<GTRadio> radios;
        synchronized (AIR) {
            if (!SCANNERS.contains(manager)) SCANNERS.add(manager);
            radios = new ArrayList<>(AIR);
        }
        for (GTRadio radio : radios) manager.radioInRange(radio);
    }

    static void stopScanning(GTConnectionManager manager) {
        synchronized (AIR) {
            SCANNERS.remove(manager);
        }
    }

    /** Connects the manager to this radio unless another manager holds it. */
    boolean claim(GTConnectionManager manager) {
        synchronized (AIR) {
            if (!AIR.contains(this) || (connectedManager != null && connectedManager != manager)) return false;
            connectedManager = manager;
            SCANNERS.remove(manager);
            return true;
        }
    }

    void release(GTConnectionManager manager) {
        synchronized (AIR) {
            if (connectedManager == manager) {
                connectedManager = null;
                channels = Collections.emptyList();
            }
        }
    }

    void setGid(long gid) {
        this.gid = gid;
    }

    void setChannels(List<GTFrequencyChannel> channels) {
        this.channels = Collections.unmodifiableList(new ArrayList<>(channels));
    }

    /** Sends over the air; returns how many radios heard the message. */
    int transmit(GTMessageMetaData metaData, byte[] payload) {
        List<GTConnectionManager> receivers = new ArrayList<>();
        synchronized (AIR) {
            for (GTRadio radio : AIR) {
                if (radio == this || radio.connectedManager == null) continue;
                if (Collections.disjoint(radio.channels, channels)) continue;
                if (metaData.getType() == GTMessageType.PRIVATE && radio.gid != metaData.getGid()) continue;
                receivers.add(radio.connectedManager);
            }
        }
        GTMessageMetaData incoming = new GTMessageMetaData(metaData.getType(), gid, metaData.getFlag());
        for (GTConnectionManager receiver : receivers) {
            receiver.getCommandCenter().receive(incoming, payload.clone());
        }
        return receivers.size();
    }
}
