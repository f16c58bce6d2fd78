/*
 * Runs one two-way synchronization between the local time-recording database and a remote sync
 * backend. The work happens off the UI thread, and the outcome is then applied on the UI thread.
 * doInBackground reads domains, projects, tasks, entries and pending deletions through the content
 * resolver, checks each loaded domain password against its stored check value, encrypts the upload
 * and sends entries above 5000 as partial uploads. It then posts the main request, pulls further
 * entry pages by partial download, decrypts the answer and passes it to storeIncomingData, which
 * writes it to the database and records in an ElementData what changed. onPostExecute uses that
 * ElementData to rebuild the DataMediator caches and update the record lines and timeline, or
 * shows a hint for the local and server codes it knows. State shared across runs lives in the
 * static syncCycleUuid, the SyncUtil singleton flags, the activity's private preferences and the
 * TimeRecorderProvider count caches.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;
import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.EntryTimeline;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.RecordLine;
import ch.talnofen.tm.androidtimerecorder.RecordLineGroup;
import ch.talnofen.tm.androidtimerecorder.StringUtils;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.crypt.Encryptor;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;

import com.appspot.ggt_test_2.gttSync.model.DeletedObject;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.PwdCheckObject;
import com.appspot.ggt_test_2.gttSync.model.SyncedObject;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferBaseResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialDownloadRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialDownloadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialUploadRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialUploadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs one sync with the backend off the UI thread. The result is one of four kinds, and the
 * caller must tell them apart by type. It may be a TransferBaseResponse carrying a locally set
 * code, a server response returned unchanged, a BackgroundProcessResult, or the caught Exception.
 * All preference changes go through a single editor that is written once, in the finally block.
 * <p>
 * Background task whose helpers read domains, projects, tasks and entries through the activity's
 * content resolver, filtered by sync state.
 * <p>
 * Handles the outcome of a sync on the UI thread. The result is either a TransferBaseResponse with
 * an error code, a BackgroundProcessResult, or anything else. Only the first two change the UI.
 * <p>
 * Encrypts outgoing sync data and decrypts incoming sync data, each with the password of the
 * domain the element belongs to. Both directions change the request or response objects in place.
 * Elements that cannot be processed are taken out of their lists.
 * <p>
 * AsyncTask with no parameters and no AsyncTask progress type. Progress is pushed through the
 * activity's SyncProgressHelper instead, as fixed percentages that rise stage by stage (45, 47, 49
 * … 97), so any new stage has to fit into that rising sequence.
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

    /**
     * Filled by decryptDownload and handed to the caller inside BackgroundProcessResult.
     * <p>
     * Both lists are always appended together, so index i in domainNames belongs to index i in
     * domainIds. Duplicates are checked against the ids only.
     */
    static class DownloadDecryptResult {
        List<String> domainNames = new ArrayList<>();
        List<String> domainIds = new ArrayList<>();

        public List<String> getDomainNames() {
            return domainNames;
        }

        public List<String> getDomainIds() {
            return domainIds;
        }
    }

    /**
     * Names of domains whose password is missing or fails the check. A non-empty list ends the
     * sync before the main request.
     * <p>
     * Names of the domains in which at least one element failed to encrypt. Each name appears
     * once.
     */
    static class UploadEncryptResult {
        List<String> domainNames = new ArrayList<>();

        public List<String> getDomainNames() {
            return domainNames;
        }
    }

    private static final String TAG = "AsyncSynchronizationTask";

    /**
     * Used from both sides of the task. The background thread uses it for the content resolver,
     * preferences, progress helper and sync icon. onPostExecute uses it for hints, record lines
     * and the timeline.
     */
    private TimeRecorderActivity timeRecorderActivity;
    /**
     * Used to fetch the user token at the start of doInBackground, and substituted for "{0}" in
     * the text of the empty-token hint.
     */
    private String syncAccountName;
    /**
     * Only read in onPostExecute, where it is passed to the SyncRetryExecutor handed to
     * SyncUtil.handleTransferResponse.
     */
    private boolean manuallyStarted;
    /**
     * onPostExecute sets this to false for codes "1005" and "10010". That suppresses the synced
     * toast shown after the hintShown block, which would otherwise also appear after the other
     * error hints.
     */
    private boolean showSyncToast;
    /**
     * Static, so it outlives this task instance and carries an open sync cycle into the next run.
     * While it is non-null, the next run skips collecting and uploading local changes and sends
     * only this cycle id. It is set by each partial upload response, overwritten by every sync
     * response, and cleared when the partial download loop ends.
     * <p>
     * Static, so the value is shared by all task instances. It is cleared when the server answers
     * with code "13".
     */
    private static String syncCycleUuid;

    public AsyncSynchronizationTask(final TimeRecorderActivity timeRecorderActivity, final String syncAccountName, final boolean manuallyStarted
            , final boolean showSyncToast) {
        this.timeRecorderActivity = timeRecorderActivity;
        this.syncAccountName = syncAccountName;
        this.manuallyStarted = manuallyStarted;
        this.showSyncToast = showSyncToast;
    }

    /**
     * The result is produced on several paths. With an empty user token it returns a local code
     * before anything else. If any domain fails the password check or any element fails to
     * encrypt, it returns the domain names and no request is sent. Above 50000 collected entries
     * it returns "1004". Otherwise it uploads, sends the main "sync" request and, for "OK" and
     * "11", stores the answer. Each thrown exception becomes the result itself, and the single
     * editor is written in finally only when editorUsed is true.
     */
    @Override
    protected Object doInBackground(final Void... arg0) {
        // Raised before any other work. The finally block of onPostExecute lowers it again, so it
        // stays up exactly as long as this task is running through to its UI step.
        SyncUtil.getInstance().setDeferSyncProcess(true);
        timeRecorderActivity.startSyncIconRotaion();
        // The activity-private preferences hold the sync bookkeeping keys (client uuid, last sync
        // timestamp, full-sync and divergence flags). User settings are read from the default
        // shared preferences instead.
        final SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

        Logger.error(TAG, "Background-Sync: Account = " + syncAccountName);
        final String uToken = SyncUtil.getInstance().getuToken(timeRecorderActivity, syncAccountName);

        // These early returns happen before the editor is created and before the first progress
        // value is set. They reach onPostExecute as a bare TransferBaseResponse: "10010" is only
        // logged there, while "1005" shows a hint with a report button.
        if (uToken == null || uToken.isEmpty()) {
            if (PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("sync_account_work_profile_workaround", false)) {
                final TransferBaseResponse transferOut = new TransferBaseResponse();
                transferOut.setCode("10010");
                return transferOut;
            } else {
                final TransferBaseResponse transferOut = new TransferBaseResponse();
                transferOut.setCode("1005");
                return transferOut;
            }
        }

        // May be null. The log masks it as "***" when present, and it is forwarded unchanged to
        // the main request and to every partial download request.
        final String pToken = SyncUtil.getInstance().getPurchaseToken();

        Logger.debug(TAG, "Background-Sync: pToken = " + (pToken != null ? "***" : null));
        Logger.debug(TAG, "Background-Sync: payload = " + SyncUtil.getInstance().getPayload());
        Logger.debug(TAG, "Background-Sync: orderId = " + SyncUtil.getInstance().getPayload());

        // Gates the single write in finally. Any new editor.put must be preceded or followed by
        // setting this to true on the same path, or the change is silently dropped.
        boolean editorUsed = false;
        final SharedPreferences.Editor editor = preferences.edit();
        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(1f);
        try {
            final TransferSyncRequest transferSyncRequest = new TransferSyncRequest();
            // The same literal is set again on the partial download request inside the download
            // loop, so both places have to change together.
            transferSyncRequest.setVersion("3.2.42");
            transferSyncRequest.setuToken(uToken);
            transferSyncRequest.setpToken(pToken);
            transferSyncRequest.setProductId(TimeRecorderActivity.SKU_PAID);
            // Generated once and persisted through the editor. It is then reused by the main
            // request, each partial upload (copied from the main request) and each partial
            // download, so the server sees one client identity for the whole run.
            String clientUuid = preferences.getString("syncServiceClientUuid", null);
            if (clientUuid == null) {
                clientUuid = UUID.randomUUID().toString();
                editor.putString("syncServiceClientUuid", clientUuid);
                editorUsed = true;
            }
            transferSyncRequest.setClientUuid(clientUuid);

            // Stored as epoch milliseconds in a string, defaulting to "0". A full sync also forces
            // "0", so the database-format date below becomes the epoch and no change is filtered
            // out. A value that is not a number makes Long.parseLong throw, and the run ends in
            // the catch block.
            String lastSyncTS = preferences.getString("syncServicelastSyncTs", "0");

            // Defaults to true, so a run with no stored flag does a full sync. Both flags are
            // rewritten near the end of the "OK" branch and by codes "11" and "12".
            final boolean syncFullSyncRequired = preferences.getBoolean("syncServiceFullSyncRequired", true);
            final boolean syncDiffDetectedAtLastSync = preferences.getBoolean("syncServiceDiffDetectedAtLastSync", false);
            if (syncFullSyncRequired) {
                lastSyncTS = "0";
            }
            final String databaseLastSyncTS = DateUtil.getDatabaseFormatDateString(new Date(Long.parseLong(lastSyncTS)));

            // Only collects counters for logUpload; it does not influence the request.
            final SyncInfoUpload syncInfoUpload = new SyncInfoUpload(databaseLastSyncTS);

            // Domains in any other sync state are neither password-checked nor uploaded, and they
            // do not count toward the total domain count sent below.
            final HashMap<String, Domain> domains = getDomainsFromDatabase(SyncState.NORMAL, SyncState.SYNCED);
            final Collection<Domain> domainValues = domains.values();

            // The count of all loaded domains, not of the domains actually sent. In incremental
            // mode fewer domains may be sent than counted here.
            transferSyncRequest.setTotalDomainsCount(String.valueOf(domains.size()));

            // Maps domain id to password. A domain without an entry is treated as failed in the
            // check below.
            Map<String, String> mapDomainEncryptionPasswords = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);

            UploadEncryptResult uploadEncryptResult = new UploadEncryptResult();

            // Collect the names of domains whose password is missing or does not match the stored check value
            for (Domain domain : domains.values()) {
                // The stored pwdCheck must decrypt with the domain password to exactly the domain
                // name. For a domain named "Work", a password is accepted only if decrypting
                // pwdCheck yields "Work". A different string or a decryption exception puts the
                // name on the list.
                String password = mapDomainEncryptionPasswords.get(domain.getDomainID());
                if (password == null) {
                    uploadEncryptResult.getDomainNames().add(domain.getName());
                } else {
                    try {
                        String decryptedName = Encryptor.getInstance().decrypt(password, domain.getPwdCheck());
                        if (!decryptedName.equals(domain.getName())) {
                            uploadEncryptResult.getDomainNames().add(domain.getName());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Background-Sync: Fehler beim Entschlüsseln von PwdCheck von Domain "
                                + domain.getName() + " (DomainId = " + domain.getDomainID() + ")");
                        uploadEncryptResult.getDomainNames().add(domain.getName());
                    }
                }
            }
            // A single failed domain blocks the whole upload and download. The else branch at the
            // bottom returns the names, and onPostExecute then switches automatic sync off and
            // lists them in a hint.
            if (uploadEncryptResult.getDomainNames().isEmpty()) {
                timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(2f, syncFullSyncRequired);

                // A non-null value continues a cycle left open by an earlier run. In that case the
                // whole collection block is skipped, so this request carries no domains, projects,
                // tasks, entries or deletions of its own.
                transferSyncRequest.setSyncCycleUuid(syncCycleUuid);
                if (syncCycleUuid == null) {

                    final ArrayList<com.appspot.ggt_test_2.gttSync.model.Domain> transferDomains =
                            new ArrayList<com.appspot.ggt_test_2.gttSync.model.Domain>();
                    for (Domain domain : domainValues) {
                        // In incremental mode only NORMAL domains (changed locally since the last
                        // sync) are sent. A full sync also resends SYNCED ones.
                        if (syncFullSyncRequired || (domain.getSyncState() == SyncState.NORMAL)) {
                            transferDomains.add(SyncUtil.getInstance().getTransferDomain(domain));
                        }
                    }

                    // The domain map is passed so that each loaded project can be linked to its
                    // domain object, which the parent-state check below reads.
                    final HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> projects =
                            getProjectsFromDatabase(domains, SyncState.NORMAL, SyncState.SYNCED);
                    final Collection<ch.talnofen.tm.androidtimerecorder.model.Project> ProjectValues = projects.values();
                    final ArrayList<Project> transferProjects = new ArrayList<Project>();

                    for (ch.talnofen.tm.androidtimerecorder.model.Project project : ProjectValues) {
                        if (syncFullSyncRequired || (project.getSyncState() == SyncState.NORMAL)) {
                            // Besides the project's own state, its parent domain must be NORMAL or
                            // SYNCED, so projects under a domain in any other state stay local.
                            if (project.getDomain().getSyncState() == SyncState.NORMAL
                                    || project.getDomain().getSyncState() == SyncState.SYNCED) {
                                transferProjects.add(SyncUtil.getInstance().getTransferProject(timeRecorderActivity, project));
                            }
                        }
                    }

                    timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(3f);

                    final HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> tasks =
                            getTasksFromDatabase(projects, SyncState.NORMAL, SyncState.SYNCED);
                    final Collection<ch.talnofen.tm.androidtimerecorder.model.Task> TaskValues = tasks.values();
                    final ArrayList<com.appspot.ggt_test_2.gttSync.model.Task> transferTasks = new ArrayList<Task>();

                    for (ch.talnofen.tm.androidtimerecorder.model.Task task : TaskValues) {
                        if (syncFullSyncRequired || (task.getSyncState() == SyncState.NORMAL)) {
                            // A task is sent only when the task qualifies by state and both its
                            // project and that project's domain are NORMAL or SYNCED.
                            if (task.getProject().getSyncState() == SyncState.NORMAL
                                    || task.getProject().getSyncState() == SyncState.SYNCED) {
                                if (task.getProject().getDomain().getSyncState() == SyncState.NORMAL
                                        || task.getProject().getDomain().getSyncState() == SyncState.SYNCED) {
                                    transferTasks.add(SyncUtil.getInstance().getTransferTask(task));
                                }
                            }
                        }
                    }

                    timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(4f);

                    final long totalEntriesCountStart = System.nanoTime();
                    // The state filter for entries already matches the upload rule: a full sync
                    // takes NORMAL and SYNCED, an incremental one only NORMAL. Unlike projects and
                    // tasks, no second filter is applied, and every loaded entry is uploaded.
                    SyncState[] syncStates;
                    if (syncFullSyncRequired) {
                        syncStates = new SyncState[]{SyncState.NORMAL, SyncState.SYNCED};
                    } else {
                        syncStates = new SyncState[]{SyncState.NORMAL};
                    }

                    final Map<String, Entry> entries = getEntriesFromDatabase(tasks, syncStates);

                    final int totalEntriesCount = entries.size();
                    Logger.info(TAG, "Background-Sync: totalEntriesCount = " + totalEntriesCount);

                    // The limit counts the entries selected for upload, so in incremental mode
                    // only the changed ones. Above it the run returns "1004". onPostExecute
                    // formats the same literal 50000 into its hint, so both numbers must be
                    // changed together.
                    if (totalEntriesCount <= 50000) {
                        final long totalEntriesCountEnd = System.nanoTime();
                        final double totalEntriesCountDuration = (double) (totalEntriesCountEnd - totalEntriesCountStart) / 1000000.0;
                        Logger.info(TAG, "Background-Sync: getEntriesFromDatabase t " + totalEntriesCountDuration + " ms");
                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(5f);

                        // All locally recorded deletions are sent, whatever the full-sync flag
                        // says.
                        final List<ch.talnofen.tm.androidtimerecorder.model.DeletedObject> systemDeletedObjects =
                                timeRecorderActivity.getDeletedObjects();

                        final ArrayList<com.appspot.ggt_test_2.gttSync.model.DeletedObject> deletedObjects =
                                new ArrayList<DeletedObject>();
                        for (ch.talnofen.tm.androidtimerecorder.model.DeletedObject systemDeletedObject : systemDeletedObjects) {
                            deletedObjects.add(SyncUtil.getInstance().getTransferDeletedObjects(systemDeletedObject));
                        }

                        syncInfoUpload.setCountDomainsUpdatedOrCreated(transferDomains.size());
                        syncInfoUpload.setCountProjectsUpdatedOrCreated(transferProjects.size());
                        syncInfoUpload.setCountTasksUpdatedOrCreated(transferTasks.size());
                        syncInfoUpload.setCountEntriesUpdatedOrCreated(entries.size());
                        int countDomainsDeleted = 0;
                        int countProjectsDeleted = 0;
                        int countTasksDeleted = 0;
                        int countEntriesDeleted = 0;
                        // Deleted object types: 7 = domain, 1 = project, 2 = task, 3 = entry
                        for (com.appspot.ggt_test_2.gttSync.model.DeletedObject deletedObject : deletedObjects) {
                            // Each branch parses the type string again. A type that is not a
                            // number throws NumberFormatException, and the run ends in the catch
                            // block. Types other than the four listed are sent but not counted.
                            if (Integer.parseInt(deletedObject.getType()) == 7) {
                                countDomainsDeleted++;
                            } else if (Integer.parseInt(deletedObject.getType()) == 1) {
                                countProjectsDeleted++;
                            } else if (Integer.parseInt(deletedObject.getType()) == 2) {
                                countTasksDeleted++;
                            } else if (Integer.parseInt(deletedObject.getType()) == 3) {
                                countEntriesDeleted++;
                            }
                        }
                        syncInfoUpload.setCountDomainsDeleted(countDomainsDeleted);
                        syncInfoUpload.setCountProjectsDeleted(countProjectsDeleted);
                        syncInfoUpload.setCountTasksDeleted(countTasksDeleted);
                        syncInfoUpload.setCountEntriesDeleted(countEntriesDeleted);

                        transferSyncRequest.setDomains(transferDomains);
                        transferSyncRequest.setProjects(transferProjects);
                        transferSyncRequest.setTasks(transferTasks);
                        // Holds the Entry objects loaded above, not copies. encryptUpload replaces
                        // their detail and location with encrypted text in place.
                        transferSyncRequest.setEntriesLocalCopy(new ArrayList<Entry>(entries.values()));
                        transferSyncRequest.setDeletedObjects(deletedObjects);

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(6f);
                        // A non-empty result ends the run here, before any network call, so no
                        // sync cycle is opened. The client uuid put earlier is still saved in
                        // finally.
                        UploadEncryptResult uploadEncryptResult2 = encryptUpload(transferSyncRequest, mapDomainEncryptionPasswords);
                        if (uploadEncryptResult2.getDomainNames().size() > 0) {
                            return new BackgroundProcessResult(null, uploadEncryptResult2, null, null);
                        }

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(7f);

                        // The totals string is only attached when nothing at all is uploaded. It
                        // carries one "domainID:projects:tasks:entries;" group per domain,
                        // computed by lookupTotalElementsCount.
                        if (transferDomains.isEmpty()
                                && transferProjects.isEmpty()
                                && transferTasks.isEmpty()
                                && transferSyncRequest.getEntriesLocalCopy().isEmpty()
                                && deletedObjects.isEmpty()) {
                            // syncFullSyncRequired becomes the noEntries parameter. When it is
                            // false, the entries map holds only NORMAL entries, so
                            // lookupTotalElementsCount reloads NORMAL and SYNCED ones to count
                            // them.
                            transferSyncRequest.setTotalElementsCount(lookupTotalElementsCount(syncFullSyncRequired, domainValues, ProjectValues,
                                    tasks, TaskValues, entries));
                        }
                    } else {
                        final TransferBaseResponse transferOut = new TransferBaseResponse();
                        transferOut.setCode("1004");
                        return transferOut;
                    }
                }
                // These two fields are set on every path that gets this far, including a run that
                // only continues an open cycle.
                transferSyncRequest.setDiffDetectedAtLastSync(syncDiffDetectedAtLastSync);
                transferSyncRequest.setLastSyncTS(lastSyncTS);

                // When collection was skipped for an open cycle, all counters logged here are
                // zero.
                logUpload(syncInfoUpload);

                if (Logger.DEBUG) {
                    Logger.debug(TAG, "doInBackground(): Ausgehender Transfer - transferSyncRequest = " + transferSyncRequest);
                }

                long createEntriesStringStart = System.nanoTime();
                // The entries list is only set inside the collection block above. When that block
                // was skipped for an open cycle, this step does nothing.
                if (transferSyncRequest.getEntriesLocalCopy() != null) {
                    // Entries are uploaded in chunks of 5000; larger uploads are sent as partial uploads
                    final float totalEntriesCountPartialSyncCounterStart = transferSyncRequest.getEntriesLocalCopy().size();
                    // Chunked uploads announce their number of progress steps in advance. With
                    // 12000 entries, 12000 / 5000 + 1 = 3.4 is passed together with 10.0, and each
                    // successful partial upload then increments the progress once.
                    if (totalEntriesCountPartialSyncCounterStart > 5000) {
                        timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(
                                (totalEntriesCountPartialSyncCounterStart / 5000f) + 1f, 10.0f);
                    }

                    // When this setting is off, entries still recording are left out of the
                    // transfer string. They still count toward the index, so chunk boundaries stay
                    // at multiples of 5000.
                    final boolean uploadOfRecordingEntries = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity)
                            .getBoolean("sync_recording_entries", true);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < transferSyncRequest.getEntriesLocalCopy().size(); i++) {
                        Entry entry = transferSyncRequest.getEntriesLocalCopy().get(i);

                        if (!entry.isRecording() || uploadOfRecordingEntries) {
                            SyncUtil.getInstance().appendEntryToTransferString(builder, entry);
                        }

                            // A chunk is flushed at every positive multiple of 5000 and at the
                            // last index. With 12000 entries, flushes happen at i = 5000 (entries
                            // 0..5000, 5001 entries), i = 10000 (5000 entries) and i = 11999 (1999
                            // entries). A recording entry skipped by the check above still flushes
                            // whatever has been collected at such an index.
                            if (builder.length() > 0 && ((i > 0 && i % 5000 == 0) || (i == transferSyncRequest.getEntriesLocalCopy().size() - 1))) {
                                // The whole chunk is compressed into the main request's entries
                                // field. With 5000 or fewer entries the only flush happens at the
                                // last index, because i % 5000 == 0 never holds for 0 < i < 5000,
                                // and the string stays in the main request. If the last chunk is
                                // empty (only skipped recording entries), no flush happens and
                                // nothing is set.
                                transferSyncRequest.setEntries(StringCompressor.compress(builder.toString()));

                                // Above 5000 entries every chunk, the last one included, travels
                                // as a "syncPU" partial upload. The main request's entries field
                                // is cleared right after, so the final "sync" request carries only
                                // the cycle id.
                                if (transferSyncRequest.getEntriesLocalCopy().size() > 5000) {
                                    TransferSyncParcialUploadRequest transferPartSyncRequest = new TransferSyncParcialUploadRequest();
                                    // On the first chunk the static id is still null, because
                                    // collection only runs when it is null. The server's answer
                                    // supplies the id that later chunks and the main request send.
                                    transferPartSyncRequest.setSyncCycleUuid(syncCycleUuid);
                                    transferPartSyncRequest.setuToken(transferSyncRequest.getuToken());
                                    transferPartSyncRequest.setpToken(transferSyncRequest.getpToken());
                                    transferPartSyncRequest.setProductId(TimeRecorderActivity.SKU_PAID);
                                    transferPartSyncRequest.setClientUuid(transferSyncRequest.getClientUuid());
                                    transferPartSyncRequest.setVersion(transferSyncRequest.getVersion());
                                    transferPartSyncRequest.setEntries(transferSyncRequest.getEntries());
                                    transferSyncRequest.setEntries(null);

                                    final TransferSyncParcialUploadResponse transferPartSyncResponse = (TransferSyncParcialUploadResponse) SyncUtil
                                            .getInstance()
                                            .requestRestfulBackend(timeRecorderActivity, transferPartSyncRequest,
                                                    "syncPU", TransferSyncParcialUploadResponse.class);

                                    if ("OK".equals(transferPartSyncResponse.getCode())) {
                                        // Stores the id in the static field as well as the main
                                        // request. A later failure therefore leaves an open cycle
                                        // that the next run continues without collecting again.
                                        transferSyncRequest.setSyncCycleUuid(syncCycleUuid = transferPartSyncResponse.getSyncCycleUuid());

                                        timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
                                    } else {
                                        // Any code other than "OK" aborts the run with "1003".
                                        // onPostExecute has no branch of its own for it, so it
                                        // reaches SyncUtil.handleTransferResponse and otherwise
                                        // leaves at the BackgroundProcessResult check.
                                        final TransferBaseResponse transferOut = new TransferBaseResponse();
                                        transferOut.setCode("1003");
                                        return transferOut;
                                    }
                                }
                                final long createEntriesStringEnd = System.nanoTime();
                                final double createEntriesStringDuration = (double) (createEntriesStringEnd - createEntriesStringStart) / 1000000.0;
                                Logger.info(TAG, "doInBackground(): create entries string: t = " + createEntriesStringDuration + " ms");

                                // The timer and builder restart for each chunk, so every log line
                                // covers one chunk, not the running total.
                                createEntriesStringStart = System.nanoTime();
                                builder = new StringBuilder();
                            }
                    }
                }

                transferSyncRequest.setEntriesLocalCopy(null); // RAM freigeben

                // The stages before the request advance from 1 to 17. The response handling below
                // continues at 30, 40 and 43, so a new stage must fit between these fixed values.
                timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(17f);

                final long requestStart = System.nanoTime();
                // The result may be null. That case is only logged and ends in a
                // BackgroundProcessResult with a null response.
                final TransferSyncResponse transferIn = (TransferSyncResponse) SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity,
                        transferSyncRequest, "sync", TransferSyncResponse.class);

                final long requestEnd = System.nanoTime();
                final double requestDuration = (double) (requestEnd - requestStart) / 1000000.0;
                Logger.info(TAG, "doInBackground(): requestRestfulBackend: t = " + requestDuration + " ms");

                if (Logger.DEBUG && transferIn != null) {
                    Logger.debug(TAG, "doInBackground(): Eingehender Transfer - LastSyncTS: " + transferIn.getLastSyncTS()
                            + ", Domains: " + (transferIn.getDomains() != null ? transferIn.getDomains().size() : null)
                            + ", Projects: " + (transferIn.getProjects() != null ? transferIn.getProjects().size() : null)
                            + ", Tasks: " + (transferIn.getTasks() != null ? transferIn.getTasks().size() : null)
                            + ", Entries: " + (transferIn.getEntriesLocalCopy() != null ? transferIn.getEntriesLocalCopy().size() : null)
                            + ", DeletedObjects: " + (transferIn.getDeletedObjects() != null ? transferIn.getDeletedObjects().size() : null)
                            + ", SyncedObjects: " + (transferIn.getSyncedObjectsLocalCopy() != null ? transferIn.getSyncedObjectsLocalCopy().size() : null)
                            + ", syncCycleUuid: " + (transferIn.getSyncCycleUuid() != null ? transferIn.getSyncCycleUuid() : null)
                    );
                }

                if (Logger.DEBUG) {
                    Logger.debug(TAG, "doInBackground(): Eingehender Transfer - transferSyncResponse = " + transferIn);
                }

                timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(30f);

                if (transferIn != null) {
                    Logger.warning(TAG, "doInBackground(): transferSyncResponse.getCode() = " + transferIn.getCode());

                    // Overwritten from every non-null response, whatever its code. The server
                    // thereby decides whether the next run continues a cycle; a null here makes
                    // the next run collect local changes again.
                    syncCycleUuid = transferIn.getSyncCycleUuid();
                    if ("OK".equals(transferIn.getCode())) {
                        // An absent expiry timestamp is passed on as an empty string, not as null.
                        String expTS = transferIn.getExpTS() != null ? transferIn.getExpTS() : "";
                        SyncUtil.getInstance().setSubscriptionExpirationDate(expTS);
                        // The web subscription fields are only touched when the server sends the
                        // autorenew value. Otherwise the values kept in SyncUtil from earlier runs
                        // stay as they were.
                        if (transferIn.getSubscriptionWebAutorenew() != null) {
                            SyncUtil.getInstance().setSubscriptionWebAutorenew(Boolean.parseBoolean(transferIn.getSubscriptionWebAutorenew()));
                            SyncUtil.getInstance().setWebSubscriptionAvailable(true);

                            if (SyncUtil.getInstance().isSubscriptionWebAutorenew()) {
                                SyncUtil.getInstance().setSubscriptionWebState(SyncUtil.SubscriptionWebState.ACTIVE);
                            } else {
                                SyncUtil.getInstance().setSubscriptionWebState(SyncUtil.SubscriptionWebState.CANCELLED);
                            }
                        }

                        // A missing total falls back to the string "0f", which Float.parseFloat
                        // accepts as 0. The maximum has no fallback: a null or non-numeric value
                        // throws, and the run ends in the catch block.
                        final float iTotalEntriesCount = Float.parseFloat(transferIn.getTotalEntriesCount() == null ? "0f" :
                                transferIn.getTotalEntriesCount());
                        final int iSyncMaxEntryDownload = Integer.parseInt(transferIn.getMaxEntryDownload());
                        boolean first = false;
                        // Paging only starts when the server total exceeds the per-request
                        // maximum. With a total of 12000 and a maximum of 5000, 2.4 is passed as
                        // the step count, and the loop then runs until a page comes back empty or
                        // not "OK".
                        if (iTotalEntriesCount > iSyncMaxEntryDownload) {
                            timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(iTotalEntriesCount / iSyncMaxEntryDownload, 10.0f);
                            first = true;
                        }

                        // Fetch the remaining entries by partial download
                        while (first) {
                            timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();

                            TransferSyncParcialDownloadRequest transferPartSyncRequest = new TransferSyncParcialDownloadRequest();
                            // Every page request sends the cycle id from the main response, which
                            // may already have been replaced by an earlier page's end condition
                            // only when the loop is about to stop.
                            transferPartSyncRequest.setClientUuid(clientUuid);
                            transferPartSyncRequest.setSyncCycleUuid(syncCycleUuid);
                            transferPartSyncRequest.setpToken(pToken);
                            transferPartSyncRequest.setProductId(TimeRecorderActivity.SKU_PAID);
                            transferPartSyncRequest.setuToken(uToken);
                            transferPartSyncRequest.setVersion("3.2.42");

                            TransferSyncParcialDownloadResponse transferPartSyncResponse = (TransferSyncParcialDownloadResponse) SyncUtil.getInstance()
                                    .requestRestfulBackend(timeRecorderActivity, transferPartSyncRequest, "syncPD",
                                            TransferSyncParcialDownloadResponse.class);

                            // Each "OK" page is appended to the main response's entry list.
                            // decryptDownload and storeIncomingData then handle all pages as one
                            // list.
                            if ("OK".equals(transferPartSyncResponse.getCode())) {
                                List<GttSyncEntry> entries = transferPartSyncResponse.getEntriesLocalCopy();
                                if (entries != null && !entries.isEmpty()) {
                                    List<GttSyncEntry> entriesLocalCopy = transferIn.getEntriesLocalCopy();
                                    entriesLocalCopy.addAll(entries);
                                } else {
                                    // An empty page or a failed page both end paging and clear the
                                    // static id. The next run then collects again, and pages
                                    // fetched so far are still stored below.
                                    first = false;
                                    syncCycleUuid = null;
                                }
                            } else {
                                first = false;
                                syncCycleUuid = null;
                            }
                        }

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(40f);
                        // Must run before storeIncomingData. It decrypts the response in place and
                        // removes elements that could not be decrypted, so they are never written
                        // to the database.
                        final DownloadDecryptResult downloadDecryptResult = decryptDownload(transferIn);
                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(43f);

                        boolean dataDivergenceDetected = false;
                        // The mere presence of a count difference from the server counts as
                        // divergence. The element count caches are reset and the flag is stored,
                        // which the next run sends back as diffDetectedAtLastSync.
                        if (transferIn.getEntryCountDiff() != null) {
                            TimeRecorderProvider.resetElementCountCaches();
                            dataDivergenceDetected = true;
                        }
                        editor.putBoolean("syncServiceDiffDetectedAtLastSync", dataDivergenceDetected);
                        editorUsed = true;

                        // Divergence with no server entries to download is handled by a retry
                        // counter kept in SyncUtil. With counter values 0, 1 and 2 the next run is
                        // forced to be a full sync and the counter rises. At 3 or more the run
                        // returns "1002" before storing any data and before saving the new
                        // lastSyncTs, but the divergence flag put above is still saved in finally.
                        if (iTotalEntriesCount == 0 && dataDivergenceDetected) {
                            if (SyncUtil.getInstance().getEntryCountDiffCounter() >= 3) {
                                final TransferBaseResponse transferOut = new TransferBaseResponse();
                                transferOut.setCode("1002");
                                return transferOut;
                            } else {
                                Logger.warning(TAG, "doInBackground(): Daten-Abweichung (dataDivergenceDetected = true)"
                                        + " - SYNC_SERVICE_FULL_SYNC_REQUIRED wird auf true gesetzt!");
                                editor.putBoolean("syncServiceFullSyncRequired", true);
                                //Sondermassnahme: debug Mode wird automatisch aktiviert (kein UI)
                                Logger.DEBUG = true;
                                SyncUtil.getInstance().incrementEntryCountDiffCounter();
                            }
                        } else {
                            // Any other outcome resets the counter and ends full-sync mode, so the
                            // next run is incremental again.
                            SyncUtil.getInstance().resetEntryCountDiffCounter();
                            editor.putBoolean("syncServiceFullSyncRequired", false);
                        }

                        // Saved only when the server sends a timestamp. Otherwise the next run
                        // reuses the previous one.
                        if (transferIn.getLastSyncTS() != null) {
                            editor.putString("syncServicelastSyncTs", transferIn.getLastSyncTS());
                        }

                        // Daten speichern:

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(44f);

                        final long storeIncomingDataStart1 = System.nanoTime();
                        // The request is passed along so that storeIncomingData can tell
                        // server-reported deletions that this app uploaded from those it did not.
                        final ElementData elementData = storeIncomingData(transferSyncRequest, transferIn);

                        final long storeIncomingDataEnd1 = System.nanoTime();
                        final double storeIncomingDataDuration1 = (double) (storeIncomingDataEnd1 - storeIncomingDataStart1) / 1000000.0;
                        Logger.info(TAG, "doInBackground(): storeIncomingData() - TOTAL t = "
                                + storeIncomingDataDuration1 + " ms");

                        // The empty UploadEncryptResult matters: onPostExecute refreshes the views
                        // only when its name list is empty.
                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), downloadDecryptResult, elementData);
                    } else if ("11".equals(transferIn.getCode())) {

                        // On "11" the data is stored as received, without the decryptDownload
                        // step, and a full sync is forced. onPostExecute then schedules another
                        // sync immediately.
                        final ElementData elementData = storeIncomingData(transferSyncRequest, transferIn);

                        editor.putBoolean("syncServiceFullSyncRequired", true);
                        editorUsed = true;

                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, elementData);
                    } else if ("12".equals(transferIn.getCode())) {
                        Logger.warning(TAG, "doInBackground(): transferIn.getCode() = Constants.RESULT_CODE_SYNC_SERVICE__SYNC_TS_RESET" +
                                " - SYNC_SERVICE_FULL_SYNC_REQUIRED wird auf true gesetzt!");
                        // On "12" nothing is stored. Only full-sync mode is set, and onPostExecute
                        // schedules another sync right away.
                        editor.putBoolean("syncServiceFullSyncRequired", true);
                        editorUsed = true;

                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, null);
                    } else if ("55".equals(transferIn.getCode())) {
                        // These seven codes are returned as the raw response, not wrapped.
                        // onPostExecute can only act on them through
                        // SyncUtil.handleTransferResponse.
                        return transferIn;
                    } else if ("54".equals(transferIn.getCode())) {
                        return transferIn;
                    } else if ("4".equals(transferIn.getCode())) {
                        return transferIn;
                    } else if ("7".equals(transferIn.getCode())) {
                        return transferIn;
                    } else if ("51".equals(transferIn.getCode())) {
                        return transferIn;
                    } else if ("52".equals(transferIn.getCode())) {
                        return transferIn;
                    } else if ("0".equals(transferIn.getCode())) {
                        return transferIn;
                    } else {
                        Logger.warning(TAG, "doInBackground(): transferIn.getCode() = " + transferIn.getCode());
                    }
                } else {
                    Logger.warning(TAG, "doInBackground(): transferIn = null");
                }

                // Reached for a null response and for any code not listed above. Codes "13" and
                // "14", which onPostExecute checks, arrive here wrapped with no element data.
                return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, null);
            } else {
                return new BackgroundProcessResult(null, uploadEncryptResult, null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Der Service-Aufruf ist fehlgeschlagen!", e);
            // The exception object itself becomes the result, and the caller tells it apart by
            // type. The finally below still saves whatever the editor holds.
            return e;
        } finally {
            if (editorUsed) {
                SharedPreferencesUtil.applyOrCommit(editor);
            }
        }
    }


    /**
     * Builds the per-domain totals string. Each of the three static count maps in
     * TimeRecorderProvider is filled only while it is null or empty; otherwise its stored counts
     * are reused as they are. The maps are keyed by Domain objects, so lookups depend on
     * Domain.equals and hashCode. Each count is found by scanning all elements once per domain, so
     * the cost grows with domains times entries.
     */
    private String lookupTotalElementsCount(boolean noEntries, Collection<Domain> domains, Collection<ch.talnofen.tm.androidtimerecorder.model.Project> projects, HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks, Collection<ch.talnofen.tm.androidtimerecorder.model.Task> tasks, Map<String, Entry> entries) {

        // When noEntries is false, the passed map holds only NORMAL entries, so all NORMAL and
        // SYNCED entries are reloaded for the count. When it is true, the passed map already holds
        // both states.
        if (TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.isEmpty()) {
            if (!noEntries) {
                entries = getEntriesFromDatabase(databaseTasks, SyncState.NORMAL, SyncState.SYNCED);
            }

            TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                // Always null here, since the map was just created and the domains come from a map
                // keyed by id, so each domain appears once.
                int[] count = TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.put(domain, count);
                }

                for (Entry entry : entries.values()) {
                    if (entry.getProject().getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        if (TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.isEmpty()) {
            TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                int[] count = TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.put(domain, count);
                }

                for (ch.talnofen.tm.androidtimerecorder.model.Task task : tasks) {
                    if (task.getProject().getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        if (TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.isEmpty()) {
            TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                int[] count = TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.put(domain, count);
                }

                for (ch.talnofen.tm.androidtimerecorder.model.Project project : projects) {
                    if (project.getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        // Format per domain: "domainID:projects:tasks:entries;"
        StringBuilder message = new StringBuilder();
        // The entries map decides which domains appear, and the same Domain key is looked up in
        // the task and project maps. With two domains the result could read
        // "d1:3:10:250;d2:1:2:0;", in HashMap order, not sorted.
        for (Domain domain : TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.keySet()) {
            int[] entriesCount = TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.get(domain);
            int[] tasksCounts = TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.get(domain);
            int[] projectCounts = TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.get(domain);
            Logger.info("AsyncSynchronizationTask", "Background-Sync: Total Entries for Domain " + domain.getName() + " (" + domain.getDomainID() + "): Projects = " + projectCounts[0] + ", Tasks: " + tasksCounts[0] + ", Entries: " + entriesCount[0]);

            message.append(domain.getDomainID()).append(":").append(projectCounts[0]).append(":").append(tasksCounts[0]).append(":").append(entriesCount[0]).append(";");
        }

        return message.toString();
    }

    /**
     * Turns the given states into a parameterized selection. NORMAL and SYNCED become "sync_state
     * = ? OR sync_state = ?" with their codes as string arguments. No states (or null) queries the
     * whole table. Passing the cursor to TimeRecorderProvider.loadDomains yields a map keyed by
     * domain id.
     */
    private HashMap<String, Domain> getDomainsFromDatabase(SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadDomains(queryCursor);
    }

    /**
     * Same selection scheme as getDomainsFromDatabase. The domain map is handed to loadProjects so
     * that each project can be linked to its domain object, so it must be loaded before this is
     * called.
     */
    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsFromDatabase(HashMap<String, Domain> databaseDomains, SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadProjects(queryCursor, databaseDomains);
    }

    /**
     * Same selection scheme again. The project map lets loadTasks attach each task to its project,
     * so projects (and through them domains) must be loaded first.
     */
    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> getTasksFromDatabase(HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> databaseProjects, SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadTasks(null, queryCursor, databaseProjects);
    }

    /**
     * Loads entries with the same selection scheme and re-keys the list by entry id. A duplicate
     * id keeps the last row read, and the load time is logged.
     */
    private Map<String, Entry> getEntriesFromDatabase(HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks, SyncState... syncStates) {
        long nanoTimeStart = System.nanoTime();
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null);
        }
        List<Entry> entryList = TimeRecorderProvider.loadEntries(queryCursor, databaseTasks);
        double nanoTime = System.nanoTime() - nanoTimeStart;
        Logger.info("AsyncSynchronizationTask", "getEntriesFromDatabase - T = " + ((nanoTime / 1000000.0)) + " ms");
        Map<String, Entry> databaseEntries = new HashMap<>();
        for (Entry entry : entryList) {
            databaseEntries.put(entry.getEntryID(), entry);
        }
        return databaseEntries;
    }

    /**
     * Single-row variant used by searchEntry when only one entry is wanted. It queries by "_id"
     * and returns a map that normally holds zero or one entry.
     */
    private Map<String, Entry> getEntryFromDatabase(String id, HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks) {
        long nanoTimeStart = System.nanoTime();
        Cursor queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, "_id = ?", new String[] { id }, null);
        List<Entry> entryList = TimeRecorderProvider.loadEntries(queryCursor, databaseTasks);
        double nanoTime = System.nanoTime() - nanoTimeStart;
        Logger.info("AsyncSynchronizationTask", "getEntryFromDatabase - T = " + ((nanoTime / 1000000.0)) + " ms");
        Map<String, Entry> databaseEntries = new HashMap<>();
        for (Entry entry : entryList) {
            databaseEntries.put(entry.getEntryID(), entry);
        }
        return databaseEntries;
    }

    /**
     * Runs on the UI thread with whatever doInBackground returned. SyncUtil.handleTransferResponse
     * gets the first look. Then the local codes are matched, then the codes inside a
     * BackgroundProcessResult, then the ElementData is applied to caches and views. An early
     * return skips the toast and the final timing log, but the finally block always lowers the
     * defer flag, stops the icon and sets progress to 100.
     */
    @Override
    protected void onPostExecute(Object result) {
        long onPostExecuteStartTime = System.nanoTime();
        try {
            // leaving this block skips the synced toast but still logs the total time
            finished:
            {
                // leaving this block shows the synced toast (if enabled) and logs the total time
                hintShown:
                {
                    // A new executor is built for each call, with the manual-start flag of this
                    // task, and passed to handleTransferResponse.
                    SyncRetryExecutor transferCallExecutor = new SyncRetryExecutor(timeRecorderActivity, manuallyStarted);

                    // Check if handling a transfer response triggered an error
                    SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                    AuthorizationHelper.SubscriptionType checkForRegisteredSubscription;
                    // The stored web-subscription flag decides which subscription type
                    // handleTransferResponse is asked to check.
                    if (prefs.getBoolean("syncServiceWebSubscriptionAvailable", false)) {
                        checkForRegisteredSubscription = AuthorizationHelper.SubscriptionType.WEB;
                    } else {
                        checkForRegisteredSubscription = AuthorizationHelper.SubscriptionType.ANDROID;
                    }
                    // True means SyncUtil has handled the result itself. Progress is hidden, and
                    // leaving through the outer label also skips the synced toast.
                    if (SyncUtil.getInstance().handleTransferResponse(
                            timeRecorderActivity,
                            syncAccountName,
                            result,
                            transferCallExecutor,
                            "Report Sync Issue",
                            10,
                            checkForRegisteredSubscription)) {
                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        break finished;
                    }

                    // Maximum entry count reached => show hint with FAQ button
                    if (result instanceof TransferBaseResponse &&
                            "1004".equals(((TransferBaseResponse) result).getCode())) {

                        // Both buttons of this hint lower the defer flag and ask SyncUtil to clear
                        // the pending sync call. Only the close button also hides the hint view.
                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        };
                        String serviceExceedsEntryCountString = timeRecorderActivity.getResources().getString(R.string.service_max_entry_count_reached);
                        // NumberFormat.getInstance() uses the default locale, so 50000 shows as
                        // "50,000" in an English locale. The number must match the limit checked
                        // in doInBackground.
                        serviceExceedsEntryCountString = serviceExceedsEntryCountString.replace("{0}", NumberFormat.getInstance().format(50000));
                        String okString = timeRecorderActivity.getResources().getString(R.string.ok);

                        String leftButton = timeRecorderActivity.getResources().getString(R.string.service_max_entry_count_reached_button_left);
                        View.OnClickListener leftOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                Uri uri = Uri.parse(timeRecorderActivity.getResources().getString(R.string.service_open_faq_url));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                timeRecorderActivity.startActivity(intent);
                            }
                        };

                        timeRecorderActivity.getRecordLineGroup().showSyncHint(
                                serviceExceedsEntryCountString,
                                leftButton,
                                leftOnClickListener,
                                okString,
                                closeOnClickListener,
                                RecordLineGroup.HintLevel.ERROR);

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        // Leaving only the inner block keeps showSyncToast as it is, so the synced
                        // toast still follows this hint when enabled.
                        break hintShown;
                    }
                    // Entry count differs => show hint with report button
                    if (result instanceof TransferBaseResponse &&
                            "1002".equals(((TransferBaseResponse) result).getCode())) {

                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        };
                        String entryCountDifferString = timeRecorderActivity.getResources().getString(R.string.service_error_entry_count_diff);

                        String okString = timeRecorderActivity.getResources().getString(R.string.ok);

                        String reportIssue = timeRecorderActivity.getResources().getString(R.string.bottom_hint_report_issue);
                        // Besides closing the hint, the report button sends the log with its own
                        // subject, which differs from the one used for the empty-token hint.
                        View.OnClickListener reportIssueOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);

                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                LogActivity.sendLog(timeRecorderActivity, "Report EntryCountDiff Issue");
                            }
                        };

                        timeRecorderActivity.getRecordLineGroup().showSyncHint(
                                entryCountDifferString,
                                reportIssue,
                                reportIssueOnClickListener,
                                okString,
                                closeOnClickListener,
                                RecordLineGroup.HintLevel.ERROR);

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        break hintShown;
                    }

                    // Token empty
                    if (result instanceof TransferBaseResponse &&
                            "1005".equals(((TransferBaseResponse) result).getCode())) {

                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        };
                        String emptyUtokenError = timeRecorderActivity.getResources().getString(R.string.service_empty_utoken);
                        // The account name fills the "{0}" placeholder in the text.
                        emptyUtokenError = emptyUtokenError.replace("{0}", syncAccountName);

                        String okString = timeRecorderActivity.getResources().getString(R.string.ok);

                        String reportIssue = timeRecorderActivity.getResources().getString(R.string.bottom_hint_report_issue);
                        // Unlike the other hint buttons, this one resets the
                        // block-new-remote-process and registration-error flags instead of the
                        // defer and pending-call flags.
                        View.OnClickListener reportIssueOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                                SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                LogActivity.sendLog(timeRecorderActivity, "Report Sync Issue");
                            }
                        };

                        timeRecorderActivity.getRecordLineGroup().showSyncHint(
                                emptyUtokenError,
                                reportIssue,
                                reportIssueOnClickListener,
                                okString,
                                closeOnClickListener,
                                RecordLineGroup.HintLevel.ERROR);

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        // Suppressed here because the toast after the block would otherwise follow
                        // this error hint.
                        showSyncToast = false;
                        break hintShown;
                    }

                    // Ignore
                    if (result instanceof TransferBaseResponse &&
                            "10010".equals(((TransferBaseResponse) result).getCode())) {
                        // No hint and no progress hiding. The finally block still sets progress to
                        // 100 and stops the icon.
                        showSyncToast = false;
                        Logger.warning("AsyncSynchronizationTask", "onPostExecute() - ignore sync call!");
                        break hintShown;
                    }

                    // Raw server responses, exceptions and code "1003" leave here. They skip all
                    // cache and view updates and end with the synced toast when enabled.
                    if (!(result instanceof BackgroundProcessResult)) break hintShown;

                    BackgroundProcessResult backgroundProcessResult = (BackgroundProcessResult) result;

                    // Shows the same entry-limit hint as "1004" but does not leave the block, so
                    // the steps below still run for this result.
                    if (backgroundProcessResult.getTransferSyncResponse() != null &&
                            "14".equals(backgroundProcessResult.getTransferSyncResponse().getCode())) {

                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        };
                        String serviceExceedsEntryCountString = timeRecorderActivity.getResources().getString(R.string.service_max_entry_count_reached);
                        serviceExceedsEntryCountString = serviceExceedsEntryCountString.replace("{0}", NumberFormat.getInstance().format(50000));
                        String okString = timeRecorderActivity.getResources().getString(R.string.ok);

                        String leftButton = timeRecorderActivity.getResources().getString(R.string.service_max_entry_count_reached_button_left);
                        View.OnClickListener leftOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                Uri uri = Uri.parse(timeRecorderActivity.getResources().getString(R.string.service_open_faq_url));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                timeRecorderActivity.startActivity(intent);
                            }
                        };

                        timeRecorderActivity.getRecordLineGroup().showSyncHint(serviceExceedsEntryCountString,
                                leftButton, leftOnClickListener,
                                okString, closeOnClickListener, RecordLineGroup.HintLevel.ERROR);

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                    }

                    // Only non-null for results built from "OK" and "11". All other wrapped
                    // results carry null.
                    final ElementData elementData = backgroundProcessResult.getElementData();

                    // Refills the DataMediator caches from the rows storeIncomingData loaded. The
                    // domain map is cleared and filled directly.
                    if (elementData != null && elementData.isReloadElementCache()) {
                        DataMediator.INSTANCE.getMapDomainById().clear();

                        // map domains
                        for (final Domain domain : elementData.getMapDomainsFromDatabase().values()) {
                            DataMediator.INSTANCE.getMapDomainById().put(domain.getDomainID(), domain);
                        }

                        // map projects by id, keeping the expanded state of known projects
                        Map newMapProjectsById = new HashMap();
                        for (final ch.talnofen.tm.androidtimerecorder.model.Project p : elementData.getMapProjectsFromDatabase().values()) {
                            ch.talnofen.tm.androidtimerecorder.model.Project oldP = (ch.talnofen.tm.androidtimerecorder.model.Project) DataMediator.INSTANCE.getMapProjectsById().get(p.getProjectID());
                            if (oldP != null)
                                p.setTasksExpanded(oldP.isTasksExpanded());
                            newMapProjectsById.put(p.getProjectID(), p);
                        }
                        DataMediator.INSTANCE.getMapProjectsById().clear();
                        DataMediator.INSTANCE.getMapProjectsById().putAll(newMapProjectsById);

                        // Tasks are cleared and re-added one at a time through updateTaskCache,
                        // not put into a map directly.
                        DataMediator.INSTANCE.getAllProjectTasks().clear();

                        for (ch.talnofen.tm.androidtimerecorder.model.Task t : elementData.getMapTasksFromDatabase().values()) {
                            DataMediator.INSTANCE.updateTaskCache(t);
                        }
                    }

                    // Codes "11", "12" and "13" all post an immediate sync to the main looper,
                    // which runs after this method and its finally have finished. The Runnable
                    // sets the defer flag false and the clear-pending flag false before calling
                    // performSync. The return skips the view updates below and the toast. With
                    // "11", the cache refill above has already run.
                    if (backgroundProcessResult.getTransferSyncResponse() != null &&
                            backgroundProcessResult.getTransferSyncResponse().getCode().equals("11")) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(false);
                                SyncUtil.getInstance().performSync(timeRecorderActivity, true);
                            }
                        });

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        return;

                    } else if (backgroundProcessResult.getTransferSyncResponse() != null &&
                            backgroundProcessResult.getTransferSyncResponse().getCode().equals("12")) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(false);
                                SyncUtil.getInstance().performSync(timeRecorderActivity, true);
                            }
                        });
                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        return;

                    } else if (backgroundProcessResult.getTransferSyncResponse() != null &&
                            backgroundProcessResult.getTransferSyncResponse().getCode().equals("13")) {
                        // Clearing the static id makes the scheduled sync collect local changes
                        // again instead of continuing a cycle.
                        syncCycleUuid = null;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(false);
                                SyncUtil.getInstance().performSync(timeRecorderActivity, true);

                            }
                        });
                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        return;
                    }

                    long startTime2 = System.nanoTime();

                    if (elementData != null) {
                        if (!elementData.getDomainsToMakeVisible().isEmpty()) {
                            for (final Domain d : elementData.getDomainsToMakeVisible()) {
                                for (RecordLineGroup.LinearLayoutRecordLineContainer record : timeRecorderActivity
                                        .getRecordLineGroup().lookupLinearLayoutRecordLineContainers(d.getDomainID())) {
                                }
                            }
                        }

                        // How new projects appear depends on the active record line type stored in
                        // the activity preferences. The default type adds lines one by one in name
                        // order; the favorite and recent types reload their lists and recreate all
                        // lines. Any other type adds nothing here.
                        if (!elementData.getProjectsToMakeVisible().isEmpty()) {
                            SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                            String activeRecordLineTypeName = preferences.getString("RECORD_LINE_TYPE_ACTIVE",
                                    RecordLineGroup.RecordLineType.DEFAULT.name());

                            if (RecordLineGroup.RecordLineType.DEFAULT.name().equals(activeRecordLineTypeName)) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                                boolean sortReverse = sharedPreferences.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
                                final boolean considerNumbersWhenSorting = sharedPreferences.getBoolean("consider_numbers_in_names_when_sorting", true);
                                // StringUtils.compare receives the negation of the reverse-order
                                // setting as its fourth argument.
                                final boolean finalReverseSort = !sortReverse;
                                Collections.sort(elementData.getProjectsToMakeVisible(), new Comparator<ch.talnofen.tm.androidtimerecorder.model.Project>() {

                                    @Override
                                    public int compare(ch.talnofen.tm.androidtimerecorder.model.Project project1, ch.talnofen.tm.androidtimerecorder.model.Project project2) {
                                        return StringUtils.compare(project1.getName(), project2.getName(), considerNumbersWhenSorting, finalReverseSort);
                                    }
                                });

                                for (ch.talnofen.tm.androidtimerecorder.model.Project p : elementData.getProjectsToMakeVisible()) {
                                    timeRecorderActivity.getRecordLineGroup().addRecordLine(timeRecorderActivity, p, RecordLineGroup.RecordLineType.DEFAULT);
                                }

                                // Saves the order after all new lines have been added, so that the
                                // sorted insertion order is what gets kept.
                                timeRecorderActivity.getRecordLineGroup().saveCurrentVisibleRecordLineGroupOrder();
                            } else if (RecordLineGroup.RecordLineType.FAVORITE_TASKS.name().equals(activeRecordLineTypeName) ||
                                    RecordLineGroup.RecordLineType.RECENT_USED_TASKS.name().equals(activeRecordLineTypeName)) {
                                timeRecorderActivity.loadFavoriteTasksFromProperties(preferences);
                                timeRecorderActivity.loadRecentUsedTasksFromProperties(preferences);
                                timeRecorderActivity.getRecordLineGroup().recreateRecordLines();
                            }
                        }

                        if (!elementData.getProjectsToMakeInvisible().isEmpty()) {
                            for (ch.talnofen.tm.androidtimerecorder.model.Project p : elementData.getProjectsToMakeInvisible()) {
                                timeRecorderActivity.getRecordLineGroup().removeRecordLine(p);
                            }
                        }

                        if (!elementData.getTasksToMakeVisible().isEmpty()) {
                            for (ch.talnofen.tm.androidtimerecorder.model.Task t : elementData.getTasksToMakeVisible()) {
                                // A task whose project has no line yet gets one first. The line is
                                // looked up again, and the button is only added if that lookup
                                // succeeds.
                                RecordLine recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                if (recordLine == null) {
                                    timeRecorderActivity.getRecordLineGroup().addRecordLine(timeRecorderActivity, t.getProject(), RecordLineGroup.RecordLineType.DEFAULT);
                                    recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                }
                                if (recordLine != null) recordLine.addRecordButton(t, false, false, 0);
                            }
                        }

                        if (!elementData.getTasksToMakeInvisible().isEmpty()) {
                            for (ch.talnofen.tm.androidtimerecorder.model.Task t : elementData.getTasksToMakeInvisible()) {
                                // The tasks here include the copy kept when a task moved to
                                // another project. Its old project is looked up, so the slot is
                                // removed from the line it used to belong to.
                                RecordLine recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                if (recordLine != null) recordLine.removeTaskslot(t);
                            }
                        }
                    }

                    long endTime2 = System.nanoTime();
                    Logger.info("AsyncSynchronizationTask", "onPostExecute - Neue Daten anzeigen - t = " + (endTime2 - startTime2) / 1000000.0 + " ms");

                    // An empty name list means every domain passed the password check and
                    // encryption. Only then are the entry views refreshed and the post-sync hints
                    // considered; otherwise the else branch shows the encryption hint and returns.
                    if (backgroundProcessResult.getUploadEncryptResult().getDomainNames().isEmpty()) {
                        if (elementData != null && !elementData.getMapEntriesToMakeVisible().isEmpty()) {
                            int i = 0;
                            // s is the last index, so the second argument of replaceEntry is true
                            // only for the final entry. With 3 entries it is false, false, true.
                            int s = backgroundProcessResult.getElementData().getMapEntriesToMakeVisible().size() - 1;
                            for (Map.Entry<String, Entry> entry : backgroundProcessResult.getElementData().getMapEntriesToMakeVisible()
                                    .entrySet()) {
                                timeRecorderActivity.getOverallEntryTimeline().replaceEntry(entry.getValue(), i == s);
                                timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().updateSelectedEntry(entry.getValue());
                                i++;
                            }

                            timeRecorderActivity.getOverallEntryTimeline().notifyEntriesChanged();
                            timeRecorderActivity.getOverallEntryTimeline().invalidate();
                        }

                        timeRecorderActivity.refaceRecordingEntries();

                        if (elementData != null && !elementData.getEntriesToRemove().isEmpty()) {
                            for (Entry e : elementData.getEntriesToRemove()) {
                                timeRecorderActivity.removeEntryFromCache(e, false);
                                // Recording entries must also leave the timeline's static
                                // recording list, besides the cache.
                                if (e.isRecording()) EntryTimeline.getRecordingEntries().remove(e);
                            }
                        }

                        DisplayUtils.postInvalidateViewTree(timeRecorderActivity.getRecordLineGroup());
                        timeRecorderActivity.getOverallEntryTimeline().repaint();
                        // Stores the activity state after all view and cache changes above are
                        // done.
                        timeRecorderActivity.storeState();

                        // Names appear here for domains that had an element fail to decrypt, and
                        // for domains that have no stored password even when their elements
                        // arrived unencrypted.
                        if (backgroundProcessResult.getDownloadDecryptResult() != null
                                && backgroundProcessResult.getDownloadDecryptResult().getDomainNames() != null
                                && !backgroundProcessResult.getDownloadDecryptResult().getDomainNames().isEmpty()) {

                            // "sync_service_manually_only" is a setting: it lives in the default preferences that SyncUtil reads.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                            SharedPreferences.Editor editor = preferences.edit();

                            // Automatic sync is switched off only when it was on, and a marker
                            // records that it was suspended because of this error.
                            if (preferences.getBoolean("sync_service_manually_only", false) == false) {
                                editor.putBoolean("syncServiceAutoModeSuspendedOnError", true);
                                editor.putBoolean("sync_service_manually_only", true);
                            }

                            SharedPreferencesUtil.applyOrCommit(editor);

                            View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SyncUtil.getInstance().setDeferSyncProcess(false);
                                    SyncUtil.getInstance().setClearPendingSyncCall(true);
                                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                    timeRecorderActivity.showTipEditDomainPasswords();
                                }
                            };

                            StringBuilder errorMsg = new StringBuilder();

                            errorMsg.append(timeRecorderActivity.getResources().getString(R.string.not_decrypted_elements_hint_part_1));

                            int i = 0;
                            // Builds an HTML list of bold names joined by commas. Names A and B
                            // give " <b>A</b> ,  <b>B</b> " between the two text parts, which are
                            // separated by "<br>&nbsp;<br>".
                            for (String s : backgroundProcessResult.getDownloadDecryptResult().getDomainNames()) {
                                if (i > 0) errorMsg.append(", ");
                                i++;

                                errorMsg.append(" ");
                                errorMsg.append("<b>");
                                errorMsg.append(s);
                                errorMsg.append("</b>");
                                errorMsg.append(" ");
                            }

                            errorMsg.append("<br>&nbsp;<br>");
                            errorMsg.append(timeRecorderActivity.getResources().getString(R.string.not_decrypted_elements_hint_part_2));

                            timeRecorderActivity.getRecordLineGroup().showSyncHint(errorMsg.toString(), null, null, "Close", closeOnClickListener,
                                    RecordLineGroup.HintLevel.WARNING);
                        } else if (SyncUtil.getInstance().isWebSubscriptionAvailable(timeRecorderActivity)
                                && SyncUtil.getInstance().isSubscriptionWebAutorenew()
                                && SyncUtil.getInstance().isGooglePlaySubscriptionAvailable()
                                && SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew()
                                && !SyncUtil.getInstance().isDoubleSubscriptionWarningShown()) {
                            SyncUtil.getInstance().setDoubleSubscriptionWarningShown(true);
                            View.OnClickListener openPlayStoreOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                    try {
                                        timeRecorderActivity.startActivity(new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.timerecorder")));
                                    } catch (Exception e) {
                                        Toast.makeText(timeRecorderActivity, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };
                            View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                }
                            };

                            timeRecorderActivity.getRecordLineGroup().showSyncHint(
                                    timeRecorderActivity.getResources().getString(R.string.service_GooglePlay_and_WebSubscription_found),
                                    timeRecorderActivity.getResources().getString(R.string.visit_market_button),
                                    openPlayStoreOnClickListener,
                                    "Close",
                                    closeOnClickListener,
                                    RecordLineGroup.HintLevel.WARNING);

                        }
                    } else {

                        // Same suspension of automatic sync as in the decryption branch, for
                        // domains whose password check or encryption failed before the upload.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit();

                        if (PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("sync_service_manually_only", false) == false) {
                            editor.putBoolean("syncServiceAutoModeSuspendedOnError", true);
                            editor.putBoolean("sync_service_manually_only", true);
                        }

                        SharedPreferencesUtil.applyOrCommit(editor);

                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                timeRecorderActivity.showTipEditDomainPasswords();
                            }
                        };

                        StringBuilder errorMsg = new StringBuilder();

                        errorMsg.append(timeRecorderActivity.getResources().getString(R.string.not_encrypted_elements_hint_part_1));

                        int i = 0;
                        for (String s : backgroundProcessResult.getUploadEncryptResult().getDomainNames()) {
                            if (i > 0) errorMsg.append(", ");
                            i++;

                            errorMsg.append(" ");
                            errorMsg.append("<b>");
                            errorMsg.append(s);
                            errorMsg.append("</b>");
                            errorMsg.append(" ");
                        }

                        errorMsg.append("<br>&nbsp;<br>");
                        errorMsg.append(timeRecorderActivity.getResources().getString(R.string.not_encrypted_elements_hint_part_2));

                        timeRecorderActivity.getRecordLineGroup().showSyncHint(errorMsg.toString(), null, null, "Close", closeOnClickListener,
                                RecordLineGroup.HintLevel.WARNING);

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        // Returns without the synced toast, since nothing was sent.
                        return;
                    }
                }

                if (showSyncToast) {
                    Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(R.string.service_synced_toast), Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            // Always runs, even after the early returns above. This is the only place the defer
            // flag raised in doInBackground is lowered for the normal flow.
            SyncUtil.getInstance().setDeferSyncProcess(false);
            timeRecorderActivity.stopSyncIconRotaion();
            timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(100);
        }

        // Reached only when the try block ends without a return, so the scheduled-resync and
        // encryption-hint paths log no total time.
        long onPostExecuteEndTime = System.nanoTime();
        Logger.error("AsyncSynchronizationTask", "onPostExecute(): TOTAL t = " + (onPostExecuteEndTime - onPostExecuteStartTime) / 1000000.0 + " ms");
    }
	
    /**
     * Carries the id, name and pwdCheck of a domain, taken either from the transfer domain list or
     * from the DataMediator cache. decryptElement compares the decrypted pwdCheck with the name.
     */
    static class DomainInfo {
    	private String id;
    	private String name;
    	private String pwdCheck;
    	
    	public DomainInfo(String id, String name, String pwdCheck) {
			this.id = id;
			this.name = name;
			this.pwdCheck = pwdCheck;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
		
		public String getPwdCheck() {
			return pwdCheck;
		}
    }

    /**
     * Encrypts in place the name and extras of each project and task and the detail and location
     * of each entry, using the password of the element's domain. Empty or null fields are left
     * alone. The pwdCheck of every domain that had a name or entry field encrypted is attached
     * once as a PwdCheckObject. An element whose encryption throws is removed from its list, and
     * its domain name is reported once.
     */
    private UploadEncryptResult encryptUpload(TransferSyncRequest transferSyncRequest, Map<String, String> mapDomainEncryptionPasswords) {
    	UploadEncryptResult uploadEncryptResult = new UploadEncryptResult();
    	
    	List<Object> rejectedElementList = new ArrayList<Object>();
    	
    	Map<String, String> mapDomainIdPwdCheck = new HashMap<String, String>();

    	if (transferSyncRequest.getProjects() != null) {
    		for (Project project : transferSyncRequest.getProjects()) {
    			// In incremental mode the transfer domain list holds only changed domains, so the
    			// lookup often falls back to the DataMediator cache for the project's domain.
    			DomainInfo domainInfo = lookupDomainInfoByProjectId(transferSyncRequest.getDomains(), transferSyncRequest.getProjects(),
        				 transferSyncRequest.getTasks(), project.getId());
        		if (domainInfo != null) {
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(domainInfo.getId());
            		try {
            			if ((project.getName() != null) && (!project.getName().isEmpty())) {
                			project.setName(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getName()).trim());
                			project.setEncrypted(true);
                			// Only the first pwdCheck seen per domain is kept. Projects and tasks
                			// record it only when their name was encrypted; encrypting only extras
                			// records nothing.
                			if (mapDomainIdPwdCheck.get(domainInfo.getId()) == null) {
                				mapDomainIdPwdCheck.put(domainInfo.getId(), domainInfo.getPwdCheck());
                			}
            			}
            			if ((project.getExtra1() != null) && (!project.getExtra1().isEmpty())) {
                			project.setExtra1(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getExtra1()).trim());
            			}
            			if ((project.getExtra2() != null) && (!project.getExtra2().isEmpty())) {
                			project.setExtra2(Encryptor.getInstance().encrypt(domainEncryptionPassword, project.getExtra2()).trim());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(domainInfo.getName())) {
            				uploadEncryptResult.getDomainNames().add(domainInfo.getName());
            			}
            			rejectedElementList.add(project);
            		}
        		}
    		}
    	}
    	
    	if (transferSyncRequest.getTasks() != null) {
    		for (Task task : transferSyncRequest.getTasks()) {
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncRequest.getDomains(), transferSyncRequest.getProjects(),
        				 transferSyncRequest.getTasks(), task.getId());
        		if (domainInfo != null) {
        			String domainEncryptionPassword = mapDomainEncryptionPasswords.get(domainInfo.getId());
            		try {
            			if ((task.getName() != null) && (!task.getName().isEmpty())) {
                			task.setName(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getName()).trim());
                			task.setEncrypted(true);
                			if (mapDomainIdPwdCheck.get(domainInfo.getId()) == null) {
                				mapDomainIdPwdCheck.put(domainInfo.getId(), domainInfo.getPwdCheck());
                			}
            			}
            			if ((task.getExtra1() != null) && (!task.getExtra1().isEmpty())) {
                			task.setExtra1(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getExtra1()).trim());
            			}
            			if ((task.getExtra2() != null) && (!task.getExtra2().isEmpty())) {
                			task.setExtra2(Encryptor.getInstance().encrypt(domainEncryptionPassword, task.getExtra2()).trim());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(domainInfo.getName())) {
            				uploadEncryptResult.getDomainNames().add(domainInfo.getName());
            			}
            			rejectedElementList.add(task);
            		}
        		}
    		}
    	}
    	
    	if (transferSyncRequest.getEntriesLocalCopy() != null) {
    		for (Entry entry : transferSyncRequest.getEntriesLocalCopy()) {
    			if ((entry.getTaskdetail() != null) && !entry.getTaskdetail().isEmpty()) {
            		// Entries reach their domain directly through the project's domain object,
            		// without the lookup helpers.
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
            		try {
                		entry.setTaskdetail(Encryptor.getInstance().encrypt(domainEncryptionPassword, entry.getTaskdetail()).trim());
                		entry.setEncrypted(true);
            			if (mapDomainIdPwdCheck.get(entry.getProject().getDomain().getDomainID()) == null) {
            				mapDomainIdPwdCheck.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(entry.getProject().getDomain().getName())) {
            				uploadEncryptResult.getDomainNames().add(entry.getProject().getDomain().getName());
            			}
            			rejectedElementList.add(entry);
            		}
    			}
    			if ((entry.getLocation() != null) && !entry.getLocation().isEmpty()) {
            		String domainEncryptionPassword = mapDomainEncryptionPasswords.get(entry.getProject().getDomain().getDomainID());
            		try {
                		entry.setLocation(Encryptor.getInstance().encrypt(domainEncryptionPassword, entry.getLocation()).trim());
                		entry.setEncrypted(true);
            			if (mapDomainIdPwdCheck.get(entry.getProject().getDomain().getDomainID()) == null) {
            				mapDomainIdPwdCheck.put(entry.getProject().getDomain().getDomainID(), entry.getProject().getDomain().getPwdCheck());
            			}
            		} catch (Exception e) {
            			if (!uploadEncryptResult.getDomainNames().contains(entry.getProject().getDomain().getName())) {
            				uploadEncryptResult.getDomainNames().add(entry.getProject().getDomain().getName());
            			}
            			rejectedElementList.add(entry);
            		}
    			}
    		}
    	}

    	List<PwdCheckObject> pwdCheckObjectList = new ArrayList<PwdCheckObject>();
    	for (Map.Entry<String, String> mapDomainIdPwdCheckEntry : mapDomainIdPwdCheck.entrySet()) {
    		PwdCheckObject pwdCheckObject = new PwdCheckObject();
    		pwdCheckObject.setDomainId(mapDomainIdPwdCheckEntry.getKey());
    		pwdCheckObject.setPwdCheck(mapDomainIdPwdCheckEntry.getValue());
    		pwdCheckObjectList.add(pwdCheckObject);
    	}
    	
    	transferSyncRequest.setPwdCheckObjects(pwdCheckObjectList);

    	// Removal uses equals on each list. An entry whose detail and location both failed is
    	// listed twice; the second removal finds nothing.
    	for (Object rejectedObj : rejectedElementList) {
    		if (transferSyncRequest.getProjects() != null) {
    			transferSyncRequest.getProjects().remove(rejectedObj);
    		}
    		if (transferSyncRequest.getTasks() != null) {
    			transferSyncRequest.getTasks().remove(rejectedObj);
    		}
    		if (transferSyncRequest.getEntries() != null) {
    			transferSyncRequest.getEntriesLocalCopy().remove(rejectedObj);
    		}
    	}

    	return uploadEncryptResult;
    }
    
    /**
     * Decrypts in place the names and extras of projects and tasks and the detail and location of
     * entries, each with its domain's password. The password map is loaded lazily on the first
     * element whose domain is found. The encrypted flag being null counts as encrypted. Elements
     * still encrypted after this step, or encrypted in a domain without a password, are collected
     * and removed at the end. Each affected domain is reported once in the result, and the timing
     * sums only feed the log.
     */
    private DownloadDecryptResult decryptDownload(TransferSyncResponse transferSyncSummary) {
    	DownloadDecryptResult downloadDecryptResult = new DownloadDecryptResult();

    	List<Object> readOnlyElementList = new ArrayList<Object>();
    	List<String> wrongPwdDomainIdList = new ArrayList<String>();

    	Map<String, String> mapDomainPassword = null;

    	long sumLookupDomainInfoNano = 0;
    	Long newLookupDomainInfoNano;
    	long lookupDomainStartNano;
    	long sumEntryDecryptTime = 0;
    	long recentEntryDecryptTime;
    	int sumEntryDecryptCount = 0;
    	
    	String decryptedStringResult;
    	
		if (transferSyncSummary.getProjects() != null) {
    		for (Project project : transferSyncSummary.getProjects()) {
    			boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;
        		
    			lookupDomainStartNano = System.nanoTime();
    			DomainInfo domainInfo = lookupDomainInfoByProjectId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
        				 transferSyncSummary.getTasks(), project.getId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;
    			
        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword == null) {
        				Logger.debug("AsyncSynchronizationTask", "decryptDownload() - Kein Decrypt für Projekt mit ID " + project.getId() + " (password = null)");
        				// without a password the element is read-only; elements still encrypted are dropped
        				readOnlyElement = true;
            			// Without a password the domain is reported in any case. The project is
            			// only dropped when it is still marked encrypted; a plain one is kept.
            			if ((project.getEncrypted() == null) || project.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			} else {
	        			if ((project.getEncrypted() == null) || project.getEncrypted()) {
	        				recentEntryDecryptTime = System.nanoTime();
	        				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getName(), project.getId(), "Project", domainInfo, domainPassword);
	        				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        				if (decryptedStringResult != null) {
	        					project.setName(decryptedStringResult);
	        					project.setEncrypted(false);
	        				} else {
	        					decryptSuccessful = false;	
	        				}
	            			// Extras are decrypted even if the name failed, and any single failure
	            			// marks the whole project for removal.
	            			if ((project.getExtra1() != null) && (!project.getExtra1().isEmpty())) {
	            				recentEntryDecryptTime = System.nanoTime();
	            				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getExtra1(), project.getId(), "Project-Extra1", domainInfo, domainPassword);
	            				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	            				if (decryptedStringResult != null) {
	            					project.setExtra1(decryptedStringResult);
	            				} else {
	            					decryptSuccessful = false;
	            				}
	            			}
	            			if ((project.getExtra2() != null) && (!project.getExtra2().isEmpty())) {
	            				recentEntryDecryptTime = System.nanoTime();
	            				decryptedStringResult = decryptElement(wrongPwdDomainIdList, project.getExtra2(), project.getId(), "Project-Extra2", domainInfo, domainPassword);
	            				sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	            				if (decryptedStringResult != null) {
	            					project.setExtra2(decryptedStringResult);
	            				} else {
	            					decryptSuccessful = false;
	            				}
	            			}
	        			}
        			}
        			// Reporting and removal are separate: a missing password alone reports the
        			// domain, while a failed decryption also queues the element for removal.
        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(project);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    		}
    	}

    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(41f);

    	if (transferSyncSummary.getTasks() != null) {
    		for (Task task : transferSyncSummary.getTasks()) {
    			boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;
        		
    			lookupDomainStartNano = System.nanoTime();
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
        				 transferSyncSummary.getTasks(), task.getId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;

        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword != null) {
	        			if ((task.getEncrypted() == null) || task.getEncrypted()) {
		        			recentEntryDecryptTime = System.nanoTime();
		        			decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getName(), task.getId(), "Task", domainInfo, domainPassword);
		        			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        				if (decryptedStringResult != null) {
	        					task.setName(decryptedStringResult);
	        					task.setEncrypted(false);
	        				} else {
	        					decryptSuccessful = false;
	        				}
	            			if ((task.getExtra1() != null) && (!task.getExtra1().isEmpty())) {
	        					recentEntryDecryptTime = System.nanoTime();
	        					decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getExtra1(), task.getId(), "Task-Extra1", domainInfo, domainPassword);
	        					sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        					if (decryptedStringResult != null) {
	        						task.setExtra1(decryptedStringResult);
	        					} else {
	        						decryptSuccessful = false;
	        					}
	                		}
	            			if ((task.getExtra2() != null) && (!task.getExtra2().isEmpty())) {
	                			recentEntryDecryptTime = System.nanoTime();
	                			decryptedStringResult = decryptElement(wrongPwdDomainIdList, task.getExtra2(), task.getId(), "Task-Extra2", domainInfo, domainPassword);
	                			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
	        					if (decryptedStringResult != null) {
	        						task.setExtra2(decryptedStringResult);
	        					} else {
	        						decryptSuccessful = false;
	        					}
	            			}
	        			}
        			} else {
        				Logger.debug("AsyncSynchronizationTask","decryptDownload() - Kein Decrypt für Task mit ID " + task.getId() + " (password = null)");
        				readOnlyElement = true;
            			if ((task.getEncrypted() == null) || task.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			}

        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(task);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    		}
    	}

    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(42f);

    	if (transferSyncSummary.getEntriesLocalCopy() != null) {
    		for (GttSyncEntry gttSyncEntry : transferSyncSummary.getEntriesLocalCopy()) {
				boolean readOnlyElement = false;
    			boolean decryptSuccessful = true;

    			lookupDomainStartNano = System.nanoTime();
    			// Entries have no domain of their own. The domain is reached through the entry's
    			// task id, then the task's project, then the project's domain.
    			DomainInfo domainInfo = lookupDomainInfoByTaskId(transferSyncSummary.getDomains(), transferSyncSummary.getProjects(),
       				 transferSyncSummary.getTasks(), gttSyncEntry.getTaskId());
    			newLookupDomainInfoNano = System.nanoTime() - lookupDomainStartNano;
    			sumLookupDomainInfoNano += newLookupDomainInfoNano;

        		if (domainInfo != null) {
        			if (mapDomainPassword == null) {
        				mapDomainPassword = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);
        			}
					String domainPassword = mapDomainPassword.get(domainInfo.getId());
        			if (domainPassword != null) {
	        			if ((gttSyncEntry.getEncrypted() == null) || gttSyncEntry.getEncrypted()) {
		    				if (gttSyncEntry.getDetail() != null && (!gttSyncEntry.getDetail().isEmpty())) {
				    			recentEntryDecryptTime = System.nanoTime();
				    			decryptedStringResult = decryptElement(wrongPwdDomainIdList, gttSyncEntry.getDetail(), gttSyncEntry.getId(), "Entry", domainInfo, domainPassword);
				    			sumEntryDecryptCount += 1;
				    			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
		        				if (decryptedStringResult != null) {
		        					gttSyncEntry.setDetail(decryptedStringResult);
		        					gttSyncEntry.setEncrypted(false);
		        				} else {
		        					decryptSuccessful = false;
		        				}
		    				}

		    				// The literal string "null" is treated like an absent location and is
		    				// not decrypted.
		    				if (gttSyncEntry.getLocation() != null && (!gttSyncEntry.getLocation().isEmpty()) && (!gttSyncEntry.getLocation().equals("null"))) {
				    			recentEntryDecryptTime = System.nanoTime();
				    			decryptedStringResult = decryptElement(wrongPwdDomainIdList, gttSyncEntry.getLocation(), gttSyncEntry.getId(), "Entry", domainInfo, domainPassword);
				    			sumEntryDecryptCount += 1;
				    			sumEntryDecryptTime += System.nanoTime() - recentEntryDecryptTime;
				    			if (decryptedStringResult != null) {
		        					gttSyncEntry.setLocation(decryptedStringResult);
		        					// The flag is cleared after either field succeeds. If the
		        					// other field failed, decryptSuccessful still removes the
		        					// entry.
		        					gttSyncEntry.setEncrypted(false);
				    			} else {
				    				decryptSuccessful = false;
				    			}
		    				}
	        			}
        			} else {
        				Logger.debug("AsyncSynchronizationTask", "decryptDownload() - Entry Decrypt für Task mit ID " + gttSyncEntry.getId() + " (password = null)");
        				readOnlyElement = true;
            			if ((gttSyncEntry.getEncrypted() == null) || gttSyncEntry.getEncrypted()) {
	        				decryptSuccessful = false;
            			}
        			}

        			if (!decryptSuccessful || readOnlyElement) {
        				if (!decryptSuccessful) {
        					readOnlyElementList.add(gttSyncEntry);
        				}
        				if (!downloadDecryptResult.getDomainIds().contains(domainInfo.getId())) {
        					downloadDecryptResult.getDomainIds().add(domainInfo.getId());
        					downloadDecryptResult.getDomainNames().add(domainInfo.getName());
        				}
        			}
        		}
    			
    		}
    	}
    	
    	timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(43f);	    	    	

    	// Removal uses equals on each list, so each queued element leaves the list it came from.
    	for (Object obj : readOnlyElementList) {
    		if (transferSyncSummary.getProjects() != null) {
    			transferSyncSummary.getProjects().remove(obj);
    		}
    		if (transferSyncSummary.getTasks() != null) {
    			transferSyncSummary.getTasks().remove(obj);
    		}
    		if (transferSyncSummary.getEntries() != null) {
    			transferSyncSummary.getEntriesLocalCopy().remove(obj);
    		}
    	}
    	
    	Logger.info("AsyncSynchronizationTask", "decryptDownload(): - lookupDomainInfoTime = " + (sumLookupDomainInfoNano / 1000000d) + " ms");
    	Logger.info("AsyncSynchronizationTask", "decryptDownload(): - decryptTime = " + (sumEntryDecryptTime / 1000000d) + " ms  (decryptEntryCount = " + sumEntryDecryptCount + ")");

    	return downloadDecryptResult;
    }

    /**
     * Returns the plaintext or null. Once a domain's password is judged wrong, later elements of
     * that domain return null without another decryption attempt. For a domain with 1000 entries
     * and a wrong password, the first failure checks pwdCheck, adds the domain to the list, and
     * the other 999 are skipped.
     */
    private String decryptElement(List<String> wrongPwdDomainIdList, String encryptedStringToDecrypt, String elementId, String elementDescripton, DomainInfo domainInfo, String domainPassword) {
        String stringResult = null;
        if (wrongPwdDomainIdList.contains(domainInfo.getId())){
            Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!" );
        } else {
            try {
                stringResult = Encryptor.getInstance().decrypt(domainPassword, encryptedStringToDecrypt);
            } catch (Exception e) {
                // A failed element decryption is put down to the password only if pwdCheck also
                // fails to decrypt to the domain name. If pwdCheck matches, just this element is
                // counted as failed and the domain stays usable.
                try {
                    String pwdCheckResult = Encryptor.getInstance().decrypt(domainPassword, domainInfo.getPwdCheck());
                    if (!pwdCheckResult.equals(domainInfo.getName())) {
                    	Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!" );
                        wrongPwdDomainIdList.add(domainInfo.getId());
                    } else {
                        Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden! (Passwort ist aber OK)");
                    }
                } catch (Exception ex) {
                    Logger.warning("AsyncSynchronizationTask", "decryptElement(): " + elementDescripton + " mit ID " + elementId + " konnte nicht entschlüsselt werden - falsches Passwort!", e);
                    wrongPwdDomainIdList.add(domainInfo.getId());
                }
            }
        }
        return stringResult;
    }
    
    /**
     * Looks in the transfer list first and falls back to the DataMediator cache, so domains not
     * sent in this exchange can still be resolved. Returns null with a warning when neither has
     * the id.
     */
    private DomainInfo lookupDomainInfoByDomainId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, String domainId) {
    	if (domainList != null) {
	    	for (com.appspot.ggt_test_2.gttSync.model.Domain domain : domainList) {
	    		if (domain.getId().equals(domainId)) {
	    			return new DomainInfo(domain.getId(), domain.getName(), domain.getPwdCheck());
	    		}
	    	}
    	}
    	
		Domain domain = DataMediator.INSTANCE.getMapDomainById().get(domainId);
		if (domain != null) {
			return new DomainInfo(domain.getDomainID(), domain.getName(), domain.getPwdCheck());
		}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByDomainId() - Für die DomainID " + domainId + " wurde keine Domain gefunden!");
    	return null;
    }

    /**
     * Resolves the domain id from the transfer project list first, then from the DataMediator
     * project cache. The task list parameter is not read here.
     */
    private DomainInfo lookupDomainInfoByProjectId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, List<Project> projectList, List<Task> taskList, String projectId) {
    	String domainId = null;
    	
    	if (projectList != null) {
	    	for (Project project : projectList) {
	    		if (project.getId().equals(projectId)) {
	    			domainId = project.getDomainId();
	    			break;
	    		}
	    	}
    	}
    	
    	if (domainId == null) {
    		final ch.talnofen.tm.androidtimerecorder.model.Project project = DataMediator.INSTANCE.getMapProjectsById().get(projectId);
    		if (project != null) {
    			domainId = project.getDomain().getDomainID();
    		}
    	}

    	if (domainId != null) {
    		return lookupDomainInfoByDomainId(domainList, domainId);
    	}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByProjectId() - Für die ProjectID = " + projectId + " wurde keine dazugehörige Domain gefunden!");
    	return null;
    }

    /**
     * Resolves the project id from the transfer task list first, then from the DataMediator task
     * cache, and continues through the project lookup.
     */
    private DomainInfo lookupDomainInfoByTaskId(List<com.appspot.ggt_test_2.gttSync.model.Domain> domainList, List<Project> projectList, List<Task> taskList, String taskId) {
    	String projectId = null;
    	
    	if (taskList != null) {
	    	for (Task task : taskList) {
	    		if (task.getId().equals(taskId)) {
	    			projectId = task.getProjectId();
	    			break;
	    		}
	    	}
    	}
    	
    	if (projectId == null) {
    		final ch.talnofen.tm.androidtimerecorder.model.Task task = DataMediator.INSTANCE.getTask(taskId);
    		if (task != null) {
    			projectId = task.getProject().getProjectID();
    		}
    	}

    	if (projectId != null) {
    		return lookupDomainInfoByProjectId(domainList, projectList, taskList, projectId);
    	}
    	
    	Logger.warning("AsyncSynchronizationTask", "lookupDomainInfoByTaskId() - Für die TaskID = " + taskId + " wurde keine dazugehörige Domain gefunden!");
    	return null;
    }

	/**
	 * Writes the server answer to the database in six stages: domains, projects, tasks, entries,
	 * deletions and confirmations, with a fixed progress value after each. ElementData serves as a
	 * lazily loaded copy of the database rows. The search helpers load a table only when their
	 * "search also in database" flag is true and the matching map is still empty, which is why
	 * each loop passes true only on its first iteration. The returned ElementData tells
	 * onPostExecute which caches to rebuild and which views to change.
	 */
	private ElementData storeIncomingData(TransferSyncRequest transferSyncRequest, TransferSyncResponse transferSyncResponse) {
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getDomains() = " + (transferSyncResponse.getDomains() != null ? transferSyncResponse.getDomains().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getProjects() = " + (transferSyncResponse.getProjects() != null ? transferSyncResponse.getProjects().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getTasks() = " + (transferSyncResponse.getTasks() != null ? transferSyncResponse.getTasks().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getEntries() = " + (transferSyncResponse.getEntriesLocalCopy() != null ? transferSyncResponse.getEntriesLocalCopy().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getDeletedObjects() = " + (transferSyncResponse.getDeletedObjects() != null ? transferSyncResponse.getDeletedObjects().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getSyncedObjects() = " + (transferSyncResponse.getSyncedObjectsLocalCopy() != null ? transferSyncResponse.getSyncedObjectsLocalCopy().size() : "null"));

		SyncInfoDownload syncInfoDownload = new SyncInfoDownload(transferSyncResponse.getLastSyncTS());

		ElementData elementData = new ElementData();

		// When on (the default), updated projects and tasks become active with NORMAL state, and
		// server deletions also hide them. When off, their local active and state values are kept.
		boolean syncTeamObjectAsSyncedAndActive = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("sync_element_active_state", true);

		long t0, t1;
		float progressCurrent;

		/**********************
		/*** (1) - Domain
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getDomains() != null && !transferSyncResponse.getDomains().isEmpty()) {
			boolean first = true;
			Domain searchedDomain;
			String lastChange;
			for (com.appspot.ggt_test_2.gttSync.model.Domain domain : transferSyncResponse.getDomains()) {
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(domain.getLastChangeSync()));
				searchedDomain = searchDomain(domain.getId(), elementData, first);
				// A domain is skipped when its stored last-change string equals the server's
				// change time in database format, so unchanged domains cause no write.
				if (searchedDomain == null || !searchedDomain.getLastChange().equals(lastChange)) {
					// Nur wenn Domain nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (searchedDomain != null) {
						Domain updatedDomain = timeRecorderActivity.updateDomain(domain, searchedDomain, lastChange, SyncState.SYNCED);
						if (updatedDomain != null) {
							syncInfoDownload.increaseCountDomainsUpdated(1);

							elementData.updateDomain(updatedDomain);

							elementData.setReloadElementCache(true);

							elementData.getDomainsToMakeVisible().add(updatedDomain);

							// Alle Projekt ermitteln, welche die updated Domain als Parent-Domain haben müssen aktualisiert werden, sonst fehlt diese Referenz im Projekt-Objekt
							for (ch.talnofen.tm.androidtimerecorder.model.Project prj : elementData.getMapProjectsFromDatabase().values()) {
								if (prj.getDomain().getDomainID().equals(updatedDomain.getDomainID())) {
									prj.setDomain(updatedDomain);
								}
							}
						}
					} else {
						// Only the permission value "ADMIN" gives true for the admin parameter.
						Domain createdDomain = timeRecorderActivity.createDomain(domain.getId(), domain.getName(), domain.getPwdCheck(), "ADMIN".equals(domain.getPermission()),
								0, lastChange, domain.getAdminInfo(), SyncState.SYNCED);
						syncInfoDownload.increaseCountDomainsCreated(1);

						elementData.updateDomain(createdDomain);

						elementData.setReloadElementCache(true);

						elementData.getDomainsToMakeVisible().add(createdDomain);
					}
				}
				first = false;
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - Domains - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 45.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (2) - Project
		 */
		boolean newProjectExists = false;
		t0 = System.nanoTime();
		if (transferSyncResponse.getProjects() != null && !transferSyncResponse.getProjects().isEmpty()) {
			ch.talnofen.tm.androidtimerecorder.model.Project existingProject;
			String lastChange;
			int color;
			List<ContentValues> insertValues = new ArrayList<>();
			Map<Domain, int[]> mapProjectInsertCount = new HashMap<>();
			boolean first = true;
			int index = 0;

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
			final boolean reverseAlphabeticalOrder = preferences.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
			final boolean considerNumbers = preferences.getBoolean("consider_numbers_in_names_when_sorting", true);

			// Sorting by name first gives new projects consecutive sort positions in name order.
			// With 10 known projects and new projects A, B and C, they get 10, 11 and 12.
			Collections.sort(transferSyncResponse.getProjects(), new Comparator<Project>() {
				@Override
				public int compare(Project prj1, Project prj2) {
					return StringUtils.compare(prj1.getName(), prj2.getName(), considerNumbers, reverseAlphabeticalOrder);
				}
			});

			for (Project prj : transferSyncResponse.getProjects()) {
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(prj.getLastChangeSync()));
				existingProject = searchProject(prj.getId(), elementData, first);
				// Taken inside the loop, but inserts are deferred, so the map size does not grow
				// with each new project and index supplies the offset.
				int projectCount = elementData.getMapProjectsFromDatabase().size();
				if (existingProject == null || !existingProject.getLastChange().equals(lastChange)) {
					// Nur wenn Project nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (existingProject != null) {

						SyncState oldSyncState = existingProject.getSyncState();

						ch.talnofen.tm.androidtimerecorder.model.Project updatedProject =
								timeRecorderActivity.updateProject(prj, existingProject, lastChange, SyncState.SYNCED,
										syncTeamObjectAsSyncedAndActive ? ProjectState.NORMAL : existingProject.getProjectState(),
										syncTeamObjectAsSyncedAndActive ? true : existingProject.isActive());

						if (updatedProject != null) {
							// A project that returns from NO_SYNC_DELETED makes the element count
							// caches reset after the task stage.
							if (oldSyncState == SyncState.NO_SYNC_DELETED) {
								newProjectExists = true;
							}

							elementData.updateProject(updatedProject);

							elementData.setReloadElementCache(true);

							syncInfoDownload.increaseCountProjectsUpdated(1);

							elementData.addProjectToMakeVisible(updatedProject);

							// Alle Tasks ermitteln, die in dem aktualisierten Projekt enthalten sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Task-Objekt
							for (ch.talnofen.tm.androidtimerecorder.model.Task task : elementData.getMapTasksFromDatabase().values()) {
								if (task.getProject().getProjectID().equals(updatedProject.getProjectID())) {
									task.setProject(updatedProject);
								}
							}

							// Alle Einträge ermitteln, die im aktualisierten Projekt enthalten sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Entry-Objekt
							for (Entry entry : elementData.getEntries().values()) {
								if (entry.getProject().getProjectID().equals(updatedProject.getProjectID())) {
									entry.setProject(updatedProject);
								}
							}
						}

					} else {
						// Insert-Project
						Domain prjDomain = searchDomain(prj.getDomainId(), elementData, false);
						if (prjDomain != null) {
							// A missing color or one Color.parseColor rejects becomes -1.
							if (prj.getColor() != null) {
								try {
									color = Color.parseColor(prj.getColor());
								} catch (Exception e) {
									Logger.error("AsyncSynchronizationTask", "updateProject(): (Sync&Team -> APP) Fehler beim Konvertieren von Projekt-Farbe! [project.getColor(): " + prj.getColor() + "]", e);
									color = -1;
								}
							} else {
								color = -1;
							}
							ContentValues newProjectValues = timeRecorderActivity.createProjectContentValues(prjDomain, prj.getId(), prj.getName(), prj.getExtra1(), prj.getExtra2(), color, false,
									true, projectCount + index, lastChange, SyncState.SYNCED);
							insertValues.add(newProjectValues);
							int[] insertCount = mapProjectInsertCount.get(prjDomain);
							if (insertCount == null) {
								insertCount = new int[]{0};
								mapProjectInsertCount.put(prjDomain, insertCount);
							}
							insertCount[0]++;
							syncInfoDownload.increaseCountProjectsCreated(1);
							index++;
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Create-Project fehlgeschlagen - Parent-Domain nicht gefunden! Project-ID = " + prj.getId() + " / Domain-ID = " + prj.getDomainId());
						}
					}
				}
				first = false;
			}
			// Insert aller neuen Projekte (vorhin waren diese nur im ContentValues vorbereitet, die Markierung "ProjectToMakeVisible" musste aber erst nachträglich "geloggt" werden)
			if (!insertValues.isEmpty()) {
				ContentValues[] arrayInsertValues = insertValues.toArray(new ContentValues[insertValues.size()]);
				// After the bulk insert, the project map is cleared and reloaded from the
				// database. The new projects then exist as model objects and can be marked
				// visible, but projects updated earlier are also replaced by fresh copies.
				TimeRecorderProvider.bulkInsertProjects(timeRecorderActivity, mapProjectInsertCount, arrayInsertValues);
				elementData.getMapProjectsFromDatabase().clear();
				first = true;
				for (ContentValues cvProject : insertValues) {
					String id = cvProject.getAsString("_id");
					existingProject = searchProject(id, elementData, first, SyncState.NORMAL, SyncState.SYNCED);
					if (existingProject != null) {
						elementData.setReloadElementCache(true);
						elementData.addProjectToMakeVisible(existingProject);
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Keine 'ProjectToMakeVisible' und 'ReloadProjectsCache' Anweisung weil neues Project mit der ID " + id + " in ElementData nicht gefunden wurde!");
					}
					first = false;
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - Projects - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 47.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (3) - Task
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getTasks() != null && !transferSyncResponse.getTasks().isEmpty()) {

			ch.talnofen.tm.androidtimerecorder.model.Task existingTask;
			ch.talnofen.tm.androidtimerecorder.model.Task oldTask;
			ch.talnofen.tm.androidtimerecorder.model.Project parentProject;
			String lastChange;
			String nameExtString;

			List<ContentValues> insertTaskValues = new ArrayList<>();
			Map<Domain, int[]> mapTaskInsertCount = new HashMap<>();
			boolean first = true;
			boolean first2 = true;
			for (Task task : transferSyncResponse.getTasks()) {
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(task.getLastChangeSync()));
				existingTask = searchTask(task.getId(), elementData, first);

				if (existingTask == null || !existingTask.getLastChange().equals(lastChange)) {
					// Nur wenn Task nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (existingTask != null) {
						// Update-Task - eine Kopie der bestehenden Task-Instanz behält die bisherigen Informationen
						oldTask = new ch.talnofen.tm.androidtimerecorder.model.Task(existingTask.getProject(), existingTask.getTask(), existingTask.getTaskID(), existingTask.getExtra1(), existingTask.getExtra2(),
								existingTask.getState(), existingTask.getSyncState(), existingTask.isActive(), existingTask.getLocationInterval(), existingTask.isAutoImportTaskDetails(), existingTask.isShowOptionPanelOnImportTaskdetail(), existingTask.getSortOrder());

						// oldTask keeps the project and sync state from before the update. The two
						// checks below need both.
						existingTask = timeRecorderActivity.updateTask(task, existingTask, lastChange, SyncState.SYNCED,
								syncTeamObjectAsSyncedAndActive ? TaskState.NORMAL : existingTask.getState(), syncTeamObjectAsSyncedAndActive ? true : existingTask.isActive());
						if (existingTask != null) {
							if (oldTask.getSyncState() == SyncState.NO_SYNC_DELETED) {
								newProjectExists = true;
							}
							elementData.updateTask(existingTask);
							elementData.setReloadElementCache(true);
							syncInfoDownload.increaseCountTasksUpdated(1);

							elementData.addTaskToMakeVisible(existingTask);
							// Wenn Task den Parent geändert hat, wird der Task mit dem vorherigen Parent als unsichtbar markiert
							if (!task.getProjectId().equals(oldTask.getProject().getProjectID())) {
								elementData.addTaskToMakeInvisible(oldTask);
							}

							// Alle Entries ermitteln, welche Kindstasks von dem aktualisierten Task sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Entry-Objekt
							for (Entry entry : elementData.getEntries().values()) {
								if (entry.getTaskID().equals(existingTask.getTaskID())) {
									// Entries only store the task value returned by getTask(), so
									// it is copied again to reflect a renamed task.
									entry.setTask(existingTask.getTask());
								}
							}
						}

					} else {
						// Insert-Task
						parentProject = searchProject(task.getProjectId(), elementData, first2);
						if (parentProject != null) {
							// An empty or missing name is stored as "?".
							nameExtString = task.getName() != null && !task.getName().isEmpty() ? task.getName() : "?";
							ContentValues newTaskValues = timeRecorderActivity.createTaskContentValues(parentProject, task.getId(), nameExtString, task.getExtra1(), task.getExtra2(),
									lastChange, true, task.getLocationInterval(), 0, SyncState.SYNCED);
							insertTaskValues.add(newTaskValues);
							int[] insertCount = mapTaskInsertCount.get(parentProject.getDomain());
							if (insertCount == null) {
								insertCount = new int[]{0};
								mapTaskInsertCount.put(parentProject.getDomain(), insertCount);
							}
							insertCount[0]++;
							syncInfoDownload.increaseCountTasksCreated(1);
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Create-Task fehlgeschlagen - Parent-Project nicht gefunden! Task-ID = " + task.getId() + " / Project-ID = " + task.getProjectId());
						}
						first2 = false;
					}
				}
				first = false;
			}
			// Insert aller neuen Tasks (vorhin waren diese nur im ContentValues vorbereitet, die Markierung "TaskToMakeVisible" musste aber erst nachträglich "geloggt" werden)
			if (!insertTaskValues.isEmpty()) {
				ContentValues[] arrayInsertTaskValues = insertTaskValues.toArray(new ContentValues[insertTaskValues.size()]);
				// Same clear-and-reload as for projects. New tasks are looked up with states
				// NORMAL or SYNCED after the bulk insert.
				TimeRecorderProvider.bulkInsertTasks(timeRecorderActivity, mapTaskInsertCount, arrayInsertTaskValues);
				elementData.getMapTasksFromDatabase().clear();
				first = true;
				for (ContentValues cvTask : insertTaskValues) {
					String id = cvTask.getAsString("_id");
					existingTask = searchTask(id, elementData, first, SyncState.NORMAL, SyncState.SYNCED);
					if (existingTask != null) {
						elementData.addTaskToMakeVisible(existingTask);
						elementData.setReloadElementCache(true);
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Keine 'TaskToMakeVisible' und 'ReloadTasksCache' Anweisung weil neuer Task mit der ID " + id + " in ElementData nicht gefunden wurde!");
					}
					first = false;
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData(): Tasks - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 49.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// Set for any project or task that came back from NO_SYNC_DELETED.
		if (newProjectExists) {
			TimeRecorderProvider.resetElementCountCaches();
		}

		/**********************
		/*** (4) - Entry
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getEntriesLocalCopy() != null && !transferSyncResponse.getEntriesLocalCopy().isEmpty()) {

			List<ContentValues> insertEntryValues = new ArrayList<>();
			Map<Domain, int[]> mapEntryInsertCount = new HashMap<>();

			Map<String, Entry> updatedEntries = new HashMap<>();
			Map<String, Entry> createdEntries = new HashMap<>();

			List<Entry> entriesToMakeVisible = new ArrayList<>();

			int numEntries = transferSyncResponse.getEntriesLocalCopy().size();

			// Large downloads announce their progress steps in advance, and the loop below
			// increments progress once per 5000 entries.
			if (numEntries > 5000) {
				float numSteps = numEntries / 5000;
				timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 5.0f);
			}

			long t0_1;

			long timeUpdateEntries = 0;
			long timeUpdateEntriesCache = 0;
			long timeCheckEquality = 0;
			long timeSearchEntry = 0;
			long timeSearchTask = 0;
			long timePrepareEntryUpdate = 0;

			long timeInsertEntries = 0;
			long timePrepareEntryInsert = 0;

			int counterProgressChunkItems = 0;

			Entry existingEntry;
			ch.talnofen.tm.androidtimerecorder.model.Task entryTask;
			boolean needsUpdate;
			boolean first = true;
			boolean first2 = true;
			ArrayList<ContentProviderOperation> entryContentProviderOperations = new ArrayList<>();
			for (GttSyncEntry gttSyncEntry : transferSyncResponse.getEntriesLocalCopy()) {
				counterProgressChunkItems++;
				if (counterProgressChunkItems == 5000) {
					timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
					counterProgressChunkItems = 0;
				}

				t0_1 = System.nanoTime();
				// Überprüfe ob Entry bereits vorhanden
				boolean searchLoadElementCacheIfNecessary = numEntries < 100;
				existingEntry = searchEntry(gttSyncEntry.getId(), elementData, first, searchLoadElementCacheIfNecessary);
				first = numEntries < 100;
				timeSearchEntry += (System.nanoTime() - t0_1);
				needsUpdate = false;
				if (existingEntry != null) {
					// Entry ist schon vorhanden - prüfen ob ein Update nötig ist
					t0_1 = System.nanoTime();
					// Only an existing entry that SyncUtil finds different is rewritten; an equal
					// one is skipped without any write.
					needsUpdate = SyncUtil.getInstance().checkUpdateNeedness(existingEntry, gttSyncEntry);
					timeCheckEquality += (System.nanoTime() - t0_1);
				}
				if (existingEntry != null) {
					// Entry ist schon vorhanden
					if (needsUpdate) {
						t0_1 = System.nanoTime();
						entryTask = searchTask(gttSyncEntry.getTaskId(), elementData, first2);
						timeSearchTask += (System.nanoTime() - t0_1);
						if (entryTask != null) {
							t0_1 = System.nanoTime();
							// convertEntry throws when the entry's end precedes its start, and
							// that exception is not caught in this method.
							ch.talnofen.tm.androidtimerecorder.model.Entry entry = convertEntry(gttSyncEntry, entryTask.getProject(), entryTask);
							entry.setSyncState(SyncState.SYNCED);
							updatedEntries.put(entry.getEntryID(), entry);
							entriesToMakeVisible.add(entry);
							// The update sets sync state, parents, times, detail, location and
							// recording flag, and resets take_server_stop_time to 0. The rows are
							// written later in batches, not here.
							ContentProviderOperation operation = ContentProviderOperation.newUpdate(TimeRecorderProvider.Entry.CONTENT_URI).withSelection("_id = ?", new String[]{entry.getEntryID()})
									.withValue("sync_state", SyncState.SYNCED.getCode())
									.withValue("project_id", entryTask.getProject().getProjectID())
									.withValue("task_id", entryTask.getTaskID())
									.withValue("entry_start", entry.getEntryStart())
									.withValue("entry_end", entry.getEntryEnd())
									.withValue("timezone_offset", entry.getTimeZoneOffset())
									.withValue("task_detail", entry.getTaskdetail())
									.withValue("location", entry.getLocation())
									.withValue("take_server_stop_time", 0)
									.withValue("recording", entry.isRecording() ? 1 : 0)
									.build();
							entryContentProviderOperations.add(operation);
							timePrepareEntryUpdate += (System.nanoTime() - t0_1);
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Update-Entry fehlgeschlagen - Parent-Task nicht gefunden! Entry-ID = " + existingEntry.getEntryID() + " / Task-ID = " + gttSyncEntry.getTaskId());
						}
						first2 = false;
					}
				} else {

					t0_1 = System.nanoTime();
					// Entry ist nicht vorhanden - Check ob Task vorhanden
					entryTask = searchTask(gttSyncEntry.getTaskId(), elementData, first2);
					timeSearchTask += (System.nanoTime() - t0_1);
					if (entryTask != null) {

						t0_1 = System.nanoTime();

						// A rejected entry (end before start) is logged and skipped. The remaining
						// entries are still inserted.
						try {

							// Insert-Entry
							ch.talnofen.tm.androidtimerecorder.model.Entry entry = convertEntry(gttSyncEntry, entryTask.getProject(), entryTask);
							entry.setSyncState(SyncState.SYNCED);
							ContentValues newEntryValues = timeRecorderActivity.createEntryContentValues(entry, SyncState.SYNCED);

							insertEntryValues.add(newEntryValues);
							// Counts inserts per domain; bulkInsertEntries receives these counts
							// together with the rows.
							int[] insertCount = mapEntryInsertCount.get(entryTask.getProject().getDomain());
							if (insertCount == null) {
								insertCount = new int[]{0};
								mapEntryInsertCount.put(entryTask.getProject().getDomain(), insertCount);
							}
							insertCount[0]++;

							createdEntries.put(entry.getEntryID(), entry);
							entriesToMakeVisible.add(entry);

							timePrepareEntryInsert += (System.nanoTime() - t0_1);
						} catch (IllegalArgumentException iae) {
							Logger.error("AsyncSynchronizationTask", "storeIncomingData() - entry mit der id " + gttSyncEntry.getId() + " wird verworfen! ", iae);
						}
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - entry mit der id " + gttSyncEntry.getId() + " wird verworfen weil der Task mit der id " + gttSyncEntry.getTaskId() + " nicht vorhanden ist!");
					}
					first2 = false;
				}
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(55f);

			t0_1 = System.nanoTime();

			// The caches in ElementData are updated before the database writes below, whose
			// failures are only logged.
			if (!updatedEntries.isEmpty()) {
				syncInfoDownload.increaseCountEntriesUpdated(updatedEntries.size());
				elementData.setReloadEntriesCache(true);
				elementData.updateEntries(updatedEntries);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(56f);

			if (!createdEntries.isEmpty()) {
				syncInfoDownload.increaseCountEntriesCreated(createdEntries.size());
				elementData.setReloadEntriesCache(true);
				elementData.updateEntries(createdEntries);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(57f);

			if (!entriesToMakeVisible.isEmpty()) {
				elementData.addEntriesToMakeVisible(entriesToMakeVisible);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(58f);

			timeUpdateEntriesCache += (System.nanoTime() - t0_1);

			if (!entryContentProviderOperations.isEmpty()) {
				t0_1 = System.nanoTime();
				try {
					int numberOfUpdates = entryContentProviderOperations.size();
					if (numberOfUpdates > 2000) {
						float numSteps = numberOfUpdates / 2000;
						timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 10.0f);
					}
					// Applies the updates in batches of at most 2000 operations. With 4500
					// operations the batches hold 2000, 2000 and 500. A RemoteException or
					// OperationApplicationException stops the remaining batches and is only
					// logged.
					while (!entryContentProviderOperations.isEmpty()) {
						if (entryContentProviderOperations.size() > 2000) {
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
							// Liste in Batches von 2000 Operationen partitionieren
							ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
							batchList.addAll(entryContentProviderOperations.subList(0, 2000));
							ArrayList<ContentProviderOperation> newEntryContentProviderOperations = new ArrayList<>();
							// Verbleibende Items in neue Liste
							newEntryContentProviderOperations.addAll(entryContentProviderOperations.subList(2000, entryContentProviderOperations.size()));
							// Update in DB mit erster Partition Liste
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batchList);
							// Von Liste löschen
							entryContentProviderOperations = newEntryContentProviderOperations;
						} else {
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", entryContentProviderOperations);
							entryContentProviderOperations.clear();
						}
					}
				} catch (RemoteException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entries!", e);
				} catch (OperationApplicationException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entries!", e);
				}
				timeUpdateEntries += (System.nanoTime() - t0_1);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(68f);

			if (!insertEntryValues.isEmpty()) {
				t0_1 = System.nanoTime();
				int numberOfInserts = insertEntryValues.size();
				if (numberOfInserts > 2000) {
					float numSteps = numberOfInserts / 2000;
					timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 12.0f);
				}

				// Inserts at most 2000 rows per call. The list is replaced by a subList view of
				// its remainder each round, and clear() on the last view empties that range. With
				// 4500 rows the calls insert 2000, 2000 and 500.
				while (!insertEntryValues.isEmpty()) {
					if (insertEntryValues.size() > 2000) {
						timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
						ContentValues[] cvArray = insertEntryValues.subList(0, 2000).toArray(new ContentValues[2000]);
						// Verbleibende Items in neue Liste
						insertEntryValues = insertEntryValues.subList(2000, insertEntryValues.size());
						// Insert in DB mit erster Partition Liste
						TimeRecorderProvider.bulkInsertEntries(timeRecorderActivity, mapEntryInsertCount, cvArray);
					} else {
						ContentValues[] cvArray = insertEntryValues.toArray(new ContentValues[insertEntryValues.size()]);
						insertEntryValues.clear();
						TimeRecorderProvider.bulkInsertEntries(timeRecorderActivity, mapEntryInsertCount, cvArray);
					}
				}
				timeInsertEntries += (System.nanoTime() - t0_1);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(70f);

			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeCheckEquality = " + timeCheckEquality / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeSearchEntry = " + timeSearchEntry / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeSearchTask = " + timeSearchTask / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timePrepareEntryUpdate = " + timePrepareEntryUpdate / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeUpdateEntries = " + timeUpdateEntries / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timePrepareEntryInsert = " + timePrepareEntryInsert / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeInsertEntries = " + timeInsertEntries / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeUpdateEntriesCache = " + timeUpdateEntriesCache / 1e6 + " ms");
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData(): Entries - t = " + (t1 - t0) / 1e6 + " ms");

		/**********************
		/*** (5) - DeletedObject
		 */
		/*
		 * Vom Server gemeldete gelöschte Objekte, die nicht von der App als gelöscht hochgeladen wurden:
		 * Domains, Projekte und Tasks werden als NO_SYNC_DELETED markiert, Entries werden gelöscht.
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getDeletedObjects() != null && !transferSyncResponse.getDeletedObjects().isEmpty()) {

			Logger.debug("AsyncSynchronizationTask", "onPostExecute(): transferSyncResponse.getDeletedObjects().size() = " + transferSyncResponse.getDeletedObjects().size() + ")");
			boolean wasUploadedAsDeleted;
			boolean first = true;
			boolean first2 = true;
			boolean first3 = true;
			boolean first4 = true;
			for (DeletedObject deletedObject : transferSyncResponse.getDeletedObjects()) {

				wasUploadedAsDeleted = false;
				// Deletions this app uploaded itself are skipped here and handled in the
				// acknowledgment step below. Each check scans the whole uploaded list.
				if (transferSyncRequest.getDeletedObjects() != null) {
					for (DeletedObject deletedObject2 : transferSyncRequest.getDeletedObjects()) {
						if (deletedObject2.getId().equals(deletedObject.getId())) {
							wasUploadedAsDeleted = true;
							break;
						}
					}
				}
				if (!wasUploadedAsDeleted) {
					Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = " + deletedObject.getType() + " (id = " + deletedObject.getId() + ") - wurde nicht als gel\u00f6scht hochgeladen und wird darum nur als gel\u00f6scht markiert.");

					if (Integer.parseInt(deletedObject.getType()) == 7) {

						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ")");
						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());

						// The deletion count rises even when no row matched. The cached copy is
						// only updated when exactly one row changed.
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountDomainsDeleted(1);
						if (updatedRows == 1) {

							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - updatedRows == 1");
							// Im Cache die Markierung "No Sync Deleted" nachführen
							Domain domain = searchDomain(deletedObject.getId(), elementData, first);
							if (domain != null) {
								Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - domain.name = " + domain.getName());
								domain.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateDomain(domain);
								elementData.setReloadElementCache(true);
								// Deleted domains go to the visible list, so their views are
								// refreshed rather than removed.
								elementData.addDomainToMakeVisible(domain);
							} else {
								Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - domain == null");
							}
							first = false;
						} else {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - updatedRows = " + updatedRows);
						}

					} else if (Integer.parseInt(deletedObject.getType()) == 1) {

						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());
						// With the active-state setting on, the project is also made inactive and
						// HIDDEN. It then lands in both the visible and the invisible lists, so
						// onPostExecute adds its line and then removes it.
						if (syncTeamObjectAsSyncedAndActive) {
							cv.put("active", 0);
							cv.put("state", ProjectState.HIDDEN.getCode());
						}
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountProjectsDeleted(1);
						if (updatedRows == 1) {
							// Im Cache die Markierung "No Sync Deleted" nachführen
							ch.talnofen.tm.androidtimerecorder.model.Project project = searchProject(deletedObject.getId(), elementData, first2);
							if (project != null) {
								project.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateProject(project);
								elementData.setReloadElementCache(true);
								elementData.addProjectToMakeVisible(project);
								if (syncTeamObjectAsSyncedAndActive) {
									elementData.addProjectToMakeInvisible(project);
								}
							}
							first2 = false;
						}

					} else if (Integer.parseInt(deletedObject.getType()) == 2) {

						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());
						// Same handling as for projects, using the task state codes and the two
						// task lists.
						if (syncTeamObjectAsSyncedAndActive) {
							cv.put("active", 0);
							cv.put("state", TaskState.HIDDEN.getCode());
						}
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountTasksDeleted(1);
						if (updatedRows == 1) {
							// Im Cache die Markierung "No Sync Deleted" nachführen
							ch.talnofen.tm.androidtimerecorder.model.Task task = searchTask(deletedObject.getId(), elementData, first3);
							if (task != null) {
								task.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateTask(task);
								elementData.setReloadElementCache(true);
								elementData.addTaskToMakeVisible(task);
								if (syncTeamObjectAsSyncedAndActive) {
									elementData.addTaskToMakeInvisible(task);
								}
							}
							first3 = false;
						}


					} else if (Integer.parseInt(deletedObject.getType()) == 3) {

						// Entries are deleted outright, not marked. Below 100 reported deletions
						// each lookup loads only that row; otherwise the first lookup loads the
						// whole entry table.
						Entry entry = searchEntry(deletedObject.getId(), elementData, first4, transferSyncResponse.getDeletedObjects().size() < 100);
						first4 = transferSyncResponse.getDeletedObjects().size() < 100;
						if (entry != null) {
							syncInfoDownload.increaseCountEntriesDeleted(1);
							TimeRecorderProvider.deleteEntry(timeRecorderActivity, entry);
							// Für Rebuild als "to-be-removed" markieren
							elementData.addEntryToRemove(entry);
							elementData.setReloadEntriesCache(true);
						}
					}
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - DeletedObjects (mark as deleted) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 82.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// Vom Server bestätigte, als gelöscht hochgeladene Objekte aus der DeletedObject-Tabelle entfernen
		t0 = System.nanoTime();
		if (transferSyncRequest.getDeletedObjects() != null && !transferSyncRequest.getDeletedObjects().isEmpty()) {

			if (transferSyncResponse.getDeletedObjects() == null) {
				// Vom Server wurden keine gelöschten Objekte gemeldet, also nichts zu tun.
				syncInfoDownload.setCountDeletedObjectAcknowledge(0);
			} else {
				// The acknowledged count is the size of the whole server list, not the number of
				// matches with uploaded deletions.
				syncInfoDownload.setCountDeletedObjectAcknowledge(transferSyncResponse.getDeletedObjects().size());
				for (DeletedObject deletedObject : transferSyncResponse.getDeletedObjects()) {

					boolean wasUploadedAsDeleted = false;
					for (DeletedObject deletedObject2 : transferSyncRequest.getDeletedObjects()) {
						if (deletedObject2.getId().equals(deletedObject.getId())) {
							wasUploadedAsDeleted = true;
							break;
						}
					}

					if (wasUploadedAsDeleted) {
						// Objekt wurde als gelöscht hochgeladen und vom Server als gelöscht gemeldet, also DeletedObject-Eintrag aus der DB löschen
						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = " + deletedObject.getType() + " (id = " + deletedObject.getId() + ")-  wurde als gel\u00f6scht hochgeladen und wird darum nun in der App gel\u00f6scht.");

						// Removes the local deletion record only for objects that were both
						// uploaded as deleted and reported back by the server. Others stay and are
						// sent again next time.
						timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.DeletedObject.CONTENT_URI, "_id=?", new String[]{deletedObject.getId()});
					}
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - DeletedObjects (delete from DB) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 85.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (6) - SyncedObject
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getSyncedObjectsLocalCopy() != null && !transferSyncResponse.getSyncedObjectsLocalCopy().isEmpty()) {

			ArrayList<ContentProviderOperation> operations2 = new ArrayList<>();
			String newLastChange;
			boolean first = true;
			boolean first2 = true;
			boolean first3 = true;
			boolean first4 = true;
			for (SyncedObject syncedObject : transferSyncResponse.getSyncedObjectsLocalCopy()) {

				Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = " + syncedObject.getType() + " (id = " + syncedObject.getId() + ") - wurde hochgeladen und wird als SYNCED in die DB geschrieben.");

				// The server confirms objects it accepted. Domains, projects and tasks are set to
				// SYNCED with the server's change time directly in the database; the cached copy
				// is only changed when exactly one row matched and its state is NORMAL or SYNCED.
				if (Integer.parseInt(syncedObject.getType()) == 7) {

					Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ")");

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountDomainsSynced(1);
					if (updatedRows == 1) {

						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - updatedRows == 1");
						// Im Cache die Markierung "SYNCED" nachführen
						Domain domain = searchDomain(syncedObject.getId(), elementData, first, SyncState.NORMAL, SyncState.SYNCED);
						if (domain != null) {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - domain.name = " + domain.getName());
							domain.setSyncState(SyncState.SYNCED);
							domain.setLastChange(newLastChange);
							elementData.updateDomain(domain);
							elementData.addDomainToMakeVisible(domain);
						} else {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - domain == null");
						}
						first = false;
					} else {
						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - updatedRows = " + updatedRows);
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 1) {

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountProjectsSynced(1);
					if (updatedRows == 1) {
						// Im Cache die Markierung "SYNCED" nachführen
						ch.talnofen.tm.androidtimerecorder.model.Project project = searchProject(syncedObject.getId(), elementData, first2, SyncState.NORMAL, SyncState.SYNCED);
						if (project != null) {
							project.setSyncState(SyncState.SYNCED);
							project.setLastChange(newLastChange);
							elementData.updateProject(project);
							elementData.addProjectToMakeVisible(project);
						}
						first2 = false;
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 2) {

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountTasksSynced(1);
					if (updatedRows == 1) {
						// Im Cache die Markierung "SYNCED" nachführen
						ch.talnofen.tm.androidtimerecorder.model.Task task = searchTask(syncedObject.getId(), elementData, first3, SyncState.NORMAL, SyncState.SYNCED);
						if (task != null) {
							task.setSyncState(SyncState.SYNCED);
							task.setLastChange(newLastChange);
							elementData.updateTask(task);
							elementData.addTaskToMakeVisible(task);
						}
						first3 = false;
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 3) {

					ch.talnofen.tm.androidtimerecorder.model.Entry entry = searchEntry(syncedObject.getId(), elementData, first4, transferSyncResponse.getSyncedObjectsLocalCopy().size() < 100);
					first4 = transferSyncResponse.getSyncedObjectsLocalCopy().size() < 100;

					// An entry is only rewritten when its state or last-change value differs. The
					// confirmation counter rises for every entry found, written or not.
					if (entry != null) {
						String newLastChangeToSet = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
						if (entry.getSyncState() != SyncState.SYNCED || entry.getLastChange() == null || !entry.getLastChange().equals(newLastChangeToSet)) {
							ContentProviderOperation operation = ContentProviderOperation.newUpdate(TimeRecorderProvider.Entry.CONTENT_URI).withSelection("_id = ?", new String[]{entry.getEntryID()})
									.withValue("sync_state", SyncState.SYNCED.getCode())
									.withValue("last_change", newLastChangeToSet)
									.build();
							operations2.add(operation);
							entry.setSyncState(SyncState.SYNCED);
							entry.setLastChange(newLastChangeToSet);
							elementData.updateEntry(entry);
							elementData.addEntryToMakeVisible(entry);
						}
						syncInfoDownload.increaseCountEntriesSynced(1);
					}
				}
			}
			progressCurrent = 87.0f;
			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);
			// Same batching as the entry updates: at most 2000 operations per applyBatch, with
			// progress incremented after each batch. With 4500 operations, 2.25 is passed as the
			// step count.
			if (!operations2.isEmpty()) {
				try {
					float numberOfUpdates = operations2.size();
					if (numberOfUpdates > 2000.0f) {
						float numSteps = numberOfUpdates / 2000.0f;
						timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 8.0f);
					}
					while (!operations2.isEmpty()) {
						if (operations2.size() > 2000) {
							// Liste in Batches von 2000 Operationen partitionieren
							ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
							batchList.addAll(operations2.subList(0, 2000));
							ArrayList<ContentProviderOperation> newOperationList = new ArrayList<>();
							// Verbleibende Items in neue Liste
							newOperationList.addAll(operations2.subList(2000, operations2.size()));
							// Update in DB mit erster Partition Liste
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batchList);
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
							// Von Liste löschen
							operations2 = newOperationList;
						} else {
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", operations2);
							operations2.clear();
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
						}
					}
				} catch (RemoteException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entry-SyncStates!", e);
				} catch (OperationApplicationException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entry-SyncStates!", e);
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - SyncedObjects (update in DB) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 95.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// Rebuilding the element cache in onPostExecute requires complete entry data too. The maps
		// still empty are filled in dependency order (domains, projects, tasks), and then every
		// entry row, of any sync state, is added.
		if (elementData.isReloadElementCache() && !elementData.reloadEntriesCache) {
			// Wird der Element-Cache neu geladen, so werden auch die Entries neu geladen
			elementData.setReloadEntriesCache(true);
			if (elementData.getMapTasksFromDatabase().isEmpty()) {
				if (elementData.getMapProjectsFromDatabase().isEmpty()) {
					if (elementData.getMapDomainsFromDatabase().isEmpty()) {
						elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
					}
					elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
				}
				elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
			}
			elementData.getEntries().putAll(getEntriesFromDatabase(elementData.getMapTasksFromDatabase()));
		}
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(97.0f);

		logDownload(syncInfoDownload);

		return elementData;
	}

  /**
   * Scans the loaded values instead of a keyed get. A map that already holds even one domain
   * counts as loaded, so the table is never queried again. When states are given, a domain in
   * another state yields null.
   */
  private Domain searchDomain(String domainID, ElementData elementData, boolean
                              searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapDomainsFromDatabase().isEmpty()) {
      elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
    }
    for (Domain domain : elementData.getMapDomainsFromDatabase().values()) {
      if (domainID.equals(domain.getDomainID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (domain.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return domain;
          }
        } else {
          return domain;
        }
      }
    }
    return null;
  }

  /**
   * Loads domains before projects when needed, because loading projects requires the domain map.
   */
  private ch.talnofen.tm.androidtimerecorder.model.Project searchProject(String projectID, ElementData elementData,
                                boolean searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapProjectsFromDatabase().isEmpty()) {
      if (elementData.getMapDomainsFromDatabase().isEmpty()) {
        elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
      }
      elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
    }
    for (ch.talnofen.tm.androidtimerecorder.model.Project project : elementData.getMapProjectsFromDatabase().values()) {
      if (projectID.equals(project.getProjectID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (project.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return project;
          }
        } else {
          return project;
        }
      }
    }
    return null;
  }

  /**
   * Fills any empty map along the chain domains, projects and tasks before searching, since each
   * level needs the one above it.
   */
  private ch.talnofen.tm.androidtimerecorder.model.Task searchTask(String taskID, ElementData elementData,
                          boolean searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapTasksFromDatabase().isEmpty()) {
      if (elementData.getMapProjectsFromDatabase().isEmpty()) {
        if (elementData.getMapDomainsFromDatabase().isEmpty()) {
          elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
        }
        elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
      }
      elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
    }
    for (ch.talnofen.tm.androidtimerecorder.model.Task task : elementData.getMapTasksFromDatabase().values()) {
      if (taskID.equals(task.getTaskID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (task.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return task;
          }
        } else {
          return task;
        }
      }
    }
    return null;
  }

  /**
   * Has two load modes: searchOnlyTheEntry always fetches that single row, while
   * searchAlsoInDatabase loads the whole entry table only if no entry is loaded yet. Both first
   * make sure the task chain is loaded, since entries need their tasks. The state filter applies
   * as in the other search helpers.
   */
  private Entry searchEntry(String entryID, ElementData elementData, boolean
                            searchAlsoInDatabase, boolean searchOnlyTheEntry, SyncState... withSyncState) {
    if (searchOnlyTheEntry || (searchAlsoInDatabase && elementData.getEntries().isEmpty())) {
      if (elementData.getMapTasksFromDatabase().isEmpty()) {
        if (elementData.getMapProjectsFromDatabase().isEmpty()) {
          if (elementData.getMapDomainsFromDatabase().isEmpty()) {
            elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
          }
          elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
        }
        elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
      }
      if (searchOnlyTheEntry) {
        elementData.getEntries().putAll(getEntryFromDatabase(entryID, elementData.getMapTasksFromDatabase()));
      } else {
        elementData.getEntries().putAll(getEntriesFromDatabase(elementData.getMapTasksFromDatabase()));
      }
    }
    Entry entry = elementData.getEntries().get(entryID);
    if (entry != null && entryID.equals(entry.getEntryID())) {
      if (withSyncState != null && withSyncState.length > 0) {
        for (SyncState syncState : withSyncState) {
          if (entry.getSyncState() == syncState) {
            return entry;
          }
        }
      } else {
        return entry;
      }
    }
    return null;
  }

  public Entry convertEntry(GttSyncEntry onlineEntry, ch.talnofen.tm.androidtimerecorder.model.Project project,
      ch.talnofen.tm.androidtimerecorder.model.Task task) {
    // A server-deleted entry becomes NO_SYNC_DELETED, and every other one NORMAL. The callers in
    // this class override it with SYNCED right after.
    SyncState syncState = SyncState.NORMAL;
    if (onlineEntry.getDeleted()) {
      syncState = SyncState.NO_SYNC_DELETED;
    }
    if (onlineEntry.getEnd() < onlineEntry.getStart()) {
      throw new IllegalArgumentException("convertEntry() - " +
          "entryStart muss vor entryEnd liegen " +
          " - entryStart = " + onlineEntry.getStart() + " |  entryEnd = " + onlineEntry.getEnd()
          + " | entryID = " + onlineEntry.getId());
    }
    // The server offset is multiplied by 1000 before it is stored, so 3600 becomes 3600000.
    Entry entry = new Entry(onlineEntry.getStart(), onlineEntry.getEnd(), onlineEntry.getTimeZoneOffset() *
        1000/* Offset in ms (!!!) */, project, task.getTask(), task.getTaskID(), onlineEntry
        .getDetail(), onlineEntry.getId(), syncState, onlineEntry.getRecording(), false, onlineEntry.getLocation());
    entry.setLastChange(DateUtil.getDatabaseFormatDateString(new Date(onlineEntry.getLastChangeSync())));
    return entry;
  }

  /**
   * Writes the upload counters from doInBackground, one log line each.
   */
  public void logUpload(SyncInfoUpload syncInfoUpload) {
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: " + syncInfoUpload.getTimestamp());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Domains  u/c = " + syncInfoUpload.getCountDomainsUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Domains    d = " + syncInfoUpload.getCountDomainsDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Projects u/c = " + syncInfoUpload.getCountProjectsUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Projects   d = " + syncInfoUpload.getCountProjectsDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Tasks    u/c = " + syncInfoUpload.getCountTasksUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Tasks      d = " + syncInfoUpload.getCountTasksDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Entries  u/c = " + syncInfoUpload.getCountEntriesUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Entries    d = " + syncInfoUpload.getCountEntriesDeleted());
  }

  /**
   * Writes the created, updated, deleted and synced counters per element type gathered by
   * storeIncomingData, plus the acknowledgment count.
   */
  public void logDownload(SyncInfoDownload syncInfoDownload) {
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: " + syncInfoDownload.getTimestamp());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   c = " + syncInfoDownload.getCountDomainsCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   u = " + syncInfoDownload.getCountDomainsUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   d = " + syncInfoDownload.getCountDomainsDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   s = " + syncInfoDownload.getCountDomainsSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  c = " + syncInfoDownload.getCountProjectsCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  u = " + syncInfoDownload.getCountProjectsUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  d = " + syncInfoDownload.getCountProjectsDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  s = " + syncInfoDownload.getCountProjectsSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     c = " + syncInfoDownload.getCountTasksCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     u = " + syncInfoDownload.getCountTasksUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     d = " + syncInfoDownload.getCountTasksDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     s = " + syncInfoDownload.getCountTasksSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   c = " + syncInfoDownload.getCountEntriesCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   u = " + syncInfoDownload.getCountEntriesUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   d = " + syncInfoDownload.getCountEntriesDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   s = " + syncInfoDownload.getCountEntriesSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: DelObjAck   = " + syncInfoDownload
        .getCountDeletedObjectAcknowledge());
  }

  // Throws the given throwable without requiring it to be declared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Wraps a finished run for onPostExecute. uploadEncryptResult is never null in any construction
   * in this class, which the view refresh relies on. The response is null when the run stopped
   * before or without a server answer. Download results exist only for "OK", and element data only
   * for "OK" and "11".
   */
  static class BackgroundProcessResult {

    TransferSyncResponse transferSyncResponse;

    UploadEncryptResult uploadEncryptResult;

    DownloadDecryptResult downloadDecryptResult;

    ElementData elementData;

    public BackgroundProcessResult(TransferSyncResponse transferSyncResponse,
        UploadEncryptResult uploadEncryptResult, DownloadDecryptResult
                                       downloadDecryptResult, ElementData elementData) {
      this.transferSyncResponse = transferSyncResponse;
      this.uploadEncryptResult = uploadEncryptResult;
      this.downloadDecryptResult = downloadDecryptResult;
      this.elementData = elementData;
    }

    public TransferSyncResponse getTransferSyncResponse() {
      return transferSyncResponse;
    }

    public UploadEncryptResult getUploadEncryptResult() {
      return uploadEncryptResult;
    }

    public DownloadDecryptResult getDownloadDecryptResult() {
      return downloadDecryptResult;
    }

    public ElementData getElementData() {
      return elementData;
    }
  }

  /**
   * Produced by storeIncomingData on the background thread and read by onPostExecute. The four
   * maps hold database rows keyed by id and are loaded lazily, an empty map meaning "not loaded".
   * The lists name the elements whose views must be added, removed or refreshed.
   */
  public static class ElementData {

    /**
     * Set whenever a domain, project or task changed. onPostExecute then rebuilds the DataMediator
     * caches, and storeIncomingData also reloads all entries.
     */
    private boolean reloadElementCache = false;

    /**
     * Set when entries were created, updated or deleted. storeIncomingData reads it to avoid
     * loading all entries a second time; onPostExecute does not read it.
     */
    private boolean reloadEntriesCache = false;

    private HashMap<String, Domain> mapDomainsFromDatabase = new HashMap<>();

    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> mapProjectsFromDatabase = new HashMap<>();

    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> mapTasksFromDatabase = new HashMap<>();

    private HashMap<String, Entry> entries = new HashMap<>();

    private List<Domain> domainsToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Project> projectsToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Project> projectsToMakeInvisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Task> tasksToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Task> tasksToMakeInvisible = new ArrayList<>();

    /**
     * Keyed by entry id, so each entry is refreshed once; the first instance added is the one
     * kept.
     */
    private Map<String, Entry> mapEntriesToMakeVisible = new HashMap<>();

    private List<Entry> entriesToRemove = new ArrayList<>();

    public boolean isReloadElementCache() {
      return reloadElementCache;
    }

    public void setReloadElementCache(boolean reloadElementCache) {
      this.reloadElementCache = reloadElementCache;
    }

    public boolean isReloadEntriesCache() {
      return reloadEntriesCache;
    }

    public void setReloadEntriesCache(boolean reloadEntriesCache) {
      this.reloadEntriesCache = reloadEntriesCache;
    }

    public HashMap<String, Domain> getMapDomainsFromDatabase() {
      return mapDomainsFromDatabase;
    }

    public HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> getMapProjectsFromDatabase() {
      return mapProjectsFromDatabase;
    }

    public HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> getMapTasksFromDatabase() {
      return mapTasksFromDatabase;
    }

    public HashMap<String, Entry> getEntries() {
      return entries;
    }

    public void setEntries(HashMap<String, Entry> entries) {
      this.entries = entries;
    }

    public List<Domain> getDomainsToMakeVisible() {
      return domainsToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsToMakeVisible() {
      return projectsToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsToMakeInvisible() {
      return projectsToMakeInvisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Task> getTasksToMakeVisible() {
      return tasksToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Task> getTasksToMakeInvisible() {
      return tasksToMakeInvisible;
    }

    public Map<String, Entry> getMapEntriesToMakeVisible() {
      return mapEntriesToMakeVisible;
    }

    public List<Entry> getEntriesToRemove() {
      return entriesToRemove;
    }

    /**
     * Replaces the domain stored under its id with the given object, so later searches return the
     * new instance.
     */
    public void updateDomain(Domain domain) {
      mapDomainsFromDatabase.remove(domain.getDomainID());
      mapDomainsFromDatabase.put(domain.getDomainID(), domain);
    }

    public void updateProject(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      mapProjectsFromDatabase.remove(project.getProjectID());
      mapProjectsFromDatabase.put(project.getProjectID(), project);
    }

    public void updateTask(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      mapTasksFromDatabase.remove(task.getTaskID());
      mapTasksFromDatabase.put(task.getTaskID(), task);
    }

    public void updateEntry(Entry entry) {
      entries.remove(entry);
      entries.put(entry.getEntryID(), entry);
    }

    public void updateEntries(Map<String, Entry> map) {
      entries.putAll(map);
    }

    /**
     * Keeps each domain once (by equals) and moves a repeated one to the end. Adding A to [A, B]
     * gives [B, A].
     */
    public void addDomainToMakeVisible(Domain domain) {
      if (domainsToMakeVisible.contains(domain)) {
        domainsToMakeVisible.remove(domain);
      }
      domainsToMakeVisible.add(domain);
    }

    public void addProjectToMakeVisible(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      if (projectsToMakeVisible.contains(project)) {
        projectsToMakeVisible.remove(project);
      }
      projectsToMakeVisible.add(project);
    }

    public void addProjectToMakeInvisible(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      if (projectsToMakeInvisible.contains(project)) {
        projectsToMakeInvisible.remove(project);
      }
      projectsToMakeInvisible.add(project);
    }

    public void addTaskToMakeVisible(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      if (tasksToMakeVisible.contains(task)) {
        tasksToMakeVisible.remove(task);
      }
      tasksToMakeVisible.add(task);
    }

    public void addTaskToMakeInvisible(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      if (tasksToMakeInvisible.contains(task)) {
        tasksToMakeInvisible.remove(task);
      }
      tasksToMakeInvisible.add(task);
    }

    /**
     * Unlike the domain, project and task lists, a repeated entry does not replace or move the one
     * already stored.
     */
    public void addEntryToMakeVisible(Entry entryToMakeVisible) {
      if (!mapEntriesToMakeVisible.containsKey(entryToMakeVisible.getEntryID())) {
        mapEntriesToMakeVisible.put(entryToMakeVisible.getEntryID(), entryToMakeVisible);
      }
    }

    public void addEntriesToMakeVisible(List<Entry> entries) {
      for (Entry entry : entries) {
        addEntryToMakeVisible(entry);
      }
    }

    /**
     * Keeps each entry once by equals, in the order first added.
     */
    public void addEntryToRemove(Entry entryToRemove) {
      if (!entriesToRemove.contains(entryToRemove)) {
        entriesToRemove.add(entryToRemove);
      }
    }

  }
}
