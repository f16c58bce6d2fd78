package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import org.jetbrains.annotations.NotNull;

public class TimeRecorderActivity extends Activity {

    @NotNull
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private RecordLineGroup recordLineGroup;

    @NotNull
    private ViewAnimator viewSwitcher;

    @NotNull
    private EntryTimeline overallEntryTimeline;
    
    /**
     * Reads every stored entry and puts each one into its project's timeline. The project comes
     * from the task, and a differing project_id column is rewritten in the database while loading.
     */
    private void loadEntries(HashMap<Long, EntryTimeline> timelineMap, HashMap<Long, Task> taskMap) {
        Logger.info("TimeRecorderActivity", "Loading entries");
        Cursor ec = getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null);

        if (ec == null) {
            Logger.error("TimeRecorderActivity", "Could not load entries");
        } else {
            int id = ec.getColumnIndex("_id");
            int entryStart = ec.getColumnIndex("entry_start");
            int entryEnd = ec.getColumnIndex("entry_end");
            int projectId = ec.getColumnIndex("project_id");
            int taskId = ec.getColumnIndex("task_id");
            int taskDetail = ec.getColumnIndex("task_detail");
            int synchronizeState = ec.getColumnIndex("synchronize_state");
            int synchronizeAction = ec.getColumnIndex("synchronize_action");
            while (ec.moveToNext()) {
                // Boxed so the lookup uses the same Long key type as taskMap.
                Long taskIDValue = ec.getLong(taskId);
                long projectIDValue = ec.getLong(projectId);

                // Rows whose task id is not in taskMap are only logged and skipped. They stay in
                // the database and are not shown.
                Task task = taskMap.get(taskIDValue);
                if (task != null) {
                    Project project = task.getProject();
                    String t = task.getTask();
                    long taskID = task.getTaskID();
                    long start = ec.getLong(entryStart);
                    long end = ec.getLong(entryEnd);
                    String taskDetailValue = ec.getString(taskDetail);
                    long entryID = ec.getLong(id);
                    // valueOf needs the stored text to match a constant name exactly. An unknown
                    // name throws IllegalArgumentException and a null column throws
                    // NullPointerException, which ends the whole load.
                    SynchronizeState state = SynchronizeState.valueOf(ec.getString(synchronizeState));
                    SynchronizeAction action = SynchronizeAction.valueOf(ec.getString(synchronizeAction));

                    // the task's project is authoritative; repair entries stored with another project id
                    if (task.getProject().getProjectID() != projectIDValue) {
                        updateEntryProjectId(entryID, task.getProject().getProjectID());
                    }

                    Entry e = new Entry(start, end, project, t, taskID, taskDetailValue, entryID, state, action);
                    // Seconds are cut before the entry reaches the timeline, so the timeline only
                    // ever sees truncated times.
                    e.truncateSeconds();

                    // The timeline is found by the task's project, not by the stored project_id.
                    // So timelineMap must hold a timeline for every project that owns a task in
                    // taskMap, or addEntry is called on null.
                    EntryTimeline timeline = timelineMap.get(e.getProject().getProjectID());

                    timeline.addEntry(e, false);
                } else {
                    Logger.error("TimeRecorderActivity", "task with taskID " + taskIDValue + " not found");
                }
            }
            ec.close();
        }
    }

    public void showExportDialog() {
        new ExportDialog(this);
    }

    public void showDeleteEntriesDialog() {
        new DeleteEntriesDialog(this);
    }

    /**
     * Proposes a new entry and hands it to the editor; nothing is inserted here. It tries, in
     * order: the gap after the selected entry, one hour after the day's last entry, then 08:00 to
     * 09:00 on the current day. A summary timeline is handled separately below.
     */
    public void addNewEntry(EntryTimeline timeline) {
        if (timeline == null) {
            Logger.error("TimeRecorderActivity", "addNewEntry timeline was null");
        } else {
            Project project = timeline.getProject();

            // A summary timeline has no project of its own to record against. The first normal
            // timeline's project is used for the 08:00 default, and the day's last entry is looked
            // up across all projects.
            if (project.isSummaryProject()) {
                project = null;
                ArrayList<EntryTimeline> normalTimelines = entryTimelineControl.getNormalTimelines();
                if (!normalTimelines.isEmpty()) {
                    project = normalTimelines.get(0).getProject();
                }

                // A gap after the selected entry takes priority: the proposal runs from its end to
                // the next entry and copies its project and task.
                Entry se = timeline.getSelectedEntry();
                if (se != null) {
                    Long gapEnd = timeline.getEntryAfterGap(se);

                    if (gapEnd != null) {
                        Entry e = new Entry(se.getEntryEnd(), gapEnd, se.getProject(), se.getTask(), se.getTaskID(),
                                                   "", -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                        editEntry(e, false, false);
                        return;
                    }
                }

                Entry lastEntry = entryTimelineControl.getOverallTimeline()
                                          .getLastEntryOfDay(entryTimelineControl.getCurrentTime());
                if (lastEntry != null) {
                    // Last millisecond of the current day; both ends are clamped to it. Example: a
                    // last entry ending 23:30 gives 23:30 to 23:59:59.999 instead of a span into
                    // the next day. A last entry ending after this bound gives a zero-length entry
                    // at the bound.
                    long max = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 23, 59, 59, 999)
                                       .getTime();
                    Entry e = new Entry(Math.min(lastEntry.getEntryEnd(), max),
                                               Math.min(lastEntry.getEntryEnd() + 3600000L, max),
                                               lastEntry.getProject(), lastEntry.getTask(), lastEntry.getTaskID(), "",
                                               -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                    editEntry(e, false, false);
                } else if (project != null) {
                    long start = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 8, 0, 0).getTime();
                    long end = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 9, 0, 0).getTime();
                    Entry e = new Entry(start, end, project, "", -1, "", -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                    editEntry(e, false, false);
                }
            } else {
                Entry se = timeline.getSelectedEntry();
                if (se != null) {
                    Long gapEnd = timeline.getEntryAfterGap(se);

                    if (gapEnd != null) {
                        Entry e = new Entry(se.getEntryEnd(), gapEnd, se.getProject(), se.getTask(), se.getTaskID(),
                                                   "", -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                        editEntry(e, false, false);
                        return;
                    }
                }

                Entry lastEntry = timeline.getLastEntryOfDay(entryTimelineControl.getCurrentTime());
                if (lastEntry != null) {
                    long max = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 23, 59, 59, 999)
                                       .getTime();
                    Entry e = new Entry(Math.min(lastEntry.getEntryEnd(), max),
                                               Math.min(lastEntry.getEntryEnd() + 3600000L, max),
                                               lastEntry.getProject(), lastEntry.getTask(), lastEntry.getTaskID(), "",
                                               -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                    editEntry(e, false, false);
                } else {
                    long start = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 8, 0, 0).getTime();
                    long end = DateUtil.getDate(new Date(entryTimelineControl.getCurrentTime()), 9, 0, 0).getTime();
                    Entry e = new Entry(start, end, project, "", -1, "", -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
                    editEntry(e, false, false);
                }
            }
        }
    }

    private void deleteSelectedEntry() {
        EntryTimeline timeline = entryTimelineControl.getFocusedTimeline();
        // Without a focused timeline or a selected entry, no dialog is shown.
        if (timeline == null) {
            Logger.error("TimeRecorderActivity", "deleteSelectedEntry timeline was null");
        } else {
            // The entry selected when the dialog opens is the one deleted on OK, even if the
            // selection changes meanwhile.
            final Entry selectedEntry = timeline.getSelectedEntry();
            if (selectedEntry != null) {
                new AlertDialog.Builder(this).setTitle(R.string.delete_entry_confirmation_title).setMessage(
                        R.string.delete_entry_confirmation_message).setPositiveButton(R.string.ok,
                                                                                             new DialogInterface.OnClickListener() {
                                                                                                 public void onClick(
                                                                                                         DialogInterface dialog,
                                                                                                         int whichButton) {
                                                                                                     deleteEntry(selectedEntry);
                                                                                                 }
                                                                                             }).setNegativeButton(
                        R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create().show();
            }
        }
    }

    /**
     * The row is deleted by id, then the entry is removed from its project timeline and from the
     * overall timeline. If the project has no timeline, nothing is deleted at all.
     */
    public void deleteEntry(Entry entry) {
        EntryTimeline timeline = entryTimelineControl.getTimeline(entry.getProject());
        if (timeline == null) {
            Logger.error("TimeRecorderActivity", "deleteEntry timeline was null");
        } else {
            getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, "_id=?",
                                               new String[] {String.valueOf(entry.getEntryID())});

            timeline.removeEntry(entry, true);
            overallEntryTimeline.removeEntry(entry, true);

            // The overall record line may still point at the deleted entry, so its selection is
            // cleared.
            if (entry.equals(recordLineGroup.getOverallRecordLine().getSelectedEntry())) {
                recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
            }
        }
    }

    private void showNewProjectDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.create_project);

        final EditText input = new EditText(this);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only surrounding whitespace is removed from the entered name.
                final String projectName = input.getText().toString().trim();

                HashMap<Long, TreeSet<Task>> allTasks = DataMediator.INSTANCE.getProjectTasks();

                // Task texts from all projects are merged into one list. The set drops duplicates,
                // and the case-insensitive sort below fixes the order shown.
                LinkedHashSet<String> taskTexts = new LinkedHashSet<String>();
                for (TreeSet<Task> tasks : allTasks.values()) {
                    for (Task task : tasks) {
                        taskTexts.add(task.getTask());
                    }
                }

                final String[] t = taskTexts.toArray(new String[taskTexts.size()]);

                Arrays.sort(t, String.CASE_INSENSITIVE_ORDER);

                if (t.length > 0) {
                    final AlertDialog.Builder predefinedTasksDialogBuilder = new AlertDialog.Builder(
                            TimeRecorderActivity.this);
                    predefinedTasksDialogBuilder.setTitle(R.string.define_tasks);
                    predefinedTasksDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    predefinedTasksDialogBuilder.setNegativeButton(R.string.cancel,
                                                                          new DialogInterface.OnClickListener() {
                                                                              public void onClick(
                                                                                      DialogInterface dialogInterface,
                                                                                      int i) {

                                                                              }
                                                                          });

                    // The dialog writes each check or uncheck into this array. The continue
                    // handler reads it afterwards, so it must stay the same array passed to
                    // setMultiChoiceItems.
                    final boolean[] selectedItems = new boolean[t.length];
                    predefinedTasksDialogBuilder.setMultiChoiceItems(t, selectedItems,
                                                                            new DialogInterface.OnMultiChoiceClickListener() {
                                                                                public void onClick(
                                                                                        DialogInterface dialogInterface,
                                                                                        int i, boolean b) {

                                                                                }
                                                                            });

                    // A builder has a single positive button, so this call replaces the OK button
                    // set above. Only continue creates the project, and cancel creates nothing.
                    predefinedTasksDialogBuilder.setPositiveButton(R.string.continue_label,
                                                                          new DialogInterface.OnClickListener() {
                                                                              public void onClick(
                                                                                      DialogInterface dialogInterface,
                                                                                      int i) {
                                                                                  ArrayList<String> taskNames = new ArrayList<String>();
                                                                                  for (int j = 0;
                                                                                       j < t.length; j++) {
                                                                                      if (selectedItems[j]) {
                                                                                          taskNames.add(t[j]);
                                                                                      }
                                                                                  }
                                                                                  dialogInterface.dismiss();
                                                                                  createProjectWithTasks(projectName,
                                                                                                                taskNames);
                                                                              }
                                                                          });
                    predefinedTasksDialogBuilder.create().show();
                } else {
                    // If no project has any task yet, the choice dialog is skipped and the project
                    // is created without tasks.
                    createProjectWithTasks(projectName, new ArrayList<String>());
                }
            }
        });

        alert.show();
    }

    /**
     * Creates the project, its chosen tasks and its timeline, then shows the record line. The
     * timeline needs the stored project, so this order matters.
     */
    private void createProjectWithTasks(String projectName, ArrayList<String> taskNames) {
        // take the sort order of the first project whose title sorts after the new one
        int sortOrder = 0;
        // Fallbacks: if no title sorts after the new one, the last project's sort order is reused,
        // and with no normal projects it stays 0. Example: A(1), C(2), E(3) plus new "D" gives 3,
        // and new "Z" also gives 3. Either way the new project shares a sort order with an
        // existing one.
        ArrayList<EntryTimeline> normalTimelines = entryTimelineControl.getNormalTimelines();
        for (int i = 0; i < normalTimelines.size(); i++) {
            EntryTimeline entryTimeline = normalTimelines.get(i);
            sortOrder = entryTimeline.getProject().getSortOrder();
            if (entryTimeline.getProject().getTitle().compareToIgnoreCase(projectName) > 0) {
                break;
            }
        }

        // The project row must exist first, because its id is needed for the tasks and the
        // timeline that follow.
        Project project = createProject(projectName, sortOrder);

        for (String taskName : taskNames) {
            createTask(project, taskName);
        }

        createEntryTimeline(project);

        showRecordLine(project);
    }

    @NotNull
    private EntryTimeline createEntryTimeline(@NotNull Project project) {
        EntryTimeline et = new EntryTimeline(this, project, entryTimelineControl);
        entryTimelineControl.addEntryTimeline(et);

        // Sorted before the views are rebuilt, so page order follows EntryTimelineComparator.
        Collections.sort(entryTimelineControl.getTimelines(), new EntryTimelineComparator());

        // All pages are rebuilt from scratch. Only projects in NORMAL state get a page, and the
        // record line group is always added last.
        viewSwitcher.removeAllViews();
        ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
        int timelinesSize = timelines.size();
        for (int i = 0; i < timelinesSize; i++) {
            EntryTimeline timeline = timelines.get(i);
            if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                viewSwitcher.addView(timeline);
            }
        }
        viewSwitcher.addView(recordLineGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                                  FrameLayout.LayoutParams.FILL_PARENT, 1));

        // The new timeline gets the focus, and the record lines are rebuilt so they include it.
        entryTimelineControl.setFocusedTimeline(et);

        recordLineGroup.recreateEntryTimelines();

        return et;
    }

    @NotNull
    public Project createProject(@NotNull String title, int sortOrder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", title);
        contentValues.put("synchronize_action", title);
        contentValues.put("synchronize_action", SynchronizeAction.ADDED.name());
        contentValues.put("sort_order", sortOrder);
        contentValues.put("color", TimeRecorderColors.PROJECT_DEFAULT_COLOR);
        contentValues.put("state", ProjectState.NORMAL.getCode());

        Uri projectUri = getContentResolver().insert(TimeRecorderProvider.Project.CONTENT_URI, contentValues);
        // parseId reads the new row id from the end of the returned URI. The returned Project
        // carries that id and the same title, sort order, color and state as the inserted row.
        long projectID = ContentUris.parseId(projectUri);

        Logger.info("TimeRecorderActivity", "inserted new project with projectID = " + projectID);
        return new Project(title, projectID, "", "", SynchronizeAction.ADDED, sortOrder, TimeRecorderColors
                                                                                                 .PROJECT_DEFAULT_COLOR,
                                  ProjectState.NORMAL, false, 0);
    }

    private void deleteProject(@NotNull final Project project) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_project)
                .setMessage(getResources().getString(R.string.really_delete_project).replace("{0}",
                                                                                                    project.getTitle()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Entries and tasks of the project are deleted before the project row
                        // itself.
                        getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, "project_id=?",
                                                           new String[] {String.valueOf(project.getProjectID())});
                        getContentResolver().delete(TimeRecorderProvider.Task.CONTENT_URI, "project_id=?",
                                                           new String[] {String.valueOf(project.getProjectID())});
                        getContentResolver().delete(TimeRecorderProvider.Project.CONTENT_URI, "_id=?",
                                                           new String[] {String.valueOf(project.getProjectID())});

                        EntryTimeline entryTimeline = entryTimelineControl.getTimeline(project);
                        // Without a timeline for the project, only the database rows are deleted.
                        // The in-memory state is left as it is.
                        if (entryTimeline != null) {
                            entryTimelineControl.removeEntryTimeline(entryTimeline);
                            entryTimeline.dispose();
                            viewSwitcher.removeView(entryTimeline);
                            recordLineGroup.recreateEntryTimelines();

                            DataMediator.INSTANCE.getProjectTasks().remove(project.getProjectID());

                            // The recording list is filtered as a copy and handed back through
                            // setRecordingEntries, so the control's list is replaced rather than
                            // edited while iterating.
                            LinkedList<Entry> recordingEntries = new LinkedList<Entry>(
                                    entryTimelineControl.getRecordingEntries());
                            for (Iterator<Entry> iterator = recordingEntries.iterator(); iterator.hasNext();) {
                                Entry recordingEntry = iterator.next();
                                if (recordingEntry.getProject().getProjectID() == project.getProjectID()) {
                                    iterator.remove();
                                    // The overall selection is checked only when a recording entry
                                    // of this project is found.
                                    Entry selectedEntry = recordLineGroup.getOverallRecordLine().getSelectedEntry();
                                    if (selectedEntry != null) {
                                        if (selectedEntry.getProject().equals(project)) {
                                            recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
                                        }
                                    }
                                }
                            }

                            entryTimelineControl.setRecordingEntries(recordingEntries);
                            // The overall timeline keeps entries of all projects, so they are
                            // removed from it as well.
                            overallEntryTimeline.removeEntriesOfProject(project);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Writes five tables as comma-separated text, each preceded by a "Table" heading, and offers
     * it through the share chooser.
     */
    private void dumpDatabase() {
        StringBuilder databaseDump = new StringBuilder(1000);

        databaseDump.append("\n");
        databaseDump.append("Table ").append("project").append(":\n");
        Cursor pc = getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null);
        dumpTable(databaseDump, pc);
        pc.close();

        databaseDump.append("\n");
        databaseDump.append("Table ").append("task").append(":\n");
        final Cursor tc = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null);
        dumpTable(databaseDump, tc);
        tc.close();

        databaseDump.append("\n");
        databaseDump.append("Table ").append("entry").append(":\n");
        final Cursor ec = getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null);
        dumpTable(databaseDump, ec);
        ec.close();

        databaseDump.append("\n");
        databaseDump.append("Table ").append("predefined_entry").append(":\n");
        final Cursor pec = getContentResolver().query(TimeRecorderProvider.PredefinedEntry.CONTENT_URI, null, null,
                                                             null, null);
        dumpTable(databaseDump, pec);
        pec.close();

        databaseDump.append("\n");
        databaseDump.append("Table ").append("property").append(":\n");
        final Cursor pec2 = getContentResolver().query(TimeRecorderProvider.Property.CONTENT_URI, null, null, null,
                                                              null);
        dumpTable(databaseDump, pec2);
        pec2.close();

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.dump_database));
        intent.putExtra(Intent.EXTRA_TEXT, databaseDump.toString());
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.dump_database)));
    }

    /**
     * One header line of column names, then one line per row. Every column is read as a string,
     * and a null value is appended as the text "null".
     */
    private void dumpTable(StringBuilder databaseDump, Cursor cursor) {
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = cursor.getColumnName(i);
            databaseDump.append(columnName);
            if (i < columnCount - 1) {
                databaseDump.append(",");
            }
        }
        databaseDump.append("\n");
        while (cursor.moveToNext()) {
            for (int i = 0; i < columnCount; i++) {
                String value = cursor.getString(i);
                databaseDump.append(value);
                if (i < columnCount - 1) {
                    databaseDump.append(",");
                }
            }
            databaseDump.append("\n");
        }

    }
    
    /**
     * Resets everything after confirmation. It clears recording entries and focus, the activity
     * preferences, all provider data, the cached project tasks and the private file lssv.txt. It
     * then ends the process, so no in-memory state outlives the wipe.
     */
    private void deleteDatabase() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_database)
                .setMessage(R.string.really_delete_database).setPositiveButton(R.string.ok,
                                                                                      new DialogInterface.OnClickListener() {

                                                                                          public void onClick(
                                                                                                  DialogInterface dialog,
                                                                                                  int which) {
                                                                                              entryTimelineControl
                                                                                                      .setRecordingEntries(
                                                                                                              new LinkedList<Entry>());
                                                                                              entryTimelineControl
                                                                                                      .setFocusedTimeline(
                                                                                                              null);
                                                                                              SharedPreferences prefs = getPreferences(
                                                                                                      Context.MODE_PRIVATE);
                                                                                              prefs.edit().clear().commit();
                                                                                              getContentResolver()
                                                                                                      .delete(TimeRecorderProvider.Database
                                                                                                                      .CONTENT_URI,
                                                                                                                     null,
                                                                                                                     null);
                                                                                              DataMediator.INSTANCE
                                                                                                      .getProjectTasks()
                                                                                                      .clear();
                                                                                              getFileStreamPath("lssv.txt")
                                                                                                      .delete();
                                                                                              // The process stops here, and the next launch starts
                                                                                              // from the emptied store.
                                                                                              System.exit(0);
                                                                                          }
                                                                                      }).setNegativeButton(
                R.string.cancel, null).show();
    }
}
