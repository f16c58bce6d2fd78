/*
 * Turns each location fix into an update of the time entries that are currently recording, then
 * sends those entries to the sync backend. Fixes reach writeIntent from this service's worker
 * thread and from other callers. writeIntent first reads which entries have recording = 1, and
 * stops the location listener when there are none. Otherwise it loads the matching domains,
 * projects, tasks and entries and hands them to TimeRecorderActivity.performLocationUpdate. If
 * that reports a change, each entry's new location is broadcast locally and copied into
 * EntryTimeline. A separate thread then encrypts the entries and uploads them.
 */
package ch.talnofen.tm.androidtimerecorder.location;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.talnofen.tm.androidtimerecorder.EntryTimeline;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.crypt.Encryptor;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.sync.ServerCommunicationException;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;

import com.appspot.ggt_test_2.gttSync.model.PwdCheckObject;
import com.appspot.ggt_test_2.gttSync.model.TransferRecordingLocationsUpdateRequest;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so
 * onHandleIntent calls never overlap each other.
 */
public class LocationHandler extends IntentService {
    private static final String TAG = "LocationHandler";

    public LocationHandler() {
        // The name passed to IntentService becomes the name of its worker thread.
        super("LocationHandler");
    }

    @Override
    public void onDestroy() {
        Logger.info(TAG, "[Location] LocationHandler.onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intentLocation) {
        Logger.info(TAG, "[Location] LocationHandler.onHandleIntent: intentLocation = " + intentLocation);
        if (LocationResult.hasResult(intentLocation)) {
            // A LocationResult can hold several fixes; only the newest is used and the earlier
            // ones are dropped.
            Location location = LocationResult.extractResult(intentLocation).getLastLocation();
            if (location != null) {
                // The application context is passed because writeIntent hands the context to an
                // upload thread that can outlive this service instance.
                writeIntent(getApplicationContext(), location);
            }
        } else {
            Logger.info(TAG, "[Location] LocationHandler.onHandleIntent: Abbruch - intentLocation beinhaltet keine Location!");
        }
    }

    /**
     * Callers include the service above, the broadcast receiver and
     * LocationHelper.startLocationListener. The location may be null when it comes from a
     * last-known-location lookup. The method returns nothing and never throws; failures only reach
     * the log.
     */
    public static void writeIntent(final Context context, Location location) {
        try {
            String action = "ch.talnofen.pbtm.androidtimerecorder.intent.action.LOCATION_UPDATE";
            Logger.info(TAG, "[Location] LocationHandler.writeIntent: action = " + action);
            Logger.info(TAG, "[Location] LocationHandler.writeIntent: location = " + location);
            // This intent is not broadcast here. It only carries the fix into
            // performLocationUpdate, which receives it together with the loaded entries.
            Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.LOCATION_UPDATE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
            intent.setType(context.getString(R.string.intentMimeType));
            intent.putExtra("LOCATION", location);

            final ContentResolver cr = context.getContentResolver();
            String whereClause = "recording = ?";
            // This first pass over the recording entries only collects their task and project ids,
            // which are used to narrow the later queries.
            Cursor c = cr.query(TimeRecorderProvider.Entry.CONTENT_URI, null, whereClause, new String[]{"1"}, null);
            int taskColumnIndex = c.getColumnIndex("task_id");
            int projectColumnIndex = c.getColumnIndex("project_id");
            List<String> recordingTaskList = new ArrayList<>();
            List<String> recordingProjectList = new ArrayList<>();
            while (c.moveToNext()) {
                recordingTaskList.add(c.getString(taskColumnIndex));
                recordingProjectList.add(c.getString(projectColumnIndex));
            }
            c.close();

            // With no recording entries there is nothing to attach a fix to, so updates are
            // switched off and later fixes stop arriving.
            if (recordingTaskList.size() == 0) {
                Logger.info(TAG, "[Location] LocationHandler.writeIntent: keine recordingEntries -> stopLocationListener");
                LocationHelper.getInstance().stopLocationListener(context);
                return;
            }

            final String[] recordingTaskArray = recordingTaskList.toArray(new String[recordingTaskList.size()]);
            // Both lists are filled in the same loop, so they always have the same length and
            // sizing by the task list fits the project array too.
            final String[] recordingProjectArray = recordingProjectList.toArray(new String[recordingTaskList.size()]);

            final Cursor cursorDomains = cr.query(TimeRecorderProvider.Domain.CONTENT_URI,
                    null, null, null, null);
            // The domain query has no filter, because loadProjects needs the domain of every
            // project it builds.
            final HashMap<String, Domain> mapDomain = TimeRecorderProvider.loadDomains(cursorDomains);

            // One placeholder is made per id. For example, three recording entries give "_id IN
            // (?,?,?)" bound to the three project ids. Repeated ids are harmless in IN.
            whereClause = "_id IN (" + TextUtils.join(",", Collections.nCopies(recordingProjectArray.length, "?")) + ")";
            final Cursor cursorProjects = cr.query(TimeRecorderProvider.Project.CONTENT_URI, null,
                    whereClause, recordingProjectArray, null);
            final HashMap<String, Project> mapProject = TimeRecorderProvider.loadProjects(cursorProjects, mapDomain);

            whereClause = "_id IN (" + TextUtils.join(",", Collections.nCopies(recordingTaskArray.length, "?")) + ")";
            final Cursor cursorTasks = cr.query(TimeRecorderProvider.Task.CONTENT_URI, null, whereClause,
                    recordingTaskArray, null);
            final HashMap<String, Task> mapTasks = TimeRecorderProvider.loadTasks(null, cursorTasks, mapProject);

            whereClause = "recording = ?";
            // Entries are queried a second time, now as full Entry objects linked through
            // mapTasks, which chains on to projects and domains. The encryption step later relies
            // on that link to find each domain.
            final Cursor cursorEntries = cr.query(TimeRecorderProvider.Entry.CONTENT_URI, null, whereClause, new String[]{"1"}, null);
            final List<Entry> recordingEntries = TimeRecorderProvider.loadEntries(cursorEntries, mapTasks);

            // The upload below runs only when this returns true. The debug notification is shown
            // either way.
            boolean checkLocationUpdate = TimeRecorderActivity.performLocationUpdate(context, intent, recordingEntries, mapTasks);
            if (Logger.DEBUG) {
                LocationResultHelper.showNotification(context);
            }
            if (checkLocationUpdate) {
                // Notify listeners and the cached timeline about the new locations
                for (Entry entry : recordingEntries) {
                    // This runs before the upload thread starts, so listeners and the timeline get
                    // their values before the encryption step in that thread.
                    refreshDataCaches(context, entry.getEntryID(), entry.getLastChange(), entry.getLocation());
                }

                // Übermitteln des Eintrags an das Backend
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Without a stored sync account the upload is skipped. The local
                            // updates above have already happened by then.
                            SharedPreferences sp = context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
                            String syncAccountName = sp.getString("syncServiceSyncEmailAccount", null);
                            if (syncAccountName == null) {
                                Logger.error(TAG, "[Location] writeIntent() - syncAccountName == null");
                                return;
                            }

                            TransferRecordingLocationsUpdateRequest transferData = new TransferRecordingLocationsUpdateRequest();
                            transferData.setVersion("3.2.42");
                            transferData.setClientUuid(sp.getString("syncServiceClientUuid", null));
                            transferData.setEntriesLocalCopy(recordingEntries);
                            // Encryption must come before the loop below, so the transfer string
                            // is built from encrypted fields. Entries that failed encryption have
                            // already been dropped from the list by then.
                            encryptRecordingEntriesUpload(transferData, TimeRecorderActivity.lookupMapDomainEncryptionPasswords(context));

                            StringBuilder sb = new StringBuilder();
                            for (Entry entry : transferData.getEntriesLocalCopy()) {
                                SyncUtil.getInstance().appendEntryToTransferString(sb, entry);
                            }
                            // The whole serialized batch is compressed into one string, which is
                            // the form the request carries.
                            transferData.setEntries(StringCompressor.compress(sb.toString()));

                            // The request goes to the "uploadRecordingLocations" operation. A
                            // ServerCommunicationException from it is logged and the entries are
                            // not sent again here.
                            SyncUtil.getInstance().requestRestfulBackend(context, transferData, "uploadRecordingLocations", null);
                        } catch (ServerCommunicationException e) {
                            Logger.error(TAG, "[Location] writeIntent() - Fehler beim Upload von Location Update!", e);
                        }
                    }
                });
                thread.start();
            }

        } catch (Exception e) {
            // Any failure in the local steps, including a null cursor from a query, ends up here.
            // Callers never see an exception.
            Logger.error(TAG, "[Location] writeIntent() - Fehler beim Verarbeiten von Location!", e);
        }
    }

    /**
     * Sends one local broadcast for an entry and patches that entry in the in-memory
     * EntryTimeline. Only receivers inside this app get it, through LocalBroadcastManager.
     */
    private static void refreshDataCaches(Context context, String entryId, String lastChange, String locationStatus) {
        // Send intent with updated location
        Intent intent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.location.update.EVENT");
        intent.putExtra("ENTRY_ID", entryId);
        intent.putExtra("LAST_CHANGE", lastChange);
        intent.putExtra("LOCATION", locationStatus);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Update EntryTimeline
        for (Entry entry : EntryTimeline.getRecordingEntries()) {
            // Only timeline entries with the same id are changed, and only their location field;
            // lastChange is only broadcast.
            if (entry.getEntryID().equals(entryId)) {
                entry.setLocation(locationStatus);
            }
        }
    }

    /**
     * Encrypts the non-empty taskdetail and location of each entry with its domain's password, in
     * place. It attaches one password check string per domain that had at least one successful
     * encryption. Entries whose encryption throws are removed from the upload list.
     */
    private static void encryptRecordingEntriesUpload(TransferRecordingLocationsUpdateRequest transferDateReturn, Map<String, String> mapDomainEncryptionPasswords) {
        // Keyed by domain id, so each domain yields one PwdCheckObject. For example, two entries
        // in domain A and one in domain B give two objects.
        Map<String, String> mapDomainCheckStrings = new HashMap<>();
        List<Entry> entriesToRemoveNoDecrypt = new ArrayList<>();
        String pwd;
        String checkString;
        if (transferDateReturn.getEntriesLocalCopy() != null) {
            for (Entry entry : transferDateReturn.getEntriesLocalCopy()) {
                // taskdetail
                if (entry.getTaskdetail() != null && !entry.getTaskdetail().isEmpty()) {
                    // The password comes from the entry's project's domain. A domain missing from
                    // the map gives null, and whatever encrypt then does decides whether the entry
                    // is kept.
                    pwd = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
                    try {
                        entry.setTaskdetail(Encryptor.getInstance().encrypt(pwd, entry.getTaskdetail()).trim());
                        entry.setEncrypted(true);
                        checkString = mapDomainCheckStrings.get(entry.getProject().getDomain().getDomainID());
                        // The first successful entry of a domain records its check string. Later
                        // entries share the same domain object's value, so nothing is overwritten.
                        if (checkString == null) {
                            mapDomainCheckStrings.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
                        }
                    } catch (Exception ex) {
                        // The entry is only marked here. Removing it while the enclosing loop
                        // still iterates the list would break that iteration.
                        entriesToRemoveNoDecrypt.add(entry);
                    }
                }

                // location
                if (entry.getLocation() != null && !entry.getLocation().isEmpty()) {
                    // The location gets the same domain password and bookkeeping as taskdetail. A
                    // failure here marks the entry even if its taskdetail succeeded.
                    pwd = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
                    try {
                        entry.setLocation(Encryptor.getInstance().encrypt(pwd, entry.getLocation()).trim());
                        entry.setEncrypted(true);
                        checkString = mapDomainCheckStrings.get(entry.getProject().getDomain().getDomainID());
                        if (checkString == null) {
                            // The domain check string stays in the request even if this entry is
                            // later removed because its other field failed.
                            mapDomainCheckStrings.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
                        }
                    } catch (Exception ex) {
                        entriesToRemoveNoDecrypt.add(entry);
                    }
                }
            }
        }
        List<PwdCheckObject> pwdCheckObjects = new ArrayList<>();
        for (Map.Entry<String, String> mapDomainCheckString : mapDomainCheckStrings.entrySet()) {
            PwdCheckObject o = new PwdCheckObject();
            o.setDomainId(mapDomainCheckString.getKey());
            o.setPwdCheck(mapDomainCheckString.getValue());
            pwdCheckObjects.add(o);
        }
        // The check objects are set even when empty, for example when no entry had anything to
        // encrypt.
        transferDateReturn.setPwdCheckObjects(pwdCheckObjects);

        // Remove entries that could not be encrypted
        for (Object entry : entriesToRemoveNoDecrypt) {
            if (transferDateReturn.getEntriesLocalCopy() != null) {
                // An entry that failed on both fields is listed twice. The second remove finds no
                // further occurrence and changes nothing.
                transferDateReturn.getEntriesLocalCopy().remove(entry);
            }
        }
    }
}
