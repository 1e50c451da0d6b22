/*
 * Matches the first five digits of the IMSI against three fixed lists and returns one of three
 * carrier codes. It returns "unknown" when there is no device info, no IMSI, fewer than five
 * digits or no match.
 */
package com.albetor.sdk.proxy;

import com.albetor.sdk.auxiliary.DeviceInfo;

/**
 * The carrier of the started SIM, from its IMSI's network code.
 */
public final class ProxyUtils {

    private ProxyUtils() {
    }

    public static String getOperatorName() {
        DeviceInfo info = DeviceInfo.getInstance();
        String imsi = info == null ? null : info.getImsi();
        // The substring below needs five characters and would throw on a shorter value.
        if (imsi == null || imsi.length() < 5) {
            return "unknown";
        }
        switch (imsi.substring(0, 5)) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
                return "CMCC";
            case "46001":
            case "46006":
            case "46009":
                return "CUCC";
            case "46003":
            case "46005":
            case "46011":
                return "CTCC";
            default:
                return "unknown";
        }
    }
}
