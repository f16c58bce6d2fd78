/*
 * Shows the app's settings screen from the preferences XML and trims it in onCreate according to
 * the API level, a debug flag and whether a sync account is stored. The listener is registered in
 * onResume and removed in onPause, so onSharedPreferenceChanged runs only while the screen is in
 * front. It writes derived flags into the separate "TimeRecorderActivity" preferences, pushes
 * settings into DataMediator, DateUtil and the Logger, and starts the backup folder picker or a
 * Google Drive connection. onActivityResult finishes those two flows. Several branches call
 * recreate() so that the widgets reload values written from code rather than by the user.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.tm.androidtimerecorder.googledrive.GoogleDriveManager;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.BackupHelper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DialogUtils;
import ch.talnofen.tm.androidtimerecorder.util.DialogUtilsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class TimeRecorderPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String PREFERENCE_USE_ALTERNATE_EXPORT_METHOD_1 = "use_alternate_export_method_1";
    public static final String PREFERENCE_USE_ALTERNATE_EXPORT_METHOD_2 = "use_alternate_export_method_2";
    public static final String PREFERENCE_DONT_SHOW_BACKUP_TIP = "dont_show_backup_tip";
    private static final String TAG = "TimeRecorderPreferenceActivity";
    /**
     * Used only for the "[STPRZ]" lines that trace the creation timestamp kept in
     * TimeRecorderActivity.
     */
    private static final Logger LOG = Logger.getLogger(TimeRecorderPreferenceActivity.class.getName());

    /**
     * Counts changes of "preventLandscapeMode" that reach onSharedPreferenceChanged. It lives in
     * this activity instance, so it starts at zero again whenever the activity is recreated.
     */
    long debugOptionEnablerClickCount = 0;

    /**
     * Request code for the backup folder picker. It must differ from
     * GoogleDriveManager.ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT, which onActivityResult handles
     * separately.
     */
    int ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE = 4711;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the creation time in a static field of TimeRecorderActivity, and onStop sets it
        // back to 0. A nonzero value therefore means this screen was created and has not been
        // stopped since.
        TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity = System.currentTimeMillis();
        LOG.log(Level.INFO, "[STPRZ] - onCreate(): TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity = "
                + TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity);

        // getActionBar() may return null, for example under a theme without an action bar. Any
        // failure here is only logged, so the settings still load.
        try {
            getActionBar().setIcon(R.drawable.ic_launcher_appicon_round);
        } catch (Exception e) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "Fehler bei Setzen von Activity-Icon!", e);
        }

        // Must run before every findPreference call below, since those calls look up entries in
        // the hierarchy this inflates.
        addPreferencesFromResource(R.xml.preferences);

        // From API level 24 on, the two lock-screen notification entries are taken off the screen.
        // Only the widgets are removed, and any stored values stay as they are.
        if (Build.VERSION.SDK_INT >= 24) {
            PreferenceGroup notificationGroup = (PreferenceGroup) findPreference("notification");
            notificationGroup.removePreference(findPreference("recording_notifications_on_lockscreen"));
            notificationGroup.removePreference(
                    findPreference("recording_notifications_details_visible_on_lockscreen"));
        }

        SharedPreferences sharedPreferences =
                getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE);
        // The flag is read from the "TimeRecorderActivity" file, not from the default preferences.
        // It is toggled by the click counter in onSharedPreferenceChanged, which then calls
        // recreate() so this check runs again.
        if (!sharedPreferences.getBoolean("debug_options_enabled", false)) {
            PreferenceGroup preferenceScreen = (PreferenceGroup) findPreference("preferenceScreen");
            preferenceScreen.removePreference(findPreference("debug_options"));
        }

        // Disable synchronization options if no account selected
        if (sharedPreferences.getString("syncServiceSyncEmailAccount", null) == null) {
            // The account is looked up in the "TimeRecorderActivity" file. Only a missing (null)
            // value hides these four options.
            PreferenceGroup p = (PreferenceGroup) findPreference("synchronization");
            p.removePreference(p.findPreference("sync_service_wifi_only"));
            p.removePreference(p.findPreference("sync_service_manually_only"));
            p.removePreference(p.findPreference("sync_recording_entries"));
            p.removePreference(p.findPreference("sync_service_delay"));
        }

        final PreferenceGroup dataExport = (PreferenceGroup) findPreference("data_export");
        // The charset list is filled on the first click on the export group, and from then on
        // again on every click on the list itself. Returning false marks the click as not handled,
        // so the default handling, such as opening a nested screen, still takes place.
        dataExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                final ListPreference listPreferenceCsvEncoding = (ListPreference) findPreference("csv_encoding");
                setListPreferenceData(listPreferenceCsvEncoding);
                listPreferenceCsvEncoding.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        setListPreferenceData(listPreferenceCsvEncoding);
                        return false;
                    }

                });
                return false;
            }
        });

        // Prevent landscape mode?
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The same choice is made again in onSharedPreferenceChanged, so a toggle takes effect at
        // once and a new instance picks it up here.
        setRequestedOrientation(defaultSharedPreferences.getBoolean("preventLandscapeMode", false)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // Fills the list preference with all available charsets
    protected static void setListPreferenceData(ListPreference lp) {
        // The map is sorted by canonical charset name, so one pass fills both arrays in the same
        // order. Index ix keeps each display name paired with the name that gets stored.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();

        CharSequence[] entries = new CharSequence[charsets.size()];
        CharSequence[] entryValues = new CharSequence[charsets.size()];
        int ix = 0;
        for (Charset charset : charsets.values()) {
            entries[ix] = charset.displayName();
            entryValues[ix] = charset.name();
            ix++;
        }
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);
        // The default is the alphabetically first charset. It is used only when no value has been
        // stored yet.
        lp.setDefaultValue(entryValues[0]);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing the timestamp on stop ends the window that started in onCreate.
        TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity = 0;
        LOG.log(Level.INFO, "[STPRZ] - onStop(): TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity = "
                + TimeRecorderActivity.tsOnCreateTimeRecorderPreferenceActivity);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so preference changes are not handled while the
        // screen is paused.
        android.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        android.preference.PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Prevent sync on exit preferences
        SyncUtil.getInstance().setSuppressSyncOnResume(true);
    }

    /**
     * Called for each changed key in the default preferences, including changes this method makes
     * itself. For example, writing false to "internal_backup_Google_Drive_upload_enabled" calls it
     * again with that key. Several independent if-blocks follow, and more than one may act on the
     * same call.
     */
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "key = " + key);

        // Applied on every change, whatever the key, so the orientation always follows the stored
        // value.
        setRequestedOrientation(sharedPreferences.getBoolean("preventLandscapeMode", false)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Debug Option Enabler
        if (key.equals("preventLandscapeMode")) {
            // Each toggle of the landscape option counts toward the hidden debug switch checked
            // further below.
            debugOptionEnablerClickCount++;
        }

        // Acts only when notifications are switched off. Because the default is true, a missing
        // value counts as on.
        if (key.equals("recording_notifications") && !sharedPreferences.getBoolean(
                "recording_notifications", true)) {
            Context context = getApplicationContext();
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This removes only a notification posted with EntryTimeline.NOTIFICATION_ID and no tag.
            nm.cancel(EntryTimeline.NOTIFICATION_ID);
        }

        // Shown on every toggle. "Yes" copies the current value into
        // "tolud_flag_value_for_existing_tasks", and "No" removes that key, so absence stands for
        // not applying it to existing tasks.
        if (key.equals("take_over_last_used_detail")) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_help_outline_40dp)
                    .setTitle(R.string.take_over_last_used_detail_title)
                    .setMessage(getResources().getString(R.string.use_value_for_existing_tasks))
                    .setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editor edit = getSharedPreferences(
                                            "TimeRecorderActivity",
                                            MODE_PRIVATE).edit();
                                    edit.putBoolean("tolud_flag_value_for_existing_tasks",
                                            sharedPreferences.getBoolean(
                                                    "take_over_last_used_detail", true));
                                    SharedPreferencesUtil.applyOrCommit(edit);
                                }
                            })
                    .setNegativeButton(
                            R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editor edit = getSharedPreferences(
                                            "TimeRecorderActivity",
                                            MODE_PRIVATE).edit();
                                    edit.remove("tolud_flag_value_for_existing_tasks");
                                    SharedPreferencesUtil.applyOrCommit(edit);
                                }
                            })
                    .show();
        }

        // Same pattern as above, with the flag stored under
        // "sopwtolud_flag_value_for_existing_tasks".
        if (key.equals("show_option_panel_when_take_over_last_used_detail")) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_help_outline_40dp)
                    .setTitle(R.string.show_option_panel_when_take_over_last_used_detail_title)
                    .setMessage(getResources().getString(R.string.use_value_for_existing_tasks))
                    .setPositiveButton(
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editor edit = getSharedPreferences(
                                            "TimeRecorderActivity",
                                            MODE_PRIVATE).edit();
                                    edit.putBoolean("sopwtolud_flag_value_for_existing_tasks",
                                            sharedPreferences.getBoolean(
                                                    "show_option_panel_when_take_over_last_used_detail",
                                                    true));
                                    SharedPreferencesUtil.applyOrCommit(edit);
                                }
                            })
                    .setNegativeButton(
                            R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editor edit = getSharedPreferences(
                                            "TimeRecorderActivity",
                                            MODE_PRIVATE).edit();
                                    edit.remove("sopwtolud_flag_value_for_existing_tasks");
                                    SharedPreferencesUtil.applyOrCommit(edit);
                                }
                            })
                    .show();
        }

        // The tenth counted change flips the flag. For example, ten toggles of the landscape
        // option show the debug group, and ten more hide it again. The counter is reset and
        // recreate() reruns onCreate, which adds or removes the group.
        if (debugOptionEnablerClickCount > 9) {
            SharedPreferences timeRecorderActivityPreferences =
                    getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE);
            boolean debugOptionsEnabled =
                    timeRecorderActivityPreferences.getBoolean("debug_options_enabled", false);

            Editor edit = timeRecorderActivityPreferences.edit();
            edit.putBoolean("debug_options_enabled", !debugOptionsEnabled);
            SharedPreferencesUtil.applyOrCommit(edit);

            debugOptionEnablerClickCount = 0;

            recreate();
        }

        // Re-read on every change. valueOf throws IllegalArgumentException if the stored name
        // matches no DurationFormat constant.
        DataMediator.INSTANCE.setDurationFormat(
                DurationFormat.valueOf(sharedPreferences.getString("duration_format", DurationFormat.HOUR_MINUTE.name())));

        if ("first_day_of_week".equals(key)) {
            // The enum constant's name is passed as a string, with SYSTEM_DEFAULT when nothing is
            // stored.
            DateUtil.setFirstDayOfWeek(sharedPreferences.getString("first_day_of_week", DateUtil.FirstDayOfWeek.SYSTEM_DEFAULT.name()));
        }
        if ("debug_log_enabled".equals(key)) {
            // Sets the Logger's static DEBUG switch directly from the new value.
            ch.talnofen.tm.androidtimerecorder.util.Logger.DEBUG = sharedPreferences.getBoolean(key, false);
        }
        if ("freeze_log_enabled".equals(key)) {
            if (sharedPreferences.getBoolean(key, false)) {
                DataMediator.INSTANCE.startFreezeChecker();
            } else {
                DataMediator.INSTANCE.stopFreezeChecker();
            }
        }
        // if backup-enabled has been toggled
        if ("internal_backup_enabled".equals(key)) {
            if (sharedPreferences.getBoolean(key, false)) { // If TM-backup has been switched on
                // The folder permission is requested only on API level 23 and up. The picker's
                // result comes back in onActivityResult under
                // ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (BackupHelper.isRequestForBackupFolderPermissionRequired(this)) {
                        BackupHelper.requestForBackupFolderPermission(this, ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE);
                    }
                }
            } else { // If TM-backup has been switched off
                // Also uncheck Google Drive upload
                Editor editor = sharedPreferences.edit();
                // This write calls the listener again with the upload key. With both values now
                // false, that call takes the disconnect branch below.
                editor.putBoolean("internal_backup_Google_Drive_upload_enabled", false);
                SharedPreferencesUtil.applyOrCommit(editor);
                recreate(); // necessary to pull "internal_backup_Google_Drive_upload_enabled" in UI
            }
        }
        if ("internal_backup_Google_Drive_upload_enabled".equals(key)) {
            // The upload default of true means only an explicit false skips the dialog. If the
            // user switches upload on while backup is off, the dialog closes by writing false.
            // That write re-enters here with both values false and ends in disconnect.
            if (!sharedPreferences.getBoolean("internal_backup_enabled", false) && sharedPreferences.getBoolean("internal_backup_Google_Drive_upload_enabled", true)) {
                // Google Drive upload requires the internal backup: display error message
                DialogUtilsCallback callback = new DialogUtilsCallback() {
					@Override
						public void onClose() {
						// unselect `Google Drive upload`
						Editor editor = sharedPreferences.edit();
						editor.putBoolean("internal_backup_Google_Drive_upload_enabled", false);
						SharedPreferencesUtil.applyOrCommit(editor);
						recreate();
					}
                };
                DialogUtils.showMessageDialog(
                        this,
                        getResources().getString(R.string.Google_Drive_upload_title),
                        getResources().getString(R.string.internal_backup_required_for_Google_drive_upload_text),
						callback
                );
            } else {
                if (sharedPreferences.getBoolean(key, false)) { // If Google Drive upload has been switched on
                    final GoogleDriveManager googleDriveManager = new GoogleDriveManager();
                    // Without a network, the upload checkbox is reset at once. That write
                    // re-enters this method and reaches the disconnect branch.
                    if (!googleDriveManager.isNetworkAvailable(this)) {
                        deselectGoogleDriveUploadCheckbox();
                        Toast msg = Toast.makeText(this, R.string.Google_Drive_upload_no_network_toast, Toast.LENGTH_LONG);
                        msg.show();
                    } else {
                        // The outcome comes back in onActivityResult under
                        // GoogleDriveManager.ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT. There it either
                        // connects again with false or resets the checkbox.
                        googleDriveManager.connect(this, true);
                    }
                } else { // If Google Drive upload has been switched off
                    final GoogleDriveManager googleDriveManager = new GoogleDriveManager();
                    googleDriveManager.disconnect(this);
                }
            }
        }
        if ("sync_account_work_profile_workaround".equals(key)) {
            // Forget the sync account token when the workaround is switched off
            if (!sharedPreferences.getBoolean("sync_account_work_profile_workaround", false)) {
                // The token is removed only when the workaround is switched off. Switching it on
                // leaves the stored token as it is.
                Editor editor = getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE).edit();
                editor.remove("syncServiceSyncEmailToken");
                SharedPreferencesUtil.applyOrCommit(editor);
            }
        }
        if ("sync_colors".equals(key)) {
            // Step 1: set all Project->Sync State to NORMAL if sync_colors = true
            // Step 2: if set then set var syncServiceFullSyncRequired=true
            if (sharedPreferences.getBoolean("sync_colors", false)) {
                // Set update last_change in all projects
                for (Project project : DataMediator.INSTANCE.getProjects()) {
                    // new Date(0) is the epoch, so every project gets the same earliest
                    // last_change string. Switching sync_colors off changes nothing here.
                    final String databaseFormatDateString = DateUtil.getDatabaseFormatDateString(new Date(0));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("last_change", databaseFormatDateString);
                    contentValues.put("sync_state", SyncState.NORMAL.getCode()); // set sync state to NORMAL so that every record is transmitted to the server
                    // One provider update per project, matched by its ID. After the loop,
                    // syncServiceFullSyncRequired is set in the "TimeRecorderActivity" file.
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, contentValues, "_id=?", new String[]{project.getProjectID()});
                }
                Editor editor = getSharedPreferences("TimeRecorderActivity", MODE_PRIVATE).edit();
                editor.putBoolean("syncServiceFullSyncRequired", true);
                SharedPreferencesUtil.applyOrCommit(editor);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK with non-null data is logged and resets the upload
        // checkbox.
        if (requestCode == GoogleDriveManager.ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final GoogleDriveManager googleDriveManager = new GoogleDriveManager();
                googleDriveManager.connect(this, false);
            } else {
                ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "onActivityResult() - ACTIVITY_RESULT_GOOGLE_API_CLIENT_RESOLUTION_FOR_CONNECT_RESULT - resultCode = " + resultCode);
                deselectGoogleDriveUploadCheckbox();
            }
        } else if (requestCode == ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen folder URI is stored as a string under "EXPORT_FILE_PATH" in the
                // default preferences. Taking the persistable read and write grant keeps access
                // after the app restarts.
                Uri treeUri = data.getData();
                Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putString("EXPORT_FILE_PATH", treeUri.toString());
                SharedPreferencesUtil.applyOrCommit(edit);
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if (resultCode == Activity.RESULT_CANCELED) { // The user cancels dialog on purpose
                Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // onActivityResult runs before onResume, so the listener is not registered yet and
                // these writes do not trigger onSharedPreferenceChanged. recreate() alone brings
                // the widgets in line.
                edit.putBoolean("internal_backup_enabled", false);
                edit.putBoolean("internal_backup_Google_Drive_upload_enabled", false);
                SharedPreferencesUtil.applyOrCommit(edit);
                recreate(); // necessary to pull "internal_backup_enabled" in UI
            }
        }
    }

    /**
     * Called when there is no network and when the Drive connection result fails. When the
     * listener is registered, the write calls onSharedPreferenceChanged again, which then
     * disconnects.
     */
    private void deselectGoogleDriveUploadCheckbox() {
        // unselect `internal_backup_Google_Drive_upload_enabled` field
        Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("internal_backup_Google_Drive_upload_enabled", false);
        SharedPreferencesUtil.applyOrCommit(editor);
        recreate(); // necessary to pull "internal_backup_Google_Drive_upload_enabled" in UI
    }
}
