package ch.talnofen.tm.androidtimerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPausedLooper;

/** Test support: starts the app the way Android's launcher does (its launch intent) on the test's fresh app data. */
public final class AppStart {

  /** The screens launched or opened in the running test; closeAll ends them. */
  private static final List<ActivityController<?>> launched = new ArrayList<>();

  private AppStart() {
  }

  /** Inserts a row through the app's provider: a new _id, an old last_change, then column, value pairs. */
  public static String insert(Uri uri, Object... columns) {
    ContentValues values = new ContentValues();
    String id = UUID.randomUUID().toString();
    values.put("_id", id);
    values.put("last_change", "2020-01-01 00:00:00");
    for (int i = 0; i < columns.length; i += 2) {
      values.put((String) columns[i], String.valueOf(columns[i + 1]));
    }
    context().getContentResolver().insert(uri, values);
    return id;
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public static Intent launchIntent() {
    return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
  }

  /**
   * Created, started, resumed and visible, once the work its start hands to the app's threads (such as the first
   * start's sample project) is done and drawn, with the main looper idle.
   */
  public static ActivityController<TimeRecorderActivity> launch() {
    return launch(launchIntent());
  }

  public static ActivityController<TimeRecorderActivity> launch(Intent intent) {
    ActivityController<TimeRecorderActivity> controller = open(TimeRecorderActivity.class, intent);
    awaitWorkers();
    return controller;
  }

  /** Another screen the app started, created, started, resumed and visible; closeAll ends it. */
  public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    launched.add(controller);
    return controller;
  }

  public static TimeRecorderActivity start() {
    return launch().get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Ends the app at the end of a test (call it from @After), as Android ends it: the app's worker threads finish their
   * work, then every screen launched or opened here that is still open is paused, stopped and destroyed, the last
   * opened first, which ends the timeline clock thread of the main screen. Otherwise these threads live on and post
   * into the tests that run after in the same JVM.
   */
  public static void closeAll() {
    awaitWorkers();
    for (int i = launched.size() - 1; i >= 0; i--) {
      launched.get(i).close();
    }
    launched.clear();
    awaitWorkers();
  }

  /**
   * Runs the main looper until no thread is left that runs the app's code (at most 10 s), apart from the clock and
   * watcher threads that run as long as the app does.
   */
  static void awaitWorkers() {
    long deadline = System.nanoTime() + 10_000_000_000L;
    while (true) {
      idle();
      Thread worker = busyWorker();
      if (worker == null || System.nanoTime() > deadline) {
        return;
      }
      try {
        worker.join(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private static Thread busyWorker() {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      if (thread.getKey() == Thread.currentThread() || thread.getKey().isDaemon()
          || "Freeze detector".equals(thread.getKey().getName())) {
        continue;
      }
      for (StackTraceElement frame : thread.getValue()) {
        if (frame.getClassName().startsWith("ch.talnofen.tm.androidtimerecorder.")
            || frame.getClassName().startsWith("com.appspot.ggt_test_2.")) {
          return thread.getKey();
        }
      }
    }
    return null;
  }

  /** Runs the main looper until the condition holds (at most 30 s), waiting for what the app's own threads post. */
  public static void waitUntil(BooleanSupplier condition) {
    long deadline = System.nanoTime() + 30_000_000_000L;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.nanoTime() >= deadline) {
        throw new AssertionError("timed out");
      }
      ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
    }
  }

  /** A swipe across the lower part of the main screen's pager: 1 moves on to the page at the right, -1 back. */
  public static void swipe(TimeRecorderActivity activity, int direction) {
    View pager = activity.getViewPager();
    float y = pager.getHeight() * 0.9f;
    float from = pager.getWidth() * (0.5f + direction * 0.3f);
    float to = pager.getWidth() * (0.5f - direction * 0.3f);
    long down = SystemClock.uptimeMillis();
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, to, y, 0));
    pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, to, y, 0));
    idle();
  }

  /** The texts a view and its children draw. */
  public static List<String> drawnTexts(View view) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
        Bitmap.Config.ARGB_8888));
    view.draw(canvas);
    ShadowCanvas shadow = shadowOf(canvas);
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
      texts.add(shadow.getDrawnTextEvent(i).text);
    }
    return texts;
  }
}
