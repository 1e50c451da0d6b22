/*
 * Groups seven private static result codes, all six-digit values from 100000 upward, under
 * descriptive names.
 */
package com.albetor.sdk.auxiliary.fdn;

public final class ResultCodes {
    private static int codeSuccess = 100000;
    private static int codeNodeLost = 100002;
    private static int codeSocketFail = 100003;
    private static int codeDnsFail = 100004;
    private static int codeRouteFail = 100007;
    private static int codeConnectFail = 100008;
    private static int codeTokenExpired = 100010;
}
