package ch.talnofen.tm.androidtimerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test support: starts the app the way Android's launcher does (its launch intent) on the test's fresh app data. */
public final class AppStart {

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
    ActivityController<TimeRecorderActivity> controller =
        Robolectric.buildActivity(TimeRecorderActivity.class, intent).setup();
    idle();
    return controller;
  }

  public static TimeRecorderActivity start() {
    return launch().get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
