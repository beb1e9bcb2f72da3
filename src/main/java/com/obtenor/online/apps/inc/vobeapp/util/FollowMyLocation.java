/*
 * Follows the device location and hands each fix to the subclass's onLocationChanged. After
 * activate, network updates stay registered, while GPS runs in bursts on a main-looper Handler.
 * Each GPS request ends at its first fix or after a 60 s timeout, then is re-armed after
 * updateInterval. Every callback checks the active flag, so deactivate stops the cycle by clearing
 * the flag, both listeners and the pending runnables. setProviders and setUseLastKnownLocation
 * only affect the next activate.
 */
package com.obtenor.online.apps.inc.vobeapp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;

import java.util.Date;
import java.util.EnumSet;

public abstract class FollowMyLocation {

    private static final Logger LOGGER = Logger.getLogger(FollowMyLocation.class);

    public enum Provider { GPS, NETWORK, PASSIVE }

    private final Handler handler;
    private final LocationManager locationManager;
    private boolean active;
    /**
     * These defaults are always replaced by the constructor arguments.
     */
    private long updateInterval = 30000;
    private float minDistance = 10;
    private EnumSet<Provider> providers = EnumSet.allOf(Provider.class);
    private boolean useLastKnownLocation = true;
    private long lastLocationUpdateTime;

    private LocationListener gpsLocationListener = new LocationListenerAdapter() {

        @Override
        public void onLocationChanged(final Location location) {
            // Removing itself makes each GPS request one-shot. Cancelling the timeout keeps it
            // from firing later and scheduling a second re-activation.
            locationManager.removeUpdates(this);
            handler.removeCallbacks(cancelGpsLocationUpdates);
            if(active) {
                LOGGER.i("onGpsLocationChanged: lon=" + location.getLongitude() + ", lat=" + location.getLatitude());
                lastLocationUpdateTime = new Date().getTime();
                // The fix time is overwritten with the current wall-clock time.
                location.setTime(lastLocationUpdateTime);
                FollowMyLocation.this.onLocationChanged(location);
                // active is checked again because the subclass may have called deactivate inside
                // onLocationChanged.
                if(active) handler.postDelayed(activateGpsLocationUpdates, updateInterval);
            }
        }
    };

    private LocationListener networkLocationListener = new LocationListenerAdapter() {

        @Override
        public void onLocationChanged(final Location location) {
            if(active) {
                LOGGER.i("onNetworkLocationChanged: lon=" + location.getLongitude() + ", lat=" + location.getLatitude());
                lastLocationUpdateTime = new Date().getTime();
                location.setTime(lastLocationUpdateTime);
                FollowMyLocation.this.onLocationChanged(location);
                // Network updates are kept between fixes and removed only once the follower is no
                // longer active.
                if(!active) locationManager.removeUpdates(this);
            } else {
                locationManager.removeUpdates(this);
            }
        }
    };

    private Runnable activateGpsLocationUpdates = new Runnable() {
        public void run() {
            if(active) {
                LOGGER.i("re-activating GPS location updates");
                requestGpsLocationUpdates();
            }
        }
    };

    /**
     * Timeout posted by requestGpsLocationUpdates. If GPS gives no fix within 60 s, the request is
     * dropped and retried after updateInterval. For example, an interval of 30000 gives 60 s of
     * searching, a 30 s pause, then another attempt.
     */
    private Runnable cancelGpsLocationUpdates = new Runnable() {
        public void run() {
            LOGGER.i("cancelling location updates");
            locationManager.removeUpdates(gpsLocationListener);
            if(active) handler.postDelayed(activateGpsLocationUpdates, updateInterval);
        }
    };

    public FollowMyLocation(final Context context, final int updateInterval, final int minDistance) {
        handler = new Handler(context.getMainLooper());
        this.updateInterval = updateInterval;
        this.minDistance = minDistance;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setProviders(final EnumSet<Provider> providers) {
        this.providers = providers;
    }

    public void setUseLastKnownLocation(final boolean useLastKnownLocation) {
        this.useLastKnownLocation = useLastKnownLocation;
    }

    /**
     * Last-known fixes are tried in the order GPS, NETWORK, PASSIVE, using only the chosen
     * providers, and the first non-null one wins. A found fix is delivered at once, GPS is
     * deferred by updateInterval and network is requested immediately. With no fix, both are
     * requested now.
     */
    public void activate() {
        if(!active) {
            LOGGER.i("activate");
            active = true;
            Location location = null;
            if(useLastKnownLocation) {
                if(providers.contains(Provider.GPS)) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if(location == null && providers.contains(Provider.NETWORK)) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if(location == null && providers.contains(Provider.PASSIVE)) {
                    location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
            if(location != null) {
                LOGGER.i("found last location");
                onLocationChanged(location);
                // The callback may have deactivated the follower, in which case nothing is
                // scheduled.
                if(active) {
                    handler.postDelayed(activateGpsLocationUpdates, updateInterval);
                    requestNetworkLocationUpdates();
                }
            } else {
                if(providers.contains(Provider.NETWORK)) {
                    requestNetworkLocationUpdates();
                }
                if(providers.contains(Provider.GPS)) {
                    requestGpsLocationUpdates();
                }
            }
        }
    }

    private void requestNetworkLocationUpdates() {
        // Nothing is requested unless the provider is both enabled on the device and in the chosen
        // set.
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && providers.contains(Provider.NETWORK)) {
            LOGGER.i("requestNetworkLocationUpdates");
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, minDistance, networkLocationListener);
        }
    }

    private void requestGpsLocationUpdates() {
        // If GPS is disabled when this runs, neither a timeout nor a re-arm is scheduled, so the
        // GPS cycle stays idle until the next activate.
        if(providers.contains(Provider.GPS) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LOGGER.i("requestGpsLocationUpdates");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, minDistance, gpsLocationListener);
            handler.postDelayed(cancelGpsLocationUpdates, 60000);
        }
    }

    public void deactivate() {
        if(active) {
            LOGGER.i("deactivate");
            handler.removeCallbacks(activateGpsLocationUpdates);
            handler.removeCallbacks(cancelGpsLocationUpdates);
            locationManager.removeUpdates(gpsLocationListener);
            locationManager.removeUpdates(networkLocationListener);
            active = false;
        }
    }

    public boolean isActive() {
        return active;
    }

    public abstract void onLocationChanged(Location location);
}
