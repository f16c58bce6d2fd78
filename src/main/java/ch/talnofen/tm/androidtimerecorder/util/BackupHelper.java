package ch.talnofen.tm.androidtimerecorder.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportHelper;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.worker.GoogleDriveDeleteWorker;
import ch.talnofen.tm.androidtimerecorder.worker.GoogleDriveUploadWorker;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class BackupHelper {

    private static final String TAG = "BackupHelper";

    private static final String KEY_PROJECT = "@_PROJECT_@.";
    private static final String KEY_TASK = "@_TASK_@.";

    /**
     * Name of the subfolder of the backup tree that holds settings backups; writeToSdCard also
     * accepts its lower-case form and creates it when neither exists.
     */
    public static final String SETTINGS_BACKUPDIR_NAME = "Settings";
    public static final String DATABASE_BACKUPDIR_NAME = "DB";
    public static final String LOGS_BACKUPDIR_NAME = "LOG";

    /**
     * Gets a "-TEST" suffix when TimeRecorderActivity.TEST_BUILD is set, so test builds use a
     * separate name.
     */
    public static final String DATA_BACKUPDIR_NAME = "GleeoTimeTracker" + (TimeRecorderActivity.TEST_BUILD ? "-TEST" : "");

    /**
     * Cached tree URI whose persistable read/write permission has been taken; filled by
     * getGrantedBackupFolderUri and reset to null wherever the folder turns out to be missing,
     * which forces the stored location to be read again.
     */
    public static Uri grantedBackupFolderUri;

    /**
     * Gate for time-data backups: writeToSdCard writes a data file only while this is false and
     * sets it back to true when it does, so each clearing of the flag allows exactly one data
     * file. It starts as true.
     */
    public static boolean skipDataBackup = true;

    /**
     * Suffixes that end each project or task key. Each begins with ".@_", which the restore code
     * uses to find where the project or task part of a key ends.
     */
    private static final String KEY_COLOR = ".@_COLOR_@";
    private static final String KEY_STATE = ".@_STATE_@";
    private static final String KEY_ACTIVE = ".@_ACTIVE_@";
    private static final String KEY_EXPANDED = ".@_EXPANDED_@";
    private static final String KEY_FLAGS = ".@_FLAGS_@";
    private static final String KEY_LOCATION_INTERVAL = ".@_LOCATION_INTERVAL_@";

    /**
     * Log file names already written in this process; saveLogToSdCard writes each name at most
     * once, and an empty list on the first call triggers removal of old boot logs.
     */
    public static List<String> logFileNamesWrittenToSDCard = new ArrayList<>();
    /**
     * Cleared only on the first call that finds the name list empty, so old boot logs are removed
     * at most once per process.
     */
    public static boolean firstCall = true;

    /**
     * Replaces the previous database copy with the current database file under <external files
     * dir>/DB, named "database_v" plus the version, for example database_v12.bak for version 12.
     * Each failure is logged and returns early or is caught, so callers never get an exception.
     */
    public static void saveDatabaseToSdCard(final Context context, final int databaseVersion) {
        try {
            if (context == null) {
                Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> context == null");
                return;
            }

            // The app-specific external directory can be null when shared storage is unavailable,
            // which ends the backup here.
            final File externalStorageDirectory = context.getExternalFilesDir(null);

            if (externalStorageDirectory == null) {
                Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> externalStorageDirectory == null");
                return;
            }

            final String externalStorageDirectoryPath = externalStorageDirectory.getPath();

            if (externalStorageDirectoryPath == null) {
                Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> externalStorageDirectoryPath == null");
                return;
            }

            // create folder for database backups
            final File fileBackupDirDatabase = new File(externalStorageDirectoryPath, DATABASE_BACKUPDIR_NAME);

            // mkdir creates only the last level, which is enough because the external files
            // directory itself exists at this point.
            if (!fileBackupDirDatabase.exists()) {
                if (!fileBackupDirDatabase.mkdir()) {
                    Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> can't create database backup folder '" + fileBackupDirDatabase.getPath() + "'");
                    return;
                }
            }

            // delete old database backups (if any)
            File[] oldDatabaseFiles = fileBackupDirDatabase.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith("database_v");
                }
            });

            // Every earlier "database_v" file is deleted whatever its version, so at most one
            // database backup remains; listFiles returns null on an I/O error, which skips the
            // deletion.
            if (oldDatabaseFiles != null) {
                for (File oldDatabaseFile : oldDatabaseFiles) {
                    boolean deleted = oldDatabaseFile.delete();
                }
            }

            // The version in the name lets a restore tell which schema the copy belongs to.
            final File sdDatabaseFile = new File(fileBackupDirDatabase, "database_v" + databaseVersion + ".bak");

            // The database file is taken directly from the app's database path, so it is copied as
            // it is on disk at this moment.
            final File databaseFile = context.getDatabasePath("time_recorder.db");

            Logger.info(TAG, "DatabaseHelper creating database backup to file = " + databaseFile);

            // Without an existing database nothing is copied and the stored backup path stays
            // unchanged, but the success message is still logged.
            if (databaseFile.exists()) {
                IOUtil.copyFile(databaseFile, sdDatabaseFile);

                // Remember the path of the database backup
                DataMediator.INSTANCE.setDatabaseBackupPathName(sdDatabaseFile.getPath());
            }

            Logger.info(TAG, "DatabaseHelper creating database backup successfully completed.");
        } catch (Exception e) {
            // Any failure, including in the copy, is only logged as a warning so database work
            // that calls this is not interrupted.
            Logger.warning(TAG, "DatabaseHelper creating database backup failed.", e);
        }
    }

    /**
     * Writes the whole in-memory log buffer to <external files dir>/LOG/<fileName>, and only when
     * Logger.DEBUG is set. A name already in logFileNamesWrittenToSDCard returns at once, so each
     * name is written at most once per process even if later calls have more log content.
     */
    public static void saveLogToSdCard(final Context context, final String fileName) {
        // This check runs before the DEBUG check, but names are only added inside the DEBUG
        // branch, so in non-debug builds the list stays empty.
        if (logFileNamesWrittenToSDCard.contains(fileName)) {
            return;
        }

        final File externalStorageDirectory = context.getExternalFilesDir(null);
        if (externalStorageDirectory == null) {
            Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> externalStorageDirectory == null");
            return;
        }

        final String externalStorageDirectoryPath = externalStorageDirectory.getPath();
        if (externalStorageDirectoryPath == null) {
            Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> externalStorageDirectoryPath == null");
            return;
        }

        // Everything that creates folders or files is limited to debug builds.
        if (Logger.DEBUG) {
            final File fileBackupDirLogs = new File(externalStorageDirectoryPath, LOGS_BACKUPDIR_NAME);
            if (!fileBackupDirLogs.exists()) {
                if (!fileBackupDirLogs.mkdir()) {
                    Logger.error(TAG, "saveDatabaseToSdCard: Can't write database backup -> can't create fileBackupDirLogs '" + fileBackupDirLogs + "'");
                    return;
                }
            }

            // Both flags must agree: the very first call in a process, with no names written yet,
            // clears the old boot logs from earlier runs.
            if (firstCall) {
                // Remove all boot logs
                if (logFileNamesWrittenToSDCard.isEmpty()) {
                    firstCall = false;
                    // Any file whose name contains "bootLog" is removed; the results of delete are
                    // ignored.
                    File[] oldBootLogFiles = fileBackupDirLogs.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            return file.getName().contains("bootLog");
                        }
                    });

                    if (oldBootLogFiles != null) {
                        for (File oldBootLogFile : oldBootLogFiles) {
                            boolean deleted = oldBootLogFile.delete();
                        }
                    }
                }
            }

            // The name is recorded before writing, so a write that fails with an IOException is
            // not retried for the same name.
            logFileNamesWrittenToSDCard.add(fileName);
            final File logFile = new File(fileBackupDirLogs, fileName);

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(logFile);
                // The buffer is encoded with the platform default charset, and the file is
                // overwritten rather than appended.
                fileOutputStream.write(Logger.getInstance().getLogBufferValue().getBytes());
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Entry point for restoring settings; everything happens in dialogs on the given activity.
     */
    public static void restoreSettings(TimeRecorderActivity timeRecorderActivity) {
        showRestoreSettingsBackupList(timeRecorderActivity);
    }

    /**
     * Lists the settings backups of the Settings subfolder as a newest-first dialog and restores
     * the chosen one. If internal backup is off, or no settings files exist, it shows an
     * information dialog instead; any exception, including a SecurityException from taking the
     * folder permission, ends in ErrorReportHelper.
     */
    private static void showRestoreSettingsBackupList(final TimeRecorderActivity timeRecorderActivity) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            // The same preference gates writing, so a disabled backup means the folder may never
            // have been chosen.
            boolean internalBackupEnabled = sharedPreferences.getBoolean("internal_backup_enabled", false);

            if (!internalBackupEnabled) {
                TextView messageTextView = new TextView(timeRecorderActivity);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                messageTextView.setPadding(20, 20, 20, 20);
                messageTextView.setText(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.backup_off_message)));
                new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.backup_off_title)
                        .setView(messageTextView)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setCancelable(true)
                        .create().show();
                return;
            }

            // Get DocumentFile via Uri and persist write access to the folder
            Uri backupFolderUri = getGrantedBackupFolderUri(timeRecorderActivity);
            // fromTreeUri wraps the stored tree URI; a missing or deleted folder gives null or a
            // non-existing document.
            DocumentFile backupFolder = DocumentFile.fromTreeUri(timeRecorderActivity, backupFolderUri);

            // The permission on a vanished folder is released and the cache cleared so the next
            // attempt reads EXPORT_FILE_PATH again instead of reusing the stale URI.
            if (backupFolder == null || !backupFolder.exists()) {
                timeRecorderActivity.getContentResolver().releasePersistableUriPermission(backupFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                BackupHelper.grantedBackupFolderUri = null;
                throw new Exception("Backup folder not existing! [" + backupFolderUri.toString() + "]");
            }

            // Only the exact name "Settings" is looked up here, while writeToSdCard also accepts
            // "settings".
            DocumentFile backupFolderSettings = backupFolder.findFile(SETTINGS_BACKUPDIR_NAME);
            // Starts empty so a missing or non-directory Settings entry leads to the no-backup
            // dialog instead of a null array.
            DocumentFile[] availableFiles = new DocumentFile[0];

            // listFiles returns every child, including files with other names; the name filter
            // below picks the backups.
            if (backupFolderSettings != null && backupFolderSettings.isDirectory()) {
                availableFiles = backupFolderSettings.listFiles();
            }

            // This counts all children, so a folder holding only unrelated files passes this check
            // and shows an empty list.
            if (availableFiles.length == 0) {
                TextView messageTextView = new TextView(timeRecorderActivity);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                messageTextView.setPadding(20, 20, 20, 20);
                messageTextView.setText(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.no_backup_available_message)));
                new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.internal_backup_title)
                        .setView(messageTextView)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setCancelable(true)
                        .create().show();
                return;
            }

            // Two parallel lists: the display label at index i belongs to the document at index i.
            final List<String> availableFilenames = new ArrayList<>();
            final List<DocumentFile> availableDocumentFiles = new ArrayList<>();

            // .dat files are older raw serialized settings and .prefs files are the Base64 form
            // written by writeToSdCard; both are listed.
            for (int i = 0; i < availableFiles.length; i++) {
                String filename = availableFiles[i].getName();
                // The name is taken from the document's name; children without a readable name are
                // not expected here.
                if (filename.endsWith("_TimeTrackerSettings.dat") || filename.endsWith("_TimeTrackerSettings.prefs")) {
                    if (filename.endsWith(".dat")) {
                        filename = filename.substring(0, filename.indexOf("_TimeTrackerSettings.dat"));
                    } else if (filename.endsWith(".prefs")) {
                        filename = filename.substring(0, filename.indexOf("_TimeTrackerSettings.prefs"));
                    }
                    // Names made by writeToSdCard look like YYYY-MM-DD_hhmmss, so the label
                    // becomes "YYYY-MM-DD hh:mm:ss"; a name without "_" is shown as it is.
                    if (filename.contains("_")) {
                        // Replacing the underscore turns "YYYY-MM-DD_143012" into "YYYY-MM-DD
                        // 143012".
                        final String date = filename.replace("_", " ");
                        // A colon goes before the last four characters: "... 143012" becomes "...
                        // 14:3012".
                        final String date2 = date.substring(0, date.length() - 4) + ":" + date.substring(date.length() - 4);
                        // A second colon goes before the last two characters: "... 14:3012"
                        // becomes "... 14:30:12".
                        filename = date2.substring(0, date2.length() - 2) + ":" + date2.substring(date2.length() - 2);
                    }
                    availableFilenames.add(filename);
                    availableDocumentFiles.add(availableFiles[i]);
                }
            }

            // Arrays are filled from the parallel lists; the file array keeps the unsorted order,
            // so it stays aligned with availableFilenames, not with the sorted label array.
            String[] availableFilenamesArray = new String[availableDocumentFiles.size()];
            final DocumentFile[] finalBackupFiles = new DocumentFile[availableDocumentFiles.size()];
            for (int i = 0, a = finalBackupFiles.length; i < a; i++) {
                finalBackupFiles[i] = availableDocumentFiles.get(i);
                availableFilenamesArray[i] = availableFilenames.get(i);
            }

            // Descending string order puts the newest time stamp first because the labels start
            // with a zero-padded date and time; nulls are placed first.
            Arrays.sort(availableFilenamesArray, new Comparator<String>() {
                public int compare(String left, String right) {
                    if (right == null) {
                        return -1;
                    } else if (left == null) {
                        return 1;
                    }
                    return right.compareTo(left);
                }
            });

            // The chosen label is mapped back through availableFilenames.indexOf to the document
            // in finalBackupFiles, which keeps list order.
            new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.select_backup_settings_available_title)
                    .setItems(availableFilenamesArray, new DialogInterface.OnClickListener() {
                        // For two backups with the same label, indexOf gives the first of them in
                        // folder order.
                        public void onClick(DialogInterface dialog, int item) {
                            // the names were sorted, so look up the file belonging to the selected name
                            restoreSharedPropertiesFromSdCard(timeRecorderActivity, finalBackupFiles[availableFilenames.indexOf(availableFilenamesArray[item])]);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } catch (Exception e) {
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
        }
    }

    /**
     * Opens the chosen backup and sends it to the matching reader: names ending in ".dat" hold the
     * serialized map directly, all others (the .prefs files) hold it Base64-encoded. The stream is
     * closed here after the readers finish, and any failure is shown through ErrorReportHelper.
     */
    private static void restoreSharedPropertiesFromSdCard(TimeRecorderActivity timeRecorderActivity, DocumentFile backupFile) {

        InputStream inputStream = null;
        try {

            // openInputStream can also fail with a SecurityException if the tree permission was
            // lost; that is caught below.
            inputStream = timeRecorderActivity.getContentResolver().openInputStream(backupFile.getUri());

            if (backupFile.getName().endsWith(".dat")) {
                restoreSharedProperties(timeRecorderActivity, inputStream);
            } else {
                restoreBase64SharedProperties(timeRecorderActivity, inputStream);
            }

        } catch (Exception e) {
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
                }
            }
        }
    }

    /**
     * Reads the whole stream into memory, decodes it from Base64 and passes the raw bytes to the
     * object reader. The caller keeps ownership of inputStream and closes it.
     */
    public static void restoreBase64SharedProperties(TimeRecorderActivity timeRecorderActivity, InputStream inputStream) throws IOException {

        // Base64 needs the complete text, so the file is read fully before decoding.
        byte[] base64ByteArray = ByteStreams.toByteArray(inputStream);

        // Base64.DEFAULT matches the flag used when writeToSdCard encodes, which inserts line
        // breaks that the decoder skips.
        byte[] rawData = Base64.decode(base64ByteArray, Base64.DEFAULT);

        InputStream objectInputStream = new ByteArrayInputStream(rawData);

        restoreSharedProperties(timeRecorderActivity, objectInputStream);

    }

    /**
     * Reads one serialized Map<String, Object> and applies it. Project and task keys update the
     * in-memory objects and their database rows; keys that match a BackupPersist field of State
     * are written back into SharedPreferences. Each other key is only logged. A single bad entry
     * is logged and skipped; afterwards both preference editors are applied and the activity is
     * recreated so the screen shows the restored values.
     */
    private static void restoreSharedProperties(TimeRecorderActivity timeRecorderActivity, InputStream inputStream) {

        ObjectInputStream objectInputStream = null;
        try {
            // Only a fixed set of collection and boxed value classes may be read; any other class
            // aborts with InvalidClassException, which is caught below.
            objectInputStream = openPreferencesInputStream(inputStream);

            // The cast is unchecked; a map whose values have unexpected types fails later, per
            // entry, inside the loop.
            @SuppressWarnings("unchecked")
            Map<String, Object> entries = (Map<String, Object>) objectInputStream.readObject();

            // A serialized null map leaves everything unchanged and skips the recreate.
            if (entries != null) {
                // Activity-specific SharedPreferences
                SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                // Activity-level preferences receive the keys that the default preferences do not
                // already contain.
                SharedPreferences.Editor prefEditor = preferences.edit();

                // Standard SharedPreferences
                SharedPreferences moreRecentPrefs = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                // Default preferences receive each key they already hold, so a restored value
                // replaces the current one in the same file.
                SharedPreferences.Editor moreRecentPrefEditor = moreRecentPrefs.edit();

                // With color sync on, saved project colors are not applied, so colors kept in sync
                // from elsewhere are not overwritten.
                boolean syncColorsOn = moreRecentPrefs.getBoolean("sync_colors", false);

                // The current projects and tasks are matched by name, so a backup entry for a
                // project or task that no longer exists has no effect.
                List<Task> allTasks = DataMediator.INSTANCE.getTasks();
                List<Project> allProjects = DataMediator.INSTANCE.getProjects();

                // The restorable preference keys are the values of the static State fields marked
                // with BackupPersist; they are collected once before walking the entries.
                Field[] declaredFields = State.class.getDeclaredFields();

                // Filled with the string values of those fields, for example a field holding
                // "csv_encoding" adds that key.
                List<String> annotatedKeys = new ArrayList<>();
                // Each field is read with get(null), which works for static fields; a failure for
                // one field is logged and the rest are still collected.
                for (Field declaredField : declaredFields) {
                    try {
                        // Only annotated fields count, so new preference keys are restored only
                        // once their State field carries BackupPersist.
                        if (declaredField.getAnnotation(BackupPersist.class) != null) {
                            // Values that are null or not strings cannot be keys and are only
                            // logged.
                            Object keyAnnotated = declaredField.get(null);
                            if (keyAnnotated == null) {
                                Logger.error(TAG, "restoreSharedPropertiesFromSdCard: Can't read shared property backup -> keyAnnotated == null [declaredField = " + declaredField + "]");
                            } else {
                                if (keyAnnotated instanceof String) {
                                    annotatedKeys.add((String) keyAnnotated);
                                } else {
                                    Logger.error(TAG, "restoreSharedPropertiesFromSdCard: Can't read shared property backup is not a String [keyAnnotated = " + keyAnnotated + " , declaredField = " + declaredField + "]");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "restoreSharedPropertiesFromSdCard: Can't read shared property [declaredField = " + declaredField + "]", e);
                    }
                }

                // The loop only reads the map; changes go to editors, model objects and the
                // content provider.
                Set<String> keysSet = entries.keySet();
                for (String key : keysSet) {
                    Object value = null;
                    try {
                        value = entries.get(key);

                        // Project keys are compared with every project's key, so each entry can
                        // touch at most the project whose full key it starts with.
                        if (key.startsWith(KEY_PROJECT)) {
                            for (Project project : allProjects) {
                                // Built exactly as writeToSdCard builds it, so names must match
                                // the saved domain and project names character for character.
                                String projectKey = KEY_PROJECT + project.getDomain().getName() + "." + project.getName();
                                // Both checks are needed: with projects "Alpha" and "Alpha.B" in
                                // domain Work, the key "@_PROJECT_@.Work.Alpha.B.@_COLOR_@" starts
                                // with Alpha's key too, but its last ".@_" sits after "Alpha.B",
                                // so only that project matches.
                                if (key.lastIndexOf(".@_") == projectKey.length() && key.startsWith(projectKey)) {
                                    boolean correctProjectSetting = false;

                                    // The suffix tests are chained, so each key changes at most
                                    // one property; a color key with sync on falls through all
                                    // branches and changes nothing.
                                    if (!syncColorsOn && key.contains(KEY_COLOR)) {
                                        if (project.getColor() != (Integer) value) {
                                            project.setColor((Integer) value);
                                            correctProjectSetting = true;
                                        }
                                    } else if (key.contains(KEY_STATE)) {
                                        // The saved value is the state's integer code, as written
                                        // by getCode, and is turned back into a ProjectState.
                                        ProjectState savedProjectState = ProjectState.valueOf((int) value);
                                        if (project.getProjectState() != savedProjectState) {
                                            project.setProjectState(savedProjectState);
                                            correctProjectSetting = true;
                                        }
                                    } else if (key.contains(KEY_ACTIVE)) {
                                        // A stored value of another type makes the cast throw; the
                                        // catch below logs it and goes on with the next key.
                                        if (project.isActive() != (Boolean) value) {
                                            project.setActive((Boolean) value);
                                            correctProjectSetting = true;
                                        }
                                    } else if (key.contains(KEY_EXPANDED)) {
                                        if (project.isTasksExpanded() != (Boolean) value) {
                                            project.setTasksExpanded((Boolean) value);
                                            correctProjectSetting = true;
                                        }
                                    } else if (key.contains(KEY_FLAGS)) {
                                        if (project.getFlags() != (Integer) value) {
                                            project.setFlags((Integer) value);
                                            correctProjectSetting = true;
                                        }
                                    }

                                    // The row is written only when a value actually changed, which
                                    // avoids database updates when the backup matches the current
                                    // state.
                                    if (correctProjectSetting) {
                                        final ContentValues values = new ContentValues();
                                        values.put("color", project.getColor());
                                        // The update sets color, state, flags and active from the
                                        // project object, so one call writes all four whichever
                                        // property changed.
                                        values.put("state", project.getProjectState().getCode());
                                        values.put("flags", project.getFlags());
                                        values.put("active", project.isActive() ? 1 : 0);

                                        final ContentResolver contentResolver = timeRecorderActivity.getContentResolver();
                                        // The row is selected by the project's id, with the id as
                                        // the only selection argument.
                                        contentResolver.update(TimeRecorderProvider.Project.CONTENT_URI, values, "_id=?", new String[]{project.getProjectID()});
                                    }
                                }
                            }
                        } else if (key.startsWith(KEY_TASK)) {
                            // Task keys are checked against every task; a key can change a task
                            // only if its full task key matches.
                            for (Task task : allTasks) {
                                // The contains tests on domain and project name skip most tasks
                                // cheaply before the full key is built.
                                if (key.contains(task.getProject().getDomain().getName())) {
                                    if (key.contains(task.getProject().getName())) {
                                        // Built as writeToSdCard builds it: prefix, domain,
                                        // project, task name, joined with dots.
                                        String taskKey = KEY_TASK + task.getProject().getDomain().getName() + "." + task.getProject().getName() + "." + task.getTask();
                                        // As for projects, the last ".@_" must come right after
                                        // the task key, so a task whose name extends another's
                                        // does not take its values.
                                        if (key.lastIndexOf(".@_") == taskKey.length() && key.startsWith(taskKey)) {
                                            boolean correctTaskSetting = false;

                                            // Each key changes one property: state, active or
                                            // location interval.
                                            if (key.contains(KEY_STATE)) {
                                                TaskState savedTaskState = TaskState.valueOf((int) value);
                                                if (task.getState() != savedTaskState) {
                                                    task.setState(savedTaskState);
                                                    correctTaskSetting = true;
                                                }
                                            } else if (key.contains(KEY_ACTIVE)) {
                                                if (task.isActive() != (Boolean) value) {
                                                    task.setActive((Boolean) value);
                                                    correctTaskSetting = true;
                                                }
                                            } else if (key.contains(KEY_LOCATION_INTERVAL)) {
                                                if (task.getLocationInterval() != (Integer) value) {
                                                    task.setLocationInterval((Integer) value);
                                                    correctTaskSetting = true;
                                                }
                                            }

                                            // The update writes the state code and location
                                            // interval from the task object.
                                            if (correctTaskSetting) {
                                                final ContentValues values = new ContentValues();
                                                // The location interval is stored in the
                                                // include_location column.
                                                values.put("state", task.getState().getCode());
                                                values.put("include_location", task.getLocationInterval());
                                                final ContentResolver contentResolver = timeRecorderActivity.getContentResolver();
                                                contentResolver.update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?", new String[]{task.getTaskID()});
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Plain preference keys are restored only if listed in annotatedKeys,
                            // so values saved for keys no longer marked BackupPersist are skipped
                            // with a warning.
                            if (!annotatedKeys.contains(key)) {
                                Logger.warning(TAG, "restoreSharedPropertiesFromSdCard: Can't read shared property backup --> key " + key + " is not marked as BackupPersist!");
                            } else {
                                // The value type decides which editor method is used; other types,
                                // such as Double or string sets, are ignored.
                                if (value instanceof String) {
                                    // For strings the test is written the other way round but
                                    // routes the same way: keys already in the default preferences
                                    // go there, all others to the activity preferences.
                                    if (!moreRecentPrefs.contains(key)) {
                                        prefEditor.putString(key, (String) value);
                                    } else {
                                        moreRecentPrefEditor.putString(key, (String) value);
                                    }
                                } else if (value instanceof Boolean) {
                                    // The same routing applies to booleans, longs, integers and
                                    // floats.
                                    if (moreRecentPrefs.contains(key)) {
                                        moreRecentPrefEditor.putBoolean(key, (Boolean) value);
                                    } else {
                                        prefEditor.putBoolean(key, (Boolean) value);
                                    }
                                } else if (value instanceof Long) {
                                    if (moreRecentPrefs.contains(key)) {
                                        moreRecentPrefEditor.putLong(key, (Long) value);
                                    } else {
                                        prefEditor.putLong(key, (Long) value);
                                    }
                                } else if (value instanceof Integer) {
                                    if (moreRecentPrefs.contains(key)) {
                                        moreRecentPrefEditor.putInt(key, (Integer) value);
                                    } else {
                                        prefEditor.putInt(key, (Integer) value);
                                    }
                                } else if (value instanceof Float) {
                                    if (moreRecentPrefs.contains(key)) {
                                        moreRecentPrefEditor.putFloat(key, (Float) value);
                                    } else {
                                        prefEditor.putFloat(key, (Float) value);
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        // Catches ClassCastException and any other error for one entry, so the
                        // remaining keys are still restored.
                        Logger.error(TAG, "Fehler beim Einlesen der Einstellungen! (key = " + key + ", value = " + value + ")", e1);
                    }
                }

                // Both editors are applied only after all entries are processed, so the values
                // reach storage together.
                SharedPreferencesUtil.applyOrCommit(prefEditor);
                SharedPreferencesUtil.applyOrCommit(moreRecentPrefEditor);

                // Restart current activity (to show changed preferences)
                timeRecorderActivity.recreate();
            }
        } catch (Exception e) {
            // A corrupt file, an unknown class or a wrong top-level type ends up here without
            // changing preferences, although project and task rows updated before the failure stay
            // changed.
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (Exception e) {
                    Logger.error(TAG, "restoreSharedPropertiesFromSdCard: Error on closing objectInputStream!", e);
                }
            }
        }
    }

    /**
     * Wraps the stream in an ObjectInputStream that resolves only the class names listed here and
     * refuses proxy classes. A map written by writeToSdCard needs just HashMap, String and the
     * boxed Boolean, Integer, Long and Float.
     */
    private static ObjectInputStream openPreferencesInputStream(InputStream inputStream) throws IOException {
        // The anonymous subclass changes only class resolution; reading itself is plain Java
        // serialization.
        return new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // resolveClass is called for every class descriptor in the stream, including
                // superclasses, so a name missing here makes the whole read fail.
                switch (desc.getName()) {
                    case "java.util.HashMap":
                    case "java.util.LinkedHashMap":
                    case "java.util.HashSet":
                    case "java.util.LinkedHashSet":
                    case "java.util.TreeSet":
                    case "java.lang.String":
                    // Number has to be allowed because the descriptors of Integer, Long, Float and
                    // Double carry Number as their superclass.
                    case "java.lang.Number":
                    case "java.lang.Boolean":
                    case "java.lang.Integer":
                    case "java.lang.Long":
                    case "java.lang.Float":
                    case "java.lang.Double":
                        return super.resolveClass(desc);
                    // Any other class, including arrays, stops reading with InvalidClassException
                    // before an instance of it is created.
                    default:
                        throw new InvalidClassException(desc.getName(), "Unexpected class in settings backup");
                }
            }

            // Proxy descriptors are rejected outright, since no listed class is an interface.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Throwing here stops reading at the proxy descriptor, as resolveClass does for
                // unlisted classes.
                throw new InvalidClassException("Unexpected proxy class in settings backup");
            }
        };
    }

    /**
     * Writes the CSV text as a new time-data backup, subject to the skipDataBackup gate, then runs
     * duplicate removal and the 100-file limit for data files.
     */
    public static void writeTimeDataToSdCard(final TimeRecorderActivity timeRecorderActivity, final String exportString) {
        writeToSdCard(timeRecorderActivity, Type.TIMEDATA, exportString);
    }

    /**
     * Writes the current settings map as a new Base64 .prefs file in the Settings subfolder, then
     * runs duplicate removal and the 100-file limit for settings files.
     */
    public static void writeSettingsToSdCard(final TimeRecorderActivity timeRecorderActivity) {
        writeToSdCard(timeRecorderActivity, Type.SETTINGS, null);
    }

    /**
     * Selects the file name, target folder and clean-up set used by writeToSdCard.
     */
    private enum Type {
        TIMEDATA,
        SETTINGS
    }

    /**
     * static synchronized, so a data write and a settings write from different threads run one
     * after the other and never clean up the folder at the same time. The steps run in a fixed
     * order: build the time-stamped name, resolve the folder, write the file, queue the upload,
     * delete duplicates, then trim to 100 files. Errors outside the inner write blocks go to
     * ErrorReportHelper.
     */
    private static synchronized void writeToSdCard(final TimeRecorderActivity timeRecorderActivity, final Type type, final String exportString) {
        Logger.info(TAG, "[STPRZ] writeToSdCard (" + type + ") - START");
        // The name uses local time, so two calls in the same second produce the same name and the
        // second one reuses the existing file.
        Calendar now = Calendar.getInstance();
        StringBuilder fileNameBuilder = new StringBuilder()
                .append(now.get(Calendar.YEAR)).append("-");
        // Calendar months start at 0, so 1 is added; values below 10 get a leading zero to keep
        // names the same length and sortable.
        int month = now.get(Calendar.MONTH) + 1;
        if (month < 10) {
            fileNameBuilder.append("0");
        }
        fileNameBuilder.append(month).append("-");
        int day = now.get(Calendar.DATE);
        if (day < 10) {
            fileNameBuilder.append("0");
        }
        fileNameBuilder.append(day).append("_");
        // HOUR runs from 0 to 11, so 12 is added in the afternoon to get 0 to 23; for example 3 PM
        // gives 3 + 12 = 15.
        int hour = now.get(Calendar.HOUR);
        // Minutes and seconds follow with no separator, so a name looks like YYYY-MM-DD_153007.
        if (now.get(Calendar.AM_PM) == Calendar.PM) {
            hour += 12;
        }
        if (hour < 10) {
            fileNameBuilder.append("0");
        }
        fileNameBuilder.append(hour);
        int minute = now.get(Calendar.MINUTE);
        if (minute < 10) {
            fileNameBuilder.append("0");
        }
        fileNameBuilder.append(minute);
        int second = now.get(Calendar.SECOND);
        if (second < 10) {
            fileNameBuilder.append("0");
        }
        fileNameBuilder.append(second);

        // Settings files end with "_TimeTrackerSettings.prefs", which the restore list and the
        // clean-up filter look for; data files end with ".csv".
        if (type == Type.SETTINGS) {
            fileNameBuilder.append("_TimeTrackerSettings");
            fileNameBuilder.append(".prefs");
        } else {
            fileNameBuilder.append(".csv");
        }

        try {
            // A data backup without text stops before any folder access.
            if (type == Type.TIMEDATA && exportString == null) {
                Logger.error(TAG, "writeToSdCard (" + type + "): Can't write data backup -> exportString == null");
                return;
            }

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            // Used only for data files; the restore dialog reads the same preference when
            // importing, so both sides use one encoding.
            final String csvEncoding = sharedPreferences.getString("csv_encoding", "UTF-8");

            // Get DocumentFile via Uri and persist write access to the folder
            Uri backupFolderUri = getGrantedBackupFolderUri(timeRecorderActivity);
            // Throws a SecurityException if the permission can no longer be taken, which the outer
            // catch reports.
            DocumentFile backupFolder = DocumentFile.fromTreeUri(timeRecorderActivity, backupFolderUri);

            // A missing folder releases the permission, clears the cached URI and aborts, so
            // nothing is written and the next call starts from the stored location.
            if (backupFolder == null || !backupFolder.exists()) {
                timeRecorderActivity.getContentResolver().releasePersistableUriPermission(backupFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                BackupHelper.grantedBackupFolderUri = null;
                throw new Exception("Backup folder not existing! [" + backupFolderUri.toString() + "]");
            }

            // The Settings folder is resolved for both types because the clean-up below may need
            // it and it is created if missing.
            DocumentFile settingsFolder = backupFolder.findFile(SETTINGS_BACKUPDIR_NAME);

            // A folder named "settings" in lower case is accepted as well.
            if (settingsFolder == null || !settingsFolder.isDirectory()) {
                // try to find lower case folder name
                Logger.info(TAG, "writeToSdCard (" + type + "): folder with name '" + SETTINGS_BACKUPDIR_NAME + "' not found - try to find folder with name '" + SETTINGS_BACKUPDIR_NAME.toLowerCase() + "' ...");
                // findFile compares the exact name, so this second lookup is needed for the
                // lower-case spelling.
                settingsFolder = backupFolder.findFile(SETTINGS_BACKUPDIR_NAME.toLowerCase());
            }

            // If neither spelling exists, "Settings" is created; createDirectory can return null,
            // which later skips settings writing.
            if (settingsFolder == null || !settingsFolder.isDirectory()) {
                Logger.info(TAG, "writeToSdCard (" + type + "): folder with name '" + SETTINGS_BACKUPDIR_NAME + "' or '" + SETTINGS_BACKUPDIR_NAME.toLowerCase() + "' not found - try to create folder with name '" + SETTINGS_BACKUPDIR_NAME + "' ...");
                // This runs on data backups too, so the Settings folder is created on the first
                // write of either kind.
                settingsFolder = backupFolder.createDirectory(SETTINGS_BACKUPDIR_NAME);
            }

            // A data file is written only when the gate is open; with the gate closed the call
            // goes straight to the clean-up passes.
            if (type == Type.TIMEDATA && !skipDataBackup) {
                // The gate is closed before writing, so a failed write still uses up this
                // permission to write.
                skipDataBackup = true;
                // Data files go directly into the backup folder, not into a subfolder.
                DocumentFile dataBackupFile = backupFolder.findFile(fileNameBuilder.toString());
                if (dataBackupFile == null || !dataBackupFile.exists()) {
                    // Creates the document with the given name; if creation fails, the check below
                    // throws.
                    dataBackupFile = backupFolder.createFile("plain/text", fileNameBuilder.toString());
                }

                if (dataBackupFile == null || !dataBackupFile.exists()) {
                    throw new Exception("Could not create backup file!");
                }

                // The content resolver gives a stream for the document URI; null means the
                // provider could not open it.
                OutputStream outputStream = timeRecorderActivity.getContentResolver().openOutputStream(dataBackupFile.getUri());
                if (outputStream == null) {
                    throw new Exception("Coud not create output stream!");
                }

                // The writer encodes the CSV text with the csv_encoding preference, UTF-8 by
                // default; try-with-resources also closes it after an exception.
                try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, csvEncoding)) {
                    writer.write(exportString);
                    writer.close();
                    Logger.info(TAG, "writeToSdCard (" + type + "): Backup successful written to " + dataBackupFile.getUri().getPath());
                    // The upload is queued only after a successful write, and settings=false tells
                    // the worker it is a data file.
                    startGoogleDriveUploadWorker(timeRecorderActivity, dataBackupFile.getName(), false, type);
                } catch (Exception e) {
                    Logger.error(TAG, "writeToSdCard (" + type + "): Error on write data backup file!", e);
                }
            } else if (type == Type.SETTINGS) {
                // If the Settings folder could not be found or created, no settings file is
                // written, but the clean-up still runs.
                if (settingsFolder == null || !settingsFolder.isDirectory()) {
                    Logger.info(TAG, "writeToSdCard (" + type + "): Can't write settings backup - Settings-folder does not exist!");
                } else {
                    // A file with the same name, from a write in the same second, is reused and
                    // overwritten.
                    DocumentFile settingsBackupFile = settingsFolder.findFile(fileNameBuilder.toString());
                    if (settingsBackupFile == null || !settingsBackupFile.exists()) {
                        settingsBackupFile = settingsFolder.createFile("plain/text", fileNameBuilder.toString());
                    }

                    if (settingsBackupFile == null || !settingsBackupFile.exists()) {
                        throw new Exception("Could not create backup file!");
                    }

                    // The stream is closed in the finally block below whether or not serialization
                    // succeeds.
                    OutputStream outputStream = timeRecorderActivity.getContentResolver().openOutputStream(settingsBackupFile.getUri());
                    if (outputStream == null) {
                        throw new Exception("Coud not create output stream!");
                    }

                    ObjectOutputStream objectOutputStream = null;
                    try {
                        // Preferences stored under the name "TimeRecorderActivity" act as the
                        // second source for annotated keys that are not in the default
                        // preferences.
                        SharedPreferences savedPreferences = timeRecorderActivity.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);

                        // The map is serialized into memory first so the file can receive the
                        // whole Base64 text in one write.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        objectOutputStream = new ObjectOutputStream(baos);

                        // Standard SharedPreferences
                        Map<String, ?> entries = sharedPreferences.getAll();

                        // All entries of the named preferences are only logged at debug level
                        // here, apart from their use as fallback below.
                        Map<String, ?> allEntries = savedPreferences.getAll();
                        for (String key : allEntries.keySet()) {
                            Logger.debug("writeToSdCard", key + " = " + allEntries.get(key));
                        }

                        // The map that is saved: annotated preference keys plus generated project
                        // and task keys. A HashMap is used because the restore side accepts that
                        // class.
                        Map<String, Object> entries2 = new HashMap<>();

                        // Only State fields marked BackupPersist are saved, the same rule the
                        // restore side uses to accept keys.
                        Field[] declaredFields = State.class.getDeclaredFields();
                        for (Field declaredField : declaredFields) {
                            if (declaredField.getAnnotation(BackupPersist.class) != null) {
                                Object value = declaredField.get(null);
                                // A key found in the default preferences wins; only when its value
                                // there is null is the named preference file checked.
                                Object keyAnnotatedEntry = entries.get((String) value);
                                if (keyAnnotatedEntry == null) {
                                    // The fallback reads the "TimeRecorderActivity" preferences,
                                    // so a key that exists only there is still saved.
                                    keyAnnotatedEntry = allEntries.get((String) value);
                                }
                                // Keys with no value in either file are left out, so a restore
                                // does not change them.
                                if (keyAnnotatedEntry != null) {
                                    entries2.put((String) value, keyAnnotatedEntry);
                                }
                            }
                        }

                        // Every project contributes five entries, one per suffix.
                        List<Project> projects = DataMediator.INSTANCE.getProjects();
                        for (Project project : projects) {
                            // Same key layout as in the restore code, which depends on the ".@_"
                            // suffix coming right after the project name.
                            String projectKey = KEY_PROJECT + project.getDomain().getName() + "." + project.getName();

                            // Values are stored as boxed Integer and Boolean, matching the casts
                            // in the restore code.
                            entries2.put(projectKey + KEY_COLOR, project.getColor());
                            entries2.put(projectKey + KEY_STATE, project.getProjectState().getCode());
                            entries2.put(projectKey + KEY_ACTIVE, project.isActive());
                            entries2.put(projectKey + KEY_EXPANDED, project.isTasksExpanded());
                            entries2.put(projectKey + KEY_FLAGS, project.getFlags());
                        }

                        List<Task> tasks = DataMediator.INSTANCE.getTasks();
                        for (Task task : tasks) {
                            // Every task contributes three entries: state code, active flag and
                            // location interval.
                            String taskKey = KEY_TASK + task.getProject().getDomain().getName() + "." + task.getProject().getName() + "." + task.getTask();

                            entries2.put(taskKey + KEY_STATE, task.getState().getCode());
                            entries2.put(taskKey + KEY_ACTIVE, task.isActive());
                            entries2.put(taskKey + KEY_LOCATION_INTERVAL, task.getLocationInterval());
                        }

                        Logger.debug(TAG, "writeToSdCard - Gesicherte Einstellungen:");
                        // Keys are sorted only for the debug log, so the log lists them in a
                        // stable order; the map itself is unordered.
                        List<String> keyList = new ArrayList<>(entries2.keySet());
                        Collections.sort(keyList);
                        for (Object o : keyList) {
                            Logger.debug(TAG, o + ": " + entries2.get(o));
                        }

                        // Serializes the map as one object, which restoreSharedProperties reads
                        // back with a single readObject.
                        objectOutputStream.writeObject(entries2);

                        // The stream is written as Base64 text with line breaks;
                        // restoreBase64SharedProperties decodes it with the same flag.
                        outputStream.write(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
                    } catch (Exception e) {
                        Logger.error(TAG, "writeToSdCard (" + type + "): Error on write data file '" + fileNameBuilder.toString() + "'", e);
                    } finally {
                        if (objectOutputStream != null) {
                            try {
                                objectOutputStream.close();
                            } catch (Exception e) {
                                Logger.error(TAG, "writeToSdCard (" + type + "): Error on closing objectOutputStream for '" + fileNameBuilder.toString() + "'", e);
                            }
                        }
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            Logger.error(TAG, "writeToSdCard (" + type + "): Error on closing outputStream for '" + fileNameBuilder.toString() + "'", e);
                        }
                    }
                    // The upload is queued even when serialization failed above, because the catch
                    // only logs.
                    startGoogleDriveUploadWorker(timeRecorderActivity, settingsBackupFile.getName(), true, type);
                }
            }

            // These passes run on every call, even when no new file was written. Data: .csv and
            // .dat files in the backup folder itself, settings names excluded. Settings: names
            // in the Settings folder ending in _TimeTrackerSettings.dat or _TimeTrackerSettings.prefs.
            List<DocumentFile> backupFilesList = new ArrayList<>();

            // Data clean-up looks only at .csv and .dat files directly in the backup folder, and
            // skips names containing TimeTrackerSettings.
            if (type == Type.TIMEDATA) {
                for (DocumentFile documentFile : backupFolder.listFiles()) {
                    if (documentFile.isFile() && documentFile.getName() != null && (documentFile.getName().endsWith(".csv") || documentFile.getName().endsWith(".dat")) && !documentFile.getName().contains("TimeTrackerSettings")) {
                        backupFilesList.add(documentFile);
                    }
                }
            } else if (settingsFolder != null && settingsFolder.isDirectory()) {
                // Settings clean-up looks only in the Settings folder and at names with a settings
                // suffix, so files of other kinds are never compared or deleted.
                for (DocumentFile documentFile : settingsFolder.listFiles()) {
                    if (documentFile.isFile() && documentFile.getName() != null && (documentFile.getName().endsWith("_TimeTrackerSettings.dat") || documentFile.getName().endsWith("_TimeTrackerSettings.prefs"))) {
                        backupFilesList.add(documentFile);
                    }
                }
            }

            // .-----------------------------------------.
            // | Doppelte alte Backup-Dateien löschen... |
            // '-----------------------------------------'
            if (backupFilesList.size() > 0) {
                // Sorted newest first by name. Walking from the end, each file is compared with
                // its next older neighbour, and the older one is deleted when length and bytes
                // match. For a run A (newest), B, C of identical files, C goes at i = 1 and B at i
                // = 0, leaving only A. A deleted file is also removed from the list; only higher
                // indices shift, so the indices still to visit stay valid.
                Collections.sort(backupFilesList, new Comparator<DocumentFile>() {
                    // Time-stamped names sort the same way by string as by time, so descending
                    // order puts the newest first; unnamed or null entries go to the front.
                    public int compare(DocumentFile left, DocumentFile right) {
                        if (right == null || right.getName() == null) return -1;
                        else if (left == null || left.getName() == null) return 1;
                        return right.getName().compareTo(left.getName());
                    }
                });
                // Starting at size - 2 makes i + 1 the last, oldest file; with a single file the
                // loop does not run.
                for (int i = backupFilesList.size() - 2; i >= 0; i--) {
                    Logger.debug(TAG, "writeToSdCard (" + type + "): -----------------------------------------");
                    Logger.debug(TAG, "writeToSdCard (" + type + "): files[" + (i + 1) + "].name = " + backupFilesList.get(i + 1).getName() + " - " + backupFilesList.get(i + 1).length());
                    Logger.debug(TAG, "writeToSdCard (" + type + "): files[" + (i) + "].name = " + backupFilesList.get(i).getName() + " - " + backupFilesList.get(i).length());
                    // Files are read only when their lengths match, which saves reading most
                    // pairs.
                    if (backupFilesList.get(i).length() == backupFilesList.get(i + 1).length()) {
                        try {
                            // Both files are read fully into memory; a read error skips this pair
                            // after logging and the loop goes on.
                            final byte[] bytes1 = fullyReadFileToBytes(timeRecorderActivity, backupFilesList.get(i));
                            final byte[] bytes2 = fullyReadFileToBytes(timeRecorderActivity, backupFilesList.get(i + 1));
                            Logger.debug(TAG, "writeToSdCard (" + type + ") - bytes1 = " + bytes1.length);
                            Logger.debug(TAG, "writeToSdCard (" + type + ") - bytes2 = " + bytes2.length);
                            if (Arrays.equals(bytes1, bytes2)) {
                                Logger.debug(TAG, "writeToSdCard (" + type + ") - bytes1 == bytes2 [" + backupFilesList.get(i).getUri().getPath() + ", " + backupFilesList.get(i + 1).getUri().getPath() + "]");
                                // The name is read before deleting: a deleted document has none.
                                final String duplicateFileName = backupFilesList.get(i + 1).getName();
                                // The older file of an identical pair is deleted; a failed delete
                                // leaves it in the list and it is compared again as the newer file
                                // of the next pair.
                                if (!backupFilesList.get(i + 1).delete()) {
                                    Logger.error(TAG, "writeToSdCard (" + type + ") - Fehler beim Löschen von Datei '" + backupFilesList.get(i + 1).getUri().getPath() + "'");
                                } else {
                                    // The matching copy on Google Drive is removed only when
                                    // uploads are enabled; the worker gets the name read before
                                    // the delete.
                                    startGoogleDriveDeleteWorker(timeRecorderActivity, duplicateFileName);
                                    // Removing index i + 1 shifts only later entries, so the next
                                    // step with i - 1 still compares neighbouring files.
                                    backupFilesList.remove(i + 1);
                                }
                            } else {
                                Logger.debug(TAG, "writeToSdCard (" + type + ") - bytes1 != bytes2 [" + backupFilesList.get(i).getUri().getPath() + ", " + backupFilesList.get(i + 1).getUri().getPath() + "]");
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "writeToSdCard (" + type + "): Error on delete file '" + backupFilesList.get(i + 1).getUri().getPath() + "'", e);
                        }
                    }
                }
            }

            // .-------------------------------------------------.
            // | Alte Backup-Dateien löschen, wenn > 100 Dateien |
            // '-------------------------------------------------'
            if (backupFilesList.size() > 100) {
                // Sorting again is cheap and keeps the newest-first order that decides which files
                // are kept.
                Collections.sort(backupFilesList, new Comparator<DocumentFile>() {
                    public int compare(DocumentFile left, DocumentFile right) {
                        if (right == null || right.getName() == null) return -1;
                        else if (left == null || left.getName() == null) return 1;
                        return right.getName().compareTo(left.getName());
                    }
                });
                // Deletes from the end down to index 100, keeping indices 0 to 99; for 103 files
                // it deletes indices 102, 101 and 100, the three oldest.
                for (int i = backupFilesList.size(); i > 100; i--) {
                    Logger.info(TAG, "writeToSdCard (" + type + ") - Mehr als 100 Backup-Dateien - Lösche alte Backup-Datei " + backupFilesList.get(i - 1).getUri().getPath() + "  [index = " + (i - 1) + "]");
                    // The name is kept before the delete for the Drive delete worker.
                    final String oldFileName = backupFilesList.get(i - 1).getName();
                    // A failed delete is only logged; the list is not changed, so the count is
                    // checked again on the next call.
                    if (!backupFilesList.get(i - 1).delete()) {
                        Logger.error(TAG, "writeToSdCard (" + type + ") - Fehler beim Löschen von alter Backup-Datei " + backupFilesList.get(i - 1).getUri().getPath() + "  [index = " + (i - 1) + "]");
                    }  else {
                        startGoogleDriveDeleteWorker(timeRecorderActivity, oldFileName);
                    }
                }
            }
        } catch (Exception e) {
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
        } finally {
            Logger.debug(TAG, "writeToSdCard (" + type + "): END");
        }
    }

    /**
     * Returns true only when internal backup is enabled, no URI is cached, and taking the
     * persistable permission on the stored folder URI throws a SecurityException. On success it
     * does not fill the cache; getGrantedBackupFolderUri does that on its next call.
     */
    public static boolean isRequestForBackupFolderPermissionRequired(Context context) {
        Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - START");
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean internalBackupEnabled = sharedPreferences.getBoolean("internal_backup_enabled", false);
            // With backup switched off, no folder is needed and no dialog should appear.
            if (!internalBackupEnabled) {
                Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - false (!internalBackupEnabled)");
                return false;
            }

            // A cached URI means the permission was already taken in this process.
            if (grantedBackupFolderUri != null) {
                Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - false (grantedBackupFolderUri != null)");
                return false;
            }

            // When no location is stored, a default tree URI on primary storage is tried.
            final String backupFolderUrl = sharedPreferences.getString("EXPORT_FILE_PATH", "content://com.android.externalstorage.documents/tree/primary%3AGleeoTimeTracker");

            Uri backupFolderUri = Uri.parse(backupFolderUrl);
            try {
                // takePersistableUriPermission succeeds only for a URI whose grant the app still
                // holds, so a successful call means the user does not need to pick the folder
                // again.
                context.getContentResolver().takePersistableUriPermission(backupFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - false (permission admitted)");
                return false;
            } catch (SecurityException e) {
                Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - true (permission not admitted)");
                // Any other exception is not caught and goes to the caller; the finally block
                // still logs the end.
                return true;
            }
        } finally {
            Logger.info(TAG, "isRequestForBackupFolderPermissionRequired - END");
        }
    }

    /**
     * Shows a non-cancelable dialog that makes the user either pick the backup folder or switch
     * backup off. Picking starts the system folder picker with the given request code, and the
     * result is delivered to the activity with that code. Switching off shows a second notice and
     * turns off both internal backup and the Drive upload when that notice is dismissed.
     */
    public static void requestForBackupFolderPermission(final Activity activity, final int accessBackupFolderRequest) {
        Logger.info(TAG, "requestForBackupFolderPermission - START");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        // setCancelable(false) removes the back-button exit, so one of the two buttons must be
        // pressed.
        alertDialogBuilder.setTitle(R.string.internal_backup_title).setIcon(R.drawable.ic_error_outline_40dp).setMessage(Html.fromHtml(activity.getResources().getString(R.string.internal_backup_switch_on_hint))).setCancelable(false)
                .setPositiveButton(R.string.internal_backup_select_folder,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is dismissed before the picker starts so it does not
                                // stay visible behind it.
                                dialog.dismiss();

                                try {
                                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

                                    // The stored or default location is used as the picker's start
                                    // folder.
                                    final String backupFolderUrl = sharedPreferences.getString("EXPORT_FILE_PATH", "content://com.android.externalstorage.documents/tree/primary%3AGleeoTimeTracker");
                                    Logger.info(TAG, "requestForBackupFolderPermission - initial location: backupFolderUrl = " + backupFolderUrl);

                                    // Zum Auswählen o. Erstellen des Ordners
                                    Intent selectFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    // The read, write and persistable grant flags are added so the
                                    // picked tree can later be kept with
                                    // takePersistableUriPermission.
                                    selectFolderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    selectFolderIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    selectFolderIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    // EXTRA_INITIAL_URI asks the picker to open at the earlier
                                    // location; the value is the document URI derived from the
                                    // stored tree URI.
                                    selectFolderIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentFile.fromTreeUri(activity, Uri.parse(backupFolderUrl)).getUri());

                                    Logger.info(TAG, "requestForBackupFolderPermission - startActivityForResult...");
                                    // startActivityForResult hands the chosen folder back to the
                                    // activity together with accessBackupFolderRequest.
                                    activity.startActivityForResult(selectFolderIntent, accessBackupFolderRequest);
                                } finally {
                                    Logger.info(TAG, "requestForBackupFolderPermission - END");
                                }
                            }
                        });

        // Negative button: backup is switched off, and the user is told so first.
        alertDialogBuilder.setNegativeButton(R.string.internal_backup_deactivate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The preferences are changed in the dismiss listener, so they change however the
                // notice is closed.
                new AlertDialog.Builder(activity).setIcon(R.drawable.ic_error_outline_40dp).setTitle(R.string.internal_backup_title).setMessage(Html.fromHtml(activity.getResources().getString(R.string.internal_backup_switched_off_hint)))
                        .setOnDismissListener(
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Both flags go off together, so no Drive upload is queued
                                        // while internal backup is disabled.
                                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                                        // Turning the upload off as well means the upload and
                                        // delete workers are no longer queued.
                                        preferencesEditor.putBoolean("internal_backup_enabled", false);
                                        preferencesEditor.putBoolean("internal_backup_Google_Drive_upload_enabled", false);
                                        SharedPreferencesUtil.applyOrCommit(preferencesEditor);
                                    }
                                }
                        ).show();
            }
        });

        alertDialogBuilder.create().show();
    }


    /**
     * Returns the cached folder URI, or reads EXPORT_FILE_PATH (with a default tree on primary
     * storage), takes the persistable read/write permission and caches the result. If the
     * permission cannot be taken, the SecurityException reaches the caller and nothing is cached.
     */
    public static Uri getGrantedBackupFolderUri(Context context) throws SecurityException {
        // Only the first call in a process, or the first after the cache was cleared, reads the
        // preference and takes the permission.
        if (BackupHelper.grantedBackupFolderUri == null) {
            // Get DocumentFile via Uri and persist write access to the folder
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String backupFolderUrl = sharedPreferences.getString("EXPORT_FILE_PATH", "content://com.android.externalstorage.documents/tree/primary%3AGleeoTimeTracker");

            Uri backupFolderUri = Uri.parse(backupFolderUrl);
            // Taking the grant is what makes the tree usable across restarts; it throws when no
            // matching grant exists.
            context.getContentResolver().takePersistableUriPermission(backupFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Caching the URI lets later calls skip both the preference read and the permission
            // call.
            BackupHelper.grantedBackupFolderUri = backupFolderUri;
        }
        return BackupHelper.grantedBackupFolderUri;
    }

    /**
     * Copies the files of a data backup directory and a settings backup directory into
     * "DataBackup" and "SettingsBackup" under the app's external files dir. Existing target files
     * are skipped, so repeated calls copy only new names and never overwrite.
     */
    private static void copyBackupFilesToAndroid11Folder(TimeRecorderActivity timeRecorderActivity, Type type, File basicFileDataBackupDir, File basicFileSettingsBackupDir) throws IOException {
        // Read/write Android 11 folder
        File fileDataBackupDir = new File(timeRecorderActivity.getExternalFilesDir(null).getAbsolutePath(), "DataBackup");
        // mkdir is called without checking its result; a failed creation shows up as an
        // IOException when a file is created.
        if (!fileDataBackupDir.exists()) {
            fileDataBackupDir.mkdir();
        }

        Logger.info(TAG, "writeToSdCard (" + type + ") - Alle Backup-Dateien in das Scopen-Verzeichnis kopieren. [" + fileDataBackupDir.getAbsolutePath() + "]");

        // listFiles returns null when the source is missing or unreadable, and then no data file
        // is copied.
        File[] dataBackupFiles = basicFileDataBackupDir.listFiles();
        if (dataBackupFiles != null) {
            for (int i = 0; i < dataBackupFiles.length; i++) {
                if (dataBackupFiles[i].isFile()) {
                    File destBackupFile = new File(fileDataBackupDir.getAbsolutePath() + "/" + dataBackupFiles[i].getName());
                    // A name already present in the target is not copied again, even if the source
                    // content changed.
                    if (!destBackupFile.exists()) {
                        destBackupFile.createNewFile();
                        copyFile(dataBackupFiles[i], destBackupFile);
                    }
                }
            }
        }

        // The system data directory is only logged.
        File dataDirectory = Environment.getDataDirectory();
        Logger.info(TAG, "writeToSdCard (" + type + ") - dataDirectory: " + dataDirectory.getAbsolutePath());

        // Read/write Android 11 folder
        File fileSettingsBackupDir = new File(timeRecorderActivity.getExternalFilesDir(null).getAbsolutePath(), "SettingsBackup");
        // The settings target is created the same way as the data target.
        if (!fileSettingsBackupDir.exists()) {
            fileSettingsBackupDir.mkdir();
        }

        Logger.info(TAG, "writeToSdCard (" + type + ") - Alle Backup-Dateien in das Scopen-Verzeichnis kopieren. [" + fileDataBackupDir.getAbsolutePath() + "]");

        // Subdirectories are skipped; only regular files are copied.
        File[] settingsBackupFiles = basicFileSettingsBackupDir.listFiles();
        if (settingsBackupFiles != null) {
            for (int i = 0; i < settingsBackupFiles.length; i++) {
                if (settingsBackupFiles[i].isFile()) {
                    File destBackupFile = new File(fileSettingsBackupDir.getAbsolutePath() + "/" + settingsBackupFiles[i].getName());
                    if (!destBackupFile.exists()) {
                        destBackupFile.createNewFile();
                        copyFile(settingsBackupFiles[i], destBackupFile);
                    }
                }
            }
        }
    }

    /**
     * Copies a file byte for byte; try-with-resources closes both streams even when a read or
     * write fails, and the target is overwritten from its start.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(sourceFile); OutputStream outputStream = new FileOutputStream(destFile)) {
            // A 1 KB buffer keeps memory use fixed whatever the file size.
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the file, which ends the loop; for files the read does
            // not return 0 before then.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        }
    }

    /**
     * Queues a one-time WorkManager job that uploads the named backup to Google Drive, but only
     * when the Drive upload preference is on. Before queueing, the name is added to the
     * uploaded-files set in the "TimeRecorderActivity" preferences. The job waits for a connected
     * network, and its input tells the worker the file name, whether it is a settings file,
     * whether to star it and whether it goes into the settings folder.
     */
    private static void startGoogleDriveUploadWorker(Context context, String fileName, boolean settings, Type type) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only save datafile to Google Drive when enabled in preferences
        boolean internalBackupGoogleDriveUploadEnabled = defaultSharedPreferences.getBoolean("internal_backup_Google_Drive_upload_enabled", false);
        // With uploads off, the name is not recorded and no job is queued.
        if (internalBackupGoogleDriveUploadEnabled) {
            // The uploaded-file list is kept in the named preference file, not in the default
            // preferences.
            SharedPreferences timeRecorderActivityPreferences = context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
            // The set from getStringSet must not be changed in place, so a new TreeSet copy is
            // filled and stored.
            Set<String> uploadedFilesSet = new TreeSet<>(timeRecorderActivityPreferences.getStringSet("internal_backup_Google_Drive_uploaded_files", new TreeSet<>()));
            SharedPreferences.Editor editor = timeRecorderActivityPreferences.edit();

            // Adding a name already in the set has no effect, so a rewritten file with the same
            // name is listed once.
            uploadedFilesSet.add(fileName);
            editor.putStringSet("internal_backup_Google_Drive_uploaded_files", uploadedFilesSet);
            SharedPreferencesUtil.applyOrCommit(editor);

            Logger.info(TAG, "startGoogleDriveUploadWorker (" + type + ") - Lade Datei '" + fileName + "' auf Google Drive...");

            // The starred option comes from the default preferences and is only passed on to the
            // worker.
            boolean starred = defaultSharedPreferences.getBoolean("internal_backup_Google_Drive_upload_starred", false);

            // writeIntoSettingsFolder depends on the type; for the two callers it is true when
            // settings is true.
            Data inputData = new Data.Builder()
                    .putString("fileName", fileName)
                    .putBoolean("settings", settings)
                    .putBoolean("starred", starred)
                    .putBoolean("writeIntoSettingsFolder", type == Type.SETTINGS)
                    .build();

            // NetworkType.CONNECTED makes WorkManager hold the job until any network is available,
            // including after a restart.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // The tag groups all upload jobs so they can be looked up or cancelled together.
            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(GoogleDriveUploadWorker.class).setConstraints(constraints).addTag("GoogleDriveUploadWorker").setInputData(inputData).build();
            WorkManager.getInstance(context).enqueue(uploadWorkRequest);
        }
    }

    /**
     * Queues a network-constrained WorkManager job that deletes the named file from Google Drive,
     * only when the Drive upload preference is on. The name is not removed from the uploaded-files
     * set here.
     */
    private static void startGoogleDriveDeleteWorker(Context context, String fileName) {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Only delete datafile from Google Drive when enabled in preferences
        boolean internalBackupGoogleDriveUploadEnabled = defaultSharedPreferences.getBoolean("internal_backup_Google_Drive_upload_enabled", false);
        // Tying deletion to the upload preference means Drive files are removed only while the app
        // is uploading there.
        if (internalBackupGoogleDriveUploadEnabled) {
            Logger.info(TAG, "startGoogleDriveDeleteWorker - Lösche Datei '" + fileName + "' von Google Drive...");


            // The worker gets only the file name, not whether it is a data or a settings file.
            Data inputData = new Data.Builder()
                    .putString("fileName", fileName)
                    .build();

            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // Tagged separately from uploads, so delete jobs can be found independently.
            OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(GoogleDriveDeleteWorker.class).setConstraints(constraints).addTag("GoogleDriveDeleteWorker").setInputData(inputData).build();
            WorkManager.getInstance(context).enqueue(uploadWorkRequest);
        }
    }

    /**
     * Reads a document completely into a new byte array sized from its reported length. A first
     * read fills as much as it can, and the loop reads the rest into a scratch buffer and copies
     * each chunk to its place. For a 10-byte file whose first read returns 6, remain is 4 and the
     * next 4 bytes land at offset 10 - 4 = 6. The stream is closed in every case.
     */
    public static byte[] fullyReadFileToBytes(Context context, DocumentFile backupFile) throws IOException {
        // The length is cast to int, which limits the file to the size of a Java array.
        int size = (int) backupFile.length();
        byte[] bytes = new byte[size];
        // The scratch buffer has the full size so any remaining part fits.
        byte[] tmpBuff = new byte[size];

        InputStream inputStream = context.getContentResolver().openInputStream(backupFile.getUri());
        try {
            // One read may return fewer bytes than asked for, which the loop below handles.
            int read = inputStream.read(bytes, 0, size);
            // Only a short first read leads into the loop; a complete read goes straight to close.
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = inputStream.read(tmpBuff, 0, remain);
                    // Each chunk goes right after the bytes already read, at offset size - remain.
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            inputStream.close();
        }

        return bytes;
    }


    /**
     * Shows an explanation dialog first; only its Continue button opens the list of data backups.
     */
    public static void restoreBackup(final TimeRecorderActivity timeRecorderActivity) {
        TextView messageTextView = new TextView(timeRecorderActivity);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        messageTextView.setPadding(20, 20, 20, 20);
        // The text is HTML, and the link movement method makes links in it clickable.
        messageTextView.setText(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.automagic_backup_message)));
        new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.automagic_backup_title).setView(messageTextView)
                .setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is built only after the user continues, so the folder is not
                        // touched if the dialog is dismissed.
                        showRestoreDataBackupList(timeRecorderActivity);
                    }
                }).setCancelable(true).create().show();
    }

    /**
     * Lists the time-data backups of the backup folder (.csv and .dat, settings names excluded) as
     * a newest-first dialog with size labels and asks for confirmation before importing the chosen
     * one. With backup switched off, or without matching files, it shows an information dialog;
     * other exceptions are reported through ErrorReportHelper.
     */
    private static void showRestoreDataBackupList(final TimeRecorderActivity timeRecorderActivity) {
        try {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            boolean internalBackupEnabled = sharedPreferences.getBoolean("internal_backup_enabled", false);

            if (!internalBackupEnabled) {
                TextView messageTextView = new TextView(timeRecorderActivity);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                messageTextView.setPadding(20, 20, 20, 20);
                messageTextView.setText(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.backup_off_message)));
                new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.backup_off_title)
                        .setView(messageTextView)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setCancelable(true)
                        .create().show();
                return;
            }


            // Get DocumentFile via Uri and persist write access to the folder
            Uri backupFolderUri = getGrantedBackupFolderUri(timeRecorderActivity);
            // Throws a SecurityException from getGrantedBackupFolderUri if the grant is gone,
            // which the catch reports.
            DocumentFile backupFolder = DocumentFile.fromTreeUri(timeRecorderActivity, backupFolderUri);

            // As in writing, a missing folder releases the grant and clears the cache before
            // failing.
            if (backupFolder == null || !backupFolder.exists()) {
                timeRecorderActivity.getContentResolver().releasePersistableUriPermission(backupFolderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                BackupHelper.grantedBackupFolderUri = null;
                throw new Exception("Backup folder not existing! [" + backupFolderUri.toString() + "]");
            }

            // Only its size is used, to decide whether any backup exists; the labels are built in
            // the second pass.
            final List<String> availableFileNames = new ArrayList<>();

            // The same children array is used for both passes, so the count and the list agree.
            DocumentFile[] availableFiles = backupFolder.listFiles();
            for (DocumentFile availableFile : availableFiles) {
                // The same filter as the data clean-up in writeToSdCard, so the list shows exactly
                // the files that clean-up manages.
                if (availableFile.isFile() && availableFile.getName() != null && (availableFile.getName().endsWith(".csv") || availableFile.getName().endsWith(".dat")) && !availableFile.getName().contains("TimeTrackerSettings")) {
                    availableFileNames.add(availableFile.getName() + "__" + availableFile.length());
                }
            }

            // Unlike the settings list, this checks matching files, so unrelated files alone still
            // lead to the no-backup message.
            if (availableFileNames.size() == 0) {
                TextView messageTextView = new TextView(timeRecorderActivity);
                messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
                messageTextView.setPadding(20, 20, 20, 20);
                messageTextView.setText(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.no_backup_available_message)));
                new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.internal_backup_title)
                        .setView(messageTextView)
                        .setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setCancelable(true)
                        .create().show();
                return;
            }

            // Parallel lists as in the settings dialog: label and document share an index.
            final List<String> availableFilenames = new ArrayList<>();
            final List<DocumentFile> availableDocumentFiles = new ArrayList<>();

            // The name is read again; the filter below matches the first pass except for the
            // isFile test.
            for (int i = 0; i < availableFiles.length; i++) {
                String filename = availableFiles[i].getName();
                // Settings-named files are left out, so a .dat settings file in this folder is not
                // offered as data.
                if ((filename.endsWith(".dat") || filename.endsWith(".csv")) && !filename.contains("TimeTrackerSettings")) {
                    // ".csv" and ".dat" both have four characters, so this strips either
                    // extension.
                    filename = filename.substring(0, filename.length() - (".csv".length()));
                    // Time-stamped names become "YYYY-MM-DD hh:mm:ss", as in the settings list:
                    // "..._153007" gives "... 15:30:07".
                    if (filename.contains("_")) {
                        final String date = filename.replace("_", " ");
                        final String date2 = date.substring(0, date.length() - 4) + ":" + date.substring(date.length() - 4);
                        filename = date2.substring(0, date2.length() - 2) + ":" + date2.substring(date2.length() - 2);
                    }
                    // Sizes below 1000 bytes are shown in bytes, for example 512 gives "[512 B]".
                    if (availableFiles[i].length() < 1000) {
                        filename = filename + "  [" + availableFiles[i].length() + " B]";
                    } else if (availableFiles[i].length() < 1000000) {
                        // Kilobytes with two decimals, using 1000 as the base: 1234 bytes give
                        // 1.234 * 100 = 123.4, rounded to 123, divided by 100, so "[1.23 kB]".
                        filename = filename + "  [" + (float) Math.round(availableFiles[i].length() / 1000.f * 100) / 100 + " kB]";
                    } else {
                        // Megabytes with three decimals: 2500000 bytes give 2.5 * 1000 = 2500,
                        // divided by 1000, so "[2.5 MB]".
                        filename = filename + "  [" + (float) Math.round(availableFiles[i].length() / 1000000.f * 1000) / 1000 + " MB]";
                    }


                    availableFilenames.add(filename);
                    availableDocumentFiles.add(availableFiles[i]);
                }
            }

            // The document array keeps list order so indexOf on availableFilenames finds the right
            // file after the labels are sorted.
            String[] availableFilenamesArray = new String[availableDocumentFiles.size()];
            final DocumentFile[] finalBackupFiles = new DocumentFile[availableDocumentFiles.size()];
            for (int i = 0, a = finalBackupFiles.length; i < a; i++) {
                finalBackupFiles[i] = availableDocumentFiles.get(i);
                availableFilenamesArray[i] = availableFilenames.get(i);
            }


            // Descending, case-insensitive order puts the newest time stamps first; the size
            // suffix only matters for equal time stamps.
            Arrays.sort(availableFilenamesArray, new Comparator<String>() {
                public int compare(String left, String right) {
                    if (right == null) {
                        return -1;
                    } else if (left == null) {
                        return 1;
                    }
                    // Labels that do not start with a time stamp are sorted among them by plain
                    // text.
                    return right.compareToIgnoreCase(left);
                }
            });

            // The chosen label is looked up in the unsorted label list to find its document.
            new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.select_backup_time_data_available_title)
                    .setItems(availableFilenamesArray, new DialogInterface.OnClickListener() {
                        // The label, including its size, is also passed on to be shown in the
                        // confirmation message.
                        public void onClick(DialogInterface dialog, int item) {
                            // the names were sorted, so look up the file belonging to the selected name
                            showRestoreConfirmation(timeRecorderActivity, finalBackupFiles[availableFilenames.indexOf(availableFilenamesArray[item])], availableFilenamesArray[item]);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true)
                    .create().show();

        } catch (Exception e) {
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
        }
    }

    /**
     * Asks for confirmation and then imports the chosen data file through the activity's
     * importData, with the restore-backup title and the csv_encoding preference. Files ending in
     * ".dat" are read as gzip-compressed, all others as plain text; the streams are closed
     * afterwards even when the import fails.
     */
    private static void showRestoreConfirmation(final TimeRecorderActivity timeRecorderActivity, final DocumentFile backupFile, final String filename) {
        // The label, with its date and size, is inserted into the message so the user sees exactly
        // which backup will be loaded.
        String message = timeRecorderActivity.getString(R.string.really_restore_backup_message, filename);
        new AlertDialog.Builder(timeRecorderActivity).setTitle(R.string.really_restore_backup_title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputStream inputStream = null;
                        GZIPInputStream gzipInputStream = null;
                        try {
                            inputStream = timeRecorderActivity.getContentResolver().openInputStream(backupFile.getUri());
                            // read in the csv_encoding they are written in
                            final String csvEncoding = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("csv_encoding", "UTF-8");
                            // The extension decides decompression; a .dat file that is not gzip
                            // makes the GZIPInputStream constructor throw an IOException, which is
                            // reported below.
                            if (backupFile.getName().endsWith(".dat")) {
                                // The gzip stream wraps the raw stream, so importData reads
                                // decompressed bytes.
                                gzipInputStream = new GZIPInputStream(inputStream);
                                timeRecorderActivity.importData(gzipInputStream, timeRecorderActivity.getString(R.string.restore_backup), csvEncoding);
                            } else {
                                // CSV files go to importData unchanged and are decoded with the
                                // same encoding used when they were written.
                                timeRecorderActivity.importData(inputStream, timeRecorderActivity.getString(R.string.restore_backup), csvEncoding);
                            }
                        } catch (IOException e) {
                            ErrorReportHelper.saveAndShowError(timeRecorderActivity, e);
                        } finally {
                            // The raw stream is closed first and the gzip wrapper after it;
                            // closing an already closed stream does nothing, so the order does no
                            // harm.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (gzipInputStream != null) {
                                try {
                                    gzipInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create().show();
    }

}
