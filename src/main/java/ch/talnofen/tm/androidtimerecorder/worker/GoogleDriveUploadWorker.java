/*
 * Uploads one local backup file to the signed-in user's Google Drive as a background WorkManager
 * task. doWork builds a Drive client for the last signed-in account and resolves the granted
 * backup folder, optionally its "Settings" subfolder. It finds the file named by the "fileName"
 * input, reads it fully into bytes and hands it to GoogleDriveManager as text/plain. A missing
 * folder or file yields failure, a failed upload is only logged, and each run ends by writing the
 * log to a file.
 */
package ch.talnofen.tm.androidtimerecorder.worker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ch.talnofen.tm.androidtimerecorder.googledrive.GoogleDriveManager;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.util.BackupHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.Collections;

public class GoogleDriveUploadWorker extends Worker {

    private static final String TAG = "GoogleDriveUploadWorker";

    public GoogleDriveUploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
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
            if (lastSignedInAccount != null) {
                final GoogleAccountCredential credential =
                        GoogleAccountCredential.usingOAuth2(getApplicationContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
                credential.setSelectedAccount(lastSignedInAccount.getAccount());

                final Drive googleDriveService =
                        new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                                .setApplicationName("Time Tracker Backup")
                                .setRootUrl(System.getProperty("ch.talnofen.tm.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                                .build();

                final GoogleDriveManager googleDriveManager = new GoogleDriveManager(googleDriveService);

                final Uri grantedBackupFolderUri = BackupHelper.getGrantedBackupFolderUri(getApplicationContext());

                // fromTreeUri wraps the granted folder URI so that its children can be searched by
                // name; the check below also covers a null result.
                DocumentFile grantedBackupFolderDoc =
                        DocumentFile.fromTreeUri(getApplicationContext(), grantedBackupFolderUri);
                // If the granted folder is gone, its persisted read and write permission is
                // released before failing; the thrown exception reaches the outer catch, so the
                // run returns failure.
                if (grantedBackupFolderDoc == null || !grantedBackupFolderDoc.exists()) {
                    getApplicationContext().getContentResolver().releasePersistableUriPermission(grantedBackupFolderUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    throw new Exception("grantedBackupFolderUri not found!");
                }

                // With the "settings" input true, the search moves into the "Settings"
                // subdirectory; a missing entry, or a plain file with that name, fails the run.
                boolean isSettingsFile = getInputData().getBoolean("settings", false);
                if (isSettingsFile) {
                    DocumentFile backupSettingsFolderDoc = grantedBackupFolderDoc.findFile("Settings");

                    if (backupSettingsFolderDoc != null && backupSettingsFolderDoc.isDirectory()) {
                        grantedBackupFolderDoc = backupSettingsFolderDoc;
                    } else {
                        throw new Exception("Settings backup folder not existing! [" + grantedBackupFolderDoc.toString() + "/Settings]");
                    }
                }

                final String fileName = getInputData().getString("fileName");
                // Lookup is by name inside the chosen folder, e.g. settings=true and fileName
                // "a.txt" searches only Settings/a.txt; if it is absent, the run fails.
                final DocumentFile backupFile = grantedBackupFolderDoc.findFile(fileName);
                if (backupFile != null && backupFile.exists()) {
                    // Both flags default to false when the input omits them and are passed
                    // unchanged to the upload.
                    final boolean starred = getInputData().getBoolean("starred", false);
                    final boolean writeIntoSettingsFolder = getInputData().getBoolean("writeIntoSettingsFolder", false);

                    // A read or upload error is caught here and only logged, so the run still
                    // returns success; only lookup errors produce failure.
                    try {
                        googleDriveManager.uploadFileToGoogleDrive(getApplicationContext(), backupFile.getName(), BackupHelper.fullyReadFileToBytes(getApplicationContext(), backupFile), "text/plain", writeIntoSettingsFolder, starred);
                    } catch (Exception e) {
                        Logger.error(TAG, "doWork() - ABBRUCH", e);
                    }
                } else {
                    throw new Exception("Backup file not found! [" + fileName + "]");
                }
            } else {
                // No remembered sign-in: nothing is uploaded, and the run returns success.
                Logger.error(TAG, "uploadFileToGoogleDrive() - ABBRUCH - lastSignedInAccount == null");
            }
            return Result.success();
        } catch (Exception e) {
            // Folder and file lookup errors end here, and the run is reported as failure after
            // logging.
            Logger.error(TAG, "Fehler beim GoogleDrive-Upload!", e);
            return Result.failure();
        } finally {
            Logger.error(TAG, "doWork - END");
            LogActivity.writeLogToFile(getApplicationContext());
        }
    }
}
