/* Stand-in for the AMap location library (a device service): a location with its province and city. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private final AMapException exception;
    private String province;
    private String city;

    AMapLocation(Location location, int errorCode) {
        super(location == null ? new Location("lbs") : location);
        exception = new AMapException(errorCode);
    }

    public AMapException getAMapException() {
        return exception;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    void setAddress(String province, String city) {
        this.province = province;
        this.city = city;
    }
}
