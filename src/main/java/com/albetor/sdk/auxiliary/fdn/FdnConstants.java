/*
 * Holds private static integer codes: 401xx, 402xx, 403xx and 404xx values, then a length of 11
 * and the small counts 2, 3 and 4.
 */
package com.albetor.sdk.auxiliary.fdn;

public final class FdnConstants {

    /**
     * The 401xx run skips 40105 and 40108, and 40109 stands apart from the rest.
     */
    private static int portParseError = 40101;
    private static int portBadRequest = 40102;
    private static int portRejected = 40103;
    private static int portTimeout = 40104;
    private static int portNetworkError = 40106;
    private static int portServerError = 40107;

    private static int portUnknown = 40109;

    private static int portDenied = 40201;

    private static int portLimited = 40301;

    private static int portExpired = 40401;

    private static int codeLength = 11;
    private static int codeTwo = 2;
    private static int codeThree = 3;
    private static int codeFour = 4;

}
