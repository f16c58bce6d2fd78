/*
 * Deletes one named file from the signed-in user's Google Drive as a background WorkManager task.
 * doWork takes the last signed-in Google account and builds a Drive client authorized for the
 * DRIVE_FILE scope. It then passes that client, with the "fileName" input, to GoogleDriveManager.
 * Each run ends by writing the log to a file, whether doWork returns or throws.
 */
package ch.talnofen.tm.androidtimerecorder.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ch.talnofen.tm.androidtimerecorder.googledrive.GoogleDriveManager;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

public class GoogleDriveDeleteWorker extends Worker {

    private static final String TAG = "GoogleDriveDeleteWorker";

    /**
     * Sets up the shared Logger before doWork logs anything.
     */
    public GoogleDriveDeleteWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        final Logger logger = Logger.getInstance();
        logger.initLogging();
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.error(TAG, "doWork - START");

        try {
            final GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(getApplicationContext());
            // With no remembered sign-in nothing is deleted; the run only logs and still returns
            // success.
            if (lastSignedInAccount != null) {
                final GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(lastSignedInAccount.getAccount());

                // The system property ch.talnofen.tm.drive.rootUrl overrides the API root; when it
                // is unset, the Drive default root is used.
                final Drive googleDriveService =
                        new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                                .setApplicationName("Time Tracker Backup")
                                .setRootUrl(System.getProperty("ch.talnofen.tm.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                                .build();

                final GoogleDriveManager googleDriveManager = new GoogleDriveManager(googleDriveService);

                final String fileName = getInputData().getString("fileName");
                googleDriveManager.deleteFileFromGoogleDrive(getApplicationContext(), fileName);
            } else {
                Logger.error(TAG, "GoogleDriveDeleteWorker() - ABBRUCH - lastSignedInAccount == null");
            }

            // An exception from the deletion is not caught here; it leaves doWork once the finally
            // block has logged and flushed.
            return Result.success();
        } finally {
            Logger.error(TAG, "doWork - END");
            LogActivity.writeLogToFile(getApplicationContext());
        }
    }
}
