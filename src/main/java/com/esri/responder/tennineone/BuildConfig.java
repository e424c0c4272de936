package com.esri.responder.tennineone;

/**
 * Build constants that the Android build would generate; this build is a debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
