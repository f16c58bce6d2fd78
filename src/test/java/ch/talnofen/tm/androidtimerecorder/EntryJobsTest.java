/*
 * Drives the main time-recording screen through Robolectric the way a user would, then checks the
 * outcome by reading the content provider's rows back. Each test starts from the data that
 * storeData inserts and launches the screen with start. It then clicks record buttons, taps
 * targets that custom-drawn views placed, and works the edit screen and its dialogs. The shared
 * ids map turns project, task and entry names into row ids for the queries. Clock steps run
 * through the main looper so that posted work executes, and the edit screen's result is handed
 * back to the main screen by hand.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.talnofen.tm.androidtimerecorder.AppStart.drawnTexts;
import static ch.talnofen.tm.androidtimerecorder.AppStart.insert;
import static ch.talnofen.tm.androidtimerecorder.AppStart.swipe;
import static ch.talnofen.tm.androidtimerecorder.AppStart.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Recording and entries from the main screen as the launcher starts it, on data of
 * the test's own (project Office with the tasks Mail and Calls and two entries of today, Lab, and the
 * parallel project Support), with the app's clock at 12:00 today.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
// The app's classes are instrumented so that they read Robolectric's clock, which the tests advance.
@Config(instrumentedPackages = "ch.talnofen.tm.androidtimerecorder")
public class EntryJobsTest {

  /**
   * Set by start. Every helper that touches activity or controller therefore needs start to have
   * run in the current test first.
   */
  private ActivityController<TimeRecorderActivity> controller;
  private TimeRecorderActivity activity;
  /**
   * Maps names to row ids: project and task names, "<task> project" for each task's project, and
   * "entry Mail" and "entry Calls" for the two stored entries. A task name reused in another
   * project would overwrite the earlier id here.
   */
  private final Map<String, String> ids = new HashMap<>();
  /**
   * The intent of the edit screen that openedEditScreen opened last. deliverResult hands it back
   * as the request when the edit screen's result reaches the main screen.
   */
  private Intent editIntent;

  @Before
  public void storeData() {
    TimeRecorderActivity.lastStoredEntry = null; // as in a new process: the tests share the app's classes
    // The clock is set before any data goes in, so at() and the app agree on the present. A
    // recording started without a clock step therefore begins at exactly at(0, 12, 0), which
    // several tests assert.
    setClock(at(0, 12, 0));
    // the platform's date and time pickers (a setting)
    PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit().putBoolean("show_old_datetime_picker", true).commit();
    // insert returns the new row's id as a string, and the projects below are stored under this
    // domain id.
    String domain = insert(TimeRecorderProvider.Domain.CONTENT_URI, "name", "Standard", "pwd_check", "");
    // The arguments are domain, name, sort order, flags, then the task names. The tasks get sort
    // orders 0, 1 and so on in the order given, so Office holds Mail at 0 and Calls at 1.
    project(domain, "Office", 0, 0, "Mail", "Calls");
    project(domain, "Lab", 1, 0, "Tests");
    // Support is the only project stored with flags 1. It is the parallel project of the class
    // comment, whose Hotline task the first test records beside another task.
    project(domain, "Support", 2, 1, "Hotline");
    // Two back-to-back entries that meet at 09:00 today. They are the touching neighbours that the
    // edit tests move, and "Customer A" is the detail that recording Calls is expected to take
    // over.
    ids.put("entry Mail", entry("Mail", at(0, 8, 0), at(0, 9, 0), "Inbox"));
    ids.put("entry Calls", entry("Calls", at(0, 9, 0), at(0, 10, 0), "Customer A"));
  }

  @After
  public void closeApp() {
    // JUnit runs this after every test, failed ones included, so screens opened by one test do not
    // stay open into the next.
    AppStart.closeAll();
  }

  // --- recording

  @Test
  public void recordingAnotherProjectStopsFirstButParallelProjectRecordsBeside() {
    start();
    // Tests (in Lab) records from 12:00. Five minutes later Mail (in Office) starts, which must
    // stop Tests at 12:05. Hotline, in the parallel project, then records next to Mail without
    // stopping it.
    recordButton("Tests").performClick();
    advanceClock(Duration.ofMinutes(5));
    recordButton("Mail").performClick();
    // The stop reaches the provider later, so the recording flag is polled before the next button
    // is pressed. entryRow also asserts that Tests has exactly one row.
    waitUntil(() -> "0".equals(entryRow("task_id = '" + ids.get("Tests") + "'").get("recording")));
    recordButton("Hotline").performClick();
    AppStart.idle();

    // taskNames follows the provider's row order, so the names are sorted before they are
    // compared.
    assertEquals(List.of("Hotline", "Mail"), sorted(taskNames("recording = 1")));
    Map<String, String> stopped = entryRow("task_id = '" + ids.get("Tests") + "'");
    // The stopped entry runs from the fixed 12:00 to 12:05, the five minutes that advanceClock
    // added.
    assertEquals(at(0, 12, 0), Long.parseLong(stopped.get("entry_start")));
    assertEquals(at(0, 12, 5), Long.parseLong(stopped.get("entry_end")));
  }

  @Test
  public void inactiveTaskRecordsOnlyAfterConfirmation() {
    // Archive is stored inactive (active 0) in Lab with sort order 1. The test inserts it itself,
    // after storeData but before start, so the screen shows its button.
    ids.put("Archive", insert(TimeRecorderProvider.Task.CONTENT_URI, "project_id", ids.get("Lab"), "name", "Archive", "active", 0,
        "sort_order", 1));
    start();
    recordButton("Archive").performClick();
    AppStart.idle();
    // The confirmation appears before anything is written, and the next assertion checks that no
    // entry records while the dialog waits.
    AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.record_with_inactive_task_title), shadowOf(confirmation).getTitle().toString());
    assertEquals(List.of(), taskNames("recording = 1"));

    confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    assertEquals(List.of("Archive"), taskNames("recording = 1"));
  }

  @Test
  public void overallRecordLineStopsAndRestartsItsSelectedEntry() {
    start();
    recordButton("Calls").performClick();
    advanceClock(Duration.ofMinutes(2));
    activity.findViewById(R.id.imageButtonEntryBarViewMode).performClick(); // overall record line at full size
    AppStart.idle();
    OverallRecordLine overall = activity.getRecordLineGroup().getOverallRecordLine();
    View panel = field(overall, "entryPanelView");

    // Stopping the selected running entry stores Calls from 12:00 to 12:02. It also shows the
    // entry_recorded toast, which waitUntil polls for before the rows are read.
    tap(panel, "stopRecordingRect");
    waitUntil(() -> string(R.string.entry_recorded).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(List.of(), taskNames("recording = 1"));
    assertEquals(1, entryCount("task_id = '" + ids.get("Calls") + "' AND entry_start = " + at(0, 12, 0)
        + " AND entry_end = " + at(0, 12, 2)));

    // A second tap on the same target starts Calls recording again. tap idles the looper before
    // the check.
    tap(panel, "stopRecordingRect");
    assertEquals(List.of("Calls"), taskNames("recording = 1"));
  }

  @Test
  public void recordingOverMidnightIsStoredAsOneEntryPerDay() {
    // At 23:58, five minutes later is 00:03 on the next day, so this recording crosses midnight.
    setClock(at(0, 23, 58));
    start();
    recordButton("Mail").performClick();
    advanceClock(Duration.ofMinutes(5));
    recordButton("Mail").performClick();
    waitUntil(() -> string(R.string.entry_recorded).equals(ShadowToast.getTextOfLatestToast()));

    // One row ends at midnight and a second starts there: 23:58–24:00 and 00:00–00:03, both for
    // Mail.
    assertEquals(1, entryCount("task_id = '" + ids.get("Mail") + "' AND entry_start = " + at(0, 23, 58)
        + " AND entry_end = " + at(1, 0, 0)));
    assertEquals(1, entryCount("task_id = '" + ids.get("Mail") + "' AND entry_start = " + at(1, 0, 0)
        + " AND entry_end = " + at(1, 0, 3)));
    assertEquals(List.of(), taskNames("recording = 1"));
    // the timeline counts today's part to today: 08:00-09:00, 09:00-10:00 and 23:58-24:00
    List<String> timeline = drawnTexts(activity.getOverallEntryTimeline());
    // The label holds the day of month that Calendar.getInstance gives. The drawn text right after
    // it is that day's total: 60 + 60 + 2 = 122 minutes, drawn as "2h 02m".
    int day = timeline.indexOf("Day " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ": ");
    assertEquals(timeline.toString(), "2h 02m", timeline.get(day + 1));
  }

  @Test
  public void recordingEndingSecondsAfterMidnightIsMeasuredWhole() {
    setClock(at(0, 23, 0));
    start();
    recordButton("Mail").performClick();
    // 3630 seconds from 23:00 puts the stop 30 seconds past midnight.
    advanceClock(Duration.ofSeconds(60 * 60 + 30));
    recordButton("Mail").performClick();
    waitUntil(() -> taskNames("recording = 1").isEmpty());

    // Only the part before midnight is checked: one whole row from 23:00 to exactly at(1, 0, 0).
    assertEquals(1, entryCount("task_id = '" + ids.get("Mail") + "' AND entry_start = " + at(0, 23, 0)
        + " AND entry_end = " + at(1, 0, 0)));
  }

  // --- start and edit, stop and edit, the taken over detail

  @Test
  public void longPressStartsRecordingAndOpensItForEditing() {
    start();
    // A long press opens a list dialog, and clickItem picks the entry whose text is
    // start_and_edit.
    recordButton("Calls").performLongClick();
    clickItem(string(R.string.start_and_edit));

    TimeRecorderEditEntryActivity edit = openedEditScreen();
    assertEquals("Customer A", text(edit, R.id.taskdetailfield)); // taken over from the task's last entry
    setText(edit, R.id.taskdetailfield, "Customer B");
    // 11:45 lies before the clock's 12:00, so the running entry's start moves into the past.
    pickTime(edit, R.id.starttimepicker, 11, 45);
    pressOk(edit);

    // Exactly one row must be recording, and it carries the edited detail and start.
    Map<String, String> row = entryRow("recording = 1");
    assertEquals(ids.get("Calls"), row.get("task_id"));
    assertEquals("Customer B", row.get("task_detail"));
    assertEquals(at(0, 11, 45), Long.parseLong(row.get("entry_start")));
  }

  @Test
  public void longPressStopsRecordingAndOpensTheStoredEntryForEditing() {
    start();
    recordButton("Tests").performClick();
    // Tests records from 12:00 to 12:30. Stop and edit then stores it and opens it, and the end is
    // moved back to 12:20 while the start stays at 12:00.
    advanceClock(Duration.ofMinutes(30));
    recordButton("Tests").performLongClick();
    clickItem(string(R.string.stop_and_edit));
    waitUntil(() -> "0".equals(entryRow("task_id = '" + ids.get("Tests") + "'").get("recording")));

    TimeRecorderEditEntryActivity edit = openedEditScreen();
    setText(edit, R.id.taskdetailfield, "Regression");
    pickTime(edit, R.id.endtimepicker, 12, 20);
    pressOk(edit);

    Map<String, String> row = entryRow("task_id = '" + ids.get("Tests") + "'");
    assertEquals("Regression", row.get("task_detail"));
    assertEquals(at(0, 12, 0), Long.parseLong(row.get("entry_start")));
    assertEquals(at(0, 12, 20), Long.parseLong(row.get("entry_end")));
  }

  @Test
  public void stopAndEditOfTooShortRecordingOpensItForEditingInsteadOfDiscardingIt() {
    start();
    recordButton("Tests").performClick();
    // A 30-second recording is what the test name calls too short. Stop and edit keeps it and
    // opens it instead of dropping it.
    advanceClock(Duration.ofSeconds(30));
    recordButton("Tests").performLongClick();
    clickItem(string(R.string.stop_and_edit));

    TimeRecorderEditEntryActivity edit = openedEditScreen();
    // The end set to 12:10 gives the entry ten minutes.
    pickTime(edit, R.id.endtimepicker, 12, 10);
    pressOk(edit);

    Map<String, String> row = entryRow("task_id = '" + ids.get("Tests") + "'");
    assertEquals("0", row.get("recording"));
    assertEquals(at(0, 12, 10), Long.parseLong(row.get("entry_end")));

    // the edit of the next one cancelled: it is discarded, not left running
    advanceClock(Duration.ofMinutes(15));
    // The clock now stands at 12:15:30. The second recording lasts 30 seconds and its edit screen
    // is cancelled.
    recordButton("Tests").performClick();
    advanceClock(Duration.ofSeconds(30));
    recordButton("Tests").performLongClick();
    clickItem(string(R.string.stop_and_edit));
    edit = openedEditScreen();
    edit.findViewById(R.id.cancelbutton).performClick();
    AppStart.idle();
    // Cancelling finishes the edit screen, so its result has to be handed to the main screen
    // before the rows are read.
    deliverResult(edit);
    assertEquals(0, entryCount("recording = 1"));
    // Only the first Tests entry remains, and nothing is left recording.
    assertEquals(1, entryCount("task_id = '" + ids.get("Tests") + "'"));
  }

  @Test
  public void takenOverDetailIsOfferedAndRemovedFromTheRecording() {
    start();
    recordButton("Calls").performClick();
    AppStart.idle();

    // Recording Calls copies the detail of Calls' last entry into the running entry and shows this
    // hint with it.
    View hint = activity.getRecordLineGroup().getAddedTaskdetailHintView();
    assertEquals(View.VISIBLE, hint.getVisibility());
    assertEquals("Customer A", text(hint, R.id.taskdetail));
    assertEquals("Customer A", entryRow("recording = 1").get("task_detail"));

    // The hint's left button takes the copied detail back out. The running entry's detail becomes
    // an empty string and the hint is hidden.
    hint.findViewById(R.id.buttonLeft).performClick();
    AppStart.idle();
    assertEquals(View.GONE, hint.getVisibility());
    assertEquals("", entryRow("recording = 1").get("task_detail"));
  }

  // --- an entry added by hand, and the checks of the edit screen

  @Test
  public void plusAddsEntryEditedInTheEditScreen() {
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();
    // proposed: the hour after the day's last entry, with its project and task
    assertEquals("Office", text(edit, R.id.projectpicker));
    // Calls, the task of today's last entry (09:00–10:00), is proposed.
    assertEquals("Calls", text(edit, R.id.taskfield));
    edit.findViewById(R.id.projectpicker).performClick();
    pickInSelectionList("Lab");
    setText(edit, R.id.taskfield, "Review");
    setText(edit, R.id.taskdetailfield, "Release 2");
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DATE, -1);
    pickDate(edit, yesterday);
    pickTime(edit, R.id.starttimepicker, 14, 0);
    pickTime(edit, R.id.endtimepicker, 15, 30);
    edit.findViewById(R.id.timeZone).performClick();
    // 3600000 ms is an offset of one hour.
    pickTimeZone(3600000);
    pressOk(edit);

    Map<String, String> row = entryRow("task_detail = 'Release 2'");
    assertEquals(ids.get("Lab"), row.get("project_id"));
    assertEquals(List.of("Review"), column(TimeRecorderProvider.Task.CONTENT_URI, "name", "_id = '" + row.get("task_id") + "'"));
    // inZone turns yesterday's 14:00 on the device's clock into the instant of 14:00 at the
    // one-hour offset.
    assertEquals(inZone(at(-1, 14, 0), 3600000), Long.parseLong(row.get("entry_start")));
    assertEquals(inZone(at(-1, 15, 30), 3600000), Long.parseLong(row.get("entry_end")));
    assertEquals("3600000", row.get("timezone_offset"));
    // The main screen redraws after the result. The wait ends once the new entry's times are
    // drawn, and 14:00–15:30 is drawn as 1h 30m.
    waitUntil(() -> drawnTexts(activity.getOverallEntryTimeline()).contains("2:00 pm - 3:30 pm"));
    List<String> timeline = drawnTexts(activity.getOverallEntryTimeline());
    assertTrue(timeline.toString(), timeline.contains("1h 30m"));
  }

  @Test
  public void editScreenAnswersMissingProjectMissingTaskAndRunningEntryEndingBeforeStart() {
    // A second domain, Private, holds Garden, whose Mowing task makes the project pickable after
    // the domain switch.
    String privateDomain = insert(TimeRecorderProvider.Domain.CONTENT_URI, "name", "Private", "pwd_check", "");
    project(privateDomain, "Garden", 3, 0, "Mowing");
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();

    // another domain clears the project
    edit.findViewById(R.id.domainpicker).performClick();
    // Switching the domain leaves the project picker empty, which OK then rejects.
    clickItem("Private");
    assertEquals("", text(edit, R.id.projectpicker));
    pressOk(edit);
    assertValidationError(R.string.a_project_must_be_selected);

    edit.findViewById(R.id.projectpicker).performClick();
    pickInSelectionList("Garden");
    // A task of just one space counts as no task.
    setText(edit, R.id.taskfield, " ");
    pressOk(edit);
    assertValidationError(R.string.a_task_must_be_entered);
    assertFalse(edit.isFinishing());
    // Only the two entries from storeData exist, so neither rejected save wrote a row.
    assertEquals(2, entryCount(null));

    // a running entry cannot start after its end, which is now
    recordButton("Mail").performLongClick();
    clickItem(string(R.string.start_and_edit));
    TimeRecorderEditEntryActivity running = openedEditScreen();
    // The start is read before the edit so that the last assertion can show the rejected save left
    // it as it was.
    String start = entryRow("recording = 1").get("entry_start");
    // 12:30 lies after the clock's 12:00, and a running entry's end is the present.
    pickTime(running, R.id.starttimepicker, 12, 30);
    pressOk(running);
    assertValidationError(R.string.startmillis_must_be_before_endmillis);
    assertFalse(running.isFinishing());
    assertEquals(start, entryRow("recording = 1").get("entry_start"));
  }

  @Test
  public void endBeforeStartIsStoredAsTwoEntriesAfterTheSplitOffer() {
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();
    pickTime(edit, R.id.starttimepicker, 22, 0);
    // 22:00 to 01:30 has its end earlier on the clock than its start, which brings up the split
    // offer.
    pickTime(edit, R.id.endtimepicker, 1, 30);
    pressOk(edit);

    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.create_split_entry_title), shadowOf(offer).getTitle().toString());
    assertEquals(string(R.string.end_millis_on_next_day_create_split_entry), shadowOf(offer).getMessage().toString());
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    // Accepting the offer finishes the edit screen, so its result is handed back here.
    deliverResult(edit);

    String calls = "task_id = '" + ids.get("Calls") + "'";
    // The entry keeps the proposed task Calls and is cut at midnight: 22:00–24:00 today and
    // 00:00–01:30 tomorrow.
    assertEquals(1, entryCount(calls + " AND entry_start = " + at(0, 22, 0) + " AND entry_end = " + at(1, 0, 0)));
    assertEquals(1, entryCount(calls + " AND entry_start = " + at(1, 0, 0) + " AND entry_end = " + at(1, 1, 30)));
  }

  @Test
  public void secondSaveAfterDeclinedSplitStoresTheTimesOfTheChosenZone() {
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();
    // The offset must differ from the device's own at 22:00: +2 h if the device is at +1 h,
    // otherwise +1 h. This way inZone gives instants other than the plain at() values.
    int offset = TimeZone.getDefault().getOffset(at(0, 22, 0)) == 3600000 ? 7200000 : 3600000; // not the device's
    setText(edit, R.id.taskdetailfield, "Late");
    pickTime(edit, R.id.starttimepicker, 22, 0);
    // 21:30 is before the 22:00 start, so OK raises the split offer.
    pickTime(edit, R.id.endtimepicker, 21, 30);
    edit.findViewById(R.id.timeZone).performClick();
    pickTimeZone(offset);
    // The okbutton is clicked directly because the screen does not close here, so there is no
    // result to deliver yet.
    edit.findViewById(R.id.okbutton).performClick();
    AppStart.idle();
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.create_split_entry_title), shadowOf(offer).getTitle().toString());
    // Declining leaves the edit screen open with its values, including the chosen zone.
    offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppStart.idle();
    pickTime(edit, R.id.endtimepicker, 23, 30); // corrected, then saved as one entry
    pressOk(edit);

    Map<String, String> row = entryRow("task_detail = 'Late'");
    // Both stored instants are wall-clock times in the chosen zone, not in the device's zone.
    assertEquals(inZone(at(0, 22, 0), offset), Long.parseLong(row.get("entry_start")));
    assertEquals(inZone(at(0, 23, 30), offset), Long.parseLong(row.get("entry_end")));
  }

  // --- editing an existing entry, and its touching neighbours

  @Test
  public void entryEditedFromTimelineMovesTouchingNeighbourWhenConfirmed() {
    start();
    swipe(activity, -1);
    // The earlier entry is selected, and its edit target is then tapped in the timeline.
    selectInTimeline("entry Mail");
    tap(activity.getOverallEntryTimeline(), "editRect");

    TimeRecorderEditEntryActivity edit = openedEditScreen();
    assertEquals("Inbox", text(edit, R.id.taskdetailfield));
    // Moving Mail's end from 09:00 to 09:30 overlaps Calls, the entry that touches it.
    pickTime(edit, R.id.endtimepicker, 9, 30);
    pressOk(edit);

    AlertDialog neighbour = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.modify_adjacent_entries_title), shadowOf(neighbour).getTitle().toString());
    // The label is looked up again from the dialog's root view, and its text must name Calls as
    // the next entry.
    assertTrue(text(neighbour.findViewById(R.id.text_label).getRootView(), R.id.text_label).startsWith("The next entry Office - Calls"));
    // Confirming moves Calls' start to 09:30 and leaves its end at 10:00.
    neighbour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();

    assertEquals(at(0, 9, 30), Long.parseLong(entryRow("_id = '" + ids.get("entry Mail") + "'").get("entry_end")));
    Map<String, String> calls = entryRow("_id = '" + ids.get("entry Calls") + "'");
    assertEquals(at(0, 9, 30), Long.parseLong(calls.get("entry_start")));
    assertEquals(at(0, 10, 0), Long.parseLong(calls.get("entry_end")));
  }

  @Test
  public void entryEditedFromOverallRecordLineLeavesNeighbourWhenDeclined() {
    start();
    View panel = overallRecordLinePanel();
    // The entry's shape from the timeline gives the point to tap, which selects Calls in the panel
    // before its edit target is tapped.
    tapAt(panel, activity.getOverallEntryTimeline().getEntryByID(ids.get("entry Calls")).getShape(false));
    tap(panel, "editRect");

    TimeRecorderEditEntryActivity edit = openedEditScreen();
    setText(edit, R.id.taskdetailfield, "Customer C");
    // 08:45 reaches 15 minutes into Mail, which ends at 09:00.
    pickTime(edit, R.id.starttimepicker, 8, 45);
    pressOk(edit);
    AlertDialog neighbour = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(text(neighbour.findViewById(R.id.text_label).getRootView(), R.id.text_label).startsWith("The previous entry Office - Mail"));
    // Declining leaves Mail ending at 09:00 even though Calls now starts at 08:45.
    neighbour.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppStart.idle();

    Map<String, String> calls = entryRow("_id = '" + ids.get("entry Calls") + "'");
    assertEquals("Customer C", calls.get("task_detail"));
    assertEquals(at(0, 8, 45), Long.parseLong(calls.get("entry_start")));
    assertEquals(at(0, 9, 0), Long.parseLong(entryRow("_id = '" + ids.get("entry Mail") + "'").get("entry_end")));
  }

  // --- task details

  @Test
  public void detailsArePickedRenamedInEveryEntryAndFavoured() {
    // Yesterday's entries add a second use of "Inbox" and the detail "Newsletter". The list shows
    // "Inbox" once even though two entries use it.
    String earlierInbox = entry("Mail", at(-1, 8, 0), at(-1, 9, 0), "Inbox");
    entry("Mail", at(-1, 9, 0), at(-1, 10, 0), "Newsletter");
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();
    setText(edit, R.id.taskfield, "Mail");
    AlertDialog details = detailsDialog(edit);
    assertEquals(List.of("Inbox", "Newsletter"), detailRows(details));

    // the star of "Inbox" takes it out of the favourites
    detailRow(details, "Inbox").findViewById(R.id.imageViewFavor).performClick();
    // Removing the star clears task_detail_favor on every entry that uses "Inbox", yesterday's
    // included.
    for (String id : List.of(ids.get("entry Mail"), earlierInbox)) {
      assertEquals("0", entryRow("_id = '" + id + "'").get("task_detail_favor"));
    }
    // renamed in every entry that used it
    detailRow(details, "Inbox").findViewById(R.id.imageViewEdit).performClick();
    AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.edit_taskdetail), shadowOf(rename).getTitle().toString());
    // The rename input is the second child of the dialog's view.
    EditText input = (EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(1);
    input.setText("Inbox zero");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
    assertEquals(List.of("Inbox zero", "Newsletter"), detailRows(details));
    // Both "Inbox" entries now carry the new name, and none keeps the old one.
    assertEquals(2, entryCount("task_detail = 'Inbox zero'"));
    assertEquals(0, entryCount("task_detail = 'Inbox'"));
    // picked into the entry
    View picked = detailRow(details, "Inbox zero").findViewById(R.id.itemText);
    // A single ACTION_DOWN on the row's text picks the detail.
    picked.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals("Inbox zero", text(edit, R.id.taskdetailfield));
    // The detail brings its favour state along, and it was unstarred above, so "no favour" is
    // checked.
    assertTrue(((RadioButton) edit.findViewById(R.id.radioButton_no_favor)).isChecked());
    details.dismiss();
    pressOk(edit);

    // The new entry starts at 10:00, the proposed hour after today's last entry.
    Map<String, String> added = entryRow("entry_start = " + at(0, 10, 0));
    assertEquals("Inbox zero", added.get("task_detail"));
    assertEquals("0", added.get("task_detail_favor"));
  }

  @Test
  public void renamedDetailIsStoredWithoutTheTypedSpaces() {
    start();
    TimeRecorderEditEntryActivity edit = openAddEntryScreen();
    setText(edit, R.id.taskfield, "Mail");
    AlertDialog details = detailsDialog(edit);
    detailRow(details, "Inbox").findViewById(R.id.imageViewEdit).performClick();
    AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(1)).setText(" Inbox zero ");
    rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();

    assertEquals("Inbox zero", entryRow("_id = '" + ids.get("entry Mail") + "'").get("task_detail"));
  }

  // --- deleting one entry

  @Test
  public void entryDeletedFromTimelineAfterConfirmationLeavesDeletedObjectForSync() {
    start();
    swipe(activity, -1);
    selectInTimeline("entry Mail");
    // After the entry is selected, its trash target asks for the confirmation that confirmDeletion
    // checks and accepts.
    tap(activity.getOverallEntryTimeline(), "trashRect");
    confirmDeletion();

    assertEquals(0, entryCount("_id = '" + ids.get("entry Mail") + "'"));
    // The DeletedObject row uses the removed entry's id, so it can be found by the same selection.
    Map<String, String> deleted = row(TimeRecorderProvider.DeletedObject.CONTENT_URI, "_id = '" + ids.get("entry Mail") + "'");
    assertEquals(ids.get("Mail"), deleted.get("parent_id")); // the entry's task
    assertEquals("3", deleted.get("type")); // an entry
    // The timeline no longer holds the entry either.
    assertEquals(null, activity.getOverallEntryTimeline().getEntryByID(ids.get("entry Mail")));
  }

  // --- moving through the timeline

  @Test
  @Config(qualifiers = "land")
  public void timelineGoesToDateStepsDaysAndEntriesAndSaysWhenThereIsNone() {
    start();
    swipe(activity, -1);
    EntryTimeline timeline = activity.getOverallEntryTimeline();
    activity.getViewTimelineButtonBar().findViewById(R.id.imageButtonTimelineBarGoToDate).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar date = Calendar.getInstance();
    date.add(Calendar.DATE, -3);
    picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The timeline's first drawn text is the label of the day it shows, three days back after the
    // picked date.
    waitUntil(() -> dayLabel(-3).equals(drawnTexts(timeline).get(0)));

    tap(timeline, "nextDayRect");
    waitUntil(() -> dayLabel(-2).equals(drawnTexts(timeline).get(0)));
    tap(timeline, "previousDayRect");
    waitUntil(() -> dayLabel(-3).equals(drawnTexts(timeline).get(0)));

    tap(timeline, "nextEntryRect"); // the first entry after that day, and the one after it
    assertEquals(ids.get("entry Mail"), timeline.getSelectedEntry().getEntryID());
    tap(timeline, "nextEntryRect");
    assertEquals(ids.get("entry Calls"), timeline.getSelectedEntry().getEntryID());
    // Selecting the today's Calls entry brings the timeline back to today.
    waitUntil(() -> dayLabel(0).equals(drawnTexts(timeline).get(0)));
    tap(timeline, "previousEntryRect");
    assertEquals(ids.get("entry Mail"), timeline.getSelectedEntry().getEntryID());
    tap(timeline, "previousEntryRect");
    // No entry lies before Mail within the 200 days, so a toast says so and the selection stays on
    // Mail.
    assertEquals(string(R.string.no_entry_within_last_200_days), ShadowToast.getTextOfLatestToast());
    assertEquals(ids.get("entry Mail"), timeline.getSelectedEntry().getEntryID());
  }

  // --- the app and its data

  private void start() {
    // Keeps both the controller and its activity, since the helpers read the main screen through
    // activity.
    controller = AppStart.launch();
    activity = controller.get();
  }

  /**
   * Builds each row afresh from the adapter, with no view to reuse, and reads its itemText. The
   * list keeps the adapter's order.
   */
  private static List<String> detailRows(AlertDialog dialog) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
      rows.add(text(dialog.getListView().getAdapter().getView(i, null, dialog.getListView()), R.id.itemText));
    }
    return rows;
  }

  private static View detailRow(AlertDialog dialog, String detail) {
    // The returned view is a new row from the adapter, not the one on screen, and its listeners
    // still act on the dialog's data. The detail must be in the list.
    return dialog.getListView().getAdapter().getView(detailRows(dialog).indexOf(detail), null, dialog.getListView());
  }

  /** Selects the entry by a tap on it in the timeline page, once the timeline has drawn it. */
  private void selectInTimeline(String entry) {
    // The entry object the timeline holds is taken once, and its shape is read again on every
    // poll.
    EntryTimeline timeline = activity.getOverallEntryTimeline();
    Entry shown = timeline.getEntryByID(ids.get(entry));
    // Each poll draws the timeline first. It waits until the entry's shape is non-empty and its
    // centre lies inside the view's width, so the tap below lands on the entry.
    waitUntil(() -> {
      drawnTexts(timeline);
      RectF shape = shown.getShapeForTimeLine();
      return !shape.isEmpty() && shape.centerX() > 0 && shape.centerX() < timeline.getWidth();
    });
    // A copy of the shape is tapped, so a redraw during the tap cannot change the rectangle being
    // used.
    tapAt(timeline, new RectF(shown.getShapeForTimeLine()));
    waitUntil(() -> drawnTexts(timeline).contains(shown.getTaskdetail())); // its details show
  }

  /** The overall record line, shown at full size by its button, with today's entries as bars. */
  private View overallRecordLinePanel() {
    // The button switches the overall record line to full size. Its panel is a private field, read
    // by reflection.
    activity.findViewById(R.id.imageButtonEntryBarViewMode).performClick();
    AppStart.idle();
    View panel = field(activity.getRecordLineGroup().getOverallRecordLine(), "entryPanelView");
    // Drawing once places the entries' bars before the caller taps them.
    drawnTexts(panel);
    return panel;
  }

  private static void confirmDeletion() {
    // The latest alert must be the delete confirmation with its own title and message before it is
    // accepted.
    AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(string(R.string.delete_entry_confirmation_title), shadowOf(confirmation).getTitle().toString());
    assertEquals(string(R.string.delete_entry_confirmation_message), shadowOf(confirmation).getMessage().toString());
    confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  /** The label of a day (in days from today) that the timeline draws for the day it shows. */
  private static String dayLabel(int days) {
    // Noon of the day is formatted with the app's day format, giving the label the timeline draws
    // first.
    return new SimpleDateFormat(string(R.string.gridDayExtendedShortFormat)).format(new Date(at(days, 12, 0)));
  }

  /** The edit screen the main screen opened for a result, started as Android would start it. */
  /** Opens the edit screen for a new entry from the plus button's menu. */
  private TimeRecorderEditEntryActivity openAddEntryScreen() {
    // The plus button opens a popup menu, and its add-entry item starts the edit screen.
    activity.findViewById(R.id.imageButtonEntryBarAdd).performClick();
    clickPopupItem(string(R.string.add_entry_menu));
    return openedEditScreen();
  }

  /**
   * Runs the looper so the start request is recorded. The recorded requests for results are then
   * taken one by one, passing over any for other screens, until the edit screen's request is
   * found.
   */
  private TimeRecorderEditEntryActivity openedEditScreen() {
    AppStart.idle();
    ShadowActivity.IntentForResult started;
    while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (started.intent.getComponent().getClassName().equals(TimeRecorderEditEntryActivity.class.getName())) {
        // The intent is kept so that deliverResult can send the result back under the same
        // request.
        editIntent = started.intent;
        // The edit screen is created from the intent the main screen actually sent, so it sees the
        // same extras.
        return AppStart.open(TimeRecorderEditEntryActivity.class, started.intent).get();
      }
    }
    // Reached when the queue runs empty without an edit screen request.
    throw new AssertionError("the edit screen was not opened");
  }

  /** OK on the edit screen; when it closes, its result goes back to the main screen. */
  private void pressOk(TimeRecorderEditEntryActivity edit) {
    edit.findViewById(R.id.okbutton).performClick();
    AppStart.idle();
    // If a validation error or an offer keeps the screen open, deliverResult does nothing.
    deliverResult(edit);
  }

  private void deliverResult(TimeRecorderEditEntryActivity edit) {
    // Only a finishing screen has a result. A screen that is still showing a dialog must not be
    // reported back.
    if (edit.isFinishing()) {
      shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
      AppStart.idle();
    }
  }

  private static void pickTime(Activity screen, int button, int hour, int minute) {
    // Because storeData turned on the old pickers, the button opens a TimePickerDialog, which the
    // cast relies on.
    screen.findViewById(button).performClick();
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(hour, minute);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  private static void pickDate(Activity screen, Calendar date) {
    screen.findViewById(R.id.datepicker).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // The month is passed through as Calendar gives it, counted from zero, as DatePickerDialog
    // expects.
    picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  /** Picks the offset in the time zone list that is showing. */
  private static void pickTimeZone(int offset) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    android.widget.ListAdapter adapter = dialog.getListView().getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // The list's items are the offsets in milliseconds as Integer values, so the match compares
      // numbers, not labels.
      if (Integer.valueOf(offset).equals(adapter.getItem(i))) {
        shadowOf(dialog).clickOnItem(i);
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no offset " + offset);
  }

  /** Ticks the row of the element in the selection list that is showing. */
  private static void pickInSelectionList(String name) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    android.widget.ListView list = dialog.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      ArrayList<View> found = new ArrayList<>();
      // FIND_VIEWS_WITH_TEXT matches any text that contains the name, ignoring case, so the loop
      // below keeps only an exact match. Otherwise "Lab" could pick a longer name.
      list.getAdapter().getView(i, null, list).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
      for (View view : found) {
        if (((TextView) view).getText().toString().equals(name)) {
          view.performClick();
          AppStart.idle();
          return;
        }
      }
    }
    throw new AssertionError("no element " + name);
  }

  private static void clickPopupItem(String title) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      MenuItem item = popup.getMenu().getItem(i);
      if (item.getTitle().toString().equals(title)) {
        // Calls the popup's listener directly with the item, as a click on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no menu item " + title);
  }

  private static void assertValidationError(int message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog must be showing, so a stale dialog from an earlier step cannot pass. The neutral
    // button closes it so the screen can be used again.
    assertTrue(dialog.isShowing());
    assertEquals(string(R.string.validation_error_title), shadowOf(dialog).getTitle().toString());
    assertEquals(string(message), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
  }

  /** The instant of a wall clock time (given as if in this device's zone) in a zone of the given offset. */
  private static long inZone(long deviceWallClock, int offset) {
    // Example: a device at +1 h, a wall clock of 14:00 (13:00 UTC) and an offset of +2 h give
    // 13:00 − 2 h + 1 h = 12:00 UTC, which is 14:00 at +2 h.
    return deviceWallClock - offset + TimeZone.getDefault().getOffset(deviceWallClock);
  }

  private static List<String> column(Uri uri, String column, String selection) {
    List<String> values = new ArrayList<>();
    // Each row gives the requested column as a string, and a null selection returns every row.
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, new String[] {column}, selection, null, null)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }

  private static void setText(Activity screen, int field, String text) {
    ((TextView) screen.findViewById(field)).setText(text);
  }

  private static String text(Object parent, int id) {
    // Takes either a screen or a view, because dialog rows and hints are plain views.
    View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
    return ((TextView) view).getText().toString();
  }

  /** Taps the item of the list dialog that is showing. */
  private static void clickItem(String item) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // getItems only covers dialogs built from an item list, and the text must match exactly.
    CharSequence[] items = shadowOf(dialog).getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i].toString().equals(item)) {
        shadowOf(dialog).clickOnItem(i);
        AppStart.idle();
        return;
      }
    }
    throw new AssertionError("no item " + item);
  }

  private View recordButton(String task) {
    // Projects come from the app's DataMediator. A project with no record line is skipped.
    for (Project project : DataMediator.INSTANCE.getProjects()) {
      RecordLine line = activity.getRecordLineGroup().lookupRecordLine(project);
      if (line == null) {
        continue;
      }
      List<Task> tasks = line.getTasks();
      for (int i = 0; i < tasks.size(); i++) {
        if (tasks.get(i).getTask().equals(task)) {
          // The record buttons sit in one parent in the order of the line's tasks, so the task's
          // index picks its button's slot. For example, Calls is index 1 in Office.
          View slot = (View) line.getFirstRecordButton().getParent();
          return ((RecordLine.RecordButtonLinearLayout) ((ViewGroup) slot).getChildAt(i)).getRecordButton();
        }
      }
    }
    throw new AssertionError("no record button for " + task);
  }

  private void project(String domain, String name, int sortOrder, int flags, String... tasks) {
    // The project id is stored under its name. Each task's id is stored under the task's name, and
    // its project under "<task> project", which entry() needs.
    String project = insert(TimeRecorderProvider.Project.CONTENT_URI, "domain_id", domain, "name", name, "sort_order", sortOrder,
        "flags", flags);
    ids.put(name, project);
    for (int i = 0; i < tasks.length; i++) {
      ids.put(tasks[i], insert(TimeRecorderProvider.Task.CONTENT_URI, "project_id", project, "name", tasks[i], "sort_order", i));
      ids.put(tasks[i] + " project", project);
    }
  }

  /** The edit screen's details dialog; the details are loaded on a thread of their own behind a progress dialog. */
  private static AlertDialog detailsDialog(TimeRecorderEditEntryActivity edit) {
    edit.findViewById(R.id.button_select_details).performClick();
    // A progress dialog comes first, so the wait ends only when the latest alert dialog has a
    // list, which is the details dialog.
    waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private String entry(String task, long start, long end, String detail) {
    // The stored offset is the device zone's at the entry's start, so these entries read as device
    // local times.
    return insert(TimeRecorderProvider.Entry.CONTENT_URI, "project_id", ids.get(task + " project"), "task_id", ids.get(task), "entry_start", start,
        "entry_end", end, "timezone_offset", TimeZone.getDefault().getOffset(start), "task_detail", detail);
  }

  /** Today's date (plus days) at the given time, local time zone. */
  private static long at(int days, int hour, int minute) {
    // Days are added before the time is set. For example, at(-1, 14, 0) is yesterday at
    // 14:00:00.000 in the default zone.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DATE, days);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  private static void setClock(long millis) {
    SystemClock.setCurrentTimeMillis(millis);
  }

  private static void advanceClock(Duration duration) {
    // Advancing the main looper moves Robolectric's clock and runs everything that falls due in
    // that time, such as the app's timed updates.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  private static String string(int id) {
    return AppStart.context().getString(id);
  }

  private static List<String> sorted(List<String> values) {
    // Returns an unmodifiable list, which is enough for comparisons.
    return values.stream().sorted().toList();
  }

  private List<String> taskNames(String entrySelection) {
    List<String> names = new ArrayList<>();
    try (Cursor cursor = AppStart.context().getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI,
        new String[] {"task_id"}, entrySelection, null, null)) {
      while (cursor.moveToNext()) {
        // Each task_id is mapped back to every name in ids that has the same id, so one row can
        // add more than one name.
        for (Map.Entry<String, String> e : ids.entrySet()) {
          if (e.getValue().equals(cursor.getString(0))) {
            names.add(e.getKey());
          }
        }
      }
    }
    return names;
  }

  private static int entryCount(String selection) {
    // Counts _id values, and a null selection counts every entry.
    return column(TimeRecorderProvider.Entry.CONTENT_URI, "_id", selection).size();
  }

  private static Map<String, String> entryRow(String selection) {
    return row(TimeRecorderProvider.Entry.CONTENT_URI, selection);
  }

  /** The one row that matches, read back from TimeRecorderProvider. */
  private static Map<String, String> row(Uri uri, String selection) {
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, null, selection, null, null)) {
      // Fails with the selection as the message unless exactly one row matches. No match and
      // several matches both fail.
      assertEquals(selection, 1, cursor.getCount());
      cursor.moveToFirst();
      Map<String, String> row = new HashMap<>();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        row.put(cursor.getColumnName(i), cursor.getString(i));
      }
      return row;
    }
  }

  /** Taps the middle of a target that a custom-drawn view placed when it last drew (a Rect or RectF field). */
  private static void tap(View view, String target) {
    // Drawing first makes the view set its target rectangles. The field is read after that, so it
    // holds the current placement.
    drawnTexts(view);
    Object bounds = field(view, target);
    // Some targets are Rect and others RectF. Both are turned into a new RectF.
    tapAt(view, bounds instanceof Rect ? new RectF((Rect) bounds) : new RectF((RectF) bounds));
  }

  private static void tapAt(View view, RectF rect) {
    assertFalse("nothing drawn to tap", rect.isEmpty());
    long down = SystemClock.uptimeMillis();
    // A down and an up at the centre, 50 ms apart, make a tap the view handles like a finger's.
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    AppStart.idle();
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object object, String name) {
    // Walks from the object's class up through its superclasses to find a field declared on any of
    // them.
    for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
      } catch (NoSuchFieldException e) {
        // look further up, or in the enclosing view of an anonymous view
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    // If no class declares the field, the search goes on in the instance of the enclosing class
    // that this$0 refers to. This covers targets kept by an anonymous or inner view.
    try {
      Field outer = object.getClass().getDeclaredField("this$0");
      outer.setAccessible(true);
      return field(outer.get(object), name);
    } catch (ReflectiveOperationException e) {
      // Having neither the field nor this$0 ends the search with an assertion error.
      throw new AssertionError("no field " + name, e);
    }
  }

}
