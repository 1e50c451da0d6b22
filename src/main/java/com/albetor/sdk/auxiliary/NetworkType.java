/*
 * Classifies a connection into an immutable value. create reads the given or active NetworkInfo
 * and checks in turn for none, wifi, a mobile radio class and any other type. fromMobileType maps
 * radio subtypes to 2G, 4G, and 3G for everything else. isWifi, isMobile and isSameAs look only at
 * the numeric code and the connected flag, so the name takes no part in comparison.
 */
package com.albetor.sdk.auxiliary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.albetor.sdk.util.PhoneUtils;

/**
 * A snapshot of the connection: type code (-1 unknown, 0 none, 1 wifi, 2 2G, 3 3G, 4 4G), name
 * and whether it is connected.
 */
public final class NetworkType {

    private final int typeCode;
    private final String name;
    private final boolean connected;

    public NetworkType(int typeCode, String name, boolean connected) {
        this.typeCode = typeCode;
        this.name = name;
        this.connected = connected;
    }

    /** Reads the active network of the context; info, when given, is used in its place. */
    public static NetworkType create(Context context, NetworkInfo info) {
        if (info == null) {
            info = PhoneUtils.getActiveNetworkInfo(context);
        }
        // A missing or disconnected network gives code 0 whatever its type.
        if (info == null || !info.isConnected()) {
            return new NetworkType(0, "None", false);
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return new NetworkType(1, "WIFI", true);
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return fromMobileType(info.getSubtype());
        }
        // Any other connected type, such as ethernet, keeps its own type name with code -1.
        return new NetworkType(-1, info.getTypeName(), true);
    }

    /** Maps a TelephonyManager radio type to a connected mobile network. */
    public static NetworkType fromMobileType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return new NetworkType(2, "2G", true);
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return new NetworkType(4, "4G", true);
            // Every subtype not listed, including unknown (0) and the UMTS and HSPA family, counts
            // as 3G.
            default:
                return new NetworkType(3, "3G", true);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getName() {
        return name;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public boolean isWifi() {
        return typeCode == 1;
    }

    public boolean isMobile() {
        // True for codes 2, 3 and 4. Codes -1 and 0 are neither mobile nor wifi.
        return typeCode >= 2;
    }

    public boolean isSameAs(NetworkType other) {
        // Names are not compared, so two unknown types with different names count as the same.
        return other != null && other.typeCode == typeCode && other.connected == connected;
    }
}
