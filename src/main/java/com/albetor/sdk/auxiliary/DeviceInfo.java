/*
 * Gathers the app and device identity on each init: package name, device id from FdnValidator and
 * the FDN_APPKEY manifest meta-data. It also fixes the log layout as fdn/ with access/ inside it,
 * under the files dir. init replaces the singleton each time and getInstance returns null before
 * the first init, so SdkSettings needs init to have run. IMSI and SIM serial are set later through
 * volatile fields. getBaseInfo prefers the event info kept in FdnPreferences.
 */
package com.albetor.sdk.auxiliary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.albetor.sdk.auxiliary.fdn.FdnEventInfo;
import com.albetor.sdk.auxiliary.fdn.FdnValidator;
import com.albetor.sdk.proxy.agent.FdnPreferences;
import com.albetor.sdk.util.PhoneUtils;

import java.io.File;

/**
 * Process-wide device identity and the paths of the SDK's log files under the app's files dir.
 */
public final class DeviceInfo {

    /**
     * Read and written only under the class lock, through init and getInstance.
     */
    private static DeviceInfo instance;

    private final String packageName;
    private final String appKey;
    private final String imei;
    private final File logDir;
    private final Context context;
    /**
     * Starts empty until setImsi. It is volatile so a value set on one thread is seen by readers
     * on others.
     */
    private volatile String imsi = "";
    private volatile String simSerialNumber = "";

    private DeviceInfo(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        imei = FdnValidator.getDeviceId(context);
        // Stays as given when the package is not found or has no meta-data, so appKey is never
        // null.
        String key = "";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                key = info.metaData.getString("FDN_APPKEY", "");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        appKey = key;
        logDir = new File(context.getFilesDir(), "fdn");
        // Creates fdn/access up front, where the access and history logs are placed. The mkdirs
        // result is ignored.
        new File(logDir, "access").mkdirs();
    }

    public static synchronized DeviceInfo init(Context context) {
        // Always stores the application context, so the singleton holds no shorter-lived context.
        // A second init replaces the previous instance.
        instance = new DeviceInfo(context.getApplicationContext());
        return instance;
    }

    public static synchronized DeviceInfo getInstance() {
        return instance;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.simSerialNumber = simSerialNumber;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getImei() {
        return imei;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLogDir() {
        return logDir.getPath();
    }

    public String getAccessLogDir() {
        return new File(logDir, "access").getPath();
    }

    /** The access log file that the tunnel engine writes. */
    public String getAccessLogPath() {
        return new File(getAccessLogDir(), "access.log").getPath();
    }

    /** The debug log file that the tunnel engine writes. */
    public String getDebugLogPath() {
        return new File(logDir, "debug.log").getPath();
    }

    public String getHistoryLogPath() {
        return new File(getAccessLogDir(), "history.log").getPath();
    }

    /** The base info that the last run stored (event_domain), else the device part of it. */
    public FdnEventInfo getBaseInfo() {
        // The stored domain string is parsed, and a non-null result is returned as it is.
        FdnEventInfo info = FdnEventInfo.parse(FdnPreferences.getInstance(context).getDomain());
        if (info != null) {
            return info;
        }
        // In the fallback only the current imsi and the start time are filled in.
        info = new FdnEventInfo();
        info.setImsi(imsi);
        info.setStartTime(PhoneUtils.currentTime());
        return info;
    }
}
