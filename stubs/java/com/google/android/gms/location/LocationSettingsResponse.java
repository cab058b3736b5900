// Stand-in for play-services-location's LocationSettingsResponse: the answer when the location settings suffice.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
