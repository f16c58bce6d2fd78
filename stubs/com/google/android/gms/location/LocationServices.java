// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Entry points of the location services (see FusedLocationProviderApi, FusedLocationProviderClient and
// SettingsClient).
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices()
    {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity)
    {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity)
    {
        return new SettingsClient(activity);
    }
}
