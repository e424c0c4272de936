/* Stand-in for the mesh radio SDK's connection states (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport;

public enum GTConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED
}
