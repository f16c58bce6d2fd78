/*
 * Drives the app end to end under Robolectric, through the report page, the CSV export, the CSV
 * import and the bulk delete. Each test seeds rows through the content provider with random UUID
 * ids, then launches TimeRecorderActivity through AppStart. From there it works the screens with
 * touch events, clicks and shadowed dialogs. The chart is read by capturing the texts it draws
 * onto a canvas. Exports are checked through the chooser intent the activity starts and the file
 * behind its content URI. Imports receive a view intent for a temporary CSV file; the test waits
 * for the import thread, then reads the result dialog and the stored rows. The @Before and @After
 * hooks reset FileProvider's cache and close the activity, so each test starts clean.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The REPORT page, the CSV export, the CSV import and the bulk delete, each driven from the launcher
 * activity the way a user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExportImportTest {

  /**
   * FileProvider keeps the folders of the first app data it saw, in a static cache; every
   * Robolectric test has app data of its own, so the cache is emptied before each test.
   */
  @Before
  public void forgetFileProviderFolders() throws Exception {
    // sCache is private, so it is reached by reflection and made accessible.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    // get(null) reads the static field, as no instance is needed; the map is locked while it is
    // emptied.
    synchronized (cache.get(null)) {
      ((Map<?, ?>) cache.get(null)).clear();
    }
  }

  /**
   * The activity of the last launch, kept so that later intents can reach it through newIntent.
   */
  private ActivityController<TimeRecorderActivity> controller;

  /** Starts the app with the intent, as AppStart does; the activity is closed after the test. */
  private ActivityController<TimeRecorderActivity> launch(Intent intent) {
    controller = AppStart.launch(intent);
    return controller;
  }

  /**
   * Closes the activity as Android does when the user leaves it, which also stops the timeline's
   * clock thread; left running, it would go on ticking into the tests that follow.
   */
  @After
  public void closeActivity() {
    AppStart.closeAll();
  }

  // ---------------------------------------------------------------------------------------- report

  @Test
  public void reportShowsTheBarsAndTotalOfTheRangeAndSharesTheTotal() {
    String domain = domain();
    String alpha = project(domain, "Alpha", 0, null);
    String design = task(alpha, "Design", null);
    String build = task(alpha, "Build", null);
    String beta = project(domain, "Beta", 0, null);
    entry(design, alpha, at(0, 8, 0), at(0, 9, 30), "spec");
    entry(build, alpha, at(0, 10, 0), at(0, 11, 0), "");
    entry(task(beta, "Ops", null), beta, at(0, 13, 0), at(0, 13, 30), "");
    entry(design, alpha, at(40, 8, 0), at(40, 12, 0), "old");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();

    SummaryReportView report = swipeToReport(activity);
    report.findViewById(R.id.preset_date_button).performClick();
    // The first preset is today's range, shown in the total label as "[Today]".
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // today

    View chart = report.findViewById(R.id.chart);
    assertEquals(Arrays.asList("Alpha - Design", "1h 30m", "Alpha - Build", "1h 00m", "Beta - Ops", "30m"), drawnTexts(chart));
    assertEquals(Arrays.asList("3h 00m", "Total", "[Today]"), totalLabel(report));

    assertTrue(chart.performLongClick());
    // A long click turns the durations into shares of the 3h total: 1.5 / 3 = 50.0%, 1 / 3 =
    // 33.3%, 0.5 / 3 = 16.7%.
    assertEquals(Arrays.asList("Alpha - Design", "50.0%", "Alpha - Build", "33.3%", "Beta - Ops", "16.7%"), drawnTexts(chart));

    // The export button reacts to touch events, not to clicks, hence touch() rather than
    // performClick.
    touch(report.findViewById(R.id.exportSummaryReportImageButton));
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // total report
    // The first item of the export dialog shares the total report as plain text through a chooser.
    String text = sentIntent(activity).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains("Alpha - Design: 1h 30m\nAlpha - Build: 1h 00m\nBeta - Ops: 30m\n"));
    assertTrue(text, text.contains("Total: 3h 00m"));
  }

  @Test
  public void reportCustomMonthStartsOnTheFirstDayOfMonthAndStepsByMonths() {
    // Custom months run from the 15th to the 14th of the next month.
    PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit().putString("first_day_of_month", "15").commit();
    Calendar start = Calendar.getInstance();
    // Before the 15th, the current custom month began in the previous month. For example, on the
    // 10th, start is the 15th of the month before.
    if (start.get(Calendar.DAY_OF_MONTH) < 15) {
      start.add(Calendar.MONTH, -1);
    }
    start.set(Calendar.DAY_OF_MONTH, 15);
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    Calendar end = (Calendar) start.clone();
    // The end is one month after start, less one day, which is the 14th.
    end.add(Calendar.MONTH, 1);
    end.add(Calendar.DAY_OF_MONTH, -1);
    // The 14th before start, the last day of the previous custom month, where the Build entry is
    // placed.
    Calendar dayBefore = (Calendar) start.clone();
    dayBefore.add(Calendar.DAY_OF_MONTH, -1);
    String alpha = project(domain(), "Alpha", 0, null);
    entry(task(alpha, "Design", null), alpha, at(0, 8, 0), at(0, 9, 0), "");
    entry(task(alpha, "Build", null), alpha, dayBefore.getTimeInMillis() + 8 * 3600000L, dayBefore.getTimeInMillis() + 10 * 3600000L, "");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();
    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);

    SummaryReportView report = swipeToReport(activity);
    report.findViewById(R.id.preset_date_button).performClick();
    AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
    // The eighth preset, index 7, is the custom month; its label names both edge days.
    assertEquals("This month (day 15 to day 14)", presets.getListView().getAdapter().getItem(7).toString());
    shadowOf(presets).clickOnItem(7);
    assertEquals(dateFormat.format(start.getTime()), ((TextView) report.findViewById(R.id.start_date_button)).getText().toString());
    assertEquals(dateFormat.format(end.getTime()), ((TextView) report.findViewById(R.id.end_date_button)).getText().toString());
    assertEquals(Arrays.asList("Alpha - Design", "1h 00m"), drawnTexts(report.findViewById(R.id.chart)));

    // One step back gives the previous custom month, from the 15th a month earlier to dayBefore,
    // which holds only the 2h Build entry.
    report.findViewById(R.id.previous_date_range_button).performClick();
    start.add(Calendar.MONTH, -1);
    assertEquals(dateFormat.format(start.getTime()), ((TextView) report.findViewById(R.id.start_date_button)).getText().toString());
    assertEquals(dateFormat.format(dayBefore.getTime()), ((TextView) report.findViewById(R.id.end_date_button)).getText().toString());
    assertEquals(Arrays.asList("Alpha - Build", "2h 00m"), drawnTexts(report.findViewById(R.id.chart)));

    report.findViewById(R.id.next_date_range_button).performClick();
    assertEquals(Arrays.asList("Alpha - Design", "1h 00m"), drawnTexts(report.findViewById(R.id.chart)));

    // Moving the start back to dayBefore spans both months, so both bars are drawn.
    pickDate(activity, report.findViewById(R.id.start_date_button), dayBefore.getTimeInMillis());
    assertEquals(Arrays.asList("Alpha - Build", "2h 00m", "Alpha - Design", "1h 00m"), drawnTexts(report.findViewById(R.id.chart)));
  }

  /**
   * Checks the report's level cycling, its search, and the project mode spinner, each of which
   * changes which bars are drawn.
   */
  @Test
  public void reportLevelModeAndSelectionChooseTheBars() {
    String domain = domain();
    String alpha = project(domain, "Alpha", 0, null);
    // State 1 marks this project; its task is left out of the default bars below.
    String hidden = project(domain, "Hidden", 1, null);
    entry(task(alpha, "Design", null), alpha, at(0, 8, 0), at(0, 9, 0), "");
    entry(task(alpha, "Build", null), alpha, at(0, 9, 0), at(0, 9, 30), "");
    entry(task(hidden, "Ops", null), hidden, at(0, 10, 0), at(0, 10, 15), "");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();
    SummaryReportView report = swipeToReport(activity);
    View chart = report.findViewById(R.id.chart);
    assertEquals(Arrays.asList("Alpha - Design", "1h 00m", "Alpha - Build", "30m"), drawnTexts(chart));

    // Each tap moves up one level: tasks, then projects ("Alpha"), then domains ("Standard"). The
    // third tap returns to tasks.
    touch(report.findViewById(R.id.detailed_button));
    assertEquals(Arrays.asList("Alpha", "1h 30m"), drawnTexts(chart));
    touch(report.findViewById(R.id.detailed_button));
    assertEquals(Arrays.asList("Standard", "1h 30m"), drawnTexts(chart));
    touch(report.findViewById(R.id.detailed_button));

    report.findViewById(R.id.image_view_search).performClick();
    ((TextView) report.findViewById(R.id.editTextSearch)).setText("o"); // task names with an "o", hidden ones too
    // Only "Ops" holds the letter, and only as a capital, so the search ignores case. It also
    // reaches the project in state 1.
    assertEquals(Arrays.asList("Hidden - Ops", "15m"), drawnTexts(chart));
    report.findViewById(R.id.imageViewClearSearch).performClick();
    assertEquals(Arrays.asList("Alpha - Design", "1h 00m", "Alpha - Build", "30m"), drawnTexts(chart));

    Spinner mode = report.findViewById(R.id.summary_report_mode_spinner);
    mode.setSelection(2); // all projects, hidden ones too
    // Lets the spinner's selection listener run before the chart is read.
    AppStart.idle();
    assertEquals(Arrays.asList("Alpha - Design", "1h 00m", "Alpha - Build", "30m", "Hidden - Ops", "15m"), drawnTexts(chart));

    // In this mode, nothing is drawn until projects are picked through the button that appears.
    mode.setSelection(1); // selected projects: none yet
    AppStart.idle();
    assertEquals(View.VISIBLE, report.findViewById(R.id.select_projects_button).getVisibility());
    assertEquals(Arrays.asList("No data found for this time range."), drawnTexts(chart));
    touch(report.findViewById(R.id.select_projects_button));
    select("Hidden");
    assertEquals(Arrays.asList("Hidden - Ops", "15m"), drawnTexts(chart));
  }

  @Test
  public void reportTotalIsRoundedPerDayWhenSet() {
    // Durations are shown in tenths of hours, and the total is rounded per day.
    PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit()
        .putString("duration_format", "TENTH_OF_HOURS").putBoolean("round_report_total_on_daybasis", true).commit();
    String alpha = project(domain(), "Alpha", 0, null);
    String design = task(alpha, "Design", null);
    // today three times 20 minutes (1.0 h), yesterday and the day before 20 minutes each (0.3 h)
    entry(design, alpha, at(0, 8, 0), at(0, 8, 20), "");
    entry(design, alpha, at(0, 9, 0), at(0, 9, 20), "");
    entry(design, alpha, at(0, 10, 0), at(0, 10, 20), "");
    entry(design, alpha, at(1, 8, 0), at(1, 8, 20), "");
    entry(design, alpha, at(2, 8, 0), at(2, 8, 20), "");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();
    SummaryReportView report = swipeToReport(activity);
    report.findViewById(R.id.preset_date_button).performClick();
    // Entries at most two days old always fall in this week or the last, whatever the weekday the
    // test runs on. Each 20-minute day comes to 0.33h, which rounds to 0.3h.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // this and last week

    // 1.0 h + 0.3 h + 0.3 h; unrounded it would be 1.7 h, rounded per entry 1.5 h
    assertEquals(Arrays.asList("Alpha - Design", "1.6h"), drawnTexts(report.findViewById(R.id.chart)));
    assertTrue(totalLabel(report).contains("1.6h"));
  }

  // ---------------------------------------------------------------------------------------- export

  @Test
  public void exportFromTheMenuSharesACsvFileOfTheEntriesInTheRange() throws Exception {
    // Checks that the export dialog counts only selected entries within the chosen range, and that
    // the shared file holds exactly those entries as CSV.
    String domain = domain();
    String alpha = project(domain, "Alpha", 0, null);
    String beta = project(domain, "Beta", 0, null);
    String design = task(alpha, "Design", null);
    entry(design, alpha, at(0, 8, 0), at(0, 9, 30), "spec");
    entry(task(beta, "Ops", null), beta, at(0, 13, 0), at(0, 13, 30), "");
    entry(design, alpha, at(1, 23, 0), at(0, 1, 0), "over midnight");
    entry(design, alpha, at(40, 8, 0), at(40, 9, 0), "old");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();

    menuItem(activity, 12); // manage data > export
    Dialog dialog = ShadowDialog.getLatestDialog();
    // With no project chosen yet, nothing counts, and the export button stays disabled.
    assertTotal(dialog, R.id.export_button, "Entries to export: 0", false); // nothing selected yet
    dialog.findViewById(R.id.select_projects_button).performClick();
    selectAll();
    assertTotal(dialog, R.id.export_button, "Entries to export: 2", true); // today
    dialog.findViewById(R.id.preset_date_button).performClick();
    // The second preset is yesterday. No entry is counted for it, not even the one running from
    // yesterday 23:00 to today 01:00.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertTotal(dialog, R.id.export_button, "[Yesterday]   Entries to export: 0", false);
    dialog.findViewById(R.id.preset_date_button).performClick();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertTotal(dialog, R.id.export_button, "[Today]   Entries to export: 2", true);
    dialog.findViewById(R.id.export_button).performClick();

    Intent send = sentIntent(activity);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/csv", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The file name carries the start and end dates of the range in yyyyMMdd form; both are today
    // here.
    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
    assertEquals("content://ch.talnofen.pbtm.androidtimerecorder.fileprovider/exports/export_" + day + "_" + day + ".csv", uri.toString());
    // The shared URI points at a real file under the app's files directory, in exports.
    assertTrue(new File(activity.getFilesDir(), "exports/export_" + day + "_" + day + ".csv").isFile());
    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " ";
    String zone = DateUtil.getTimeZoneText(DateUtil.getTimeZoneOffset(at(0, 8, 0)));
    // Lines end in CRLF. The 90-minute entry gives the Duration 1:30 and the Decimal Duration 90 /
    // 60 = 1.5.
    assertEquals("Domain,Project,Task,Details,Start,End,TimeZone,Duration,Decimal Duration\r\n"
        + "Standard,Alpha,Design,spec," + date + "08:00," + date + "09:30," + zone + ",1:30,1.5\r\n"
        + "Standard,Beta,Ops,," + date + "13:00," + date + "13:30," + zone + ",0:30,0.5\r\n",
        new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8));
  }

  @Test
  public void exportColumnsDelimiterTimeFormatAndEncodingFollowThePreferences() throws Exception {
    // Splits dates from times, uses a 12-hour clock and a ";" delimiter, adds the project and task
    // extras, and writes ISO-8859-1.
    PreferenceManager.getDefaultSharedPreferences(AppStart.context()).edit()
        .putBoolean("cvs_unravel_date_and_time", true).putBoolean("csv_time_24h_format", false)
        .putString("csv_column_delimiter", ";").putBoolean("cvs_include_project_extra_1", true)
        .putBoolean("cvs_include_task_extra_2", true).putString("csv_encoding", "ISO-8859-1").commit();
    String alpha = project(domain(), "Alpha", 0, "PX1");
    // "Büro" is one byte per character in ISO-8859-1, so comparing raw bytes shows the encoding
    // was applied.
    entry(task(alpha, "Design", "TX2"), alpha, at(3, 13, 0), at(3, 14, 30), "B\u00fcro");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();

    touch(swipeToReport(activity).findViewById(R.id.exportSummaryReportImageButton));
    // The second item of the report's export dialog opens the time entry export, the same dialog
    // the menu opens.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // time entries
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.select_projects_button).performClick();
    selectAll();
    dialog.findViewById(R.id.checkbox_export_everything).performClick();
    assertTotal(dialog, R.id.export_button, "Entries to export: 1", true);
    dialog.findViewById(R.id.export_button).performClick();

    Uri uri = sentIntent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
    // With everything exported, the name holds "all" instead of dates, next to the project name
    // and the encoding.
    assertEquals("export_Alpha_all_ISO-8859-1.csv", uri.getLastPathSegment());
    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(at(3, 13, 0)));
    String zone = DateUtil.getTimeZoneText(DateUtil.getTimeZoneOffset(at(3, 13, 0)));
    // 13:00 and 14:30 appear as 01:00 PM and 02:30 PM, and the two extras close each row.
    byte[] expected = ("Domain;Project;Task;Details;Start-Date;Start-Time;End-Date;End-Time;TimeZone;Duration;Decimal Duration;Project-Extra-1;Task-Extra-2\r\n"
        + "Standard;Alpha;Design;B\u00fcro;" + date + ";01:00 PM;" + date + ";02:30 PM;" + zone + ";1:30;1.5;PX1;TX2\r\n").getBytes(StandardCharsets.ISO_8859_1);
    assertArrayEquals(expected, activity.getContentResolver().openInputStream(uri).readAllBytes());
  }

  // ---------------------------------------------------------------------------------------- import

  @Test
  public void csvFileOpenedWithTheAppIsImported() throws Exception {
    // No header, so each row is read as project, task, details, start and end.
    Intent view = csvIntent("Alpha,Design,spec,2026-03-02 08:00,2026-03-02 09:30\n"
        + "Alpha,Build,,2026-03-02 10:00,2026-03-02 11:00\n"
        + "Beta,Ops,x,2026-03-03 13:00,2026-03-03 13:15\n");
    TimeRecorderActivity activity = launch(view).get();
    awaitImport();

    AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Import finished", shadowOf(result).getTitle().toString());
    assertEquals("Entries imported: 3\nLines skipped: 0\nDuplicates: 0", shadowOf(result).getMessage().toString());
    // column() sorts by rowid, so the names appear in the order the import created them.
    assertEquals("[Alpha, Beta]", column(TimeRecorderProvider.Project.CONTENT_URI, "name").toString());
    assertEquals("[Design, Build, Ops]", column(TimeRecorderProvider.Task.CONTENT_URI, "name").toString());
    assertEquals("[spec, , x]", column(TimeRecorderProvider.Entry.CONTENT_URI, "task_detail").toString());
    assertEquals(3, activity.getOverallEntryTimeline().getEntries(0).size());
  }

  @Test
  public void importSkipsBadRowsAndDuplicatesOfStoredEntries() throws Exception {
    String alpha = project(domain(), "Alpha", 0, null);
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    // Stored with the same task, detail and times as the first CSV row below.
    entry(task(alpha, "Design", null), alpha, format.parse("2026-03-02 08:00").getTime(), format.parse("2026-03-02 09:30").getTime(), "spec");
    launch(AppStart.launchIntent());

    // The CSV reaches the running activity as a new intent, not through a second launch.
    controller.newIntent(csvIntent("Alpha,Design,spec,2026-03-02 08:00,2026-03-02 09:30\n" // duplicate
        + "Alpha,Design,other,2026-03-02 08:00,2026-03-02 09:30\n" // other detail
        + "Alpha,Review,spec,2026-03-02 08:00,2026-03-02 09:30\n" // other (new) task
        + "\n" // blank
        + "Alpha,Design,spec\n" // too short
        + "Alpha,Design,spec,2.3.2026 8:00,2.3.2026 9:30\n")); // bad date
    awaitImport();

    // Imported: the other detail and the new task, 2. Skipped: the blank, short and bad-date rows,
    // 3. Duplicates: the first row, 1.
    assertEquals("Entries imported: 2\nLines skipped: 3\nDuplicates: 1",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("[spec, other, spec]", column(TimeRecorderProvider.Entry.CONTENT_URI, "task_detail").toString());
    assertEquals("[Design, Review]", column(TimeRecorderProvider.Task.CONTENT_URI, "name").toString());
  }

  @Test
  public void importReadsTheTimesInTheNegativeHalfHourTimeZoneOfTheRow() throws Exception {
    // With a header row, the columns are found by name, and TimeZone gives each row's own offset.
    launch(csvIntent("Domain,Project,Task,Details,Start,End,TimeZone\n"
        + "Standard,Alpha,Design,spec,2026-03-02 08:00,2026-03-02 09:30,UTC-3:30\n"));
    awaitImport();

    assertEquals("Entries imported: 1\nLines skipped: 0\nDuplicates: 0",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Parsing in UTC keeps the expected instant independent of the JVM's zone. The stored offset
    // is -3.5 * 3600000 = -12600000 ms.
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    // 08:00 at UTC-3:30 is 11:30 UTC
    assertEquals(Arrays.asList("-12600000 " + utc.parse("2026-03-02 11:30").getTime()),
        column(TimeRecorderProvider.Entry.CONTENT_URI, "timezone_offset", "entry_start"));
  }

  @Test
  public void exportedFilesOpenedWithTheAppAreReadByTheirHeader() throws Exception {
    String alpha = project(domain(), "Alpha", 0, null);
    entry(task(alpha, "Design", null), alpha, at(0, 8, 0), at(0, 9, 30), "spec");
    entry(task(alpha, "Build", null), alpha, at(1, 8, 0), at(1, 9, 30), "");
    launch(AppStart.launchIntent());
    TimeRecorderActivity activity = controller.get();

    for (boolean unravel : new boolean[] {false, true}) {
      PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("cvs_unravel_date_and_time", unravel).commit();
      menuItem(activity, 12); // manage data > export
      Dialog dialog = ShadowDialog.getLatestDialog();
      dialog.findViewById(R.id.select_projects_button).performClick();
      selectAll();
      if (!unravel) {
        dialog.findViewById(R.id.checkbox_export_everything).performClick(); // the next dialog opens with it
      }
      dialog.findViewById(R.id.export_button).performClick();
      Uri uri = sentIntent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
      // The exported text is copied into a new temporary file and delivered as a view intent.
      controller.newIntent(csvIntent(new String(activity.getContentResolver().openInputStream(uri).readAllBytes(), StandardCharsets.UTF_8)));
      awaitImport();

      // Both entries are already stored, so each layout yields two duplicates and imports nothing.
      assertEquals("Entries imported: 0\nLines skipped: 0\nDuplicates: 2",
          shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
  }

  // ---------------------------------------------------------------------------------------- delete

  @Test
  public void bulkDeleteRemovesTheSelectedEntriesOfTheRangeAndLogsThem() {
    // Checks that the bulk delete removes only the selected project's entries within the range,
    // and leaves a tombstone for each removed entry.
    String domain = domain();
    String alpha = project(domain, "Alpha", 0, null);
    String beta = project(domain, "Beta", 0, null);
    String design = task(alpha, "Design", null);
    String today = entry(design, alpha, at(0, 8, 0), at(0, 9, 0), "");
    String nineDaysAgo = entry(design, alpha, at(9, 8, 0), at(9, 9, 0), "");
    String twentyDaysAgo = entry(design, alpha, at(20, 8, 0), at(20, 9, 0), "");
    String otherProject = entry(task(beta, "Ops", null), beta, at(0, 10, 0), at(0, 11, 0), "");
    TimeRecorderActivity activity = launch(AppStart.launchIntent()).get();

    menuItem(activity, 13); // manage data > delete entries
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.select_projects_button).performClick();
    select("Alpha");
    // The range starts as today, so only today's Alpha entry counts; the Beta entry is outside the
    // selection.
    assertTotal(dialog, R.id.delete_button, "Entries to delete: 1", true); // today
    // Starting at midnight nine days back takes in the nine-day-old entry but not the
    // twenty-day-old one.
    pickDate(activity, dialog.findViewById(R.id.start_date_button), at(9, 0, 0));
    assertTotal(dialog, R.id.delete_button, "Entries to delete: 2", true);
    dialog.findViewById(R.id.delete_button).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Do you really want to delete the selected entries?", shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();

    // Only the entry outside the range and the one of the unselected project remain.
    assertEquals(Arrays.asList(twentyDaysAgo, otherProject), column(TimeRecorderProvider.Entry.CONTENT_URI, "_id"));
    // Compared as sets, so the order of the two tombstones does not matter. Each holds the entry
    // id, its task as parent, and type 3.
    assertEquals(new HashSet<>(Arrays.asList(today + " " + design + " 3", nineDaysAgo + " " + design + " 3")),
        new HashSet<>(column(TimeRecorderProvider.DeletedObject.CONTENT_URI, "_id", "parent_id", "type")));
    assertEquals(2, activity.getOverallEntryTimeline().getEntries(0).size());
    assertFalse(dialog.isShowing());
  }

  // --------------------------------------------------------------------------------------- helpers

  private static String insert(Uri uri, Object... columnsAndValues) {
    // Stores a row with a random UUID _id and the current time as last_change, then returns that
    // id. The arguments alternate column name and value, and every value is stored as its
    // String.valueOf text, numbers included.
    ContentValues values = new ContentValues();
    String id = UUID.randomUUID().toString();
    values.put("_id", id);
    values.put("last_change", DateUtil.getDatabaseFormatDateString(new Date()));
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
    }
    AppStart.context().getContentResolver().insert(uri, values);
    return id;
  }

  private static String domain() {
    return insert(TimeRecorderProvider.Domain.CONTENT_URI, "name", "Standard", "pwd_check", "");
  }

  private static String project(String domain, String name, int state, String extra1) {
    // extra_1 is set by a separate update after the insert, only when one is given; task() does
    // the same for extra_2.
    String id = insert(TimeRecorderProvider.Project.CONTENT_URI, "domain_id", domain, "name", name, "state", state);
    if (extra1 != null) {
      ContentValues values = new ContentValues();
      values.put("extra_1", extra1);
      AppStart.context().getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, values, "_id=?", new String[] {id});
    }
    return id;
  }

  private static String task(String project, String name, String extra2) {
    String id = insert(TimeRecorderProvider.Task.CONTENT_URI, "project_id", project, "name", name);
    if (extra2 != null) {
      ContentValues values = new ContentValues();
      values.put("extra_2", extra2);
      AppStart.context().getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?", new String[] {id});
    }
    return id;
  }

  private static String entry(String task, String project, long start, long end, String detail) {
    // The time zone offset is taken from DateUtil at the start instant, as for entries the app
    // records itself.
    return insert(TimeRecorderProvider.Entry.CONTENT_URI, "project_id", project, "task_id", task, "entry_start", start,
        "entry_end", end, "timezone_offset", DateUtil.getTimeZoneOffset(start), "task_detail", detail);
  }

  /** Local time on the day daysAgo days before today. */
  private static long at(int daysAgo, int hour, int minute) {
    // The days are subtracted before the time is set; add on DAY_OF_MONTH carries across month and
    // year ends.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  /** The values of the columns (joined by a space) of every row, in insertion order. */
  private static List<String> column(Uri uri, String... columns) {
    List<String> values = new ArrayList<>();
    // A null projection reads every column. Sorting by rowid gives insertion order, as the comment
    // above promises.
    Cursor cursor = AppStart.context().getContentResolver().query(uri, null, null, null, "rowid");
    while (cursor.moveToNext()) {
      StringBuilder value = new StringBuilder();
      for (String column : columns) {
        value.append(value.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex(column)));
      }
      values.add(value.toString());
    }
    cursor.close();
    return values;
  }

  /** A finger swipe from right to left over the pages, from the record page to the report. */
  private static SummaryReportView swipeToReport(TimeRecorderActivity activity) {
    // The finger moves from x 600 to x 100 within 60 ms. The pager takes this as a leftward swipe
    // and turns one page, which must land on REPORT.
    View pager = activity.findViewById(R.id.viewPager);
    long now = SystemClock.uptimeMillis();
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 100, 300, 0));
    AppStart.idle();
    assertEquals(TimeRecorderActivity.ViewType.REPORT, activity.getViewTypeCurrent());
    return activity.getSummaryReportView();
  }

  /** A tap on a view that acts on touch (not click) events. */
  private static void touch(View view) {
    long now = SystemClock.uptimeMillis();
    // The tap lands at (1, 1), just inside the view's top-left corner.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    AppStart.idle();
  }

  /** The texts a view draws, empty ones left out. */
  private static List<String> drawnTexts(View view) {
    final List<String> texts = new ArrayList<>();
    // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a 1x1
    // bitmap. The Canvas subclass records text instead of drawing it.
    view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
      }

      @Override
      public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        texts.add(text.subSequence(start, end).toString());
      }
    });
    // Removes every empty string, not only the first.
    texts.removeAll(Collections.singleton(""));
    return texts;
  }

  /** The texts of the report's total line: the total, its label and the range. */
  private static List<String> totalLabel(SummaryReportView report) {
    // The total line is drawn by the first child of its container.
    return drawnTexts(((ViewGroup) report.findViewById(R.id.view_total_label_container)).getChildAt(0));
  }

  /** Taps the record page's menu button and the item with this id (also in the submenu). */
  private static void menuItem(TimeRecorderActivity activity, int id) {
    activity.getRecordLineGroup().findViewById(R.id.imageButtonEntryBarMenu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    AppStart.idle();
  }

  /** In the open element selection: checks all and continues. */
  private static void selectAll() {
    // Lets the selection dialog show before it is looked up.
    AppStart.idle();
    AlertDialog selection = ShadowAlertDialog.getLatestAlertDialog();
    selection.findViewById(R.id.checkbox_select_all).performClick();
    selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  /** In the open element selection: checks the element with this name and continues. */
  private static void select(String name) {
    AppStart.idle();
    AlertDialog selection = ShadowAlertDialog.getLatestAlertDialog();
    ListView list = selection.getListView();
    // Only the rows the ListView has laid out as children are searched.
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = list.getChildAt(i).findViewById(R.id.text1);
      if (name.contentEquals(text.getText())) {
        list.getChildAt(i).findViewById(R.id.checkbox_select_item).performClick();
      }
    }
    selection.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  /** Taps the date button, then the day in the picker and OK. */
  private static void pickDate(TimeRecorderActivity activity, View dateButton, long day) {
    dateButton.performClick();
    AppStart.idle();
    // The date picker is a fragment found by its tag.
    DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(day);
    // The month is passed as Calendar's zero-based value, straight from calendar.get.
    picker.onDayOfMonthSelected(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
    AppStart.idle();
  }

  private static void assertTotal(Dialog dialog, int button, String total, boolean enabled) {
    assertEquals(total, ((TextView) dialog.findViewById(R.id.total_label)).getText().toString());
    assertEquals(enabled, dialog.findViewById(button).isEnabled());
  }

  /** The intent the activity last offered through a chooser. */
  private static Intent sentIntent(TimeRecorderActivity activity) {
    // Robolectric hands out the started intents in order, so each call reads the next one. The
    // chooser wraps the real intent in EXTRA_INTENT.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertNotNull(intent);
    return intent;
  }

  /** A CSV file opened with the app: the view intent Android delivers to TimeRecorderActivity. */
  private static Intent csvIntent(String csv) throws Exception {
    // The file lies in the app's cache directory and is opened by its file URI. The class name
    // makes the intent explicit for TimeRecorderActivity.
    File file = File.createTempFile("import", ".csv", AppStart.context().getCacheDir());
    Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
    return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv")
        .setClassName(AppStart.context(), TimeRecorderActivity.class.getName());
  }

  /** Waits for the import, which runs on a thread of its own, and lets its result reach the screen. */
  private static void awaitImport() throws InterruptedException {
    // Joins each live thread whose class is nested in TimeRecorderActivity, its name beginning
    // with the activity's name and "$", waiting up to 20000 ms for each.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getClass().getName().startsWith(TimeRecorderActivity.class.getName() + "$")) {
        thread.join(20000);
      }
    }
    // The import posts its result to the main looper, so that queue is run before the dialog is
    // read.
    AppStart.idle();
  }
}
