package com.albetor.sdk.auxiliary.fdn;

/**
 * FDN Service Resume state, defines state what reason of the FDN service is resumed.
 *
 */
public class FDNServiceResumeState {

    /**
     * Resident location to return to service scope
     */
    public static final int POSITION_RETURN_RANGE = 3001;

    /**
     * Physical SIM card replaced by the original
     */
    public static final int SIM_RETURN_ORIGINAL = 3002;

    /**
     * Service supports the current network
     */
    public static final int NETWORK_SUPPORT = 3003;

}
