// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// The result of a successful SettingsClient.checkLocationSettings.
package com.google.android.gms.location;

public final class LocationSettingsResponse
{
    LocationSettingsResponse()
    {
    }
}
