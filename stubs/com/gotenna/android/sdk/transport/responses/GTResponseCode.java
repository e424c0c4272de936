/* Stand-in for the mesh radio SDK's command reply codes (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport.responses;

public enum GTResponseCode {
    POSITIVE,
    NEGATIVE
}
