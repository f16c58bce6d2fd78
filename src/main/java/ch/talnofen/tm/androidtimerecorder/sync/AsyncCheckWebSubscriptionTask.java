/*
 * Checks the sync account's web subscription with the backend off the UI thread and then reacts to
 * the answer on the UI thread. onPreExecute opens a wait dialog unless the background work has
 * already finished. doInBackground first asks SyncUtil whether the task may run, then calls the
 * "checkWebSubscription" endpoint and returns either the response or the caught exception.
 * onPostExecute closes the dialog and lets SyncUtil.handleTransferResponse consume the result; if
 * it does not, the code branches on the response code. The backgroundTaskFinished flag is written
 * by the worker thread and read on the UI thread, and progressDialog is shared by the pre- and
 * post-execute steps.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.RecordLineGroup;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.appspot.ggt_test_2.gttSync.model.TransferCheckWebSubscriptionRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferCheckWebSubscriptionResponse;

/**
 * Asynchroner Task, der die Web-Subscription des Sync-Accounts beim Service prueft.
 */
public class AsyncCheckWebSubscriptionTask extends AsyncTask<Void, Void, Object> {

    /**
     * Log tag passed to every Logger call in this class, in both the background and the UI-thread
     * methods.
     */
    private static final String TAG = "AsyncRegisterTask";

    /**
     * Sent unchanged to the backend in doInBackground.
     */
    private TransferCheckWebSubscriptionRequest transferCheckWebSubscriptionRequest;

    private TimeRecorderActivity timeRecorderActivity;
    
    /**
     * Created only inside the onPreExecute runnable, so it stays null when that runnable skipped
     * the dialog; onPostExecute relies on that null check before dismissing.
     */
    private ProgressDialog progressDialog;    
    
    /**
     * Set in the finally block of doInBackground, so it becomes true whether the work returned a
     * response, returned null early or caught an exception; the onPreExecute runnable reads it to
     * avoid opening a dialog for work that is already done.
     */
    private boolean backgroundTaskFinished = false;
    /**
     * Passed to handleTransferResponse. On an "OK" code it is stored as the sync e-mail account
     * and handed to addAdminInfoToIncompleteDomains.
     */
    private String syncAccountName;
    
    public AsyncCheckWebSubscriptionTask(TimeRecorderActivity timeRecorderActivity,
                                        TransferCheckWebSubscriptionRequest transferCheckWebSubscriptionRequest,
                                        String syncAccountName){
        this.timeRecorderActivity = timeRecorderActivity;
        this.transferCheckWebSubscriptionRequest = transferCheckWebSubscriptionRequest;
        this.syncAccountName = syncAccountName;
    }    
    
    @Override
    protected void onPreExecute() {
        // The dialog is created only through this runnable, and only while the background flag is
        // still false.
        timeRecorderActivity.runOnUiThread(new Runnable(){
            public void run(){
                if (!backgroundTaskFinished){
                    // Indeterminate dialog with an empty title and the localized please_wait text;
                    // the static ProgressDialog.show both builds and displays it.
                    progressDialog = ProgressDialog.show(timeRecorderActivity, "", timeRecorderActivity.getResources().getString(R.string.please_wait), true);
                    progressDialog.show();
                }
            }
        });
    }

    
    @Override
    protected Object doInBackground(Void... params) {
        try {
            // When SyncUtil refuses to run the task, no request is sent and null is returned; the
            // finally block still sets the flag, and onPostExecute receives null.
            if (!SyncUtil.getInstance().controllAsyncTask(this, timeRecorderActivity)) return null; 

            // The return type is Object so that one result value can carry either the typed
            // TransferCheckWebSubscriptionResponse or, from the catch block, an Exception.
            Object remoteObject = SyncUtil.getInstance().requestRestfulBackend(timeRecorderActivity, 
                                                                               transferCheckWebSubscriptionRequest,  
                                                                               "checkWebSubscription", 
                                                                               TransferCheckWebSubscriptionResponse.class);
            return remoteObject;            
        }
        catch (Exception e) {
            Logger.error(TAG, "Der Service-Aufruf ist fehlgeschlagen!", e);
            // The exception is returned instead of rethrown so that it reaches onPostExecute as
            // the result, where handleTransferResponse receives it together with the retry
            // executor.
            return e;
        }
        finally{
            // Runs on all three exit paths (early null, response, exception), so the flag is set
            // before onPostExecute is called.
            backgroundTaskFinished = true;
        }
    }

    
    @Override
    protected void onPostExecute(Object result) {
        
        // Null when the onPreExecute runnable did not create a dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
        
        // Given to handleTransferResponse as the retry action; its execute shows the account
        // selection hint panel for the WEB subscription type.
        CheckWebSubscriptionRetryExecutor executor = new CheckWebSubscriptionRetryExecutor(timeRecorderActivity);
        // A true return means SyncUtil has consumed the result, and nothing below runs. Otherwise
        // only a TransferCheckWebSubscriptionResponse leads to any further action; a null result
        // or an exception that is not consumed falls through silently.
        if (SyncUtil.getInstance().handleTransferResponse(timeRecorderActivity,
                                                  syncAccountName, 
                                                  result, 
                                                  executor,
                                                  "Report Registration Issue",
                                                  1,
                                                  AuthorizationHelper.SubscriptionType.WEB)) return;
        
        if (result instanceof TransferCheckWebSubscriptionResponse){
            TransferCheckWebSubscriptionResponse transferCheckWebSubscriptionResponse = (TransferCheckWebSubscriptionResponse)result;
            
            // The constant-first equals calls tolerate a null code. A null or unrecognized code
            // matches none of "OK", "40", "4", "51" and "50" and only ends in the warning log at
            // the end of this chain.
            if ("OK".equals(transferCheckWebSubscriptionResponse.getCode())){
                // Registrierung ist erfolgt                
                Logger.debug(TAG, "onPostExecute(): Registrierung beim GTT Service (Subscription Web) ist erfolgt! AccountName = " + syncAccountName);
                
                // Activity-private preferences; the account name and the availability flag are
                // only staged in the editor and are written together with syncServiceOn by
                // applyOrCommit below.
                SharedPreferences subscriptionPrefs = timeRecorderActivity.getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = subscriptionPrefs.edit();
                
                Logger.debug(TAG, "onPostExecute(): Speichere den AccountName in den Prefs.");
                editor.putString("syncServiceSyncEmailAccount", syncAccountName);
                editor.putBoolean("syncServiceWebSubscriptionAvailable", true);
                
                // Service State Infos, aufgrund deren die Subscription aktiviert ist
                SyncUtil.getInstance().setWebSubscriptionAvailable(true);
                // The in-memory subscription state is set before addAdminInfoToIncompleteDomains
                // runs, so that step already sees the web subscription as available.
                SyncUtil.getInstance().setSubscriptionWebAutorenew(true);
                
                // Wenn Domains bei GTT registriert waeren, jedoch der Admin im Subscription Web nicht gesetzt sein sollte, so 
                // wird dies nun nachgeholt.
                timeRecorderActivity.addAdminInfoToIncompleteDomains(syncAccountName);
                
                // Staged in the same editor batch as the account name and the availability flag,
                // so all three values reach the preferences in a single write.
                editor.putBoolean("syncServiceOn", true);
                
                // Nothing from this branch is persisted before this call. Remote processes are
                // unblocked and the sync started only afterwards, so the sync runs with the stored
                // account already in place.
                SharedPreferencesUtil.applyOrCommit(editor);                
                
                // Neue entfernte Aktionen freigeben
                SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                // Clears the registration-error display state before the sync button is shown and
                // performSync is started with the manual flag set to true.
                SyncUtil.getInstance().setRegistrationErrorDisplayInProgress(false);
                timeRecorderActivity.getRecordLineGroup().getImageButtonEntryBarSync().setVisibility(View.VISIBLE);

                // Synchronisation direkt starten
                SyncUtil.getInstance().performSync(timeRecorderActivity, true);
            }
            else if ("40".equals(transferCheckWebSubscriptionResponse.getCode())){
                // Der User wurde auf unserem Backend nicht gefunden.
                String hint = timeRecorderActivity.getResources().getString(R.string.service_error_user_not_found_on_gleeo_db);
                // Code "40" uses the cancel/ok labels. Cancel only hides the hint, while ok hides
                // it and reopens account selection for WEB. Registration is not stopped in this
                // branch.
                String cancelButtonText = timeRecorderActivity.getResources().getString(R.string.cancel);
                String fixProblemButtonText = timeRecorderActivity.getResources().getString(R.string.ok);
                
                View.OnClickListener cancelListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                    }
                };
                
                View.OnClickListener fixProblemListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, AuthorizationHelper.SubscriptionType.WEB); 
                    }
                };
                
                // Both listeners close the same hint view that showSyncHint fills, so either
                // button dismisses the hint before its own action runs.
                timeRecorderActivity.getRecordLineGroup().showSyncHint(hint, 
                                                                       cancelButtonText, 
                                                                       cancelListener, 
                                                                       fixProblemButtonText, 
                                                                       fixProblemListener, 
                                                                       RecordLineGroup.HintLevel.ERROR);                
            }
            else if ("4".equals(transferCheckWebSubscriptionResponse.getCode())){
                // Es wurde keine aktive Subscription gefunden.
                String hint = timeRecorderActivity.getResources().getString(R.string.service_error_subscription_not_found_on_gleeo_db);
                // Codes "4", "51" and "50" share the no/yes layout. No hides the hint and calls
                // requestStopRegistration, and yes hides it and reopens account selection. "4" and
                // "50" show the same message, while "51" shows the payment-provider message.
                String cancelButtonText = timeRecorderActivity.getResources().getString(R.string.no);
                String fixProblemButtonText = timeRecorderActivity.getResources().getString(R.string.yes);
                
                View.OnClickListener cancelListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        SyncUtil.getInstance().requestStopRegistration(timeRecorderActivity);
                    }
                };
                                
                View.OnClickListener fixProblemListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, AuthorizationHelper.SubscriptionType.WEB); 
                    }
                };
                                                
                timeRecorderActivity.getRecordLineGroup().showSyncHint(hint, 
                                                                       cancelButtonText, 
                                                                       cancelListener, 
                                                                       fixProblemButtonText, 
                                                                       fixProblemListener, 
                                                                       RecordLineGroup.HintLevel.ERROR);
            }
            else if ("51".equals(transferCheckWebSubscriptionResponse.getCode())){
                // Die Subscription wurde beim Payment Provider nicht gefunden.
                String hint = timeRecorderActivity.getResources().getString(R.string.service_error_subscription_not_found_on_payment_provider);
                String cancelButtonText = timeRecorderActivity.getResources().getString(R.string.no);
                String fixProblemButtonText = timeRecorderActivity.getResources().getString(R.string.yes);
                
                View.OnClickListener cancelListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        SyncUtil.getInstance().requestStopRegistration(timeRecorderActivity); 
                    }
                };
                                
                View.OnClickListener fixProblemListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, AuthorizationHelper.SubscriptionType.WEB); 
                    }
                };
                                                
                timeRecorderActivity.getRecordLineGroup().showSyncHint(hint, 
                                                                       cancelButtonText, 
                                                                       cancelListener, 
                                                                       fixProblemButtonText, 
                                                                       fixProblemListener, 
                                                                       RecordLineGroup.HintLevel.ERROR);
            }      
            else if ("50".equals(transferCheckWebSubscriptionResponse.getCode())){
                // Die Subscription wurde auf unserem Backend nicht gefunden.
                String hint = timeRecorderActivity.getResources().getString(R.string.service_error_subscription_not_found_on_gleeo_db);
                String cancelButtonText = timeRecorderActivity.getResources().getString(R.string.no);
                String fixProblemButtonText = timeRecorderActivity.getResources().getString(R.string.yes);
                
                View.OnClickListener cancelListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        SyncUtil.getInstance().requestStopRegistration(timeRecorderActivity); 
                    }
                };
                                
                View.OnClickListener fixProblemListener = new View.OnClickListener(){
                    public void onClick(View v) {
                        timeRecorderActivity.getRecordLineGroup().getSyncAccountHintView().setVisibility(View.GONE);
                        AuthorizationHelper.getInstance().selectAccount(timeRecorderActivity, AuthorizationHelper.SubscriptionType.WEB); 
                    }
                };
                                
                timeRecorderActivity.getRecordLineGroup().showSyncHint(hint, 
                                                                       cancelButtonText, 
                                                                       cancelListener, 
                                                                       fixProblemButtonText, 
                                                                       fixProblemListener, 
                                                                       RecordLineGroup.HintLevel.ERROR);
            }      
            else
                Logger.warning(TAG, "onPostExecute(): transferCheckWebSubscriptionResponse.getCode() = " + transferCheckWebSubscriptionResponse.getCode());        
        }        
    }        
}
