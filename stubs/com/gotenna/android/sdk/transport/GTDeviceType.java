/* Stand-in for the mesh radio SDK's device kinds (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport;

public enum GTDeviceType {
    PRO
}
