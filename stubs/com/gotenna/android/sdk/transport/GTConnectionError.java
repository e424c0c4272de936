/* Stand-in for the mesh radio SDK's connection error (com.gotenna.android.sdk). */
package com.gotenna.android.sdk.transport;

/**
 * Immutable pair of a connection error state and its detail text.
 */
public final class GTConnectionError {
    public enum ErrorState {
        NOT_CONNECTED,
        CONNECTION_LOST
    }

    private final ErrorState errorState;
    private final String detailString;

    public GTConnectionError(ErrorState errorState, String detailString) {
        this.errorState = errorState;
        this.detailString = detailString;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public String getDetailString() {
        return detailString;
    }
}
