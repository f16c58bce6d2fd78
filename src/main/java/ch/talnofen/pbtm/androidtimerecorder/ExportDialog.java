/*
 * Shows a dialog that picks projects and a date range, counts the matching time entries, writes
 * them to a CSV file in the app's private storage and hands that file to a share chooser. The
 * constructor wires every control and sets the default range to the current month. Each change of
 * range, project choice or the export-everything box calls updateTotal, which recounts entries and
 * enables the export button only when the count is above zero. Export reads the same shared state
 * as the count: selectedProjects, startDate, endDate and both checkboxes. Both pass endDate plus
 * one millisecond as the end bound.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Duration;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.IOUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import ch.talnofen.pbtm.androidtimerecorder.util.csv.CSVWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for Exporting Data
 */
public class ExportDialog extends Dialog {

    private static final String TAG = "ExportDialog";

    /**
     * Cap on label length passed to getProjectsText; once the joined titles reach this many
     * characters the list is cut off with "...". The share text passes Integer.MAX_VALUE instead.
     */
    private static final int PROJECTS_MAX_CHARACTERS_TO_SHOW = 100000;

    /**
     * Source of timelines, current time, resources and file storage; also the context for the
     * child dialogs and the share chooser.
     */
    private TimeRecorderActivity timeRecorderActivity;

    private CheckBox exportAllCheckBox;
    private CheckBox alternateExportMethodCheckBox;
    private Button startDateButton;
    private Button endDateButton;
    private TextView totalLabel;
    private Button exportButton;
    /**
     * Controls only the project label text: when true it shows the all-projects string. Filtering
     * in updateTotal and exportData always goes by selectedProjects.
     */
    private boolean allProjects;
    /**
     * Projects whose timelines are counted and exported; starts with every normal timeline's
     * project and is rebuilt by the selection dialog's Continue button.
     */
    private ArrayList<Project> selectedProjects;
    private TextView projectsTextView;
    private Button selectProjectsButton;

    /**
     * Inclusive start of the range, at 00:00:00.000 of the chosen day.
     */
    private Date startDate;
    /**
     * Last millisecond (23:59:59.999) of the chosen end day; callers add 1 to get the following
     * midnight as the end bound.
     */
    private Date endDate;

    /**
     * Formats the range buttons with the summaryDateFormat resource.
     */
    private SimpleDateFormat df;

    public ExportDialog(TimeRecorderActivity timeRecorderActivity) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.export_data_dialog);

        exportButton = (Button) findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endDate + 1 turns the last millisecond of the end day into the following
                // midnight, matching the bound used by updateTotal. exportData logs and swallows
                // its own exceptions, so the dialog is dismissed either way.
                exportData(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                dismiss();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Everything starts selected, so the label shows the all-projects text until the selection
        // dialog is confirmed.
        allProjects = true;

        selectedProjects = new ArrayList<>();
        ArrayList<EntryTimeline> normalTimelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        for (EntryTimeline normalTimeline : normalTimelines) {
            selectedProjects.add(normalTimeline.getProject());
        }

        projectsTextView = (TextView) findViewById(R.id.projects_text);
        selectProjectsButton = (Button) findViewById(R.id.select_projects_button);

        projectsTextView.setText(getProjectsText(PROJECTS_MAX_CHARACTERS_TO_SHOW));
        selectProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProjectSelectionList();
            }
        });

        exportAllCheckBox = (CheckBox) findViewById(R.id.checkbox_export_everything);
        startDateButton = (Button) findViewById(R.id.start_date_button);
        endDateButton = (Button) findViewById(R.id.end_date_button);
        TextView warningLabel = (TextView) findViewById(R.id.warning_label);
        // The info string is parsed as HTML and given LinkMovementMethod so that links in it
        // respond to taps.
        warningLabel.setText(Html.fromHtml(timeRecorderActivity.getString(R.string.export_info_text)));
        warningLabel.setMovementMethod(LinkMovementMethod.getInstance());
        alternateExportMethodCheckBox = (CheckBox) findViewById(R.id.alternative_export_method_checkbox);
        // Restores the last choice saved by exportData, defaulting to unchecked.
        alternateExportMethodCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity)
                .getBoolean("use_alternate_export_method", false));

        totalLabel = (TextView) findViewById(R.id.total_label);

        // The default range is the month containing the timeline control's current time.
        long currentTime = timeRecorderActivity.getEntryTimelineControl().getCurrentTime();
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Setting the day after clearing the time fields gives 00:00:00.000 on the first day of
        // that month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));

        startDate = cal.getTime();

        // getActualMaximum follows the month's length, so a 30-day month ends on day 30 at
        // 23:59:59.999.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        endDate = cal.getTime();

        df = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryDateFormat));

        startDateButton.setText(df.format(startDate));
        endDateButton.setText(df.format(endDate));

        // Exporting everything ignores the range, so the date buttons are disabled while the box
        // is checked and the total is recomputed for the new mode.
        exportAllCheckBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                startDateButton.setEnabled(!exportAllCheckBox.isChecked());
                endDateButton.setEnabled(!exportAllCheckBox.isChecked());
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Opens the picker on the day of the current start date.
                long initialDate = DateUtil.getDateFast(startDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);

                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {
                    // The flag makes this listener act on its first callback only, so a repeated
                    // onDateSet does not apply the date twice.
                    boolean processed = false;
                    public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (!processed) {
                            processed = true;
                            // DatePicker months are zero-based, hence the +1 before
                            // DateUtil.getDate; the start lands at the beginning of the chosen
                            // day.
                            startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                            startDateButton.setText(df.format(startDate));
                            updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);

                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                long initialDate = DateUtil.getDateFast(endDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);

                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {
                    boolean processed = false;
                    public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        if (!processed) {
                            processed = true;
                            // The end is stored as the day's last millisecond so that adding 1
                            // elsewhere yields the next midnight.
                            endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                            endDateButton.setText(df.format(endDate));
                            updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);

                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });

        // Initial count so the label and the export button state match the default range before
        // the dialog appears.
        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);

        // The dialog shows itself; callers only construct it.
        show();
    }

    /**
     * Chooses the label: the all-projects string when allProjects is set, a fixed no-selection
     * string when the list is empty, otherwise the joined titles. Routing the empty case here
     * keeps the static overload from running on an empty list.
     */
    private String getProjectsText(int maxCharactersToShow) {
        return allProjects ? timeRecorderActivity.getResources().getString(R.string.all_projects) :
                selectedProjects.isEmpty() ? timeRecorderActivity.getResources().getString(R.string.no_projects_selected) :
                        getProjectsText(selectedProjects, maxCharactersToShow);
    }

    /**
     * Joins titles with ", " and stops after the first title that brings the length to
     * maxCharactersToShow or more, adding "...". With titles A, B, C and a limit of 4, "A, " is 3
     * characters and "A, B, " is 6, so "..., " is appended, the loop ends and the result is "A, B,
     * ...". The list must not be empty, because the final delete removes two characters that exist
     * only after at least one title.
     */
    public static String getProjectsText(ArrayList<Project> selectedProjects, int maxCharactersToShow) {
        StringBuilder sb = new StringBuilder(100);

        int selectedProjectsSize = selectedProjects.size();
        for (int i = 0; i < selectedProjectsSize; i++) {
            Project selectedProject = selectedProjects.get(i);
            sb.append(selectedProject.getTitle());
            sb.append(", ");
            if (sb.length() >= maxCharactersToShow && i < selectedProjectsSize) {
                sb.append("...");
                sb.append(", ");
                break;
            }
        }

        sb.delete(sb.length() - 2, sb.length()); // remove last ", "

        return sb.toString();
    }

    private void showProjectSelectionList() {

        AlertDialog.Builder selectProjectsDialogBuilder = new AlertDialog.Builder(timeRecorderActivity);

        selectProjectsDialogBuilder.setTitle(R.string.select_projects);

        // Setting OK Button
        selectProjectsDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Setting Cancel Button
        selectProjectsDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Items are built from the same normal-timeline list the Continue handler indexes into, so
        // index i in projects, selectedItems and timelines refers to one project.
        final ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        final String[] projects = new String[timelines.size()];
        final boolean[] selectedItems = new boolean[projects.length];

        for (int i = 0; i < projects.length; i++) {
            Project project = timelines.get(i).getProject();
            projects[i] = project.getTitle();
            // Pre-checks the projects that are currently selected.
            selectedItems[i] = selectedProjects.contains(project);
        }

        // The dialog writes each toggle into selectedItems itself, which is why this listener body
        // can stay empty and the Continue handler reads the array directly.
        selectProjectsDialogBuilder.setMultiChoiceItems(
                projects,
                selectedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

        // Replaces the OK listener set above, since the builder keeps only the last positive
        // button.
        selectProjectsDialogBuilder.setPositiveButton(
                R.string.continue_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        selectedProjects.clear();
                        // allProjects becomes true only if every item is checked; with no
                        // timelines at all the loop does not run and it stays true.
                        boolean all = true;
                        for (boolean selectedItem : selectedItems) {
                            if (!selectedItem) {
                                all = false;
                                break;
                            }
                        }
                        allProjects = all;
                        // Rebuilds selectedProjects in timeline order from the checked items; with
                        // nothing checked it stays empty, which the label shows as the
                        // no-selection text and the count reports as zero.
                        for (int index = 0, selectedItemsLength = selectedItems.length; index < selectedItemsLength; index++) {
                            boolean selectedItem = selectedItems[index];
                            if (selectedItem) {
                                selectedProjects.add(timelines.get(index).getProject());
                            }
                        }

                        projectsTextView.setText(getProjectsText(PROJECTS_MAX_CHARACTERS_TO_SHOW));
                        dialog.dismiss();

                        // Recounts after the selection changes so the export button reflects it.
                        updateTotal(exportAllCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                    }
                });

        AlertDialog selectProjectsDialog = selectProjectsDialogBuilder.create();

        selectProjectsDialog.show();

    }

    /**
     * Counts the entries that exportData would write and enables the export button only when there
     * is at least one. endTime is compared with <=, so an entry ending exactly at the midnight
     * after the end day still counts.
     */
    private void updateTotal(boolean exportAll, long startTime, long endTime) {
        int numberOfEntriesToExport = 0;

        ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            EntryTimeline timeline = timelines.get(i);
            if (selectedProjects.contains(timeline.getProject())) {
                if (exportAll) {
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    for (int n = 0; n < entryContainers.size(); n++) {
                        EntryContainer entryContainer = entryContainers.get(n);
                        numberOfEntriesToExport += entryContainer.getEntries().size();
                    }
                } else {
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    // Only containers from the index for startTime through the index for endTime
                    // are scanned, and only when both lookups return non-negative indexes;
                    // otherwise this project adds nothing.
                    int startIndex = entryContainers.getIndex(startTime, 0, true);
                    int endIndex = entryContainers.getIndex(endTime, 0, true);
                    if (startIndex >= 0 && endIndex >= 0) {
                        for (int n = startIndex; n <= endIndex; n++) {
                            EntryContainer entryContainer = entryContainers.get(n);
                            ArrayList<Entry> entries = entryContainer.getEntries();
                            for (Entry entry : entries) {
                                // An entry counts only if it lies wholly inside the range; one
                                // that starts before startTime or ends after endTime is skipped.
                                if (entry.getEntryStart() >= startTime && entry.getEntryEnd() <= endTime) {
                                    numberOfEntriesToExport++;
                                }
                            }
                        }
                    }
                }
            }
        }

        // {0} in the resource string is replaced with the count.
        totalLabel.setText(timeRecorderActivity.getResources().getString(R.string.total_number_of_entries_to_export).replace("{0}", String.valueOf(numberOfEntriesToExport)));
        exportButton.setEnabled(numberOfEntriesToExport != 0);
    }

    /**
     * Writes the CSV for the current selection and starts a share chooser; any exception is logged
     * and no share is started.
     */
    private void exportData(boolean exportAll, long startTime, long endTime) {
        final Resources r = timeRecorderActivity.getResources();
        // This local df, built from export_date_format, shadows the field and formats the Start,
        // End and share-text timestamps.
        DateFormat df = new SimpleDateFormat(r.getString(R.string.export_date_format));
        // Fixed format for file names, giving eight digits per day.
        DateFormat techDf = new SimpleDateFormat("yyyyMMdd");

        try {
            StringBuilder filenameBuilder = new StringBuilder(50);

            filenameBuilder.append("export_");

            // The project title goes into the name only when exactly one project is selected.
            if (selectedProjects.size() == 1) {
                String title = selectedProjects.get(0).getTitle();
                // Each of \ / : * ? " < > | becomes an underscore, so a title A/B yields
                // export_A_B_ followed by the range.
                title = title.replaceAll("[\\\\/:*?\"<>|]", "_");
                filenameBuilder.append(title);
                filenameBuilder.append('_');
            }

            if (exportAll) {
                filenameBuilder.append("all");
            } else {
                filenameBuilder.append(techDf.format(new Date(startTime)));
                filenameBuilder.append('_');
                // endTime is the midnight after the end day, so subtracting 1 brings the name back
                // to the chosen end day.
                filenameBuilder.append(techDf.format(new Date(endTime - 1)));
            }
            filenameBuilder.append(".csv");

            String filename = filenameBuilder.toString();
            File f = timeRecorderActivity.getFileStreamPath(filename);
            // Every earlier export_*.csv in the app's files directory is deleted before writing,
            // including one with the same name, so only the newest export remains.
            File[] oldExports = f.getParentFile().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("export_") && filename.endsWith(".csv");
                }
            });
            // listFiles returns null when the directory is missing or cannot be listed, in which
            // case nothing is deleted.
            if (oldExports != null) {
                for (File file : oldExports) {
                    IOUtil.delete(file);
                }
            }

            // the export file is kept private to this app
            int fileMode = Context.MODE_PRIVATE;
            // Opened by name in the app's files directory, the same file that f and the content
            // URI point to.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(timeRecorderActivity.openFileOutput(filename, fileMode)), 8192);
            CSVWriter csvWriter = new CSVWriter(bw);
            // The column delimiter comes from the csv_column_delimiter preference, comma when
            // unset.
            csvWriter.setColumnDelimiter(PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getString("csv_column_delimiter", ","));

            // Header row; every data row below writes the same seven columns in this order.
            csvWriter.writeData("Project")
                    .writeData("Task")
                    .writeData("Details")
                    .writeData("Start")
                    .writeData("End")
                    .writeData("Duration")
                    .writeData("Decimal Duration")
                    .nextRow();

            // Unlike updateTotal, every container of a selected project is scanned, and the range
            // test is applied per entry unless everything is exported.
            ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
            for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                EntryTimeline timeline = timelines.get(i);
                if (selectedProjects.contains(timeline.getProject())) {
                    String project = timeline.getProject().getTitle();
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    for (int n = 0; n < entryContainers.size(); n++) {
                        ArrayList<Entry> entries = entryContainers.get(n).getEntries();
                        for (int j = 0, entriesSize = entries.size(); j < entriesSize; j++) {
                            Entry entry = entries.get(j);
                            // && binds before ||, so with exportAll every entry passes and
                            // otherwise both range checks must hold.
                            if (exportAll || entry.getEntryStart() >= startTime && entry.getEntryEnd() <= endTime) {
                                String task = entry.getTask();
                                String taskdetail = entry.getTaskdetail();
                                long entryStart = entry.getEntryStart();
                                String start = df.format(new Date(entryStart));
                                long entryEnd = entry.getEntryEnd();
                                String end;
                                if (DateUtil.isMidnight(entryEnd)) {
                                    end = df.format(new Date(entryEnd));
                                } else {
                                    end = df.format(new Date(entryEnd));
                                }
                                // The millisecond difference is cast to int and then divided by
                                // 1000, dropping any fraction, so 90500 ms gives 90 seconds.
                                int durationInSeconds = (int) (entryEnd - entryStart) / 1000;
                                // The same seconds are written twice: as hours and minutes and as
                                // decimal hours.
                                String durationPerEntryHuman = Duration.to_HH_mm_String(durationInSeconds);
                                String durationPerEntryDecimal = Duration.to_HH_ddd_String(durationInSeconds);

                                csvWriter.writeData(project)
                                        .writeData(task)
                                        .writeData(taskdetail)
                                        .writeData(start)
                                        .writeData(end)
                                        .writeData(durationPerEntryHuman)
                                        .writeData(durationPerEntryDecimal)
                                        .nextRow();
                            }
                        }
                    }
                }
            }

            // The file is closed before the share intent is built so the receiving app sees the
            // complete data.
            csvWriter.close();

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.export_data_subject));

            SimpleDateFormat dateRangeDateFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryDateFormat));

            // {0} becomes the current time and {1} the full project list, with no length limit.
            StringBuilder sb = new StringBuilder(r.getString(R.string.export_data_text)
                    .replace("{0}", df.format(new Date()))
                    .replace("{1}", getProjectsText(Integer.MAX_VALUE)));
            sb.append('\n');
            sb.append(r.getString(R.string.date_range)).append(": ");
            if (exportAll) {
                sb.append(r.getString(R.string.checkbox_export_everything));
            } else {
                // The range text uses the stored startDate and endDate, so it names the last day
                // itself rather than the following midnight.
                sb.append(dateRangeDateFormat.format(startDate))
                  .append(" - ")
                  .append(dateRangeDateFormat.format(endDate));
            }
            intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            boolean useAlternateExportMethod = alternateExportMethodCheckBox.isChecked();
            // commit writes the preference synchronously so the checkbox restores this choice next
            // time.
            preferences.edit().putBoolean("use_alternate_export_method", useAlternateExportMethod).commit();

            if (useAlternateExportMethod) {
                // climb from the external storage directory back to the root, then append the internal file path
                StringBuilder psb = new StringBuilder(100);
                // For an external directory of /storage/emulated/0 the three slashes add
                // /../../.., and the file's absolute path follows, giving
                // /storage/emulated/0/../../../ plus that path.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                psb.append(path);
                for (char c : path.toCharArray()) {
                    if (c == '/') {
                        psb.append("/..");
                    }
                }
                psb.append(f.getAbsolutePath());

                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(psb.toString())));
            } else {
                // Default path: a content URI with the app's CachedFileProvider authority and the
                // file's absolute path appended, so the receiving app reads the file through that
                // provider.
                intent.putExtra(
                        Intent.EXTRA_STREAM, Uri.withAppendedPath(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder." +
                        "CachedFileProvider"), timeRecorderActivity.getFileStreamPath(filename).getAbsolutePath()));
            }

            intent.setType("text/csv");

            // A chooser is always shown, titled with the export menu label, instead of sending
            // straight to one app.
            timeRecorderActivity.startActivity(Intent.createChooser(intent, r.getString(R.string.export_data_menu)));

        } catch (Exception e) {
            // Failures in any step, from writing the file to starting the chooser, end here; the
            // caller still dismisses the dialog.
            Logger.error(TAG, "exportData ", e);
        }
    }
}
