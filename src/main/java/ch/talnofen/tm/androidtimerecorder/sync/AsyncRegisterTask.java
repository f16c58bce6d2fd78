/*
 * Sends the Google Play subscription registration request to the backend on a background thread
 * and, when the server answers with code "OK", switches sync on for the chosen account.
 * onPreExecute posts a wait dialog to the UI thread. doInBackground first asks SyncUtil whether
 * this task may run, then calls the "register" endpoint; it returns the response, null on refusal
 * or the caught exception. onPostExecute closes the dialog and gives the result to
 * handleTransferResponse first. Only if that declines does it save the account in the activity's
 * private preferences, lift the remote-process block, show the sync button and start a sync.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.appspot.ggt_test_2.gttSync.model.TransferRegisterRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferRegisterResponse;

/**
 * Asynchroner Task, der den Sync-Account mit der Google-Play-Subscription beim Service registriert.
 */
public class AsyncRegisterTask extends AsyncTask<Void, Void, Object> {

    private static final String TAG = "AsyncRegisterTask";

    private TransferRegisterRequest transferRegisterRequest;

    private TimeRecorderActivity timeRecorderActivity;

    private ProgressDialog progressDialog;

    /**
     * Set in the finally of doInBackground on every path, so the UI runnable posted in
     * onPreExecute can skip the dialog once the background work has already ended.
     */
    private boolean backgroundTaskFinished = false;
    /**
     * Used twice: passed to handleTransferResponse, and stored under syncServiceSyncEmailAccount
     * after a successful registration.
     */
    private String syncAccountName;

    /**
     * The activity, the prepared request and the account name are fixed here; the task reads them
     * from both the background and the UI thread.
     */
    public AsyncRegisterTask(TimeRecorderActivity timeRecorderActivity,
                             TransferRegisterRequest transferRegisterRequest,
                             String syncAccountName){
        this.timeRecorderActivity = timeRecorderActivity;
        this.transferRegisterRequest = transferRegisterRequest;
        this.syncAccountName = syncAccountName;
    }

    @Override
    protected void onPreExecute() {
        timeRecorderActivity.runOnUiThread(new Runnable(){
            public void run(){
                if (!backgroundTaskFinished){
                    // The dialog is indeterminate, has an empty title and takes its text from the
                    // please_wait string resource.
                    progressDialog = ProgressDialog.show(timeRecorderActivity, "", timeRecorderActivity.getResources().getString(R.string.please_wait), true);
                    progressDialog.show();
                }
            }
        });
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            // A refusal ends the task with a null result, which onPostExecute hands to
            // handleTransferResponse.
            if (!SyncUtil.getInstance().controllAsyncTask(this, timeRecorderActivity)) return null;

            // The request goes to the "register" endpoint and the reply is parsed as a
            // TransferRegisterResponse; any exception from this call lands in the catch below.
            Object remoteObject = SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity,
                                                                               transferRegisterRequest,
                                                                               "register",
                                                                               TransferRegisterResponse.class);
            return remoteObject;
        }
        catch (Exception e) {
            Logger.error(TAG, "Der Service-Aufruf ist fehlgeschlagen!", e);
            // Returned rather than rethrown, so handleTransferResponse can offer the retry.
            return e;
        }
        finally{
            backgroundTaskFinished = true;
        }
    }

    @Override
    protected void onPostExecute(Object result) {

        // Null when the posted runnable skipped the dialog because the background work had already
        // finished.
        if (progressDialog != null)
            progressDialog.dismiss();

        // A retry brings back the account selection for the Google Play subscription.
        AbstractRetryExecutor executor = new AbstractRetryExecutor() {
            @Override
            void execute() {
                SyncUtil.getInstance().showAccountSelectionHintPanel(timeRecorderActivity, AuthorizationHelper.SubscriptionType.ANDROID);
            }
        };
        // True means the result was handled there (error and subscription codes, including the
        // twin-account codes 1 and 2).
        if (SyncUtil.getInstance().handleTransferResponse(timeRecorderActivity,
                                                  syncAccountName,
                                                  result,
                                                  executor,
                                                  "Report Registration Issue",
                                                  1,
                                                  AuthorizationHelper.SubscriptionType.ANDROID)) return;

        // A null result or an exception that handleTransferResponse let through does nothing here,
        // since neither is a TransferRegisterResponse.
        if (result instanceof TransferRegisterResponse){
            TransferRegisterResponse transferRegisterResponse = (TransferRegisterResponse)result;

            // The constant is compared first, so a response without a code counts as not OK and
            // only logs a warning.
            if ("OK".equals(transferRegisterResponse.getCode())){
                // Registrierung ist erfolgt
                Logger.debug(TAG, "onPostExecute(): Registrierung beim GTT Service (Subscription Google Play) ist erfolgt! AccountName = " + syncAccountName);

                // getPreferences returns the activity's own private preference file, so the keys
                // below are not in the default shared preferences.
                SharedPreferences subscriptionPrefs = timeRecorderActivity.getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = subscriptionPrefs.edit();

                Logger.debug(TAG, "onPostExecute(): Speichere den AccountName in den Prefs.");
                editor.putString("syncServiceSyncEmailAccount", syncAccountName);
                editor.putBoolean("syncServiceOn", true);

                SharedPreferencesUtil.applyOrCommit(editor);

                // Neue entfernte Aktionen freigeben
                SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                // Cleared together with the process block, so later remote actions and
                // registration error displays are no longer held back.
                SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);
                // The sync button appears only once registration has succeeded.
                timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.VISIBLE);

                // Synchronisation direkt starten
                SyncUtil.getInstance().performSync(timeRecorderActivity, true);
            }
            else
                Logger.warning(TAG, "onPostExecute(): transferRegisterResponse.getCode() = " + transferRegisterResponse.getCode());
        }
    }
}
