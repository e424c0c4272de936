/* Stand-in for the mesh radio SDK's frequency channel (com.gotenna.android.sdk): a value, equal by frequency and kind. */
package com.gotenna.android.sdk.frequency;

public final class GTFrequencyChannel {
    private final double frequencyMhz;
    private final boolean controlChannel;

    public GTFrequencyChannel(double frequencyMhz, boolean isControlChannel) {
        this.frequencyMhz = frequencyMhz;
        this.controlChannel = isControlChannel;
    }

    public double getFrequencyMhz() {
        return frequencyMhz;
    }

    public boolean isControlChannel() {
        return controlChannel;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GTFrequencyChannel)) return false;
        GTFrequencyChannel that = (GTFrequencyChannel) other;
        return Double.compare(frequencyMhz, that.frequencyMhz) == 0 && controlChannel == that.controlChannel;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(frequencyMhz) * 31 + (controlChannel ? 1 : 0);
    }

    @Override
    public String toString() {
        return frequencyMhz + (controlChannel ? " MHz control" : " MHz data");
    }
}
