/*
 * Builds and shows a dialog that deletes time entries for a chosen set of projects, either all of
 * their entries or only those inside a date range. The constructor wires every control, sets the
 * range to the calendar month of the earliest recorded day, and shows itself, so a caller only has
 * to construct it. The project choice, the range and the checkbox all feed updateTotal, which
 * recounts matching in-memory entries and enables the delete button only for a non-zero count.
 * Confirming runs deleteData, which removes rows through the content resolver first. It then drops
 * the same entries from the in-memory timelines and notifies the control.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DeleteEntriesDialog extends Dialog {

    private static final String TAG = "DeleteEntriesDialog";

    private TimeRecorderActivity timeRecorderActivity;
    /**
     * True while every project is selected. Together with a whole-range delete, it lets deleteData
     * remove all entry rows in one unfiltered call instead of one call per project.
     */
    private boolean allProjects;
    /**
     * Projects whose entries are counted and deleted. It starts with the project of every normal
     * timeline and is rebuilt from the selection list when continue is pressed.
     */
    private ArrayList<Project> selectedProjects;

    /**
     * Character budget for the project list text; once the joined titles reach it, the remaining
     * titles are replaced by an ellipsis.
     */
    private static final int PROJECTS_MAX_CHARACTERS_TO_SHOW = 100000;
    private TextView projectsTextView;
    private Button selectProjectsButton;
    private CheckBox deleteEntireTimeRangeCheckBox;
    private Button startDateButton;
    private Button endDateButton;
    private TextView totalLabel;
    private Button deleteButton;
    /**
     * Inclusive range bounds: startDate sits at 00:00:00.000 of its day and endDate at
     * 23:59:59.999 of its day, both at start-up and after each date picker.
     */
    private Date startDate;
    private Date endDate;
    private SimpleDateFormat df;

    public DeleteEntriesDialog(final TimeRecorderActivity timeRecorderActivity) {
        super(timeRecorderActivity);
        this.timeRecorderActivity = timeRecorderActivity;
        // The no-title feature has to be requested before setContentView, or the platform rejects
        // the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_entries_dialog);

        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first; only OK deletes, and cancel just closes the prompt,
                // leaving this dialog open.
                new AlertDialog.Builder(timeRecorderActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.delete_entries_menu)
                        .setMessage(R.string.really_delete_entries)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reads the checkbox and both dates at confirmation time, so the
                                // latest picker choices are used. The dialog closes after the
                                // delete whether or not it succeeded, since deleteData catches its
                                // own errors.
                                deleteData(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime());
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        final Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starts with every project selected, matching allProjects = true, so the first total
        // covers all timelines.
        allProjects = true;
        selectedProjects = new ArrayList<Project>();
        ArrayList<EntryTimeline> normalTimelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        for (EntryTimeline normalTimeline : normalTimelines) {
            selectedProjects.add(normalTimeline.getProject());
        }

        projectsTextView = (TextView) findViewById(R.id.projects_text);
        selectProjectsButton = (Button) findViewById(R.id.select_projects_button);
        projectsTextView.setText(getProjectsText(PROJECTS_MAX_CHARACTERS_TO_SHOW));
        selectProjectsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProjectSelectionList();
            }
        });

        deleteEntireTimeRangeCheckBox = (CheckBox) findViewById(R.id.checkbox_delete_everything);
        startDateButton = (Button) findViewById(R.id.start_date_button);
        endDateButton = (Button) findViewById(R.id.end_date_button);
        totalLabel = (TextView) findViewById(R.id.total_label);

        // Finds the earliest recorded day across all timelines by taking the container at index 0
        // of each non-empty timeline; Long.MAX_VALUE marks that none was found.
        ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        long firstEntry = Long.MAX_VALUE;
        for (EntryTimeline timeline : timelines) {
            if (timeline.getEntryContainers().size() > 0) {
                EntryContainer entryContainer = timeline.getEntryContainers().get(0);
                firstEntry = Math.min(firstEntry, entryContainer.getDayStart());
            }
        }
        long currentTime;
        if (firstEntry != Long.MAX_VALUE) {
            currentTime = firstEntry;
        } else {
            // With no entries at all, the range falls back to the control's current time.
            currentTime = timeRecorderActivity.getEntryTimelineControl().getCurrentTime();
        }

        // Widens the chosen time to its whole calendar month: a time on 17 March becomes 1 March
        // 00:00:00.000 to 31 March 23:59:59.999. The time fields are cleared before the day is
        // changed, so the start lands on midnight.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        startDate = cal.getTime();
        // getActualMaximum follows the month now held in cal, so February yields 28 or 29 and
        // April yields 30.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        endDate = cal.getTime();

        df = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryDateFormat));
        startDateButton.setText(df.format(startDate));
        endDateButton.setText(df.format(endDate));

        // Toggling whole-range mode recounts and greys out both date buttons, because their dates
        // are ignored while the box is checked.
        deleteEntireTimeRangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // endDate + 1 turns 23:59:59.999 into the next midnight, so the count includes
                // entries that end exactly at midnight.
                updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                startDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
                endDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Seeds the picker with startDate's day; the picker takes a zero-based month, the
                // same as Calendar.MONTH.
                long initialDate = DateUtil.getDateFast(startDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);
                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {
                    // Guards against the listener firing more than once for the same picker, so
                    // the date is applied and the total recounted only once.
                    boolean processed = false;
                    public void onDateSet(@NotNull DatePicker datePicker, int year, int month, int day) {
                        if (!processed) {
                            processed = true;
                            // The picker reports a zero-based month and the code adds one before
                            // calling DateUtil.getDate, so 5 March arrives as month 2 and is
                            // passed as 3.
                            startDate = DateUtil.getDate(year, month + 1, day);
                            startDateButton.setText(df.format(startDate));
                            updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);
                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                long initialDate = DateUtil.getDateFast(endDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);
                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {
                    boolean processed = false;
                    public void onDateSet(@NotNull DatePicker datePicker, int year, int month, int day) {
                        if (!processed) {
                            processed = true;
                            // Sets the end to the last millisecond of the picked day, keeping
                            // endDate inclusive like the initial range.
                            endDate = DateUtil.getDate(year, month + 1, day, 23, 59, 59, 999);
                            endDateButton.setText(df.format(endDate));
                            updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                        }
                    }
                }, year, monthOfYear, dayOfMonth);
                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });

        // Sets the initial count and button state the same way the checkbox listener does, so the
        // delete button starts disabled when nothing matches.
        updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
        startDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());
        endDateButton.setEnabled(!deleteEntireTimeRangeCheckBox.isChecked());

        // The constructor shows the dialog itself.
        show();
    }

    /**
     * Picks the label: the all-projects text when allProjects is set, a no-selection text for an
     * empty list, otherwise the joined titles. The empty check means the static joiner is never
     * given an empty list from here.
     */
    private String getProjectsText(int maxCharactersToShow) {
        return allProjects
                ? timeRecorderActivity.getResources().getString(R.string.all_projects)
                : selectedProjects.isEmpty()
                  ? timeRecorderActivity.getResources().getString(R.string.no_projects_selected)
                  : getProjectsText(selectedProjects, maxCharactersToShow);
    }

    /**
     * Joins project titles with ", " and stops once the text reaches maxCharactersToShow, adding
     * "..." as a last item. The trailing separator is then cut off: titles A and B build "A, B, "
     * and return "A, B".
     */
    public static String getProjectsText(ArrayList<Project> selectedProjects, int maxCharactersToShow) {
        StringBuilder sb = new StringBuilder(100);
        int selectedProjectsSize = selectedProjects.size();
        for (int i = 0; i < selectedProjectsSize; i++) {
            Project selectedProject = selectedProjects.get(i);
            sb.append(selectedProject.getTitle());
            sb.append(", ");
            if ((sb.length() >= maxCharactersToShow) && (i < selectedProjectsSize)) {
                sb.append("...");
                sb.append(", ");
                break;
            }
        }
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

    /**
     * Shows a multi-choice list of the normal timelines' projects, pre-checked from
     * selectedProjects, and applies the choice only when continue is pressed.
     */
    private void showProjectSelectionList() {
        AlertDialog.Builder selectProjectsDialogBuilder = new AlertDialog.Builder(timeRecorderActivity);

        selectProjectsDialogBuilder.setTitle(R.string.select_projects);
        selectProjectsDialogBuilder.setPositiveButton(R.string.ok,
                                                      new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialogInterface, int i) {
                                                          }
                                                      }
        );
        // Cancel only closes the list, leaving selectedProjects and the label unchanged.
        selectProjectsDialogBuilder.setNegativeButton(R.string.cancel,
                                                      new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialogInterface, int i) {
                                                          }
                                                      }
        );
        final ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        // Item i of projects and of selectedItems corresponds to timeline i; the continue handler
        // relies on the same index.
        @NotNull String[] projects = new String[timelines.size()];
        final boolean[] selectedItems = new boolean[projects.length];
        for (int i = 0; i < projects.length; i++) {
            Project project = timelines.get(i).getProject();
            projects[i] = project.getTitle();
            selectedItems[i] = selectedProjects.contains(project);
        }
        // The click listener is empty because the dialog writes each toggle into selectedItems
        // itself, and the continue handler reads that array.
        selectProjectsDialogBuilder.setMultiChoiceItems(projects,
                                                        selectedItems,
                                                        new DialogInterface.OnMultiChoiceClickListener() {
                                                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                                            }
                                                        }
        );
        // Rebuilds the selection from selectedItems. allProjects becomes true only when every item
        // is checked, so unchecking even one makes deleteData delete per project, even for a
        // whole-range delete. The label and the total are then refreshed.
        selectProjectsDialogBuilder.setPositiveButton(R.string.continue_label,
                                                      new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialogInterface, int i) {
                                                              selectedProjects.clear();
                                                              boolean all = true;
                                                              for (boolean selectedItem : selectedItems) {
                                                                  if (!selectedItem) {
                                                                      all = false;
                                                                      break;
                                                                  }
                                                              }
                                                              allProjects = all;
                                                              for (int index = 0, selectedItemsLength = selectedItems.length; index < selectedItemsLength; index++) {
                                                                  boolean selectedItem = selectedItems[index];
                                                                  if (selectedItem) {
                                                                      selectedProjects.add(timelines.get(index).getProject());
                                                                  }
                                                              }
                                                              projectsTextView.setText(getProjectsText(PROJECTS_MAX_CHARACTERS_TO_SHOW));
                                                              dialogInterface.dismiss();
                                                              updateTotal(deleteEntireTimeRangeCheckBox.isChecked(), startDate.getTime(), endDate.getTime() + 1);
                                                          }
                                                      }
        );
        selectProjectsDialogBuilder.create().show();
    }

    /**
     * Counts the entries that a delete with these arguments would remove, using the in-memory
     * timelines of the selected projects only. It shows the number and enables delete only when
     * the number is non-zero.
     */
    private void updateTotal(boolean deleteAll, long startTime, long endTime) {
        int numberOfEntriesToDelete = 0;
        ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            EntryTimeline timeline = timelines.get(i);
            if (selectedProjects.contains(timeline.getProject())) {
                if (deleteAll) {
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    for (int n = 0; n < entryContainers.size(); n++) {
                        EntryContainer entryContainer = entryContainers.get(n);
                        numberOfEntriesToDelete += entryContainer.getEntries().size();
                    }
                } else {
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    // Both bounds are looked up as container indexes. A negative result for either
                    // skips the timeline; otherwise every container from startIndex through
                    // endIndex is scanned.
                    int startIndex = entryContainers.getIndex(startTime, 0, true);
                    int endIndex = entryContainers.getIndex(endTime, 0, true);
                    if (startIndex >= 0 && endIndex >= 0) {
                        for (int n = startIndex; n <= endIndex; n++) {
                            EntryContainer entryContainer = entryContainers.get(n);
                            ArrayList<Entry> entries = entryContainer.getEntries();
                            for (Entry entry : entries) {
                                // Counts only entries lying wholly inside the range; one that
                                // starts before startTime or ends after endTime is left out.
                                if (entry.getEntryStart() >= startTime && entry.getEntryEnd() <= endTime) {
                                    numberOfEntriesToDelete++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The {0} placeholder in the resource text is replaced by the count.
        totalLabel.setText(timeRecorderActivity.getResources().getString(R.string.total_number_of_entries_to_delete).replace("{0}", String.valueOf(numberOfEntriesToDelete)));
        deleteButton.setEnabled(numberOfEntriesToDelete != 0);
    }

    /**
     * Deletes the stored rows first, then removes the matching entries from the in-memory
     * timelines and notifies the control. Any exception is logged and swallowed; if a database
     * delete throws, the in-memory removal that follows is skipped.
     */
    private void deleteData(boolean deleteEntireTimeRange, long startTime, long endTime) {
        try {
            // Every project over the whole range: a single delete with no selection removes all
            // entry rows.
            if (deleteEntireTimeRange && allProjects) {
                int entriesDeletedCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, null, null);
                Logger.info(TAG, "deleteData all entriesDeletedCount = " + entriesDeletedCount);
            } else {
                ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
                for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                    EntryTimeline timeline = timelines.get(i);
                    if (selectedProjects.contains(timeline.getProject())) {
                        // Whole range for the selected projects only: one delete per project,
                        // filtered by project_id.
                        if (deleteEntireTimeRange) {
                            int entriesDeletedCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI,
                                                                                                       "project_id=?", new String[]{String.valueOf(timeline.getProject().getProjectID())});
                            Logger.info(TAG, "deleteData all of project " + timeline.getProject() + " entriesDeletedCount = " + entriesDeletedCount);
                        } else {
                            // Selects rows whose span lies within the range: they start at or after
                            // startTime and end at or before endTime.
                            int entriesDeletedCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI,
                                                                                                       "project_id=? AND entry_start>=? AND entry_end<=?",
                                                                                                       new String[]{String.valueOf(timeline.getProject().getProjectID()), String.valueOf(startTime), String.valueOf(endTime)});
                            Logger.info(TAG, "deleteData range of " + timeline.getProject() + " entriesDeletedCount = " + entriesDeletedCount);
                        }
                    }
                }
            }

            // Clears the selected entry of the overall record line before any entries are removed.
            timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().setSelectedEntry(null, true);

            // Entries are gathered first and removed afterwards, so the container lists are not
            // changed while they are being iterated. Matching here uses the truncated start and
            // end times.
            ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
            for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                EntryTimeline timeline = timelines.get(i);
                if (selectedProjects.contains(timeline.getProject())) {
                    ArrayList<Entry> entriesToDelete = new ArrayList<Entry>();
                    EntryContainerList entryContainers = timeline.getEntryContainers();
                    for (int n = 0; n < entryContainers.size(); n++) {
                        EntryContainer entryContainer = entryContainers.get(n);
                        ArrayList<Entry> entries = entryContainer.getEntries();
                        for (int entriesIndex = 0, entriesSize = entries.size(); entriesIndex < entriesSize; entriesIndex++) {
                            Entry entry = entries.get(entriesIndex);
                            if (deleteEntireTimeRange || (entry.getEntryStartTruncated() >= startTime && entry.getEntryEndTruncated() <= endTime)) {
                                entriesToDelete.add(entry);
                            }
                        }
                    }
                    for (int entriesToDeleteIndex = 0, entriesToDeleteSize = entriesToDelete.size(); entriesToDeleteIndex < entriesToDeleteSize; entriesToDeleteIndex++) {
                        Entry entry = entriesToDelete.get(entriesToDeleteIndex);
                        timeline.removeEntry(entry, false);
                        // Each entry is removed from both its project timeline and the overall
                        // timeline, so the two stay in step.
                        timeRecorderActivity.getEntryTimelineControl().getOverallTimeline().removeEntry(entry, false);
                    }
                }
            }

            // The control is notified once after the whole batch, not once per entry.
            timeRecorderActivity.getEntryTimelineControl().notifyEntriesChanged();
            timeRecorderActivity.getEntryTimelineControl().notifyContentChanged();
        } catch (Exception e) {
            Logger.error(TAG, "deleteData ", e);
        }
    }

}
