/*
 * Shows a dialog where the user picks domains, projects or tasks and a date range, counts the
 * recorded entries that match, and exports them as a CSV file through an Android send chooser. The
 * constructor wires every widget and restores the last selection level, filter flags, time-range
 * preset and alternate-export choices from preferences. Each change of selection or dates calls
 * updateTotal, which recounts entries from the activity's entry timeline and enables the export
 * button only when the count is non-zero. Pressing export turns the selection into a project list
 * plus a map of project ID to tasks and hands both to exportData, which builds the text with the
 * static createExportString, writes the file and starts the chooser. The fields startDate,
 * endDate, selectedElementsResult and timeRangePresetTitle are shared state: the listeners update
 * them and updateTotal reads them.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.Contract;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Duration;
import ch.talnofen.tm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.tm.androidtimerecorder.util.IOUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.PresetTimeRange;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.TimeRange;
import ch.talnofen.tm.androidtimerecorder.util.csv.CSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Modal export dialog that its own constructor builds and shows, so callers only create it with
 * the activity whose entry timeline, preferences and files it uses.
 */
public class ExportDialog extends Dialog {

    /**
     * Log tag for every Logger call in this class.
     */
    private static final String TAG = "ExportDialog";

    /**
     * Character limit passed to the selection helper for the text that sums up the chosen
     * elements, both for the initial result and when the selection list is reopened.
     */
    private static final int PROJECTS_MAX_CHARACTERS_TO_SHOW = 100000;

    /**
     * Current range bounds. Both start as the moment of construction and are then overwritten by a
     * stored preset, a preset chosen in the dialog or the date pickers. The end picker sets
     * 23:59:59.999 of the chosen day, which is why callers pass endDate plus one millisecond as
     * the upper bound.
     */
    private Date startDate = new Date();
    private Date endDate = new Date();
    /**
     * Label of the last preset picked in the preset dialog. updateTotal puts it in brackets before
     * the count, and either date button resets it to null.
     */
    private String timeRangePresetTitle = null;

    /**
     * Host activity. It supplies the entry timeline, its private preferences, resources, the files
     * directory and the fragment manager.
     */
    private final TimeRecorderActivity timeRecorderActivity;

    /**
     * Current selection of domains, projects and tasks with its level. The selection callback
     * replaces it as a whole, and the export button and updateTotal read it.
     */
    private SelectedElementsResult selectedElementsResult;

    /**
     * Enabled only while updateTotal finds at least one matching entry.
     */
    private Button exportButton;
    private TextView projectsTextView;
    private Button selectProjectsButton;
    private CheckBox exportAllCheckBox;
    private Button startDateButton;
    private Button endDateButton;
    private Button presetDateButton;
    /**
     * Only one of these two can be checked at a time. Their states decide how exportData stores
     * and shares the file.
     */
    private CheckBox checkBoxAlternateExportMethod1;
    private CheckBox checkBoxAlternateExportMethod2;

    /**
     * Shows the optional preset label and the number of entries that would be exported.
     */
    private TextView totalLabel;
    /**
     * Device's locale date format. It is assigned near the end of the constructor and used for the
     * date button labels and after each pick.
     */
    private DateFormat dateFormat;

    /**
     * Builds the whole dialog and shows it at the end. Order matters: the content view must be set
     * before any findViewById, and dateFormat must be assigned before the date buttons get their
     * labels. Listeners created early read fields such as exportAllCheckBox that are assigned
     * further down. This works because no listener can fire before the constructor has finished.
     */
    public ExportDialog(final TimeRecorderActivity timeRecorderActivity) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;

        // Empty lists handed to the helper, which builds the initial selection result from them
        // and the stored selection level.
        ArrayList<Domain> selectedDomains = new ArrayList<>();
        ArrayList<Project> selectedProjects = new ArrayList<>();
        ArrayList<Task> selectedTasks = new ArrayList<>();

        // Level code of the last confirmed selection, from the activity's private preferences. The
        // value 1 is used before any selection has been saved. The key must match exactly the one
        // written by the selection callback and read by the select button.
        int selectionLevel = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE)
                .getInt("filter_selection_level_expot_entries", 1);

        selectedElementsResult = SelectElementDialogHelper.getInstance().getSelectedProjectResult(
                getContext(), selectionLevel, selectedDomains, selectedProjects, selectedTasks,
                PROJECTS_MAX_CHARACTERS_TO_SHOW);

        // Must come before setContentView, because Android only accepts window feature requests
        // before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.export_data_dialog);

        exportButton = findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Converts the selection into what exportData expects: the projects to include
                // and, for each project ID, the tasks whose entries may be exported.
                final ArrayList<Project> exportProjects;
                final ConcurrentHashMap<String, ArrayList<Task>> exportTasks;

                // Task level: the chosen tasks are grouped by their project ID and each owning
                // project is collected once. Example: tasks T1 and T2 of project P and T3 of
                // project Q give the map {P: [T1, T2], Q: [T3]} and the projects [P, Q].
                if (selectedElementsResult.getSelectionLevel() == DataMediator.Level.TASK.getCode()) {
                    exportProjects = new ArrayList<Project>();
                    exportTasks = new ConcurrentHashMap<>();
                    for (final Task selectedTask : selectedElementsResult.getSelectedTasks()) {
                        ArrayList<Task> selectedProjectTasks = exportTasks.get(selectedTask.getProject().getProjectID());
                        if (selectedProjectTasks == null) {
                            selectedProjectTasks = new ArrayList<Task>();
                            exportTasks.put(selectedTask.getProject().getProjectID(), selectedProjectTasks);
                        }
                        selectedProjectTasks.add(selectedTask);

                        // The contains check keeps a project from being listed twice when several
                        // of its tasks are selected.
                        if (!exportProjects.contains(selectedTask.getProject())) {
                            exportProjects.add(selectedTask.getProject());
                        }
                    }
                } else if (selectedElementsResult.getSelectionLevel() == DataMediator.Level.PROJECT.getCode()) {
                    // Project level: the chosen project list is used as it is and every task of
                    // each project is allowed, so only the project filter narrows the export.
                    exportProjects = selectedElementsResult.getSelectedProjects();
                    exportTasks = new ConcurrentHashMap<>();
                    for (final Project selectedProject : exportProjects) {
                        final ArrayList<Task> projectTasks = DataMediator.INSTANCE.getProjectTasks(selectedProject.getProjectID());
                        exportTasks.put(selectedProject.getProjectID(), projectTasks);
                    }
                } else if (selectedElementsResult.getSelectionLevel() == DataMediator.Level.DOMAIN.getCode()) {
                    // Domain level: every known project whose domain ID equals a chosen domain's
                    // ID is taken, then all tasks of those projects are allowed. Domain IDs are
                    // compared with equals, not by object identity.
                    final ArrayList<Project> projects = DataMediator.INSTANCE.getProjects();
                    exportProjects = new ArrayList<>();
                    for (final Domain selectedDomain : selectedElementsResult.getSelectedDomains()) {
                        for (final Project project : projects) {
                            if (project.getDomain().getDomainID().equals(selectedDomain.getDomainID())) {
                                exportProjects.add(project);
                            }
                        }
                    }
                    exportTasks = new ConcurrentHashMap<>();
                    for (final Project selectedProject : exportProjects) {
                        final ArrayList<Task> projectTasks = DataMediator.INSTANCE.getProjectTasks(selectedProject.getProjectID());
                        exportTasks.put(selectedProject.getProjectID(), projectTasks);
                    }
                } else {
                    // Unknown level: the code logs and returns without exporting. The dialog stays
                    // open because dismiss is skipped.
                    Logger.error(TAG, "Kein Export - selectedElementsResult.getSelectionLevel() = " + selectedElementsResult.getSelectionLevel());
                    return;
                }

                // One millisecond is added to the end, so an end of 23:59:59.999 becomes midnight
                // of the next day. Entries that end exactly at that midnight then pass the
                // inclusive end check. The Date objects themselves go along only for the summary
                // text.
                exportData(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1, startDate, endDate,
                        checkBoxAlternateExportMethod1.isChecked(), checkBoxAlternateExportMethod2.isChecked(),
                        selectedElementsResult.getText(), exportProjects, exportTasks, timeRecorderActivity);
                // The dialog is dismissed after exportData returns, whether the export succeeded
                // or showed an error toast.
                dismiss();
            }
        });

        // Cancel closes without exporting. Choices that other listeners already wrote to
        // preferences stay stored.
        Button b = findViewById(R.id.cancel_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        projectsTextView = findViewById(R.id.projects_text);
        selectProjectsButton = findViewById(R.id.select_projects_button);

        // Shows the summary text of the restored selection.
        projectsTextView.setText(selectedElementsResult.getText());

        // Called by the selection list when the user confirms. It stores the level and the three
        // filter flags in the activity's private preferences so the next dialog starts with them,
        // then adopts the new result, updates the summary and recounts with the unchanged dates
        // and mode.
        final SelectElementsCallback selectElementsCallback = new SelectElementsCallback() {
            @Override
            public void update(SelectedElementsResult selectedProjectsResult) {
                // Werte in Preferences sichern
                final SharedPreferences.Editor editor = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putInt("filter_selection_level_expot_entries", selectedProjectsResult.getSelectionLevel());
                editor.putBoolean("filter_selection_visible_export_entries", selectedProjectsResult.isShowVisible());
                editor.putBoolean("filter_selection_invisible_export_entries", selectedProjectsResult.isShowInvisible());
                editor.putBoolean("filter_selection_activeonly_export_entries", selectedProjectsResult.isActiveOnly());
                SharedPreferencesUtil.applyOrCommit(editor);

                selectedElementsResult = selectedProjectsResult;

                projectsTextView.setText(selectedProjectsResult.getText());

                updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
            }
        };
        // Reopens the selection list at the stored level and filter flags, with the current
        // domains, projects and tasks already marked. Before anything is saved, the defaults are
        // level 1 and all three flags true.
        selectProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectionLevel = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getInt("filter_selection_level_expot_entries", 1);
                boolean showVisible = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_visible_export_entries", true);
                boolean showInvisible = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_invisible_export_entries", true);
                boolean activeOnly = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("filter_selection_activeonly_export_entries", true);
                SelectElementDialogHelper.getInstance().showElementSelectionList(timeRecorderActivity, R.string.selection, DataMediator.Level.valueOf(selectionLevel),
                        false, false, false,
                        null, null,
                        selectedElementsResult.getSelectedDomains(), selectedElementsResult.getSelectedProjects(), selectedElementsResult.getSelectedTasks(),
                        showVisible, showInvisible, activeOnly,
                        selectElementsCallback, null, null, PROJECTS_MAX_CHARACTERS_TO_SHOW);
            }
        });

        // Assigned only here, after the listeners above that read it were created. Those listeners
        // run later, once the dialog is shown.
        exportAllCheckBox = findViewById(R.id.checkbox_export_everything);
        startDateButton = findViewById(R.id.start_date_button);
        endDateButton = findViewById(R.id.end_date_button);
        presetDateButton = findViewById(R.id.preset_date_button);
        // Offers the preset ranges. Picking one stores its name under exportentries_time_range,
        // sets both dates and refreshes the labels and the count.
        presetDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first day of the custom month comes from the default shared preferences as a
                // string, with 25 as the default. parseInt throws NumberFormatException if the
                // stored text is not a number.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(DataMediator.INSTANCE.getTimeRecorderActivity());
                String strFirstDayMonth = sharedPrefs.getString("first_day_of_month", "25");
                int firstDayOfMonth = Integer.parseInt(strFirstDayMonth);

                final Resources resources = timeRecorderActivity.getResources();
                final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

                // Item order is fixed: the switch below maps position 0 to TODAY through position
                // 10 to ALL, so any change to this list must be mirrored there. The custom entry
                // fills {0} with the first day and {1} with the day before it. With 25 they become
                // 25 and 24.
                final String[] items;
                items = new String[] {
                        resources.getString(PresetTimeRange.TODAY.getTranslationId()),
                        resources.getString(PresetTimeRange.YESTERDAY.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_AND_LAST_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_WEEK.getTranslationId()),
                        resources.getString(PresetTimeRange.THIS_MONTH.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_MONTH.getTranslationId()),
                        resources.getString(R.string.preset_daterange_this_month_custom).replace("{0}", "" + firstDayOfMonth).replace("{1}", "" +  (firstDayOfMonth - 1)),
                        resources.getString(PresetTimeRange.THIS_YEAR.getTranslationId()),
                        resources.getString(PresetTimeRange.LAST_YEAR.getTranslationId()),
                        resources.getString(PresetTimeRange.ALL.getTranslationId())
                };

                final AlertDialog[] dialogs = new AlertDialog[1];
                builder.setTitle(R.string.preset_daterange_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Fallback range from now to now. It is kept only if the position matches
                        // no case.
                        TimeRange preset = new TimeRange(new Date(), new Date());
                        // Remembers the label so updateTotal shows it in brackets before the
                        // count.
                        timeRangePresetTitle = items[item];
                        switch (item) {
                            case 0: /*Diese Tag*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.TODAY, timeRecorderActivity);
                                // commit writes synchronously, so the next dialog's constructor
                                // reads this preset and recalculates its dates.
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.TODAY.name()).commit();
                                break;
                            case 1: /*Gestern*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.YESTERDAY, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.YESTERDAY.name()).commit();
                                break;
                            case 2: /*Diese Woche*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.THIS_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.THIS_WEEK.name()).commit();
                                break;
                            case 3: /*Diese und letzte Woche*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.THIS_AND_LAST_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.THIS_AND_LAST_WEEK.name()).commit();
                                break;
                            case 4: /*Letzte Woche*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.LAST_WEEK, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.LAST_WEEK.name()).commit();
                                break;
                            case 5: /*Dieser Monat*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.THIS_MONTH, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.THIS_MONTH.name()).commit();
                                break;
                            case 6: /*Letzter Monat*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.LAST_MONTH, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.LAST_MONTH.name()).commit();
                                break;
                            case 7: /*Benutzerdef. M*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.THIS_MONTH_CUSTOM, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.THIS_MONTH_CUSTOM.name()).commit();
                                break;
                            case 8: /*Dieses Jahr*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.THIS_YEAR, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.THIS_YEAR.name()).commit();
                                break;
                            case 9: /*Letztes Jahr*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.LAST_YEAR, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.LAST_YEAR.name()).commit();
                                break;
                            case 10: /*Alle*/
                                preset = TimeRange.calculatePresetDates(PresetTimeRange.ALL, timeRecorderActivity);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.ALL.name()).commit();
                                break;
                        }
                        // Applies the preset and shows it. As elsewhere, updateTotal gets an end
                        // one millisecond past endDate.
                        startDate = preset.getStartDate();
                        endDate = preset.getEndDate();
                        startDateButton.setText(dateFormat.format(startDate));
                        endDateButton.setText(dateFormat.format(endDate));
                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), 1 + endDate.getTime());
                    }
                });
                dialogs[0] = builder.create();
                dialogs[0].show();
            }
        });
        checkBoxAlternateExportMethod1 = findViewById(R.id.alternative_export_method_checkbox1);
        checkBoxAlternateExportMethod2 = findViewById(R.id.alternative_export_method_checkbox2);

        // The two alternate methods exclude each other: checking one clears the other. Both may be
        // unchecked, which selects the default FileProvider export.
        checkBoxAlternateExportMethod1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxAlternateExportMethod1.isChecked()) {
                    checkBoxAlternateExportMethod2.setChecked(false);
                }
            }
        });
        checkBoxAlternateExportMethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxAlternateExportMethod2.isChecked()) {
                    checkBoxAlternateExportMethod1.setChecked(false);
                }
            }
        });

        // Android N (API 24) und neuer
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24 on, the alternate methods are hidden and their saved choices are not
            // restored, so the checkboxes keep their layout state.
            LinearLayout linearLayoutAlternateExportMethods = findViewById(R.id.linearlayout_alternative_export_methods);
            linearLayoutAlternateExportMethods.setVisibility(View.GONE);
        } else {
            // Below API 24, the checkboxes restore the methods that the last export saved in the
            // default preferences.
            checkBoxAlternateExportMethod1.setChecked(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("use_alternate_export_method_1", false));
            checkBoxAlternateExportMethod2.setChecked(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("use_alternate_export_method_2", false));
        }

        totalLabel = findViewById(R.id.total_label);

        // Turns the stored preset name back into the enum. valueOf throws IllegalArgumentException
        // for a name it does not know. ALL checks export-everything and leaves both dates at now.
        // Any other preset is recalculated each time the dialog opens rather than restored as
        // fixed dates.
        PresetTimeRange presetTimeRange = PresetTimeRange.valueOf(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("exportentries_time_range", PresetTimeRange.TODAY.name()));
        Logger.info(TAG, "presetTimeRange = " + presetTimeRange);
        if (presetTimeRange == null || presetTimeRange == PresetTimeRange.ALL) {
            exportAllCheckBox.setChecked(true);
        } else {
            exportAllCheckBox.setChecked(false);
            TimeRange preset = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
            startDate = preset.getStartDate();
            endDate = preset.getEndDate();
        }
        // The manual and preset date buttons are usable only when the range is limited.
        startDateButton.setEnabled(!exportAllCheckBox.isChecked());
        endDateButton.setEnabled(!exportAllCheckBox.isChecked());
        presetDateButton.setEnabled(!exportAllCheckBox.isChecked());

        // The first count always uses export-all mode. The call near the end of the constructor
        // replaces it with the count for the actual checkbox state.
        updateTotal(true, startDate.getTime(), 1 + endDate.getTime());

        // Assigned before the date labels below. The preset dialog and both pickers also format
        // with it.
        dateFormat = android.text.format.DateFormat.getDateFormat(timeRecorderActivity);
        startDateButton.setText(dateFormat.format(startDate));
        endDateButton.setText(dateFormat.format(endDate));

        // Attached after the initial setChecked calls, so restoring the state above does not write
        // preferences. Checking stores ALL. Unchecking stores TODAY while the dates on screen stay
        // as they are, so the next dialog opens with today's range.
        exportAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (exportAllCheckBox.isChecked()) {
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.ALL.name()).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("exportentries_time_range", PresetTimeRange.TODAY.name()).commit();
                }
                updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), 1 + endDate.getTime());
                startDateButton.setEnabled(!exportAllCheckBox.isChecked());
                endDateButton.setEnabled(!exportAllCheckBox.isChecked());
                presetDateButton.setEnabled(!exportAllCheckBox.isChecked());
            }
        });

        // Seeds the picker with the day of startDate. Calendar months are zero-based, so the
        // picker receives 0 for January, and the callback passes monthOfYear + 1 to
        // DateUtil.getDate; for example, 0 becomes 1.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(DateUtil.getDateFast(startDate.getTime(), 0, 0, 0));
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);


                // The preference show_old_datetime_picker selects the platform DatePickerDialog.
                // Otherwise a material-style picker from a library is used. Both listeners do the
                // same work.
                if (PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("show_old_datetime_picker", false)) {
                    final DatePickerDialog dpd = new DatePickerDialog(timeRecorderActivity,
                            new DatePickerDialog.OnDateSetListener() {
                                // Makes the listener act at most once per picker, so a repeated
                                // onDateSet call neither changes the date again nor recounts.
                                boolean processed = false;

                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                    if (!processed) {
                                        processed = true;

                                        // Start date taken from the chosen day, with the month
                                        // shifted from the picker's zero-based value.
                                        startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                                        startDateButton.setText(dateFormat.format(startDate));
                                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                                    }
                                }
                            }, year, month, day);
                    AndroidComponentPimper.pimpDatePickerDialog(dpd);
                    dpd.show();
                } else {
                    final com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                            new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                boolean processed = false;

                                @Override
                                public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                    if (!processed) {
                                        processed = true;

                                        startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                                        startDateButton.setText(dateFormat.format(startDate));
                                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                                    }
                                }

                            }, year, month, day);
                    // The picker is cancelable, dark unless the light theme is on, does not
                    // vibrate, and is shown through the activity's fragment manager under a fixed
                    // tag.
                    dpd.setCancelable(true);
                    dpd.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dpd.vibrate(false);
                    // The material picker is a dialog fragment, so it needs the activity's
                    // fragment manager and a tag to be shown.
                    dpd.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");
                }

                // Runs as soon as the picker opens, not when a date is set. Even a cancelled pick
                // therefore drops the preset label at the next recount.
                timeRangePresetTitle = null;
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(DateUtil.getDateFast(endDate.getTime(), 0, 0, 0));
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                if (PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("show_old_datetime_picker", false)) {
                    final DatePickerDialog dpd = new DatePickerDialog(timeRecorderActivity,
                            new DatePickerDialog.OnDateSetListener() {
                                boolean processed = false;

                                @Override
                                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                    if (!processed) {
                                        processed = true;

                                        // The end is the last millisecond of the chosen day,
                                        // 23:59:59.999, so the extra millisecond added for
                                        // comparisons reaches the next midnight.
                                        endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                                        endDateButton.setText(dateFormat.format(endDate));
                                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                                    }
                                }
                            }, year, month, day);
                    AndroidComponentPimper.pimpDatePickerDialog(dpd);
                    dpd.show();
                } else {
                    final com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                            new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                                boolean processed = false;

                                @Override
                                public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
                                    if (!processed) {
                                        processed = true;

                                        endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                                        endDateButton.setText(dateFormat.format(endDate));
                                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                                    }
                                }

                            }, year, month, day);
                    dpd.setCancelable(true);
                    dpd.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dpd.vibrate(false);
                    dpd.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");
                }
                // As with the start button, the preset label is dropped when the picker opens.
                timeRangePresetTitle = null;
            }
        });

        // Final count with the restored checkbox state and dates. It replaces the provisional
        // export-all count.
        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), 1 + endDate.getTime());

        // The constructor shows the dialog itself, so creating the object is enough to display it.
        show();
    }

    /**
     * Counts the entries the current selection would match and shows the result. An entry matches
     * when its task (looked up by ID) is among the selected tasks, its project among the selected
     * projects, or that project's domain among the selected domains. The export button is enabled
     * only for a non-zero count.
     */
    private void updateTotal(final boolean exportAll, final long start, final long ende) {
        int count = 0;

        // Export-all mode walks every container of the activity's timeline without any date test.
        if (exportAll) {
            final EntryContainerList entryContainers = timeRecorderActivity.getOverallEntryTimeline().getEntryContainers();

            for (int i = 0; i < entryContainers.size(); i++) {
                for (final Entry entry : entryContainers.get(i).getEntries()) {
                    Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                    boolean ok = (selectedElementsResult.getSelectedTasks().contains(task) || selectedElementsResult.getSelectedProjects().contains(entry.getProject()) || selectedElementsResult.getSelectedDomains().contains(entry.getProject().getDomain()));
                    if (ok) {
                        count++;
                    }
                }
            }
        } else {
            final EntryContainerList entryContainers = timeRecorderActivity.getOverallEntryTimeline().getEntryContainers();

            // Limited mode maps start and end to container indexes with getIndex and visits only
            // the containers in that index range.
            int startContainer = entryContainers.getIndex(start, 0, true);
            int endContainer = entryContainers.getIndex(ende, 0, true);
            if (startContainer >= 0 || endContainer >= 0) {
                for (int i = startContainer; i <= endContainer; i++) {
                    for (final Entry entry : entryContainers.get(i).getEntries()) {
                        // Both bounds are inclusive and use times shifted to the current time
                        // zone. Callers pass the end already advanced by one millisecond.
                        if (entry.getEntryStartMovedToCurrentTimeZone() >= start && (entry.getEntryEndMovedToCurrentTimeZone() <= ende)) {
                            Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                            boolean ok = (selectedElementsResult.getSelectedTasks().contains(task) || selectedElementsResult.getSelectedProjects().contains(entry.getProject()) || selectedElementsResult.getSelectedDomains().contains(entry.getProject().getDomain()));
                            if (ok) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        // Builds the label, for example "[label]   " (three spaces) followed by the translated
        // total text with {0} replaced by the count.
        StringBuilder text = new StringBuilder();
        if (timeRangePresetTitle != null) {
            text.append("[").append(timeRangePresetTitle).append("]   ");
        }
        text.append(timeRecorderActivity.getResources().getString(R.string.total_number_of_entries_to_export).replace("{0}", String.valueOf(count)));
        totalLabel.setText(text.toString());
        // A zero count disables export, so this button never starts exportData for a selection
        // with no matching entries.
        exportButton.setEnabled(count != 0);
    }

    /**
     * Writes the export file and offers it through a send chooser. start and ende are the
     * millisecond bounds used for filtering and the file name; startDate and endDate only feed the
     * summary text. Any failure, including an encoding Java does not know, ends in the catch,
     * which logs it and shows a toast.
     */
    public void exportData(final boolean exportAll, final long start, final long ende, final Date startDate, final Date endDate,
                           final boolean alternateExportMethod1, final boolean alternateExportMethod2,
                           final CharSequence selectedProjectsText,
                           final ArrayList<Project> selectedProjects,
                           final ConcurrentHashMap<String, ArrayList<Task>> selectedTasks,
                           final TimeRecorderActivity timeRecorderActivity) {

        final Resources resources = timeRecorderActivity.getResources();
        // yyyyMMdd date pattern for the file name, independent of the device's locale pattern.
        @SuppressLint("SimpleDateFormat") final DateFormat dfFileName = new SimpleDateFormat("yyyyMMdd");
        try {
            // The unravel preference splits date and time into separate columns. The 24h flag,
            // true by default, chooses the format resources with or without am/pm.
            final boolean unravelDateAndTime = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("cvs_unravel_date_and_time", false);
            final boolean useColonTimeSeparator = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("csv_time_24h_format", true);
            SimpleDateFormat sdf = new SimpleDateFormat(resources.getString(useColonTimeSeparator ? R.string.export_date_format : R.string.export_date_format_ampm));
            final SimpleDateFormat sdfTime;

            // When split, sdf formats only the date and sdfTime only the time. Otherwise sdfTime
            // stays null, and createExportString never reads it because it uses sdfTime only when
            // unravelDateAndTime is true.
            if (unravelDateAndTime) {
                sdf = new SimpleDateFormat(resources.getString(R.string.export_date_format_unravel_date));
                sdfTime = new SimpleDateFormat(resources.getString(useColonTimeSeparator ? R.string.export_date_format_unravel_time : R.string.export_date_format_unravel_time_ampm));
            } else {
                sdfTime = null;
            }

            // Every entry of every container is flattened into one list. Selection and date
            // filtering happen in createExportString.
            final EntryContainerList entryContainerList = timeRecorderActivity.getOverallEntryTimeline().getEntryContainers();
            final List<Entry> entries = new ArrayList<>();
            for (int containerIndex = 0; containerIndex < entryContainerList.size(); containerIndex++) {
                entries.addAll(entryContainerList.get(containerIndex).getEntries());
            }

            // The four include flags add optional extra columns and are all off by default.
            final String exportData = createExportString(timeRecorderActivity, selectedProjects, entries, selectedTasks, exportAll, start, ende, sdf, sdfTime, unravelDateAndTime,
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("cvs_include_project_extra_1", false),
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("cvs_include_project_extra_2", false),
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("cvs_include_task_extra_1", false),
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("cvs_include_task_extra_2", false)
            );

            // A null result means createExportString hit an IOException and has already logged it.
            // No file is written and the user sees no message.
            if (exportData != null) {
                // The file name is export_, then the project name when exactly one project is
                // exported, then "all" or the yyyyMMdd start and end days, then the encoding if it
                // is not UTF-8. Backslash, slash, colon, asterisk, question mark, double quote,
                // angle brackets and bar in the project name become underscores. For example,
                // project A/B exported entirely in ISO-8859-1 gives export_A_B_all_ISO-8859-1.csv.
                final StringBuilder fileNameBuilder = new StringBuilder(50);
                fileNameBuilder.append("export_");
                if (selectedProjects.size() == 1) {
                    fileNameBuilder.append(selectedProjects.get(0).getName().replaceAll("[\\\\/:*?\"<>|]", "_"));
                    fileNameBuilder.append('_');
                }
                if (exportAll) {
                    fileNameBuilder.append("all");
                } else {
                    fileNameBuilder.append(dfFileName.format(new Date(start)));
                    fileNameBuilder.append('_');
                    // ende carries the extra millisecond, so subtracting it lands back in the last
                    // day. Without this, an end of the next midnight would name the following day.
                    fileNameBuilder.append(dfFileName.format(new Date(ende - 1)));
                }
                // Encoding from the csv_encoding preference, UTF-8 by default. It is also the
                // charset of the writer below.
                final String selectedEncoding = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("csv_encoding", "UTF-8");
                if (!"UTF-8".equals(selectedEncoding)) {
                    fileNameBuilder.append("_");
                    fileNameBuilder.append(selectedEncoding);
                }
                fileNameBuilder.append(".csv");
                final String fileName = fileNameBuilder.toString();
                final File file;

                // Default method: a file in an exports subfolder of the app files directory, which
                // the FileProvider URI below points to. The alternate methods use the file of that
                // name directly in the files directory.
                if (!alternateExportMethod1 && !alternateExportMethod2) {
                    File exportDirectory = new File(timeRecorderActivity.getFilesDir(), "exports");
                    if (!exportDirectory.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        exportDirectory.mkdir();
                    }

                    file = new File(exportDirectory, fileName);
                } else {
                    file = timeRecorderActivity.getFileStreamPath(fileName);
                }

                // alte Exportfiles löschen
                final File dir = file.getParentFile();
                // Before writing, every file in the target folder whose name starts with export_
                // and ends with .csv is deleted, including an earlier file with the same name.
                // Only the new export of that pattern remains there. listFiles returns null when
                // the folder cannot be listed, which skips the cleanup.
                final File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(final File dir, final String filename) {
                        return filename.startsWith("export_") && filename.endsWith(".csv");
                    }
                });
                if (files != null) {
                    for (final File deleteFile : files) {
                        IOUtil.delete(deleteFile);
                    }
                }

                FileOutputStream os;

                // Both branches write to the path held in file, because getFileStreamPath and
                // openFileOutput address the same file in the files directory.
                if (!alternateExportMethod1 && !alternateExportMethod2) {
                    os = new FileOutputStream(file);
                } else {
                    // openFileOutput in private mode creates or truncates the file in the app
                    // files directory.
                    os = timeRecorderActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
                }

                // An encoding name Java doesn't know throws here. By then the stream above has
                // already created the file empty, and the catch at the end logs it and tells the user.
                final OutputStreamWriter writer = new OutputStreamWriter(os, selectedEncoding);
                writer.write(exportData);
                // Closing the writer flushes it and closes the underlying stream before the file
                // is shared.
                writer.close();

                // Message body: the export text with {0} as the current time formatted by sdf
                // (date only when split columns are on) and {1} as the selection summary. A
                // date-range line follows, showing either the export-everything label or the two
                // summary dates.
                final SimpleDateFormat sdfSummaryDate = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryDateFormat));
                StringBuilder mailTextBuilder = new StringBuilder(resources.getString(R.string.export_data_text)
                        .replace("{0}", sdf.format(new Date()))
                        .replace("{1}", selectedProjectsText));
                {
                    mailTextBuilder.append('\n');
                    mailTextBuilder.append(resources.getString(R.string.date_range));
                    mailTextBuilder.append(": ");
                    if (exportAll) {
                        mailTextBuilder.append(resources.getString(R.string.checkbox_export_everything));
                    } else {
                        mailTextBuilder.append(sdfSummaryDate.format(startDate));
                        mailTextBuilder.append(" - ");
                        mailTextBuilder.append(sdfSummaryDate.format(endDate));
                    }
                }
                final String mailText = mailTextBuilder.toString();

                Intent i;
                // MIME type from the csv_export_mimetype preference, text/csv by default, used by
                // every method.
                final String csvExportMimeType = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("csv_export_mimetype", "text/csv");
                if (!alternateExportMethod1 && !alternateExportMethod2) {
                    // The default method shares a content URI from the app's FileProvider for the
                    // file in the exports folder. The authority string must match the provider
                    // declared for the app, or getUriForFile throws.
                    final Uri contentUri = FileProvider.getUriForFile(getContext(), "ch.talnofen.pbtm.androidtimerecorder.fileprovider", file);

                    i = new Intent(Intent.ACTION_SEND);
                    i.setType(csvExportMimeType);
                    i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.export_data_subject));
                    i.putExtra(Intent.EXTRA_TEXT, mailText);
                    i.putExtra(Intent.EXTRA_STREAM, contentUri);
                    // Below API 19, read permission on the URI is granted to the package of every
                    // activity that answers a plain intent carrying only the MIME type.
                    if (Build.VERSION.SDK_INT < 19) {
                        Logger.info(TAG, "exportData() - Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                        Intent getContentIntent = new Intent();
                        getContentIntent.setType(csvExportMimeType);
                        List<ResolveInfo> resInfoList = timeRecorderActivity.getPackageManager().queryIntentActivities(getContentIntent, PackageManager.MATCH_DEFAULT_ONLY);

                        ResolveInfo resolveInfo;
                        for (ResolveInfo resolveInfo1 : resInfoList) {
                            resolveInfo = resolveInfo1;
                            timeRecorderActivity.grantUriPermission(Contract.asNotNull(resolveInfo.activityInfo).packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        Logger.info(TAG, "Granted access to " + resInfoList.size() + " packages");
                    }
                } else {
                    // The alternate methods build the same send intent but point EXTRA_STREAM at a
                    // file URI or at a content URI of a separate cached-file provider.
                    Logger.info(TAG, "exportData() - useAlternateExportMethod1 = " + alternateExportMethod1 + ", useAlternateExportMethod2 = " + alternateExportMethod2);
                    i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.export_data_subject));
                    i.putExtra(Intent.EXTRA_TEXT, mailText);
                    i.setType(csvExportMimeType);
                    if (alternateExportMethod2) {
                        // Method 2 climbs from the external files folder back to the root and then
                        // appends the file's absolute path. One /.. is added for each slash in the
                        // external path, so /x/y followed by file /p/f.csv becomes
                        // /x/y/../../p/f.csv, which resolves to /p/f.csv. The result is passed as
                        // a file URI.
                        StringBuilder sb = new StringBuilder(100);
                        String myPath = timeRecorderActivity.getExternalFilesDir(null).getAbsolutePath();
                        sb.append(myPath);
                        for (char c : myPath.toCharArray()) {
                            if (c == '/') {
                                sb.append("/..");
                            }
                        }
                        myPath = sb.append(file.getAbsolutePath()).toString();
                        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(myPath)));
                    } else {
                        // Method 1 appends the stored file's absolute path to a fixed content
                        // authority and leaves the reading to that provider.
                        i.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.CachedFileProvider"), timeRecorderActivity.getFileStreamPath(fileName).getAbsolutePath()));
                    }
                }

                // Saves which alternate method was used. An unchecked method removes its key, so
                // it reads back as the default false in the constructor.
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit();
                if (alternateExportMethod1) {
                    editor.putBoolean("use_alternate_export_method_1", true);
                } else {
                    editor.remove("use_alternate_export_method_1");
                }
                if (alternateExportMethod2) {
                    editor.putBoolean("use_alternate_export_method_2", true);
                } else {
                    editor.remove("use_alternate_export_method_2");
                }
                SharedPreferencesUtil.applyOrCommit(editor);

                Logger.error(TAG, "exportData(): " + csvExportMimeType + " intent starting ...");
                // The chooser lets the user pick the receiving app; the subject, text and stream
                // extras travel with the intent.
                timeRecorderActivity.startActivity(Intent.createChooser(i, resources.getString(R.string.export_data_menu)));
                Logger.error(TAG, "exportData(): " + csvExportMimeType + " intent started.");
            }
        } catch (Exception e) {
            // Any exception from formatting, file access, URI creation or starting the chooser
            // ends here. The toast shows the export menu title and the exception text.
            Logger.error(TAG, "exportData ", e);
            Logger.error(TAG, "exportData " + e.getMessage());
            Toast.makeText(timeRecorderActivity, resources.getString(R.string.export_data_menu) + ": " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the CSV text in memory. Columns are Domain, Project, Task and Details; then Start and
     * End, or Start-Date, Start-Time, End-Date and End-Time when split; then TimeZone, Duration
     * and Decimal Duration; then the enabled extras. An entry is written when its project is
     * selected, its task name is listed for that project, and, unless exportAll, it lies within
     * start and ende inclusive. Returns null if writing throws an IOException.
     */
    public static String createExportString(final Context context,
                                            final ArrayList<Project> selectedProjects,
                                            final List<Entry> entries,
                                            final ConcurrentHashMap<String, ArrayList<Task>> selectedTasks,
                                            final boolean exportAll,
                                            final long start,
                                            final long ende,
                                            final SimpleDateFormat sdf,
                                            final SimpleDateFormat sdfTime,
                                            final boolean unravelDateAndTime,
                                            final boolean includeProjectExtra1,
                                            final boolean includeProjectExtra2,
                                            final boolean includeTaskExtra1,
                                            final boolean includeTaskExtra2) {

        String exportData = null;

        try {
            final StringWriter stringWriter = new StringWriter();
            final BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);
            final CSVWriter csvWriter = new CSVWriter(bufferedWriter);
            // Column delimiter from the csv_column_delimiter preference, comma by default.
            csvWriter.setColumnDelimiter(PreferenceManager.getDefaultSharedPreferences(context).getString("csv_column_delimiter", ","));

            // Header row. Its column order must equal the order of the writeData calls for each
            // entry below, in both the split and the combined layout.
            if (unravelDateAndTime) {
                csvWriter.writeData("Domain").writeData("Project").writeData("Task").writeData("Details");
                csvWriter.writeData("Start-Date").writeData("Start-Time");
                csvWriter.writeData("End-Date").writeData("End-Time");
                csvWriter.writeData("TimeZone");
                csvWriter.writeData("Duration").writeData("Decimal Duration");
            } else {
                csvWriter.writeData("Domain").writeData("Project").writeData("Task").writeData("Details");
                csvWriter.writeData("Start").writeData("End");
                csvWriter.writeData("TimeZone");
                csvWriter.writeData("Duration").writeData("Decimal Duration");
            }

            // Optional extra headers follow in the fixed order project 1, project 2, task 1, task
            // 2, matching the row code.
            if (includeProjectExtra1) {
                csvWriter.writeData("Project-Extra-1");
            }
            if (includeProjectExtra2) {
                csvWriter.writeData("Project-Extra-2");
            }
            if (includeTaskExtra1) {
                csvWriter.writeData("Task-Extra-1");
            }
            if (includeTaskExtra2) {
                csvWriter.writeData("Task-Extra-2");
            }

            // Ends the header row, so entry rows start on the next line.
            csvWriter.nextRow();

            // Walks the flat entry list in the order exportData built it from the containers.
            final int containerSize = entries.size();
            for (int containerIndex = 0; containerIndex < containerSize; containerIndex++) {
                final Entry entry = entries.get(containerIndex);

                // Project filter first: an entry whose project is not in the list is never
                // written.
                boolean entryExport = selectedProjects.contains(entry.getProject());

                // With a task map, the entry's project must have a task list, otherwise the entry
                // is skipped at once, and the entry's task name must equal the name of a listed
                // task. Example: the map {P: [Design]} exports a P entry with task Design but not
                // one with task Review.
                if (entryExport && selectedTasks != null) {
                    final ArrayList<Task> selectedProjectTasks = selectedTasks.get(entry.getProject().getProjectID());
                    if (selectedProjectTasks == null) continue;
                    entryExport = false;
                    for (final Task task : selectedProjectTasks) {
                        // Tasks are compared by their name strings, not by object or ID.
                        if (task.getTask().equals(entry.getTask())) {
                            entryExport = true;
                            break;
                        }
                    }
                }

                if (entryExport) {
                    // The date filter applies only when not exporting everything. The entry must
                    // start at or after start and end at or before ende, so an entry crossing
                    // either bound is left out entirely rather than clipped.
                    if (exportAll || (entry.getEntryStartMovedToCurrentTimeZone() >= start && (entry.getEntryEndMovedToCurrentTimeZone() <= ende))) {
                        final String taskName = entry.getTask();
                        Task task = null;

                        // Finds the selected Task object with the entry's task name to read its
                        // extra fields. If none matches, the task extras are written as empty
                        // strings.
                        final ArrayList<Task> selectedProjectTasks = selectedTasks.get(entry.getProject().getProjectID());
                        if (selectedProjectTasks != null) {
                            for (final Task selectedTask : selectedProjectTasks) {
                                if (selectedTask.getTask().equals(taskName)) {
                                    task = selectedTask;
                                    break;
                                }
                            }
                        }

                        // The entry's details text goes into the Details column.
                        final String taskDetail = entry.getTaskdetail();

                        // Both timestamps are the entry bounds shifted to the current time zone,
                        // the same values the date filter compared.
                        final long startTimeStamp = entry.getEntryStartMovedToCurrentTimeZone();
                        final String startDate = sdf.format(new Date(startTimeStamp));

                        final long endTimeStamp = entry.getEntryEndMovedToCurrentTimeZone();
                        final String endDate;
                        if (DateUtil.isMidnight(endTimeStamp)) {
                            endDate = sdf.format(new Date(endTimeStamp));
                        } else {
                            endDate = sdf.format(new Date(endTimeStamp));
                        }

                        // The TimeZone column comes from the entry's stored offset.
                        final String timeZoneText = DateUtil.getTimeZoneText(entry.getTimeZoneOffset());

                        // Duration in whole seconds. For example, an entry from 09:00 to 10:30
                        // spans 5,400,000 ms, which gives 5400 s, and both duration columns are
                        // formatted from that number.
                        final int durationSec = (int) (endTimeStamp - startTimeStamp) / 1000;
                        final String duration = Duration.to_HH_mm_String(durationSec);
                        final String durationDecimal = Duration.to_HH_ddd_String(durationSec);

                        // Project-Extra-1
                        final String project_extra_1 = entry.getProject().getExtra1() != null ? entry.getProject().getExtra1() : "";
                        // Project-Extra-2
                        final String project_extra_2 = entry.getProject().getExtra2() != null ? entry.getProject().getExtra2() : "";

                        // Task-Extra-1
                        final String task_extra_1 = (task != null && task.getExtra1() != null) ? task.getExtra1() : "";
                        // Task-Extra-2
                        final String task_extra_2 = (task != null && task.getExtra2() != null) ? task.getExtra2() : "";

                        // The split layout writes the date and the time of each bound into
                        // separate columns, using sdf for dates and sdfTime for times.
                        if (unravelDateAndTime) {
                            final String startTime = sdfTime.format(new Date(startTimeStamp));
                            final String endTime = sdfTime.format(new Date(endTimeStamp));

                            csvWriter.writeData(entry.getProject().getDomain().getName());
                            csvWriter.writeData(entry.getProject().getName());
                            csvWriter.writeData(taskName);
                            csvWriter.writeData(taskDetail);
                            csvWriter.writeData(startDate);
                            csvWriter.writeData(startTime);
                            csvWriter.writeData(endDate);
                            csvWriter.writeData(endTime);
                            csvWriter.writeData(timeZoneText);
                            csvWriter.writeData(duration);
                            csvWriter.writeData(durationDecimal);

                            // Extra values follow in the same order as their headers. Missing
                            // project or task extras were replaced by empty strings above, so
                            // these cells never hold null.
                            if (includeProjectExtra1) {
                                csvWriter.writeData(project_extra_1);
                            }
                            if (includeProjectExtra2) {
                                csvWriter.writeData(project_extra_2);
                            }
                            if (includeTaskExtra1) {
                                csvWriter.writeData(task_extra_1);
                            }
                            if (includeTaskExtra2) {
                                csvWriter.writeData(task_extra_2);
                            }

                            csvWriter.nextRow();
                        } else {
                            // The combined layout writes one formatted date-time per bound and
                            // otherwise the same columns in the same order.
                            csvWriter.writeData(entry.getProject().getDomain().getName());
                            csvWriter.writeData(entry.getProject().getName());
                            csvWriter.writeData(taskName);
                            csvWriter.writeData(taskDetail);
                            csvWriter.writeData(startDate);
                            csvWriter.writeData(endDate);
                            csvWriter.writeData(timeZoneText);
                            csvWriter.writeData(duration);
                            csvWriter.writeData(durationDecimal);

                            if (includeProjectExtra1) {
                                csvWriter.writeData(project_extra_1);
                            }
                            if (includeProjectExtra2) {
                                csvWriter.writeData(project_extra_2);
                            }
                            if (includeTaskExtra1) {
                                csvWriter.writeData(task_extra_1);
                            }
                            if (includeTaskExtra2) {
                                csvWriter.writeData(task_extra_2);
                            }

                            csvWriter.nextRow();
                        }
                    }
                }
            }

            csvWriter.close();

            exportData = stringWriter.toString();
        } catch (IOException e) {
            Logger.error(TAG, "Error while creating export string.", e);
        }
        // A null return signals the IOException to exportData, which then exports nothing.
        return exportData;
    }
}
