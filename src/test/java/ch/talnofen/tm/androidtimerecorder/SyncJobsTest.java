package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.guide.ChangeSubscribtionActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SubscribeActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SyncAndTeamInfoActivity;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.syncserver.SyncServer;

import com.google.android.gms.auth.api.signin.SignInActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The sync jobs against the replacement sync server (stubs/): the subscription gate as an unpaid user meets it, and,
 * with the paid state set here in the test, the sync itself from one app data set through the server into a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

  private static final String ACCOUNT = "anna@example.com";
  private static final String BOB = "bob@example.com";
  private static final String PREFERENCES = "TimeRecorderActivity";

  private SyncServer server;

  @Before
  public void setUp() throws Exception {
    server = new SyncServer();
    System.setProperty(SyncServer.HOST_PROPERTY, "http://127.0.0.1:" + server.start(0));
    // SyncUtil and AuthorizationHelper are singletons that outlive a test: each test starts with new ones
    resetSingleton(SyncUtil.class);
    resetSingleton(AuthorizationHelper.class);
    // background work of the AsyncTasks runs at once on the calling thread; their results come through the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    shadowOf(AccountManager.get(AppStart.context())).addAccount(new Account(ACCOUNT, "com.google"));
    // automatic syncs start after 0.1 s instead of 1 s
    defaultPreferences().edit().putString("sync_service_delay", "0").commit();
  }

  @After
  public void tearDown() {
    AppStart.closeAll();
    server.stop();
    System.clearProperty(SyncServer.HOST_PROPERTY);
    resetSingleton(SyncUtil.class);
    resetSingleton(AuthorizationHelper.class);
  }

  // ---------------------------------------------------------------------------------------------------------------
  // The gate

  @Test
  public void anUnpaidUserStopsAtTheSubscriptionCheck() {
    ActivityController<TimeRecorderActivity> controller = AppStart.launch();
    TimeRecorderActivity activity = controller.get();
    RecordLineGroup recordLineGroup = activity.getRecordLineGroup();
    assertEquals(View.GONE, recordLineGroup.getImageButtonEntryBarSync().getVisibility());

    // menu "sync service": not subscribed, so the sync and team screen presents the service; "Activate" leads on
    shadowOf(activity).clickMenuItem(20);
    Intent info = startedForResult(activity, TimeRecorderActivity.SYNC_AND_TEAM_INFO_REQUEST_CODE, SyncAndTeamInfoActivity.class);
    answer(activity, info, SyncAndTeamInfoActivity.class, R.id.buttonActivate, null);

    // the subscribe screen: "new web subscription", then close
    Intent subscribe = startedForResult(activity, TimeRecorderActivity.SUBSCRIBE_REQUEST_CODE, SubscribeActivity.class);
    answer(activity, subscribe, SubscribeActivity.class, R.id.textViewClose, R.id.radioNewSubscriptionWeb);

    // the account picker of the sign-in stand-in; the account is checked with the server, which finds no subscription
    Intent signIn = startedForResult(activity, TimeRecorderActivity.ACCOUNT_PICKER_WEB_REQUEST_CODE, SignInActivity.class);
    pickAccount(activity, signIn, 0);
    waitUntil(recordLineGroup::isSyncHintVisible);

    assertEquals(text(R.string.service_error_subscription_not_found_on_gleeo_db), hintText(activity));
    assertNull(preferences().getString("syncServiceSyncEmailAccount", null));
    assertFalse(preferences().getBoolean("syncServiceWebSubscriptionAvailable", false));
    assertEquals(View.GONE, recordLineGroup.getImageButtonEntryBarSync().getVisibility());

    // "no" asks whether to drop the registration
    hintButton(activity, R.id.buttonLeft).performClick();
    assertEquals(text(R.string.service_stop_registration), shadowOf(latestAlertDialog()).getMessage().toString());

    // the sync trigger does nothing without a subscription: no message, nothing stored
    recordLineGroup.getImageButtonEntryBarSync().performClick();
    AppStart.idle();
    assertFalse(recordLineGroup.isSyncHintVisible());
    assertNull(preferences().getString("syncServicelastSyncTs", null));
  }

  // ---------------------------------------------------------------------------------------------------------------
  // Past the gate: the paid state is set by the test

  @Test
  public void syncChecksStopTheSyncWithTheirMessages() {
    setPaidState(null);
    TimeRecorderActivity activity = AppStart.launch().get();
    RecordLineGroup recordLineGroup = activity.getRecordLineGroup();
    assertEquals(View.VISIBLE, recordLineGroup.getImageButtonEntryBarSync().getVisibility());
    // the sync on start asks for the password of the domain first, then misses the account
    enterDomainPasswords("Standard", "secret");
    waitUntil(recordLineGroup::isSyncHintVisible);
    assertEquals(text(R.string.bottom_hint_message_sync_account_missing), hintText(activity));

    defaultPreferences().edit().putBoolean("sync_service_wifi_only", true).commit();
    assertToastOnSync(activity, R.string.service_service_sync_only_in_wifi);
    defaultPreferences().edit().putBoolean("sync_service_wifi_only", false).commit();
    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    shadowOf(connectivityManager).setActiveNetworkInfo(null);
    assertToastOnSync(activity, R.string.service_error_no_internet_connection);
    shadowOf(connectivityManager).setActiveNetworkInfo(network);

    // "cancel" on the account hint offers to switch the service off
    hintButton(activity, R.id.buttonLeft).performClick();
    AlertDialog question = latestAlertDialog();
    assertEquals(text(R.string.service_stop_question), shadowOf(question).getMessage().toString());
    question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    assertFalse(preferences().getBoolean("syncServiceOn", true));
    assertEquals(View.GONE, recordLineGroup.getImageButtonEntryBarSync().getVisibility());
    assertToastOnSync(activity, R.string.service_service_sync_off);
    assertNull(preferences().getString("syncServicelastSyncTs", null));
  }

  @Test
  public void aTypedAccountIsCheckedByItsToken() {
    setPaidState(null);
    defaultPreferences().edit().putBoolean("sync_account_selection", false).commit();
    TimeRecorderActivity activity = AppStart.launch().get();
    enterDomainPasswords("Standard", "secret");
    waitUntil(activity.getRecordLineGroup()::isSyncHintVisible);
    hintButton(activity, R.id.buttonRight).performClick();

    // an account of which the device has no token is refused
    AlertDialog accountDialog = waitForDialog(text(R.string.service_edit_sync_account_dialog_title));
    EditText email = accountDialog.findViewById(R.id.email);
    email.setText("nobody@example.com");
    accountDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AlertDialog check = waitForDialog(text(R.string.service_edit_sync_account_validation_dialog_title));
    assertEquals("The account nobody@example.com could not be verified.", dialogText(check));
    check.dismiss();

    // a device account is confirmed, then registered with the server, which knows no subscription: nothing is stored
    email.setText(ACCOUNT);
    accountDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    check = waitForDialog(text(R.string.service_edit_sync_account_validation_dialog_title));
    assertEquals("Use the account " + ACCOUNT + " for the sync service?", dialogText(check));
    check.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    assertFalse(accountDialog.isShowing());
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()
        && text(R.string.please_wait).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
    assertNull(preferences().getString("syncServiceSyncEmailAccount", null));
  }

  @Test
  public void syncBringsTheSameDataIntoAFreshAppDataSet() {
    ActivityController<TimeRecorderActivity> first = uploadTeamData();
    List<String> domains = rows(TimeRecorderProvider.Domain.CONTENT_URI, "_id", "name");
    List<String> projects = rows(TimeRecorderProvider.Project.CONTENT_URI, "_id", "domain_id", "name", "extra_1");
    List<String> tasks = rows(TimeRecorderProvider.Task.CONTENT_URI, "_id", "project_id", "name");
    List<String> entries = rows(TimeRecorderProvider.Entry.CONTENT_URI, "_id", "task_id", "entry_start", "entry_end", "task_detail", "location");

    TimeRecorderActivity activity = freshAppDataSet(first, ACCOUNT).get();
    // the data arrives encrypted: without the passwords of its domains it is not decrypted
    String hint = hintText(activity);
    assertTrue(hint, hint.startsWith(text(R.string.not_decrypted_elements_hint_part_1)) && hint.contains("Acme") && hint.contains("Home"));
    // and automatic syncs are switched off until then
    assertTrue(defaultPreferences().getBoolean("sync_service_manually_only", false));
    // "close", then the tip's "domain password"
    hintButton(activity, R.id.buttonRight).performClick();
    AppStart.idle();
    hintButton(activity, R.id.buttonRight).performClick();
    List<Integer> progress = recordProgress(activity);
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords("Acme", "acme secret", "Home", "home secret");
    waitForToast(toasts, text(R.string.service_synced_toast));
    // the RECORD page showed the progress rising while the sync ran, and hides it afterwards
    assertTrue(progress.toString(), progress.size() > 5 && progress.get(progress.size() - 1) >= 90);
    for (int i = 1; i < progress.size(); i++) {
      assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
    }
    assertEquals(View.GONE, activity.getRecordLineGroup().getTextViewSyncProgress().getVisibility());

    // besides its own sample data, the second device now has the first one's
    assertContainsAll(domains, rows(TimeRecorderProvider.Domain.CONTENT_URI, "_id", "name"));
    assertContainsAll(projects, rows(TimeRecorderProvider.Project.CONTENT_URI, "_id", "domain_id", "name", "extra_1"));
    assertContainsAll(tasks, rows(TimeRecorderProvider.Task.CONTENT_URI, "_id", "project_id", "name"));
    assertContainsAll(entries, rows(TimeRecorderProvider.Entry.CONTENT_URI, "_id", "task_id", "entry_start", "entry_end", "task_detail", "location"));
  }

  @Test
  public void moreThan5000EntriesGoUpAndComeDownInParts() {
    insertDomain("d-big", "Big");
    insertProject("p-big", "d-big", "Archive", null);
    insertTask("t-big", "p-big", "Filing");
    ContentValues[] many = new ContentValues[5001];
    for (int i = 0; i < many.length; i++) {
      many[i] = entryValues("big-" + i, "p-big", "t-big", 1600000020000L + i * 120_000L, 1600000080000L + i * 120_000L, null, null);
    }
    AppStart.context().getContentResolver().bulkInsert(TimeRecorderProvider.Entry.CONTENT_URI, many);
    syncUpAndIntoAFreshAppDataSet("Big", "big secret");
    List<String> entries = rows(TimeRecorderProvider.Entry.CONTENT_URI, "task_id", "entry_start");
    assertEquals(5001, entries.stream().filter(line -> line.startsWith("t-big|")).count());
    assertTrue(entries.contains("t-big|" + (1600000020000L + 5000 * 120_000L)));
  }

  @Test
  public void aFinishedEntryGoesUpWhenARecordingThatStaysLocalComesLast() {
    // running recordings stay local; e-running comes after e-finished in the upload
    defaultPreferences().edit().putBoolean("sync_recording_entries", false).commit();
    insertDomain("d-work", "Work");
    insertProject("p-site", "d-work", "Site", null);
    insertTask("t-paint", "p-site", "Paint");
    insertEntry("e-finished", "p-site", "t-paint", 1699999980000L, 1700003580000L, "Walls", null);
    long start = System.currentTimeMillis() / 60_000L * 60_000L - 5 * 60_000L;
    ContentValues running = entryValues("e-running", "p-site", "t-paint", start, start, "Doors", null);
    running.put("recording", 1);
    insert(TimeRecorderProvider.Entry.CONTENT_URI, running);
    syncUpAndIntoAFreshAppDataSet("Work", "work secret");
    List<String> entries = rows(TimeRecorderProvider.Entry.CONTENT_URI, "task_id", "_id", "task_detail");
    assertEquals(List.of("t-paint|e-finished|Walls"), entries.stream().filter(line -> line.startsWith("t-paint|")).toList());
  }

  @Test
  public void aWrongDomainPasswordIsRefusedWithItsHint() {
    TimeRecorderActivity activity = freshAppDataSet(uploadTeamData(), ACCOUNT).get();
    hintButton(activity, R.id.buttonRight).performClick();
    AppStart.idle();
    hintButton(activity, R.id.buttonRight).performClick();
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords("Acme", "wrong", "Home", "home secret");
    waitForToast(toasts, text(R.string.tra_domain_password_wrong));

    // no sync with a wrong password: the next one asks again, for that domain only
    activity.getRecordLineGroup().getImageButtonEntryBarSync().performClick();
    AlertDialog dialog = waitForDialog(text(R.string.tra_domain_password));
    assertEquals(1, views(dialog.getWindow().getDecorView(), EditText.class).size());
    assertFalse(rows(TimeRecorderProvider.Project.CONTENT_URI, "name").contains("Website"));
  }

  @Test
  public void serverFailuresAndAnswersShowTheirHintsAndRetry() throws Exception {
    // a registered account that the device can give no token for
    setPaidState("gone@example.com");
    TimeRecorderActivity activity = AppStart.launch().get();
    enterDomainPasswords("Standard", "secret");
    waitUntil(activity.getRecordLineGroup()::isSyncHintVisible);
    assertEquals("No sign-in token was received for gone@example.com.", hintText(activity));
    hintButton(activity, R.id.buttonRight).performClick();

    setPaidState(ACCOUNT);
    syncAndWait(activity);
    String lastSync = preferences().getString("syncServicelastSyncTs", null);
    assertNotNull(lastSync);

    // the server cannot be reached: after the retries, a hint offers to try again
    int port = Integer.parseInt(System.getProperty(SyncServer.HOST_PROPERTY).replaceAll(".*:", ""));
    server.stop();
    activity.getRecordLineGroup().getImageButtonEntryBarSync().performClick();
    waitUntil(activity.getRecordLineGroup()::isSyncHintVisible);
    assertEquals(text(R.string.service_error_service_unavailable), hintText(activity));

    // the server is back, but new: it does not know the sync time stamp (code 12), so a full sync follows by itself
    server = new SyncServer();
    server.start(port);
    int toasts = ShadowToast.shownToastCount();
    hintButton(activity, R.id.buttonRight).performClick();
    waitForToast(toasts, text(R.string.service_synced_toast));
    assertNotEquals(lastSync, preferences().getString("syncServicelastSyncTs", null));
    assertFalse(preferences().getBoolean("syncServiceFullSyncRequired", true));
  }

  @Test
  public void aTeamMemberGetsTheSharedDomainWithItsAdminsAndLosesItWhenDeletedOnTheServer() throws Exception {
    ActivityController<TimeRecorderActivity> first = uploadTeamData();
    assertTrue(server.addTeamMember("d-acme", BOB, false));
    shadowOf(AccountManager.get(AppStart.context())).addAccount(new Account(BOB, "com.google"));

    TimeRecorderActivity activity = freshAppDataSet(first, BOB).get();
    assertTrue(hintText(activity).contains("Acme"));
    assertFalse(hintText(activity).contains("Home"));
    hintButton(activity, R.id.buttonRight).performClick();
    AppStart.idle();
    hintButton(activity, R.id.buttonRight).performClick();
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords("Acme", "acme secret");
    waitForToast(toasts, text(R.string.service_synced_toast));
    // the team's projects and tasks, and its admin: the member who created it
    assertContainsAll(Arrays.asList("Build", "Design"), rows(TimeRecorderProvider.Task.CONTENT_URI, "name"));
    assertTrue(rows(TimeRecorderProvider.Domain.CONTENT_URI, "_id", "admin_info").toString().contains("d-acme|" + ACCOUNT));

    // another device of the admin deletes the domain on the server; the member's next sync hides it
    postToServer("sync", "{\"uToken\":\"token:" + ACCOUNT + "\",\"clientUuid\":\"other-device\",\"lastSyncTS\":\"0\","
        + "\"deletedObjects\":[{\"id\":\"d-acme\",\"type\":\"7\"}]}");
    syncAndWait(activity);
    assertTrue(rows(TimeRecorderProvider.Domain.CONTENT_URI, "_id", "sync_state").contains("d-acme|" + SyncState.NO_SYNC_DELETED.getCode()));
    AlertDialog domainList = showDomainList(activity);
    assertEquals(-1, domainIndex(domainList, "Acme"));
  }

  @Test
  public void serviceStateAndEmailChangeShowWhatTheServerSays() {
    TimeRecorderActivity activity = launchPaidAndSynced();

    // menu "sync service", now in use: the state of the subscription
    shadowOf(activity).clickMenuItem(20);
    Dialog state = ShadowDialog.getLatestDialog();
    assertTrue(state instanceof ServiceStateDialog);
    assertEquals(text(R.string.service_state_subscribed), ((TextView) state.findViewById(R.id.service_state_value)).getText().toString());
    assertEquals(text(R.string.service_subscription_payment_provider_GooglePlay),
        ((TextView) state.findViewById(R.id.service_subscription_payment_provider_value)).getText().toString());
    assertEquals(ACCOUNT, ((TextView) state.findViewById(R.id.service_email_value)).getText().toString());
    assertNotEquals("-", ((TextView) state.findViewById(R.id.service_last_sync_value)).getText().toString());
    state.dismiss();

    // changing the sync email to an account the device has no token for: the server cannot verify it
    SyncUtil.getInstance().performEmailChange(activity, ACCOUNT, "nobody@example.com");
    waitUntil(activity.getRecordLineGroup()::isSyncHintVisible);
    assertEquals(text(R.string.service_utoken_verification_failed_without_known_email), hintText(activity));
    hintButton(activity, R.id.buttonRight).performClick();
    // the same for appending such an account to the subscription
    SyncUtil.getInstance().performAppendEmail(activity, "nobody@example.com");
    waitUntil(activity.getRecordLineGroup()::isSyncHintVisible);
    assertEquals(text(R.string.service_utoken_verification_failed_without_known_email), hintText(activity));
    assertEquals(ACCOUNT, preferences().getString("syncServiceSyncEmailAccount", null));
  }

  @Test
  public void theMenuSwitchesTheSyncServiceOnAgain() {
    TimeRecorderActivity activity = launchPaidAndSynced();
    View syncButton = activity.getRecordLineGroup().getImageButtonEntryBarSync();
    SyncUtil.getInstance().requestStopService(activity);
    latestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    assertEquals(View.GONE, syncButton.getVisibility());

    shadowOf(activity).clickMenuItem(20);
    AppStart.idle();
    assertEquals(View.VISIBLE, syncButton.getVisibility());
    assertTrue(preferences().getBoolean("syncServiceOn", false));
  }

  @Test
  public void thePaymentProviderRowOpensTheChangeSubscriptionScreen() {
    TimeRecorderActivity activity = launchPaidAndSynced();
    shadowOf(activity).clickMenuItem(20);
    ShadowDialog.getLatestDialog().findViewById(R.id.service_subscription_payment_provider).performClick();

    Intent change = startedForResult(activity, TimeRecorderActivity.CHANGE_SUBSCRIPTION_REQUEST_CODE, ChangeSubscribtionActivity.class);
    answer(activity, change, ChangeSubscribtionActivity.class, R.id.textViewVisitMarket, null);
  }

  @Test
  public void theEmailRowSendsTheChangeToThePickedAccount() {
    TimeRecorderActivity activity = launchPaidAndSynced();
    shadowOf(AccountManager.get(AppStart.context())).addAccount(new Account(BOB, "com.google"));
    shadowOf(activity).clickMenuItem(20);
    ShadowDialog.getLatestDialog().findViewById(R.id.service_email).performClick();
    Logger.getInstance().clearLogBuffer();

    pickAccount(activity, startedForResult(activity, TimeRecorderActivity.ACCOUNT_PICKER_ANDROID_REQUEST_CODE, SignInActivity.class), 1);
    // the server holds no subscription (4): AsyncEmailChangeTask logs the code and keeps the sync account
    waitUntil(() -> Logger.getInstance().getLogBufferValue().contains("transferEmailChangeResponse.getCode() = 4"));
    assertTrue(Logger.getInstance().getLogBufferValue().contains("emailOld = " + ACCOUNT + " | emailNew = " + BOB));
    assertEquals(ACCOUNT, preferences().getString("syncServiceSyncEmailAccount", null));
  }

  // ---------------------------------------------------------------------------------------------------------------
  // Helpers

  /**
   * The paid state, the app started with it and its data synced up with the domain's password, then synced down
   * into a fresh app data set on the same account.
   */
  private void syncUpAndIntoAFreshAppDataSet(String domain, String password) {
    setPaidState(ACCOUNT);
    ActivityController<TimeRecorderActivity> first = AppStart.launch();
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords(domain, password);
    waitForToast(toasts, text(R.string.service_synced_toast));

    TimeRecorderActivity activity = freshAppDataSet(first, ACCOUNT).get();
    hintButton(activity, R.id.buttonRight).performClick();
    AppStart.idle();
    hintButton(activity, R.id.buttonRight).performClick();
    toasts = ShadowToast.shownToastCount();
    enterDomainPasswords(domain, password);
    waitForToast(toasts, text(R.string.service_synced_toast));
  }

  /** The paid state, the app started with it and its first sync done. */
  private static TimeRecorderActivity launchPaidAndSynced() {
    setPaidState(ACCOUNT);
    TimeRecorderActivity activity = AppStart.launch().get();
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords("Standard", "secret");
    waitForToast(toasts, text(R.string.service_synced_toast));
    return activity;
  }

  /**
   * The paid state that the Play billing code (not in the sources) would set, and the account registered for it (the
   * server never registers one, as it grants no subscription).
   */
  private static void setPaidState(String account) {
    SyncUtil.getInstance().setGooglePlaySubscriptionPayload("payload");
    SyncUtil.getInstance().setPurchaseToken("purchase-token");
    SyncUtil.getInstance().setGooglePlaySubscriptionAutorenew(true);
    if (account != null) {
      preferences().edit().putString("syncServiceSyncEmailAccount", account).commit();
    }
  }

  /** A first device with two domains of data, synced: the sync on start asks for the domain passwords, then uploads. */
  private ActivityController<TimeRecorderActivity> uploadTeamData() {
    insertDomain("d-acme", "Acme");
    insertDomain("d-home", "Home");
    insertProject("p-web", "d-acme", "Website", "ACME-42");
    insertProject("p-garden", "d-home", "Garden", null);
    insertTask("t-design", "p-web", "Design");
    insertTask("t-build", "p-web", "Build");
    insertTask("t-mow", "p-garden", "Mow");
    // whole minutes: the app drops the seconds of the times it loads
    insertEntry("e-1", "p-web", "t-design", 1699999980000L, 1700003580000L, "Mockups: home page", null);
    insertEntry("e-2", "p-web", "t-build", 1700010000000L, 1700011980000L, "CSS", null);
    insertEntry("e-3", "p-garden", "t-mow", 1700019960000L, 1700020980000L, "Front lawn", "47.37|8.54|1700019960000");
    setPaidState(ACCOUNT);
    ActivityController<TimeRecorderActivity> controller = AppStart.launch();
    int toasts = ShadowToast.shownToastCount();
    enterDomainPasswords("Acme", "acme secret", "Home", "home secret");
    waitForToast(toasts, text(R.string.service_synced_toast));
    assertFalse(controller.get().getRecordLineGroup().isSyncHintVisible());
    return controller;
  }

  /**
   * Closes the app and starts it again on empty app data with the account, as another device would: its first sync
   * asks for the password of its own new domain and brings the hint on what it could not decrypt.
   */
  private ActivityController<TimeRecorderActivity> freshAppDataSet(ActivityController<TimeRecorderActivity> old, String account) {
    old.pause().stop().destroy();
    AppStart.context().getContentResolver().delete(TimeRecorderProvider.Database.CONTENT_URI, null, null);
    preferences().edit().clear().commit();
    defaultPreferences().edit().clear().putString("sync_service_delay", "0").commit();
    resetSingleton(SyncUtil.class);
    setPaidState(account);
    ShadowDialog.reset();
    ActivityController<TimeRecorderActivity> controller = AppStart.launch();
    enterDomainPasswords("Standard", "own secret");
    waitUntil(controller.get().getRecordLineGroup()::isSyncHintVisible);
    return controller;
  }

  /** The percentages that the sync progress view of the RECORD page shows from now on. */
  private static List<Integer> recordProgress(TimeRecorderActivity activity) {
    List<Integer> progress = new ArrayList<>();
    activity.getRecordLineGroup().getTextViewSyncProgress().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable text) {
        progress.add(Integer.parseInt(text.toString().replace("%", "")));
      }
    });
    return progress;
  }

  /** Taps the sync button and waits for the sync's toast. */
  private static void syncAndWait(TimeRecorderActivity activity) {
    int toasts = ShadowToast.shownToastCount();
    activity.getRecordLineGroup().getImageButtonEntryBarSync().performClick();
    waitForToast(toasts, text(R.string.service_synced_toast));
  }

  /** The domain list of the record page's domain button. */
  private static AlertDialog showDomainList(TimeRecorderActivity activity) {
    activity.findViewById(R.id.imageButtonToggleDomiansFilter).performClick();
    AppStart.idle();
    return waitForDialog(text(R.string.domains));
  }

  private static int domainIndex(AlertDialog domainList, String name) {
    ListView list = domainList.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
        return i;
      }
    }
    return -1;
  }

  /** A request of another client of the same account, straight to the server. */
  private void postToServer(String name, String json) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        System.getProperty(SyncServer.HOST_PROPERTY) + "/gtt/mob/V7/android/" + name).openConnection();
    connection.setDoOutput(true);
    connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, connection.getResponseCode());
    connection.getInputStream().readAllBytes();
  }

  /** Taps the sync button and checks the toast it brings. */
  private static void assertToastOnSync(TimeRecorderActivity activity, int message) {
    int toasts = ShadowToast.shownToastCount();
    activity.getRecordLineGroup().getImageButtonEntryBarSync().performClick();
    AppStart.idle();
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    assertEquals(text(message), ShadowToast.getTextOfLatestToast());
  }

  /** Fills the domain password dialog that opens: pairs of domain name and password, one pair per domain shown. */
  private static void enterDomainPasswords(String... namesAndPasswords) {
    AlertDialog dialog = waitForDialog(text(R.string.tra_domain_password));
    List<TextView> views = views(dialog.getWindow().getDecorView(), TextView.class);
    int fields = 0;
    for (int i = 1; i < views.size(); i++) {
      if (views.get(i) instanceof EditText) {
        String name = views.get(i - 1).getText().toString();
        int pair = Arrays.asList(namesAndPasswords).indexOf(name);
        assertTrue("no password given for " + name, pair >= 0 && pair % 2 == 0);
        views.get(i).setText(namesAndPasswords[pair + 1]);
        fields++;
      }
    }
    assertEquals(namesAndPasswords.length / 2, fields);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  private static AlertDialog waitForDialog(String title) {
    AlertDialog[] found = new AlertDialog[1];
    waitUntil(() -> {
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
        if (dialog instanceof AlertDialog && dialog.isShowing()
            && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
          found[0] = (AlertDialog) dialog;
          return true;
        }
      }
      return false;
    });
    return found[0];
  }

  private static AlertDialog latestAlertDialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The views of the type in the tree, in layout order. */
  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> views = new ArrayList<>();
    collect(root, type, views);
    return views;
  }

  private static String dialogText(AlertDialog dialog) {
    StringBuilder text = new StringBuilder();
    for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class)) {
      if (!(view instanceof Button) && view.getVisibility() == View.VISIBLE && view.getText().length() > 0
          && !view.getText().toString().equals(String.valueOf(shadowOf(dialog).getTitle()))) {
        text.append(view.getText());
      }
    }
    return text.toString();
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
    if (type.isInstance(view)) {
      into.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, into);
      }
    }
  }

  /** Waits for a toast with the text shown after the call (toasts shown before do not count). */
  private static void waitForToast(int toastsBefore, String text) {
    waitUntil(() -> ShadowToast.shownToastCount() > toastsBefore && text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /**
   * Runs the main looper until the condition holds. The sync calls a real server and starts its delayed runs on
   * threads of their own, so this waits for them (busy, at most 20 s).
   */
  private static void waitUntil(BooleanSupplier condition) {
    long deadline = System.nanoTime() + 20_000_000_000L;
    while (true) {
      AppStart.idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.nanoTime() > deadline) {
        fail("condition not met in time; latest toast: " + ShadowToast.getTextOfLatestToast());
      }
      Thread.yield();
    }
  }

  /** The next activity started for a result: checks its request code and screen, and returns its intent. */
  private static Intent startedForResult(Activity activity, int requestCode, Class<? extends Activity> screen) {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull(started);
    assertEquals(requestCode, started.requestCode);
    assertEquals(screen.getName(), started.intent.getComponent().getClassName());
    return started.intent;
  }

  /** Runs the started screen, taps the view (after the radio button, if any) and hands its result back. */
  private static void answer(TimeRecorderActivity activity, Intent intent, Class<? extends Activity> screen, int tapId, Integer radioId) {
    Activity started = AppStart.open(screen, intent).get();
    if (radioId != null) {
      ((RadioButton) started.findViewById(radioId)).setChecked(true);
    }
    started.findViewById(tapId).performClick();
    assertTrue(started.isFinishing());
    shadowOf(activity).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    AppStart.idle();
  }

  private static void pickAccount(TimeRecorderActivity activity, Intent intent, int position) {
    SignInActivity signIn = AppStart.open(SignInActivity.class, intent).get();
    ListView list = signIn.getListView();
    shadowOf(list).performItemClick(position);
    shadowOf(activity).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    AppStart.idle();
  }

  private static String hintText(TimeRecorderActivity activity) {
    return ((TextView) activity.getRecordLineGroup().getSyncAccountHintView().findViewById(R.id.textTopLeft)).getText().toString();
  }

  private static Button hintButton(TimeRecorderActivity activity, int id) {
    return activity.getRecordLineGroup().getSyncAccountHintView().findViewById(id);
  }

  private static void insertDomain(String id, String name) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("name", name);
    values.put("pwd_check", "");
    values.put("admin", 1);
    values.put("last_change", now());
    insert(TimeRecorderProvider.Domain.CONTENT_URI, values);
  }

  private static void insertProject(String id, String domainId, String name, String extra1) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("domain_id", domainId);
    values.put("name", name);
    values.put("extra_1", extra1);
    values.put("last_change", now());
    insert(TimeRecorderProvider.Project.CONTENT_URI, values);
  }

  private static void insertTask(String id, String projectId, String name) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("project_id", projectId);
    values.put("name", name);
    values.put("last_change", now());
    insert(TimeRecorderProvider.Task.CONTENT_URI, values);
  }

  private static void insertEntry(String id, String projectId, String taskId, long start, long end, String detail, String location) {
    insert(TimeRecorderProvider.Entry.CONTENT_URI, entryValues(id, projectId, taskId, start, end, detail, location));
  }

  private static ContentValues entryValues(String id, String projectId, String taskId, long start, long end, String detail, String location) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("project_id", projectId);
    values.put("task_id", taskId);
    values.put("entry_start", start);
    values.put("entry_end", end);
    values.put("timezone_offset", 0);
    values.put("task_detail", detail);
    values.put("location", location);
    values.put("last_change", now());
    return values;
  }

  private static void insert(Uri uri, ContentValues values) {
    AppStart.context().getContentResolver().insert(uri, values);
  }

  private static String now() {
    return DateUtil.getDatabaseFormatDateString(new Date());
  }

  private static void assertContainsAll(List<String> expected, List<String> actual) {
    assertTrue("expected " + expected + " in " + actual, actual.containsAll(expected));
  }

  /** The rows as "a|b|c" lines, sorted. */
  private static List<String> rows(Uri uri, String... columns) {
    TreeSet<String> lines = new TreeSet<>();
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, columns, null, null, null)) {
      while (cursor.moveToNext()) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
          line.append(i > 0 ? "|" : "").append(cursor.getString(i));
        }
        lines.add(line.toString());
      }
    }
    return new ArrayList<>(lines);
  }

  private static String text(int id) {
    return AppStart.context().getString(id);
  }

  private static SharedPreferences preferences() {
    return AppStart.context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static SharedPreferences defaultPreferences() {
    return PreferenceManager.getDefaultSharedPreferences(AppStart.context());
  }

  private static void resetSingleton(Class<?> type) {
    try {
      Field field = type.getDeclaredField("instance");
      field.setAccessible(true);
      field.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
