package com.albetor.sdk.auxiliary.fdn;

/**
 * FDN Service Start state, defines state reason of the FDN service start fail.
 *
 * 
 */
public class FDNServiceStartState {

    /**
     * Start service success.
     */
    public static final int SERVICE_START_SUCCESS = 0;

    /**
     * Internal error.
     */
    public static final int INTERNAL_ERROR = 1000;

    /**
     * Network error.
     */
    public static final int NETWORK_ERROR = 1001;

    /**
     * ContentProvider did not order.
     */
    public static final int CONTENT_PROVIDER_NOT_ORDER = 1002;

    /**
     * Traffic quota exceeded.
     */
    public static final int TRAFFIC_QUOTAS_EXCEEDED = 1003;

    /**
     * The resident location is outside the serviceable scope.
     */
    public static final int OUT_OF_RANGE = 1004;

    /**
     * Failed to get resident location.
     */
    public static final int POSITION_GET_ERROR = 1005;

    /**
     * TOKEN mismatch.
     */
    public static final int TOKEN_MISMATCH_ERROR = 1006;

    /**
     * User not ordered product.
     */
    public static final int USER_ORDER_NOT_AFFECTED = 1007;

    /**
     * Invalid user information.
     */
    public static final int USER_INFO_INVALIDATE = 1008;

    /**
     * Phone user not ordered.
     */
    public static final int PHONE_USER_NOT_ORDERL = 1009;

    /**
     * SIM information error.
     */
    public static final int SIM_INFO_ERROR = 1010;

    /**
     * Carrier order error.
     */
    public static final int CARRIER_ORDER_ERROR = 1011;

    /**
     * amap sdk not found.
     */
    public static final int AMAP_NOT_FOUND = 1012;

    /**
     * Android SDK version too low.
     */
    public static final int ANDROID_SDK_VERSION_TOO_LOW = 1013;

    /**
     * FDN sdk version too low
     */
    public static final int FDN_SDK_VERSION_TOO_LOW = 1014;

    /**
     * FDN service is not support 3G wap network start
     */
    public static final int NETWORK_IS_3G_WAP = 1015;

    /**
     * FDN app not register
     */
    public static final int APP_NOT_REGISTER = 1016;

}
