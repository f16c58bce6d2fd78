/*
 * Launches the app from its launcher on fresh data under Robolectric and checks the outcome both
 * in the views it draws and in the rows TimeRecorderProvider stores. Each test begins with
 * startFresh, which waits until the sample project import behind a progress dialog is done, and
 * closeApp tears the app down after each test. Time moves only through advanceClock, which runs
 * the main looper forward. Expected totals are recomputed from the stored entries with
 * totalMinutes and then formatted by duration, so they can be compared with the drawn labels.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ch.talnofen.tm.androidtimerecorder.AppStart.drawnTexts;
import static ch.talnofen.tm.androidtimerecorder.AppStart.swipe;
import static ch.talnofen.tm.androidtimerecorder.AppStart.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity.ViewType;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the launcher's start on fresh app data: first start, recording, the three pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
// The app's classes are instrumented so that they read Robolectric's clock, which the tests advance.
@Config(instrumentedPackages = "ch.talnofen.tm.androidtimerecorder")
public class StartJobsTest {

  private ActivityController<TimeRecorderActivity> controller;
  private TimeRecorderActivity activity;

  @Before
  public void setAppClockToNow() {
    // Aligns Robolectric's clock with the wall clock, so that the sample entries and the day and
    // month bounds the tests compute from Calendar fall on the same real dates.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
  }

  @After
  public void closeApp() {
    AppStart.closeAll();
  }

  @Test
  public void firstStartShowsRecordPageWithSampleProject() {
    startFresh();

    // The enum ordinal doubles as the pager index, so both checks must agree for the record page
    // to be the one shown.
    assertEquals(ViewType.RECORD, activity.getViewTypeCurrent());
    assertEquals(ViewType.RECORD.ordinal(), activity.getViewPager().getCurrentItem());
    String project = string(R.string.sample_project_title);
    List<String> tasks = List.of(string(R.string.sample_project_task1), string(R.string.sample_project_task2),
        string(R.string.sample_project_task3));
    assertEquals(List.of(project), column(TimeRecorderProvider.Project.CONTENT_URI, "name", null));
    assertEquals(sorted(tasks), sorted(column(TimeRecorderProvider.Task.CONTENT_URI, "name", null)));
    List<String> starts = column(TimeRecorderProvider.Entry.CONTENT_URI, "entry_start", null);
    // The import produced more than ten entries, and none of them starts more than 31 days before
    // the app's clock.
    assertTrue(starts.size() > 10);
    for (String start : starts) {
      assertTrue(Long.parseLong(start) > now() - Duration.ofDays(31).toMillis());
    }
    // the record line of the project with its three tasks
    List<String> shown = drawnTexts(activity.getRecordLineGroup());
    assertTrue(shown.toString(), shown.contains(project));
    assertTrue(shown.toString(), shown.containsAll(tasks));
  }

  @Test
  public void recordButtonStartsAndStopsRecording() {
    startFresh();
    RecordLine line = sampleRecordLine();
    Task task = line.getTasks().get(0);
    View recordButton = line.getFirstRecordButton().getRecordButton();
    long start = now();

    // The first click starts recording the first task; idling lets the insert land before the row
    // is read back.
    recordButton.performClick();
    AppStart.idle();
    Map<String, String> row = entryRow("recording = 1");
    assertEquals(task.getTaskID(), row.get("task_id"));
    assertEquals(task.getProject().getProjectID(), row.get("project_id"));
    assertEquals(start, Long.parseLong(row.get("entry_start")));
    // the running time counts up on the record page
    advanceClock(Duration.ofMinutes(3));
    // waitUntil polls until the record line redraws with the elapsed three minutes.
    waitUntil(() -> drawnTexts(activity.getRecordLineGroup()).contains("3m"));

    recordButton.performClick();
    waitUntil(() -> string(R.string.entry_recorded).equals(ShadowToast.getTextOfLatestToast()));
    // stored in whole minutes
    row = entryRow("_id = '" + row.get("_id") + "'");
    assertEquals("0", row.get("recording"));
    // Truncates to the whole minute: a start 125 000 ms into some minute boundary grid, e.g. 1 000
    // 125 000, is stored as 1 000 080 000.
    assertEquals(start / 60000 * 60000, Long.parseLong(row.get("entry_start")));
    // The end is the start plus 180 000 ms, truncated the same way, so a start at 1 000 125 000
    // gives 1 000 305 000 → 1 000 260 000.
    assertEquals((start + Duration.ofMinutes(3).toMillis()) / 60000 * 60000, Long.parseLong(row.get("entry_end")));
    assertFalse(EntryTimeline.isTaskRecording(task));
  }

  @Test
  public void recordingShorterThanMinimumIsDiscarded() {
    startFresh();
    View recordButton = sampleRecordLine().getFirstRecordButton().getRecordButton();
    int entries = column(TimeRecorderProvider.Entry.CONTENT_URI, "_id", null).size();

    recordButton.performClick();
    AppStart.idle();
    // 59 s stays under the one-minute minimum, so the stop must leave the entry count unchanged
    // and show the rejection toast.
    advanceClock(Duration.ofSeconds(59));
    recordButton.performClick();
    AppStart.idle();

    assertEquals(entries, column(TimeRecorderProvider.Entry.CONTENT_URI, "_id", null).size());
    assertEquals("Entry not recorded: it was shorter than 1m.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void swipesBetweenTimelineRecordAndReportPages() {
    startFresh();

    // -1 moves one page back from record to timeline; the later +1 swipes go to record and then
    // report.
    swipe(activity, -1);
    assertEquals(ViewType.TIMELINE, activity.getViewTypeCurrent());
    assertEquals(ViewType.TIMELINE.ordinal(), activity.getViewPager().getCurrentItem());
    Calendar day = dayStart(now());
    long dayStart = day.getTimeInMillis();
    day.add(Calendar.DATE, 1);
    // the timeline sums up the day when it has come to rest, counted by its own clock thread (ticks of 20 ms)
    String dayLabel = "Day " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ": ";
    waitUntil(() -> drawnTexts(activity.getOverallEntryTimeline()).contains(dayLabel));
    List<String> timeline = drawnTexts(activity.getOverallEntryTimeline());
    int index = timeline.indexOf(dayLabel);
    assertTrue(timeline.toString(), index >= 0);
    // The day's bounds are local midnight to the next midnight.
    assertEquals(duration(totalMinutes(dayStart, day.getTimeInMillis(), null)), timeline.get(index + 1));

    swipe(activity, 1);
    assertEquals(ViewType.RECORD, activity.getViewTypeCurrent());
    swipe(activity, 1);
    assertEquals(ViewType.REPORT, activity.getViewTypeCurrent());
    assertEquals(ViewType.REPORT.ordinal(), activity.getViewPager().getCurrentItem());
    // the report of this month: its total, and the total of each task
    Calendar month = dayStart(now());
    // Month bounds run from the first of this month at midnight to the first of the next month.
    month.set(Calendar.DAY_OF_MONTH, 1);
    long monthStart = month.getTimeInMillis();
    month.add(Calendar.MONTH, 1);
    List<String> report = drawnTexts(activity.getSummaryReportView());
    assertTrue(report.toString(), report.contains(duration(totalMinutes(monthStart, month.getTimeInMillis(), null))));
    for (Task task : sampleRecordLine().getTasks()) {
      // Each task appears in the report as "project - task", followed directly by its own monthly
      // total.
      int at = report.indexOf(string(R.string.sample_project_title) + " - " + task.getTask());
      assertTrue(report.toString(), at >= 0);
      assertEquals(duration(totalMinutes(monthStart, month.getTimeInMillis(), task)), report.get(at + 1));
    }
  }

  private void startFresh() {
    controller = AppStart.launch();
    activity = controller.get();
    // the sample project is imported on a thread of its own behind a progress dialog
    waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
  }

  private RecordLine sampleRecordLine() {
    for (Project project : DataMediator.INSTANCE.getProjects()) {
      if (project.getName().equals(string(R.string.sample_project_title))) {
        return activity.getRecordLineGroup().lookupRecordLine(project);
      }
    }
    // Fails the test when no project carries the localized sample title.
    throw new AssertionError("no sample project");
  }

  private static void advanceClock(Duration duration) {
    // Advances Robolectric's clock and runs everything the main looper had scheduled up to then,
    // so timers that depend on the clock fire.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** The app's clock (Robolectric's). */
  private static long now() {
    return SystemClock.uptimeMillis();
  }

  private static Calendar dayStart(long millis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar;
  }

  /** Minutes of the stored entries (of the task, or all) that start in [from, to). */
  private static int totalMinutes(long from, long to, Task task) {
    int minutes = 0;
    // Only the start is filtered, so an entry that begins before to but ends after it still counts
    // in full.
    String selection = "entry_start >= " + from + " AND entry_start < " + to
        + (task == null ? "" : " AND task_id = '" + task.getTaskID() + "'");
    try (Cursor cursor = AppStart.context().getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI,
        new String[] {"entry_start", "entry_end"}, selection, null, null)) {
      while (cursor.moveToNext()) {
        // Integer division truncates each entry on its own: entries of 90 000 ms and 150 000 ms
        // add 1 + 2 = 3 minutes, not 4.
        minutes += (int) ((cursor.getLong(1) - cursor.getLong(0)) / 60000);
      }
    }
    return minutes;
  }

  private static String duration(int minutes) {
    // Under an hour only minutes are shown, e.g. 45 → "45m"; above it minutes are zero-padded,
    // e.g. 125 → "2h 05m".
    return minutes < 60 ? minutes + "m" : String.format("%dh %02dm", minutes / 60, minutes % 60);
  }

  private static String string(int id) {
    return AppStart.context().getString(id);
  }

  private static List<String> sorted(List<String> values) {
    return values.stream().sorted().toList();
  }

  /**
   * Returns one column as strings in cursor order; a null selection reads every row.
   */
  private static List<String> column(Uri uri, String column, String selection) {
    List<String> values = new ArrayList<>();
    try (Cursor cursor = AppStart.context().getContentResolver().query(uri, new String[] {column}, selection, null, null)) {
      while (cursor.moveToNext()) {
        values.add(cursor.getString(0));
      }
    }
    return values;
  }

  /** The one entry row that matches, read back from TimeRecorderProvider. */
  private static Map<String, String> entryRow(String selection) {
    try (Cursor cursor = AppStart.context().getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null,
        selection, null, null)) {
      // The selection serves as the failure message, and any count other than one fails the test
      // before a row is built.
      assertEquals(selection, 1, cursor.getCount());
      cursor.moveToFirst();
      Map<String, String> row = new HashMap<>();
      for (int i = 0; i < cursor.getColumnCount(); i++) {
        // Every column, including _id and the time stamps, is kept as a string, so callers parse
        // numbers themselves.
        row.put(cursor.getColumnName(i), cursor.getString(i));
      }
      return row;
    }
  }

}
