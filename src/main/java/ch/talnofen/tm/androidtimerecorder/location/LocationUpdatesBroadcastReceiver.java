package ch.talnofen.tm.androidtimerecorder.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

/**
 * Receiver for location updates.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    /**
     * Must match the action set in LocationHelper.getPendingIntent. Intents with any other action
     * are ignored.
     */
    static final String ACTION_PROCESS_UPDATES =
            "ch.talnofen.tm.androidtimerecorder.location.action.PROCESS_UPDATES";

    /**
     * Receives incoming intents.
     *
     * @param context The {@link Context} the Receiver is running in.
     * @param intent  The (broadcast) {@link Intent} being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // Returns null when the intent carries no location result. From a batch, only the
                // last location is passed on and the earlier fixes are dropped.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {
                    Location location = result.getLastLocation();
                    LocationHandler.writeIntent(context, location);
                }
            }
        }
    }
}
