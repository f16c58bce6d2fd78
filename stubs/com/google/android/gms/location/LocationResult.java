// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// The location that FusedLocationProviderApi puts into the intent it sends for each fix, under the stand-in's
// own extra key.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

public final class LocationResult
{
    private static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.LOCATION";

    private final Location location;

    private LocationResult(Location location)
    {
        this.location = location;
    }

    public Location getLastLocation()
    {
        return location;
    }

    public static boolean hasResult(Intent intent)
    {
        return intent != null && intent.hasExtra(EXTRA_LOCATION);
    }

    /**
     * Null when the intent carries no location.
     */
    public static LocationResult extractResult(Intent intent)
    {
        if (!hasResult(intent))
        {
            return null;
        }
        return new LocationResult((Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    static Intent toIntent(Location location)
    {
        return new Intent().putExtra(EXTRA_LOCATION, location);
    }
}
