package ch.talnofen.tm.androidtimerecorder.location;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

/**
 * Helper for notifications about location events.
 */
public class LocationResultHelper {
    private static final String TAG = "LocationResultHelper";

    /**
     * Posts a notification in the notification bar when a location event is processed.
     */
    static void showNotification(Context context) {
        // Posts on the "GTT" channel. From Android 8 on, that channel must already exist or the
        // notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "GTT")

        // Define the notification settings.
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setContentTitle("GTT Location Event")
        .setSmallIcon(R.mipmap.ic_launcher_appicon_round)

        // Automatically dismiss the notification when it is touched.
        .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The notification id is always 0, so each location event replaces the previous
            // notification instead of adding another.
            notificationManager.notify(0, builder.build());
        } else {
            Logger.error(TAG, "[Location] showNotification(): Notification kann nicht gestartet werden (notificationManager = null)");
        }
    }
}
