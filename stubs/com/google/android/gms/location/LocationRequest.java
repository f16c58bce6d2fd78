// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// How often and how finely to get locations. FusedLocationProviderApi passes the interval and the smallest
// displacement on to android.location.LocationManager as minimum time and distance; LocationManager hands each
// fix on as it comes, so priority, fastest interval and max wait time are kept but not applied.
package com.google.android.gms.location;

public class LocationRequest
{
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    long interval;

    long fastestInterval;

    float smallestDisplacement;

    long maxWaitTime;

    @Deprecated
    public LocationRequest()
    {
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters)
    {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis)
    {
        maxWaitTime = millis;
        return this;
    }
}
