/* Stand-in for the mesh radio SDK's command reply callback (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport.responses;

public interface GTCommandResponseListener {
    void onResponse(GTResponse response);
}
