package ch.talnofen.tm.androidtimerecorder.sync;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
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
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import com.appspot.ggt_test_2.gttSync.model.TransferBaseResponse;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the outcome of a sync on the UI thread. The result is either a TransferBaseResponse with
 * an error code, a BackgroundProcessResult, or anything else. Only the first two change the UI.
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

    /**
     * Static, so the value is shared by all task instances. It is cleared when the server answers
     * with code "13".
     */
    private static String syncCycleUuid;

    private TimeRecorderActivity timeRecorderActivity;

    private String syncAccountName;

    private boolean manuallyStarted;

    /**
     * Cleared for codes "1005" and "10010", so those paths end without the synced toast.
     */
    private boolean showSyncToast;

    @Override
    protected void onPostExecute(Object result) {
        long onPostExecuteStartTime = System.nanoTime();
        // The finally block runs on every exit path: the labelled breaks, the returns and
        // exceptions. So the defer flag, the sync icon and the progress bar are always reset.
        try {
            // leaving this block skips the synced toast but still logs the total time
            finished:
            {
                // leaving this block shows the synced toast (if enabled) and logs the total time
                hintShown:
                {
                    // Built before the response check so that handleTransferResponse gets it
                    // together with the manual-start flag.
                    SyncRetryExecutor transferCallExecutor = new SyncRetryExecutor(timeRecorderActivity, manuallyStarted);

                    // Check if handling a transfer response triggered an error
                    SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                    AuthorizationHelper.SubscriptionType checkForRegisteredSubscription;
                    // When the preference is absent, the Android subscription type is checked.
                    if (prefs.getBoolean("syncServiceWebSubscriptionAvailable", false)) {
                        checkForRegisteredSubscription = AuthorizationHelper.SubscriptionType.WEB;
                    } else {
                        checkForRegisteredSubscription = AuthorizationHelper.SubscriptionType.ANDROID;
                    }
                    // A true return means the response was handled there. The progress is hidden
                    // and the synced toast is skipped.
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

                        // Each close button clears the defer flag, asks for the pending sync call
                        // to be cleared and hides the hint view.
                        View.OnClickListener closeOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(true);
                                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        };
                        String serviceExceedsEntryCountString = timeRecorderActivity.getResources().getString(R.string.service_max_entry_count_reached);
                        // The limit is formatted in the default locale before it replaces the {0}
                        // placeholder. For example, 50000 shows as "50,000" in an English locale.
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
                        emptyUtokenError = emptyUtokenError.replace("{0}", syncAccountName);

                        String okString = timeRecorderActivity.getResources().getString(R.string.ok);

                        String reportIssue = timeRecorderActivity.getResources().getString(R.string.bottom_hint_report_issue);
                        View.OnClickListener reportIssueOnClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // This button resets different SyncUtil flags than the close
                                // button of the same hint.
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
                        showSyncToast = false;
                        break hintShown;
                    }

                    // Ignore
                    if (result instanceof TransferBaseResponse &&
                            "10010".equals(((TransferBaseResponse) result).getCode())) {
                        // Code "10010" leaves the progress display as it is. The finally block
                        // still sets it to 100.
                        showSyncToast = false;
                        Logger.warning("AsyncSynchronizationTask", "onPostExecute() - ignore sync call!");
                        break hintShown;
                    }

                    // Any other result, including null, goes straight to the synced toast check
                    // without touching the UI.
                    if (!(result instanceof BackgroundProcessResult)) break hintShown;

                    BackgroundProcessResult backgroundProcessResult = (BackgroundProcessResult) result;

                    // Code "14" shows the maximum-entry hint but does not leave the block. The
                    // element cache, the visibility changes and the entries below are still
                    // applied for this result.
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

                    final ElementData elementData = backgroundProcessResult.getElementData();

                    if (elementData != null && elementData.isReloadElementCache()) {
                        // Clearing before refilling drops domains that are no longer in the
                        // database.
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
                        // The old project map is cleared only after the loop, because the loop
                        // reads each project's old expanded state from it. That is why the new
                        // projects are collected in a separate map first.
                        DataMediator.INSTANCE.getMapProjectsById().clear();
                        DataMediator.INSTANCE.getMapProjectsById().putAll(newMapProjectsById);

                        // The task cache is rebuilt from scratch through updateTaskCache, one task
                        // at a time.
                        DataMediator.INSTANCE.getAllProjectTasks().clear();

                        for (ch.talnofen.tm.androidtimerecorder.model.Task t : elementData.getMapTasksFromDatabase().values()) {
                            DataMediator.INSTANCE.updateTaskCache(t);
                        }
                    }

                    if (backgroundProcessResult.getTransferSyncResponse() != null &&
                            backgroundProcessResult.getTransferSyncResponse().getCode().equals("11")) {
                        // Posting to the main looper while already on the UI thread defers the new
                        // sync until this method has returned. By then the finally block has
                        // cleared the defer flag, stopped the icon and set the progress to 100.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                SyncUtil.getInstance().setDeferSyncProcess(false);
                                SyncUtil.getInstance().setClearPendingSyncCall(false);
                                SyncUtil.getInstance().performSync(timeRecorderActivity, true);
                            }
                        });

                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        // This return still runs the finally block, but it skips both the synced
                        // toast and the total-time log at the end. The same holds for the other
                        // returns below.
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
                        // Unlike codes "11" and "12", code "13" also drops the static sync cycle
                        // id before the new sync is posted.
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

                        if (!elementData.getProjectsToMakeVisible().isEmpty()) {
                            SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                            String activeRecordLineTypeName = preferences.getString("RECORD_LINE_TYPE_ACTIVE",
                                    RecordLineGroup.RecordLineType.DEFAULT.name());

                            // Sorting and appending only happen in the DEFAULT view. The order is
                            // saved after the new lines have been added in sorted order.
                            if (RecordLineGroup.RecordLineType.DEFAULT.name().equals(activeRecordLineTypeName)) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                                boolean sortReverse = sharedPreferences.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
                                final boolean considerNumbersWhenSorting = sharedPreferences.getBoolean("consider_numbers_in_names_when_sorting", true);
                                // The negated preference is what goes to StringUtils.compare as
                                // its last argument. With the preference at its default of false,
                                // true is passed.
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

                                timeRecorderActivity.getRecordLineGroup().saveCurrentVisibleRecordLineGroupOrder();
                            } else if (RecordLineGroup.RecordLineType.FAVORITE_TASKS.name().equals(activeRecordLineTypeName) ||
                                    RecordLineGroup.RecordLineType.RECENT_USED_TASKS.name().equals(activeRecordLineTypeName)) {
                                // The favorite and recent views are rebuilt from the stored
                                // preferences rather than extended line by line.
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
                                RecordLine recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                // A task can become visible before its project has a line. In that
                                // case a DEFAULT line is added for the project and looked up
                                // again.
                                if (recordLine == null) {
                                    timeRecorderActivity.getRecordLineGroup().addRecordLine(timeRecorderActivity, t.getProject(), RecordLineGroup.RecordLineType.DEFAULT);
                                    recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                }
                                // If the lookup still finds no line, the task is skipped.
                                if (recordLine != null) recordLine.addRecordButton(t, false, false, 0);
                            }
                        }

                        if (!elementData.getTasksToMakeInvisible().isEmpty()) {
                            for (ch.talnofen.tm.androidtimerecorder.model.Task t : elementData.getTasksToMakeInvisible()) {
                                RecordLine recordLine = timeRecorderActivity.getRecordLineGroup().lookupRecordLine(t.getProject());
                                // Tasks whose project has no line are skipped.
                                if (recordLine != null) recordLine.removeTaskslot(t);
                            }
                        }
                    }

                    long endTime2 = System.nanoTime();
                    // Measures only the visibility updates above, not the entry replacement that
                    // follows.
                    Logger.info("AsyncSynchronizationTask", "onPostExecute - Neue Daten anzeigen - t = " + (endTime2 - startTime2) / 1000000.0 + " ms");

                    // Any domain name in the upload encrypt result switches to the else branch.
                    // There the entries are not shown and the sync ends with a warning.
                    if (backgroundProcessResult.getUploadEncryptResult().getDomainNames().isEmpty()) {
                        if (elementData != null && !elementData.getMapEntriesToMakeVisible().isEmpty()) {
                            int i = 0;
                            // s is the index of the last entry. replaceEntry gets true only for
                            // that one. With 3 entries, i runs 0, 1, 2 and only i == 2 passes
                            // true.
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
                                // Recording entries are also kept in the static list of
                                // EntryTimeline, so they must be removed there too.
                                if (e.isRecording()) EntryTimeline.getRecordingEntries().remove(e);
                            }
                        }

                        DisplayUtils.postInvalidateViewTree(timeRecorderActivity.getRecordLineGroup());
                        timeRecorderActivity.getOverallEntryTimeline().repaint();
                        timeRecorderActivity.storeState();

                        // The decrypt result and its name list may be null. Only a non-empty list
                        // triggers the switch to manual sync and the warning.
                        if (backgroundProcessResult.getDownloadDecryptResult() != null
                                && backgroundProcessResult.getDownloadDecryptResult().getDomainNames() != null
                                && !backgroundProcessResult.getDownloadDecryptResult().getDomainNames().isEmpty()) {

                            SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();

                            // Both flags are written only when automatic sync was still on. A user
                            // who had already chosen manual-only sync does not get the
                            // suspended-on-error flag set here.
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

                            // A separator is written before every name but the first, and each
                            // name is wrapped in spaces and bold tags. Names A and B give "
                            // <b>A</b> ,  <b>B</b> ".
                            int i = 0;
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

                            // With a null left button text and listener, the hint shows only the
                            // close button.
                            timeRecorderActivity.getRecordLineGroup().showSyncHint(errorMsg.toString(), null, null, "Close", closeOnClickListener,
                                    RecordLineGroup.HintLevel.WARNING);
                        } else if (SyncUtil.getInstance().isWebSubscriptionAvailable(timeRecorderActivity)
                                && SyncUtil.getInstance().isSubscriptionWebAutorenew()
                                && SyncUtil.getInstance().isGooglePlaySubscriptionAvailable()
                                && SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew()
                                && !SyncUtil.getInstance().isDoubleSubscriptionWarningShown()) {
                            // The flag is set before the hint is shown. While it stays set in
                            // SyncUtil, the double-subscription warning is not shown again.
                            SyncUtil.getInstance().setDoubleSubscriptionWarningShown(true);
                            View.OnClickListener openPlayStoreOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                                    // Starting the market link can throw when nothing on the
                                    // device handles it. A short toast is shown instead of letting
                                    // the click crash.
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

                        SharedPreferences.Editor editor = prefs.edit();

                        if (prefs.getBoolean("sync_service_manually_only", false) == false) {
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

                        // The encrypt failure path hides the progress itself and returns. It skips
                        // the synced toast and the total-time log.
                        timeRecorderActivity.getSyncProgressHelper().hideSyncProgress();
                        return;
                    }
                }

                // Reached by a break out of hintShown or by falling through the normal path. Never
                // reached after a return or break finished.
                if (showSyncToast) {
                    Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(R.string.service_synced_toast), Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            SyncUtil.getInstance().setDeferSyncProcess(false);
            timeRecorderActivity.stopSyncIconRotaion();
            timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(100);
        }

        // Nanoseconds are divided by 1,000,000 to give milliseconds. For example, 2,500,000 ns
        // gives 2.5 ms.
        long onPostExecuteEndTime = System.nanoTime();
        Logger.error("AsyncSynchronizationTask", "onPostExecute(): TOTAL t = " + (onPostExecuteEndTime - onPostExecuteStartTime) / 1000000.0 + " ms");
    }
}
