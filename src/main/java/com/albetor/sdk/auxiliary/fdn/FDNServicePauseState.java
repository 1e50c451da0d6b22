package com.albetor.sdk.auxiliary.fdn;

/**
 * FDN Service pause state, defines state reason of the FDN service is suspended.
 *
 * 
 */
public class FDNServicePauseState {

    /**
     * Internal error
     */
    public static final int INTERNAL_ERROR = 1000;

    /**
     * Failed to get the resident location
     */
    public static final int POSITION_GET_ERROR = 2000;

    /**
     * The resident location is outside the serviceable scope
     */
    public static final int OUT_OF_RANGE = 2001;

    /**
     * No TOKEN
     */
    public static final int TOKEN_NOT_EXISTS = 2002;

    /**
     * TOKEN invalid
     */
    public static final int TOKEN_INVALIDATE = 2003;

    /**
     * Expired TOKEN
     */
    public static final int TOKEN_EXPIRED = 2004;

    /**
     * Traffic quota exceeded
     */
    public static final int TRAFFIC_QUOTAS_EXCEEDED = 2005;

    /**
     * Server error
     */
    public static final int SERVER_ERROR = 2006;

    /**
     * Physical SIM replaced
     */
    public static final int SIM_CHANGE = 2007;

    /**
     * Overdue fees
     */
    public static final int CHARGE_OVERDUE = 2008;

    /**
     * Number frozen
     */
    public static final int NUMBER_FREEZE = 2009;

    /**
     * Customer is blacklisted
     */
    public static final int BLACK_LIST_CUSTOMER = 2010;

    /**
     * Package excluded
     */
    public static final int PACKAGE_EXCLUSION = 2011;

    /**
     * User status is not normal
     */
    public static final int USER_STATE_ERROR = 2012;

    /**
     * Service does not support 3G wap network
     */
    public static final int NETWORK_IS_3G_WAP = 2013;

}
