/*
 * A stateless singleton that forwards each engine setting to the current DeviceInfo. Every getter
 * reads DeviceInfo.getInstance afresh, and that is null until DeviceInfo.init has run.
 */
package com.albetor.sdk.auxiliary;

/**
 * The settings the tunnel engine is configured with, taken from DeviceInfo.
 */
public final class SdkSettings {

    private static final SdkSettings INSTANCE = new SdkSettings();

    public static SdkSettings getInstance() {
        return INSTANCE;
    }

    /** Where the engine writes the URLs it proxies (the access log). */
    public String getCapUrl() {
        return DeviceInfo.getInstance().getAccessLogPath();
    }

    public String getAppKey() {
        return DeviceInfo.getInstance().getAppKey();
    }

    public String getDeviceId() {
        return DeviceInfo.getInstance().getImei();
    }

    public String getLogPath() {
        return DeviceInfo.getInstance().getDebugLogPath();
    }
}
