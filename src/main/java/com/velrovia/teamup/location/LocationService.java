/*
 * Tracks the device location through the fused provider while bound and hands each fix to a
 * LocationUpdateTask. Binding builds a LocationRequest from the saved time and distance settings
 * and connects a GoogleApiClient; the asynchronous onConnected callback then subscribes this
 * service to updates if a location permission is held. Listening on the event bus lets a switch to
 * location sharing push the last known fix at once. onDestroy unregisters from the bus and
 * disconnects the client.
 */
package com.velrovia.teamup.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.connection.task.LocationUpdateTask;
import com.velrovia.teamup.event.BusProvider;
import com.velrovia.teamup.event.LocationShareChangedEvent;
import com.velrovia.teamup.util.L;
import com.velrovia.teamup.util.PreferenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.util.concurrent.TimeUnit;

public class LocationService extends Service implements LocationListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Both are created lazily in initLocationMonitoring and kept for the life of the instance;
     * null means monitoring has not been set up yet.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Repeat binds reuse the existing request and client because of the null checks in
     * initLocationMonitoring; a failure to register on the bus is only printed, so binding still
     * succeeds. The plain Binder returned exposes no methods to clients.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        L.v("Binding.");
        initLocationMonitoring();
        try {
            BusProvider.getBus().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Binder();
    }

    @Override
    public void onDestroy() {
        try {
            BusProvider.getBus().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (googleApiClient != null) {
            L.v("Disconnecting from GoogleApiClient");
            googleApiClient.disconnect();
        } else {
            L.w("locationClient is null! Cannot remove location update listener");
        }
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {
        L.v("onLocationChanged: {0}", location);

        // Reached both from the fused provider and directly from onLocationShareChangedEvent;
        // every fix, even a repeated one, starts its own new LocationUpdateTask.
        new LocationUpdateTask(getApplicationContext(), location).executeThreaded();
    }

    private void initLocationMonitoring() {
        L.v("initLocationMonitoring");
        // Preferences are read only when the request is first built, so a changed interval setting
        // does not reach this instance once locationRequest exists.
        if (locationRequest == null) {
            PreferenceManager pref = TeamUpApplication.get(this).getPreferenceManager();
            int timeInterval = pref.getLocationTimeInterval();
            int distanceInterval = pref.getLocationDistanceInterval();

            L.v("Creating LocationRequest with interval of {0} minutes and smallest displacement of {1} meters", timeInterval, distanceInterval);

            locationRequest = LocationRequest.create();
            // Example: a stored time interval of 15 gives setInterval(900000 ms), while deliveries
            // are never wanted faster than the fixed 10000 ms; updates also wait until the device
            // moves the stored number of meters.
            locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(10));
            locationRequest.setInterval(TimeUnit.MINUTES.toMillis(timeInterval));
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setSmallestDisplacement(distanceInterval);
        }

        // Building and connecting happen once per instance, so a bind arriving while a connection
        // is still pending does not connect again.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // onConnected requests the location updates.
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        L.v("onConnected");

        if (googleApiClient == null) {
            L.w("locationClient is null!");
            return;
        }

        if (locationRequest == null) {
            L.w("locationRequest is null!");
            return;
        }

        // Check permission
        if (!hasPermission()) {
            L.v("Not starting location updates, permission not granted");
            return;
        }

        // Updates are requested only here, so if neither location permission is held at connect
        // time no periodic fixes arrive until onConnected runs again; the status listener only
        // logs the outcome.
        try {
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            pendingResult.addStatusListener(new PendingResult.StatusListener() {
                @Override
                public void onComplete(Status status) {
                    L.v("LocationService onComplete. Status {0}", status);
                }
            });
        } catch (Exception e) {
            L.e("Could not request location updates, permission not granted");
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.v("onConnectionSuspended");

        if (googleApiClient == null) {
            L.w("locationClient is null!");
            return;
        }

        try {
            // Drops the subscription during a suspension; if the client reconnects and onConnected
            // runs again, updates are requested anew.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (Exception e) {
            L.e(e, "Something went wrong remove the LocationListener");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        L.v("onConnectionFailed: {0}", connectionResult);
    }

    @SuppressLint("MissingPermission")
    @Subscribe
    public void onLocationShareChangedEvent(LocationShareChangedEvent event) {
        L.v("Called locationShare: {0}", event.locationShared);

        // Only a switch to shared triggers work; turning sharing off is not handled here.
        if (!event.locationShared) {
            return;
        }

        // Check permission
        if (!hasPermission()) {
            L.v("Not updating location, permission not granted");
            return;
        }

        // Pushes the cached fix at once instead of waiting for the next periodic update; this
        // needs a connected client, and getLastLocation can return null when nothing is cached.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            try {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (lastLocation != null) {
                    L.v("Emulating onLocationChanged");
                    onLocationChanged(lastLocation);
                } else {
                    L.v("Could not emulate onLocationChanged, lastLocation is null.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            L.v("Google API client not connected");
        }
    }

    /**
     * True when either fine or coarse permission is granted, since the negated AND is false only
     * when both are denied. Example: fine denied, coarse granted gives !(true && false), which is
     * true.
     */
    private boolean hasPermission() {
        return !(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED);
    }
}
