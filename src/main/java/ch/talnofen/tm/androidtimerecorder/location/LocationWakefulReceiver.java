/*
 * Receives broadcasts and restarts their extras as an intent to LocationHandler, started wakefully
 * so a wake lock is held while it works.
 */
package ch.talnofen.tm.androidtimerecorder.location;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

import org.jetbrains.annotations.NotNull;

public class LocationWakefulReceiver extends WakefulBroadcastReceiver {

    @NotNull
    private static final String TAG = "LocationWakefulReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "[STPRZ] LocationWakefulReceiver.onReceive: intent = " + intent);

        Intent intentLocationService = new Intent(context, LocationHandler.class);
        // Only the extras are carried over; the incoming action and data are not passed on.
        intentLocationService.putExtras(intent.getExtras());
        // The started service must call completeWakefulIntent to release the held wake lock.
        startWakefulService(context, intentLocationService);
    }

}
