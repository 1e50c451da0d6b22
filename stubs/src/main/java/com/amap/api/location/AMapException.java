/* Stand-in for the AMap location library (a device service): the error of a location request, 0 for none. */
package com.amap.api.location;

public class AMapException {

    private final int errorCode;

    AMapException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
