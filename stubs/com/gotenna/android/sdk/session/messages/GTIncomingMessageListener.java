/* Stand-in for the mesh radio SDK's receive callback (com.gotenna.android.sdk): a message the connected radio heard. */
package com.gotenna.android.sdk.session.messages;

public interface GTIncomingMessageListener {
    void onIncomingMessage(GTMessageMetaData metaData, byte[] payload);
}
