/*
 * Robolectric tests that launch the main screen from fresh app data and drive the settings, the
 * guide screens, the tips, the log viewer, error reports and the rating and backup nudges through
 * real clicks. Each test calls start(), which launches through AppStart and waits out the
 * first-start import dialog. open() then takes the intent the main screen started last, pauses the
 * main screen and builds that screen as a second controller kept in opened; back() destroys it and
 * resumes the main screen. Results are checked in two preference files, the private
 * "TimeRecorderActivity" file and the default settings. Time only moves when a test idles the main
 * looper, and setup and teardown reset the process-wide singletons so each test starts like a new
 * process.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.talnofen.tm.androidtimerecorder.AppStart.drawnTexts;
import static ch.talnofen.tm.androidtimerecorder.AppStart.swipe;
import static ch.talnofen.tm.androidtimerecorder.AppStart.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity.ViewType;
import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportHelper;
import ch.talnofen.tm.androidtimerecorder.guide.ReleaseNotesActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SupportActivity;
import ch.talnofen.tm.androidtimerecorder.guide.ThanksActivity;
import ch.talnofen.tm.androidtimerecorder.guide.UserGuidanceActivity;
import ch.talnofen.tm.androidtimerecorder.guide.WelcomeActivity;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.Item;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Preferences, log viewer, error reports, nudges, the guide screens and the tips, each from the
 * launcher's start on fresh app data, as a new user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
// The app's classes read Robolectric's clock, which the tests advance.
@Config(instrumentedPackages = "ch.talnofen.tm.androidtimerecorder")
public class SettingsAndGuideTest {

  /**
   * One application context shared by every helper; it stays the same across start() and
   * restart(), so the preference files and the files directory persist between launches within a
   * test.
   */
  private final Context context = AppStart.context();
  /**
   * Replaced on each start(); errorOfABackgroundJobIsOfferedOnTheNextStart sets it to null while
   * no main screen exists.
   */
  private ActivityController<TimeRecorderActivity> main;
  private TimeRecorderActivity activity;
  /** The messages of the crashes that reached Android's own handler, which would end the process. */
  private final List<String> crashes = new ArrayList<>();
  /**
   * The handler that was the default before this test, kept so closeApp can put it back and the
   * recording handler does not outlive the test.
   */
  private Thread.UncaughtExceptionHandler jvmHandler;

  @Before
  public void newAppProcess() throws Exception {
    // Sets the shadow clock to the real wall-clock time, so the dates the app writes are current
    // rather than the shadow clock's own starting value.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    forgetProcessSingletons();
    jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
    // Records the message of each crash that reaches this default handler;
    // uncaughtExceptionIsOfferedForSending expects its exception's message to arrive here.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { e.printStackTrace(); crashes.add(e.getMessage()); });
    // the app runs in its own (default) process, where WorkManager runs its work
    ShadowApplication.setProcessName(context.getApplicationInfo().processName);
  }

  @After
  public void closeApp() throws Exception {
    // The saved handler is restored first, before any screen is torn down.
    Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
    // DataMediator.INSTANCE outlives the activities, so the freeze checker it runs is stopped
    // explicitly; two tests turn it on.
    DataMediator.INSTANCE.stopFreezeChecker();
    // opened is non-null only if a test ends with a screen still open over the main screen,
    // because back() clears it; that screen closes before the rest.
    if (opened != null) {
      opened.close();
    }
    AppStart.closeAll();
    forgetProcessSingletons();
  }

  // ---------------------------------------------------------------- welcome, release notes, support, thanks

  @Test
  public void welcomeOnTheFirstStartOnlyStoresItsTipsSwitch() {
    // The first start on fresh data opens the welcome screen, and its tips switch starts checked.
    start();
    WelcomeActivity welcome = open(WelcomeActivity.class);
    assertTrue(((Switch) welcome.findViewById(R.id.switchWelcomeTextBlockTips)).isChecked());
    welcome.findViewById(R.id.linearLayoutClose).performClick();
    assertTrue(welcome.isFinishing());
    // Closing the welcome stores both flags; getBoolean's false default makes each assertion fail
    // if the key was never written.
    assertTrue(privatePrefs().getBoolean("SuppressWelcomeScreen", false));
    assertTrue(privatePrefs().getBoolean("ShowUserGuidanceTips", false));
    back();
    // neither the welcome nor the release notes of the version the user started with
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A second start finds SuppressWelcomeScreen stored and starts nothing over the main screen.
    restart();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void releaseNotesOnceAfterANewVersion() throws Exception {
    // Marks the welcome as seen so that the only screen started is the release notes.
    privatePrefs().edit().putBoolean("SuppressWelcomeScreen", true).putBoolean("ShowUserGuidanceTips", true).commit();
    // lssv.txt holds a version string different from the running one, which makes the start open
    // the release notes.
    Files.write(new File(context.getFilesDir(), "lssv.txt").toPath(), "2.0.9".getBytes(StandardCharsets.UTF_8));
    start();

    ReleaseNotesActivity notes = open(ReleaseNotesActivity.class);
    notes.findViewById(R.id.textViewVisitMarket).performClick();
    assertTrue(notes.isFinishing());
    // Leaving the notes stores the version whose notes were shown, so the restart below starts
    // nothing.
    assertEquals(217, privatePrefs().getInt("ReleasenotesVersion", 0));
    back();

    restart();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void supportAndThanksFromTheMenuThanksHiddenOnRequest() {
    start();
    closeWelcome(true);

    menu(21);
    SupportActivity support = open(SupportActivity.class);
    support.findViewById(R.id.textViewVisitMarket).performClick();
    assertTrue(support.isFinishing());
    back();

    // Before the check box is ticked the thanks item is shown; menuItemVisible rebuilds the menu
    // each time, so it reflects the stored flag.
    assertTrue(menuItemVisible(23));
    menu(23);
    ThanksActivity thanks = open(ThanksActivity.class);
    ((CheckBox) thanks.findViewById(R.id.checkBoxHideMenuItem)).setChecked(true);
    thanks.findViewById(R.id.textViewVisitMarket).performClick();
    assertTrue(thanks.isFinishing());
    back();
    assertTrue(privatePrefs().getBoolean("SuppressThanksMenu", false));
    assertFalse(menuItemVisible(23));
  }

  // ---------------------------------------------------------------- tips

  @Test
  public void timelineTipOnceThenStoredAsSeen() {
    start();
    closeWelcome(true);

    // A swipe by -1 from the record page leads to the timeline page, as the ViewType checked in
    // openTip shows.
    swipe(activity, -1);
    // the timeline on the screen (Robolectric draws no frames by itself)
    drawnTexts(activity.getOverallEntryTimeline());
    // openTip waits one second of main-looper time for the page's tip delay.
    UserGuidanceActivity guide = openTip(ViewType.TIMELINE);
    assertEquals(string(R.string.tipTimelineJumpToSpecificDay), tipText(guide));
    Button button = guide.findViewById(R.id.userGuidanceButton);
    assertEquals(string(R.string.closeTip), button.getText().toString());
    button.performClick();
    assertTrue(guide.isFinishing());
    back();
    // Closing the tip stores it as seen under the SuppressUserGuidanceTip_ prefix.
    assertTrue(privatePrefs().getBoolean("SuppressUserGuidanceTip_TimelineNavigateGotoDate", false));

    // After the restart the same page is shown and two seconds pass, more than the tip delay, yet
    // nothing starts because the flag is stored.
    restart();
    swipe(activity, -1);
    drawnTexts(activity.getOverallEntryTimeline());
    advance(Duration.ofSeconds(2));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void recordTipsAfterANewTaskOneAfterAnother() {
    start();
    closeWelcome(true);

    // the user replaces a task of the sample project by a new one
    View slot = slot("Sample project").getTextViewTaskSlot();
    slot.performClick();
    AppStart.idle();
    clickItem(string(R.string.m_task_replace));
    AlertDialog newTask = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog for the new task has its name field as the first EditText of its view tree.
    findAll(newTask.getWindow().getDecorView(), EditText.class).get(0).setText("Review");
    newTask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Confirming the new task makes the record page start its chain of tips.
    UserGuidanceActivity guide = openTip(ViewType.RECORD);

    Button next = guide.findViewById(R.id.userGuidanceButton);
    assertEquals(string(R.string.tipTaskOptions), tipText(guide));
    // One button serves the whole chain: it reads "next tip" until the last tip and "close tip" on
    // the last one.
    assertEquals(string(R.string.nextTip), next.getText().toString());
    next.performClick();
    assertEquals(string(R.string.tipMoveTask), tipText(guide));
    next.performClick();
    assertEquals(string(R.string.tipStartRecordingLongTouch), tipText(guide));
    assertEquals(string(R.string.closeTip), next.getText().toString());
    next.performClick();
    assertTrue(guide.isFinishing());
    back();
    // Each tip of the chain is stored as seen, not only the last one shown.
    for (String tip : new String[] {"TaskOptions", "MoveTask", "StartRecording"}) {
      assertTrue(tip, privatePrefs().getBoolean("SuppressUserGuidanceTip_" + tip, false));
    }
  }

  @Test
  public void reportTipOnceThenStoredAsSeen() {
    start();
    closeWelcome(true);

    // A swipe by 1 from the record page leads to the report page.
    swipe(activity, 1);
    UserGuidanceActivity guide = openTip(ViewType.REPORT);
    assertEquals(string(R.string.tipReportViewSumMode), tipText(guide));
    guide.findViewById(R.id.userGuidanceButton).performClick();
    back();
    assertTrue(privatePrefs().getBoolean("SuppressUserGuidanceTip_SummaryReportViewSumMode", false));

    // Leaving the report page and coming back, then waiting past the tip delay, starts nothing
    // because the tip is stored as seen.
    swipe(activity, -1);
    swipe(activity, 1);
    advance(Duration.ofSeconds(2));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void withTipsOffNoTipsAndNoReleaseNotesShow() throws Exception {
    start();
    closeWelcome(false);
    // The default of true makes this pass only if closing the welcome actually stored false.
    assertFalse(privatePrefs().getBoolean("ShowUserGuidanceTips", true));

    swipe(activity, -1);
    drawnTexts(activity.getOverallEntryTimeline());
    advance(Duration.ofSeconds(2));
    // From the timeline, two swipes by 1 lead past the record page to the report page; each page
    // gets two seconds, more than the tip delay.
    swipe(activity, 1);
    swipe(activity, 1);
    advance(Duration.ofSeconds(2));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // a new version: with tips off, no release notes either
    Files.write(new File(context.getFilesDir(), "lssv.txt").toPath(), "2.0.9".getBytes(StandardCharsets.UTF_8));
    restart();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // ---------------------------------------------------------------- preferences

  @Test
  public void preferencesFromTheMenuChangeOrientationAndDurationFormat() {
    start();
    closeWelcome(true);
    swipe(activity, 1);
    // The pattern matches a duration such as "12.5h", digits, a dot, one digit and h; before the
    // change the report shows no text of that form.
    assertFalse(reportTexts().stream().anyMatch(text -> text.matches("\\d+\\.\\dh")));

    PreferenceActivity prefs = openPreferences();
    // One tap toggles the check box, and the preference screen itself turns portrait at once.
    tapPreference(prefs, "preventLandscapeMode");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, prefs.getRequestedOrientation());
    tapPreference(prefs, "duration_format");
    // Picks the second entry of the format list by its shown label; the value stored for it is
    // TENTH_OF_HOURS.
    clickItem(context.getResources().getStringArray(R.array.duration_format_entries)[1]);
    assertEquals("TENTH_OF_HOURS", settings().getString("duration_format", null));
    back();

    // After back() resumes it, the main screen shows the new orientation as well.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    // the report shows tenths of hours now
    assertTrue(reportTexts().toString(), reportTexts().stream().anyMatch(text -> text.matches("\\d+\\.\\dh")));
  }

  @Test
  public void takeOverLastUsedDetailAsksWhetherExistingTasksFollow() {
    start();
    closeWelcome(true);
    PreferenceActivity prefs = openPreferences();

    tapPreference(prefs, "take_over_last_used_detail");
    // Tapping this preference asks a question with the preference's title.
    AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.take_over_last_used_detail_title), shadowOf(question).getTitle().toString());
    assertEquals(string(R.string.use_value_for_existing_tasks), shadowOf(question).getMessage().toString());
    click(question, DialogInterface.BUTTON_POSITIVE);
    // The default of true makes this hold only if the positive answer stored false.
    assertFalse(privatePrefs().getBoolean("tolud_flag_value_for_existing_tasks", true));

    // A second tap answered negatively removes the stored answer, and the preference itself reads
    // true afterwards.
    tapPreference(prefs, "take_over_last_used_detail");
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
    assertFalse(privatePrefs().contains("tolud_flag_value_for_existing_tasks"));
    assertTrue(settings().getBoolean("take_over_last_used_detail", false));
  }

  @Test
  public void syncOptionsOnlyWithASyncAccount() {
    start();
    closeWelcome(true);
    PreferenceActivity prefs = openPreferences();
    // With no sync account stored, none of the four sync options is on the screen.
    for (String key : new String[] {"sync_service_wifi_only", "sync_service_manually_only", "sync_recording_entries", "sync_service_delay"}) {
      assertNull(key, prefs.findPreference(key));
    }
    // sync colours: every project goes to the server again with a full sync
    tapPreference(prefs, "sync_colors");
    // row() reads the first row of the project table; the sample project is there after the first
    // start.
    ContentValues project = row(TimeRecorderProvider.Project.CONTENT_URI);
    assertEquals(String.valueOf(SyncState.NORMAL.getCode()), project.getAsString("sync_state"));
    // last_change is set to Date(0) in the database date format, and a full sync is flagged as
    // required.
    assertEquals(DateUtil.getDatabaseFormatDateString(new Date(0)), project.getAsString("last_change"));
    assertTrue(privatePrefs().getBoolean("syncServiceFullSyncRequired", false));
    back();

    // signed in through the work-profile workaround, which keeps a token
    privatePrefs().edit().putString("syncServiceSyncEmailAccount", "me@example.com").putString("syncServiceSyncEmailToken", "token:me@example.com").commit();
    // With the workaround on and an account and token stored, the sync options appear on a newly
    // opened preference screen.
    settings().edit().putBoolean("sync_account_work_profile_workaround", true).commit();
    prefs = openPreferences();
    assertNotNull(prefs.findPreference("sync_service_wifi_only"));
    // Tapping the workaround drops the token but keeps the account name.
    tapPreference(prefs, "sync_account_work_profile_workaround");
    assertFalse(privatePrefs().contains("syncServiceSyncEmailToken"));
    assertEquals("me@example.com", privatePrefs().getString("syncServiceSyncEmailAccount", null));
  }

  @Test
  public void tenPortraitChangesOpenTheDebugOptionsDebugLogSendsTheDatabase() throws Exception {
    start();
    closeWelcome(true);
    PreferenceActivity prefs = openPreferences();
    assertNull(prefs.findPreference("debug_log_enabled"));
    // Each tap reads the screen from the controller again rather than reusing prefs; ten taps flip
    // the check box an even number of times, so the orientation setting ends as it began.
    for (int i = 0; i < 10; i++) {
      tapPreference((PreferenceActivity) opened.get(), "preventLandscapeMode");
    }
    prefs = (PreferenceActivity) opened.get();
    assertTrue(privatePrefs().getBoolean("debug_options_enabled", false));

    tapPreference(prefs, "debug_log_enabled");
    // The debug log preference switches the static Logger.DEBUG flag.
    assertTrue(Logger.DEBUG);
    tapPreference(prefs, "freeze_log_enabled");
    // Turning the freeze log on starts a thread named "Freeze detector"; the second tap turns the
    // setting back off before leaving.
    assertTrue(freezeDetector().isAlive());
    tapPreference(prefs, "freeze_log_enabled");
    back();

    // later, in a new app process, the log viewer sends the database as well
    main.pause().stop().destroy();
    // No welcome is started on this start, since SuppressWelcomeScreen was stored by closeWelcome.
    forgetProcessSingletons();
    start();
    menu(17);
    LogActivity log = open(LogActivity.class);
    assertTrue(menuTitles(log).contains(string(R.string.menu_send_database)));
    // Item 5 of the log viewer's menu sends the database; the attachment begins with the 15-byte
    // header every SQLite 3 file starts with.
    shadowOf(log).clickMenuItem(5);
    Intent send = sent(log, R.string.send_database_subject);
    try (InputStream in = context.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
      assertEquals("SQLite format 3", new String(in.readNBytes(15), StandardCharsets.US_ASCII));
    }
  }

  // ---------------------------------------------------------------- rating request and backup tip

  @Test
  public void ratingRequestAndBackupTipAfterEnoughEntriesOnlyOnce() {
    start();
    closeWelcome(true);
    // 20 entries since the last request, 10 since the last backup tip
    main.pause();
    // The counters are written while the screen is paused, so the resume reads them; the backup
    // hint stays hidden until one more entry is recorded.
    privatePrefs().edit().putInt("created_entries_since_last_rating_request", 20).putInt("created_entries_since_last_backup_tip", 10).commit();
    main.resume();
    AppStart.idle();
    assertFalse(backupHint().isShown());

    recordOneEntry();
    // Recording that one entry brings up the rating request first.
    AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.rate_time_tracker_title), shadowOf(rating).getTitle().toString());
    click(rating, DialogInterface.BUTTON_POSITIVE);
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=ch.talnofen.pbtm.androidtimerecorder", market.getDataString());

    // The backup hint appears after the rating request; ticking "don't show again" and confirming
    // hides it and stores dont_show_backup_tip.
    assertTrue(backupHint().isShown());
    backupHint().performClick();
    AppStart.idle();
    AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.tip_title), shadowOf(tip).getTitle().toString());
    ((CheckBox) tip.findViewById(R.id.dont_show_again_check_box)).setChecked(true);
    click(tip, DialogInterface.BUTTON_POSITIVE);
    assertFalse(backupHint().isShown());
    assertTrue(settings().getBoolean("dont_show_backup_tip", false));

    // as many entries again: neither comes back
    main.pause();
    privatePrefs().edit().putInt("created_entries_since_last_rating_request", 20).putInt("created_entries_since_last_backup_tip", 10).commit();
    main.resume();
    AppStart.idle();
    recordOneEntry();
    // Compared by identity: the latest dialog is still the tip, so no new rating request was
    // shown.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() == tip);
    assertFalse(backupHint().isShown());
  }

  // ---------------------------------------------------------------- log viewer

  @Test
  public void logViewerShowsClearsAndSendsTheLog() throws Exception {
    start();
    closeWelcome(true);
    main.recreate(); // the screen turned
    AppStart.idle();
    menu(17);
    LogActivity log = open(LogActivity.class);
    TextView text = log.findViewById(R.id.log_text_view);
    // the log goes on after the main screen was built again
    String shown = text.getText().toString();
    // Looking only after the last onDestroy in the log, there must be an onResume, which is the
    // rebuilt main screen logging on.
    assertTrue(shown, shown.substring(shown.lastIndexOf("TimeRecorderActivity: onDestroy")).contains("TimeRecorderActivity: onResume"));
    assertFalse(menuTitles(log).contains(string(R.string.menu_send_database)));

    // Item 1 of the log viewer's menu clears the log, and the shown text loses the earlier lines.
    shadowOf(log).clickMenuItem(1);
    assertFalse(text.getText().toString().contains("TimeRecorderActivity: onResume"));
    Logger.info("SettingsAndGuideTest", "after clearing");
    // Item 4 of the log viewer's menu sends the log; the attachment holds only what was logged
    // after the clearing.
    shadowOf(log).clickMenuItem(4);
    Intent send = sent(log, R.string.send_log_subject);
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("GTT Version: 3.2.42"));
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The attachment is served through the app's FileProvider authority, and the content resolver
    // reads it back.
    assertEquals("ch.talnofen.pbtm.androidtimerecorder.fileprovider", stream.getAuthority());
    try (InputStream in = context.getContentResolver().openInputStream(stream)) {
      String attached = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(attached, attached.contains("SettingsAndGuideTest: after clearing"));
      assertFalse(attached.contains("TimeRecorderActivity: onResume"));
    }
  }

  // ---------------------------------------------------------------- error reports

  @Test
  public void uncaughtExceptionIsOfferedForSending() {
    start();
    closeWelcome(true);

    // Calls whichever default handler is installed once the app has started, as a crash on the
    // main thread would.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("broken on purpose"));
    AlertDialog report = awaitErrorReport();
    // On this path the report dialog is shown without error.txt being left behind.
    assertFalse(new File(context.getFilesDir(), "error.txt").exists());
    click(report, DialogInterface.BUTTON_POSITIVE);
    Intent send = sent(activity, R.string.error_report_subject);
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains("Version: 3.2.42"));
    assertTrue(text, text.contains("java.lang.IllegalStateException: broken on purpose"));
    assertTrue(crashes.contains("broken on purpose"));
  }

  @Test
  public void errorOfABackgroundJobIsOfferedOnTheNextStart() throws Exception {
    start();
    closeWelcome(true);
    // With the main screen destroyed and gone, the error is saved while no screen exists, as for a
    // background job.
    main.pause().stop().destroy();
    main = null;

    ErrorReportHelper.saveAndShowError(context, new java.io.IOException("upload failed"));
    File errorFile = new File(context.getFilesDir(), "error.txt");
    // the worker creates the file, then writes it
    waitUntil(() -> errorFile.exists() && text(errorFile).contains("java.io.IOException: upload failed"));
    String saved = text(errorFile);
    // The saved report opens with a version line followed by a time line.
    assertTrue(saved, saved.startsWith("Version: 3.2.42\nTime: "));
    assertTrue(saved, saved.contains("java.io.IOException: upload failed"));

    start();
    AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.error_report_dialog_title), shadowOf(report).getTitle().toString());
    // Declining the report starts nothing and deletes error.txt.
    click(report, DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(errorFile.exists());
  }

  /**
   * Reads a file as UTF-8 and turns an IOException into an AssertionError, so it can be used
   * inside a waitUntil condition.
   */
  private static String text(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void frozenMainThreadIsReportedWithAThreadDump() throws Exception {
    // The setting is written before the start, so the app starts its freeze detector as it
    // launches.
    settings().edit().putBoolean("freeze_log_enabled", true).commit();
    start();
    closeWelcome(true);

    // the main thread is blocked until the freeze checker has seen it
    freezeDetector().join(Duration.ofSeconds(20).toMillis());
    AlertDialog report = awaitErrorReport();
    click(report, DialogInterface.BUTTON_POSITIVE);
    String dump = sent(activity, R.string.error_report_subject).getStringExtra(Intent.EXTRA_TEXT);
    // the stacks of the app's threads, as many as fit into the report
    assertTrue(dump, dump.contains("Version: 3.2.42"));
    // (?s) lets the dot match newlines, so a dump containing, for example, a blank line then
    // "Thread[main,5,main] state:RUNNABLE" and a line starting "at " matches.
    assertTrue(dump, dump.matches("(?s).*\\n\\nThread\\[.* state:[A-Z_]+\\nat .*"));
  }

  // ---------------------------------------------------------------- about and feedback

  @Test
  public void aboutAndFeedbackFromTheMenu() {
    start();
    closeWelcome(true);

    menu(9);
    AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.about_title), shadowOf(about).getTitle().toString());
    List<String> texts = new ArrayList<>();
    // Collects the text of every TextView in the about dialog's view tree, whatever the layout
    // nests them in.
    for (TextView view : findAll(about.getWindow().getDecorView(), TextView.class)) {
      texts.add(view.getText().toString());
    }
    for (int id : new int[] {R.string.tip1, R.string.tip2, R.string.tip3, R.string.about_content3}) {
      assertTrue(texts.toString(), texts.contains(string(id)));
    }
    // The neutral button closes the about dialog before the next menu item is tapped.
    click(about, DialogInterface.BUTTON_NEUTRAL);

    menu(16);
    Intent feedback = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, feedback.getAction());
    assertEquals("http://www.feedback.example/?page_id=196&lang=en", feedback.getDataString());

    // no browser on the device
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    menu(16);
    assertEquals(string(R.string.opening_link_failed), ShadowToast.getTextOfLatestToast());
  }

  // ---------------------------------------------------------------- helpers

  private void start() {
    // A new controller is launched on each call and replaces main and activity.
    main = AppStart.launch();
    activity = main.get();
    // a first start imports the sample project on a thread of its own behind a progress dialog
    waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
  }

  private void restart() {
    main.pause().stop().destroy();
    // Forgets the dialogs of the previous launch, so the wait in start() does not see an old
    // progress dialog.
    ShadowDialog.reset();
    start();
  }

  /** The welcome the first start shows: its tips switch as given, then close. */
  private void closeWelcome(boolean tips) {
    WelcomeActivity welcome = open(WelcomeActivity.class);
    if (!tips) {
      ((Switch) welcome.findViewById(R.id.switchWelcomeTextBlockTips)).setChecked(false);
    }
    welcome.findViewById(R.id.linearLayoutClose).performClick();
    back();
  }

  /**
   * The controller of the screen open over the main screen; it is null when none is open.
   */
  private ActivityController<? extends Activity> opened;

  /** The screen the main screen started last, opened over it (the main screen pauses). */
  private <T extends Activity> T open(Class<T> type) {
    // getNextStartedActivity removes the intent from the queue, so each started screen is opened
    // once; openTip only peeks so this call can take it.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull("nothing started", intent);
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // The main screen pauses before the new screen is set up, in Android's order; setup() then
    // runs create, start and resume.
    main.pause();
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    opened = controller;
    AppStart.idle();
    return controller.get();
  }

  /** Back on the main screen from the screen opened over it. */
  private void back() {
    opened.pause().stop().destroy();
    opened = null;
    main.resume();
    AppStart.idle();
  }

  /** Taps the item of the main screen's menu (shown on the record page). */
  private void menu(int id) {
    assertTrue(menuItemVisible(id));
    shadowOf(activity).clickMenuItem(id);
    AppStart.idle();
  }

  private boolean menuItemVisible(int id) {
    // A PopupMenu supplies a fresh Menu to build into, so each call reflects the current
    // preferences; an id missing from the menu ends in a NullPointerException.
    android.widget.PopupMenu popup = new android.widget.PopupMenu(activity, activity.getViewPager());
    activity.onCreateOptionsMenu(popup.getMenu());
    activity.onPrepareOptionsMenu(popup.getMenu());
    return popup.getMenu().findItem(id).isVisible();
  }

  private PreferenceActivity openPreferences() {
    menu(11);
    return open(TimeRecorderPreferenceActivity.class);
  }

  private static void tapPreference(PreferenceActivity activity, String key) {
    Preference preference = activity.findPreference(key);
    // The root adapter lists the screen's preferences in order; the row whose item is the same
    // object as the preference is clicked by index, so a key not on the screen raises an
    // AssertionError.
    ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getItem(i) == preference) {
        activity.getListView().performItemClick(null, i, adapter.getItemId(i));
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  private static void click(AlertDialog dialog, int button) {
    // The dialog must still be showing, which catches a dialog that closed before its button was
    // pressed.
    assertTrue(dialog.isShowing());
    dialog.getButton(button).performClick();
    AppStart.idle();
  }

  private List<String> reportTexts() {
    return drawnTexts(activity.getSummaryReportView());
  }

  private static ContentValues row(Uri uri) {
    // Passing null for every query argument reads all columns of all rows; only the first row is
    // kept, and an empty table fails the assertion.
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      ContentValues values = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, values);
      return values;
    }
  }

  private static Thread freezeDetector() {
    // Searches the live threads by name and returns null when none has that name; callers use the
    // result directly.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("Freeze detector")) {
        return thread;
      }
    }
    return null;
  }

  /** The titles of the screen's options menu. */
  private static List<String> menuTitles(Activity screen) {
    // Only onCreateOptionsMenu is called, so the titles are those of the menu as created, without
    // any later onPrepareOptionsMenu changes.
    android.widget.PopupMenu popup = new android.widget.PopupMenu(screen, screen.getWindow().getDecorView());
    screen.onCreateOptionsMenu(popup.getMenu());
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      titles.add(popup.getMenu().getItem(i).getTitle().toString());
    }
    return titles;
  }

  /** The mail the screen handed to the chooser: to the support address, with the given subject. */
  private static Intent sent(Activity screen, int subject) {
    // The chooser carries the send intent in EXTRA_INTENT; its recipient and subject are checked
    // before it is returned.
    Intent chooser = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(List.of("support@vendor.example"), List.of(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    assertEquals(string(subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    return send;
  }

  private static AlertDialog awaitErrorReport() {
    // The error dialog may be shown after other work runs on the main looper, so this waits until
    // the latest alert dialog is showing and carries the error report title.
    waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && string(R.string.error_report_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Records the first task of the sample project for a minute and a half. */
  private void recordOneEntry() {
    View recordButton = slot("Sample project").getRecordButton();
    // The first click starts recording; 90 seconds pass on the main looper before the second click
    // stops it.
    recordButton.performClick();
    AppStart.idle();
    advance(Duration.ofSeconds(90));
    // Clearing the toasts ensures the wait below sees only a toast produced by this stop.
    ShadowToast.reset();
    recordButton.performClick();
    waitUntil(() -> string(R.string.entry_recorded).equals(ShadowToast.getTextOfLatestToast()));
  }

  /** The backup hint at the bottom of the record page. */
  private View backupHint() {
    for (TextView text : findAll(activity.getRecordLineGroup(), TextView.class)) {
      // The hint is found by the start of its text; its parent is returned because that container
      // takes the click.
      if (text.getText().toString().startsWith("Tip: back up")) {
        return (View) text.getParent();
      }
    }
    throw new AssertionError("no backup hint");
  }

  /** The tip the page started after its delay, opened over the main screen. */
  private UserGuidanceActivity openTip(ViewType page) {
    // One second covers the page's tip delay; peeking leaves the intent in the queue for open().
    advance(Duration.ofSeconds(1));
    Intent intent = shadowOf(activity).peekNextStartedActivity();
    assertNotNull("no tip", intent);
    assertEquals(page.name(), intent.getStringExtra("ViewType"));
    return open(UserGuidanceActivity.class);
  }

  /** The text of the tip the guide draws (its rows, without the tip's number). */
  private static String tipText(UserGuidanceActivity guide) {
    List<String> rows = new ArrayList<>();
    for (String text : drawnTexts(guide.findViewById(R.id.tipView))) {
      // Drops rows ending in a count such as "2/3", so only the tip's own words are compared.
      if (!text.matches(".*\\d+/\\d+")) {
        rows.add(text);
      }
    }
    return String.join(" ", rows);
  }

  private RecordLine.RecordButtonLinearLayout slot(String projectName) {
    // Looks up the project by name in DataMediator's list, then takes the first record button of
    // that project's record line.
    for (Project project : DataMediator.INSTANCE.getProjects()) {
      if (project.getName().equals(projectName)) {
        return activity.getRecordLineGroup().lookupRecordLine(project).getFirstRecordButton();
      }
    }
    throw new AssertionError("no project " + projectName);
  }

  private static void clickItem(String text) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter adapter = dialog.getListView().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      // List items may be section list Items, compared by title, or any other object, compared by
      // its string value.
      if (text.equals(item instanceof Item ? ((Item) item).getTitle() : String.valueOf(item))) {
        shadowOf(dialog).clickOnItem(i);
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no item " + text);
  }

  private static void advance(Duration duration) {
    // idleFor moves the shadow clock forward and runs every main-looper task that falls due within
    // that time.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private static String string(int id) {
    return AppStart.context().getString(id);
  }

  /**
   * Depth-first, with the root itself first, so results come in view-tree order.
   */
  private static <T extends View> List<T> findAll(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(findAll(group.getChildAt(i), type));
      }
    }
    return found;
  }

  private SharedPreferences privatePrefs() {
    // The app's own state: welcome, tips, release notes, counters and the sync account.
    return context.getSharedPreferences("TimeRecorderActivity", Context.MODE_PRIVATE);
  }

  private SharedPreferences settings() {
    // The settings screen's values, such as duration_format and dont_show_backup_tip.
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  /** Each test is a new app process: no log yet, and WorkManager and FileProvider forget the app data they saw. */
  private static void forgetProcessSingletons() throws Exception {
    // A null instance means the next log starts empty; DEBUG goes back to TEST_BUILD because the
    // debug options test turns it on.
    Logger.instance = null;
    Logger.DEBUG = TimeRecorderActivity.TEST_BUILD;
    // WorkManager's static instances are cleared by reflection, so it initialises again against
    // this test's app data.
    Class<?> impl = Class.forName("androidx.work.impl.WorkManagerImpl");
    for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
      Field field = impl.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    // FileProvider's static cache is cleared while holding the map's own lock.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    synchronized (cache.get(null)) {
      ((Map<?, ?>) cache.get(null)).clear();
    }
  }
}
