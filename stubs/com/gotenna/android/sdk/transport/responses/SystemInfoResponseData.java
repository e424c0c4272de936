/* Stand-in for the mesh radio SDK's system info of a radio (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport.responses;

public final class SystemInfoResponseData {
    private final String serialNumber;
    private final int batteryLevel;

    public SystemInfoResponseData(String serialNumber, int batteryLevel) {
        this.serialNumber = serialNumber;
        this.batteryLevel = batteryLevel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }
}
