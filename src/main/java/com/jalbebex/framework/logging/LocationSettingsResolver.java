/*
 * Checks whether the device's location settings allow a high-accuracy request and, if not, asks
 * the user to change them through the given activity. connect() builds and connects a Play
 * services client; onConnected sends a settings check whose result comes back to onResult, which
 * starts the resolution dialog when one is needed. If the client is suspended or cannot connect,
 * the system location settings screen is opened instead. Both the dialog and the fallback screen
 * report to the activity under requestCode.
 */
package com.jalbebex.framework.logging;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

public class LocationSettingsResolver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {
    private GoogleApiClient client;
    private LocationRequest locationRequest;
    private Activity activity;
    private int requestCode;

    /**
     * The activity hosts every dialog and screen started here and receives their results in
     * onActivityResult under requestCode.
     */
    public LocationSettingsResolver(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void connect() {
        this.client = new GoogleApiClient.Builder(this.activity).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        // connect() is asynchronous; onConnected reads locationRequest, which is built right after
        // this call.
        this.client.connect();
        this.locationRequest = LocationRequest.create();
        // 100 is high-accuracy priority; updates are wanted every 30 s and accepted as often as
        // every 5 s, and the settings check tests whether current settings allow this.
        this.locationRequest.setPriority(100);
        this.locationRequest.setInterval(30000L);
        this.locationRequest.setFastestInterval(5000L);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(this.client, builder.build()).setResultCallback(this);
    }

    // Fall back to the system location settings screen.
    @Override
    public void onConnectionSuspended(int i) {
        this.activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), this.requestCode);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection falls back the same way as a suspended one.
        this.activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), this.requestCode);
    }

    @Override
    public void onResult(LocationSettingsResult result) {
        Status status = result.getStatus();
        // Only resolution-required is acted on; success and any other code end without anything
        // being started on the activity.
        switch (status.getStatusCode()) {
            case 6: // resolution required
                try {
                    status.startResolutionForResult(this.activity, this.requestCode);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    return;
                }
            default:
                return;
        }
    }
}
