package ch.talnofen.tm.androidtimerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test support: starts the app the way Android's launcher does (its launch intent) on the test's fresh app data. */
public final class AppStart {

  /** The screens launched or opened in the running test; closeAll ends them. */
  private static final List<ActivityController<?>> launched = new ArrayList<>();

  private AppStart() {
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public static Intent launchIntent() {
    return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
  }

  /** Created, started, resumed and visible, with the main looper idle. */
  public static ActivityController<TimeRecorderActivity> launch() {
    return launch(launchIntent());
  }

  public static ActivityController<TimeRecorderActivity> launch(Intent intent) {
    ActivityController<TimeRecorderActivity> controller = open(TimeRecorderActivity.class, intent);
    idle();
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
  private static void awaitWorkers() {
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
}
