/*
 * Signs the user in to Google, builds a Drive client from that account, and uses it to upload,
 * delete and verify backup files. The googleDriveService field is shared state: connect (directly,
 * or via handleSignInResult after the sign-in screen) fills it through signIn, and every Drive
 * operation returns early while it is null. An upload chains asynchronous tasks: find or create
 * the top-level backup folder, optionally find or create a settings subfolder inside it, create
 * the file, write its content, then check the file and clear a stored preference. In every failure
 * listener an IOException is only logged, while any other exception is also saved and shown
 * through ErrorReportHelper.
 */
package ch.talnofen.tm.androidtimerecorder.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.util.Collections;

public class GoogleDriveManager {

    private static final String TAG = "GoogleDriveManager";

    /**
     * Request code for the sign-in screen started by connect; a result that comes back with this
     * code is the Intent to pass to handleSignInResult.
     */
    public static final int ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT = 80;

    /**
     * Name of the top-level Drive folder that receives backups; it is looked up with a null parent
     * and created when the lookup yields null.
     */
    private static final String GLEEO_TIME_TRACKER_BACKUP_FOLDER = "GleeoTimeTrackerInternalBackup";
    /**
     * Subfolder created inside the top-level backup folder, used only when uploadFileToGoogleDrive
     * is called with booUseSettingsFolder set.
     */
    private static final String GLEEO_TIME_TRACKER_BACKUP_SETTINGS_FOLDER = "Settings";

    /**
     * Null until signIn runs or the one-argument constructor supplies a client; disconnect sets it
     * back to null.
     */
    private Drive googleDriveService = null;

    public GoogleDriveManager() {
    }

    /**
     * Takes a ready Drive client, so uploads and deletes work without going through connect or
     * sign-in.
     */
    public GoogleDriveManager(Drive drive) {
        googleDriveService = drive;
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, which counts as
     * unavailable; this only checks the device link, not that Drive can be reached.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True when there is a network and a cached Google account; it does not look at
     * googleDriveService, so it can be true while uploads still return early.
     */
    public boolean isConnected(Activity activity) {
        if (!isNetworkAvailable(activity)) {
            return false;
        }

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        return signInAccount != null;
    }

    /**
     * With a cached account the Drive client is built at once; without one, the sign-in screen
     * opens only when the flag is true, and with the flag false nothing happens.
     */
    public void connect(final Activity activity, boolean askIfLoggedInWithDifferentAccounts) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        if (account != null) {
            signIn(activity, account);

        } else if (askIfLoggedInWithDifferentAccounts) {
            // Requesting the DRIVE_FILE scope limits Drive access to files this app created or
            // opened.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

            // The chosen account comes back through the activity's result callback with
            // ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT.
            activity.startActivityForResult(client.getSignInIntent(), ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT);
        }
    }

    public void disconnect(final Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);

        if (account != null) {
            // Same options as in connect, so the client signs out the account that connect signed
            // in.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);
            // signOut() returns a task that is not awaited, and googleDriveService is cleared
            // right away.
            client.signOut();
            googleDriveService = null;
        }
    }

    /**
     * Reads the account from the sign-in result asynchronously; on success signIn builds the Drive
     * client, on failure the error is logged and shown.
     */
    public void handleSignInResult(final Activity activity, Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(googleSignInAccount -> signIn(activity, googleSignInAccount))
                .addOnFailureListener(e -> {
                    Logger.error(TAG, "handleSignInResult() - Login nicht möglich!", e);
                    ErrorReportHelper.saveAndShowError(activity, e);
        });

        // This runs right after the listeners are attached, so it reflects the cached account and
        // network at that moment rather than waiting for the sign-in task.
        if (isConnected(activity)) {
            Toast.makeText(activity, R.string.Google_Drive_upload_account_selected_toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds an OAuth2 credential for the DRIVE_FILE scope to the account, then builds a Drive
     * client over NetHttpTransport with Gson parsing and replaces googleDriveService.
     */
    private void signIn(final Activity activity, GoogleSignInAccount googleAccount) {
        Logger.error(TAG, "handleSignInResult() - Eingeloggt als:" + googleAccount.getEmail());

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                activity, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());

        googleDriveService = new com.google.api.services.drive.Drive.Builder(
                new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName("Gleeo Time Tracker Backup")
                .setRootUrl(System.getProperty("ch.talnofen.tm.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Returns at once; all work runs in task listeners. booUseSettingsFolder selects the settings
     * subfolder as parent, and booShowNotificationEveryTime is passed on to createFile. Without a
     * client or a network the call only logs and ends.
     */
    public void uploadFileToGoogleDrive(Context context, String fileTitle, byte[] content, String fileMimeType, boolean booUseSettingsFolder, boolean booShowNotificationEveryTime) {
        if (googleDriveService == null) {
            Logger.error(TAG, "uploadFileToGoogleDrive() - ABBRUCH - googleDriveService == null");
            return;
        }
        if (!isNetworkAvailable(context)) {
            Logger.error(TAG, "uploadFileToGoogleDrive() - ABBRUCH - isNetworkAvailable() return false");
            return;
        }

        // One helper wraps the current client and is captured by every callback of this upload.
        final DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService);

        // Last step of the chain: receives the parent folder id, creates the file there, then
        // writes the content and starts the availability check with the new file id.
        WriteBackupCallback writeBackupCallback = parentFolderId -> driveServiceHelper.createFile(fileTitle, fileMimeType, parentFolderId, booShowNotificationEveryTime)
                .addOnSuccessListener(fileId -> {
                    // new String(content) decodes the bytes with the platform default charset
                    // before the text is handed to saveFile.
                    driveServiceHelper.saveFile(fileId,fileTitle,new String(content),fileMimeType);
                    checkFileAvailabilityOnGoogleDrive(context, fileTitle, fileId);
                })
                .addOnFailureListener(e -> {
                    // Rethrowing e inside try lets the catch clauses sort the failure by type: an
                    // IOException is only logged as a network problem, anything else is also
                    // reported to the user.
                    try {
                        throw e;

                    } catch (IOException exception) {
                        Logger.error(TAG, "uploadFileToGoogleDrive() - File " + fileTitle + " konnte nicht erstellt werden!", exception);
                        Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                    } catch (Exception exception) {
                        Logger.error(TAG, "uploadFileToGoogleDrive() - File " + fileTitle + " konnte nicht erstellt werden!", e);
                        ErrorReportHelper.saveAndShowError(context, e);
                    }
                });

        // Middle step: receives the top-level folder id and either goes straight to writing or
        // first resolves the settings subfolder inside it.
        CheckDataBackupFolderCallback checkGoogleDriveBackupFolderCallback = folderId -> {
            if (booUseSettingsFolder) {
                driveServiceHelper.checkFolder(GLEEO_TIME_TRACKER_BACKUP_SETTINGS_FOLDER, folderId)
                        .addOnSuccessListener(googleDriveBackupFolderId -> {
                            // A null id from checkFolder means the subfolder does not exist yet,
                            // so it is created and its new id is passed to the write step.
                            if (googleDriveBackupFolderId == null) {
                                driveServiceHelper.createFolder(GLEEO_TIME_TRACKER_BACKUP_SETTINGS_FOLDER, folderId)
                                        .addOnSuccessListener(writeBackupCallback::proceed)
                                        .addOnFailureListener(e -> {
                                            try {
                                                throw e;

                                            } catch (IOException exception) {
                                                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Erstellen des Google Drive Backup Folders! [exception: " + e);
                                                Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                                            } catch (Exception exception) {
                                                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Erstellen des Google Drive Backup Folders! [exception: " + e);
                                                ErrorReportHelper.saveAndShowError(context, e);
                                            }
                                        });
                            } else {
                                writeBackupCallback.proceed(googleDriveBackupFolderId);
                            }
                        }).addOnFailureListener(e -> {
                            try {
                                throw e;

                            } catch (IOException exception) {
                                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Prüfen des Google Drive Backup Folders! [exception: " + e);
                                Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                            } catch (Exception exception) {
                                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Prüfen des Google Drive Backup Folders! [exception: " + e);
                                ErrorReportHelper.saveAndShowError(context, e);
                            }
        });
            } else {
                writeBackupCallback.proceed(folderId);
            }
        };

        // Entry point of the chain; the two callbacks above are defined first because these
        // listeners capture them. A null parent makes the lookup start at the top level.
        driveServiceHelper.checkFolder(GLEEO_TIME_TRACKER_BACKUP_FOLDER, null)
                .addOnSuccessListener(googleDriveBackupFolderId -> {
                    if (googleDriveBackupFolderId == null) {
                        Task<String> tsk = driveServiceHelper.createFolder(GLEEO_TIME_TRACKER_BACKUP_FOLDER, null);
                        // When createFolder returns no task, no listener is attached and the
                        // upload stops here without logging.
                        if (tsk != null) {
                            tsk.addOnSuccessListener(checkGoogleDriveBackupFolderCallback::proceed)
                                    .addOnFailureListener(e -> {
                                        try {
                                            throw e;

                                        } catch (IOException exception) {
                                            Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Erstellen des Google Drive Backup Folders! [exception: " + e);
                                            Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                                        } catch (Exception exception) {
                                            Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Erstellen des Google Drive Backup Folders! [exception: " + e);
                                            ErrorReportHelper.saveAndShowError(context, e);
                                        }
                            });
                        }
                    } else {
                        // Existing folder found: its id goes straight to the middle step, with no
                        // creation.
                        checkGoogleDriveBackupFolderCallback.proceed(googleDriveBackupFolderId);
                    }
                }).addOnFailureListener(e -> {
            try {
                throw e;

            } catch (IOException exception) {
                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Prüfen des Google Drive Backup Folders! [exception: " + e);
                Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

            } catch (Exception exception) {
                Logger.error(TAG, "uploadFileToGoogleDrive() - Fehler beim Prüfen des Google Drive Backup Folders! [exception: " + e);
                ErrorReportHelper.saveAndShowError(context, e);
            }
        });
    }

    /**
     * Deletes by title rather than by id. Only failures are handled; success is not reported.
     */
    public void deleteFileFromGoogleDrive(Context context, String fileTitle) {
        if (googleDriveService == null) {
            Logger.error(TAG, "deleteFileFromGoogleDrive() - ABBRUCH - googleDriveService == null");
            return;
        }
        if (!isNetworkAvailable(context)) {
            Logger.error(TAG, "deleteFileFromGoogleDrive() - ABBRUCH - isNetworkAvailable() return false");
            return;
        }

        Logger.info(TAG, "deleteFileFromGoogleDrive() - fileName: " + fileTitle);

        final DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService);
        // The returned task gets only a failure listener, so the caller cannot tell when or
        // whether the file was removed.
        driveServiceHelper.deleteFile(fileTitle)
                .addOnFailureListener(e -> {
                    try {
                        throw e;

                    } catch (IOException exception) {
                        Logger.error(TAG, "deleteFile() - Fehler beim Löschen von Google Drive File! [name = " + fileTitle + "]", e);
                        Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                    } catch (Exception exception) {
                        Logger.error(TAG, "deleteFile() - Fehler beim Löschen von Google Drive File! [name = " + fileTitle + "]", e);
                        ErrorReportHelper.saveAndShowError(context, e);
                    }
        });
    }

    /**
     * Runs after a file was created, with its Drive id. Its result is a string; only the text
     * "true" counts as success.
     */
    private void checkFileAvailabilityOnGoogleDrive(Context context, String fileTitle, String fileId) {
        if (googleDriveService == null) {
            Logger.error(TAG, "checkFileAvailabilityOnGoogleDrive() - ABBRUCH - googleDriveService == null");
            return;
        }
        if (!isNetworkAvailable(context)) {
            Logger.error(TAG, "checkFileAvailabilityOnGoogleDrive() - ABBRUCH - isNetworkAvailable() return false");
            return;
        }

        Logger.info(TAG, "checkFileAvailabilityOnGoogleDrive() - fileName: " + fileTitle);

        final DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService);
        driveServiceHelper.checkFile(fileId)
                .addOnSuccessListener(booResults -> {
                    // For example, a result of "true" removes the key
                    // internal_backup_Google_Drive_uploaded_files from the "TimeRecorderActivity"
                    // preferences, while "false" or any other text leaves the stored value as it
                    // is.
                    if (booResults.equals(Boolean.TRUE.toString())) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("internal_backup_Google_Drive_uploaded_files");
                        SharedPreferencesUtil.applyOrCommit(editor);

                    }

        })
                .addOnFailureListener(e -> {
                    try {
                        throw e;

                    } catch (IOException exception) {
                        Logger.error(TAG, "checkFileAvailabilityOnGoogleDrive() - Fehler beim Prüfen von Google Drive File! [name = " + fileTitle + "]", e);
                        Logger.error(TAG, "uploadFileToGoogleDrive() - IOException deutet auf Netzwerkprobleme hin und wird dem Benutzer nicht angezeigt!");

                    } catch (Exception exception) {
                        Logger.error(TAG, "checkFileAvailabilityOnGoogleDrive() - Fehler beim Prüfen von Google Drive File! [name = " + fileTitle + "]", e);
                        ErrorReportHelper.saveAndShowError(context, e);
                    }
        });
    }

    /**
     * Single-method interface used as a lambda target so the write step can be defined before the
     * folder steps that call it; the argument is the parent folder id.
     */
    interface WriteBackupCallback {
        void proceed(String fileId);
    }

    /**
     * Lambda target for the middle step; its argument is the top-level backup folder id, not a
     * file id.
     */
    interface CheckDataBackupFolderCallback {
        void proceed(String fileId);
    }
}
