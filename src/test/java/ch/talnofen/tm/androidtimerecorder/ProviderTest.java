/*
 * Exercises the time recorder's content provider through a ContentResolver, the way an outside
 * client reaches it by URI. Each test first seeds one domain, project and task with the fixed ids
 * d1, p1 and t1. It then inserts, updates, deletes or queries rows, and checks the outcome as
 * lists of strings, so that a whole result set fits in one assertEquals. Every entry lies on the
 * fixed day DAY, and its times are given as offsets from that day's midnight. The tests also cover
 * the tombstone rows in deleted_object, the all-or-nothing behaviour of bulkInsert and applyBatch,
 * the CSV export_job query, and database resets.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TimeRecorderProvider as an add-on calls it on its authority, and its export_job query. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

  /**
   * Base of every table URI: each constant below appends its path segment. applyBatch takes the
   * bare authority instead, without the scheme and the trailing slash.
   */
  private static final String AUTHORITY = "content://ch.talnofen.pbtm.androidtimerecorder.TimeRecorder/";
  private static final Uri DOMAIN = Uri.parse(AUTHORITY + "domain");
  private static final Uri PROJECT = Uri.parse(AUTHORITY + "project");
  private static final Uri TASK = Uri.parse(AUTHORITY + "task");
  private static final Uri ENTRY = Uri.parse(AUTHORITY + "entry");
  private static final Uri PREDEFINED_ENTRY = Uri.parse(AUTHORITY + "predefined_entry");
  private static final Uri PROPERTY = Uri.parse(AUTHORITY + "property");
  private static final Uri DELETED_OBJECT = Uri.parse(AUTHORITY + "deleted_object");
  /**
   * One hour in milliseconds (60 * 60 * 1000). Entry times throughout are multiples of it, added
   * to DAY.
   */
  private static final long HOUR = 3600000L;
  /** 2030-06-03 00:00 UTC */
  private static final long DAY = 1906675200000L;

  /**
   * JUnit builds a new instance for each test method, so the resolver is fetched anew for every
   * test.
   */
  private final ContentResolver resolver = AppStart.context().getContentResolver();

  /**
   * Three entries of task t1 are stored, two of them with the detail "Design". The task_detail
   * query, sorted by that column, is expected to list each detail once: "Design", "Review".
   */
  @Test
  public void queriesAnswerOnTheUrisWithTheSeededPredefinedEntries() {
    addDomainProjectAndTask();
    insertEntry("e1", 9 * HOUR, 10 * HOUR, "Design");
    insertEntry("e2", 11 * HOUR, 12 * HOUR, "Design");
    insertEntry("e3", 13 * HOUR, 14 * HOUR, "Review");

    assertEquals(list("Office"), column(query(DOMAIN, "name", null), 0));
    assertEquals(list("Website"), column(query(PROJECT, "name", null), 0));
    assertEquals(list("Build"), column(query(TASK, "name", "project_id='p1'"), 0));
    assertEquals(list("e1", "e2", "e3"), column(query(ENTRY, "_id", "task_id='t1'"), 0));
    assertEquals(list("Design", "Review"), column(resolver.query(Uri.parse(AUTHORITY + "task_detail"),
        new String[] {"task_detail"}, null, null, "task_detail"), 0));
    // stored pauses 09:00-09:30, 12:00-13:00 and fixed entries 08:00-12:00, 13:00-17:00 (offsets from midnight)
    assertEquals(list("ENTRY 28800000 43200000", "PAUSE 32400000 34200000", "PAUSE 43200000 46800000", "ENTRY 46800000 61200000"),
        rows(resolver.query(PREDEFINED_ENTRY, new String[] {"predefined_entry_type", "predefined_entry_start", "predefined_entry_end"},
            null, null, null)));
    // Appending id 2 narrows the query to one predefined entry: the 12:00-13:00 pause, that is 12
    // * HOUR = 43200000 to 13 * HOUR = 46800000.
    assertEquals(list("PAUSE 43200000 46800000"), rows(resolver.query(ContentUris.withAppendedId(PREDEFINED_ENTRY, 2),
        new String[] {"predefined_entry_type", "predefined_entry_start", "predefined_entry_end"}, null, null, null)));
    // Only an item URI with an id has a type; the bare directory URI is refused in
    // unknownUrisAreRefused.
    assertEquals("vnd.android.cursor.item/vnd.talnofen.entry", resolver.getType(ContentUris.withAppendedId(ENTRY, 1)));
  }

  /**
   * Checks that each delete of an entry, task, project or domain leaves one deleted_object row
   * holding its id, its parent's id and a type number.
   */
  @Test
  public void insertUpdateAndDeleteLeaveTombstonesOfDeletedObjects() {
    addDomainProjectAndTask();
    insertEntry("e1", 9 * HOUR, 10 * HOUR, "");
    insertEntry("e2", 11 * HOUR, 12 * HOUR, "");
    // a row that cannot be stored is refused
    try {
      // Same _id as the stored e2. The insert must throw SQLException rather than replace the row
      // or return quietly.
      insertEntry("e2", 9 * HOUR, 10 * HOUR, "");
      fail("a second entry e2 was stored");
    } catch (SQLException expected) {
    }

    ContentValues end = new ContentValues();
    end.put("entry_end", DAY + 10 * HOUR + 30 * 60000);
    // The selection matches exactly e1, so the count is 1. The new end is DAY + 10 * 3600000 + 30
    // * 60000 = DAY + 37800000, that is 10:30.
    assertEquals(1, resolver.update(ENTRY, end, "_id=?", new String[] {"e1"}));
    assertEquals(list(String.valueOf(DAY + 10 * HOUR + 30 * 60000)), column(query(ENTRY, "entry_end", "_id='e1'"), 0));

    assertEquals(1, resolver.delete(ENTRY, "_id=?", new String[] {"e1"}));
    assertEquals(list("e2"), column(query(ENTRY, "_id", null), 0));
    // The deleted entry is remembered with its task t1 as parent and type 3.
    assertEquals(list("e1 t1 3"), tombstones());

    // a task, its project and its domain: types 2, 1 and 7 with the parent's id
    resolver.delete(ENTRY, "task_id=?", new String[] {"t1"});
    // e2 went in the delete just before, so it joins e1 as a type 3 tombstone. tombstones() sorts
    // by type, then _id, giving the order 1, 2, 3, 3, 7. The domain has no parent, and rows()
    // prints that empty parent as nothing between two blanks, hence "d1  7".
    assertEquals(1, resolver.delete(TASK, "_id=?", new String[] {"t1"}));
    assertEquals(1, resolver.delete(PROJECT, "_id=?", new String[] {"p1"}));
    assertEquals(1, resolver.delete(DOMAIN, "_id=?", new String[] {"d1"}));
    assertEquals(list("p1 d1 1", "t1 p1 2", "e1 t1 3", "e2 t1 3", "d1  7"), tombstones());

    // predefined entries and properties are deleted without a trace
    assertEquals(1, resolver.delete(PREDEFINED_ENTRY, "_id=?", new String[] {"1"}));
    // Still the five rows from above: deleting a predefined entry adds none.
    assertEquals(5, tombstones().size());
  }

  /**
   * Checks that a bulkInsert with a failing row stores none of its rows, and that a new recording
   * state in the property table replaces the keys of the old one.
   */
  @Test
  public void bulkInsertsRunInOneTransactionAndANewRecordingStateReplacesTheOldOne() {
    addDomainProjectAndTask();
    ContentValues[] entries = {entry("e1", 9 * HOUR, 10 * HOUR, ""), entry("e2", 10 * HOUR, 11 * HOUR, "")};
    // bulkInsert answers with the number of rows it stored.
    assertEquals(2, resolver.bulkInsert(ENTRY, entries));
    try {
      // e3 is new but e1 already exists. The SQLException, together with the check below that only
      // e1 and e2 remain, shows that e3 was undone with the failing row.
      resolver.bulkInsert(ENTRY, new ContentValues[] {entry("e3", 11 * HOUR, 12 * HOUR, ""), entry("e1", 9 * HOUR, 10 * HOUR, "")});
      fail("a duplicate entry was stored");
    } catch (SQLException expected) {
    }
    assertEquals(list("e1", "e2"), column(query(ENTRY, "_id", null), 0));

    resolver.bulkInsert(PROPERTY, new ContentValues[] {property("lastSync", "yesterday")});
    // A recording state spread over three keys, one of them the indexed key "recordingTaskName.1".
    resolver.bulkInsert(PROPERTY, new ContentValues[] {property("recording", "true"), property("recordingTaskName", "Build"),
        property("recordingTaskName.1", "Test")});
    // After this batch, "recordingTaskName.1" is gone and recordingTaskName reads Test. lastSync,
    // written by a batch without a recording key, stays.
    resolver.bulkInsert(PROPERTY, new ContentValues[] {property("recording", "true"), property("recordingTaskName", "Test")});
    assertEquals(list("lastSync yesterday", "recording true", "recordingTaskName Test"),
        rows(resolver.query(PROPERTY, new String[] {"key", "value"}, null, null, null)));

    try {
      // Predefined entries are refused by bulkInsert as an IllegalArgumentException, before any
      // value is looked at: even an empty ContentValues triggers it.
      resolver.bulkInsert(PREDEFINED_ENTRY, new ContentValues[] {new ContentValues()});
      fail("bulkInsert took predefined entries");
    } catch (IllegalArgumentException expected) {
    }
  }

  /**
   * A batch whose first operation is an entry insert must run as one transaction: a failure at its
   * end undoes the operations before it.
   */
  @Test
  public void applyBatchStartingWithAnEntryIsOneTransaction() throws Exception {
    addDomainProjectAndTask();
    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
    batch.add(ContentProviderOperation.newInsert(ENTRY).withValues(entry("e1", 9 * HOUR, 10 * HOUR, "")).build());
    batch.add(ContentProviderOperation.newUpdate(TASK).withValue("name", "Build 2").withSelection("_id=?", new String[] {"t1"}).build());
    // Reuses the id e1, so the batch fails on its third and last operation.
    batch.add(ContentProviderOperation.newInsert(ENTRY).withValues(entry("e1", 10 * HOUR, 11 * HOUR, "")).build());
    try {
      resolver.applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batch);
      fail("the batch with a duplicate entry went through");
    } catch (SQLException expected) {
    }
    // Neither the first insert nor the task rename survives the failure.
    assertEquals(0, query(ENTRY, "_id", null).getCount());
    assertEquals(list("Build"), column(query(TASK, "name", null), 0));

    // Without the duplicate, two operations remain, and applyBatch returns one result for each.
    batch.remove(2);
    assertEquals(2, resolver.applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batch).length);
    assertEquals(list("e1"), column(query(ENTRY, "_id", null), 0));
    assertEquals(list("Build 2"), column(query(TASK, "name", null), 0));
  }

  /**
   * The export_job query takes its parameters as selection arguments and answers with the whole
   * CSV as the single value of a single row.
   */
  @Test
  public void exportJobAnswersWithTheCsvOfTheChosenEntries() {
    addDomainProjectAndTask();
    insertEntry("e1", 9 * HOUR, 10 * HOUR + 30 * 60000, "Layout");
    // Starts at 24 * HOUR + 9 * HOUR, on the day after DAY. That lies outside the range DAY to DAY
    // + 24 * HOUR, so only e1 is exported.
    insertEntry("e2", 24 * HOUR + 9 * HOUR, 24 * HOUR + 10 * HOUR, "next day");

    String start = String.valueOf(DAY);
    String end = String.valueOf(DAY + 24 * HOUR);
    // Eleven positional arguments: the delimiter, five flags, the domain, project and task names,
    // and the start and end as millisecond strings.
    Cursor export = resolver.query(Uri.parse(AUTHORITY + "export_job"), null, null,
        new String[] {",", "false", "false", "false", "false", "false", "Office", "Website", "Build", start, end}, null);
    assertEquals(1, export.getCount());
    assertEquals(list("ExportString"), Arrays.asList(export.getColumnNames()));
    export.moveToFirst();
    // trim drops the final line break. Splitting on an optional \r then \n copes with CRLF and LF
    // line ends alike.
    String[] lines = export.getString(0).trim().split("\r?\n");
    assertEquals("Domain,Project,Task,Details,Start,End,TimeZone,Duration,Decimal Duration", lines[0]);
    assertEquals(2, lines.length);
    // Only the prefix is compared: the columns after the end derive from timezone_offset, which
    // entry() takes from the JVM's default zone.
    assertTrue(lines[1], lines[1].startsWith("Office,Website,Build,Layout,2030-06-03 09:00,2030-06-03 10:30,"));

    // fewer than 11 arguments or a time that is no number
    try {
      // With only two arguments, export_job reads past the end of the array.
      resolver.query(Uri.parse(AUTHORITY + "export_job"), null, null, new String[] {",", "false"}, null);
      fail("export_job took 2 arguments");
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
    try {
      // The start "today" cannot be parsed as a millisecond number.
      resolver.query(Uri.parse(AUTHORITY + "export_job"), null, null,
          new String[] {",", "false", "false", "false", "false", "false", "Office", "Website", "Build", "today", end}, null);
      fail("export_job took a start that is no number");
    } catch (NumberFormatException expected) {
    }
  }

  /**
   * Both queries ask for the column "title" and expect the project name back, once with the word
   * in the selection and once with no selection.
   */
  @Test
  public void projectQueryAnswersTheTitleAliasWithAndWithoutTitleInTheSelection() {
    addDomainProjectAndTask();
    // a selection containing "title" switches to the projection map of old add-on versions
    assertEquals(list("Website"), column(query(PROJECT, "title", "name <> 'title'"), 0));
    assertEquals(list("Website"), column(query(PROJECT, "title", null), 0));
  }

  /**
   * Each resolver call on an unknown path must throw IllegalArgumentException; query is also
   * checked for the exact message.
   */
  @Test
  public void unknownUrisAreRefused() {
    Uri unknown = Uri.parse(AUTHORITY + "timesheet");
    try {
      resolver.query(unknown, null, null, null, null);
      fail("query");
    } catch (IllegalArgumentException expected) {
      assertEquals("Unknown URI " + unknown, expected.getMessage());
    }
    try {
      resolver.insert(unknown, new ContentValues());
      fail("insert");
    } catch (IllegalArgumentException expected) {
    }
    try {
      resolver.update(unknown, new ContentValues(), null, null);
      fail("update");
    } catch (IllegalArgumentException expected) {
    }
    try {
      resolver.delete(unknown, null, null);
      fail("delete");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // ENTRY is a directory URI without an id; getType accepts only the item form tested above.
      resolver.getType(ENTRY);
      fail("getType of the entry directory");
    } catch (IllegalArgumentException expected) {
    }
  }

  /**
   * The path databaseclose leaves the data in place, while the path database starts empty.
   * Afterwards only the four seeded predefined entries remain: the two fixed entries and the two
   * pauses listed in the first test.
   */
  @Test
  public void deletingTheDatabaseStartsAFreshOne() {
    addDomainProjectAndTask();
    resolver.delete(Uri.parse(AUTHORITY + "databaseclose"), null, null);
    assertEquals(1, query(PROJECT, "_id", null).getCount());
    resolver.delete(Uri.parse(AUTHORITY + "database"), null, null);
    assertEquals(0, query(PROJECT, "_id", null).getCount());
    assertEquals(4, query(PREDEFINED_ENTRY, "_id", null).getCount());
  }

  // ---- helpers

  private void addDomainProjectAndTask() {
    // Inserts in parent order, domain then project then task, with fixed ids that the tests name
    // in selections and tombstone expectations.
    ContentValues domain = new ContentValues();
    domain.put("_id", "d1");
    domain.put("name", "Office");
    domain.put("pwd_check", "");
    domain.put("last_change", "2030-06-01 08:00:00");
    resolver.insert(DOMAIN, domain);
    ContentValues project = new ContentValues();
    project.put("_id", "p1");
    project.put("domain_id", "d1");
    project.put("name", "Website");
    project.put("last_change", "2030-06-01 08:00:00");
    resolver.insert(PROJECT, project);
    ContentValues task = new ContentValues();
    task.put("_id", "t1");
    task.put("project_id", "p1");
    task.put("name", "Build");
    task.put("last_change", "2030-06-01 08:00:00");
    resolver.insert(TASK, task);
  }

  private void insertEntry(String id, long start, long end, String detail) {
    resolver.insert(ENTRY, entry(id, start, end, detail));
  }

  /** An entry of task t1 on DAY; start and end are offsets from its midnight. */
  private static ContentValues entry(String id, long start, long end, String detail) {
    // Every entry belongs to project p1 and task t1, so the tests only choose the id, the times
    // and the detail.
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("project_id", "p1");
    values.put("task_id", "t1");
    values.put("entry_start", DAY + start);
    values.put("entry_end", DAY + end);
    // The default zone's offset in milliseconds at the entry's start instant, so it follows
    // daylight saving time on DAY.
    values.put("timezone_offset", TimeZone.getDefault().getOffset(DAY + start));
    values.put("task_detail", detail);
    values.put("last_change", "2030-06-01 08:00:00");
    return values;
  }

  private static ContentValues property(String key, String value) {
    ContentValues values = new ContentValues();
    values.put("key", key);
    values.put("value", value);
    return values;
  }

  /**
   * One-column projection with no arguments and no sort order, so rows come in the provider's
   * default order.
   */
  private Cursor query(Uri uri, String column, String selection) {
    return resolver.query(uri, new String[] {column}, selection, null, null);
  }

  /** The tombstones as "id parent type", ordered by type. */
  private List<String> tombstones() {
    // Sorting by type, then _id, makes the order of tombstones fixed, so the tests can compare
    // them as lists.
    return rows(resolver.query(DELETED_OBJECT, new String[] {"_id", "parent_id", "type"}, null, null, "type, _id"));
  }

  /**
   * try-with-resources closes the cursor once all rows are read, even when getString throws.
   */
  private static List<String> column(Cursor cursor, int index) {
    List<String> values = new ArrayList<>();
    try (Cursor c = cursor) {
      while (c.moveToNext()) {
        values.add(c.getString(index));
      }
    }
    return values;
  }

  /** Each row as its columns joined by blanks. */
  private static List<String> rows(Cursor cursor) {
    List<String> values = new ArrayList<>();
    try (Cursor c = cursor) {
      while (c.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
          // A null column becomes an empty string rather than "null", so a missing parent shows as
          // two blanks in a row.
          row.append(i == 0 ? "" : " ").append(c.getString(i) == null ? "" : c.getString(i));
        }
        values.add(row.toString());
      }
    }
    return values;
  }

  /**
   * A fixed-size list, compared by equals with the ArrayList results of the helpers.
   */
  private static List<String> list(String... values) {
    return Arrays.asList(values);
  }
}
