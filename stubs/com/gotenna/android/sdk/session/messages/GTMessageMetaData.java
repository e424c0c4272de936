/*
 * Stand-in for the mesh radio SDK's message header (com.gotenna.android.sdk): how a message is
 * addressed and the GID it goes to (outgoing) or came from (incoming). The third value is carried
 * along unchanged.
 */
package com.gotenna.android.sdk.session.messages;

public final class GTMessageMetaData {
    private final GTMessageType type;
    private final long gid;
    private final boolean flag;

    public GTMessageMetaData(GTMessageType type, long gid, boolean flag) {
        this.type = type;
        this.gid = gid;
        this.flag = flag;
    }

    public GTMessageType getType() {
        return type;
    }

    public long getGid() {
        return gid;
    }

    public boolean getFlag() {
        return flag;
    }
}
