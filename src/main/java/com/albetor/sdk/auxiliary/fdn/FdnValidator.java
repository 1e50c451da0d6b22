package com.albetor.sdk.auxiliary.fdn;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.albetor.sdk.util.Logger;

import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class FdnValidator {
    private static final String logTag = Logger.makeTag("FDNUtils");
    /**
     * FDN start service action.
     */
    private static String actionServiceStart = "com.fdn.sdk.action.ACTION_SERVICE_START";
    /**
     * FDN resume service action.
     */
    private static String actionServiceResume = "com.fdn.sdk.action.ACTION_SERVICE_RESUME";
    /**
     * FDN pause service action.
     */
    private static String actionServicePause = "com.fdn.sdk.action.ACTION_SERVICE_PAUSE";
    /**
     * FDN notify traffic action
     */
    private static String actionNotifyTraffic = "com.fdn.sdk.action.ACTION_NOTIFY_TRAFFIC";
    /**
     * FDN address change action
     */
    private static String actionAddressChange = "com.fdn.sdk.action.ACTION_ADDRESS_CHANGE";
    /**
     * FDN app process action
     */
    private static String actionAppProcess = "com.fdn.sdk.action.ACTION_APP_PROCESS";
    /**
     * FDN service process action
     */
    private static String actionServiceProcess = "com.fdn.sdk.action.ACTION_SERVICE_PROCESS";

    /**
     * APP 进程名称 .
     */
    private static String processName = "";

    /**
     * APP clientId
     */
    private static String clientId = "";

    /**
     * get random number
     *
     * @return an integer
     */
    public static int randomNumber() {
        // Math.random() is in [0,1), so value is in [100,1000). Rounding can give 1000, e.g. 0.9996 *
        // 900 + 100 = 999.64 rounds to 1000, so results range over 100..1000.
        double value = 100 + Math.random() * 900;
        return (int) Math.round(value);
    }

    /**
     * get SIM information
     *
     * @param context Information get from this application context
     * @return SIM information
     */
    public static String getSimInfo(Context context) {
        // Prefers the subscriber ID, then the SIM operator code, then "". A null context also
        // gives "".
        String simInfo;

        if (context == null) {
            simInfo = "";
            Logger.debug(logTag, "context is null");
        } else {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            simInfo = manager.getSubscriberId();
            if (TextUtils.isEmpty(simInfo))
                simInfo = manager.getSimOperator();

            if (TextUtils.isEmpty(simInfo))
                simInfo = "";
        }
        return simInfo;
    }

    /**
     * CRC32 a string and return the value as a hex string.
     * <p/>
     * NOTE: this isn't SHA-1 or MD5, so it's not suitable for MAC operations.
     *
     * @return a hex string
     */
    public static String crc32Hex(String string) {
        String hex;

        if (TextUtils.isEmpty(string))
            hex = "";
        else {
            CRC32 crc32 = new CRC32();
            // Uses the platform default charset. The hex is not zero-padded, so a CRC of
            // 0x0000ABCD gives "abcd".
            crc32.update(string.getBytes());
            hex = Long.toHexString(crc32.getValue());
        }

        return hex;
    }

    /**
     * get device id
     *
     * @param context Information get from this application context.
     * @return device id
     */
    public static String getDeviceId(Context context) {
        // Returns the literal string "null", never null, when the context is missing or the ID is
        // empty.
        String deviceId;

        if (context == null) {
            deviceId = "null";
            Logger.debug(logTag, "context is null");
        } else {
            // Get and format the device ID.
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            deviceId = manager.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "null";
            }
        }
        return deviceId;
    }

    /**
     * Validate the format of phone number.
     *
     * @param value The phone number to validate.
     * @return True if valid, otherwise false.
     */
    public static boolean isPhoneNumber(String value) {
        // Matches exactly 11 digits starting with 1. A null value throws NullPointerException.
        String regex = "^1\\d{10}$";
        return Pattern.compile(regex).matcher(value).matches();
    }

    public static String getProcessName() {
        return processName;
    }

    public static String getClientId() {
        return clientId;
    }

    /**
     * Process name and client ID are static, so they are shared by the whole process; both start
     * as "".
     */
    public static void setProcessName(String processName) {
        FdnValidator.processName = processName;
    }

    public static void setClientId(String clientId) {
        FdnValidator.clientId = clientId;
    }


    /**
     * Checks whether the supplied string has the length of an MD5 hex digest.
     *
     * @param value the string to validate
     * @return true if the string is not null and has 32 characters, otherwise false.
     */
    public static boolean isValidHash(String value) {
        // Checks length only, not whether the characters are hex digits.
        return value != null && value.length() == 32;
    }


    /**
     * The phone number and token of the running agent, set at start and read when auth requests
     * and headers are built.
     */
    private static String phoneNumber = "";

    private static String token = "";

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    public static void setPhoneNumber(String phoneNumber) {
        FdnValidator.phoneNumber = phoneNumber;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        FdnValidator.token = token;
    }

    /**
     * The SIM serial number, or "" when it cannot be read.
     */
    public static String readSimSerialNumber(Context context) {
        String serial = null;
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            serial = manager.getSimSerialNumber();
        } catch (SecurityException e) {
            Logger.debug(logTag, "sim serial not readable");
        }
        return serial == null ? "" : serial;
    }
}
