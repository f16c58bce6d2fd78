/*
 * Coordinates the app's server synchronization from one shared object returned by getInstance().
 * performSync checks the service switch, the manual-only and Wi-Fi settings and connectivity,
 * waits on a worker thread, then posts back to the main looper. There performSyncInternal checks
 * deferral, passwords, subscription expiry and the sync account before it starts an
 * AsyncSynchronizationTask. Network calls go through requestRestfulBackend, which posts Gson JSON,
 * retries across hostAddresses and turns the reply into typed transfer objects with
 * getTransferConverted. handleTransferResponse maps server codes and failures to hint panels and
 * dialogs. Flags such as blockNewRemoteProcess, deferSyncProcess, the two clear-pending phases and
 * serverCommunicationErrorCount are shared by these paths, so changing who sets or clears them
 * changes when syncs run.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.tm.androidtimerecorder.RecordLineGroup;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.StringCompressor;

import com.appspot.ggt_test_2.gttSync.model.DeletedObject;
import com.appspot.ggt_test_2.gttSync.model.Domain;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.SyncedObject;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferAppendEmailResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferBaseResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferCheckWebSubscriptionRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferCheckWebSubscriptionResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferEmailChangeResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferRegisterRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferRegisterResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialDownloadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncParcialUploadResponse;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * All sync state lives in instance fields of the object handed out by getInstance(). Dialogs,
 * hint-panel listeners, worker threads and the async tasks therefore read and change the same
 * flags.
 */
public class SyncUtil {

    public static final boolean ENABLED = true;

    public static final int MAX_ENTRY_COUNT_DIFFS = 3;

    /**
     * Connect timeout in milliseconds for requestRestfulBackend. A host that does not accept the
     * connection within 3000 ms throws, which counts as a failed attempt and leads into the retry
     * and host-rotation path.
     */
    public static final int CONNECTION_TIMEOUT = 3000;

    /**
     * Read timeout in milliseconds: 30 * 60000 = 1,800,000 ms, so a single attempt may wait up to
     * 30 minutes for response data before it fails into the retry path.
     */
    public static final int SOCKET_TIMEOUT = 30 * 60000; // Timeout = 30 Minuten

    public static final int MAX_SILENT_SERVER_COMMUNICATION_ERROR_COUNT = 10;

    private static final String TAG = "SyncUtil";

    /**
     * Created lazily by getInstance(). Nothing in this class sets it back to null, so the first
     * instance lives for the rest of the process.
     */
    private static SyncUtil instance;

    /**
     * Google Play subscription payload. A non-null value is what
     * isGooglePlaySubscriptionAvailable() reports as an available Play subscription. ANDROID
     * registration, append-email and email-change all return early while it is null.
     */
    private String payload;
    /**
     * Purchase token sent as pToken with ANDROID registration, append-email and email-change
     * requests. Each of those returns early when it is null.
     */
    private String purchaseToken;
    /**
     * Multiplied by hostAddresses.length to bound retries in requestRestfulBackend. With one host
     * and factor 5, retryCount may climb to 5, which gives 6 attempts. The test build uses three
     * hosts and factor 1, so the bound is 3 and there are 4 attempts.
     */
    private int maxRetryCountFactor = 5;
    private boolean subscriptionCheckDone = false;
    private boolean doubleSubscriptionWarningShown = false;
    /**
     * Cached copy of the syncServiceWebSubscriptionAvailable preference. null means it has not
     * been read yet, and isWebSubscriptionAvailable() fills it on first use.
     */
    private Boolean webSubscriptionAvailable = null;
    private boolean googlePlaySubscriptionAutorenew = false;
    private boolean subscriptionWebAutorenew = false;

    /**
     * Set to UNPAID, CANCELLED or UNKNOWN by handleTransferResponse according to the server code.
     * removeWebSubscriptionSingUpFromLocalSettings resets it to UNKNOWN.
     */
    private SubscriptionWebState subscriptionWebState;

    /**
     * Expiry as a decimal string of epoch milliseconds, parsed with Long.parseLong in
     * performSyncInternal. null means no local expiry is known, and the sync is then sent so the
     * server can decide.
     */
    private String subscriptionExpirationDate = null;

    private String googlePlaySubscriptionOrderId;

    private String payloadTemp;

    private long googlePlaySubscriptionPurchaseDate = 0;

    /**
     * Starts at 0 and is changed only through incrementEntryCountDiffCounter and
     * resetEntryCountDiffCounter.
     */
    private int entryCountDiffCounter;

    /**
     * Counts consecutive generic failures seen by handleTransferResponse. Every fully read server
     * reply in requestRestfulBackend resets it to 0, so only an unbroken run of failures reaches
     * the silent-error limit.
     */
    private int serverCommunicationErrorCount = 0;

    /**
     * While true, performAppendEmail and performEmailChange refuse with a toast.
     * showAccountSelectionHintPanel sets it. The panel buttons, the report-issue buttons and the
     * missing payload or token checks in performRegister clear it.
     */
    private boolean blockNewRemoteProcess;
    /**
     * While true, performSyncInternal does not sync and schedules one retry a second later
     * instead.
     */
    private boolean deferSyncProcess;
    private boolean suppressSyncOnResume = false;
    /**
     * True while a deferred retry thread is waiting. A second call during deferral is then dropped
     * instead of starting another retry loop.
     */
    private boolean pendingSyncProcessCallDeferred = false;
    /**
     * setClearPendingSyncCall sets both phases together. Phase 1 swallows the next automatic call
     * when it comes back from the delay in performSync. Phase 2 swallows the next retry scheduled
     * by the deferral in performSyncInternal. Each phase clears itself once it has swallowed a
     * call.
     */
    private boolean clearPendingSyncCallPhase1 = false;
    private boolean clearPendingSyncCallPhase2 = false;
    /**
     * When true, the OK button of the account-selection panel ends the registration by clearing
     * both flags instead of starting account selection. The cancel button and the report-issue
     * buttons reset it to false.
     */
    private boolean registrationErrorDisplayInProgress;
    private HintType hintTypeCurrent;
    /**
     * Stays -1 until checkGooglePlayServicesAvailable() stores the result from
     * GoogleApiAvailability. showGoogleServiceUnavailableMessage reads it to pick the error text
     * and dialog.
     */
    private int googlePlayConnectionStatusCode = -1;

    /**
     * Candidate server roots for requestRestfulBackend. hostAddress is the host that last returned
     * a full reply. When it is null, no host is preferred and the next request picks
     * hosts[retryCount % length].
     */
    private String[] hostAddresses = new String[]{"https://timetracker.example"};
    /**
     * Copied once from hostAddresses[0] when the field is initialized. Replacing the array later
     * does not update it, which is why the constructor assigns both.
     */
    private String hostAddress = hostAddresses[0];

    /**
     * The last task of each kind is kept, so a new one is created only when none exists or the
     * previous one is no longer RUNNING. An AsyncTask instance can execute only once, so a
     * finished task is replaced by a new instance.
     */
    AsyncSynchronizationTask asyncSynchronizationTask;
    AsyncRegisterTask asyncRegisterTask;
    AsyncCheckWebSubscriptionTask asyncCheckWebSubscriptionTask;
    AsyncAppendEmailTask asyncAppendEmailTask;
    AsyncEmailChangeTask asyncEmailChangeTask;

    /**
     * Test builds replace the host list and set maxRetryCountFactor to 1. The system-property
     * check comes afterwards, so a set property also wins over the test hosts.
     */
    public SyncUtil() {
        if (TimeRecorderActivity.TEST_BUILD) {
            // DEV - Server
            hostAddresses = new String[3];
            hostAddresses[0] = "http://192.168.43.211:8080";
            hostAddresses[1] = "http://192.168.178.36:8080";
            hostAddresses[2] = "http://192.168.178.21:8080";
            maxRetryCountFactor = 1;
            // hostAddress still holds the first element of the original array, so it has to be
            // reset to the new first host.
            hostAddress = hostAddresses[0];
        }
        // A set system property "ch.talnofen.tm.sync.host" (e.g. "http://127.0.0.1:8765") replaces the host list.
        if (System.getProperty("ch.talnofen.tm.sync.host") != null) {
            // Same reason as above: without this line, hostAddress would keep pointing at the
            // previous first host.
            hostAddresses = new String[]{System.getProperty("ch.talnofen.tm.sync.host")};
            hostAddress = hostAddresses[0];
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * There is no locking around the null check.
     */
    public static SyncUtil getInstance() {
        if (instance == null) {
            instance = new SyncUtil();
        }

        return instance;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getGooglePlayConnectionStatusCode() {
        return googlePlayConnectionStatusCode;
    }

    /**
     * Blocks the calling thread while the sync hint is visible, polling once a second. The loop
     * sleeps 30 times, for loopCount 0 to 29. When loopCount reaches 30 it returns false, so a
     * hint still shown after about 30 seconds makes it give up. It returns true as soon as the
     * hint is gone. The monitor on this instance makes concurrent callers wait one after another,
     * and each caller's thread is held for the whole wait.
     */
    public boolean controllAsyncTask(AsyncTask asyncTask, TimeRecorderActivity timeRecorderActivity) {
        synchronized (this) {

            int loopCount = 0;
            while (timeRecorderActivity.getRecordLineGroup().isSyncHintVisible() == true) {

                Logger.info(TAG, "controllAsyncTask(): loopCount = " + loopCount);

                if (loopCount >= 30) {
                    // Nach maximal 30 Sekunden Warten auf das Ausblenden des Hinweises abbrechen

                    Logger.info(TAG, "controllAsyncTask(): maxLoopCount erreicht!");

                    return false;
                }

                loopCount++;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }
    }


    /**
     * Asks for confirmation before stopping. Yes calls stopService on the shared instance, and No
     * just closes the dialog.
     */
    public void requestStopService(final TimeRecorderActivity timeRecorderActivity) {
        new AlertDialog.Builder(timeRecorderActivity)
                .setIcon(ch.talnofen.tm.androidtimerecorder.R.drawable.ic_help_outline_40dp)
                .setTitle(ch.talnofen.tm.androidtimerecorder.R.string.service_menu)
                .setMessage(timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_stop_question))
                .setPositiveButton(ch.talnofen.tm.androidtimerecorder.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncUtil.getInstance().stopService(timeRecorderActivity);
                    }
                })
                .setNegativeButton(ch.talnofen.tm.androidtimerecorder.R.string.no, null)
                .show();
    }

    /**
     * Yes removes the stored web sign-up through removeWebSubscriptionSingUpFromLocalSettings. No
     * leaves everything unchanged.
     */
    public void requestStopRegistration(final TimeRecorderActivity timeRecorderActivity) {
        new AlertDialog.Builder(timeRecorderActivity)
                .setIcon(ch.talnofen.tm.androidtimerecorder.R.drawable.ic_help_outline_40dp)
                .setTitle(ch.talnofen.tm.androidtimerecorder.R.string.service_menu)
                .setMessage(timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_stop_registration))
                .setPositiveButton(ch.talnofen.tm.androidtimerecorder.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncUtil.getInstance().removeWebSubscriptionSingUpFromLocalSettings(timeRecorderActivity);
                    }
                })
                .setNegativeButton(ch.talnofen.tm.androidtimerecorder.R.string.no, null)
                .show();
    }


    /**
     * Turns the service on in the activity's private preferences, hides the account tip, shows the
     * sync button and starts a fresh subscription check.
     */
    public void startService(final TimeRecorderActivity timeRecorderActivity) {
        // Sync-Service einschalten

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("syncServiceOn", true);
        SharedPreferencesUtil.applyOrCommit(editor);

        timeRecorderActivity.getRecordLineGroup().hideSyncAccountTip();
        timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.VISIBLE);
        // Cleared before startSubscriptionCheck is called, so the check starts with
        // subscriptionCheckDone false.
        setSubscriptionCheckDone(false);
        timeRecorderActivity.startSubscriptionCheck(true, null);
    }

    /**
     * Only flips the syncServiceOn switch and hides the sync button. Subscription fields, the
     * account name and the web sign-up stay as they are, so startService can turn syncing back on.
     */
    public void stopService(final TimeRecorderActivity timeRecorderActivity) {
        // Sync-Service ausschalten

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("syncServiceOn", false);
        SharedPreferencesUtil.applyOrCommit(editor);

        timeRecorderActivity.getRecordLineGroup().hideSyncAccountTip();
        timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.GONE);

    }

    /**
     * Outcome of performSyncInternal. performSync discards it, so callers outside this class get
     * no return value.
     */
    public enum PerformSyncReturnCode {
        SYNC_STARTED,
        NO_WIFI,
        NO_INTERNET,
        SERVICE_OFF,
        SUBSCRIPTION_INVALID,
        SUBSCRIPTION_EXPIRED,
        NO_SYNC_ACCOUNT_DEFINED,
        NO_SYNC_MANUALLY_ONLY,
        NO_SYNC_ONE_SYNC_TASK_IS_WAITING,
        NO_SYNC_ADD_PASSWORD_DIALOG_STARTED,
        NO_SYNC_PROCESS_DEFERRED
    }

    /**
     * Kind of hint currently shown. It is stored only through setHintTypeCurrent and read through
     * getHintTypeCurrent.
     */
    public enum HintType {
        SELECT_ACCOUNT, ERROR_MESSAGE
    }

    /**
     * Shows the bottom hint asking the user to pick a sync account. It blocks new remote requests
     * until one of the panel's buttons clears the block, and it does nothing when the service
     * switch is off.
     */
    public void showAccountSelectionHintPanel(final TimeRecorderActivity timeRecorderActivity, final AuthorizationHelper.SubscriptionType subscriptionType) {
        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        // A missing syncServiceOn key counts as on, the same default that performSync uses.
        boolean serviceOn = sharedPreferences.getBoolean("syncServiceOn", true);
        if (!serviceOn) {
            Logger.info(TAG, "performSync(): Kein Sync - serviceOn = false");
            return; // Silent return - no toast!
        }

        // Set before the panel appears, so append-email and email-change requests made meanwhile
        // are refused.
        SyncUtil.getInstance().setBlockNewRemoteProcess(true);

        View.OnClickListener onClickListenerCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error(TAG, "showAccountSelectionHintPanel(): Registrationsprozess wurde vom Benutzer abgebrochen. (blockNewRemoteProcess = false, registrationErrorDisplayInProgress = false");

                // Cancel releases both flags before hiding the panel. It then asks whether to stop
                // the web registration (WEB) or the whole service (ANDROID).
                SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);

                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                if (subscriptionType == AuthorizationHelper.SubscriptionType.WEB) {
                    SyncUtil.getInstance().requestStopRegistration(timeRecorderActivity);
                } else {
                    // GooglePlay-Subscription abgebrochen
                    SyncUtil.getInstance().requestStopService(timeRecorderActivity);
                }
            }
        };

        View.OnClickListener onClickListenerOk = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK acts only if the block is still set. With an error display pending, it just
                // ends the registration. Otherwise it starts account selection and leaves the
                // block set for that process. In every case the panel is hidden.
                if (SyncUtil.getInstance().isBlockNewRemoteProcess() == true) {
                    if (SyncUtil.getInstance().isRegistrationErrorDisplayInProgress() == true) {
                        Logger.error(TAG, "showAccountSelectionHintPanel(): Registrationsprozess wurde wegen einem Fehler abgebrochen. (blockNewRemoteProcess = false, registrationErrorDisplayInProgress = false");
                        SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                        SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);
                    } else {
                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, subscriptionType);
                    }
                }

                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
            }
        };

        // The argument order is message, left button text and listener, right button text and
        // listener, then level, so the cancel pair comes first.
        timeRecorderActivity.getRecordLineGroup().showSyncHint(
                timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_message_sync_account_missing)
                , timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.cancel)
                , onClickListenerCancel
                , timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.ok)
                , onClickListenerOk
                , RecordLineGroup.HintLevel.NORMAL
        );
    }

    /**
     * Shorthand that always asks for the sync toast.
     */
    public void performSync(TimeRecorderActivity timeRecorderActivity, boolean manuallyStarted) {
        performSync(timeRecorderActivity, manuallyStarted, true);
    }

    /**
     * The checks run in this order, and each failing one returns: subscription in use, service
     * switch, manual-only setting, then Wi-Fi-only or general connectivity. A refused call shows a
     * toast only when it was started manually. The in-use and manual-only checks are always
     * silent. A call that passes every check starts a worker thread for the delay.
     */
    public void performSync(final TimeRecorderActivity timeRecorderActivity, final boolean manuallyStarted, final boolean showSyncToast) {

        if (!isSyncServiceInUse(timeRecorderActivity)) {
            Logger.info(TAG, "performSync(): Kein Sync - isSyncServiceInUse() = false");
            return; // Silent return - no toast!
        }

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

        SharedPreferences sharedPreferencesDefaults = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        // The service switch lives in the activity's private preferences.
        // sync_service_manually_only, sync_service_wifi_only and sync_service_delay come from the
        // default shared preferences.
        boolean syncServiceManuallyOnly = sharedPreferencesDefaults.getBoolean("sync_service_manually_only", false);

        boolean serviceOn = sharedPreferences.getBoolean("syncServiceOn", true);
        if (!serviceOn) {
            Logger.info(TAG, "performSync(): Kein Sync - serviceOn = false");
            if (manuallyStarted) {
                Toast toast = Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_service_sync_off), Toast.LENGTH_SHORT);
                toast.show();
            }
            return;
        }

        // Automatic calls are dropped when the user wants manual syncs only. Manual calls always
        // pass this check.
        if (!manuallyStarted && syncServiceManuallyOnly) {
            Logger.info(TAG, "performSync(): Kein Sync - SYNC_SERVICE_MANUALLY_ONLY = true - Sync wurde nicht maunuell aufgerufen.");
            return;
        }

        // With wifi_only set, a Wi-Fi network must be fully connected. Otherwise any active
        // network that is connected or still connecting is enough.
        if (sharedPreferencesDefaults.getBoolean("sync_service_wifi_only", false)) {
            if (!SyncUtil.getInstance().isConnectedByWifi(timeRecorderActivity)) {
                Logger.info(TAG, "performSync(): Kein Sync - SYNC_SERVICE_WIFI_ONLY = true - keine Wifi-Verbindung");
                if (manuallyStarted) {
                    Toast toast = Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_service_sync_only_in_wifi), Toast.LENGTH_SHORT);
                    toast.show();
                }
                return;
            }
        } else {
            if (!SyncUtil.getInstance().isConnected(timeRecorderActivity)) {
                Logger.info(TAG, "performSync(): Kein Sync - keine Internetverbindung");
                if (manuallyStarted) {
                    Toast toast = Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_no_internet_connection), Toast.LENGTH_SHORT);
                    toast.show();
                }
                return;
            }
        }

        // The delay runs on a new thread, so the caller is not blocked while it sleeps.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Verzögerung ausserhalb des UI-Threads

                int delayMillis = 0; // delay = 0 s
                if (!manuallyStarted) {
                    // Nur verzögern, wenn der Sync nicht vom Benutzer manuell angestossen wurde

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                    // The setting holds whole seconds as a string, default "1". Example: "5" gives
                    // 5000 ms, and "0" or "-3" gives 100 ms. A manual call skips this block and
                    // waits 0 ms.
                    String delayString = sharedPreferences.getString("sync_service_delay", "1");
                    delayMillis = Integer.parseInt(delayString);
                    if (delayMillis <= 0) {
                        delayMillis = 100; // delay = 0.1 s
                    } else {
                        delayMillis = delayMillis * 1000;
                    }
                }

                try {
                    // An interrupted sleep is only printed, and the sync is still posted.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // Zurück auf den Main-UI-Thread
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                mainLooperHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A pending clear request swallows exactly this one delayed call and
                        // resets itself. A sync the user asked for is never swallowed.
                        if (clearPendingSyncCallPhase1 == true && !manuallyStarted) {
                            clearPendingSyncCallPhase1 = false;
                        } else {
                            performSyncInternal(timeRecorderActivity, manuallyStarted, showSyncToast);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread after the delay in performSync. The steps run in this order:
     * deferral, password dialog, local expiry check, sync account, then starting or skipping the
     * sync task. The returned code tells which step stopped it.
     */
    private PerformSyncReturnCode performSyncInternal(final TimeRecorderActivity timeRecorderActivity, final boolean manuallyStarted, boolean showSyncToast) {

        Logger.info(TAG, "performSyncInternal - isDeferSyncProcess() = " + isDeferSyncProcess());

        // While deferral is on, at most one retry is scheduled. The first call sets
        // pendingSyncProcessCallDeferred and starts a one-second timer, and any further call
        // during that second is dropped. Example: deferral is on from t=0 and a manual call
        // arrives. The retry at about 1 s finds deferral still on and schedules the next one, and
        // this repeats every second until setDeferSyncProcess(false).
        if (isDeferSyncProcess()) {

            Logger.info(TAG, "performSyncInternal - pendingSyncProcessCallDeferred = " + pendingSyncProcessCallDeferred);

            if (pendingSyncProcessCallDeferred == true) {
                // Es ist bereits ein Sync-Aufruf verzögert: Weitere Sync-Aufrufe werden NICHT ausgeführt und vernichtet!

                return PerformSyncReturnCode.NO_SYNC_PROCESS_DEFERRED;
            }

            pendingSyncProcessCallDeferred = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Verzögerung ausserhalb des UI-Threads

                    int delayMillis = 1000; // delay = 1 Sekunde

                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                    // Zurück auf den Main-UI-Thread
                    Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                    mainLooperHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared first, so the re-entered performSync can schedule a new
                            // deferral if deferral is still on.
                            pendingSyncProcessCallDeferred = false;

                            // A clear request set in the meantime swallows this one retry and
                            // resets itself. Otherwise the retry goes through the two-argument
                            // performSync overload, so it shows its toast whatever showSyncToast
                            // was originally.
                            if (clearPendingSyncCallPhase2 == true) {
                                clearPendingSyncCallPhase2 = false;
                            }
                            else {
                                // Erneuter Sync-Aufruf
                                performSync(timeRecorderActivity, manuallyStarted);
                            }
                        }
                    });
                }
            }).start();

            return PerformSyncReturnCode.NO_SYNC_PROCESS_DEFERRED;
        }

        // If the dialog for missing or invalid passwords is shown, no sync starts here, and
        // nothing is rescheduled by this method.
        if (timeRecorderActivity.showEditInexistingPasswordsDialog()) {
            // Prüfung auf ungültige / fehlende Passwörter
            // Wenn das Passwort fehlt / ungültig ist, muss zuerst das Passwort eingegeben werden.
            return PerformSyncReturnCode.NO_SYNC_ADD_PASSWORD_DIALOG_STARTED;
        }

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

        // Without Play auto-renewal, a known expiry date is checked locally. The date is moved to
        // 00:00 local time of its day plus one day, so syncing stays allowed through the whole
        // expiry day. Example: an expiry of 10 March 15:00 gives a cutoff of 11 March 00:00. A
        // sync at 10 March 23:59 runs, and one at 11 March 00:01 returns SUBSCRIPTION_EXPIRED.
        if (!SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew()) {

            String expirationDate = getSubscriptionExpirationDate();

            if (expirationDate == null) {
                // Sync wird gemacht und der Server führt einen Subscription-Test durch, weil kein Ablaufdatum lokal ermittelt werden kann.

                Logger.info(TAG, "performSync(): GooglePlaySubscriptionAutorenew = false | expirationDate = null, Sync wird durchgeführt (Subscription-Test auf dem Server)");

            } else {
                Calendar expirationDateCalendar = Calendar.getInstance();
                expirationDateCalendar.setTimeInMillis(Long.parseLong(expirationDate));
                // AM_PM 0 together with HOUR 0 sets the 12-hour clock to midnight. MINUTE, SECOND
                // and MILLISECOND are zeroed as well.
                expirationDateCalendar.set(Calendar.AM_PM, 0);
                expirationDateCalendar.set(Calendar.HOUR, 0);
                expirationDateCalendar.set(Calendar.MINUTE, 0);
                expirationDateCalendar.set(Calendar.SECOND, 0);
                expirationDateCalendar.set(Calendar.MILLISECOND, 0);

                expirationDateCalendar.add(Calendar.DAY_OF_MONTH, 1);

                if (expirationDateCalendar.getTime().getTime() < System.currentTimeMillis()) {
                    Logger.info(TAG, "performSync(): Kein Sync - GooglePlaySubscriptionAutorenew = false | expirationDate = " + android.text.format.DateFormat.getDateFormat(timeRecorderActivity).format(Long.parseLong(expirationDate)));

                    return PerformSyncReturnCode.SUBSCRIPTION_EXPIRED;
                }
            }

        } else if (!SyncUtil.getInstance().isGooglePlaySubscriptionAutorenew() && !SyncUtil.getInstance().isSubscriptionWebAutorenew()) {
            String expirationDate = getSubscriptionExpirationDate();
            if (expirationDate == null) {
                // Sync wird gemacht und der Server führt einen Subscription-Test durch, weil kein Ablaufdatum lokal ermittelt werden kann.

                Logger.info(TAG, "performSync(): SubscriptionWebAutorenew = false | expirationDate = null, Sync wird durchgeführt (Subscription-Test auf dem Server)");

            } else {
                if (Long.parseLong(expirationDate) < System.currentTimeMillis()) {
                    Logger.info(TAG, "performSync(): Kein Sync - SubscriptionWebAutorenew = false | expirationDate = " + android.text.format.DateFormat.getDateFormat(timeRecorderActivity).format(Long.parseLong(expirationDate)));

                    return PerformSyncReturnCode.SUBSCRIPTION_EXPIRED;
                }
            }
        }

        // The account comes from the activity's private preferences. Without one, the
        // account-selection panel opens, typed WEB if the stored web-subscription flag is set and
        // ANDROID otherwise. This reads the preference directly, not the cached
        // webSubscriptionAvailable field.
        String accountName = sharedPreferences.getString("syncServiceSyncEmailAccount", null);
        if (accountName == null) {

            AuthorizationHelper.SubscriptionType subscriptionType = AuthorizationHelper.SubscriptionType.ANDROID;
            boolean webSubscriptionAvailable = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("syncServiceWebSubscriptionAvailable", false);
            if (webSubscriptionAvailable) {
                subscriptionType = AuthorizationHelper.SubscriptionType.WEB;
            }

            SyncUtil.getInstance().showAccountSelectionHintPanel(timeRecorderActivity, subscriptionType);
            return PerformSyncReturnCode.NO_SYNC_ACCOUNT_DEFINED;
        }

        // A new task starts when none exists or the last one is no longer RUNNING. execute moves a
        // task to RUNNING before it returns, so the only other state seen here is FINISHED. While
        // a task runs, this call is dropped.
        if (asyncSynchronizationTask == null) {
            asyncSynchronizationTask = new AsyncSynchronizationTask(timeRecorderActivity, accountName, manuallyStarted, showSyncToast);
            asyncSynchronizationTask.execute((Void) null);

        } else {
            if (asyncSynchronizationTask.getStatus() == AsyncTask.Status.RUNNING) {
                // Es läuft bereits ein Sync-Task und der neu angestossene kann bedenkenlos ignoriert werden!

                Logger.info(TAG, "performSync(): Sync-Aufruf wird ignoriert - ein Sync-Task läuft bereits.");

                return PerformSyncReturnCode.NO_SYNC_ONE_SYNC_TASK_IS_WAITING;
            } else {
                asyncSynchronizationTask = new AsyncSynchronizationTask(timeRecorderActivity, accountName, manuallyStarted, showSyncToast);
                asyncSynchronizationTask.execute((Void) null);
            }
        }

        return PerformSyncReturnCode.SYNC_STARTED;
    }

    /**
     * Starts an append-email request for accountName with the stored purchase token. A block set
     * by the account-selection panel shows a toast and stops. A missing payload or token stops
     * silently. Otherwise at most one append-email task runs at a time.
     */
    public void performAppendEmail(final TimeRecorderActivity timeRecorderActivity, String accountName) {
        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

        if (SyncUtil.getInstance().isBlockNewRemoteProcess() == true) {
            Logger.info(TAG, "performEmailChange(): Kein Append-Email - blockNewRemoteProcess = true");

            Toast toast = Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_service_requests_temporary_blocked_toast), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (SyncUtil.getInstance().getPayload() == null) {
            Logger.info(TAG, "performEmailChange(): Kein Append-Email- payload = null");

            return;
        }

        String pToken = SyncUtil.getInstance().getPurchaseToken();
        if (pToken == null) {
            Logger.info(TAG, "performEmailChange(): Kein Append-Email - pToken = null");

            return;
        }

        // A RUNNING task makes this call a no-op, and a finished task is replaced because an
        // AsyncTask can be executed only once.
        if (asyncAppendEmailTask == null) {
            asyncAppendEmailTask = new AsyncAppendEmailTask(timeRecorderActivity, accountName, pToken);
            asyncAppendEmailTask.execute((Void) null);

        } else {
            if(asyncAppendEmailTask.getStatus() == AsyncTask.Status.RUNNING) {
                // nothing to do...
            }
            else {
                asyncAppendEmailTask = new AsyncAppendEmailTask(timeRecorderActivity, accountName, pToken);
                asyncAppendEmailTask.execute((Void) null);
            }
        }
    }

    /**
     * Changes the sync account of the Google Play subscription from emailOld to emailNew. It does
     * nothing while remote processes are blocked, or when the payload or purchase token is
     * missing. Only the blocked case shows a toast.
     */
    public void performEmailChange(final TimeRecorderActivity timeRecorderActivity, String emailOld, String emailNew) {
        if (SyncUtil.getInstance().isBlockNewRemoteProcess() == true) {
            Logger.info(TAG, "performEmailChange(): Kein Email-Change - blockNewRemoteProcess = true");

            Toast toast = Toast.makeText(timeRecorderActivity, timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_service_requests_temporary_blocked_toast), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (SyncUtil.getInstance().getPayload() == null) {
            Logger.info(TAG, "performEmailChange(): Kein Email-Change - payload = null");

            return;
        }

        String pToken = SyncUtil.getInstance().getPurchaseToken();
        if (pToken == null) {
            Logger.info(TAG, "performEmailChange(): Kein Email-Change - pToken = null");

            return;
        }

        // Same single-task rule as the other requests: a RUNNING task makes this call a no-op, and
        // a finished one is replaced by a new task carrying both addresses and the token.
        if (asyncEmailChangeTask == null) {
            asyncEmailChangeTask = new AsyncEmailChangeTask(timeRecorderActivity, emailOld, emailNew, pToken);
            asyncEmailChangeTask.execute((Void) null);

        } else {
            if(asyncEmailChangeTask.getStatus() == AsyncTask.Status.RUNNING) {
                // nothing to do...
            }
            else {
                asyncEmailChangeTask = new AsyncEmailChangeTask(timeRecorderActivity, emailOld, emailNew, pToken);
                asyncEmailChangeTask.execute((Void) null);
            }
        }
    }

    /**
     * Registers accountName with the server for the given subscription type. ANDROID needs both
     * payload and purchaseToken. When either is missing, it clears blockNewRemoteProcess and
     * returns, which ends the block set by the account panel. The finally block logs END on each
     * path, including these early returns.
     */
    public void performRegister(final TimeRecorderActivity timeRecorderActivity, String accountName, AuthorizationHelper.SubscriptionType subscriptionType) {
        Logger.info(TAG, "performRegister():  START");

        Logger.info(TAG, "performRegister():  accountName = " + accountName);

        try {
            if (subscriptionType == AuthorizationHelper.SubscriptionType.ANDROID) {

                if (payload == null) {
                    Logger.info(TAG, "performRegister(): Keine Registrierung - payload = null");
                    SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                    return;
                }

                if (purchaseToken == null) {
                    Logger.info(TAG, "performRegister(): Keine Registrierung - purchaseToken = null");
                    SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                    return;
                }
            }

            // A null uToken and an empty uToken are treated alike, and both lead to the error
            // branch below.
            String uToken = getInstance().getuToken(timeRecorderActivity, accountName);

            if (uToken != null && !uToken.isEmpty()) {

                // ANDROID registers with the purchase token, the user token and the paid product
                // id. WEB only asks the server to check a web subscription for the user token. Any
                // other type sends nothing.
                if (subscriptionType == AuthorizationHelper.SubscriptionType.ANDROID) {
                    TransferRegisterRequest transferRegisterRequest = new TransferRegisterRequest();
                    transferRegisterRequest.setpToken(purchaseToken);
                    transferRegisterRequest.setuToken(uToken);
                    transferRegisterRequest.setProductId(TimeRecorderActivity.SKU_PAID);

                    // Only one register task may run. A call while it is RUNNING is dropped, and a
                    // finished task is replaced because an AsyncTask can be executed only once.
                    if (asyncRegisterTask == null) {
                        // Erzeugung eines Task ist erlaubt

                        asyncRegisterTask = new AsyncRegisterTask(timeRecorderActivity, transferRegisterRequest, accountName);
                        asyncRegisterTask.execute((Void) null);
                    } else {
                        if(asyncRegisterTask.getStatus() == AsyncTask.Status.RUNNING) {
                            // Erzeugung eines Task ist NICHT erlaubt, es läuft noch einer!

                            // nothing to do...
                        }
                        else {
                            // Erzeugung eines Task ist erlaubt

                            asyncRegisterTask = new AsyncRegisterTask(timeRecorderActivity, transferRegisterRequest, accountName);
                            asyncRegisterTask.execute((Void) null);
                        }
                    }

                } else if (subscriptionType == AuthorizationHelper.SubscriptionType.WEB) {
                    TransferCheckWebSubscriptionRequest transferCheckWebSubscriptionRequest = new TransferCheckWebSubscriptionRequest();
                    transferCheckWebSubscriptionRequest.setuToken(uToken);

                    // The web check follows the same single-task rule as registration.
                    if (asyncCheckWebSubscriptionTask == null) {
                        asyncCheckWebSubscriptionTask = new AsyncCheckWebSubscriptionTask(timeRecorderActivity, transferCheckWebSubscriptionRequest, accountName);
                        asyncCheckWebSubscriptionTask.execute((Void) null);
                    } else {
                        if(asyncCheckWebSubscriptionTask.getStatus() == AsyncTask.Status.RUNNING) {
                            // nothing to do...
                        }
                        else {
                            asyncCheckWebSubscriptionTask = new AsyncCheckWebSubscriptionTask(timeRecorderActivity, transferCheckWebSubscriptionRequest, accountName);
                            asyncCheckWebSubscriptionTask.execute((Void) null);
                        }
                    }
                }

            } else {
                // uToken ist null...

                SharedPreferences sharedPreferencesDefaults = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                // With sync_account_selection set, a missing token returns quietly without the
                // dialog.
                boolean syncAccountSelection = sharedPreferencesDefaults.getBoolean("sync_account_selection", false);
                if (syncAccountSelection) {
                    return;
                }

                Logger.error(TAG, "performRegister(): No uToken for account " + accountName + " received!");

                String message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_edit_sync_account_invalid);
                // The placeholder {0} is replaced by the account name before the message is
                // rendered as HTML in the dialog.
                message = message.replace("{0}", accountName);

                TextView textView = new TextView(timeRecorderActivity);
                textView.setPadding(20, 20, 20, 20);
                textView.setText(Html.fromHtml(message));

                new AlertDialog.Builder(timeRecorderActivity)
                        .setTitle(ch.talnofen.tm.androidtimerecorder.R.string.service_edit_sync_account_validation_dialog_title)
                        .setIcon(ch.talnofen.tm.androidtimerecorder.R.drawable.ic_error_outline_40dp)
                        .setView(textView)

                        .setPositiveButton(ch.talnofen.tm.androidtimerecorder.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing to do...
                            }
                        })

                        .create()
                        .show();
            }

        } finally {
            Logger.info(TAG, "performRegister():  END");
        }
    }

    /**
     * Returns false when there is no active network. An active network that is still connecting
     * counts as connected.
     */
    public boolean isConnected(final Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnectedOrConnecting();
        }

        return false;
    }

    /**
     * Looks only at the Wi-Fi network and requires it to be fully connected, unlike isConnected,
     * which also accepts a network that is connecting.
     */
    public boolean isConnectedByWifi(final Context applicationContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }

        return false;
    }

    /**
     * Entry point that starts the retry counter at 0.
     */
    public Object requestRestfulBackend(final Context applicationContext, final Object transferRequest, String endpointName, Class returnClass) throws ServerCommunicationException {
        return requestRestfulBackend(applicationContext, transferRequest, endpointName, returnClass, 0);
    }

    /**
     * Posts transferRequest as JSON to the server path for endpointName and returns the
     * response parsed as returnClass and converted by getTransferConverted. On failure it retries
     * recursively, sleeping 500 ms per attempt. The bound is retryCount < hostAddresses.length *
     * maxRetryCountFactor. Once the bound is reached it throws ServerCommunicationException.
     */
    public Object requestRestfulBackend(final Context applicationContext, final Object transferRequest, String endpointName, Class returnClass, int retryCount) throws ServerCommunicationException {

        Gson gson = new Gson();
        String outputData = gson.toJson(transferRequest);

        // Picks the host: the last successful host if one is stored, otherwise hosts[retryCount %
        // length]. Example with three hosts after a failure on the first: retry 1 uses hosts[1],
        // retry 2 uses hosts[2] and retry 3 uses hosts[0].
        String hostAddress = this.hostAddress;
        if (hostAddress == null) {
            int index = retryCount % hostAddresses.length;
            hostAddress = hostAddresses[index];
        }

        HttpURLConnection urlConnection = null;
        try {
            URL url = null;
            // The server path ends with endpointName, so endpointName has to match the server's
            // endpoint name exactly.
            url = new URL(hostAddress + "/gtt/mob/V7/android/" + endpointName);

            Logger.error(TAG, "requestRestfulBackend(): url = " + url.toString());

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT);

            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-type", "application/json");

            urlConnection.setDoOutput(true);
            // Chunked mode sends the body without a Content-Length header. The value 0 selects the
            // default chunk size.
            urlConnection.setChunkedStreamingMode(0); // 0 = use the default chunk size

            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            out.write(outputData.getBytes());
            out.close();

            // For an HTTP error status, getInputStream throws IOException, so such replies take
            // the same retry path as connection failures.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            // Transfer-Daten aus InputStream als String herauslesen...
            String inputData = convertInputStreamToString(in);
            in.close();

            // Es konnte alles gelesen werden: HostAdresse speichern!
            this.hostAddress = hostAddress;

            Logger.info(TAG, "requestRestfulBackend(): Server-Call erfolgreich - stelle serverCommunicationErrorCount auf 0.");

            serverCommunicationErrorCount = 0;

            // Transfer-Daten in Transfer-Klasse parsen...
            long t1 = System.nanoTime();

            // inputData is never null here, because convertInputStreamToString starts from an
            // empty string. With returnClass null, the method falls through to return null. An
            // empty body makes Gson return null, which getTransferConverted also turns into null,
            // as it does for any class it does not handle.
            if (inputData != null && returnClass != null) {
                Object returnValue = gson.fromJson(inputData, returnClass);
                long t2 = System.nanoTime();
                Logger.info(TAG, "SyncUtil.requestRestfulBackend gson.fromJson() - t = " + (t2 - t1) / 1000000.0 + " ms");

                t1 = System.nanoTime();
                returnValue = getTransferConverted(applicationContext, returnValue);
                t2 = System.nanoTime();
                Logger.info(TAG, "SyncUtil.requestRestfulBackend getTransferConverted() - t = " + (t2 - t1) / 1000000.0 + " ms");

                return returnValue;
            }

        } catch (Exception ex) {
            Logger.error(TAG, "requestRestfulBackend(): Exception! [retryCount = " + retryCount + "] ex.getMessage() = " + ex.getMessage());

            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                Logger.error(TAG, "requestRestfulBackend(): Exception! ex.getCause().getMessage() = " + ex.getCause().getMessage());
            }

            // Retries while retryCount is below hostAddresses.length * maxRetryCountFactor. With
            // one host and factor 5, that is five retries after the first attempt: six attempts
            // and about 2.5 s of added sleep.
            if (retryCount < hostAddresses.length * maxRetryCountFactor) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                }

                retryCount = retryCount + 1;

                // Clearing the preferred host makes the next attempt rotate through the host list
                // by retryCount.
                this.hostAddress = null; // erzwungen durchprobieren aller hostAdressen
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // The recursion depth is bounded by the same limit as the retries.
                return requestRestfulBackend(applicationContext, transferRequest, endpointName, returnClass, retryCount);
            } else {

                // After the last attempt no host is preferred, so the next call starts again at
                // hosts[0].
                this.hostAddress = null;

                Logger.error(TAG, "requestRestfulBackend(): Fehler beim Rest-Aufruf! " + ex.getMessage());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                // Only the last exception is wrapped. The earlier ones were only logged.
                throw new ServerCommunicationException(ex);
            }
        }

        return null;
    }

    /**
     * Appends one entry as colon-separated fields, each followed by ':', and closes the record
     * with ';'. Field order: id, task id, start, end, detail, last change, encrypted, sync-state
     * code, recording, take-server-stop-time, location, time-zone offset. A null value is appended
     * as the text "null". This upload order differs from the order the entry parsers below read,
     * so the two sides must be changed separately.
     */
    public void appendEntryToTransferString(StringBuilder stringBuilder, Entry entry) {
        stringBuilder.append(entry.getEntryID());
        stringBuilder.append(":");
        stringBuilder.append(entry.getTaskID());
        stringBuilder.append(":");
        stringBuilder.append(entry.getEntryStart());
        stringBuilder.append(":");
        stringBuilder.append(entry.getEntryEnd());
        stringBuilder.append(":");
        stringBuilder.append(entry.getTaskdetail());
        stringBuilder.append(":");
        // The stored last-change string is converted by DateUtil and appended through string
        // concatenation.
        stringBuilder.append("" + DateUtil.getDateFromDatabaseFormatString(entry.getLastChange()));
        stringBuilder.append(":");
        stringBuilder.append(entry.isEncrypted());
        stringBuilder.append(":");
        stringBuilder.append(entry.getSyncState().getCode());
        stringBuilder.append(":");
        stringBuilder.append(entry.isRecording());
        stringBuilder.append(":");
        stringBuilder.append(entry.isTakeServerStopTime());
        stringBuilder.append(":");
        stringBuilder.append(entry.getLocation());
        stringBuilder.append(":");
        // The offset is kept in milliseconds locally and sent in seconds: 3,600,000 ms becomes
        // 3600. The int division drops any leftover milliseconds.
        stringBuilder.append(entry.getTimeZoneOffset() / 1000); // TimeZoneOffset in Sekunden!
        stringBuilder.append(":");
        stringBuilder.append(";");
    }

    /**
     * Joins all lines without their line breaks. An empty stream yields "", never null. It closes
     * the stream itself, so the caller's later close is a second close of the same stream.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        String inputData = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            inputData += line;
        }

        inputStream.close();
        return inputData;
    }

    /**
     * Diese Methode wertet alle Server-Übertragungen/Errors und Transfer-Status-Netzwerk-Fehler aus.
     *
     * @param timeRecorderActivity
     * @param accountName
     * @param transferResponse
     * @return True wenn die Error-Ausgabe erfolgte, False wenn kein Error vorlag
     */
    public boolean handleTransferResponse(final TimeRecorderActivity timeRecorderActivity, final String accountName, Object transferResponse, final AbstractRetryExecutor retryExecutor, String retryButtonText, final int maxSilentServerCommunicationErrorCount, final AuthorizationHelper.SubscriptionType subscriptionType) {
        // message stays null for codes without a branch. In that case no hint is shown and the
        // method returns false.
        String message = null;

        String buttonTextCancel = null;
        String buttonTextRetry = null;
        View.OnClickListener clickListenerCancel = null;
        View.OnClickListener clickListenerRetry = null;

        RecordLineGroup.HintLevel hintLevel = RecordLineGroup.HintLevel.ERROR;

        final TransferBaseResponse transferBaseResponse;

        // Codes are compared as strings and the branches are checked in order. Codes 4 and 51 are
        // handled only when a web subscription is known.
        if (transferResponse instanceof TransferBaseResponse) {

            transferBaseResponse = (TransferBaseResponse) transferResponse;

            // Code 1: the account limit is reached. OK starts account selection again. Cancel
            // hides the panel and asks whether to stop the service. The limit shown is the fixed
            // value 2.
            if ("1".equals(transferBaseResponse.getCode())) { // 1 - SUBSCRIPTION OK & ACTIVE & USED_BY_OTHER

                message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_sc_ok_and_max_twin_accounts_reached);

                int allowedTwinAccounts = 2; // fest verdrahtet "{0}"
                message = message.replace("{0}", "" + allowedTwinAccounts);

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.cancel);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.ok);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        SyncUtil.getInstance().requestStopService(timeRecorderActivity);
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, subscriptionType);
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.WARNING;

            } else if ("2".equals(transferBaseResponse.getCode())) { // 2 - max. Anzahl Zwillings-Accounts nicht erreicht

                message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_sc_ok_and_max_twin_accounts_not_reached);

                int allowedTwinAccounts = 2; // fest verdrahtet "{0}"
                message = message.replace("{0}", "" + allowedTwinAccounts);
                message = message.replace("{1}", "" + accountName);

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.no);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.yes);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, subscriptionType);
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        SyncUtil.getInstance().performAppendEmail(timeRecorderActivity, accountName);
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.WARNING;

            } else if ("52".equals(transferBaseResponse.getCode())) { // 52 - SUBSCRIPTION WEB - ON PAYMENT PROVIDER - UNPAID

                // Code 52 marks the web subscription UNPAID. If the device had no web flag yet,
                // the account and flag are stored and the cached flag is set, so
                // isSyncServiceInUse now reports the service as in use.
                getInstance().setSubscriptionWebState(SubscriptionWebState.UNPAID);

                SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

                boolean webSubscriptionAvailablePreference = sharedPreferences.getBoolean("syncServiceWebSubscriptionAvailable", false);
                if (webSubscriptionAvailablePreference == false) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("syncServiceSyncEmailAccount", accountName);
                    editor.putBoolean("syncServiceWebSubscriptionAvailable", true);
                    SharedPreferencesUtil.applyOrCommit(editor);

                    getInstance().setWebSubscriptionAvailable(true);
                }

                // The owner's address is shown when the server sent one. Otherwise a text without
                // it is used.
                if (transferBaseResponse.getSubscriptionOwnerEmail() != null) {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_subscription_state_unpaid_on_payment_provider);
                    message = message.replace("{0}", transferBaseResponse.getSubscriptionOwnerEmail());

                } else {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_subscription_state_unpaid_on_payment_provider_without_email);
                }

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.cancel);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.start_web_application);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };

                // The right button opens the web app at the current host plus the path from
                // resources. Cancel only hides the panel.
                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        Uri uri = Uri.parse(SyncUtil.getInstance().getHostAddress() + timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_open_web_app_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        timeRecorderActivity.startActivity(intent);
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.ERROR;

            } else if ("54".equals(transferBaseResponse.getCode())) { // 54 - SUBSCRIPTION WEB - CANCELLED

                // Code 54 works like code 52 but records CANCELLED and shows the cancellation
                // text.
                getInstance().setSubscriptionWebState(SubscriptionWebState.CANCELLED);

                SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

                boolean webSubscriptionAvailablePreference = sharedPreferences.getBoolean("syncServiceWebSubscriptionAvailable", false);
                if (webSubscriptionAvailablePreference == false) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("syncServiceSyncEmailAccount", accountName);
                    editor.putBoolean("syncServiceWebSubscriptionAvailable", true);
                    SharedPreferencesUtil.applyOrCommit(editor);

                    getInstance().setWebSubscriptionAvailable(true);
                }

                if (transferBaseResponse.getSubscriptionOwnerEmail() != null) {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_subscription_cancelled);
                    message = message.replace("{0}", transferBaseResponse.getSubscriptionOwnerEmail());

                } else {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_subscription_cancelled_unknown_email);
                }

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.cancel);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.start_web_application);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        Uri uri = Uri.parse(SyncUtil.getInstance().getHostAddress() + timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_open_web_app_url));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        timeRecorderActivity.startActivity(intent);
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.ERROR;

            } else if ("55".equals(transferBaseResponse.getCode())) { // 55 - GOOGLEPLAY - SUBSCRIPTION_CANCELLED

                // Code 55: Yes opens the subscribe panel, and No asks whether to stop the service.
                message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_GooglePLay_subscription_canceled);
                message = message.replace("{0}", transferBaseResponse.getSubscriptionOwnerEmail());

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.no);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.yes);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        SyncUtil.getInstance().requestStopService(timeRecorderActivity);
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        timeRecorderActivity.showSubscribePanel();
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.ERROR;

            } else if (("4".equals(transferBaseResponse.getCode()) || "51".equals(transferBaseResponse.getCode())) && isWebSubscriptionAvailable(timeRecorderActivity)) { // 4 - SUBSCRIPTION WEB - NOT_FOUND

                // Codes 4 and 51 with a known web subscription: a missing owner address is shown
                // as "?". The button slots are reversed here. The left button, labelled yes,
                // removes the local web sign-up, and the right button, labelled no, only hides the
                // panel.
                String subscriptionOwnerEmail = transferBaseResponse.getSubscriptionOwnerEmail();
                if (subscriptionOwnerEmail == null || subscriptionOwnerEmail.isEmpty()) {
                    subscriptionOwnerEmail = "?";
                }

                message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_subscription_not_found);
                message = message.replace("{0}", subscriptionOwnerEmail);

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.yes);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.no);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        SyncUtil.getInstance().removeWebSubscriptionSingUpFromLocalSettings(timeRecorderActivity);
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };

                hintLevel = RecordLineGroup.HintLevel.ERROR;

            } else if ("7".equals(transferBaseResponse.getCode())) { // - uToken verification failed

                // Code 7: the user token failed server verification. The report-issue button
                // clears both block flags and sends the log. Close only hides the panel and leaves
                // the flags as they are.
                getInstance().setSubscriptionWebState(SubscriptionWebState.UNKNOWN);

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_report_issue);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.close);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                        SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);

                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        LogActivity.sendLog(timeRecorderActivity, "Report Sync Issue (uToken Problem)");
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };

                String subscriptionOwnerEmail = transferBaseResponse.getSubscriptionOwnerEmail();
                if (subscriptionOwnerEmail != null && !subscriptionOwnerEmail.isEmpty()) {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_utoken_verification_failed_with_known_email);
                    message = message.replace("{0}", subscriptionOwnerEmail);
                } else {
                    message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_utoken_verification_failed_without_known_email);
                }

                hintLevel = RecordLineGroup.HintLevel.ERROR;

            } else if ("0".equals(transferBaseResponse.getCode())) { // - Technical Error

                // Code 0, a technical server error, uses the same buttons as code 7 with a generic
                // text.
                getInstance().setSubscriptionWebState(SubscriptionWebState.UNKNOWN);

                buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_report_issue);
                buttonTextRetry = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.close);

                clickListenerCancel = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                        SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);

                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                        LogActivity.sendLog(timeRecorderActivity, "Report Sync Issue (Technical Error)");
                    }
                };

                clickListenerRetry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };

                message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_tec);

                hintLevel = RecordLineGroup.HintLevel.ERROR;
            }

        } else if (transferResponse instanceof ServerCommunicationException) {
            // Server nicht erreichbar

            ServerCommunicationException serverCommunicationException = (ServerCommunicationException) transferResponse;

            // ServerCommunicationException is tested before the general Throwable branch. In the
            // other order, these failures would be counted silently instead of showing the
            // service-unavailable panel. Retry hides the panel and runs retryExecutor, and OK asks
            // whether to stop the service.
            Logger.error(TAG, "requestRestfulBackend(): Fehler beim Rest-Aufruf! " + serverCommunicationException.getCause()
                    .getMessage(), serverCommunicationException);

            message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_service_unavailable);
            buttonTextCancel = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.ok);
            buttonTextRetry = timeRecorderActivity.getResources()
                    .getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_retry);
            clickListenerRetry = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                    retryExecutor.execute();
                }
            };
            clickListenerCancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                    SyncUtil.getInstance().requestStopService(timeRecorderActivity);
                }
            };
            hintLevel = RecordLineGroup.HintLevel.WARNING;

        } else if (transferResponse instanceof Throwable) {
            // Any other Throwable tints the sync button red and counts toward the silent limit.
            // Example with a limit of 10: failures 1 to 9 return true with no message. The 10th
            // shows the error panel, resets the counter to 0 and returns false, because message
            // stays null. A limit of 1 or less shows the panel on the first failure.
            Drawable drawable = timeRecorderActivity.getResources().getDrawable(ch.talnofen.tm.androidtimerecorder.R.drawable.ic_action_sync);
            drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

            timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setImageDrawable(drawable);

            // during temporarily server unavailability, don't disturb the user
            serverCommunicationErrorCount++;

            if (serverCommunicationErrorCount < maxSilentServerCommunicationErrorCount) {
                Logger.info(TAG, "handleTransferResponse(): Ignoriere Throwable. (serverCommunicationErrorCount = " + serverCommunicationErrorCount + ")");
                // Returns true although nothing is shown, so the caller treats the failure as
                // handled.
                return true; // no error message
            } else {
                // Reset the counter to display error messages again after a reasonable time
                serverCommunicationErrorCount = 0;

                showSyncErrorHintPanel(timeRecorderActivity, retryExecutor, true);
            }
        }

        if (message != null) {
            timeRecorderActivity.getRecordLineGroup().showSyncHint(message, buttonTextCancel, clickListenerCancel, buttonTextRetry, clickListenerRetry, hintLevel);
            return true;
        }

        return false;
    }

    /**
     * Shows the no-connection panel. The left button sends the log and, if requestStopService is
     * set, asks whether to stop the service. The right button retries through retryExecutor. With
     * a null executor, it is labelled OK and only hides the panel.
     */
    public void showSyncErrorHintPanel(final TimeRecorderActivity timeRecorderActivity, final AbstractRetryExecutor retryExecutor, final boolean requestStopService) {
        View.OnClickListener onClickListenerRetry = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                if (retryExecutor != null) {
                    retryExecutor.execute();
                }
            }
        };

        String message = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_error_no_service_connection);
        String buttonTextCancel = timeRecorderActivity.getResources()
                .getString(ch.talnofen.tm.androidtimerecorder.R.string.ok);
        // The OK text serves only as the right button's label when there is nothing to retry.
        String buttonTextRetry =
                retryExecutor != null ? timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_retry) : buttonTextCancel;

        String reportIssue = timeRecorderActivity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.bottom_hint_report_issue);
        View.OnClickListener onClickListenerReportIssue = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);

                LogActivity.sendLog(timeRecorderActivity, "Report Synchronization Issue");

                if (requestStopService) {
                    SyncUtil.getInstance().requestStopService(timeRecorderActivity);
                }
            }
        };

        RecordLineGroup.HintLevel hintLevel = RecordLineGroup.HintLevel.ERROR;
        timeRecorderActivity.getRecordLineGroup().showSyncHint(message, reportIssue, onClickListenerReportIssue, buttonTextRetry, onClickListenerRetry, hintLevel);
    }

    /**
     * Forgets the web sign-up: the cached flag, auto-renew and state are reset, the sync button is
     * hidden, and the account and web flag are removed from preferences. The cached flag is set to
     * false, so isWebSubscriptionAvailable returns false without reading preferences again. The
     * syncServiceOn switch is not touched.
     */
    public void removeWebSubscriptionSingUpFromLocalSettings(TimeRecorderActivity timeRecorderActivity) {
        this.setWebSubscriptionAvailable(false);

        this.setSubscriptionWebAutorenew(false);
        this.setSubscriptionWebState(SubscriptionWebState.UNKNOWN);

        timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.GONE);

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("syncServiceSyncEmailAccount");
        editor.remove("syncServiceWebSubscriptionAvailable");
        SharedPreferencesUtil.applyOrCommit(editor);
    }

    /**
     * Dispatches on the runtime type. Sync, partial download, register, web-check and email-change
     * replies are converted. Partial upload and append-email replies are returned as they are.
     * Anything else, null included, gives null.
     */
    public Object getTransferConverted(Context context, Object transferClass) {
        if (transferClass instanceof TransferSyncResponse) {
            return getTransferSyncResponseConverted(context, (TransferSyncResponse) transferClass);
        } else if (transferClass instanceof TransferSyncParcialUploadResponse) {
            return transferClass; // Da muss nichts konvertiert werden
        } else if (transferClass instanceof TransferSyncParcialDownloadResponse) {
            return getTransferSyncParcialDownloadResponseConverted((TransferSyncParcialDownloadResponse) transferClass);
        } else if (transferClass instanceof TransferRegisterResponse) {
            return getTransferRegisterResponseConverted((TransferRegisterResponse) transferClass);
        } else if (transferClass instanceof TransferCheckWebSubscriptionResponse) {
            return getTransferCheckWebSubscriptionResponseConverted((TransferCheckWebSubscriptionResponse) transferClass);
        } else if (transferClass instanceof TransferEmailChangeResponse) {
            return getTransferEmailChangeResponseConverted((TransferEmailChangeResponse) transferClass);
        } else if (transferClass instanceof TransferAppendEmailResponse) {
            return transferClass; // Da muss nichts konvertiert werden
        }

        return null;
    }

    /**
     * Rebuilds typed content from the generic values Gson left. Each present scalar is read back
     * by key and written through its setter. List values of maps become Domain, Project, Task and
     * DeletedObject lists. The compressed entry and synced-object strings are split into local
     * copies, after which the raw fields are cleared.
     */
    public TransferSyncResponse getTransferSyncResponseConverted(Context context, TransferSyncResponse transferSyncResponse) {
        if (transferSyncResponse == null) {
            return null;
        }

        if (transferSyncResponse.getLastSyncTS() != null) {
            transferSyncResponse.setLastSyncTS((String) transferSyncResponse.get("lastSyncTS"));
        }

        if (transferSyncResponse.getEntryCountDiff() != null) {
            transferSyncResponse.setEntryCountDiff((String) transferSyncResponse.get("entryCountDiff"));
        }

        if (transferSyncResponse.getExpTS() != null) {
            transferSyncResponse.setExpTS((String) transferSyncResponse.get("expTS"));
        }

        if (transferSyncResponse.getpToken() != null) {
            transferSyncResponse.setpToken((String) transferSyncResponse.get("pToken"));
        }

        if (transferSyncResponse.getPayload() != null) {
            transferSyncResponse.setPayload((String) transferSyncResponse.get("payload"));
        }

        if (transferSyncResponse.getCode() != null) {
            transferSyncResponse.setCode((String) transferSyncResponse.get("code"));
        }

        // Gson gives nested objects as LinkedTreeMap and numbers as Double, hence the casts and
        // the longValue() calls.
        ArrayList domains = (ArrayList) transferSyncResponse.get("domains");
        if (domains != null) {
            List<Domain> domainList = new ArrayList<Domain>();
            for (Object object : domains) {
                LinkedTreeMap property = (LinkedTreeMap) object;

                Boolean deleted = (Boolean) property.get("deleted");
                String id = (String) property.get("id");
                Double lastChangeSync = (Double) property.get("lastChangeSync");
                String name = (String) property.get("name");
                String pwdCheck = (String) property.get("pwdCheck");
                String permission = (String) property.get("permission");
                String adminInfo = (String) property.get("adminInfo");

                // Any permission other than "ADMIN", null included, becomes "DEFAULT".
                Domain domain = new Domain(deleted, id, lastChangeSync.longValue(), name, pwdCheck, !
                        "ADMIN".equals(permission) ? "DEFAULT" : "ADMIN");
                domain.setAdminInfo(adminInfo);

                domainList.add(domain);
            }

            transferSyncResponse.setDomains(domainList);
        }

        ArrayList projects = (ArrayList) transferSyncResponse.get("projects");
        if (projects != null) {
            // The server's color is set only when the user enabled sync_colors and the value is
            // present. Otherwise the project is built without a color.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean syncColors = sharedPreferences.getBoolean("sync_colors", false);

            List<Project> projectList = new ArrayList<Project>();
            for (Object object : projects) {

                LinkedTreeMap property = (LinkedTreeMap) object;

                Boolean deleted = (Boolean) property.get("deleted");
                Boolean encrypted = (Boolean) property.get("encrypted");
                String id = (String) property.get("id");
                Double lastChangeSync = (Double) property.get("lastChangeSync");
                String domainId = (String) property.get("domainId");
                String name = (String) property.get("name");
                String extra1 = (String) property.get("extra1");
                String extra2 = (String) property.get("extra2");
                String color = (String) property.get("color");

                Project project = new Project();
                project.setId(id);
                project.setDomainId(domainId);
                project.setName(name);
                project.setExtra1(extra1);
                project.setExtra2(extra2);
                project.setDeleted(deleted);
                project.setEncrypted(encrypted);
                project.setLastChangeSync(lastChangeSync.longValue());

                if (syncColors && color != null) {
                    project.setColor(color);
                }

                projectList.add(project);
            }

            transferSyncResponse.setProjects(projectList);
        }

        ArrayList tasks = (ArrayList) transferSyncResponse.get("tasks");
        if (tasks != null) {

            List<Task> taskList = new ArrayList<Task>();
            for (Object object : tasks) {
                LinkedTreeMap property = (LinkedTreeMap) object;

                Boolean deleted = (Boolean) property.get("deleted");
                Boolean encrypted = (Boolean) property.get("encrypted");
                String id = (String) property.get("id");
                Double lastChangeSync = (Double) property.get("lastChangeSync");
                String projectId = (String) property.get("projectId");
                String name = (String) property.get("name");
                String extra1 = (String) property.get("extra1");
                String extra2 = (String) property.get("extra2");
                Double locationInterval = (Double) property.get("locationInterval");

                Task task = new Task();
                task.setId(id);
                task.setProjectId(projectId);
                task.setName(name);
                task.setExtra1(extra1);
                task.setExtra2(extra2);
                // locationInterval arrives as a Double and is truncated to int; for example, 30.0
                // becomes 30.
                task.setLocationInterval(locationInterval.intValue());
                task.setDeleted(deleted);
                task.setEncrypted(encrypted);
                task.setLastChangeSync(lastChangeSync.longValue());

                taskList.add(task);
            }

            transferSyncResponse.setTasks(taskList);
        }

        // Entry records are separated by ';' and fields by ':'. The fields are 0 id, 1 task id, 2
        // detail, 3 start, 4 end, 5 location, 6 last change, 7 deleted, 8 encrypted, 9 recording,
        // then optional 10 extra and 11 time-zone offset in seconds. A segment with one field or
        // fewer, such as an empty one, is skipped.
        String entries = (String) transferSyncResponse.get("entries");
        entries = StringCompressor.decompress(entries);
        if (entries != null) {
            String[] entryLines = entries.split(";");
            for (String entryLine : entryLines) {
                String parameters[] = entryLine.split(":");

                if (parameters.length > 1) {

                    String id = parameters[0];
                    String taskId = parameters[1];
                    String detail = parameters[2];
                    String start = parameters[3];
                    String end = parameters[4];
                    String location = parameters[5];
                    String lastChangeSync = parameters[6];
                    String deleted = parameters[7];
                    String encrypted = parameters[8];
                    String recording = parameters[9];

                    String extra = null;
                    String timeZoneOffsetString = null;

                    // String.split drops trailing empty fields, so the optional ones may be
                    // absent. Example: "...:true::3600" gives 12 fields with field 10 empty, so
                    // extra stays null and the offset is 3600.
                    if (parameters.length >= 11) {
                        if (parameters[10] != null && !parameters[10].trim().isEmpty()) {
                            extra = parameters[10];
                        }
                    }

                    if (parameters.length >= 12) {
                        if (parameters[11] != null && !parameters[11].trim().isEmpty()) {
                            timeZoneOffsetString = parameters[11];
                        }
                    }

                    Integer timeZoneOffset;
                    // Without an offset, the device's current offset in seconds is used instead.
                    if (timeZoneOffsetString != null && !timeZoneOffsetString.isEmpty()) {
                        timeZoneOffset = Integer.valueOf(timeZoneOffsetString);
                    } else {
                        timeZoneOffset = DateUtil.getTimeZoneOffset(System
                                .currentTimeMillis()) / 1000; // TimeZoneOffset in Sekunden
                    }

                    // Boolean.valueOf is true only for "true", in any case. The third flag is
                    // always false. An empty location becomes null here, unlike in the partial
                    // download.
                    GttSyncEntry gttSyncEntry = new GttSyncEntry(Boolean.valueOf(deleted), Boolean.valueOf(recording), Boolean.valueOf(false), Boolean.valueOf(encrypted), String.valueOf(detail), Long.valueOf(end), timeZoneOffset, id, Long.valueOf(lastChangeSync), extra, Long.valueOf(start), taskId, location.isEmpty() ? null : location);
                    transferSyncResponse.getEntriesLocalCopy().add(gttSyncEntry);
                }
            }

            // The raw string is dropped once its records are in entriesLocalCopy.
            transferSyncResponse.setEntries(null);
        }

        ArrayList deletedObjects = (ArrayList) transferSyncResponse.get("deletedObjects");
        if (deletedObjects != null) {
            List<DeletedObject> deletedObjectList = new ArrayList<DeletedObject>();
            for (Object object : deletedObjects) {
                LinkedTreeMap property = (LinkedTreeMap) object;

                String id = (String) property.get("id");
                // The server calls the timestamp lastChange, and it is stored as lastChangeSync.
                Double lastChange = (Double) property.get("lastChange");
                String type = (String) property.get("type");

                DeletedObject deletedObject = new DeletedObject();
                deletedObject.setLastChangeSync(lastChange.longValue());
                deletedObject.setId(id);
                deletedObject.setType(type);

                deletedObjectList.add(deletedObject);
            }

            transferSyncResponse.setDeletedObjects(deletedObjectList);
        }

        String syncedObjects = (String) transferSyncResponse.get("syncedObjects");
        // Synced objects use the same compressed line format with the fields id, type and last
        // change. The raw value is removed through set("syncedObjects", null).
        if (syncedObjects != null) {

            syncedObjects = StringCompressor.decompress(syncedObjects);
            String[] syncedObjectLines = syncedObjects.split(";");
            for (String syncedObjectLine : syncedObjectLines) {
                String parameters[] = syncedObjectLine.split(":");

                if (parameters.length > 1) {

                    String id = parameters[0];
                    String type = parameters[1];
                    String lastChangeSyncString = parameters[2];

                    SyncedObject syncedObject = new SyncedObject();
                    syncedObject.setId(id);
                    syncedObject.setType(type);
                    syncedObject.setLastChangeSync(Long.valueOf(lastChangeSyncString));
                    transferSyncResponse.getSyncedObjectsLocalCopy().add(syncedObject);
                }
            }

            transferSyncResponse.set("syncedObjects", null);
        }

        return transferSyncResponse;
    }

    /**
     * Same entry parsing as the full sync reply, but an empty location is passed on as an empty
     * string.
     */
    public TransferSyncParcialDownloadResponse getTransferSyncParcialDownloadResponseConverted(TransferSyncParcialDownloadResponse transferSyncParcialDownloadResponse) {
        if (transferSyncParcialDownloadResponse == null) {
            return null;
        }

        if (transferSyncParcialDownloadResponse.getCode() != null) {
            transferSyncParcialDownloadResponse.setCode((String) transferSyncParcialDownloadResponse.get("code"));
        }

        String entries = (String) transferSyncParcialDownloadResponse.get("entries");
        entries = StringCompressor.decompress(entries);
        if (entries != null) {
            String[] entryLines = entries.split(";");
            for (String entryLine : entryLines) {
                String parameters[] = entryLine.split(":");

                if (parameters.length > 1) {
                    String id = parameters[0];
                    String taskId = parameters[1];
                    String detail = parameters[2];
                    String start = parameters[3];
                    String end = parameters[4];
                    String location = parameters[5];
                    String lastChangeSync = parameters[6];
                    String deleted = parameters[7];
                    String encrypted = parameters[8];
                    String recording = parameters[9];

                    String extra = null;
                    String timeZoneOffsetString = null;

                    if (parameters.length >= 11) {
                        if (parameters[10] != null && !parameters[10].trim().isEmpty()) {
                            extra = parameters[10];
                        }
                    }

                    if (parameters.length >= 12) {
                        if (parameters[11] != null && !parameters[11].trim().isEmpty()) {
                            timeZoneOffsetString = parameters[11];
                        }
                    }

                    Integer timeZoneOffset;
                    if (timeZoneOffsetString != null && !timeZoneOffsetString.isEmpty()) {
                        timeZoneOffset = Integer.valueOf(timeZoneOffsetString);
                    } else {
                        timeZoneOffset = DateUtil.getTimeZoneOffset(System
                                .currentTimeMillis()) / 1000; // TimeZoneOffset in Sekunden
                    }

                    GttSyncEntry gttSyncEntry = new GttSyncEntry(Boolean.valueOf(deleted), Boolean.valueOf(recording), Boolean.valueOf(false), Boolean.valueOf(encrypted), String.valueOf(detail), Long.valueOf(end), timeZoneOffset, id, Long.valueOf(lastChangeSync), extra, Long.valueOf(start), taskId, location);
                    transferSyncParcialDownloadResponse.getEntriesLocalCopy().add(gttSyncEntry);
                }
            }

            transferSyncParcialDownloadResponse.setEntries(null);
        }

        return transferSyncParcialDownloadResponse;
    }

    /**
     * Unlike the two converters above, there is no null check. When reached through
     * getTransferConverted, this converter and the next two get their argument only after an
     * instanceof test, so it is not null there.
     */
    public TransferRegisterResponse getTransferRegisterResponseConverted(TransferRegisterResponse transferRegisterResponse) {
        if (transferRegisterResponse.getCode() != null) {
            transferRegisterResponse.setCode((String) transferRegisterResponse.get("code"));
        }

        return transferRegisterResponse;
    }

    public TransferCheckWebSubscriptionResponse getTransferCheckWebSubscriptionResponseConverted(TransferCheckWebSubscriptionResponse transferCheckWebSubscriptionResponse) {
        if (transferCheckWebSubscriptionResponse.getCode() != null) {
            transferCheckWebSubscriptionResponse.setCode((String) transferCheckWebSubscriptionResponse.get("code"));
        }

        return transferCheckWebSubscriptionResponse;
    }

    public TransferEmailChangeResponse getTransferEmailChangeResponseConverted(TransferEmailChangeResponse transferEmailChangeResponse) {
        if (transferEmailChangeResponse.getCode() != null) {
            transferEmailChangeResponse.setCode((String) transferEmailChangeResponse.get("code"));
        }

        return transferEmailChangeResponse;
    }

    /**
     * Copies a local domain into the transfer type, with its last change parsed from the database
     * string and its sync-state code. The deleted flag and the permission are left unset.
     */
    public Domain getTransferDomain(ch.talnofen.tm.androidtimerecorder.model.Domain domain) {
        Domain transferDomain = new Domain();
        transferDomain.setId(domain.getDomainID());
        transferDomain.setName(domain.getName());
        transferDomain.setPwdCheck(domain.getPwdCheck());
        transferDomain.setLastChangeSync(DateUtil.getDateFromDatabaseFormatString(domain.getLastChange()));
        transferDomain.setSyncStateOnClient(domain.getSyncState().getCode());

        return transferDomain;
    }

    public Project getTransferProject(Context context, ch.talnofen.tm.androidtimerecorder.model.Project project) {
        Project transferProject = new Project();
        transferProject.setId(project.getProjectID());
        transferProject.setDomainId(project.getDomain().getDomainID());
        transferProject.setName(project.getName());
        transferProject.setExtra1(project.getExtra1());
        transferProject.setExtra2(project.getExtra2());
        transferProject.setLastChangeSync(DateUtil.getDateFromDatabaseFormatString(project.getLastChange()));
        transferProject.setSyncStateOnClient(project.getSyncState().getCode());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean syncColors = sharedPreferences.getBoolean("sync_colors", false);
        if (syncColors) {
            try {
                // The local color is an ARGB int, and dropping the first two hex digits removes
                // alpha. Example: 0xFF336699 gives "ff336699", then "#336699". A value whose hex
                // form is shorter than two characters, such as 0, makes substring throw; the catch
                // below logs it and no color is sent.
                transferProject.setColor("#" + Integer.toHexString(project.getColor())
                        .substring(2)); // Hex-String muss ohne Alpha-Code sein
            } catch (Exception e) {
                Logger.error(TAG, "getTransferProject(): (APP -> Sync&Team) Farb-Konvertierung fehlgeschlagen! [project.getColor() = " + project.getColor() + "]", e);
            }
        }

        return transferProject;
    }

    /**
     * Copies a local task into the transfer type. The transfer name comes from getTask(), and the
     * location interval is passed through.
     */
    public Task getTransferTask(ch.talnofen.tm.androidtimerecorder.model.Task task) {
        Task transferTask = new Task();
        transferTask.setId(task.getTaskID());
        transferTask.setProjectId(task.getProject().getProjectID());
        transferTask.setName(task.getTask());
        transferTask.setExtra1(task.getExtra1());
        transferTask.setExtra2(task.getExtra2());
        transferTask.setLastChangeSync(DateUtil.getDateFromDatabaseFormatString(task.getLastChange()));
        transferTask.setSyncStateOnClient(task.getSyncState().getCode());
        transferTask.setLocationInterval(task.getLocationInterval());

        return transferTask;
    }

    public DeletedObject getTransferDeletedObjects(ch.talnofen.tm.androidtimerecorder.model.DeletedObject deletedObject) {
        DeletedObject transferDeletedObject = new DeletedObject();
        transferDeletedObject.setId(deletedObject.getId());
        transferDeletedObject.setType(deletedObject.getType());
        transferDeletedObject.setLastChangeSync(DateUtil.getDateFromDatabaseFormatString(deletedObject.getLastChange()));

        return transferDeletedObject;
    }

    /**
     * An object counts as sync-enabled only when it and each parent (project, domain) are NORMAL
     * or SYNCED. Any other type, null included, counts as enabled.
     */
    public boolean isSyncEnabled(Object object) {
        if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Task) {
            ch.talnofen.tm.androidtimerecorder.model.Task task = (ch.talnofen.tm.androidtimerecorder.model.Task) object;

            Logger.info(TAG, "isSyncEnabled(): task.getSyncState() = " + task.getSyncState());
            Logger.info(TAG, "isSyncEnabled(): task.getProject().getSyncState() = " + task.getProject().getSyncState());
            Logger.info(TAG, "isSyncEnabled(): task.getProject().getDomain().getSyncState() = " + task.getProject().getDomain().getSyncState());

            if (task.getSyncState() != SyncState.NORMAL && task.getSyncState() != SyncState.SYNCED) {
                return false;
            }

            if (task.getProject().getSyncState() != SyncState.NORMAL && task.getProject().getSyncState() != SyncState.SYNCED) {
                return false;
            }

            if (task.getProject().getDomain().getSyncState() != SyncState.NORMAL && task.getProject().getDomain().getSyncState() != SyncState.SYNCED) {
                return false;
            }

        } else if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Project) {
            ch.talnofen.tm.androidtimerecorder.model.Project project = (ch.talnofen.tm.androidtimerecorder.model.Project) object;

            Logger.info(TAG, "isSyncEnabled(): project.getSyncState() = " + project.getSyncState());
            Logger.info(TAG, "isSyncEnabled(): project.getDomain().getSyncState() = " + project.getDomain().getSyncState());

            if (project.getSyncState() != SyncState.NORMAL && project.getSyncState() != SyncState.SYNCED) {
                return false;
            }

            if (project.getDomain().getSyncState() != SyncState.NORMAL && project.getDomain().getSyncState() != SyncState.SYNCED) {
                return false;
            }

        } else if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Domain) {
            ch.talnofen.tm.androidtimerecorder.model.Domain domain = (ch.talnofen.tm.androidtimerecorder.model.Domain) object;

            Logger.info(TAG, "isSyncEnabled(): domain.getSyncState() = " + domain.getSyncState());

            if (domain.getSyncState() != SyncState.NORMAL && domain.getSyncState() != SyncState.SYNCED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decides whether the current user may administer a domain, project or task. Without a sync
     * account, or for an object that is not sync-enabled, the user is admin. Otherwise the
     * domain's adminInfo decides: null means admin, and otherwise it must contain the account name
     * as a substring, for example "u2" inside "u1,u2". Other types give false.
     */
    public boolean isAdmin(Context context, Object object) {
        boolean returnValue = false;

        SharedPreferences sharedPreferences = context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
        String syncEmailAccount = sharedPreferences.getString("syncServiceSyncEmailAccount", null);

        if (syncEmailAccount == null) {
            return true;
        }

        if (!getInstance().isSyncEnabled(object)) {
            // Nicht synchronisierte Objekte gelten als eigene, der Benutzer ist somit "Admin"!
            // Erst bei synchronisierten Objekten werden die Berechtigungen geprüft!

            return true;
        }

        if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Domain) {
            ch.talnofen.tm.androidtimerecorder.model.Domain domain = (ch.talnofen.tm.androidtimerecorder.model.Domain) object;

            if (domain.getAdminInfo() == null) {
                returnValue = true;
            } else if (domain.getAdminInfo().contains(syncEmailAccount)) {
                returnValue = true;
            }

        } else if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Project) {
            ch.talnofen.tm.androidtimerecorder.model.Project project = (ch.talnofen.tm.androidtimerecorder.model.Project) object;

            if (project.getDomain().getAdminInfo() == null) {
                returnValue = true;
            } else if (project.getDomain().getAdminInfo().contains(syncEmailAccount)) {
                returnValue = true;
            }

        } else if (object instanceof ch.talnofen.tm.androidtimerecorder.model.Task) {
            ch.talnofen.tm.androidtimerecorder.model.Task task = (ch.talnofen.tm.androidtimerecorder.model.Task) object;

            if (task.getProject().getDomain().getAdminInfo() == null) {
                returnValue = true;
            } else if (task.getProject().getDomain().getAdminInfo().contains(syncEmailAccount)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Reports whether a local entry differs from the server version. It returns true at the first
     * difference in this order: start, end, time-zone offset, id, last change,
     * take-server-stop-time flag, task id, detail. Example: with everything equal except detail
     * "A" against "B", it returns true only at the last check.
     */
    public boolean checkUpdateNeedness(Entry entry, GttSyncEntry futureGttSyncEntry) {

        if (futureGttSyncEntry.getStart() == null || entry.getEntryStart() != futureGttSyncEntry.getStart().longValue()) {
            return true;
        }

        if (futureGttSyncEntry.getEnd() == null || entry.getEntryEnd() != futureGttSyncEntry.getEnd().longValue()) {
            return true;
        }

        if (entry.getTimeZoneOffset() != futureGttSyncEntry.getTimeZoneOffset().intValue()) {
            return true;
        }

        if (entry.getEntryID() != null) {
            if (!entry.getEntryID().equals(futureGttSyncEntry.getId())) {
                return true;
            }
        } else {
            if (futureGttSyncEntry.getId() != null) {
                return true;
            }
        }

        // Last change is compared with the database-format string of the server timestamp. If
        // either side is missing, this is only logged and the checks go on.
        if (entry.getLastChange() != null && futureGttSyncEntry.getLastChangeSync() != null) {
            if (!entry.getLastChange().equals(DateUtil.getDatabaseFormatDateString(new Date(futureGttSyncEntry.getLastChangeSync())))) {
                return true;
            }
        } else {
            Logger.error(TAG, "checkUpdateNeedness() entry.getLastChange() = " + entry.getLastChange() + " [entry.id = " + entry.getEntryID() + "]  -  gttSyncEntry.getLastChangeSync() = " + futureGttSyncEntry.getLastChangeSync() + " [gttSyncEntry.id = " + futureGttSyncEntry.getId() + "]");
        }

        // An entry waiting for the server's stop time always counts as needing an update.
        if (entry.isTakeServerStopTime()) {
            return true;
        }

        if (!entry.getTaskID().equals(futureGttSyncEntry.getTaskId())) {
            return true;
        }

        if (!entry.getTaskdetail().equals(futureGttSyncEntry.getDetail())) {
            return true;
        }

        return false;
    }

    /**
     * Stores the status code for later dialogs. ConnectionResult.SUCCESS is 0, and any greater
     * code means services are unusable. silent suppresses the dialog but the method still returns
     * false.
     */
    public boolean checkGooglePlayServicesAvailable(final Activity activity, boolean silent, final int requestCode) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        googlePlayConnectionStatusCode = googleAPI.isGooglePlayServicesAvailable(activity);
        Logger.warning(TAG, "checkGooglePlayServicesAvailable(): googlePlayConnectionStatusCode = " + googlePlayConnectionStatusCode);

        if (googlePlayConnectionStatusCode > ConnectionResult.SUCCESS) {
            // Im Silent-Modus keine Google Play Service Error Messages anzeigen!

            if (!silent) {
                getInstance().showGoogleServiceUnavailableMessage(activity, requestCode);

            }

            return false;
        }

        return true;
    }

    /**
     * Shows a dialog with the library's error text. The neutral button opens the library's own
     * error dialog with requestCode as its request code. Exceptions while building or showing the
     * dialog are only logged.
     */
    public void showGoogleServiceUnavailableMessage(final Activity activity, final int requestCode) {

        try {
            DialogInterface.OnClickListener onClickListenerClose = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            String errorString = GoogleApiAvailability.getInstance().getErrorString(getInstance().getGooglePlayConnectionStatusCode());

            DialogInterface.OnClickListener showOriginalGooglePlayServiceError = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            };

                    AlertDialog errorDialog = (AlertDialog) GoogleApiAvailability.getInstance().getErrorDialog(activity, SyncUtil.getInstance().getGooglePlayConnectionStatusCode(), requestCode, onCancelListener);
                    errorDialog.show();
                }
            };

            new AlertDialog.Builder(activity)
                    .setIcon(ch.talnofen.tm.androidtimerecorder.R.drawable.ic_error_outline_40dp)
                    .setTitle(ch.talnofen.tm.androidtimerecorder.R.string.service_error_dialog_title)
                    .setPositiveButton(ch.talnofen.tm.androidtimerecorder.R.string.close, onClickListenerClose)
                    .setNeutralButton(ch.talnofen.tm.androidtimerecorder.R.string.show_original_GooglePlay_message, showOriginalGooglePlayServiceError)
                    .setMessage(Html.fromHtml(activity.getResources().getString(ch.talnofen.tm.androidtimerecorder.R.string.service_problem_with_google_play_service).replace("{0}", errorString)))
                    .show();

        } catch (Exception ex) {
            Logger.error(TAG, "Fehler beim Anzeigen von Google Play Meldung!", ex);
        }
    }

    public String getuToken(final TimeRecorderActivity timeRecorderActivity, String accountName) {
        return getuToken(timeRecorderActivity, accountName, false);
    }

    /**
     * Gets the user ID token for accountName. With the work-profile workaround on and
     * ignoreNoPayloadCheck false, only the token stored in preferences is used; if none is stored,
     * account selection starts and null is returned. Otherwise it asks GoogleAuthUtil and returns
     * null on an auth or I/O error.
     */
    public String getuToken(final TimeRecorderActivity timeRecorderActivity, String accountName, boolean ignoreNoPayloadCheck) {

        SharedPreferences sharedPreferencesDefaults = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        boolean syncAccountUsePreferences = sharedPreferencesDefaults.getBoolean("sync_account_work_profile_workaround", false);

        if (syncAccountUsePreferences && !ignoreNoPayloadCheck) {
            // uToken wegen "E/AccountManager( 4806): no account for type com.google; poofing one" nur aus den Settings lesen

            SharedPreferences sharedPreferences = timeRecorderActivity.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
            String uToken = sharedPreferences.getString("syncServiceSyncEmailToken", null);
            if (uToken != null) {
                Logger.info(TAG, "getuToken(): PREFS - uToken != null");
                return uToken;
            } else {
                boolean isWebSubscription = sharedPreferences.getBoolean("syncServiceWebSubscriptionAvailable", false);

                // Whether web or Play account selection starts follows the stored web-subscription
                // flag.
                AuthorizationHelper.getInstance()
                        .selectAccount(timeRecorderActivity, isWebSubscription ? AuthorizationHelper.SubscriptionType.WEB : AuthorizationHelper.SubscriptionType.ANDROID);

                Logger.error(TAG, "getuToken(): PREFS - uToken = null");
                return null;
            }
        }

        String uToken = null;
        try {
            uToken = GoogleAuthUtil.getToken(timeRecorderActivity, accountName, "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");

            Logger.error(TAG, "Background-Sync: uToken " + (uToken != null ? "received" : "= null"));

        } catch (GoogleAuthException authEx) {
            Logger.error(TAG, "Exception checking OAuth2 authentication.", authEx);
            return null;
        } catch (IOException ioEx) {
            Logger.error(TAG, "Exception checking OAuth2 authentication.", ioEx);
            return null;
        }

        return uToken;
    }

    public void incrementEntryCountDiffCounter() {
        entryCountDiffCounter = entryCountDiffCounter + 1;
    }

    public int getEntryCountDiffCounter() {
        return entryCountDiffCounter;
    }

    public void resetEntryCountDiffCounter() {
        entryCountDiffCounter = 0;
    }

    public void setGooglePlaySubscriptionAutorenew(boolean googlePlaySubscriptionAutorenew) {
        this.googlePlaySubscriptionAutorenew = googlePlaySubscriptionAutorenew;
    }

    public boolean isGooglePlaySubscriptionAutorenew() {
        return googlePlaySubscriptionAutorenew;
    }

    public boolean isSubscriptionWebAutorenew() {
        return subscriptionWebAutorenew;
    }

    public void setSubscriptionWebAutorenew(boolean subscriptionWebAutorenew) {
        this.subscriptionWebAutorenew = subscriptionWebAutorenew;
    }

    public SubscriptionWebState getSubscriptionWebState() {
        return subscriptionWebState;
    }

    public void setSubscriptionWebState(SubscriptionWebState subscriptionWebState) {
        this.subscriptionWebState = subscriptionWebState;
    }

    public String getSubscriptionExpirationDate() {
        return subscriptionExpirationDate;
    }

    public void setSubscriptionExpirationDate(String subscriptionExpirationDate) {
        this.subscriptionExpirationDate = subscriptionExpirationDate;
    }

    /**
     * The service counts as in use when a web subscription is known, which is checked first, or
     * when a Play payload is present.
     */
    public boolean isSyncServiceInUse(Context applicationContext) {
        if (isWebSubscriptionAvailable(applicationContext) == true) {
            return true;
        }

        return isGooglePlaySubscriptionAvailable();
    }

    public String getPayload() {
        return payload;
    }

    public void setGooglePlaySubscriptionPayload(String googlePlaySubscriptionPayload) {
        this.payload = googlePlaySubscriptionPayload;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /**
     * A non-null payload is the only test.
     */
    public boolean isGooglePlaySubscriptionAvailable() {
        return payload != null;
    }

    /**
     * Reads the preference only while the cache is null. After that, the cached value stands until
     * setWebSubscriptionAvailable changes it.
     */
    public boolean isWebSubscriptionAvailable(Context context) {
        if (webSubscriptionAvailable == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
            boolean webSubscriptionAvailableBoolean = sharedPreferences.getBoolean("syncServiceWebSubscriptionAvailable", false);

            setWebSubscriptionAvailable(new Boolean(webSubscriptionAvailableBoolean));
        }

        return webSubscriptionAvailable;
    }

    public void setWebSubscriptionAvailable(boolean webSubscriptionAvailable) {
        this.webSubscriptionAvailable = new Boolean(webSubscriptionAvailable);
    }

    public boolean isSubscriptionCheckDone() {
        return subscriptionCheckDone;
    }

    public void setSubscriptionCheckDone(boolean subscriptionCheckDone) {
        this.subscriptionCheckDone = subscriptionCheckDone;
    }

    public boolean isDoubleSubscriptionWarningShown() {
        return doubleSubscriptionWarningShown;
    }

    public void setDoubleSubscriptionWarningShown(boolean doubleSubscriptionWarningShown) {
        this.doubleSubscriptionWarningShown = doubleSubscriptionWarningShown;
    }

    public String getGooglePlaySubscriptionOrderId() {
        return googlePlaySubscriptionOrderId;
    }

    public void setGooglePlaySubscriptionOrderId(String googlePlaySubscriptionOrderId) {
        this.googlePlaySubscriptionOrderId = googlePlaySubscriptionOrderId;
    }

    public String getPayloadTemp() {
        return payloadTemp;
    }

    public void setPayloadTemp(String googlePlaySubscriptionPayloadTemp) {
        this.payloadTemp = googlePlaySubscriptionPayloadTemp;
    }

    public long getGooglePlaySubscriptionPurchaseDate() {
        return googlePlaySubscriptionPurchaseDate;
    }

    public void setGooglePlaySubscriptionPurchaseDate(long googlePlaySubscriptionPurchaseDate) {
        this.googlePlaySubscriptionPurchaseDate = googlePlaySubscriptionPurchaseDate;
    }

    public boolean isBlockNewRemoteProcess() {
        return blockNewRemoteProcess;
    }

    public void setBlockNewRemoteProcess(boolean blockNewRemoteProcess) {
        this.blockNewRemoteProcess = blockNewRemoteProcess;
    }

    public boolean isDeferSyncProcess() {
        return deferSyncProcess;
    }

    public void setDeferSyncProcess(boolean deferSyncProcess) {
        Logger.info(TAG, "setDeferSyncProcess() - deferSyncProcess = " + deferSyncProcess);

        this.deferSyncProcess = deferSyncProcess;
    }

    /**
     * Arms both phases at once, so one call may swallow both the next delayed automatic call and
     * the next deferred retry.
     */
    public void setClearPendingSyncCall(boolean clearPendingSyncCall) {
        this.clearPendingSyncCallPhase1 = clearPendingSyncCall;
        this.clearPendingSyncCallPhase2 = clearPendingSyncCall;
    }

    public boolean isRegistrationErrorDisplayInProgress() {
        return registrationErrorDisplayInProgress;
    }

    public void setRegistrationErrorDisplayInProgress(boolean registrationErrorDisplayInProgress) {
        this.registrationErrorDisplayInProgress = registrationErrorDisplayInProgress;
    }

    public enum SubscriptionWebState {
        ACTIVE,
        UNPAID,
        CANCELLED,
        UNKNOWN
    }

    public HintType getHintTypeCurrent() {
        return hintTypeCurrent;
    }

    public void setHintTypeCurrent(HintType hintTypeCurrent) {
        this.hintTypeCurrent = hintTypeCurrent;
    }

    public boolean isSuppressSyncOnResume() {
        return suppressSyncOnResume;
    }

    public void setSuppressSyncOnResume(boolean suppressSyncOnResume) {
        this.suppressSyncOnResume = suppressSyncOnResume;
    }

}
