/*
 * Keeps one shared instance that switches fused location updates on and off, and fetches the last
 * known location. initLocationEnvironment connects a GoogleApiClient if needed and builds the
 * LocationRequest. It then checks the device location settings, then the permissions, and ends in
 * startLocationListener. startLocationListener registers a PendingIntent that sends fixes to
 * LocationUpdatesBroadcastReceiver, which passes them to LocationHandler.writeIntent. That method
 * calls stopLocationListener once nothing is recording. The instance holds the client, the request
 * and two interval values, all in minutes. startLocationListener uses the request built by
 * initLocationEnvironment, so it must follow at least one successful init. trimLocations and
 * getLastLocation are separate helpers.
 */
package ch.talnofen.tm.androidtimerecorder.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {
    private static final String TAG = "LocationHelper";
    /**
     * Created on first use by getInstance and then shared, so the interval state and client
     * survive across activities and calls.
     */
    private static LocationHelper instance;
    /**
     * Interval in minutes of the updates that are currently registered. 0 means none, and it is
     * reset only when removal actually runs on a connected client.
     */
    int locationIntervalCurrent = 0;
    /**
     * Interval in minutes most recently asked for by initLocationEnvironment.
     * startLocationListener compares it with the current one.
     */
    int locationIntervalNew = 0;
    /**
     * Replaced whenever a method finds it missing or disconnected, by both the init and stop
     * paths.
     */
    private GoogleApiClient googleApiClient = null;
    /**
     * Built only in the connected branch of initLocationEnvironment, and used by
     * startLocationListener when registering updates.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationProviderClient = null;

    public static LocationHelper getInstance() {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    public int getLocationIntervalCurrent() {
        return locationIntervalCurrent;
    }

    /**
     * The two request codes are passed back to the activity: one with the settings-resolution
     * dialog, one with the permission request. The results of both arrive in the activity, not
     * here. When the client is not yet connected, this method builds one and calls itself again
     * from onConnected.
     */
    public void initLocationEnvironment(final FragmentActivity activity, final int locationInterval, final int locationSettingsRequest, final int locationPermissionsRequest) {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // API-Client is ok
            locationIntervalNew = locationInterval;
            int locationIntervalMillis = 0;
            // Intervals are minutes and only values up to 120 are converted. For example, 5 gives
            // 300000 ms. Anything larger, such as 999, leaves 0 ms, and startLocationListener
            // treats 999 as "do not start".
            if (locationInterval <= 120) {
                locationIntervalMillis = locationInterval * 60000;  // Minuten in Millisekunden ermitteln
            }

            locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Fastest interval equals the normal interval, so fixes that other apps trigger are
            // not delivered more often than requested.
            locationRequest.setFastestInterval(locationIntervalMillis);
            locationRequest.setInterval(locationIntervalMillis);
            // A fix is also held back until the device has moved at least 30 m, so a stationary
            // device may get fewer updates than the interval suggests.
            locationRequest.setSmallestDisplacement(30.0f); // 30m sind noetig bis neue Location geschickt wird

            // Lets the provider batch fixes up to one minute beyond the interval. For example, 5
            // minutes gives 360000 ms.
            locationRequest.setMaxWaitTime(locationIntervalMillis + 60000);

            // Create LocationSettingsRequest object using location request
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest2 = builder.build();

            // Check whether location availability has been changed
            Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(activity).checkLocationSettings(locationSettingsRequest2);

            result.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    Logger.info(TAG, "[Location] LocationSettingsRequest.onSuccess(): Die Location-Settings sind OK -> checkPermissions()");
                    // The settings are satisfied, so the chain continues with permissions, which
                    // may start the listener directly.
                    LocationHelper.this.checkLocationPermissions(activity, locationPermissionsRequest);
                }
            });

            result.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (e instanceof ResolvableApiException) {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        int statusCode = resolvable.getStatusCode();
                        switch (statusCode) {
                            // Only RESOLUTION_REQUIRED leads to a dialog. Other resolvable codes
                            // fall out of the switch without a log entry.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Logger.info(TAG, "[Location] LocationSettingsRequest.onFailure(): (LocationSettingsStatusCodes.RESOLUTION_REQUIRED) Die Location-Settings sind nicht OK und werden dem Benutzer angezeigt...");
                                try {
                                    // Show the dialog by calling startResolutionForResult(),
                                    // and check the result in onActivityResult().
                                    resolvable.startResolutionForResult(activity, locationSettingsRequest);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    Logger.error(TAG, "[Location] LocationSettingsRequest.onFailure() -> Fehler beim Anzeigen der Location-Settings!", sendEx);
                                }
                                break;
                        }
                    } else {
                        Logger.error(TAG, "[Location] LocationSettingsRequest.onFailure() -> Fehler beim Anzeigen der Location-Settings!", e);
                    }
                }
            });

        } else {
            // API-Client is not ok
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Logger.info(TAG, "[Location] googleApiClient.onConnected(): Die Location-Settings sind OK -> Check Location Settings");
                            // Once connected, the first branch runs with the original arguments,
                            // so the settings check happens only after a connection.
                            LocationHelper.this.initLocationEnvironment(activity, locationInterval, locationSettingsRequest, locationPermissionsRequest);
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
    }

    public void checkLocationPermissions(Activity activity, final int locationPermissionsRequest) {
        // Permission is requested only when neither fine nor coarse location is granted. Either
        // one alone is enough to start.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.error(TAG, "[Location] checkPermissions(): (Build.VERSION.SDK_INT >= 23) -> starte Berechtigungsanfrage...");
            // After the user answers, nothing here starts the listener. The activity has to act on
            // the result with the given request code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    locationPermissionsRequest);
        } else {
            startLocationListener(activity);
        }

    }

    /**
     * Both registering and removing updates use this, and removal works only if it returns an
     * equal PendingIntent.
     */
    private PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, LocationUpdatesBroadcastReceiver.class);
        intent.setAction(LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES);
        // The same fixed request code and the same intent give back the same PendingIntent each
        // time. FLAG_UPDATE_CURRENT refreshes its extras instead of making a new one.
        return PendingIntent.getBroadcast(context, 16051967, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void startLocationListener(final Activity activity) {
        Logger.info(TAG, "[Location] startLocationListener(): locationIntervalCurrent = " + locationIntervalCurrent + ", locationIntervalNew = " + locationIntervalNew);

        // The Handler posts to the calling thread's looper, so this must be called on a thread
        // with a looper, such as the main thread. The work runs 5 seconds later.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                try {
                    // Updates restart only for a shorter interval or when none are running. For
                    // example, current 10 and new 5 restarts with 5, while current 5 and new 10
                    // keeps 5. A new value of 999 never starts anything.
                    if (locationIntervalNew != 999 && (locationIntervalCurrent == 0 || locationIntervalCurrent > locationIntervalNew)) {
                        if (locationIntervalCurrent > 0) {
                            // The old registration is removed first. If the client is not
                            // connected at that moment, stop only schedules a reconnect, and the
                            // current interval is overwritten below anyway.
                            stopLocationListener(activity);
                        }
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, getPendingIntent(activity));
                        locationIntervalCurrent = locationIntervalNew;
                    } else {
                        Logger.info(TAG, "[Location] startLocationListener(): Kein Start von LocationServices mit Interval = " + locationIntervalCurrent);
                    }

                    // The last known fix is always pushed, even when no updates were started. It
                    // can be null, and writeIntent also stops updates when nothing is recording.
                    Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    LocationHandler.writeIntent(activity, location);
                } catch (SecurityException e) {
                    // A SecurityException means location permission is missing at this point. Both
                    // handlers only log the error.
                    Logger.error(TAG, "[Location] startLocationListener(): Fehler beim LocationServices.FusedLocationApi.getLastLocation()!", e);
                } catch (Exception e) {
                    Logger.error(TAG, "[Location] startLocationListener(): Fehler beim LocationServices.FusedLocationApi.getLastLocation()!", e);
                }
            }
        }, 5000);

    }

    /**
     * Removing updates needs a connected client. Otherwise a new client is built without
     * auto-manage, because the context need not be an activity, and its onConnected calls this
     * method again to do the removal.
     */
    public void stopLocationListener(final Context context) {
        Logger.info(TAG, "[Location] stopLocationListener(): interval = " + locationIntervalCurrent);

        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                // API-Client is ok
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, getPendingIntent(context));
                // Resetting to 0 lets the next startLocationListener register updates whatever
                // interval is requested, except 999.
                locationIntervalCurrent = 0;
            } else {
                // API-Client is not ok
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                Logger.info(TAG, "[Location] googleApiClient.onConnected(): Die Location-Settings sind OK -> checkPermissions()");
                                LocationHelper.this.stopLocationListener(context);
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();
                googleApiClient.connect();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "[Location] stopLocationListener(): Fehler beim Entfernen des Location-Listener!", ex);
        }
    }

    /**
     * Returns the {@link com.google.android.gms.location.FusedLocationProviderClient}.
     */
    public FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        // Created from the first activity passed in and reused afterwards. Activities passed on
        // later calls are ignored.
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
        }
        return fusedLocationProviderClient;
    }

    /**
     * Blocks the caller for at most about one second while waiting for the fused provider. It
     * returns null on timeout, on task failure, which has no listener and so just waits out the
     * timer, or when the context is not an Activity, since the cast then throws into the catch
     * below.
     */
    public Location getLastLocation(final Context context) {
        Location location = null;
        try {

            // Atomic holders let the anonymous classes write results back across threads, because
            // captured locals must be effectively final.
            final AtomicReference<Location> sharedLocation = new AtomicReference<Location>(null);
            // True while still waiting. Either the success callback or the one-second timer sets
            // it false, whichever comes first.
            final AtomicBoolean sharedTurn = new AtomicBoolean(true);

            getFusedLocationProviderClient((Activity) context).getLastLocation()
                    .addOnSuccessListener(new Executor() {
                        @Override
                        public void execute(Runnable runnable) {
                            runnable.run();
                        }
                    }, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location locationClient) {
                            Logger.info(TAG, "[Location] getLastLocation() - fusedLocationProviderClient.getLastLocation() / onSuccess() - location = " + String.valueOf(locationClient));
                            // Got last known location. In some rare situations this can be null.
                            sharedLocation.set(locationClient);
                            sharedTurn.set(false);
                        }
                    });

            // Stop waiting after one second at the latest
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    sharedTurn.set(false);
                }
            }).start();
            // Polls every 100 ms, so the wait ends roughly 100 ms after the flag drops, about 1.1
            // s in the worst case.
            while (sharedTurn.get()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                Logger.info(TAG, "[Location] getLastLocation() - warte auf googleApiClient Connect...");
            }
            // A success that arrives after the timer is still stored in sharedLocation, but it is
            // never read.
            location = sharedLocation.get();

        } catch (SecurityException e) {
            Logger.error(TAG, "[Location] getLastLocation(): Fehler beim LocationServices.FusedLocationApi.getLastLocation()!", e);
        } catch (Exception e) {
            Logger.error(TAG, "[Location] getLastLocation(): Fehler beim LocationServices.FusedLocationApi.getLastLocation()!", e);
        }

        return location;
    }

    /**
     * Location text is a '#'-separated list of points, each ending in '|' followed by epoch
     * milliseconds. Points outside the entry's start..end range are dropped, and an empty result
     * turns the location into null.
     */
    public void trimLocations(Entry entry) {
        if (entry != null && entry.getLocation() != null && !entry.getLocation().isEmpty()) {
            StringBuilder sbNewLocationTimeline = new StringBuilder();
            try {
                String[] fullTimeline = entry.getLocation().split("#");

                for (int i = 0; i < fullTimeline.length; i++) {
                    // The timestamp is whatever follows the last '|'. A point with no '|' is
                    // parsed whole and fails, which ends the loop.
                    String dateString = fullTimeline[i].substring(fullTimeline[i].lastIndexOf("|") + 1);
                    long dateMillis = Long.valueOf(dateString);
                    // Both bounds are inclusive. For example, "a|100#b|200#c|300" with start 150
                    // and end 300 becomes "b|200#c|300".
                    if (dateMillis >= entry.getEntryStart() && dateMillis <= entry.getEntryEnd()) {
                        if (!sbNewLocationTimeline.toString().isEmpty()) {
                            // The separator goes only between kept points, so the result never
                            // starts or ends with '#'.
                            sbNewLocationTimeline.append("#");
                        }
                        sbNewLocationTimeline.append(fullTimeline[i]);
                    }
                }
            } catch (Exception e) {
                // On a parse error, the points kept before the bad one are still used below.
                // Everything after it is lost.
                Logger.info(TAG, "trimLocations() [entryId = " + entry.getEntryID() + "] -> " + e.toString());
            }

            if (sbNewLocationTimeline.toString().length() > 0) {
                entry.setLocation(sbNewLocationTimeline.toString());
            } else {
                // If nothing fell inside the range, or the first point failed to parse, the
                // location is cleared to null rather than left as an empty string.
                entry.setLocation(null);
            }
        }
    }
}
