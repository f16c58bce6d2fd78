/*
 * Registers an account for sync by sending the append request to the backend's "appendEmail" call
 * off the UI thread, then handling the reply on the UI thread. doInBackground first lets SyncUtil
 * decide whether the task may run. It then builds the request from the account's uToken, the given
 * pToken and the paid product id, and returns the reply or the exception. onPostExecute passes
 * that object with a retry action to SyncUtil.handleTransferResponse. Only when that returns false
 * and the code is "OK" does it store the account, switch sync on, unblock remote processes, show
 * the sync button and start a sync.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.appspot.ggt_test_2.gttSync.model.TransferAppendEmailRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferAppendEmailResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds an account as a further ("twin") account to the Google Play subscription. The background
 * result is a TransferAppendEmailResponse, the caught exception, or null when SyncUtil vetoed the
 * run; onPostExecute receives each of these.
 */
public class AsyncAppendEmailTask extends AsyncTask<Void, Void, Object> {

    @NotNull
    private static final String TAG = "AsyncAppendEmailTask";

    @NotNull
    private TimeRecorderActivity timeRecorderActivity;

    @NotNull
    private String accountName;

    /**
     * Sent unchanged in the request. The retry action does not take it but asks SyncUtil to
     * perform the append again for the account alone.
     */
    @NotNull
    private String pToken;

    /**
     * Sendet den Append-Email an den Backend Service.
     */
    public AsyncAppendEmailTask(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull String accountName, @NotNull String pToken) {
        super();
        this.timeRecorderActivity = timeRecorderActivity;
        this.accountName = accountName;
        this.pToken = pToken;
    }

    @Override
    @Nullable
    protected Object doInBackground(Void... arg) {

        Logger.info(TAG, "doInBackground() - START");

        Object backgroundResponse = null;

        try {

            // Controll Async Task
            boolean proceed = SyncUtil.getInstance().controllAsyncTask(this, timeRecorderActivity);

            // On a veto the task returns null, and onPostExecute still hands that null to
            // handleTransferResponse like any other result.
            if (!proceed) {
                return null;
            }

            // Ermittle den effektiv benötigten uToken

            String uTokenNew = SyncUtil.getInstance().getuToken(timeRecorderActivity, accountName);

            Logger.info(TAG, "doInBackground() - accountName = " + accountName);

            // Build transferAppendEmailRequest object

            TransferAppendEmailRequest transferAppendEmailRequest = new TransferAppendEmailRequest();

            // requestRestfulBackend sends this request as "appendEmail" and is given the expected
            // response class, so a normal reply arrives as a TransferAppendEmailResponse.
            transferAppendEmailRequest.setuTokenNew(uTokenNew);
            transferAppendEmailRequest.setpToken(pToken);
            transferAppendEmailRequest.setProductId(TimeRecorderActivity.SKU_PAID);

            backgroundResponse = SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity, transferAppendEmailRequest, "appendEmail", TransferAppendEmailResponse.class);

        } catch (Exception ex) {
            // Returned instead of thrown so that it reaches handleTransferResponse on the UI
            // thread together with the retry executor.
            backgroundResponse = ex;
            // The failure is logged here because the exception itself becomes the result and is
            // not thrown.
            Logger.error(TAG, "Der Service-Aufruf ist fehlgeschlagen!", ex);
        } finally {
            Logger.info(TAG, "doInBackground() - END");
        }

        return backgroundResponse;

    }

    @Override
    protected void onPostExecute(Object backgroundResponse) {

        Logger.info(TAG, "onPostExecute() - START");

        try {

            // A retry repeats the append for the same account.
            AbstractRetryExecutor retryExecutor = new AbstractRetryExecutor() {
                @Override
                void execute() {
                    SyncUtil.getInstance().performAppendEmail(timeRecorderActivity, accountName);
                }
            };

            // Besides the result and the retry action, the call gets a report subject, the value 1
            // and the ANDROID subscription type. Only a false return lets the success handling
            // below run.
            boolean proceed = SyncUtil.getInstance().handleTransferResponse(timeRecorderActivity, accountName, backgroundResponse, retryExecutor, "Report Append-Email Issue", 1, AuthorizationHelper.SubscriptionType.ANDROID);

            if (!proceed) {

                // Exceptions and a vetoed null result fail this check and are left to
                // handleTransferResponse.
                if (backgroundResponse instanceof TransferAppendEmailResponse) {

                    TransferAppendEmailResponse transferAppendEmailResponse = (TransferAppendEmailResponse) backgroundResponse;

                    if ("OK".equals(transferAppendEmailResponse.getCode())) {

                        // =======================================================================
                        // Append-Email ist erfolgt: das Konto ist nun für den Sync registriert
                        // =======================================================================

                        Logger.debug(TAG, "onPostExecute(): Append-Email beim GTT Service ist erfolgt! AccountName = " + accountName);

                        // Account name and sync flag go into the activity's private preferences;
                        // applyOrCommit writes the editor.
                        SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("syncServiceSyncEmailAccount", accountName);
                        editor.putBoolean("syncServiceOn", true);
                        SharedPreferencesUtil.applyOrCommit(editor);

                        // Neue entfernte Aktionen freigeben
                        SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                        SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);
                        // The sync button of the entry bar is shown only after a successful
                        // append.
                        timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.VISIBLE);

                        // Synchronisation direkt starten
                        SyncUtil.getInstance().performSync(timeRecorderActivity, true);

                    } else {

                        // Any code other than "OK" is only logged, and the preferences and flags
                        // stay as they were.
                        Logger.warning(TAG, "onPostExecute(): transferAppendEmailResponse.getCode() = " + transferAppendEmailResponse.getCode());
                    }
                }

            }

        } finally {
            // Logged in finally so the END line appears even if the handling above throws.
            Logger.info(TAG, "onPostExecute() - END");
        }

    }

}
