// Stand-in for Google Play services, which is not on these machines, so that the project's code runs.
// LocationServices.FusedLocationApi: hands on the locations of android.location.LocationManager's GPS and
// network providers.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi
{
    static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final Map<PendingIntent, LocationListener> listeners = new HashMap<PendingIntent, LocationListener>();

    FusedLocationProviderApi()
    {
    }

    /**
     * Registers a LocationManager listener on the GPS and network providers (minimum time = interval,
     * minimum distance = smallest displacement, called on the main thread). For each location it sends
     * callbackIntent with the location as extra (read it with LocationResult.extractResult), so the
     * PendingIntent must be mutable. A second call with an equal PendingIntent replaces the first.
     * Without location permission LocationManager throws a SecurityException.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent)
    {
        removeLocationUpdates(client, callbackIntent);

        Context context = client.getContext().getApplicationContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new PendingIntentListener(context, callbackIntent);
        List<String> allProviders = locationManager.getAllProviders();
        for (String provider : PROVIDERS)
        {
            if (allProviders.contains(provider))
            {
                locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, listener, Looper.getMainLooper());
            }
        }
        listeners.put(callbackIntent, listener);
    }

    /**
     * Unregisters the listener of an equal PendingIntent, if there is one.
     */
    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent)
    {
        LocationListener listener = listeners.remove(callbackIntent);
        if (listener != null)
        {
            Context context = client.getContext().getApplicationContext();
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
        }
    }

    /**
     * The newest last known location of the GPS and network providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client)
    {
        return lastKnownLocation(client.getContext());
    }

    static Location lastKnownLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> allProviders = locationManager.getAllProviders();
        Location newest = null;
        for (String provider : PROVIDERS)
        {
            if (allProviders.contains(provider))
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                {
                    newest = location;
                }
            }
        }
        return newest;
    }

    private final class PendingIntentListener implements LocationListener
    {
        private final Context context;

        private final PendingIntent callbackIntent;

        PendingIntentListener(Context context, PendingIntent callbackIntent)
        {
            this.context = context;
            this.callbackIntent = callbackIntent;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            try
            {
                callbackIntent.send(context, 0, LocationResult.toIntent(location));
            }
            catch (PendingIntent.CanceledException e)
            {
                // The receiver is gone: stop the updates for it.
                synchronized (FusedLocationProviderApi.this)
                {
                    if (listeners.get(callbackIntent) == this)
                    {
                        listeners.remove(callbackIntent);
                        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }
    }
}
