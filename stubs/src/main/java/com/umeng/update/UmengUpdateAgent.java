/*
 * Stand-in for the Umeng update SDK, an outside update service that is not rebuilt: it keeps the
 * setting and answers every check with "no update", so no dialog shows.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    /**
     * Empty: no update check, unlike the SDK.
     */
    public static void update(Context context) {
    }
}
