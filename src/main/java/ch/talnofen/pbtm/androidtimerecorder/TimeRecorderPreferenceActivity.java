/*
 * Shows the preference screen built from the XML resource and keeps this activity's orientation
 * and the shared duration format in step with the default shared preferences. onCreate reads the
 * "preventLandscapeMode" flag once and locks portrait or leaves orientation unspecified. While the
 * activity is resumed it listens for preference changes, reapplies that flag and passes the stored
 * "duration_format" to DataMediator. The listener is added in onResume and removed in onPause, so
 * changes made while paused do not reach this activity.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderPreferenceActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  public static final @NotNull String PREFERENCE_USE_ALTERNATE_EXPORT_METHOD = "use_alternate_export_method";
  public static final @NotNull String PREFERENCE_DONT_SHOW_BACKUP_TIP = "dont_show_backup_tip";

  @Override
  protected void onCreate(final @Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.preferences);

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    final boolean preventLandscapeMode = preferences.getBoolean("preventLandscapeMode", false);
    setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  protected void onPause() {
    super.onPause();

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Unregistering here balances the registration in onResume, so the preferences object does not
    // keep calling back into a paused activity.
    preferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    preferences.registerOnSharedPreferenceChangeListener(this);
  }

  /** {@inheritDoc} */
  @Override
  public void onSharedPreferenceChanged(final @NotNull SharedPreferences sharedPreferences,
                                        final String key) {
    final boolean preventLandscapeMode = sharedPreferences.getBoolean("preventLandscapeMode", false);
    setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    // This runs for every changed key, not only "duration_format". The HOUR_MINUTE default applies
    // when the key is absent, and valueOf throws IllegalArgumentException if the stored string is
    // not a DurationFormat constant name.
    DataMediator.INSTANCE.setDurationFormat(DurationFormat.valueOf(sharedPreferences.getString("duration_format", DurationFormat.HOUR_MINUTE.name())));
  }
}
