/*
 * Keeps one shared helper that lets the user pick a Google sync account and then starts
 * registration for an ANDROID or WEB subscription. selectAccount either launches the Google
 * Sign-In chooser or shows a manual email dialog. The dialog validates the typed address by
 * fetching a token off the UI thread, then calls performAuthCheck directly or after a
 * confirmation. performAuthCheck first consumes the pending email-change account, which may divert
 * the pick to SyncUtil.performEmailChange. Otherwise it cancels any registered check and runs a
 * new AuthorizationCheckTask, which checks Play Services for ANDROID and then calls
 * SyncUtil.performRegister. The running task is tracked in one field that the task sets when it
 * starts and clears when it finishes or is cancelled.
 */
package ch.talnofen.tm.androidtimerecorder.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.util.Strings;

public class AuthorizationHelper {
  public static final int ACTIVITY_RESULT_START_AUTHENTICATION_CHECK = 2222;
  /**
   * Decides whether the check needs Google Play Services and which request code the sign-in intent
   * is started with.
   */
  public enum SubscriptionType {
    ANDROID, WEB
  }

  private static final String TAG = "AuthorizationHelper";

  /**
   * Created lazily on the first getInstance call and then returned to every caller, so both fields
   * below are shared app-wide.
   */
  private static AuthorizationHelper instance;
  /**
   * The check currently running. It is set by the task in onPreExecute and again in
   * doInBackground, and cleared in onPostExecute, onCancelled or cancel().
   */
  private AuthorizationCheckTask authorizationCheckTask;
  /** The sync account whose email the running account selection changes, or null. */
  private String emailChangeAccount;

  public static AuthorizationHelper getInstance() {
    if (instance == null) {
      instance = new AuthorizationHelper();
    }
    
    return instance;
  }
  
  public AuthorizationCheckTask getAuthorizationCheckTask() {
    return authorizationCheckTask;
  }

  public void setAuthorizationCheckTask(AuthorizationCheckTask authorizationCheckTask) {
    this.authorizationCheckTask = authorizationCheckTask;
  }

  /**
   * Cancels any check still registered before starting a new one, so only the latest request runs
   * on. If cancelling fails, the error is logged and the new check still starts. An account picked
   * for an email change, other than the sync account, changes the sync email instead.
   */
  public void performAuthCheck(final TimeRecorderActivity activity, String emailAccount, final SubscriptionType subscriptionType) {
    // The pending email-change account is read and cleared before anything else, so it affects
    // only this one call. If it is "a@x" and "b@x" is picked, performEmailChange(a@x, b@x) runs
    // and no check starts. If "a@x" itself is picked, the normal check follows.
    String emailOld = emailChangeAccount;
    emailChangeAccount = null;
    if (emailOld != null && !emailOld.equals(emailAccount)) {
      SyncUtil.getInstance().performEmailChange(activity, emailOld, emailAccount);
      return;
    }
    // cancel(true) may interrupt the worker thread. A failure here is only logged, so a new check
    // still starts.
    if (authorizationCheckTask != null) {
      try {
        authorizationCheckTask.cancel(true);
      } catch (Exception e) {
        Logger.error(TAG, "Fehler beim stoppen eines AuthTask!", e);
      }
    }
    
    // The new task registers itself in onPreExecute, which runs before execute returns, so the
    // field points at it before its background work begins.
    AuthorizationCheckTask compareVersionTask = new AuthorizationCheckTask(activity, subscriptionType);
    compareVersionTask.execute(new String[] { emailAccount });
  }

  /**
   * Forgets the task at once instead of waiting for onCancelled, which clears the field again
   * later on the UI thread.
   */
  public void cancel() {
    authorizationCheckTask.cancel(true);
    authorizationCheckTask = null;
  }

  /**
   * An inner, non-static class, so its callbacks can write the helper's authorizationCheckTask
   * field. The Boolean result is true only when performRegister was reached and returned.
   */
  class AuthorizationCheckTask extends AsyncTask<String, Integer, Boolean> {

    private TimeRecorderActivity timeRecorderActivity;

    private SubscriptionType subscriptionType;

    AuthorizationCheckTask(TimeRecorderActivity timeRecorderActivity, SubscriptionType subscriptionType) {
      this.timeRecorderActivity = timeRecorderActivity;
      this.subscriptionType = subscriptionType;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected Boolean doInBackground(String... accounts) {
        Logger.info(TAG, "doInBackground(): START");
        try {
            // Only ANDROID subscriptions need Play Services. When they are missing, the block on
            // new remote processes is lifted so later syncs are not held back, and the check
            // reports false.
            if (subscriptionType == SubscriptionType.ANDROID) {
                boolean gpsAvail = SyncUtil.getInstance().checkGooglePlayServicesAvailable(timeRecorderActivity, false, 129);
                if (!gpsAvail) {
                    Logger.error(TAG, "doInBackground(): GooglePlayServices sind nicht vorhanden - Authorization-Check wird abgebrochen!");
                    SyncUtil.getInstance().setBlockNewRemoteProcess(false);
                    return false;
                }
            }
            // Only the first element is used, so execute must be given at least one account.
            String accountName = accounts[0];

            authorizationCheckTask = this;

            // A null or empty name ends the check with false. The hint reaches the user through
            // publishProgress, because a toast must be shown from onProgressUpdate on the UI
            // thread.
            if (Strings.isNullOrEmpty(accountName)) {
                publishProgress(R.string.no_google_account_selected);
                return false;
            }

            // Registration runs on the worker thread. An exception from it skips the true result
            // but still logs END through the finally block.
            SyncUtil.getInstance().performRegister(timeRecorderActivity, accountName, subscriptionType);

        } finally {
            Logger.info(TAG, "doInBackground(): END");
        }
        return true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onProgressUpdate(Integer... values) {
      // The progress value is a string resource id, not a percentage.
      int resId = values[0];
      Toast.makeText(timeRecorderActivity, resId, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onPreExecute() {
      authorizationCheckTask = this;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onPostExecute(Boolean result) {

      // Clearing the field means a later performAuthCheck finds nothing left to cancel.
      authorizationCheckTask = null;

    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected void onCancelled() {
      // AsyncTask calls this instead of onPostExecute when cancelled, so the field is cleared on
      // both paths.
      authorizationCheckTask = null;

    }
  }

  /**
   * Passing null also clears any email-change account left by an earlier call.
   */
  public void selectAccount(final TimeRecorderActivity activity, final SubscriptionType subscriptionType) {
      selectAccount(activity, subscriptionType, null);
  }

  /**
   * The same selection for a change of the sync email: a picked account other than emailChangeAccount goes to
   * SyncUtil.performEmailChange instead of the authorization check.
   */
  public void selectAccount(final TimeRecorderActivity activity, final SubscriptionType subscriptionType, final String emailChangeAccount) {
      // Stored before any UI opens, because the pick comes back later and reaches
      // performAuthCheck, which consumes it.
      this.emailChangeAccount = emailChangeAccount;
      Logger.debug(TAG, "selectAccount(): START");
      try {
          // The preference defaults to true, so Google Sign-In is used unless the user turned it
          // off; false leads to the manual email dialog.
          boolean nativeAccountSelection = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sync_account_selection", true);
          if (nativeAccountSelection) {
              try {
                  // Showing accounts list via Sign in With SDK.
                  // Configure sign-in to request the user's ID, email address, and basic
                  // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                  GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                          .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                          .requestEmail()
                          .build();

                  // Build a GoogleSignInClient with the options specified by gso.
                  GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
                  // Signing out the cached account makes the sign-in intent ask for an account
                  // again instead of reusing the last one.
                  mGoogleSignInClient.signOut();
                  Intent signInIntent = mGoogleSignInClient.getSignInIntent();

                  // The picked account returns through the activity's result handling, which tells
                  // ANDROID and WEB apart by request code.
                  if (subscriptionType == SubscriptionType.ANDROID) {
                      activity.startActivityForResult(signInIntent, 140);
                  } else {
                      activity.startActivityForResult(signInIntent, 141);
                  }

              } catch (Throwable t) {
                  Logger.error(TAG, "selectAccount: ERROR", t);
                  SyncUtil.getInstance().showSyncErrorHintPanel(activity, null, false);
              }
          } else {
              // Dialogs must be built and shown on the UI thread, so creation is posted there.
              activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                      showEditAccountDialog(activity, subscriptionType);
                  }
              });
          }
      } finally {
          Logger.debug(TAG, "selectAccount(): END");
      }
  }
  /**
   * Lets the user type the sync email by hand, prefilled from the activity-private preference
   * syncServiceSyncEmailAccount (empty when unset).
   */
  private void showEditAccountDialog(final TimeRecorderActivity activity, final SubscriptionType subscriptionType) {
    final AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    alert.setTitle(R.string.service_edit_sync_account_dialog_title);

      // Set an EditText view to get user input

      final View view = activity.getLayoutInflater().inflate(R.layout.edit_sync_account_dialog, null);
      TextView message = view.findViewById(R.id.textFieldMessage);
      message.setText(Html.fromHtml(activity.getResources().getString(R.string.service_edit_sync_account_dialog_hint)));

      final EditText email = view.findViewById(R.id.email);
      email.setText(activity.getPreferences(Activity.MODE_PRIVATE).getString("syncServiceSyncEmailAccount", ""));

      alert.setView(view);

      // These listeners do nothing; in onShow the real handlers replace them on the buttons
      // themselves. That keeps the dialog open after OK while the address is checked, so an
      // invalid one can be corrected.
      alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });

    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      }
    });

    final AlertDialog alertDialog = alert.create();

    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
          // The dialog's buttons exist only once it is shown, so their handlers are attached here.
          alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String accountName = email.getText().toString().trim();
                final TimeRecorderActivity act = activity;

                (new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        String uToken = null;
                        try {
                            Logger.info(TAG, "showEditAccountDialog() - doInBackground(): accountName = " + accountName);

                            uToken = SyncUtil.getInstance().getuToken(act, accountName, true);

                            Logger.info(TAG, "showEditAccountDialog() - doInBackground(): uToken received = " + (uToken != null));
                        } catch (Exception e) {
                            Logger.error(TAG, "showEditAccountDialog() - doInBackground(): Fehler beim Validieren des Account " + accountName + " !", e);
                        }
                        return uToken;
                    }


                    @Override
                    protected void onPostExecute(Object result) {
                        String uToken = (String) result;

                        // With no token, an error dialog names the account by replacing "{0}" in
                        // the message, and the entry dialog stays open.
                        if (uToken == null) {
                            Logger.error(TAG, "showEditAccountDialog() - onPostExecute(): No uToken for account " + accountName + " received!");

                            String finalMsg = act.getResources().getString(R.string.service_edit_sync_account_invalid)
                                    .replace("{0}", accountName);

                            TextView emailTextView = new TextView(act);
                            emailTextView.setPadding(20, 20, 20, 20);
                            emailTextView.setText(Html.fromHtml(finalMsg));

                            AlertDialog.Builder builder = new AlertDialog.Builder(act)
                                    .setTitle(R.string.service_edit_sync_account_validation_dialog_title)
                                    .setIcon(R.drawable.ic_error_outline_40dp)
                                    .setView(emailTextView)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }

                                    });

                            AlertDialog ad = builder.create();
                            ad.show();
                        } else {

                            // With the work-profile preference on, the fetched token is also
                            // stored under syncServiceSyncEmailToken in the activity's private
                            // preferences.
                            final boolean v5Workaround = PreferenceManager.getDefaultSharedPreferences(act)
                                    .getBoolean("sync_account_work_profile_workaround", false);

                            if (v5Workaround) {
                                SharedPreferences prefs = act.getPreferences(Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();

                                editor.putString("syncServiceSyncEmailToken", uToken);
                                SharedPreferencesUtil.applyOrCommit(editor);
                            }

                            // The same key is read here with a default of false, so the check
                            // starts without confirmation only when the preference was explicitly
                            // saved as true.
                            final boolean nativeAccountSelection = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("sync_account_selection", false);

                            if (nativeAccountSelection) {
                                performAuthCheck(act, accountName, subscriptionType);
                            } else {

                                // Otherwise the user confirms the validated address. Yes starts
                                // the check and closes the entry dialog; No leaves it open for
                                // editing.
                                String finalMsg = act.getResources().getString(R.string.service_edit_sync_account_valid)
                                        .replace("{0}", accountName);

                                TextView emailTextView = new TextView(act);
                                emailTextView.setPadding(20, 20, 20, 20);
                                emailTextView.setText(Html.fromHtml(finalMsg));

                                AlertDialog.Builder builder = new AlertDialog.Builder(act)
                                        .setTitle(R.string.service_edit_sync_account_validation_dialog_title)
                                        .setView(emailTextView)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                            @SuppressWarnings("synthetic-access")
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                performAuthCheck(act, accountName, subscriptionType);

                                                alertDialog.dismiss();
                                            }

                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });

                                AlertDialog ad = builder.create();
                                ad.show();
                            }
                        }
                    }
                }).execute();
            }
          });
          // Cancel is handled here too, since its original listener was replaced along with OK's.
          alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
          });
      }
        });

        alertDialog.show();
    }

}
