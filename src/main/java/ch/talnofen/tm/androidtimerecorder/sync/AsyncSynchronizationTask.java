package ch.talnofen.tm.androidtimerecorder.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.crypt.Encryptor;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;

import com.appspot.ggt_test_2.gttSync.model.DeletedObject;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferBaseResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialDownloadRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialDownloadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialUploadRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialUploadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import java.util.ArrayList;
import java.util.Collection;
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
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

    /**
     * Filled by decryptDownload and handed to the caller inside BackgroundProcessResult.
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
     */
    static class UploadEncryptResult {
        List<String> domainNames = new ArrayList<>();

        public List<String> getDomainNames() {
            return domainNames;
        }
    }

    private static final String TAG = "AsyncSynchronizationTask";

    private TimeRecorderActivity timeRecorderActivity;
    private String syncAccountName;
    private boolean manuallyStarted;
    private boolean showSyncToast;
    /**
     * Static, so it outlives this task instance and carries an open sync cycle into the next run.
     * While it is non-null, the next run skips collecting and uploading local changes and sends
     * only this cycle id. It is set by each partial upload response, overwritten by every sync
     * response, and cleared when the partial download loop ends.
     */
    private static String syncCycleUuid;

    public AsyncSynchronizationTask(final TimeRecorderActivity timeRecorderActivity, final String syncAccountName, final boolean manuallyStarted
            , final boolean showSyncToast) {
        this.timeRecorderActivity = timeRecorderActivity;
        this.syncAccountName = syncAccountName;
        this.manuallyStarted = manuallyStarted;
        this.showSyncToast = showSyncToast;
    }

    @Override
    protected Object doInBackground(final Void... arg0) {
        SyncUtil.getInstance().setDeferSyncProcess(true);
        timeRecorderActivity.startSyncIconRotaion();
        final SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

        Logger.error(TAG, "Background-Sync: Account = " + syncAccountName);
        final String uToken = SyncUtil.getInstance().getuToken(timeRecorderActivity, syncAccountName);

        // A missing or empty user token ends the task before any request. The local code returned
        // depends on the work-profile workaround setting.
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

        final String pToken = SyncUtil.getInstance().getPurchaseToken();

        Logger.debug(TAG, "Background-Sync: pToken = " + (pToken != null ? "***" : null));
        Logger.debug(TAG, "Background-Sync: payload = " + SyncUtil.getInstance().getPayload());
        Logger.debug(TAG, "Background-Sync: orderId = " + SyncUtil.getInstance().getPayload());

        // Set only when something was put in the editor. Paths that return without a change leave
        // the preferences untouched.
        boolean editorUsed = false;
        final SharedPreferences.Editor editor = preferences.edit();
        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(1f);
        try {
            final TransferSyncRequest transferSyncRequest = new TransferSyncRequest();
            // The same version string is sent in partial download requests below, so both must
            // change together.
            transferSyncRequest.setVersion("3.2.42");
            transferSyncRequest.setuToken(uToken);
            transferSyncRequest.setpToken(pToken);
            transferSyncRequest.setProductId(TimeRecorderActivity.SKU_PAID);
            // Created once and persisted so later syncs send the same client id. It is only
            // written in the finally block, so a run that dies before then produces a new id next
            // time.
            String clientUuid = preferences.getString("syncServiceClientUuid", null);
            if (clientUuid == null) {
                clientUuid = UUID.randomUUID().toString();
                editor.putString("syncServiceClientUuid", clientUuid);
                editorUsed = true;
            }
            transferSyncRequest.setClientUuid(clientUuid);

            // Stored as epoch milliseconds in a string. "0" means everything, and a full sync
            // forces it, giving new Date(0) as the database-format timestamp. A non-numeric stored
            // value makes parseLong throw into the outer catch. The millisecond string is what the
            // request gets; the formatted value only goes to syncInfoUpload.
            String lastSyncTS = preferences.getString("syncServicelastSyncTs", "0");

            // Defaults to true, so a fresh install or cleared preferences starts with a full sync.
            final boolean syncFullSyncRequired = preferences.getBoolean("syncServiceFullSyncRequired", true);
            final boolean syncDiffDetectedAtLastSync = preferences.getBoolean("syncServiceDiffDetectedAtLastSync", false);
            if (syncFullSyncRequired) {
                lastSyncTS = "0";
            }
            final String databaseLastSyncTS = DateUtil.getDatabaseFormatDateString(new Date(Long.parseLong(lastSyncTS)));

            final SyncInfoUpload syncInfoUpload = new SyncInfoUpload(databaseLastSyncTS);

            final HashMap<String, Domain> domains = getDomainsFromDatabase(SyncState.NORMAL, SyncState.SYNCED);
            final Collection<Domain> domainValues = domains.values();

            transferSyncRequest.setTotalDomainsCount(String.valueOf(domains.size()));

            Map<String, String> mapDomainEncryptionPasswords = TimeRecorderActivity.lookupMapDomainEncryptionPasswords(timeRecorderActivity);

            UploadEncryptResult uploadEncryptResult = new UploadEncryptResult();

            // Collect the names of domains whose password is missing or does not match the stored check value
            for (Domain domain : domains.values()) {
                // A domain passes only when its pwdCheck decrypts with the stored password to
                // exactly the domain name. One failing domain stops the whole sync before anything
                // is sent, rather than the domain being left out.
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
            if (uploadEncryptResult.getDomainNames().isEmpty()) {
                timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(2f, syncFullSyncRequired);

                // A non-null cycle id means a cycle is still open. In that case no domains,
                // projects, tasks, entries or deletions are collected or sent, and the counts in
                // syncInfoUpload keep their initial values.
                transferSyncRequest.setSyncCycleUuid(syncCycleUuid);
                if (syncCycleUuid == null) {

                    final ArrayList<com.appspot.ggt_test_2.gttSync.model.Domain> transferDomains =
                            new ArrayList<com.appspot.ggt_test_2.gttSync.model.Domain>();
                    for (Domain domain : domainValues) {
                        // An incremental sync uploads only NORMAL items. A full sync also resends
                        // SYNCED ones. Projects and tasks below follow the same rule.
                        if (syncFullSyncRequired || (domain.getSyncState() == SyncState.NORMAL)) {
                            transferDomains.add(SyncUtil.getInstance().getTransferDomain(domain));
                        }
                    }

                    final HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> projects =
                            getProjectsFromDatabase(domains, SyncState.NORMAL, SyncState.SYNCED);
                    final Collection<ch.talnofen.tm.androidtimerecorder.model.Project> ProjectValues = projects.values();
                    final ArrayList<Project> transferProjects = new ArrayList<Project>();

                    for (ch.talnofen.tm.androidtimerecorder.model.Project project : ProjectValues) {
                        if (syncFullSyncRequired || (project.getSyncState() == SyncState.NORMAL)) {
                            // A project is sent only while its domain is NORMAL or SYNCED. Tasks
                            // below additionally require the same of their project.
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
                    // Entries follow the same rule as the other items: NORMAL only, or NORMAL and
                    // SYNCED on a full sync.
                    SyncState[] syncStates;
                    if (syncFullSyncRequired) {
                        syncStates = new SyncState[]{SyncState.NORMAL, SyncState.SYNCED};
                    } else {
                        syncStates = new SyncState[]{SyncState.NORMAL};
                    }

                    final Map<String, Entry> entries = getEntriesFromDatabase(tasks, syncStates);

                    final int totalEntriesCount = entries.size();
                    Logger.info(TAG, "Background-Sync: totalEntriesCount = " + totalEntriesCount);

                    // More than 50000 entries ends the task with local code 1004 before any
                    // request is made.
                    if (totalEntriesCount <= 50000) {
                        final long totalEntriesCountEnd = System.nanoTime();
                        final double totalEntriesCountDuration = (double) (totalEntriesCountEnd - totalEntriesCountStart) / 1000000.0;
                        Logger.info(TAG, "Background-Sync: getEntriesFromDatabase t " + totalEntriesCountDuration + " ms");
                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(5f);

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
                        transferSyncRequest.setEntriesLocalCopy(new ArrayList<Entry>(entries.values()));
                        transferSyncRequest.setDeletedObjects(deletedObjects);

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(6f);
                        // If any domain cannot be encrypted, the task stops here and nothing has
                        // been sent yet. Partial uploads only start further below.
                        UploadEncryptResult uploadEncryptResult2 = encryptUpload(transferSyncRequest, mapDomainEncryptionPasswords);
                        if (uploadEncryptResult2.getDomainNames().size() > 0) {
                            return new BackgroundProcessResult(null, uploadEncryptResult2, null, null);
                        }

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(7f);

                        // The local total element count is attached only when there is nothing to
                        // upload. Otherwise the field stays unset.
                        if (transferDomains.isEmpty()
                                && transferProjects.isEmpty()
                                && transferTasks.isEmpty()
                                && transferSyncRequest.getEntriesLocalCopy().isEmpty()
                                && deletedObjects.isEmpty()) {
                            transferSyncRequest.setTotalElementsCount(lookupTotalElementsCount(syncFullSyncRequired, domainValues, ProjectValues,
                                    tasks, TaskValues, entries));
                        }
                    } else {
                        final TransferBaseResponse transferOut = new TransferBaseResponse();
                        transferOut.setCode("1004");
                        return transferOut;
                    }
                }
                transferSyncRequest.setDiffDetectedAtLastSync(syncDiffDetectedAtLastSync);
                transferSyncRequest.setLastSyncTS(lastSyncTS);

                logUpload(syncInfoUpload);

                if (Logger.DEBUG) {
                    Logger.debug(TAG, "doInBackground(): Ausgehender Transfer - transferSyncRequest = " + transferSyncRequest);
                }

                long createEntriesStringStart = System.nanoTime();
                if (transferSyncRequest.getEntriesLocalCopy() != null) {
                    // Entries are uploaded in chunks of 5000; larger uploads are sent as partial uploads
                    final float totalEntriesCountPartialSyncCounterStart = transferSyncRequest.getEntriesLocalCopy().size();
                    // Progress gets one step per 5000-entry chunk plus one. Example: 12000 entries
                    // gives 12000 / 5000 + 1 = 3.4 steps.
                    if (totalEntriesCountPartialSyncCounterStart > 5000) {
                        timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(
                                (totalEntriesCountPartialSyncCounterStart / 5000f) + 1f, 10.0f);
                    }

                    final boolean uploadOfRecordingEntries = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity)
                            .getBoolean("sync_recording_entries", true);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < transferSyncRequest.getEntriesLocalCopy().size(); i++) {
                        Entry entry = transferSyncRequest.getEntriesLocalCopy().get(i);

                        // Entries that are still recording are uploaded only while the
                        // sync_recording_entries setting is on (the default).
                        if (!entry.isRecording() || uploadOfRecordingEntries) {
                            SyncUtil.getInstance().appendEntryToTransferString(builder, entry);

                            // A chunk is flushed at every positive multiple of 5000 and at the
                            // last index. With 12000 entries, flushes happen at i = 5000 (entries
                            // 0..5000, 5001 entries), i = 10000 (5000 entries) and i = 11999 (1999
                            // entries). Recording entries skipped by the check above never trigger
                            // a flush.
                            if ((i > 0 && i % 5000 == 0) || (i == transferSyncRequest.getEntriesLocalCopy().size() - 1)) {
                                transferSyncRequest.setEntries(StringCompressor.compress(builder.toString()));

                                // With 5000 entries or fewer, the single compressed chunk stays in
                                // the main request. Above that, every chunk, including the last,
                                // goes out as a partial upload, and the main request's entries
                                // field is cleared each time.
                                if (transferSyncRequest.getEntriesLocalCopy().size() > 5000) {
                                    TransferSyncParcialUploadRequest transferPartSyncRequest = new TransferSyncParcialUploadRequest();
                                    // The first partial upload sends a null cycle id. The id
                                    // returned by the server is kept both here and on the main
                                    // request, so later chunks and the final sync call join the
                                    // same cycle.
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
                                        transferSyncRequest.setSyncCycleUuid(syncCycleUuid = transferPartSyncResponse.getSyncCycleUuid());

                                        timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
                                    } else {
                                        // A failed partial upload ends the task with local code
                                        // 1003. The cycle id stored so far is kept, so the next
                                        // run takes the continuing-cycle path.
                                        final TransferBaseResponse transferOut = new TransferBaseResponse();
                                        transferOut.setCode("1003");
                                        return transferOut;
                                    }
                                }
                                final long createEntriesStringEnd = System.nanoTime();
                                final double createEntriesStringDuration = (double) (createEntriesStringEnd - createEntriesStringStart) / 1000000.0;
                                Logger.info(TAG, "doInBackground(): create entries string: t = " + createEntriesStringDuration + " ms");

                                createEntriesStringStart = System.nanoTime();
                                builder = new StringBuilder();
                            }
                        }
                    }
                }

                transferSyncRequest.setEntriesLocalCopy(null); // RAM freigeben

                timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(17f);

                final long requestStart = System.nanoTime();
                final TransferSyncResponse transferIn = (TransferSyncResponse) SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity,
                        transferSyncRequest, "sync", TransferSyncResponse.class);

                final long requestEnd = System.nanoTime();
                final double orequestDuration = (double) (requestEnd - requestStart) / 1000000.0;
                Logger.info(TAG, "doInBackground(): requestRestfulBackend: t = " + orequestDuration + " ms");

                if (Logger.DEBUG) {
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

                    // Taken from every non-null response before its code is checked, so a non-OK
                    // reply can also set or clear the cycle id.
                    syncCycleUuid = transferIn.getSyncCycleUuid();
                    if ("OK".equals(transferIn.getCode())) {
                        String expTS = transferIn.getExpTS() != null ? transferIn.getExpTS() : "";
                        SyncUtil.getInstance().setSubscriptionExpirationDate(expTS);
                        if (transferIn.getSubscriptionWebAutorenew() != null) {
                            SyncUtil.getInstance().setSubscriptionWebAutorenew(Boolean.parseBoolean(transferIn.getSubscriptionWebAutorenew()));
                            SyncUtil.getInstance().setWebSubscriptionAvailable(true);

                            if (SyncUtil.getInstance().isSubscriptionWebAutorenew()) {
                                SyncUtil.getInstance().setSubscriptionWebState(SyncUtil.SubscriptionWebState.ACTIVE);
                            } else {
                                SyncUtil.getInstance().setSubscriptionWebState(SyncUtil.SubscriptionWebState.CANCELLED);
                            }
                        }

                        // A missing total counts as zero. Float.parseFloat accepts the trailing
                        // "f". A missing or non-numeric max download count makes parseInt throw,
                        // and the outer catch returns that exception. Example: a total of 25000
                        // with a max of 10000 gives a step size of 2.5 and starts partial
                        // downloads.
                        final float iTotalEntriesCount = Float.parseFloat(transferIn.getTotalEntriesCount() == null ? "0f" :
                                transferIn.getTotalEntriesCount());
                        final int iSyncMaxEntryDownload = Integer.parseInt(transferIn.getMaxEntryDownload());
                        boolean first = false;
                        if (iTotalEntriesCount > iSyncMaxEntryDownload) {
                            timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(iTotalEntriesCount / iSyncMaxEntryDownload, 10.0f);
                            first = true;
                        }

                        // Fetch the remaining entries by partial download
                        while (first) {
                            timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();

                            TransferSyncParcialDownloadRequest transferPartSyncRequest = new TransferSyncParcialDownloadRequest();
                            transferPartSyncRequest.setClientUuid(clientUuid);
                            transferPartSyncRequest.setSyncCycleUuid(syncCycleUuid);
                            transferPartSyncRequest.setpToken(pToken);
                            transferPartSyncRequest.setProductId(TimeRecorderActivity.SKU_PAID);
                            transferPartSyncRequest.setuToken(uToken);
                            transferPartSyncRequest.setVersion("3.2.42");

                            TransferSyncParcialDownloadResponse transferPartSyncResponse = (TransferSyncParcialDownloadResponse) SyncUtil.getInstance()
                                    .requestRestfulBackend(timeRecorderActivity, transferPartSyncRequest, "syncPD",
                                            TransferSyncParcialDownloadResponse.class);

                            // The loop stops at the first empty page or non-OK code, and either
                            // way clears the cycle id so the next run starts a new cycle. Pages
                            // are appended to the entry list of the first response.
                            if ("OK".equals(transferPartSyncResponse.getCode())) {
                                List<GttSyncEntry> entries = transferPartSyncResponse.getEntriesLocalCopy();
                                if (entries != null && !entries.isEmpty()) {
                                    List<GttSyncEntry> entriesLocalCopy = transferIn.getEntriesLocalCopy();
                                    entriesLocalCopy.addAll(entries);
                                } else {
                                    first = false;
                                    syncCycleUuid = null;
                                }
                            } else {
                                first = false;
                                syncCycleUuid = null;
                            }
                        }

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(40f);
                        final DownloadDecryptResult downloadDecryptResult = decryptDownload(transferIn);
                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(43f);

                        boolean dataDivergenceDetected = false;
                        // Any entryCountDiff in the response counts as divergence. The cached
                        // element counts are dropped, and the flag is stored for the next request.
                        if (transferIn.getEntryCountDiff() != null) {
                            TimeRecorderProvider.resetElementCountCaches();
                            dataDivergenceDetected = true;
                        }
                        editor.putBoolean("syncServiceDiffDetectedAtLastSync", dataDivergenceDetected);
                        editorUsed = true;

                        // Divergence with no entries to download schedules a full sync and turns
                        // on debug logging, at most three times in a row. From the third time on,
                        // local code 1002 is returned without storing data. The divergence flag
                        // put above is still written by the finally block.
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
                            // Any other outcome resets the divergence counter and clears the
                            // full-sync flag.
                            SyncUtil.getInstance().resetEntryCountDiffCounter();
                            editor.putBoolean("syncServiceFullSyncRequired", false);
                        }

                        // The sync timestamp advances only when the server returns one.
                        if (transferIn.getLastSyncTS() != null) {
                            editor.putString("syncServicelastSyncTs", transferIn.getLastSyncTS());
                        }

                        // Daten speichern:

                        timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(44f);

                        final long storeIncomingDataStart1 = System.nanoTime();
                        // The new timestamp and flags are already put in the editor but not yet
                        // applied. If storing throws, the exception is returned and the finally
                        // block still writes them. transferSyncRequest no longer holds its entry
                        // list here.
                        final ElementData elementData = storeIncomingData(transferSyncRequest, transferIn);

                        final long storeIncomingDataEnd1 = System.nanoTime();
                        final double storeIncomingDataDuration1 = (double) (storeIncomingDataEnd1 - storeIncomingDataStart1) / 1000000.0;
                        Logger.info(TAG, "doInBackground(): storeIncomingData() - TOTAL t = "
                                + storeIncomingDataDuration1 + " ms");

                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), downloadDecryptResult, elementData);
                    } else if ("11".equals(transferIn.getCode())) {

                        // For code 11 the incoming data is still stored, and the next sync is
                        // forced to be full.
                        final ElementData elementData = storeIncomingData(transferSyncRequest, transferIn);

                        editor.putBoolean("syncServiceFullSyncRequired", true);
                        editorUsed = true;

                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, elementData);
                    } else if ("12".equals(transferIn.getCode())) {
                        Logger.warning(TAG, "doInBackground(): transferIn.getCode() = Constants.RESULT_CODE_SYNC_SERVICE__SYNC_TS_RESET" +
                                " - SYNC_SERVICE_FULL_SYNC_REQUIRED wird auf true gesetzt!");
                        // For code 12 nothing is stored, and only a full sync is scheduled.
                        editor.putBoolean("syncServiceFullSyncRequired", true);
                        editorUsed = true;

                        return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, null);
                    } else if ("55".equals(transferIn.getCode())) {
                        // These codes go back to the caller unchanged. Unknown codes fall through
                        // to a BackgroundProcessResult with an empty upload result.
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

                return new BackgroundProcessResult(transferIn, new UploadEncryptResult(), null, null);
            } else {
                return new BackgroundProcessResult(null, uploadEncryptResult, null, null);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Der Service-Aufruf ist fehlgeschlagen!", e);
            return e;
        } finally {
            if (editorUsed) {
                SharedPreferencesUtil.applyOrCommit(editor);
            }
        }
    }

}
