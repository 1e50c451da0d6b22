/*
 * Holds two error code values as private static ints with no accessors.
 */
package com.albetor.sdk.auxiliary.fdn;

/**
 * 错误码对照表
 *
 */
public final class FDNLegacyErrorCodes {

    private static int ERROR_CODE_100011 = 100011;

    private static int ERROR_CODE_100012 = 100012;

}
