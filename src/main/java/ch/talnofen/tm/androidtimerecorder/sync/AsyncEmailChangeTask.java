/*
 * Sends an email-account change to the sync backend off the UI thread and applies the result on
 * it. doInBackground first asks SyncUtil.controllAsyncTask whether to run at all, resolves a
 * uToken for the old and the new email, and posts a TransferEmailChangeRequest to the "change"
 * endpoint. Any exception is returned as the result itself. onPostExecute passes that result, with
 * an EmailChangeRetryExecutor, to SyncUtil.handleTransferResponse, and inspects the response code
 * itself only when that call returns false.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.appspot.ggt_test_2.gttSync.model.TransferEmailChangeRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferEmailChangeResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AsyncEmailChangeTask extends AsyncTask<Void, Void, Object> {

    @NotNull
    private static final String TAG = "AsyncEmailChangeTask";

    @NotNull
    private TimeRecorderActivity timeRecorderActivity;

    @NotNull
    private String emailOld;

    @NotNull
    private String emailNew;

    /**
     * Copied unchanged into the request as pToken; it is not used to look up a uToken.
     */
    @NotNull
    private String pToken;

    /**
     * Sendet den EmailChange an den Backend Service.
     */
    public AsyncEmailChangeTask(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull String emailOld, @NotNull String emailNew, @NotNull String pToken) {
        super();
        this.timeRecorderActivity = timeRecorderActivity;
        this.emailOld = emailOld;
        this.emailNew = emailNew;
        this.pToken = pToken;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    @Nullable
    protected Object doInBackground(Void... arg) {

        Logger.info(TAG, "doInBackground() - START");

        // Stays null when the task is told not to proceed, so onPostExecute then receives null.
        Object backgroundResponse = null;

        try {

            // Controll Async Task
            boolean proceed = SyncUtil.getInstance().controllAsyncTask(this, timeRecorderActivity);

            // Returning here skips the request entirely; the finally block still logs the END
            // line.
            if (!proceed) {
                return null;
            }

            // Ermittle die effektiv benötigten uToken

            String uTokenOld = SyncUtil.getInstance().getuToken(timeRecorderActivity, emailOld);
            // Both tokens are resolved through the same activity, so the request carries the token
            // for the current email and the one it should become.
            String uTokenNew = SyncUtil.getInstance().getuToken(timeRecorderActivity, emailNew);

            Logger.info(TAG, "doInBackground() - emailOld = " + emailOld + " | emailNew = " + emailNew);

            // Build transferEmailChangeRequest object

            TransferEmailChangeRequest transferEmailChangeRequest = new TransferEmailChangeRequest();

            transferEmailChangeRequest.setuTokenOld(uTokenOld);
            transferEmailChangeRequest.setuTokenNew(uTokenNew);
            transferEmailChangeRequest.setpToken(pToken);

            backgroundResponse = SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity, transferEmailChangeRequest, "change", TransferEmailChangeResponse.class);

        } catch (Exception ex) {
            // The exception is handed over as the result instead of being thrown, so onPostExecute
            // on the UI thread can pass it to handleTransferResponse like any other response.
            backgroundResponse = ex;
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

            // Built on every post-execute so the shared response handler can replay the same
            // old/new email pair through SyncUtil.performEmailChange.
            AbstractRetryExecutor retryExecutor = new EmailChangeRetryExecutor(timeRecorderActivity, emailOld, emailNew);

            boolean proceed = SyncUtil.getInstance().handleTransferResponse(timeRecorderActivity, emailOld, backgroundResponse, retryExecutor, "Report Email-Change Issue", 1, AuthorizationHelper.SubscriptionType.ANDROID);

            // Only a false result leads to the code checks below; on true this method does nothing
            // further besides logging.
            if (!proceed) {

                // Filters out null (task not run) and exception results, which reach only
                // handleTransferResponse.
                if (backgroundResponse instanceof TransferEmailChangeResponse) {

                    TransferEmailChangeResponse transferEmailChangeResponse = (TransferEmailChangeResponse) backgroundResponse;

                    // "OK" persists the new account; "23" instead shows an alert with {0} and {1}
                    // in the string resource replaced by the old and new email and rendered as
                    // HTML.
                    if ("OK".equals(transferEmailChangeResponse.getCode())) {

                        // =======================================================================
                        // Email-Change ist erfolgt
                        // =======================================================================

                        Logger.debug(TAG, "onPostExecute(): Email-Change beim GTT Service ist erfolgt! AccountName alt = " + emailOld + " - AccountName neu = " + emailNew);

                        // Speichere den AccountName in den Prefs

                        Logger.debug(TAG, "onPostExecute(): Speichere den AccountName in den Prefs.");

                        // getPreferences with MODE_PRIVATE reads the activity's own preferences
                        // file, so these keys live with that activity, not the default shared
                        // preferences.
                        SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("syncServiceSyncEmailAccount", emailNew);
                        // The new account name is written before the full-sync flag, each with its
                        // own apply-or-commit on the same editor.
                        SharedPreferencesUtil.applyOrCommit(editor);

                        // Für das geänderte Konto ist ein Full-Sync erforderlich

                        editor.putBoolean("syncServiceFullSyncRequired", true);
                        // Marks the changed account for a full sync.
                        SharedPreferencesUtil.applyOrCommit(editor);

                        // Aktualisiere die SYNC View

                        timeRecorderActivity.showServiceState();

                    } else if ("23".equals(transferEmailChangeResponse.getCode())) {

                        // =======================================================================
                        // 23: Email-Change nicht möglich
                        // =======================================================================

                        new AlertDialog.Builder(timeRecorderActivity)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.service_menu)
                                .setMessage(Html.fromHtml(timeRecorderActivity.getResources().getString(R.string.service_email_change_not_possible).replace("{0}", emailOld).replace("{1}", emailNew)))
                                .setPositiveButton(R.string.ok, null)
                                .show();

                    } else {

                        // Any code other than "OK" and "23" is only logged; the user sees nothing.
                        Logger.warning(TAG, "onPostExecute(): transferEmailChangeResponse.getCode() = " + transferEmailChangeResponse.getCode());
                    }
                }

            }

        } finally {
            // Logged even if the response handling throws, since there is no catch here.
            Logger.info(TAG, "onPostExecute() - END");
        }

    }

}
