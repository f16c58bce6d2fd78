/*
 * Shows an AlertDialog for editing the start and end time of a PredefinedEntry and writes the
 * result through the ContentResolver. The constructor turns the entry's stored offsets into
 * absolute times by adding the value DateUtil.getDateFast returns for hour 0 of the current day.
 * It then wires both time buttons through pickTime and builds the OK and Cancel buttons. The time
 * pickers, updateTextFields and the OK handler all share startMillis and endMillis, and
 * updateTextFields refreshes the labels and the OK button's enabled state after every change. Call
 * showEditDialog after construction to display the dialog.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class EditPredefinedEntryDialog {
    private static final String TAG = "EditPredefinedEntryDialog";

    private AlertDialog alertDialog;

    private Context context;
    /**
     * Absolute times being edited, shared by the pickers, the labels and the OK handler. They are
     * written back to the entry only on OK, so Cancel leaves the entry unchanged.
     */
    private long startMillis;
    private long endMillis;

    private View layout;

    public EditPredefinedEntryDialog(final Context context, final PredefinedEntry predefinedEntry, String title, final DialogInterface.OnClickListener callback) {
        this.context = context;

        long tmpStartMillis = predefinedEntry.getPredefinedEntryStart();
        long tmpEndMillis = predefinedEntry.getPredefinedEntryEnd();

        // The same base is added here and subtracted again on save. An entry stored with start
        // 28,800,000 (8 h) is edited as base + 8 h and is written back as 8 h if left unchanged.
        final long midnight = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);

        startMillis = tmpStartMillis + midnight;
        endMillis = tmpEndMillis + midnight;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.edit_predefined_entry_dialog, null);
        builder.setView(layout);

        Button startTimePicker = (Button) layout.findViewById(R.id.starttimepicker);
        Button endTimePicker = (Button) layout.findViewById(R.id.endtimepicker);

        pickTime(startTimePicker, true);
        pickTime(endTimePicker, false);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Equal start and end pass this check; only a start after the end shows the error
                // alert. updateTextFields normally disables OK in that case, so this is a second
                // guard.
                if (startMillis > endMillis) {
                    new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.validation_error_title).setMessage(R.string.startmillis_must_be_before_endmillis)
                            .setNeutralButton(R.string.ok, null).show();
                } else {
                    // Subtracting the same base used at construction turns the edited times back
                    // into offsets before the seconds are truncated.
                    predefinedEntry.setEntryStartEnd(startMillis - midnight, endMillis - midnight);
                    predefinedEntry.truncateSeconds();

                    ContentValues entryValues = new ContentValues();
                    entryValues.put("predefined_entry_start", predefinedEntry
                            .getPredefinedEntryStart());
                    entryValues.put("predefined_entry_end", predefinedEntry
                            .getPredefinedEntryEnd());
                    entryValues.put("predefined_entry_type", predefinedEntry
                            .getPredefinedEntryType().name());

                    // An id of -1 marks an entry not yet in the provider. It is inserted, takes
                    // the id parsed from the returned URI, and is added to DataMediator's list;
                    // otherwise the existing row is updated by _id.
                    if (predefinedEntry.getPredefinedEntryId() == -1) {
                        Uri addedUri = context.getContentResolver().insert(TimeRecorderProvider.PredefinedEntry.CONTENT_URI,
                                entryValues);
                        long id = ContentUris.parseId(addedUri);
                        predefinedEntry.setPredefinedEntryId(id);
                        DataMediator.INSTANCE.getPredefinedEntries().add(predefinedEntry);
                    } else {
                        context.getContentResolver().update(TimeRecorderProvider.PredefinedEntry.CONTENT_URI, entryValues, "_id=?",
                                new String[] { String.valueOf(predefinedEntry.getPredefinedEntryId()) });
                    }

                    // The callback runs only after a save, not when validation fails, and receives
                    // the same dialog and button index.
                    callback.onClick(dialog, which);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel also forwards to the callback, so the callback fires for both buttons;
                // the entry is not touched here.
                callback.onClick(dialog, which);
            }
        });

        builder.setTitle(title);

        alertDialog = builder.create();

        // Runs after create() so the button texts show the initial times. The OK button does not
        // exist yet, so updateTextFields skips its enable check on this call.
        updateTextFields();
    }

    public void showEditDialog() {
        alertDialog.show();
    }

    /**
     * Attaches a click listener that opens a TimePickerDialog for the start time (start true) or
     * the end time, prefilled with that time's hour and minute.
     */
    private void pickTime(@NotNull Button button, final boolean start) {
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@NotNull View v) {
                // Kept so that dismissing the picker without confirming can roll back the live
                // updates made by onTimeChanged.
                final long previousMillis = start ? startMillis : endMillis;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(start ? startMillis : endMillis);
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                // A one-element array lets the anonymous listeners both write and read the flag.
                final boolean[] timeSet = { false };

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(@NotNull TimePicker view, int hourOfDay, int minute) {
                        int theHourOfDay = hourOfDay;

                        // midnight as end time means the end of the day
                        if (!start && hourOfDay == 0 && minute == 0) {
                            theHourOfDay = 24;
                        }

                        // startMillis is the base for both values, so the end is computed from the
                        // start's date, not from its own.
                        long millis = DateUtil.getDateFast(startMillis, theHourOfDay, minute, 0);

                        if (start) {
                            startMillis = millis;
                        } else {
                            endMillis = millis;
                        }

                        updateTextFields();

                        // Marks the change as confirmed so the dismiss listener does not restore
                        // previousMillis.
                        timeSet[0] = true;
                    }

                }, hourOfDay, minute, DateFormat.is24HourFormat(context)) {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Applies the same hour mapping as onTimeSet on every change of the
                        // picker, so the buttons and the interval label update while the picker is
                        // open.
                        super.onTimeChanged(view, hourOfDay, minute);

                        int theHourOfDay = hourOfDay;

                        if (!start && hourOfDay == 0 && minute == 0) {
                            theHourOfDay = 24;
                        }

                        long millis = DateUtil.getDateFast(startMillis, theHourOfDay, minute, 0);

                        if (start) {
                            startMillis = millis;
                        } else {
                            endMillis = millis;
                        }

                        updateTextFields();
                    }

                };

                // restore the previous time if the picker was dismissed without setting a time
                timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!timeSet[0]) {
                            if (start) {
                                startMillis = previousMillis;
                            } else {
                                endMillis = previousMillis;
                            }
                            updateTextFields();
                        }
                    }
                });

                AndroidComponentPimper.pimpTimePickerDialog(timePickerDialog);

                timePickerDialog.show();
            }

        });
    }

    /**
     * Writes startMillis and endMillis to the two buttons in the locale's short time format, then
     * fills in the interval label and the error label.
     */
    private void updateTextFields() {
        Button editStartTimeButton = (Button) layout.findViewById(R.id.starttimepicker);
        Button editEndTimeButton = (Button) layout.findViewById(R.id.endtimepicker);

        java.text.DateFormat dateFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        editStartTimeButton.setText(dateFormat.format(new Date(startMillis)));
        editEndTimeButton.setText(dateFormat.format(new Date(endMillis)));

        TextView intervalLabel = (TextView) layout.findViewById(R.id.interval_label);
        if (endMillis - startMillis < 0) {
            intervalLabel.setText("-");
        } else {
            // For 08:00 to 17:30 the difference is 34,200,000 ms, which is formatted as 34,200
            // seconds; a negative span shows "-" instead.
            intervalLabel.setText(DataMediator.INSTANCE.getDurationFormat().format((int) (endMillis - startMillis) / 1000));
        }

        TextView errorLabel = (TextView) layout.findViewById(R.id.error_label);

        // getButton returns null until the dialog has been shown, so the error text and the OK
        // enable state are set only once the dialog is visible.
        Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (okButton != null) {
            if (startMillis > endMillis) {
                errorLabel.setText(R.string.startmillis_must_be_before_endmillis);
                okButton.setEnabled(false);
            } else {
                errorLabel.setText("");
                okButton.setEnabled(true);
            }
        }
    }

}
