/*
 * Takes a one-time location snapshot from the platform location manager on construction,
 * preferring the network provider and falling back to GPS, and exposes it through public fields.
 * The constructor runs updateLocation at once, so latitude, longitude, location and
 * locationAvailable are set before any caller reads them; no other method writes them. The tracker
 * listens for updates only until one arrives, then unregisters itself.
 */
package com.almetix.app.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public final class LocationTracker extends Service implements LocationListener {
 
    private final Context context;
 
    boolean gpsEnabled = false;
    boolean networkEnabled = false;
 
	/**
	 * True when either provider is enabled, even if no fix was found; latitude and longitude then
	 * stay 0.0.
	 */
	public boolean locationAvailable=false;
	
    public double latitude;
    public double longitude;
    
    protected LocationManager locationManager;
    
    public Location location;
 
    /**
     * The passed context, not the service's own, supplies the location manager, so the object can
     * be built with new rather than started as a service.
     */
    public LocationTracker(Context context) {
        this.context = context;
        updateLocation();
    }
 
    private Location updateLocation() {
        try {
            locationManager = (LocationManager) context
                          .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager
                          .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager
                          .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
 
            if (!gpsEnabled && !networkEnabled) {
                // No location provider is enabled
            } else {
         	   locationAvailable=true;
                if (networkEnabled) {
                         // Asks for updates at most every 120000 ms or 1000 m so the provider
                         // refreshes its fix, then reads the last known one at once.
                         locationManager.requestLocationUpdates(
                                  LocationManager.NETWORK_PROVIDER,
                                  120000,
                                  1000, this);
                         if (locationManager != null) {
                                location = locationManager
                                              .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null) {
                                       latitude = location.getLatitude();
                                       longitude = location.getLongitude();
                                }
                         }
                  }
                  if (gpsEnabled) {
                      // GPS is consulted only when the network provider gave no last known
                      // location.
                      if (location == null) {
                         locationManager.requestLocationUpdates(
                                  LocationManager.GPS_PROVIDER,
                                  120000,
                                  1000, this);
                         if (locationManager != null) {
                                location = locationManager
                                              .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null) {
                                       latitude = location.getLatitude();
                                       longitude = location.getLongitude();
                                }
                         }
                      }
                  }
            }
        } catch (Exception e) {
            // A missing location permission throws SecurityException into this block; availability
            // is then reset to whether any fix was read.
            e.printStackTrace();
            locationAvailable = location != null;
        }
 
        return location;
    }
 

    @Override
    public final void onLocationChanged(Location location) {
        // The requests only bring a fresh fix; once one has come, the listener is released.
        locationManager.removeUpdates(this);
    }
 
    @Override
    public final void onProviderDisabled(String provider) {
    }
 
    @Override
    public final void onProviderEnabled(String provider) {
    }
 
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
 
    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound.
        return null;
    }

}
