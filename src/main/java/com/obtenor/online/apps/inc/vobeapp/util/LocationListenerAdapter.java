package com.obtenor.online.apps.inc.vobeapp.util;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * A LocationListener that ignores status and provider changes, so a subclass implements only
 * onLocationChanged.
 */
public abstract class LocationListenerAdapter implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
