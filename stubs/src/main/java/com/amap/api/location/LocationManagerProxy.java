/*
 * Stand-in for the AMap location library (a device service): answers a location request with the
 * platform's last known location, the Geocoder's admin area as the province and its locality as
 * the city, on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationManagerProxy {

    private final Context context;
    private boolean gpsEnabled = true;
    private volatile boolean destroyed;

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void setGpsEnable(boolean enable) {
        gpsEnabled = enable;
    }

    /** One answer per call; provider, interval and distance do not matter to this stand-in. */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    final AMapLocationListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AMapLocation result = locate();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            listener.onLocationChanged(result);
                        }
                    }
                });
            }
        }).start();
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null && gpsEnabled) {
                last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException ignored) {
        }
        if (last == null) {
            return new AMapLocation(null, 12);
        }
        try {
            List<Address> found = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(last.getLatitude(), last.getLongitude(), 1);
            if (found == null || found.isEmpty()) {
                return new AMapLocation(last, 13);
            }
            AMapLocation location = new AMapLocation(last, 0);
            location.setAddress(found.get(0).getAdminArea(), found.get(0).getLocality());
            return location;
        } catch (IOException e) {
            return new AMapLocation(last, 13);
        }
    }

    /**
     * Only sets a flag that keeps results from reaching their listeners, whether already posted or
     * still being looked up; lookup threads run on to their end, and a later request still starts
     * one. AMap's destroy, by contrast, stops location and frees the client's resources.
     */
    public void destroy() {
        destroyed = true;
    }
}
