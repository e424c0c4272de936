/* Stand-in for the smart-button library's battery level (io.flic.flic2libandroid); the app only passes it on. */
package io.flic.flic2libandroid;

public final class BatteryLevel {
}
