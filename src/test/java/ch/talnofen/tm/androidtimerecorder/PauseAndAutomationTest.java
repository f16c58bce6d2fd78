package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity.ViewType;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Pauses, stored pauses and fixed entries, the recording notification, the
 * automation intents and the recording events, driven from the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.talnofen.tm.androidtimerecorder")
public class PauseAndAutomationTest {

  private static final String ACTION = "ch.talnofen.pbtm.androidtimerecorder.intent.action.";
  private static final String PROJECT = "Sample project";

  /** Midnight of the day the test runs on. */
  private long day;

  private ActivityController<TimeRecorderActivity> controller;
  private TimeRecorderActivity activity;

  @After
  public void tearDown() {
    // stops the timeline's timer of the activity
    AppStart.closeAll();
  }

  @Before
  public void setUp() {
    // The clock moves on to 10:00 of a day after the ones the tests before used, so the times of
    // day in the tests are known (the app's classes read the clock of the host).
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(Math.max(cal.getTimeInMillis(), System.currentTimeMillis()));
    cal.add(Calendar.DAY_OF_MONTH, 1);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    day = cal.getTimeInMillis();
    SystemClock.setCurrentTimeMillis(at(10, 0));
    // Times are picked with the plain Android time picker (a user setting).
    PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit()
        .putBoolean("show_old_datetime_picker", true).commit();
    controller = AppStart.launch();
    activity = controller.get();
  }

  // ---- add a pause to a day

  @Test
  public void storedPauseCutsTrimsAndSplitsTheEntriesOfTheDay() {
    createEntry("Pause test", at(8, 0), at(17, 0));
    createEntry("Pause test", at(11, 0), at(12, 30));
    createEntry("Pause test", at(12, 30), at(14, 0));
    createEntry("Pause test", at(12, 15), at(12, 45));
    List<String> before = entriesOf("Pause test");

    // the stored pauses 09:00-09:30 and 12:00-13:00; Cancel on the warning changes nothing
    ListView pauses = openAddPauseDialog().findViewById(R.id.list);
    assertEquals(2, pauses.getAdapter().getCount());
    shadowOf(pauses).performItemClick(1);
    AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.add_pause_warning_text), shadowOf(warning).getMessage().toString());
    click(warning, DialogInterface.BUTTON_NEGATIVE);
    assertEquals(before, entriesOf("Pause test"));

    pauses = openAddPauseDialog().findViewById(R.id.list);
    shadowOf(pauses).performItemClick(1);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

    assertEquals(list("08:00-12:00", "11:00-12:00", "13:00-14:00", "13:00-17:00"), entriesOf("Pause test"));
  }

  @Test
  public void oneTimePauseSplitsARunningEntry() {
    startRecording("Running");
    advanceTo(12, 0);

    Dialog pauses = openAddPauseDialog();
    pauses.findViewById(R.id.one_time_button).performClick();
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    pickTime(edit.findViewById(R.id.starttimepicker), 10, 30);
    pickTime(edit.findViewById(R.id.endtimepicker), 11, 0);
    click(edit, DialogInterface.BUTTON_POSITIVE);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

    // the part before the pause is stored, the recording goes on from the end of the pause
    assertEquals(list("10:00-10:30", "11:00-12:00"), entriesOf("Running"));
    assertEquals(1, EntryTimeline.getRecordingEntries().size());
    assertEquals(at(11, 0), EntryTimeline.getRecordingEntries().getFirst().getEntryStart());
    // a one-time pause is not stored
    assertEquals(4, count(TimeRecorderProvider.PredefinedEntry.CONTENT_URI));
  }

  // ---- manage stored pauses and fixed entries

  @Test
  public void storedPausesAreCreatedEditedAndDeletedAndStartAfterEndIsRefused() {
    Dialog pauses = openAddPauseDialog();
    ListView list = pauses.findViewById(R.id.list);
    pauses.findViewById(R.id.new_button).performClick();
    AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.new_pause_title), shadowOf(edit).getTitle().toString());
    pickTime(edit.findViewById(R.id.starttimepicker), 15, 0);
    // 00:00 as end is the end of the day
    pickTime(edit.findViewById(R.id.endtimepicker), 0, 0);
    click(edit, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list("09:00-09:30", "12:00-13:00", "15:00-24:00"), storedPredefinedEntries("PAUSE"));
    assertEquals(3, list.getAdapter().getCount());

    list.getAdapter().getView(2, null, list).findViewById(R.id.edit_button).performClick();
    edit = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.edit_pause_title), shadowOf(edit).getTitle().toString());
    pickTime(edit.findViewById(R.id.endtimepicker), 14, 0);
    TextView interval = edit.findViewById(R.id.interval_label);
    assertEquals(activity.getString(R.string.startmillis_must_be_before_endmillis), interval.getText().toString());
    assertFalse(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    pickTime(edit.findViewById(R.id.endtimepicker), 16, 0);
    assertTrue(edit.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    click(edit, DialogInterface.BUTTON_POSITIVE);
    assertEquals(list("09:00-09:30", "12:00-13:00", "15:00-16:00"), storedPredefinedEntries("PAUSE"));

    list.getAdapter().getView(0, null, list).findViewById(R.id.delete_button).performClick();
    assertEquals(list("12:00-13:00", "15:00-16:00"), storedPredefinedEntries("PAUSE"));
    assertEquals(2, list.getAdapter().getCount());
    // the fixed entries are untouched
    assertEquals(list("08:00-12:00", "13:00-17:00"), storedPredefinedEntries("ENTRY"));
  }

  // ---- insert a predefined entry for a task

  @Test
  public void recordButtonLongPressInsertsAFixedEntryThroughTheEditScreen() {
    recordButton("Development").performLongClick();
    AppStart.idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    AppStart.idle();
    Dialog fixedEntries = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.add_fix_entry_title),
        ((TextView) fixedEntries.findViewById(R.id.alertTitle)).getText().toString());
    shadowOf((ListView) fixedEntries.findViewById(R.id.list)).performItemClick(1);
    AppStart.idle();

    Intent editIntent = startedActivity(TimeRecorderEditEntryActivity.class);
    assertEquals("Development", editIntent.getStringExtra("task"));
    assertEquals(at(13, 0), editIntent.getLongExtra("entry_start", 0));
    assertEquals(at(17, 0), editIntent.getLongExtra("entry_end", 0));
    List<String> before = entriesOf("Development");

    // in the edit screen the preset button puts in the times of another fixed entry
    Activity editor = AppStart.open(TimeRecorderEditEntryActivity.class, editIntent).get();
    editor.findViewById(R.id.presetpicker).performClick();
    Dialog presets = ShadowDialog.getLatestDialog();
    assertEquals(activity.getString(R.string.select_preset_title), ((TextView) presets.findViewById(R.id.alertTitle)).getText().toString());
    shadowOf((ListView) presets.findViewById(R.id.list)).performItemClick(0);
    editor.findViewById(R.id.okbutton).performClick();
    shadowOf(activity).receiveResult(editIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    AppStart.idle();

    List<String> added = new ArrayList<>(entriesOf("Development"));
    for (String entry : before) {
      added.remove(entry);
    }
    assertEquals(list("08:00-12:00"), added);
    assertEquals(activity.getString(R.string.entry_recorded), ShadowToast.getTextOfLatestToast());
  }

  // ---- the recording notification

  @Test
  public void notificationShowsTheRunningEntryAndItsActionsStartAndStop() {
    startRecording("Alpha");
    advanceTo(10, 5);
    stopRecording("Alpha");
    startRecording("Beta");

    Notification notification = recordingNotification();
    assertEquals("Recording: Sample project - Beta", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(list("Start #1", "Stop #2"), actionTitles(notification));

    // a tap on the notification brings the app back on the record line of the running entry
    AppStart.swipe(activity, -1);
    controller.pause().stop();
    try {
      notification.contentIntent.send();
    } catch (PendingIntent.CanceledException e) {
      throw new AssertionError(e);
    }
    controller.restart().newIntent(startedActivity(TimeRecorderActivity.class)).resume();
    AppStart.idle();
    assertEquals(ViewType.RECORD, activity.getViewTypeCurrent());

    // start the recent task Alpha: Beta, of the same project, is stopped
    advanceTo(10, 15);
    runInvisibleActivity(notification.actions[0]);
    assertEquals(list("Alpha"), recordingTasks());
    notification = recordingNotification();
    assertEquals("Recording: Sample project - Alpha", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(list("Start #1", "Stop #2"), actionTitles(notification));

    advanceTo(10, 20);
    runInvisibleActivity(notification.actions[1]);
    assertTrue(recordingTasks().isEmpty());
    assertEquals(list("10:00-10:05", "10:15-10:20"), entriesOf("Alpha"));
    assertEquals(list("10:05-10:15"), entriesOf("Beta"));
    // with nothing running the notification goes away
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(0, notificationManager().getActiveNotifications().length);
  }

  @Test
  public void notificationActionsReachTheAppWhenTheMainActivityIsGone() {
    startRecording("Alpha");
    advanceTo(10, 5);
    stopRecording("Alpha");
    startRecording("Beta");
    Notification notification = recordingNotification();
    controller.pause().stop().destroy();

    advanceTo(10, 10);
    Intent forwarded = runInvisibleActivity(notification.actions[1]);
    assertEquals(ACTION + "INDIRECT_NOTIFICATION_STOP", forwarded.getAction());
    relaunch(forwarded);
    assertTrue(recordingTasks().isEmpty());
    assertEquals(list("10:05-10:10"), entriesOf("Beta"));

    controller.pause().stop().destroy();
    forwarded = runInvisibleActivity(notification.actions[0]);
    assertEquals(ACTION + "INDIRECT_NOTIFICATION_START", forwarded.getAction());
    relaunch(forwarded);
    assertEquals(list("Alpha"), recordingTasks());
  }

  // ---- automation intents

  @Test
  public void automationIntentsStartStopAndCreateEntries() {
    startRecording("Alpha");
    assertEquals(list("Alpha"), recordingTasks());
    advanceTo(10, 5);
    // a start of another task of the project stops the running one
    startRecording("Beta");
    assertEquals(list("Beta"), recordingTasks());
    advanceTo(10, 20);
    // the stop filters are comma-separated wildcard lists
    stop("Other*", "B*");
    assertEquals(list("Beta"), recordingTasks());
    stop("Sample*", "Gamma,B*");
    assertTrue(recordingTasks().isEmpty());
    assertEquals(list("10:00-10:05"), entriesOf("Alpha"));
    assertEquals(list("10:05-10:20"), entriesOf("Beta"));

    // an entry over midnight is stored as one part per day
    createEntry("Gamma", at(22, 0), at(24 + 2, 0));
    assertEquals(list("22:00-00:00", "00:00-02:00"), entriesOf("Gamma"));

    // go.to.background finishes the activity afterwards
    Intent start = new Intent(ACTION + "START_RECORDING");
    start.putExtra("project.name", PROJECT);
    start.putExtra("task.name", "Alpha");
    start.putExtra("go.to.background", true);
    deliver(start);
    assertEquals(list("Alpha"), recordingTasks());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void automationIntentsRefuseUnknownAndHiddenProjectsAndStartAfterEnd() {
    Intent start = new Intent(ACTION + "START_RECORDING");
    start.putExtra("project.name", "Nowhere");
    start.putExtra("task.name", "Alpha");
    deliver(start);
    assertEquals("Project 'Nowhere' not found.", ShadowToast.getTextOfLatestToast());
    assertTrue(recordingTasks().isEmpty());

    createEntry("Gamma", at(12, 0), at(11, 0));
    assertEquals(activity.getString(R.string.startmillis_must_be_before_endmillis), ShadowToast.getTextOfLatestToast());
    assertTrue(entriesOf("Gamma").isEmpty());

    // the user hides the project from its record line header
    projectHeader(PROJECT).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    AppStart.idle();
    startRecording("Alpha");
    assertEquals("Project 'Sample project' is hidden.", ShadowToast.getTextOfLatestToast());
    assertTrue(recordingTasks().isEmpty());
  }

  // ---- recording events

  @Test
  public void startAndStopSendTheEventToListenEventHoldersAndMirrorTheStateIntoProperties() throws Exception {
    final List<Intent> received = new ArrayList<>();
    BroadcastReceiver addOn = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    };
    AppStart.context().registerReceiver(addOn, new IntentFilter(ACTION + "EVENT"), Context.RECEIVER_EXPORTED);

    startRecording("Alpha");
    AppStart.idle();
    // sent, but not to a receiver without the permission
    assertTrue(received.isEmpty());
    Intent startEvent = lastBroadcast();
    assertEquals("start", startEvent.getStringExtra("event.type"));
    assertEquals(PROJECT, startEvent.getStringExtra("project.name"));
    assertEquals("Alpha", startEvent.getStringExtra("task.name"));
    assertEquals(at(10, 0), startEvent.getLongExtra("start", 0) / 60000 * 60000);
    Map<String, String> properties = properties();
    assertEquals(at(10, 0), Long.parseLong(properties.remove("recordingStart")) / 60000 * 60000);
    assertEquals("{recording=true, recordingDomainName=Standard, recordingProjectTitle=Sample project, "
        + "recordingTaskName=Alpha}", properties.toString());

    shadowOf(activity.getApplication()).grantPermissions("ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT");
    advanceTo(10, 5);
    stopRecording("Alpha");
    AppStart.idle();
    assertEquals(1, received.size());
    Intent stopEvent = received.get(0);
    assertEquals("stop", stopEvent.getStringExtra("event.type"));
    assertEquals("Alpha", stopEvent.getStringExtra("task.name"));
    assertEquals(at(10, 0), stopEvent.getLongExtra("start", 0) / 60000 * 60000);
    assertEquals(at(10, 5), stopEvent.getLongExtra("end", 0) / 60000 * 60000);
    assertEquals("{recording=false}", properties().toString());
  }

  @Test
  public void notificationStartOfAnotherTaskSendsOneStopEventForTheRunningTask() {
    startRecording("Alpha");
    advanceTo(10, 5);
    stopRecording("Alpha");
    startRecording("Beta");
    advanceTo(10, 10);
    // Start #1 starts Alpha again, which stops Beta of the same project
    runInvisibleActivity(recordingNotification().actions[0]);
    AppStart.awaitWorkers();

    List<String> stops = new ArrayList<>();
    for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
      if ("stop".equals(sent.getStringExtra("event.type"))) {
        stops.add(sent.getStringExtra("task.name"));
      }
    }
    assertEquals(list("Alpha", "Beta"), stops);
    assertEquals(list("10:05-10:10"), entriesOf("Beta"));
  }

  // ---- helpers

  private Dialog openAddPauseDialog() {
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    popup.getMenu().performIdentifierAction(10, 0);
    AppStart.idle();
    return ShadowDialog.getLatestDialog();
  }

  /** Taps the time button, sets the time in the time picker it opens and confirms it. */
  private static void pickTime(View button, int hour, int minute) {
    button.performClick();
    AppStart.idle();
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(hour, minute);
    // what the picker's OK button does after checking its text fields, which Robolectric leaves
    // on the old hour after updateTime
    picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
    picker.dismiss();
    AppStart.idle();
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    AppStart.idle();
  }

  private void startRecording(String task) {
    Intent intent = new Intent(ACTION + "START_RECORDING");
    intent.putExtra("project.name", PROJECT);
    intent.putExtra("task.name", task);
    deliver(intent);
  }

  private void stopRecording(String task) {
    Intent intent = new Intent(ACTION + "STOP_RECORDING");
    intent.putExtra("task.name", task);
    deliver(intent);
  }

  private void createEntry(String task, long start, long end) {
    Intent intent = new Intent(ACTION + "CREATE_ENTRY");
    intent.putExtra("project.name", PROJECT);
    intent.putExtra("task.name", task);
    intent.putExtra("start", start);
    intent.putExtra("end", end);
    deliver(intent);
  }

  /** Delivers the intent as Android does to the running single-task activity its filters name. */
  private void deliver(Intent intent) {
    ResolveInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(TimeRecorderActivity.class.getName(), info.activityInfo.name);
    controller.newIntent(intent);
    // a stop stores its entry on a thread of its own
    AppStart.awaitWorkers();
  }

  private void stop(String projects, String tasks) {
    Intent intent = new Intent(ACTION + "STOP_RECORDING");
    intent.putExtra("project.name", projects);
    intent.putExtra("task.name", tasks);
    deliver(intent);
  }

  /** Launches the main activity anew with an intent its filters take, as Android does. */
  private void relaunch(Intent intent) {
    ResolveInfo info = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertEquals(TimeRecorderActivity.class.getName(), info.activityInfo.name);
    controller = AppStart.launch(intent);
    activity = controller.get();
  }

  /**
   * Taps the notification action: its pending intent starts the invisible activity. Returns the
   * intent that activity passed on, if any.
   */
  private Intent runInvisibleActivity(Notification.Action action) {
    try {
      action.actionIntent.send();
    } catch (PendingIntent.CanceledException e) {
      throw new AssertionError(e);
    }
    Intent intent = startedActivity(TimeRecorderInvisibleActivity.class);
    ActivityController<TimeRecorderInvisibleActivity> invisible =
        AppStart.open(TimeRecorderInvisibleActivity.class, intent);
    AppStart.idle();
    return shadowOf(invisible.get()).getNextStartedActivity();
  }

  /** The next activity started in the app of the given class, skipping others (the welcome screen). */
  private Intent startedActivity(Class<? extends Activity> type) {
    Intent intent;
    do {
      intent = shadowOf(activity.getApplication()).getNextStartedActivity();
      assertNotNull("no " + type.getSimpleName() + " started", intent);
    } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
    return intent;
  }

  /** The recording notification, once its update (100 ms after a change) has run. */
  private Notification recordingNotification() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    // posted on its channel, which must exist from Android 8 on
    assertNotNull(notificationManager().getNotificationChannel("GTT"));
    Notification notification = shadowOf(notificationManager()).getNotification(1);
    assertNotNull(notification);
    assertEquals("GTT", notification.getChannelId());
    return notification;
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static List<String> actionTitles(Notification notification) {
    List<String> titles = new ArrayList<>();
    for (Notification.Action action : notification.actions) {
      titles.add(action.title.toString());
    }
    return titles;
  }

  private static List<String> recordingTasks() {
    List<String> tasks = new ArrayList<>();
    for (Entry entry : EntryTimeline.getRecordingEntries()) {
      tasks.add(entry.getTask());
    }
    return tasks;
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  /** The provider's property rows, once the background writer has written them. */
  private Map<String, String> properties() throws Exception {
    ThreadPoolExecutor writer = ReflectionHelpers.getStaticField(PropertiesUpdater.class, "threadPoolExecutor");
    writer.submit(new Runnable() {
      @Override
      public void run() {
      }
    }).get();
    Map<String, String> rows = new TreeMap<>();
    try (Cursor c = activity.getContentResolver().query(TimeRecorderProvider.Property.CONTENT_URI,
        new String[] {"key", "value"}, "key LIKE ?", new String[] {"recording%"}, null)) {
      while (c.moveToNext()) {
        rows.put(c.getString(0), c.getString(1));
      }
    }
    return rows;
  }

  /** The stored predefined entries of a type as "HH:mm-HH:mm" offsets from midnight. */
  private List<String> storedPredefinedEntries(String type) {
    List<String> result = new ArrayList<>();
    try (Cursor c = activity.getContentResolver().query(TimeRecorderProvider.PredefinedEntry.CONTENT_URI,
        new String[] {"predefined_entry_start", "predefined_entry_end"}, "predefined_entry_type=?", new String[] {type}, null)) {
      while (c.moveToNext()) {
        result.add(offset(c.getLong(0)) + "-" + offset(c.getLong(1)));
      }
    }
    return result;
  }

  private static String offset(long millis) {
    return String.format("%02d:%02d", millis / 3600000, millis / 60000 % 60);
  }

  /** The record button of the task in the record line of the project (slots in the order of its tasks). */
  private View recordButton(String task) {
    for (Project project : DataMediator.INSTANCE.getProjects()) {
      if (PROJECT.equals(project.getName())) {
        RecordLine line = activity.getRecordLineGroup().lookupRecordLine(project);
        List<RecordLine.RecordButtonLinearLayout> slots = views(line, RecordLine.RecordButtonLinearLayout.class);
        for (int i = 0; i < slots.size(); i++) {
          if (task.equals(line.getTasks().get(i).getTask())) {
            return slots.get(i).getRecordButton();
          }
        }
      }
    }
    throw new AssertionError("no record button for " + task);
  }

  private View projectHeader(String project) {
    for (RecordLineGroup.LinearLayoutRecordLineContainer container
        : views(activity.getRecordLineGroup(), RecordLineGroup.LinearLayoutRecordLineContainer.class)) {
      if (project.equals(container.getRecordLine().getProject().getName())) {
        return container.getTextViewProjectName();
      }
    }
    throw new AssertionError("no record line for " + project);
  }

  private static <T extends View> List<T> views(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /**
   * Moves the clock on to the time of the test day and runs a tick of the timeline's timer (a
   * thread of its own), which brings the running entries up to that time.
   */
  private void advanceTo(int hour, int minute) {
    SystemClock.setCurrentTimeMillis(at(hour, minute));
    activity.getOverallEntryTimeline().update();
    AppStart.idle();
  }

  private int count(Uri uri) {
    try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
      return c.getCount();
    }
  }

  /** The entries of the task on and after the test day as "HH:mm-HH:mm", read back from the provider. */
  private List<String> entriesOf(String task) {
    List<String> result = new ArrayList<>();
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    try (Cursor c = activity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI,
        new String[] {"entry_start", "entry_end"},
        "task_id IN (SELECT _id FROM task WHERE name=?) AND entry_start >= ?", new String[] {task, String.valueOf(day)},
        "entry_start, entry_end")) {
      while (c.moveToNext()) {
        result.add(format.format(c.getLong(0)) + "-" + format.format(c.getLong(1)));
      }
    }
    return result;
  }

  private static List<String> list(String... values) {
    return Arrays.asList(values);
  }

  /** A time of the test day; hours above 23 go on into the next days. */
  private long at(int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(day);
    cal.add(Calendar.MINUTE, hour * 60 + minute);
    return cal.getTimeInMillis();
  }
}
