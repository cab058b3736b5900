/*
 * Obtains one device location and returns it to the calling activity as a result: the geocoded
 * administrative area, latitude and longitude with RESULT_OK, or RESULT_CANCELED on failure.
 * onCreate either fails at once, when the launching intent carries a canceled result extra, or
 * checks permission. With permission held, a location settings check runs, possibly through a
 * resolution dialog, and then high-accuracy updates start. The first fix stops the updates and is
 * reverse-geocoded in finishWithLocation. If no fix arrives within a minute, the last known
 * location is used instead. Request codes 1 (settings dialog) and 2 (permission request) route the
 * asynchronous answers back to their steps.
 */
package com.wellelor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.drmolescope.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocationActivity extends BaseActivity
{
    /**
     * True once permission is known to be held, either from the check in checkLocationPermission
     * or from a granted request; startLocationUpdates fails immediately without it.
     */
    private boolean hasPermission;
    /**
     * Built in requestLocationSettings and reused by startLocationUpdates, including after the
     * settings dialog returns, so it must be set before updates start.
     */
    private LocationRequest locationRequest;
    /**
     * Kept so stopLocationUpdates can remove exactly the callback that was registered; null until
     * updates have started.
     */
    private LocationCallback locationCallback;
    /**
     * Set when a location is handed to finishWithLocation, from a live fix or from the last known
     * location, so the one-minute timeout does nothing once that has happened.
     */
    private boolean usedLastLocation;

    /**
     * finishWithFailure posts this through runOnUiThread, so failures reported from task and
     * location callbacks can still show the toast.
     */
    private void showLocationError()
    {
        String error = getString(R.string.error_location);
        Toast.makeText(
            this,
            error,
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Success listener of the settings check; the response itself is not needed to start updates.
     */
    private void onSettingsResolved(LocationSettingsResponse response)
    {
        // Location settings are satisfied.
        startLocationUpdates();
    }

    private void handleSettingsFailure(Exception e)
    {
        // Location settings are not satisfied, but this can be fixed
        // by showing the user a dialog.
        if (e instanceof ResolvableApiException)
        {
            try
            {
                // Show the dialog and check the result in onActivityResult().
                ResolvableApiException resolvable = (ResolvableApiException)e;
                // Request code 1 is matched in onActivityResult, which starts updates on RESULT_OK
                // and fails otherwise.
                resolvable.startResolutionForResult(
                    this,
                    1);

            } catch (IntentSender.SendIntentException sendEx)
            {
                // If the dialog cannot be launched, the flow ends as a failure and this exception
                // is logged.
                finishWithFailure(sendEx);
            }
        }
        else
        {
            // No dialog can fix this failure, so the caller is told at once.
            finishWithFailure(e);
        }
    }

    /**
     * Completion listener for getLastLocation after the timeout. getResult throws if the task
     * failed, and a null location (nothing cached) makes finishWithLocation throw; both cases end
     * in finishWithFailure.
     */
    private void onLastLocationReceived(Task<Location> task)
    {
        try
        {
            usedLastLocation = true;
            AppLogger.logInfo(this, "Last location used instead of updated location");
            Location location = task.getResult();
            finishWithLocation(location);
        } catch (Exception e)
        {
            finishWithFailure(e);
        }
    }

    /**
     * Runs 60 000 ms after updates start. If a location was already used it returns; otherwise it
     * removes the updates so a late fix cannot also finish the activity, then asks for the cached
     * last location.
     */
    private void onLocationTimeout(FusedLocationProviderClient client)
    {
        if (usedLastLocation)
            return;
        stopLocationUpdates();

        client.getLastLocation()
            .addOnCompleteListener(this::onLastLocationReceived)
            .addOnFailureListener(this::finishWithFailure);
    }

    /**
     * A failure with no exception, so finishWithFailure logs a plain failure result instead of a
     * warning.
     */
    private void onLocationUnavailable()
    {
        finishWithFailure(null);
    }

    /*
     * Setup the location request.
     *
     * After the location request is setup, the current location settings on the
     * user's device are checked with a LocationSettingsRequest built from it.
     *
     * If the settings are satisfied, the location updates are requested.
     * Otherwise, if the failure can be resolved, a dialog is shown to the user.
     */
    private void requestLocationSettings()
    {
        locationRequest = new LocationRequest();
        // Intervals are in milliseconds: 5 s normally, never faster than 1 s; only the first
        // delivered fix is used.
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();

        settingsBuilder.setAlwaysShow(true);
        settingsBuilder.addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(settingsBuilder.build());
        // Passing the activity ties both listeners to its lifecycle, so they are removed when it
        // stops.
        task.addOnSuccessListener(this, this::onSettingsResolved);
        task.addOnFailureListener(this, this::handleSettingsFailure);
    }

    private void checkLocationPermission()
    {
        // Checked on every start; if the permission is already held, no request dialog appears.
        hasPermission = ActivityNavigator.hasLocationPermission(this);

        if (hasPermission)
        {
            // Ensure that location settings are valid.
            requestLocationSettings();
        }
        else
        {
            // Request permission from user.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                UxCamTracker.allowShortBreak(this, true);

                // Both coarse and fine are requested, but onRequestPermissionsResult only inspects
                // the first entry, coarse.
                String[] requestedPermissions = new String[]
                {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                };

                requestPermissions(
                    requestedPermissions,
                    2);
            }
        }
    }

    /**
     * Registers for updates and arms the one-minute fallback. Without permission, or if
     * requestLocationUpdates throws SecurityException, the request fails instead.
     */
    private void startLocationUpdates()
    {
        if (hasPermission)
        {
            try
            {
                locationCallback = new LocationCallback()
                {
                    @Override
                    public void onLocationResult(LocationResult locationResult)
                    {
                        // The first location of the first non-empty result wins: updates stop and
                        // the activity finishes. A null or empty result is treated as unavailable
                        // and fails the whole request rather than waiting for another update.
                        if (locationResult != null)
                        {
                            for (Location location : locationResult.getLocations())
                            {
                                // Set before finishing so the pending timeout returns without
                                // fetching the last known location.
                                usedLastLocation = true;
                                stopLocationUpdates();
                                finishWithLocation(location);
                                return;
                            }
                        }

                        onLocationUnavailable();
                    }
                };

                // The same client is captured by the timeout lambda, which falls back to its last
                // known location if no fix has been used by then.
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);

                // Updates are delivered on the main looper.
                client.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper());

                // Wait for timeout.
                new Handler().postDelayed(
                    () -> onLocationTimeout(client),
                    60 * 1000);
            }
            catch (SecurityException e)
            {
                finishWithFailure(e);
            }
        }
        else
        {
            onLocationUnavailable();
        }
    }

    /**
     * Does nothing before updates have started; it is reached from onPause, from the first fix and
     * from the timeout, so removal may happen more than once.
     */
    private void stopLocationUpdates()
    {
        if (locationCallback != null)
        {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
            client.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);

        // Case 1 is the request code given to startResolutionForResult.
        switch (requestCode)
        {
            // Check for user's response to the location settings dialog.
            case 1:
            {
                // RESULT_OK means the user accepted the settings change, so updates start with the
                // already built request; any other result, including a dismissed dialog, fails.
                if (resultCode == Activity.RESULT_OK)
                {
                    startLocationUpdates();
                }
                else
                {
                    onLocationUnavailable();
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A launching intent whose result extra equals RESULT_CANCELED (0) ends the activity at
        // once as a failure, before any permission or settings work; a missing extra defaults to
        // -1, which never matches.
        if ((intent != null) &&
            (intent.getIntExtra(getString(R.string.result), -1) == Activity.RESULT_CANCELED))
        {
            onLocationUnavailable();
        }
        else
        {
            checkLocationPermission();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the updates here stops the callback from firing while the activity is not in
        // the foreground.
        stopLocationUpdates();
    }

    /*
     * Once permissions are granted/denied, check that the Location permission was granted.
     * If so, continue by checking the location settings.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults);

        // Only grantResults[0], the coarse-location entry, decides the outcome; any other request
        // code also fails the flow.
        switch (requestCode)
        {
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Recorded so that startLocationUpdates, reached after the settings check,
                    // proceeds.
                    hasPermission = true;
                    requestLocationSettings();
                }
                else
                {
                    onLocationUnavailable();
                }
            }
            break;

            default:
                onLocationUnavailable();
                break;
        }
    }

    /**
     * Reverse-geocodes the fix with a US locale and returns state, latitude and longitude as
     * RESULT_OK extras. A null location, an IOException from the geocoder, or an empty address
     * list all end as failures.
     */
    protected void finishWithLocation(Location location)
    {
        // Determine state and country from geolocation.
        try
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geocoder = new Geocoder(this, Locale.US);
            // Only one address is requested, and the first is used.
            List<Address> addresses = geocoder.getFromLocation(
                latitude,
                longitude,
                1);

            if (addresses.isEmpty())
            {
                onLocationUnavailable();
                return;
            }

            Address address = addresses.get(0);

            String country = address.getCountryName();

            String countryCode = "";
            if (address.getMaxAddressLineIndex() >= 0)
            {
                StringBuilder addressLines = new StringBuilder();

                for (int count = 0; count <= address.getMaxAddressLineIndex(); count++)
                {
                    if (address.getAddressLine(count) != null)
                    {
                        addressLines.append(" ");
                        addressLines.append(address.getAddressLine(count));
                    }
                }

                String addressString = addressLines.toString();

                Pattern codePattern = Pattern.compile("(?<![A-Za-z0-9])([A-Z]{2})(?![A-Za-z0-9])");
                Matcher matcher = codePattern.matcher(addressString);

                while (matcher.find())
                {
                    countryCode = matcher.group().trim();
                }
            }

            String city = "";
            if (address.getLocality() != null)
            {
                city = address.getLocality();
            }
            else if (address.getSubAdminArea() != null)
            {
                city = address.getSubAdminArea();
            }

            // The admin area (a state or province) is returned as the policy state; it may be null
            // when the geocoder has none.
            String state = address.getAdminArea();

            Intent returnIntent = new Intent();
            returnIntent.putExtra(
                getString(R.string.policy_state),
                state);
            returnIntent.putExtra(
                getString(R.string.policy_longitude),
                longitude);
            returnIntent.putExtra(
                getString(R.string.policy_latitude),
                latitude);
            // setResult must come before finish for the caller to receive these extras.
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        catch (Exception exception)
        {
            finishWithFailure(exception);
        }
    }

    /**
     * Ends the failed paths. It logs a warning with the exception, or a plain failure result when
     * e is null, shows the error toast, and finishes with RESULT_CANCELED and an empty intent, so
     * the caller gets no location extras.
     */
    protected void finishWithFailure(Exception e)
    {
        if (e != null)
        {
            AppLogger.logWarning(
                LocationActivity.this,
                e,
                this.getClass(),
                "Location exception: " + e.getMessage(),
                -1,
                "",
                AppLogger.ActionType.none,
                SyncedRecord.EntityType.OTHER);
        }
        else
        {
            AppLogger.logResult(
                LocationActivity.this,
                "Location failure",
                AppLogger.ActionType.none,
                SyncedRecord.EntityType.OTHER,
                -1,
                "",
                "failure",
                AppLogger.Severity.warning);
        }

        runOnUiThread(this::showLocationError);

        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }
}
