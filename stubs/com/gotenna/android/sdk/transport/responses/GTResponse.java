/* Stand-in for the mesh radio SDK's command reply (com.gotenna.android.sdk); a system-info request also carries the data. */
package com.gotenna.android.sdk.transport.responses;

public final class GTResponse {
    private final GTResponseCode responseCode;
    private final SystemInfoResponseData systemInfo;

    public GTResponse(GTResponseCode responseCode, SystemInfoResponseData systemInfo) {
        this.responseCode = responseCode;
        this.systemInfo = systemInfo;
    }

    public GTResponseCode getResponseCode() {
        return responseCode;
    }

    public SystemInfoResponseData getSystemInfo() {
        return systemInfo;
    }
}
