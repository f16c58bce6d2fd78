// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Checks the device's location settings on android.location.LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient
{
    private final Context context;

    SettingsClient(Context context)
    {
        this.context = context;
    }

    /**
     * Succeeds when the GPS or the network provider is enabled, whatever the requests ask for. Otherwise it
     * fails with a ResolvableApiException of status LocationSettingsStatusCodes.RESOLUTION_REQUIRED whose
     * resolution opens the system's location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : FusedLocationProviderApi.PROVIDERS)
        {
            if (allProviders.contains(provider) && locationManager.isProviderEnabled(provider))
            {
                return Tasks.forResult(new LocationSettingsResponse());
            }
        }
        PendingIntent resolution = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", resolution)));
    }
}
