/*
 * Drives GttContentProvider through the ContentResolver as another app would, picking each
 * operation by the URI path and passing its arguments as selectionArgs. The results are checked in
 * the provider's entries, in EntryTimeline and in the posted notification. The MainActivity tests
 * open the activity with VIEW or plain intents. A listener on MainActivity.binaryMessenger records
 * the calls the activity sends on CHANNEL_NAME, and callFromDart sends calls the other way and
 * gathers their answers in a list. FolderDocumentsProvider is registered under DOCS before each
 * test so that CSV import and export run over document URIs. AppStart.closeAll runs after every
 * test.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * GttContentProvider as an add-on calls it through the ContentResolver, and MainActivity started
 * with its intents; the test plays the Dart side on the stand-in's BinaryMessenger.
 */
@RunWith(RobolectricTestRunner.class)
public class GttProviderAndMainActivityTest {

  /**
   * Every gtt URI is built on this authority, as are the expected error message and the
   * recordingsChanged argument.
   */
  private static final String AUTHORITY = "ch.talnofen.pbtm.androidtimerecorder.GttContentProvider";
  /**
   * Authority of FolderDocumentsProvider; every document and tree URI in the MainActivity tests is
   * built on it.
   */
  private static final String DOCS = "ch.talnofen.tm.test.documents";
  /**
   * Milliseconds per minute, used for entry times: for example 90 * MINUTE = 5_400_000 ms, which
   * the export shows as 1:30 and 1.5.
   */
  private static final long MINUTE = 60_000L;

  private final Context context = AppStart.context();
  /**
   * Filled by listenToDart in arrival order; tests read it by index or filter it by method name.
   */
  private final List<MethodCall> dartCalls = new ArrayList<>();

  @Before
  public void setUp() {
    // create(DOCS) gives the provider that authority, so document URIs built on DOCS resolve
    // during the test.
    Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(DOCS);
  }

  @After
  public void closeApp() {
    AppStart.closeAll();
  }

  // ---- GttContentProvider

  @Test
  public void startRecordCreatesProjectAndTaskAndTheRecordingShowsInTimeRecorderActivity() {
    String domain = standardDomain();

    // start-record takes domain id, project name and task name; the returned cursor holds the new
    // entry, with its id in column 0.
    Cursor started = gtt("start-record", domain, "addon-project", "addon-task");
    assertTrue(started.moveToFirst());
    String entryId = started.getString(0);
    assertEquals("addon-project", col(started, "project_id"));
    assertEquals("1", col(started, "recording"));

    // The project did not exist before, so start-record created it; it is listed after the sample
    // project that comes with the app.
    assertEquals("[Sample project, addon-project]", names(gtt("projects", domain)));
    assertEquals("[addon-task]", names(gtt("tasks", domain, "addon-project")));
    // recordings takes no arguments and lists only the running entries, here exactly the one just
    // started.
    assertEquals(entryId, single(gtt("recordings"), "_id"));

    AppStart.start();
    // The recording was made outside the activity, so the main looper is idled before the timeline
    // and the notification are checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(entryId, EntryTimeline.getRecordingEntries().getFirst().getEntryID());
    // The notification text has the form "Recording: <project> - <task>".
    assertEquals("Recording: addon-project - addon-task", notificationText());
  }

  @Test
  public void stopRecordEndsTheTasksRecordingAndStopAllRecordsEndsTheRest() {
    String domain = standardDomain();
    // Two recordings on the same project but different tasks, so stop-record must pick its entry
    // by the task name.
    String first = single(gtt("start-record", domain, "p", "t1"), "_id");
    String second = single(gtt("start-record", domain, "p", "t2"), "_id");
    assertEquals("[Sample project, p]", names(gtt("projects", domain)));
    // The controller is kept so that pause/resume can make the activity show the provider's
    // changed state.
    ActivityController<TimeRecorderActivity> app = AppStart.launch();
    assertEquals(2, EntryTimeline.getRecordingEntries().size());

    long before = System.currentTimeMillis();
    // stop-record returns no cursor; the end time is stamped between the two clock reads around
    // the call.
    assertNull(gtt("stop-record", domain, "p", "t1"));
    long after = System.currentTimeMillis();
    assertEquals(second, single(gtt("recordings"), "_id"));
    Cursor stopped = entry(first);
    assertEquals("0", col(stopped, "recording"));
    long end = Long.parseLong(col(stopped, "entry_end"));
    assertTrue(before <= end && end <= after);
    // Pause and resume so the activity reloads its running entries; afterwards only the second is
    // left.
    app.pause().resume();
    assertEquals(second, EntryTimeline.getRecordingEntries().getFirst().getEntryID());
    assertEquals(1, EntryTimeline.getRecordingEntries().size());

    // A task with no running entry and a task that was already stopped both return null and leave
    // the running entry alone.
    assertNull(gtt("stop-record", domain, "p", "unknown-task"));
    assertNull(gtt("stop-record", domain, "p", "t1"));
    assertEquals(second, single(gtt("recordings"), "_id"));

    // stop-all-records ends every remaining recording, and once the looper is idled the
    // notification is gone.
    assertNull(gtt("stop-all-records"));
    assertEquals(0, gtt("recordings").getCount());
    assertEquals("0", col(entry(second), "recording"));
    app.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(EntryTimeline.getRecordingEntries().isEmpty());
    assertNull(notificationText());
  }

  @Test
  public void createEntryStoresAFinishedEntryThatTheExportStringCarries() {
    String domain = standardDomain();
    // The entry starts two hours ago and lasts 90 minutes, so it lies wholly in the past.
    long start = System.currentTimeMillis() - 120 * MINUTE;

    // create-entry takes domain id, project, task, and start and end in epoch milliseconds as
    // strings.
    Cursor created = gtt("create-entry", domain, "Customer", "Review", String.valueOf(start),
        String.valueOf(start + 90 * MINUTE));
    assertTrue(created.moveToFirst());
    assertEquals("0", col(created, "recording"));
    assertEquals(String.valueOf(start), col(entry(created.getString(0)), "entry_start"));
    assertEquals(0, gtt("recordings").getCount());

    // export-string returns one row whose ExportString column holds the whole CSV text, header
    // first.
    String export = single(gtt("export-string"), "ExportString");
    assertTrue(export, export.startsWith("Domain,Project,Task,Details,Start,End,TimeZone,Duration,Decimal Duration"));
    // The two commas after Review are the empty Details column followed by the start of the Start
    // column.
    assertTrue(export, export.contains("Standard,Customer,Review,,"));
    // 90 minutes shows as 1:30 in the Duration column and as 1.5 in Decimal Duration.
    assertTrue(export, export.contains(",1:30,1.5"));
  }

  @Test
  public void unknownPathIsRejected() {
    try {
      // The provider's exception reaches the caller through the resolver, so fail() is reached
      // only if the path is accepted.
      gtt("delete-everything");
      fail();
    } catch (IllegalArgumentException e) {
      assertEquals("Unknown URI content://" + AUTHORITY + "/delete-everything", e.getMessage());
    }
  }

  @Test
  public void addOnsReachTheProviderWithTheAppsDataPermission() {
    // These are checks on the manifest entry: the provider is exported and reads need the
    // READ_DATA permission.
    ProviderInfo info = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
    assertEquals(GttContentProvider.class.getName(), info.name);
    assertTrue(info.exported);
    assertEquals("ch.talnofen.pbtm.androidtimerecorder.READ_DATA", info.readPermission);
  }

  // ---- MainActivity

  @Test
  public void csvFileOpenedWithTheAppIsHandedToImportCsvInTheChosenEncoding() throws Exception {
    // The CSV bytes below are ISO-8859-1, so the umlauts compare equal only if MainActivity
    // decodes with the encoding stored under EXPORT_FILE_ENCODING.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("EXPORT_FILE_ENCODING", "ISO-8859-1").commit();
    String csv = "Domain,Project,Task\nStandard,Bäckerei,Größe\n";
    Uri document = DocumentsContract.buildDocumentUri(DOCS, "folder/import.csv");
    // registerInputStream hands out this one stream, which can be read only once.
    shadowOf(context.getContentResolver()).registerInputStream(document,
        new ByteArrayInputStream(csv.getBytes(Charset.forName("ISO-8859-1"))));
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document, "text/csv");
    // mainActivityFor proves that the manifest offers MainActivity for a text/csv VIEW intent.
    view.setClassName(context, mainActivityFor(view));

    AppStart.open(MainActivity.class, view);
    listenToDart();
    AppStart.idle();
    // Nothing has reached Dart right after opening; the importCsv call arrives only after the main
    // looper is idled for two more seconds.
    assertTrue(dartCalls.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("importCsv", dartCalls.get(0).method);
    assertEquals(csv, dartCalls.get(0).arguments);
  }

  @Test
  public void csvFileIsImportedOnlyOnceWhenTheActivityComesBackToTheForeground() {
    String csv = "Domain,Project,Task\nStandard,Customer,Review\n";
    Uri document = DocumentsContract.buildDocumentUri(DOCS, "folder/import.csv");
    // The supplier makes a fresh stream on every open, so a second read would succeed and would
    // show up as a second importCsv call.
    shadowOf(context.getContentResolver()).registerInputStreamSupplier(document,
        () -> new ByteArrayInputStream(csv.getBytes(Charset.forName("UTF-8"))));
    Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document, "text/csv");
    view.setClassName(context, mainActivityFor(view));

    ActivityController<MainActivity> main = AppStart.open(MainActivity.class, view);
    listenToDart();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // A full background and foreground cycle; the resume must not import the same intent's file
    // again.
    main.pause().stop().start().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    List<Object> imports = new ArrayList<>();
    for (MethodCall call : dartCalls) {
      if (call.method.equals("importCsv")) {
        imports.add(call.arguments);
      }
    }
    assertEquals(List.of(csv), imports);
  }

  @Test
  public void chosenExportFolderIsPersistedAndTheExportIsWrittenIntoIt() throws Exception {
    String domain = standardDomain();
    // A fixed start with a 45-minute length, which the export shows as 0:45 and 0.75.
    gtt("create-entry", domain, "Customer", "Review", "1700000000000", String.valueOf(1700000000000L + 45 * MINUTE));
    MainActivity activity = AppStart.open(MainActivity.class, new Intent(context, MainActivity.class)).get();
    // The answer stays pending until the folder picker's result comes back, so the list is still
    // empty here.
    List<String> answers = callFromDart("selectExportFolder");

    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
    assertEquals(MainActivity.ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE, request.requestCode);
    assertTrue(answers.isEmpty());

    // Tree URI for the document id "folder", as a picker would return it.
    Uri folder = DocumentsContract.buildTreeDocumentUri(DOCS, "folder");
    File exportFile = FolderDocumentsProvider.file(context, "folder/export_all.csv");
    // Writes to the export document inside that tree are redirected into the cache file, so the
    // test can read back what was written.
    shadowOf(context.getContentResolver()).registerOutputStreamSupplier(
        DocumentsContract.buildDocumentUriUsingTree(folder, "folder/export_all.csv"), () -> {
          try {
            return new FileOutputStream(exportFile);
          } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
          }
        });
    // The export is written on a new thread started while the result is handled; joining it makes
    // sure the file is complete before the checks below.
    joinThreadsStartedBy(() -> shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(folder)));

    assertEquals("[success:" + folder + "]", answers.toString());
    // The chosen folder's permission is persisted for both read and write.
    UriPermission permission = context.getContentResolver().getPersistedUriPermissions().get(0);
    assertEquals(folder, permission.getUri());
    assertTrue(permission.isReadPermission() && permission.isWritePermission());
    String written = new String(Files.readAllBytes(exportFile.toPath()), "UTF-8");
    assertTrue(written, written.startsWith("Domain,Project,Task,"));
    assertTrue(written, written.contains("Standard,Customer,Review,,"));
    assertTrue(written, written.contains(",0:45,0.75"));
  }

  @Test
  public void cancelledOrEmptyFolderChoiceAnswersThePendingResultWithAnError() {
    MainActivity activity = AppStart.open(MainActivity.class, new Intent(context, MainActivity.class)).get();

    // A cancelled picker answers with one error code, and an OK result without data answers with
    // another.
    List<String> cancelled = callFromDart("selectExportFolder");
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    assertEquals("[error:" + ChannelMethodHandler.ERROR_FOLDER_SELECTION_CANCELED + "]", cancelled.toString());

    List<String> empty = callFromDart("selectExportFolder");
    request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
    assertEquals("[error:" + ChannelMethodHandler.ERROR_NO_FOLDER_SELECTED + "]", empty.toString());
    // Neither failed choice persists a folder permission.
    assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
  }

  @Test
  public void recordingStartedThroughTheProviderReachesTheChannel() {
    AppStart.open(MainActivity.class, new Intent(context, MainActivity.class));
    listenToDart();

    // A recording started through the provider, with the activity open, must reach the channel.
    gtt("start-record", "any-domain", "p", "t");
    AppStart.idle();

    List<String> changes = new ArrayList<>();
    for (MethodCall call : dartCalls) {
      changes.add(call.method + ":" + call.arguments);
    }
    // The change arrives as a recordingsChanged call whose argument is the provider's recordings
    // URI.
    assertTrue(changes.toString(), changes.contains("recordingsChanged:content://" + AUTHORITY + "/recordings"));
  }

  // ---- helpers

  private Cursor gtt(String path, String... args) {
    // The path selects the operation and args travel as selectionArgs, while projection, selection
    // and sort order stay null; stop-record and stop-all-records return null here.
    return context.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null, null, args, null);
  }

  /** Starts the app (which makes the standard domain and the sample project) and finds the domain's id. */
  private String standardDomain() {
    // Returns column 0 of the first domain row after checking that the row is named Standard.
    AppStart.start();
    Cursor domains = gtt("domains");
    assertTrue(domains.moveToFirst());
    assertEquals("Standard", col(domains, "name"));
    return domains.getString(0);
  }

  private Cursor entry(String id) {
    // Reads the entry row by _id straight from TimeRecorderProvider and returns the cursor
    // positioned on it.
    Cursor c = context.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, "_id = ?", new String[] {id}, null);
    assertTrue(c.moveToFirst());
    return c;
  }

  private static String col(Cursor c, String column) {
    // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
    return c.getString(c.getColumnIndexOrThrow(column));
  }

  private static String single(Cursor c, String column) {
    // Fails unless the cursor has exactly one row, then reads the column from that row.
    assertEquals(1, c.getCount());
    c.moveToFirst();
    return col(c, column);
  }

  private static String names(Cursor c) {
    List<String> names = new ArrayList<>();
    // Starting from before the first row, moveToNext visits every row, so the cursor must not have
    // been moved yet or rows are skipped.
    while (c.moveToNext()) {
      names.add(col(c, "name"));
    }
    return names.toString();
  }

  private String notificationText() {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> notifications = shadowOf(manager).getAllNotifications();
    // Returns null when nothing has been posted; otherwise the text of the first notification.
    return notifications.isEmpty() ? null : notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /** The app's activity that Android offers for the intent (the chooser lists it). */
  private String mainActivityFor(Intent intent) {
    // Returns MainActivity's name only if the package manager lists it for the intent; otherwise
    // the test fails with an AssertionError.
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
      if (info.activityInfo.name.equals(MainActivity.class.getName())) {
        return info.activityInfo.name;
      }
    }
    throw new AssertionError("MainActivity does not take " + intent);
  }

  private void listenToDart() {
    // Replaces any earlier listener and fails on a message sent to any other channel.
    MainActivity.binaryMessenger.setListener((channel, call) -> {
      assertEquals(MainActivity.CHANNEL_NAME, channel);
      dartCalls.add(call);
    });
  }

  /** A call from the Dart side; the returned list collects its answer. */
  private static List<String> callFromDart(String method) {
    List<String> answers = new ArrayList<>();
    // The call carries null arguments; each answer appends one string, either "success:<result>",
    // "error:<code>" or "notImplemented".
    MainActivity.binaryMessenger.send(MainActivity.CHANNEL_NAME, new MethodCall(method, null), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        answers.add("success:" + result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        answers.add("error:" + errorCode);
      }

      @Override
      public void notImplemented() {
        answers.add("notImplemented");
      }
    });
    return answers;
  }

  /** Runs the action and waits for the plain threads it started (MainActivity writes the export on one). */
  private static void joinThreadsStartedBy(Runnable action) throws InterruptedException {
    // Threads that already ended before the second snapshot are not in it; that is harmless, since
    // they are done.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    action.run();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Only new threads with the default "Thread-" name are joined, and each wait is capped at 20
      // seconds.
      if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
        thread.join(20_000);
      }
    }
  }

  /**
   * A documents app's folder, as the system file picker and file managers hand it out: document ids "folder" and
   * "folder/<name>" in the app's cache dir, served under tree and document URIs, with createDocument.
   */
  public static final class FolderDocumentsProvider extends ContentProvider {

    static File file(Context context, String documentId) {
      // Maps a document id to a path under the cache dir and creates its parent directories, for
      // example "folder/export_all.csv" becomes <cache>/folder/export_all.csv.
      File file = new File(context.getCacheDir(), documentId);
      file.getParentFile().mkdirs();
      return file;
    }

    @Override
    public boolean onCreate() {
      // Creating the folder up front lets queries on the id "folder" find it.
      file(getContext(), "folder").mkdirs();
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String id = DocumentsContract.getDocumentId(uri);
      MatrixCursor cursor = new MatrixCursor(projection);
      // A children URI lists each file in the folder, with the child id formed as the parent id, a
      // slash, and the file name.
      if (uri.getLastPathSegment().equals("children")) {
        for (File child : file(getContext(), id).listFiles()) {
          addRow(cursor, id + "/" + child.getName());
        }
      } else if (file(getContext(), id).exists()) {
        addRow(cursor, id);
      }
      return cursor;
    }

    private void addRow(MatrixCursor cursor, String id) {
      File file = file(getContext(), id);
      // Every row allows writing and creating children; directories get MIME_TYPE_DIR and
      // everything else gets text/csv.
      cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
          .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "text/csv")
          .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
      // createDocument is the only call this provider serves; any other method fails the test.
      assertEquals("android:createDocument", method);
      Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
      // The new id is the parent's id, a slash, and the display name; the MIME type in extras is
      // ignored.
      String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
      try {
        // createNewFile leaves an existing file in place.
        file(getContext(), id).createNewFile();
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
      Bundle out = new Bundle();
      // The returned URI is built on the parent tree, so the caller keeps its tree access to the
      // new document.
      out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id));
      return out;
    }

    @Override
    public String getType(Uri uri) {
      return "text/csv";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Inserts, deletes and updates do nothing; export data arrives through the output stream
      // registered on the shadow resolver.
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
