/* Stand-in for the mesh radio SDK's message addressing (com.gotenna.android.sdk): to every radio, or to one GID. */
package com.gotenna.android.sdk.session.messages;

public enum GTMessageType {
    BROADCAST,
    PRIVATE
}
