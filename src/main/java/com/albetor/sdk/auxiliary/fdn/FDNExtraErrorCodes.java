/*
 * Holds numeric error codes as private static int fields with no accessors. It repeats most of the
 * codes in FDNErrorCodes, adds 20503 and a group of 5xxxx codes, and does not include 20601.
 */
package com.albetor.sdk.auxiliary.fdn;

/**
 * 错误码对照表
 *
 * 包含重复的错误码
 *
 */
public final class FDNExtraErrorCodes {

    private static int ERROR_CODE_MINUS_3 = -3;

    private static int ERROR_CODE_MINUS_1 = -1;

    private static int ERROR_CODE_10000 = 10000;

    private static int ERROR_CODE_20001 = 20001;

    private static int ERROR_CODE_20101 = 20101;

    private static int ERROR_CODE_20301 = 20301;

    private static int ERROR_CODE_20302 = 20302;

    private static int ERROR_CODE_20405 = 20405;

    private static int ERROR_CODE_20503 = 20503;

    private static int ERROR_CODE_20305 = 20305;

    private static int ERROR_CODE_20402 = 20402;

    private static int ERROR_CODE_20407 = 20407;

    private static int ERROR_CODE_20502 = 20502;

    private static int ERROR_CODE_20401 = 20401;

    private static int ERROR_CODE_50002 = 50002;

    private static int ERROR_CODE_50003 = 50003;

    private static int ERROR_CODE_50004 = 50004;

    private static int ERROR_CODE_50006 = 50006;

    private static int ERROR_CODE_50013 = 50013;

}
