/*
 * Builds an alert dialog for editing the start and end time of a predefined entry, whose times are
 * stored as offsets from midnight. The constructor turns those offsets into absolute times on
 * today's date and wires both time buttons to pickers that write back into startMillis and
 * endMillis. On OK the times are turned back into offsets and, unless oneTimePause is set,
 * inserted or updated through the content resolver before the callback runs. showEditDialog shows
 * the dialog before calling updateTextFields, because that method enables or disables the dialog's
 * positive button.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

import java.util.Calendar;
import java.util.Date;

public class EditPredefinedEntryDialog {
  private static final String TAG = "EditPredefinedEntryDialog";

  private Activity activity;
  private View layout;
  /**
   * Absolute start and end timestamps on today's date; the picker callbacks change them and the OK
   * handler reads them.
   */
  private long startMillis;
  private long endMillis;
  private AlertDialog alertDialog;
  /**
   * Holds the interval label's original color so it can be restored after the red error state.
   */
  int normalTextColor = 0;

  public EditPredefinedEntryDialog(final Activity activity, final PredefinedEntry predefinedEntry,
      String headline, final boolean oneTimePause, final DialogInterface.OnClickListener callback) {
    this.activity = activity;
    // Base that stored offsets are added to here and subtracted from on OK; an offset of
    // 28,800,000 ms becomes startOfDay + 28,800,000 and returns unchanged if the user edits
    // nothing.
    final long startOfDay = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);
    startMillis = predefinedEntry.getPredefinedEntryStart() + startOfDay;
    endMillis = predefinedEntry.getPredefinedEntryEnd() + startOfDay;

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layout = inflater.inflate(R.layout.edit_predefined_entry_dialog, null);
    // Read before updateTextFields can ever turn the label red.
    normalTextColor = ((TextView) layout.findViewById(R.id.interval_label)).getCurrentTextColor();

    builder.setView(layout);

    final Button startTimeButton = layout.findViewById(R.id.starttimepicker);
    final Button endTimeButton = layout.findViewById(R.id.endtimepicker);

    // true makes the listener write startMillis, false makes it write endMillis.
    pickTime(startTimeButton, true);
    pickTime(endTimeButton, false);

    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // updateTextFields already disables OK while end is before start; this check also guards
        // the click itself, showing an error and skipping both the save and the callback.
        if (startMillis > endMillis) {
          new AlertDialog.Builder(activity)
          .setIcon(R.drawable.ic_error_outline_40dp)
          .setTitle(R.string.validation_error_title)
          .setMessage(R.string.startmillis_must_be_before_endmillis)
          .setNeutralButton(R.string.ok, null)
          .show();
        }
        else {
          // Subtracting the same startOfDay gives offsets from midnight again, and seconds are
          // dropped before the values are written.
          predefinedEntry.setEntryStartEnd(startMillis - startOfDay, endMillis - startOfDay);
          predefinedEntry.truncateSeconds();
          ContentValues values = new ContentValues();
          values.put("predefined_entry_start", predefinedEntry.getPredefinedEntryStart());
          values.put("predefined_entry_end", predefinedEntry.getPredefinedEntryEnd());
          values.put("predefined_entry_type", predefinedEntry.getPredefinedEntryType().name());
          // For a one-time pause the entry object is still updated for the callback but nothing is
          // written to the provider.
          if (!oneTimePause) {
            // An id of -1 marks an entry not yet stored: it is inserted, given the id parsed from
            // the returned URI and added to the shared list; any other id updates the row with
            // that _id.
            if (predefinedEntry.getPredefinedEntryId() == -1) {
              final Uri uri = activity.getContentResolver().insert(TimeRecorderProvider.PredefinedEntry.CONTENT_URI, values);
              long newProjectId = ContentUris.parseId(uri);
              predefinedEntry.setPredefinedEntryId(newProjectId);
              DataMediator.INSTANCE.getPredefinedEntries().add(predefinedEntry);
            }
            else {
              activity.getContentResolver().update(TimeRecorderProvider.PredefinedEntry.CONTENT_URI, values, "_id=?",
                  new String[] { String.valueOf(predefinedEntry.getPredefinedEntryId()) });
            }
          }
          callback.onClick(dialog, which);
        }
      }
    });

    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Cancel reaches the callback only for stored entries, not for a one-time pause.
        if (!oneTimePause) {
          callback.onClick(dialog, which);
        }
      }
    });

    builder.setTitle(headline);
    alertDialog = builder.create();
  }

  public void showEditDialog() {
    // Shown first so the positive button exists when updateTextFields enables or disables it.
    alertDialog.show();
    updateTextFields();
  }

  /**
   * Opens either the platform picker or the material picker, chosen by the
   * "show_old_datetime_picker" preference, and remembers the old value so a picker closed without
   * confirming restores it.
   */
  private void pickTime(final Button button, final boolean start) {
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        long oldMillis = 0;

        if (start) {
          oldMillis = startMillis;
        }
        else {
          oldMillis = endMillis;
        }
        final long previousMillis = oldMillis;
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start ? startMillis : endMillis);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);


        // One-element array so the anonymous listeners can set it; it records whether the user
        // confirmed a time, which decides if dismiss or cancel reverts.
        final boolean staticTimeSet[] = new boolean[] { false };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean("show_old_datetime_picker", false)) {

          final TimePickerDialog dialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourofDay, int minuteofHour) {
              // Midnight chosen as the end means the end of the day, so 08:00 to 00:00 gives a
              // 16-hour interval instead of a negative one.
              if (!start && (hourofDay == 0) && (minuteofHour == 0)) {
                hourofDay = 24;
              }
              // Both start and end use startMillis as the date base, keeping them on the same day.
              long timeInMillis = DateUtil.getDateFast(startMillis, hourofDay, minuteofHour, 0);
              if (start) {
                startMillis = timeInMillis;
              }
              else {
                endMillis = timeInMillis;
              }
              updateTextFields();
              staticTimeSet[0] = true;
            }
          }, hour, minute, DateFormat.is24HourFormat(activity)) {
            // Updates the fields live while the wheel turns without setting the confirmed flag, so
            // closing the dialog without OK undoes these changes.
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
              super.onTimeChanged(view, hour, minute);
              if (!start && (hour == 0) && (minute == 0)) {
                hour = 24;
              }
              long timeInMillis = DateUtil.getDateFast(startMillis, hour, minute, 0);
              if (start) {
                startMillis = timeInMillis;
              }
              else {
                endMillis = timeInMillis;
              }
              updateTextFields();
            }
          };
          // Also runs after a confirmed pick, but then the flag is already true and nothing is
          // reverted.
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
              if (!staticTimeSet[0]) {
                if (start) {
                  startMillis = previousMillis;
                }
                else {
                  endMillis = previousMillis;
                }
                updateTextFields();
              }
            }
          });
          AndroidComponentPimper.pimpTimePickerDialog(dialog);
          dialog.show();
        }
        else {
          // The material picker has no live update, so only onTimeSet changes a value and
          // cancelling restores the saved one.
          com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout view, int hour, int minute) {
              if (!start && (hour == 0) && (minute == 0)) {
                hour = 24;
              }
              long timeInMillis = DateUtil.getDateFast(startMillis, hour, minute, 0);
              if (start) {
                startMillis = timeInMillis;
              }
              else {
                endMillis = timeInMillis;
              }
              updateTextFields();
              staticTimeSet[0] = true;
            }
          }, hour, minute, DateFormat.is24HourFormat(activity));
          // Dark picker theme whenever the app's light theme is off.
          tpd.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
          tpd.vibrate(false);
          tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              if (!staticTimeSet[0]) {
                if (start) {
                  startMillis = previousMillis;
                }
                else {
                  endMillis = previousMillis;
                }
                updateTextFields();
              }
            }
          });
          tpd.show(activity.getFragmentManager(), "Timepickerdialog");
        }
      }
    });
  }

  /**
   * Shows both times in the short time format and either the duration or a red error in the label,
   * and disables OK while end is before start.
   */
  private void updateTextFields() {
    TextView interval_label;
    java.text.DateFormat df;
    Button startTimeButton;
    Button endTimeButton;

    startTimeButton = layout.findViewById(R.id.starttimepicker);
    endTimeButton = layout.findViewById(R.id.endtimepicker);
    df = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    startTimeButton.setText(df.format(new Date(startMillis)));
    endTimeButton.setText(df.format(new Date(endMillis)));

    interval_label = layout.findViewById(R.id.interval_label);
    final Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if (endMillis - startMillis < 0) {
      interval_label.setTextColor(Color.RED);
      interval_label.setText(R.string.startmillis_must_be_before_endmillis);
      button.setEnabled(false);
    }
    else {
      interval_label.setTextColor(normalTextColor);
      // The difference is cast to int before dividing by 1000; 08:00 to 16:30 is 30,600,000 ms,
      // which gives 30,600 seconds.
      interval_label.setText(DataMediator.INSTANCE.getDurationFormat().format((int) (endMillis - startMillis) / 1000,
          "0m"));
      button.setEnabled(true);
    }

  }

}
