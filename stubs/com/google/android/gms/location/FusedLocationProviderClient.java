// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// Gives the last known location of android.location.LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
    private final Context context;

    FusedLocationProviderClient(Context context)
    {
        this.context = context;
    }

    /**
     * Succeeds with the newest last known GPS or network location (null if there is none); fails with the
     * SecurityException when the app lacks location permission.
     */
    public Task<Location> getLastLocation()
    {
        try
        {
            return Tasks.forResult(FusedLocationProviderApi.lastKnownLocation(context));
        }
        catch (SecurityException e)
        {
            return Tasks.forException(e);
        }
    }
}
