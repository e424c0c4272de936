/* Stand-in for the mesh radio SDK's command failure callback (com.gotenna.android.sdk): the command never reached a radio. */
package com.gotenna.android.sdk.transport.responses;

import com.gotenna.android.sdk.transport.GTConnectionError;

public interface GTErrorListener {
    void onError(GTConnectionError error);
}
