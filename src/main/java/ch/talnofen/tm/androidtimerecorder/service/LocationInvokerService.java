/*
 * Turns an incoming service intent into an activity launch. onHandleIntent runs on the
 * IntentService worker thread, builds an intent with the LOCATION_SERVICE_START action and the
 * MIME type from resources, copies the INTERVAL extra over, and starts whatever activity matches.
 */
package ch.talnofen.tm.androidtimerecorder.service;

import android.app.IntentService;
import android.content.Intent;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import org.jetbrains.annotations.NotNull;

public class LocationInvokerService extends IntentService {

    @NotNull
    private static final String TAG = "LocationInvokerService";
    

    public LocationInvokerService() {
        super("LocationInvokerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // starte den Location-Service

        Intent intentLocationInit = new Intent("ch.talnofen.pbtm.androidtimerecorder.addon.intent.action.LOCATION_SERVICE_START");
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a Service
        // context rather than an Activity, which Android otherwise rejects with an exception.
        intentLocationInit.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intentLocationInit.setType(getResources().getString(R.string.intentMimeType));

        // An intent without INTERVAL forwards 0.
        int interval = intent.getIntExtra("INTERVAL", 0);
        intentLocationInit.putExtra("INTERVAL", interval);

        Logger.info(TAG, "onHandleIntent(): starte LOCATION_SERVICE_START mit INTERVAL = " + interval);

        startActivity(intentLocationInit);
    }

}
