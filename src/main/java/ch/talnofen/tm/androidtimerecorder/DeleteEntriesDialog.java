/*
 * Shows a dialog that counts and then deletes recorded entries that fall inside a chosen date
 * range and match a domain, project or task selection. The constructor builds the selection from
 * stored preferences, restores the last saved time-range preset, wires every control and finally
 * shows itself, so a caller only needs to construct it. The fields startDate, endDate and
 * selectedElementsResult, together with the "delete everything" checkbox, are the shared state
 * that each listener changes before calling updateTotal, which recounts matching entries and
 * enables the delete button only when the count is not zero. After the user confirms, deleteData
 * applies the same match rules, deletes each match through TimeRecorderProvider, removes it from
 * the activity's timeline, refreshes the views and starts a sync.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.PresetTimeRange;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.TimeRange;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Dialog zum Löschen von Einträgen nach Zeitspanne und Projekten
 */
public class DeleteEntriesDialog extends Dialog {

    private static final String TAG = "DeleteEntriesDialog";

    /**
     * Passed unchanged to both SelectElementDialogHelper calls, the initial selection and the
     * selection list.
     */
    private static final int PROJECTS_MAX_CHARACTERS_TO_SHOW = 100000;

    /**
     * Source of the entry timeline, the record line, preferences, resources and the fragment
     * manager used by every listener.
     */
    private TimeRecorderActivity timeRecorderActivity;

    private TextView totalLabel;

    private Button deleteButton;

    private CheckBox deleteEntireTimeRangeCheckBox;

    private Button endDateButton;

    /**
     * Lower bound of the range; it is compared inclusively against each entry's start, so an entry
     * starting exactly at this instant still counts.
     */
    private Date startDate = new Date();

    /**
     * Upper bound of the range; callers always pass endDate + 1 ms, so with an end of 23:59:59.999
     * the effective bound is the next midnight.
     */
    private Date endDate = new Date();

    /**
     * Current domain/project/task selection; replaced whenever the selection dialog reports back,
     * and read by both updateTotal and deleteData so the count shown matches what gets deleted.
     */
    private SelectedElementsResult selectedElementsResult;

    /**
     * Assigned late in the constructor, after the preset listener is attached but before any
     * button text is set; the listeners only use it once clicked, which is after construction.
     */
    private DateFormat df;

    private Button startDateButton;

    private Button selectProjectsButton;

    private Button presetDateButton;

    private TextView projectsTextView;

    /**
     * Label of the last chosen preset, shown in brackets in front of the total; set to null when a
     * date is picked by hand, so the tag only appears while the range still comes from a preset.
     */
    private String timeRangePresetTitle = null;

    public DeleteEntriesDialog(final TimeRecorderActivity timeRecorderActivity) {
        super(timeRecorderActivity);
        this.timeRecorderActivity = timeRecorderActivity;

        ArrayList<Domain> displayedDomains = new ArrayList<>();
        ArrayList<Project> displayedProjects = new ArrayList<>();
        ArrayList<Task> displayedTasks = new ArrayList<>();

        // The selection depth is stored per screen under its own key, defaulting to 1, so this
        // dialog keeps its level separate from other filters.
        int selectionLevel = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getInt("filter_selection_level_delete_entries", 1);
        // The three display lists start empty; the helper builds the initial selection for the
        // stored level and its text for the projects label.
        selectedElementsResult = SelectElementDialogHelper.getInstance().getSelectedProjectResult(getContext(), selectionLevel, displayedDomains, displayedProjects, displayedTasks, PROJECTS_MAX_CHARACTERS_TO_SHOW);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_entries_dialog);

        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first; nothing is deleted unless the positive button is
                // pressed.
                new AlertDialog.Builder(timeRecorderActivity)
                        .setIcon(R.drawable.ic_help_outline_40dp)
                        .setTitle(R.string.delete_entries_menu)
                        .setMessage(R.string.really_delete_entries)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the live checkbox state and dates at the moment of
                                // confirmation; the dialog is dismissed afterwards even if
                                // deleteData logged an exception.
                                deleteData(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        });
        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        projectsTextView = findViewById(R.id.projects_text);
        selectProjectsButton = findViewById(R.id.select_projects_button);

        projectsTextView.setText(selectedElementsResult.getText());

        // Called by the selection list once the user confirms; it persists the level and the three
        // visibility flags so the next opening starts from them, then swaps in the new selection
        // and recounts.
        final SelectElementsCallback selectElementsCallback = new SelectElementsCallback() {
            public void update(SelectedElementsResult selectedResult) {
                SharedPreferences.Editor preferencesEditor = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).edit();
                preferencesEditor.putInt("filter_selection_level_delete_entries", selectedResult.getSelectionLevel());
                preferencesEditor.putBoolean("filter_selection_visible_delete_entries", selectedResult.isShowVisible());
                preferencesEditor.putBoolean("filter_selection_invisible_delete_entries", selectedResult.isShowInvisible());
                preferencesEditor.putBoolean("filter_selection_activeonly_delete_entries", selectedResult.isActiveOnly());
                SharedPreferencesUtil.applyOrCommit(preferencesEditor);

                selectedElementsResult = selectedResult;
                projectsTextView.setText(selectedResult.getText());

                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
            }
        };


        selectProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Domain> selectedDomains = new ArrayList<>();

                // Reads the same four keys that the callback above writes, with defaults of level
                // 1 and all flags true when nothing has been stored yet.
                int selectionLevel = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getInt("filter_selection_level_delete_entries", 1);
                boolean showVisible = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_visible_delete_entries", true);
                boolean showInvisible = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_invisible_delete_entries", true);
                boolean showActiveOnly = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_activeonly_delete_entries", true);

                // The current selection lists are handed in so the list opens with the existing
                // choices checked; the result arrives only through selectElementsCallback.
                SelectElementDialogHelper.getInstance().showElementSelectionList(timeRecorderActivity, R.string.selection, DataMediator.Level.valueOf(selectionLevel), false, false, false, null, null, selectedElementsResult.getSelectedDomains(), selectedElementsResult.getSelectedProjects(), selectedElementsResult.getSelectedTasks(), showVisible, showInvisible, showActiveOnly, selectElementsCallback, null, null, PROJECTS_MAX_CHARACTERS_TO_SHOW);
            }
        });

        deleteEntireTimeRangeCheckBox = findViewById(R.id.checkbox_delete_everything);
        startDateButton = findViewById(R.id.start_date_button);
        endDateButton = findViewById(R.id.end_date_button);
        presetDateButton = findViewById(R.id.preset_date_button);
        presetDateButton = findViewById(R.id.preset_date_button);
        presetDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored first day of the month is read as a string and parsed; the default
                // "25" is used when the preference has never been set.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DataMediator.INSTANCE.getTimeRecorderActivity());
                int firstDayOfMonth = Integer.parseInt(sharedPreferences.getString("first_day_of_month", "25"));
                Resources resources = timeRecorderActivity.getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
                // The order of this array must match the case numbers in the switch below, since
                // the click handler receives only the item index; moving an entry here without
                // moving its case would apply the wrong range.
                final String[] items = {
                        resources.getString(PresetTimeRange.TODAY.getTranslationId()),
                        resources.getString(PresetTimeRange.YESTERDAY.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_AND_LAST_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_MONTH.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_MONTH.getTranslationId()),
                        resources.getString(R.string.preset_daterange_this_month_custom).replace("{0}", firstDayOfMonth + "").replace("{1}", ((firstDayOfMonth - 1) + "")),
                        resources.getString(PresetTimeRange.THIS_YEAR.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_YEAR.getTranslationId()),
                        resources.getString(PresetTimeRange.ALL.getTranslationId())
                };

                final AlertDialog[] dialogs = new AlertDialog[1];
                builder.setTitle(R.string.preset_daterange_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Fallback for an index outside 0–10: the range stays "now to now" while
                        // the title is still taken from the item.
                        TimeRange timeRange = new TimeRange(new Date(), new Date());
                        timeRangePresetTitle = items[which];
                        switch (which) {
                            case 0:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.TODAY, timeRecorderActivity);
                                // Each branch stores the preset's enum name under
                                // deleteentries_time_range so the constructor can restore the same
                                // preset the next time the dialog opens.
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.TODAY.name()).commit();
                                break;
                            case 1:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.YESTERDAY, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.YESTERDAY.name()).commit();
                                break;
                            case 2:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.THIS_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.THIS_WEEK.name()).commit();
                                break;
                            case 3:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.THIS_AND_LAST_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.THIS_AND_LAST_WEEK.name()).commit();
                                break;
                            case 4:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.LAST_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.LAST_WEEK.name()).commit();
                                break;
                            case 5:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.THIS_MONTH, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.THIS_MONTH.name()).commit();
                                break;
                            case 6:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.LAST_MONTH, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.LAST_MONTH.name()).commit();
                                break;
                            case 7:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.THIS_MONTH_CUSTOM, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.THIS_MONTH_CUSTOM.name()).commit();
                                break;
                            case 8:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.THIS_YEAR, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.THIS_YEAR.name()).commit();
                                break;
                            case 9:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.LAST_YEAR, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.LAST_YEAR.name()).commit();
                                break;
                            case 10:
                                timeRange = TimeRange.calculatePresetDates(PresetTimeRange.ALL, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                                        .putString("deleteentries_time_range", PresetTimeRange.ALL.name()).commit();
                                break;
                            default:
                                break;
                        }

                        // Dates come from the preset calculation, so the end date is whatever
                        // TimeRange returns, not the 23:59:59.999 value set by the end-date
                        // picker.
                        startDate = timeRange.getStartDate();
                        endDate = timeRange.getEndDate();

                        startDateButton.setText(df.format(startDate));
                        endDateButton.setText(df.format(endDate));

                        // Recounts with the new range; timeRangePresetTitle is already set, so the
                        // label shows the preset name in brackets.
                        updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                    }
                });
                dialogs[0] = builder.create();
                dialogs[0].show();
            }
        });
        totalLabel = findViewById(R.id.total_label);

        // Filter nach Zeitraum
        PresetTimeRange timeRange = PresetTimeRange.valueOf(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("deleteentries_time_range", PresetTimeRange.TODAY.name()));
        Logger.info(TAG, "presetTimeRange = " + timeRange);
        // ALL is represented by the checkbox rather than by dates, so startDate and endDate stay
        // at "now" in that case and are ignored while the box is checked.
        if (timeRange == null || timeRange == PresetTimeRange.ALL) {
            deleteEntireTimeRangeCheckBox.setChecked(true);
        } else {
            // This runs before the checkbox listener is attached at the line further down, so
            // restoring the state does not write the preference back or trigger a recount.
            deleteEntireTimeRangeCheckBox.setChecked(false);

            TimeRange startAndEndDate = TimeRange.calculatePresetDates(timeRange, timeRecorderActivity);
            startDate = startAndEndDate.getStartDate();
            endDate = startAndEndDate.getEndDate();
        }

        // Date and preset controls are only usable when a limited range applies; a checked box
        // makes the dates irrelevant.
        startDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
        endDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
        presetDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());

        // First count ignores the range; it is replaced by the recount near the end of the
        // constructor, which uses the checkbox's real state.
        updateTotal(true, startDate.getTime(), endDate.getTime() + 1L);

        long earliestDayStart;
        if (timeRecorderActivity.getOverallEntryTimeline().getEntryContainers().size() > 0) {
            earliestDayStart = Math.min(Long.MAX_VALUE, timeRecorderActivity.getOverallEntryTimeline().getEntryContainers().get(0).getDayStart());
        }

        // Uses the device's short date format so the button captions follow the user's locale
        // settings.
        df = android.text.format.DateFormat.getDateFormat(timeRecorderActivity);

        startDateButton.setText(df.format(startDate));
        endDateButton.setText(df.format(endDate));
        deleteEntireTimeRangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking stores ALL; unchecking stores TODAY, but the dates already on screen
                // are kept, so TODAY only takes effect when the dialog is built again.
                if (deleteEntireTimeRangeCheckBox.isChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                            .putString("deleteentries_time_range", PresetTimeRange.ALL.name()).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit()
                            .putString("deleteentries_time_range", PresetTimeRange.TODAY.name()).commit();
                }
                // Recounts first and then toggles the date controls, so the label always reflects
                // the box's new state.
                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                startDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
                endDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
                presetDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar dayCalendar = Calendar.getInstance();

                // The picker opens on the calendar day of the current startDate.
                dayCalendar.setTimeInMillis(DateUtil.getDateFast(startDate.getTime(), 0, 0, 0));
                int year = dayCalendar.get(Calendar.YEAR);
                int month = dayCalendar.get(Calendar.MONTH);
                int day = dayCalendar.get(Calendar.DAY_OF_MONTH);

                // Chooses between the platform DatePickerDialog and the material picker library;
                // both paths set the same field and recount in the same way.
                boolean showOldDateTimePicker = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean(
                        "show_old_datetime_picker", false);
                if (showOldDateTimePicker) {
                    final DatePickerDialog dialog = new DatePickerDialog(timeRecorderActivity,
                            new DatePickerDialog.OnDateSetListener() {
                        private boolean alreadyCalled = false;  // only the first callback is handled
                        public void onDateSet(DatePicker view, int selectedYear,
                                int selectedMonth, int selectedDay) {
                            if (!alreadyCalled) {
                                alreadyCalled = true;
                                // Android pickers report months starting at 0, so 1 is added
                                // before DateUtil.getDate; picking 0 as the month (January) yields
                                // month 1.
                                startDate = DateUtil.getDate(selectedYear, selectedMonth + 1, selectedDay);

                                startDateButton.setText(df.format(startDate));

                                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                            }
                        }
                    }, year, month, day);
                    // Both picker listeners are new objects on each click, so the alreadyCalled
                    // guard resets every time the button is pressed.
                    AndroidComponentPimper.pimpDatePickerDialog(dialog);
                    dialog.show();
                } else {
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                        private boolean alreadyCalled = false;  // only the first callback is handled
                        @Override
                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int selectedYear, int selectedMonth, int selectedDay) {
                            if (!alreadyCalled) {
                                alreadyCalled = true;
                                startDate = DateUtil.getDate(selectedYear, selectedMonth + 1, selectedDay);

                                startDateButton.setText(df.format(startDate));

                                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                            }
                        }
                    }, year, month, day);
                    dialog.setCancelable(true);
                    // The dark theme is used whenever the app's light theme is off, so the picker
                    // matches the rest of the app.
                    dialog.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dialog.vibrate(false);
                    dialog.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");
                }
                // Cleared as soon as the picker opens, so the next recount drops the preset tag,
                // even if the user only cancels and a later change triggers it.
                timeRangePresetTitle = null;
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar dayCalendar = Calendar.getInstance();

                dayCalendar.setTimeInMillis(DateUtil.getDateFast(endDate.getTime(), 0, 0, 0));
                int year = dayCalendar.get(Calendar.YEAR);
                int month = dayCalendar.get(Calendar.MONTH);
                int day = dayCalendar.get(Calendar.DAY_OF_MONTH);

                boolean showOldDateTimePicker = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean(
                        "show_old_datetime_picker", false);
                if (showOldDateTimePicker) {
                    final DatePickerDialog dialog = new DatePickerDialog(timeRecorderActivity,
                            new DatePickerDialog.OnDateSetListener() {
                        private boolean alreadyCalled = false;  // only the first callback is handled
                        public void onDateSet(DatePicker view, int selectedYear,
                                int selectedMonth, int selectedDay) {
                            if (!alreadyCalled) {
                                alreadyCalled = true;
                                // The end date is pushed to 23:59:59.999 of the chosen day; with
                                // the +1 ms added by callers, picking the 10th makes the bound
                                // midnight at the start of the 11th, so an entry ending exactly at
                                // that midnight is still counted.
                                endDate = DateUtil.getDate(selectedYear, selectedMonth + 1, selectedDay, 23, 59, 59, 999);

                                endDateButton.setText(df.format(endDate));

                                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                            }
                        }
                    }, year, month, day);
                    AndroidComponentPimper.pimpDatePickerDialog(dialog);
                    dialog.show();
                } else {
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                        private boolean alreadyCalled = false;  // only the first callback is handled
                        @Override
                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int selectedYear, int selectedMonth, int selectedDay) {
                            if (!alreadyCalled) {
                                alreadyCalled = true;
                                endDate = DateUtil.getDate(selectedYear, selectedMonth + 1, selectedDay, 23, 59, 59, 999);

                                endDateButton.setText(df.format(endDate));

                                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);
                            }
                        }
                    }, year, month, day);
                    dialog.setCancelable(true);
                    dialog.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dialog.vibrate(false);
                    dialog.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");
                }
                timeRangePresetTitle = null;
            }
        });

        // Final recount with the checkbox's restored state and the dates set above; this result is
        // what the user first sees.
        updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1L);

        // Repeats the enable/disable step after all listeners are in place, keeping the controls
        // in line with the restored checkbox.
        startDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
        endDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
        presetDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());

        // The dialog shows itself as the last step, so every view and listener is ready before it
        // appears.
        show();
    }

    /**
     * Counts entries matching both the range and the selection, writes the count into totalLabel
     * and enables the delete button only for a non-zero total; it changes no data.
     */
    private void updateTotal(boolean deleteEntireTimeRange, long startTime, long endTime) {
        int total = 0;
        // getEntries(0L) is walked completely on each call, so every checkbox, date or selection
        // change costs one pass over all entries.
        Iterator<Entry> iterator = timeRecorderActivity.getOverallEntryTimeline().getEntries(0L).iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();

            // An entry counts only if it lies fully inside the range: start >= startTime and end
            // <= endTime. With the 10th selected, an entry from 23:00 on the 9th to 01:00 on the
            // 10th is left out because it starts too early.
            if (deleteEntireTimeRange || (entry.getEntryStartMovedToCurrentTimeZone() >= startTime && entry.getEntryEndMovedToCurrentTimeZone() <= endTime)) {
                boolean accept = false;

                Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());

                // An entry matches if its task, its project or its project's domain is selected,
                // so selecting a domain covers all its projects and tasks without listing them.
                if (selectedElementsResult.getSelectedTasks().contains(task)
                        || selectedElementsResult.getSelectedProjects().contains(entry.getProject())
                        || selectedElementsResult.getSelectedDomains().contains(entry.getProject().getDomain())) {
                    accept = true;
                }

                if (accept) {
                    total++;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        if (timeRangePresetTitle != null) {
            sb.append("[").append(timeRangePresetTitle).append("]   ");
        }
        // The {0} placeholder in the resource string is replaced by the count, e.g. 12 entries
        // give the text with "12" in place of {0}.
        sb.append(timeRecorderActivity.getResources().getString(R.string.total_number_of_entries_to_delete).replace("{0}", String.valueOf(total)));

        totalLabel.setText(sb.toString());

        // With nothing to delete the confirm flow cannot even start, since the delete button is
        // the only way to reach deleteData.
        deleteButton.setEnabled(total != 0);
    }

    /**
     * Uses the same range and selection tests as updateTotal, so the number of deleted entries
     * matches the total shown when the user confirmed.
     */
    private void deleteData(boolean deleteEntireTimeRange, long startTime, long endTime) {
        try {
            int totalDeleted = 0;
            // Matches are collected here and removed from the timeline only after the loop, so the
            // loop never changes the timeline it is walking.
            ArrayList<Entry> deletedEntries = new ArrayList<>();
            Iterator<Entry> iterator = timeRecorderActivity.getOverallEntryTimeline().getEntries(0L).iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();

                boolean accept = false;

                Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());

                if (selectedElementsResult.getSelectedTasks().contains(task)
                        || selectedElementsResult.getSelectedProjects().contains(entry.getProject())
                        || selectedElementsResult.getSelectedDomains().contains(entry.getProject().getDomain())) {
                    accept = true;
                }

                // The selection is tested first and the range second, the reverse of updateTotal;
                // the combined result is the same.
                if ((deleteEntireTimeRange || (entry.getEntryStartMovedToCurrentTimeZone() >= startTime && entry.getEntryEndMovedToCurrentTimeZone() <= endTime)) && accept) {
                    deletedEntries.add(entry);

                    // The provider's return value is summed, so totalDeleted reports what storage
                    // actually removed rather than the number of matches.
                    totalDeleted += TimeRecorderProvider.deleteEntry(timeRecorderActivity, entry);
                }
            }

            Logger.info(TAG, "deleteData total deleted entries: " + totalDeleted);

            // The selected entry is cleared before entries are removed, so the record line does
            // not keep pointing at an entry that no longer exists.
            timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().setSelectedEntry(null, true);

            for (Entry deletedEntry : deletedEntries) {
                timeRecorderActivity.getOverallEntryTimeline().removeEntry(deletedEntry, false);
            }

            // Listeners are notified once after all removals rather than per entry, since
            // removeEntry is called with false each time.
            timeRecorderActivity.getOverallEntryTimeline().notifyEntriesChanged();
            timeRecorderActivity.getOverallEntryTimeline().notifyContentChanged();

            // A sync is started after local deletion so the removals reach the synchronized copy;
            // it runs even when nothing matched.
            SyncUtil.getInstance().performSync(timeRecorderActivity, false);
        } catch (Exception e) {
            // Any failure is only logged; entries already deleted before the exception stay
            // deleted and the timeline may not have been updated for them.
            Logger.error(TAG, "deleteData ", e);
        }
    }

}
