/*
 * Checks that a running recording whose task has a location interval stores GPS fixes in its
 * entry's location column as "lat|lon|time". The tests drive TimeRecorderActivity through its
 * views, its intents, granted or denied permissions and enabled or disabled location providers,
 * and they feed fixes into Robolectric's LocationManager. Before each test the LocationHelper
 * singleton and TimeRecorderActivity.lastStoredEntry are reset and the clock is set to 10:00
 * tomorrow; after each test AppStart.closeAll runs. The main looper is idled by whole seconds so
 * that delayed starts have run, and results are read back from the provider one column at a time.
 */
package ch.talnofen.tm.androidtimerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ch.talnofen.tm.androidtimerecorder.AppStart.insert;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import ch.talnofen.tm.androidtimerecorder.location.LocationHelper;
import ch.talnofen.tm.androidtimerecorder.service.LocationInvokerService;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Location tracking of running recordings. The Play-services stand-in hands on the fixes set on
 * Robolectric's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.talnofen.tm.androidtimerecorder")
public class LocationJobsTest {

  /**
   * Fine before coarse, the order the activity must request them in, since assertArrayEquals
   * compares the arrays element by element.
   */
  private static final String[] LOCATION_PERMISSIONS =
      {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

  /**
   * Set by start(); kept so tests can send new intents to the running activity.
   */
  private ActivityController<TimeRecorderActivity> controller;

  @Before
  public void freshProcess() throws Exception {
    // LocationHelper is a process-wide singleton; each test is a new app process.
    Field instance = LocationHelper.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    // A static that would otherwise outlive the test.
    TimeRecorderActivity.lastStoredEntry = null;
    // the app's clock, advanced by idling: tomorrow 10:00, so that no recording crosses midnight
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    tomorrow.set(Calendar.HOUR_OF_DAY, 10);
    tomorrow.set(Calendar.MINUTE, 0);
    // Under Robolectric this sets the shadow clock, which idling then moves forward.
    SystemClock.setCurrentTimeMillis(tomorrow.getTimeInMillis());
  }

  @After
  public void closeApp() {
    AppStart.closeAll();
  }

  private TimeRecorderActivity start() {
    controller = AppStart.launch();
    return controller.get();
  }

  @Test
  public void taskWithIntervalRecordsItsLocationsUntilStopped() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    TimeRecorderActivity activity = start();
    // Interval of one minute for the first task.
    setLocationInterval(activity, "1");

    firstSlot(activity).getRecordButton().performClick();
    // Six seconds clears that delay with one second to spare.
    idleSeconds(6); // the listener starts 5 s after the checks
    Location here = simulateLocation(47.5, 8.7);

    String entryId = runningEntryId();
    // One stored point in the form latitude|longitude|fix time in milliseconds.
    String track = "47.5|8.7|" + here.getTime();
    assertEquals(track, location(entryId));

    // the recording ends with its locations; the next fix (a minute on) stops the updates
    ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
    // The stop stores the entry on a separate thread, which is joined before the entry is read.
    joinThreadsStartedBy(() -> firstSlot(activity).getRecordButton().performClick());
    AppStart.idle();
    // A fix after the stop leaves the track unchanged, nothing is recording, and the location
    // listener is removed.
    simulateLocation(47.6, 8.8);
    assertEquals(track, location(entryId));
    assertNull(runningEntryId());
    assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void twoRecordingTasksBothGetTheLocation() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    // Support records in parallel beside Office; both tasks take a location every minute
    String domain = insert(TimeRecorderProvider.Domain.CONTENT_URI, "name", "Standard", "pwd_check", "");
    String office = insert(TimeRecorderProvider.Project.CONTENT_URI, "domain_id", domain, "name", "Office", "sort_order", 0, "flags", 0);
    String support = insert(TimeRecorderProvider.Project.CONTENT_URI, "domain_id", domain, "name", "Support", "sort_order", 1, "flags", 1);
    String mail = insert(TimeRecorderProvider.Task.CONTENT_URI, "project_id", office, "name", "Mail", "include_location", 1);
    String hotline = insert(TimeRecorderProvider.Task.CONTENT_URI, "project_id", support, "name", "Hotline", "include_location", 1);
    TimeRecorderActivity activity = start();

    firstSlot(activity).getRecordButton().performClick();
    AppStart.idle();
    // The second recording starts through the START_RECORDING intent, named by project and task.
    controller.newIntent(new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING")
        .putExtra("project.name", "Support").putExtra("task.name", "Hotline"));
    idleSeconds(6);
    Location here = simulateLocation(47.5, 8.7);

    String point = "47.5|8.7|" + here.getTime();
    // The same fix is stored on the entry of each task.
    assertEquals(point, readEntry("location", "task_id = ?", mail));
    assertEquals(point, readEntry("location", "task_id = ?", hotline));
  }

  @Test
  public void permissionDeniedStoresNoLocation() {
    // Permissions are not granted here, so starting the recording makes the activity ask for them.
    TimeRecorderActivity activity = start();
    setLocationInterval(activity, "5");

    firstSlot(activity).getRecordButton().performClick();
    AppStart.idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(TimeRecorderActivity.LOCATION_PERMISSIONS_REQUEST_CODE, request.requestCode);
    assertArrayEquals(LOCATION_PERMISSIONS, request.requestedPermissions);
    // Both permissions are denied through the activity's own callback.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    idleSeconds(6);
    simulateLocation(47.5, 8.7);

    // The recording still runs, but its location stays null and no listener is registered.
    assertNull(location(runningEntryId()));
    assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void locationOffOpensLocationSettingsAndGoesOnWhenTurnedOn() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
    // Both providers are off, so the activity sends the user to the location settings.
    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    TimeRecorderActivity activity = start();
    setLocationInterval(activity, "5");

    firstSlot(activity).getRecordButton().performClick();
    AppStart.idle();
    ShadowActivity.IntentSenderRequest settings = shadowOf(activity).getLastIntentSenderRequest();
    assertEquals(TimeRecorderActivity.LOCATION_SETTINGS_REQUEST_CODE, settings.requestCode);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    idleSeconds(6);
    // While location stays off, no listener is registered even after the delay.
    assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

    shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Turning GPS on and returning RESULT_OK to the settings request lets tracking go on.
    activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
    idleSeconds(6);
    Location here = simulateLocation(47.6, 8.8);
    assertEquals("47.6|8.8|" + here.getTime(), location(runningEntryId()));
  }

  @Test
  public void locationInvokerServiceStartsTheAddOn() {
    Intent start = new Intent(AppStart.context(), LocationInvokerService.class).putExtra("INTERVAL", 15);
    // startCommand with flags 0 and start id 1.
    Robolectric.buildService(LocationInvokerService.class, start).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    // The main looper is idled and then every looper, so work the service posted to a background
    // looper also runs.
    idleBackgroundLoopers();

    Intent addOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // The service forwards the add-on intent with its action, the app's MIME type and the interval
    // extra.
    assertEquals("ch.talnofen.pbtm.androidtimerecorder.addon.intent.action.LOCATION_SERVICE_START", addOn.getAction());
    assertEquals(AppStart.context().getString(R.string.intentMimeType), addOn.getType());
    assertEquals(15, addOn.getIntExtra("INTERVAL", 0));
  }

  /** Runs the action and waits for the plain threads it started (the stop stores the entry on one). */
  private static void joinThreadsStartedBy(Runnable action) throws InterruptedException {
    // New threads with the default "Thread-" name are joined, waiting at most 20 seconds for each.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    action.run();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
        thread.join(20_000);
      }
    }
  }

  private static void idleBackgroundLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
  }

  private static void idleSeconds(int seconds) {
    // Moves the shadow clock forward by the given seconds and runs the main-looper tasks that fall
    // due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private static LocationManager locationManager() {
    return (LocationManager) AppStart.context().getSystemService(Context.LOCATION_SERVICE);
  }

  private static Location simulateLocation(double latitude, double longitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    // Taking the time from the shadow clock makes the stored timestamp equal here.getTime(), which
    // the tests build their expected strings from.
    location.setTime(ShadowSystem.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(locationManager()).simulateLocation(location);
    // The fix goes to the registered listeners, and idling lets the app store it before the test
    // reads it back.
    AppStart.idle();
    return location;
  }

  /** The id of the running entry in the provider, null when nothing records. */
  private static String runningEntryId() {
    return readEntry("_id", "recording = ?", "1");
  }

  private static String location(String entryId) {
    return readEntry("location", "_id = ?", entryId);
  }

  private static String readEntry(String column, String where, String value) {
    try (Cursor c = AppStart.context().getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI,
        new String[] {column}, where, new String[] {value}, null)) {
      // Fails if the selection matches more than one entry; returns null when it matches none.
      assertTrue(c.getCount() <= 1);
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** Tap on the first task, "Task settings", the interval entered, OK. */
  private static void setLocationInterval(TimeRecorderActivity activity, String minutes) {
    ((View) firstSlot(activity).getTextViewTaskSlot()).performClick();
    AppStart.idle();
    // Item 1 is the second entry of the menu that opens when the task is tapped.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    AppStart.idle();
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
    // The interval field is found by its hint text rather than by its id.
    findByHint(settings.getWindow().getDecorView(), activity.getString(R.string.tra_location_interval_hint)).setText(minutes);
    settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    AppStart.idle();
  }

  private static RecordLine.RecordButtonLinearLayout firstSlot(TimeRecorderActivity activity) {
    // Returns the first record slot found in a depth-first walk of the view tree.
    return (RecordLine.RecordButtonLinearLayout) find(activity.getWindow().getDecorView(), RecordLine.RecordButtonLinearLayout.class, null);
  }

  private static EditText findByHint(View root, String hint) {
    return (EditText) find(root, EditText.class, hint);
  }

  private static View find(View view, Class<?> type, String hint) {
    // The hint is compared only when one is given, in which case the view is cast to EditText; the
    // walk is depth-first, parent before children.
    if (type.isInstance(view) && (hint == null || hint.equals(String.valueOf(((EditText) view).getHint())))) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), type, hint);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
