/*
 * Holds a set of numeric error codes as private static int fields. The class neither reads nor
 * exposes them, so it serves only as a table of code values kept beside the FDN sources.
 */
package com.albetor.sdk.auxiliary.fdn;

/**
 * 错误码对照表
 *
 *
 */
public final class FDNErrorCodes {

    private static int ERROR_CODE_MINUS_3 = -3;

    private static int ERROR_CODE_MINUS_1 = -1;

    private static int ERROR_CODE_10000 = 10000;

    private static int ERROR_CODE_20001 = 20001;

    private static int ERROR_CODE_20101 = 20101;

    private static int ERROR_CODE_20301 = 20301;

    private static int ERROR_CODE_20302 = 20302;

    private static int ERROR_CODE_20305 = 20305;

    private static int ERROR_CODE_20401 = 20401;

    private static int ERROR_CODE_20402 = 20402;

    private static int ERROR_CODE_20405 = 20405;

    private static int ERROR_CODE_20407 = 20407;

    private static int ERROR_CODE_20502 = 20502;

    private static int ERROR_CODE_20601 = 20601;

}
