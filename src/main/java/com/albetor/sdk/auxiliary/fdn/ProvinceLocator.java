/*
 * Finds the device's province through the AMap location library, using network location only, with
 * a set number of attempts. Each attempt registers a listener and a timeout, both tagged with the
 * attempt number. Whichever reports first for the current attempt settles it, and reports for
 * older attempts are dropped. A usable result passes the province, or the city when the province
 * is null, to the callback. Failures retry or end in onError or onNotFound, and a missing library
 * ends in onLibraryMissing. One shared instance holds all of this state, so each start resets the
 * attempt counter.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.albetor.sdk.util.Logger;

public final class ProvinceLocator {

    private static final String logTag = Logger.makeTag("FDNLocation");
    /**
     * Settlement state of the current attempt. requestLocation resets it to statePending, and the
     * first listener or timeout report moves it away, which turns later reports for that attempt
     * into no-ops.
     */
    private static final int statePending = 0;
    private static final int stateFailed = 1;
    private static final int stateSucceeded = 2;
    private static ProvinceLocator instance;

    private LocationManagerProxy locationManager;
    private LocationCallback callback;

    private int state = statePending;
    /**
     * How long each attempt waits before LocationTimeout fails it: 20 seconds unless setTimeout
     * changes it.
     */
    private int timeoutMs = 20000;
    /**
     * Set by startWithAttempts. With 1, the first failure ends the lookup.
     */
    private int maxAttempts = 1;
    /**
     * Number of the current attempt, starting at 1. Listeners and timeouts compare their own
     * number with it.
     */
    private int attempt = 1;
    /**
     * Main-looper handler holding the per-attempt timeouts. It is cleared at each start.
     */
    private final Handler timeouts = new Handler(Looper.getMainLooper());

    private ProvinceLocator() {
    }

    public static ProvinceLocator getInstance() {
        if (instance == null) {
            instance = new ProvinceLocator();
        }
        return instance;
    }

    private void setTimeout(int timeout) {
        timeoutMs = timeout;
    }

    // Results from an outdated attempt or after the attempt was settled are ignored.
    private synchronized void onLocationResult(int attemptNo, AMapLocation location) {
        if (state != statePending) {
            return;
        }
        if (attempt != attemptNo) {
            return;
        }
        // The attempt is settled before the result is examined, so its pending timeout is ignored
        // even when this result turns out unusable.
        state = stateSucceeded;
        if (location == null || location.getAMapException().getErrorCode() != 0) {
            Logger.info(logTag, "position_get_error");
            tryNextOrFail();
            return;
        }
        // Falls back to the city when no province is given. For example, a null province with a
        // city set reports that city.
        String province = location.getProvince();
        if (province == null) {
            province = location.getCity();
        }
        if (TextUtils.isEmpty(province)) {
            tryNextOrFail();
            return;
        }
        Logger.info("province", province);
        // Each ending of the lookup destroys the location manager before calling back.
        locationManager.destroy();
        callback.onProvince(province);
    }

    private void handleLocation(AMapLocation location) {
        if (location == null || location.getAMapException().getErrorCode() != 0) {
            Logger.info(logTag, "position_get_error");
            tryNextOrFail();
            return;
        }
        String province = location.getProvince();
        if (province == null) {
            province = location.getCity();
        }
        if (TextUtils.isEmpty(province)) {
            tryNextOrFail();
            return;
        }
        Logger.info("province", province);
        locationManager.destroy();
        callback.onProvince(province);
    }

    private void reportProvince(String province) {
        locationManager.destroy();
        callback.onProvince(province);
    }

    /**
     * Timeout path: an attempt with no report in time fails. Example: with 3 attempts, timeouts on
     * attempts 1 and 2 start the next attempt, and a timeout on attempt 3 ends with onNotFound.
     */
    private synchronized void onLocationFailed(int attemptNo) {
        if (state != statePending) {
            return;
        }
        if (attempt != attemptNo) {
            return;
        }
        state = stateFailed;
        if (attempt >= maxAttempts) {
            locationManager.destroy();
            callback.onNotFound();
        } else {
            attempt++;
            requestLocation();
        }
    }

    /**
     * Looks the library class up by name, so an absent library at runtime leads to
     * onLibraryMissing instead of a class-loading error later.
     */
    private static boolean isLibraryMissing() {
        boolean missing;
        try {
            Class.forName("com.amap.api.location.LocationManagerProxy");
            missing = false;
        } catch (ClassNotFoundException e) {
            Logger.info("getLocation:", "LocationManagerProxy ClassNotFoundException");
            missing = true;
        }
        return missing;
    }

    /**
     * Starts one attempt. Both the listener and the timeout carry the current attempt number,
     * which is how stale reports are told apart after a retry.
     */
    private void requestLocation() {
        state = statePending;
        locationManager.requestLocationData("lbs", -1L, 1000.0F, new LocationListener(attempt));
        timeouts.postDelayed(new LocationTimeout(attempt), timeoutMs);
    }

    /**
     * Used when a result arrives but is unusable. It retries while attempts remain and otherwise
     * ends with onError, whereas a timeout on the last attempt ends with onNotFound.
     */
    private void tryNextOrFail() {
        if (attempt >= maxAttempts) {
            locationManager.destroy();
            callback.onError();
        } else {
            attempt++;
            requestLocation();
        }
    }

    private void tryNextOrFinish() {
        if (attempt >= maxAttempts) {
            locationManager.destroy();
            callback.onNotFound();
        } else {
            attempt++;
            requestLocation();
        }
    }

    /**
     * Single-attempt lookup.
     */
    public final void start(Context context, LocationCallback cb) {
        startWithAttempts(context, cb, 1);
    }

    public final void startWithAttempts(Context context, LocationCallback cb, int attempts) {
        // The library check comes first, so when the library is missing no request is made and
        // only onLibraryMissing is called.
        if (isLibraryMissing()) {
            cb.onLibraryMissing();
            return;
        }
        Logger.info(logTag, "start getLocation");
        callback = cb;
        maxAttempts = attempts;
        // Attempt numbers start again at 1, so an earlier run's timeouts go.
        timeouts.removeCallbacksAndMessages(null);
        attempt = 1;
        locationManager = LocationManagerProxy.getInstance(context);
        locationManager.setGpsEnable(false);
        requestLocation();
    }

    /**
     * Possible outcomes of a lookup: onProvince on success, onError when the last attempt's result
     * is unusable, onNotFound when the last attempt times out, and onLibraryMissing when the
     * library class is absent.
     */
    public interface LocationCallback {
        void onProvince(String province);

        void onError();

        void onNotFound();

        void onLibraryMissing();
    }

    /**
     * Listener bound to one attempt number. Only the AMapLocation callback forwards results; the
     * plain Location callback and the provider events are only logged.
     */
    final class LocationListener implements AMapLocationListener {
        private final int attempt;
        private ProvinceLocator owner;


        public LocationListener(int attemptNo) {
            this.owner = ProvinceLocator.this;
            this.attempt = attemptNo;
        }

        public final void onLocationChanged(Location location) {
            Logger.info(logTag, "onLocationChanged location");
        }

        public final void onLocationChanged(AMapLocation location) {
            Logger.info(logTag, "onLocationChanged amapLocation");
            owner.onLocationResult(attempt, location);
        }

        public final void onProviderDisabled(String provider) {
            Logger.info(logTag, "onProviderDisabled");
        }

        public final void onProviderEnabled(String provider) {
            Logger.info(logTag, "onProviderEnabled");
        }

        public final void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.info(logTag, "onStatusChanged");
        }
    }

    /**
     * Posted once per attempt. When it runs, it fails that attempt unless a report already settled
     * it or a later attempt has begun.
     */
    final class LocationTimeout implements Runnable {
        private final int attempt;
        private ProvinceLocator owner;


        public LocationTimeout(int attemptNo) {
            this.owner = ProvinceLocator.this;
            this.attempt = attemptNo;
        }

        @Override
        public final void run() {
            owner.onLocationFailed(attempt);
        }
    }
}
