package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import ch.talnofen.pbtm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.model.TaskState;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.GarbageWatcher;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class TimeRecorderActivity extends Activity {

  @NonNls
  private static final Logger LOG = Logger.getLogger(TimeRecorderActivity.class.getName());

  @NotNull
  private ViewAnimator viewSwitcher;

  @NotNull
  private RecordLineGroup recordLineGroup;

  @NotNull
  private EntryTimelineControl entryTimelineControl;

  @NotNull
  private EntryTimeline overallEntryTimeline;

  public void updateEntryProjectId(final long entryId, final long correctProjectId) {
    ContentValues values = new ContentValues();
    values.put("project_id", correctProjectId);
    final int updatedRows = getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, values, "_id=?",
      new String[]{String.valueOf(entryId)});
    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "updated existing entry with entryID = " + entryId + ", updated rows = " + updatedRows);
  }

  @NotNull
  public Task createTask(@NotNull final Project project, @NotNull final String task) {
    // If the project already has a task with exactly this title, that task is returned and no row
    // is inserted.
    TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(project.getProjectID());
    if (tasks != null) {
      for (Task t : tasks) {
        if (t.getTask().equals(task)) {
          return t;
        }
      }
    }

    ContentValues values = new ContentValues();
    values.put("title", task);
    values.put("project_id", project.getProjectID());
    // New tasks are marked ADDED so they are picked up for synchronization.
    values.put("synchronize_action", SynchronizeAction.ADDED.name());
    final Uri result = getContentResolver().insert(TimeRecorderProvider.Task.CONTENT_URI, values);
    // parseId reads the numeric id at the end of the returned uri.
    final long taskID = ContentUris.parseId(result);
    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "created new task with id = " + taskID + " and taskUri = " + result);

    Task retVal = new Task(project, task, taskID, SynchronizeAction.ADDED, TaskState.NORMAL);

    updateTask(retVal);

    return retVal;
  }

  public void renameTask(Task task, String newTaskText) {
    final String oldTaskText = task.getTask();
    final EntryTimeline timeline = getEntryTimelineControl().getTimeline(task.getProject());
    if (timeline != null) {
      final TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(task.getProject().getProjectID());
      Task existingTaskWithSameName = null;

      // Nothing happens when the project has no timeline. When it does, the loop looks for another
      // task in the same project that already has the new title, and the first match decides
      // whether to rename or merge.
      for (Task currentTask : tasks) {
        if (currentTask.getTask().equals(newTaskText)) {
          existingTaskWithSameName = currentTask;
          break;
        }
      }

      if (existingTaskWithSameName == null) {

        // simply rename the task

        ContentValues values = new ContentValues();
        values.put("title", newTaskText);
        values.put("project_id", task.getProject().getProjectID());
        values.put("synchronize_action", SynchronizeAction.ADDED.name());
        getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?",
          new String[]{String.valueOf(task.getTaskID())});

        // The task leaves the sorted set before its title changes and is added back afterwards. A
        // TreeSet finds elements by comparison, so if that order uses the title, changing it while
        // the task is inside would leave the task misplaced.
        tasks.remove(task);
        task.setTask(newTaskText);
        tasks.add(task);

        timeline.updateEntriesTaskText(task);

        // Record line slots store task titles, not ids, so every slot holding the old title is
        // rewritten to the new one.
        ArrayList<String> recordLineTasks = timeline.getRecordLine().getTasks();
        for (int i = 0; i < recordLineTasks.size(); ++i) {
          String t = recordLineTasks.get(i);
          if (t.equals(oldTaskText)) {
            recordLineTasks.set(i, newTaskText);
          }
        }
        timeline.getRecordLine().setTasks(recordLineTasks);
        // After the rename two slots can hold the same title, so duplicates are dropped.
        timeline.getRecordLine().removeDuplicateTasks();

        // Running recordings keep their own copy of the title and must be updated to show the new
        // name.
        for (Entry recordingEntry : entryTimelineControl.getRecordingEntries()) {
          if (recordingEntry.getProject().getProjectID() == task.getProject().getProjectID() &&
            recordingEntry.getTaskID() == task.getTaskID()) {
            recordingEntry.setTask(newTaskText);
          }
        }
        if (!entryTimelineControl.getRecordingEntries().isEmpty()) {
          // The old value is null so listeners always see a change. The event is only fired when
          // something is recording.
          entryTimelineControl.firePropertyChange("recordingEntries", null, entryTimelineControl.getRecordingEntries());
        }
      } else {

        // rename the task to an existing task -> merge tasks

        timeline.updateEntriesTask(task, existingTaskWithSameName);

        getContentResolver().delete(TimeRecorderProvider.Task.CONTENT_URI, "_id=?",
          new String[]{String.valueOf(task.getTaskID())});

        tasks.remove(task);

        ArrayList<String> recordLineTasks = timeline.getRecordLine().getTasks();
        for (int i = 0; i < recordLineTasks.size(); ++i) {
          String t = recordLineTasks.get(i);
          if (t.equals(oldTaskText)) {
            // After the merge the new title equals the existing task's title, so rewritten slots
            // may duplicate it; the dedupe below handles that.
            recordLineTasks.set(i, newTaskText);
          }
        }
        timeline.getRecordLine().setTasks(recordLineTasks);
        timeline.getRecordLine().removeDuplicateTasks();

        for (Entry recordingEntry : entryTimelineControl.getRecordingEntries()) {
          if (recordingEntry.getProject().getProjectID() == task.getProject().getProjectID() &&
            recordingEntry.getTaskID() == task.getTaskID()) {
            // Running recordings take both the title and the id of the surviving task, because the
            // merged task's id no longer exists.
            recordingEntry.setTask(existingTaskWithSameName.getTask());
            recordingEntry.setTaskID(existingTaskWithSameName.getTaskID());
          }
        }
        if (!entryTimelineControl.getRecordingEntries().isEmpty()) {
          entryTimelineControl.firePropertyChange("recordingEntries", null, entryTimelineControl.getRecordingEntries());
        }
      }
    }
  }

  public void deleteTask(Task task) {
    final EntryTimeline timeline = getEntryTimelineControl().getTimeline(task.getProject());
    if (timeline != null) {
      // The loop walks a copy, so it is not disturbed if stopRecording changes the control's live
      // list. Matching is by task id only.
      final LinkedList<Entry> recordingEntries = new LinkedList<Entry>(entryTimelineControl.getRecordingEntries());
      for (Entry recordingEntry : recordingEntries) {
        if (recordingEntry.getTaskID() == task.getTaskID()) {
          entryTimelineControl.stopRecording(recordingEntry, false, false, false);
        }
      }

      final ArrayList<String> recordTasks = timeline.getRecordLine().getTasks();
      for (int i = 0; i < recordTasks.size(); ++i) {
        if (recordTasks.get(i).equals(task.getTask())) {
          // Slots are blanked rather than removed, so the positions of the other slots stay the
          // same.
          recordTasks.set(i, "");
        }
      }
      timeline.getRecordLine().setTasks(recordTasks);

      timeline.removeEntriesOfTask(task);

      overallEntryTimeline.removeEntriesOfTask(task);

      // The overall selection is cleared because the selected entry may be one of the entries just
      // removed.
      recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);

      getContentResolver().delete(TimeRecorderProvider.Task.CONTENT_URI, "_id=?",
        new String[]{String.valueOf(task.getTaskID())});

      final TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(task.getProject().getProjectID());
      if (tasks != null) {
        for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext(); ) {
          Task currentTask = iterator.next();
          // Only the first equal task is removed; the loop stops there.
          if (currentTask.equals(task)) {
            iterator.remove();
            break;
          }
        }
      }
    }
  }

  /**
   * The database row is written first, then the in-memory task is updated. The in-memory update
   * happens even when updateCount is 0.
   */
  public void updateTaskState(Task task, TaskState taskState) {
    ContentValues values = new ContentValues();
    values.put("state", taskState.getCode());
    final int updateCount = getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?",
      new String[]{String.valueOf(task.getTaskID())});
    task.setState(taskState);
    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "updated " + updateCount + " rows (task id = " + task.getTaskID() + ") with state " + taskState);

    entryTimelineControl.notifyTaskStateChanged();
  }

  @Override
  public boolean onCreateOptionsMenu(final @NotNull Menu menu) {
    super.onCreateOptionsMenu(menu);

    // These item ids must match the ids used in onPrepareOptionsMenu and onOptionsItemSelected. Id
    // 15 is the submenu.
    menu.add(0, 1, 0, R.string.add_entry_menu).setIcon(R.drawable.ic_menu_add);
    menu.add(0, 2, 0, R.string.delete_entry_menu).setIcon(R.drawable.ic_menu_delete);
    menu.add(0, 10, 0, R.string.add_pause_menu).setIcon(R.drawable.ic_menu_delete_played);
    menu.add(0, 8, 0, R.string.goto_date).setIcon(R.drawable.ic_menu_goto);
    menu.add(0, 11, 0, R.string.preferences).setIcon(R.drawable.ic_menu_preferences);
    menu.add(0, 3, 0, R.string.manage_project_menu).setIcon(R.drawable.ic_menu_manage);
    menu.add(0, 9, 0, R.string.about_menu).setIcon(R.drawable.ic_menu_info_details);

    SubMenu manageDatabase = menu.addSubMenu(0, 15, 0, R.string.manage_data_menu).setIcon(R.drawable.ic_menu_archive);
    manageDatabase.add(0, 12, 0, R.string.export_data_menu);
    manageDatabase.add(0, 13, 0, R.string.delete_entries_menu);
    manageDatabase.add(0, 17, 0, R.string.menu_log);

    menu.add(0, 16, 0, R.string.feedback_menu).setIcon(R.drawable.ic_menu_friendslist);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final @NotNull Menu menu) {
    boolean parentResult = super.onPrepareOptionsMenu(menu);

    // Menu items for the timeline view are shown only when the overall record line is not the
    // current view; project, preference, data, feedback and about items are shown only when it is.
    final boolean overallViewActive = viewSwitcher.getCurrentView() == recordLineGroup;
    final EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();
    boolean deleteEntryEnabled = (focusedTimeline != null) && (focusedTimeline.getSelectedEntry() != null);
    menu.findItem(8).setVisible(!overallViewActive);
    menu.findItem(1).setVisible(!overallViewActive);
    // Adding an entry needs at least one normal timeline.
    menu.findItem(1).setEnabled(!entryTimelineControl.getNormalTimelines().isEmpty());
    menu.findItem(10).setVisible(true);
    menu.findItem(2).setVisible(!overallViewActive);
    // Deleting needs a focused timeline with a selected entry.
    menu.findItem(2).setEnabled(deleteEntryEnabled);
    menu.findItem(3).setVisible(overallViewActive);
    menu.findItem(11).setVisible(overallViewActive);
    menu.findItem(15).setVisible(overallViewActive);
    menu.findItem(16).setVisible(overallViewActive);
    menu.findItem(9).setVisible(overallViewActive);

    return parentResult;
  }

  @Override
  public boolean onOptionsItemSelected(final @NotNull MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        addNewEntry(entryTimelineControl.getFocusedTimeline());
        return true;

      case 2:
        deleteSelectedEntry();
        return true;

      case 8:

        Calendar cal = Calendar.getInstance();
        // The initial date comes from the current time, with hour, minute and second passed as 0.
        long initialDate = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);
        cal.setTimeInMillis(initialDate);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(TimeRecorderActivity.this,
          new DatePickerDialog.OnDateSetListener() {
            // This flag makes the jump run only once per dialog, even if onDateSet is called more
            // than once.
            boolean processed = false;

            @Override
            public void onDateSet(final @NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              if (!processed) {
                processed = true;
                // DatePicker months start at 0, while getDate gets month + 1. Picking March gives
                // monthOfYear 2, which is passed as 3.
                Date date = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                final EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();
                if (focusedTimeline != null) {
                  // The selection is cleared before scrolling to the picked date.
                  focusedTimeline.setSelectedEntry(null);
                }
                entryTimelineControl.setScrollToTime(date.getTime());
              }
            }
          }, year, month, day);
        AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
        datePickerDialog.show();

        return true;

      case 3:
        showManageProjectsDialog();
        return false;

      case 12:
        showExportDialog();
        return true;

      case 14:
        showImportDataDialog();
        return true;

      case 13:
        showDeleteEntriesDialog();
        return true;

      case 17:
        startActivity(new Intent(this, LogActivity.class));
        return true;

      case 7:
        dumpDatabase();
        return true;

      case 5:
        deleteDatabase();
        return true;

      case 9:
        showAbout();
        return true;

      case 16:
        try {
          // German locales get the page without the lang parameter; every other locale asks for
          // English.
          if ("de".equals(Locale.getDefault().getLanguage())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.feedback.example/?page_id=196")));
          } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.feedback.example/?page_id=196&lang=en")));
          }
        } catch (Exception e) {
          Toast.makeText(TimeRecorderActivity.this, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
        }
        return true;

      case 10:
        final boolean overallViewActive = viewSwitcher.getCurrentView() == recordLineGroup;
        // In the overall view the pause is placed relative to the current time; otherwise it uses
        // the timeline control's current time.
        final long refMillis = overallViewActive ? System.currentTimeMillis() : entryTimelineControl.getCurrentTime();
        showAddPauseDialog(refMillis);
        return true;

      case 11:
        final Intent intent = new Intent();
        intent.setClass(TimeRecorderActivity.this, TimeRecorderPreferenceActivity.class);
        startActivity(intent);
        return true;

    }
    return false;
  }

  private void traceMemoryInfos() {
    // A collection is requested first so the figures are read after it. Values are divided by
    // 1024, for example 16777216 bytes is logged as 16384kb.
    System.gc();
    if (LOG.isLoggable(Level.INFO)) {
      LOG.log(Level.INFO, "max:   " + (Runtime.getRuntime().maxMemory() / 1024) + "kb");
    }
    if (LOG.isLoggable(Level.INFO)) {
      LOG.log(Level.INFO, "total: " + (Runtime.getRuntime().totalMemory() / 1024) + "kb");
    }
    if (LOG.isLoggable(Level.INFO)) {
      LOG.log(Level.INFO, "free:  " + (Runtime.getRuntime().freeMemory() / 1024) + "kb");
    }
    GarbageWatcher.getInstance().printStatisticsPerName();
  }

  private void restoreBackup() {
    TimeRecorderProvider.restoreBackup(this);
  }

  public void closeDatabase() {
    getContentResolver().delete(TimeRecorderProvider.Database.CONTENT_URI_CLOSE, null, null);
  }

  private void showAddPauseDialog(final long refMillis) {

    new PredefinedEntryDialog(TimeRecorderActivity.this, getResources().getString(R.string.add_pause_title), PredefinedEntryType.PAUSE,
      new PredefinedEntryDialog.PredefinedEntryCallback() {
        @Override
        public void commit(final PredefinedEntry predefinedEntry) {
          addPause(refMillis, predefinedEntry);
        }
      }).show();
  }

  private void showManageProjectsDialog() {
    final ArrayList<EntryTimeline> timelines = getEntryTimelineControl().getNormalTimelines();
    // The dialog works on its own array copy; reordering swaps elements in it and persists the new
    // order through updateProjectOrder.
    final EntryTimeline[] entryTimelines = timelines.toArray(new EntryTimeline[timelines.size()]);

    // A one-slot array lets the row listeners reach the dialog, which is only created after the
    // adapter. The slot is filled before show, so clicks see a non-null dialog.
    final AlertDialog[] dialogHolder = new AlertDialog[]{null};

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.manage_project_menu);
    builder.setAdapter(new ArrayAdapter<EntryTimeline>(this, R.layout.project_list_row, R.id.text, entryTimelines) {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
          if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.project_list_row, null);
          }

          TextView textView = (TextView)convertView.findViewById(R.id.text);
          textView.setText(entryTimelines[position].getProject().getTitle());
          textView.setHorizontallyScrolling(true);
          textView.setEllipsize(TextUtils.TruncateAt.END);

          Button editButton = (Button)convertView.findViewById(R.id.edit_button);
          Drawable editDrawable = getResources().getDrawable(R.drawable.ic_menu_edit);
          // All three button icons are 40 scaled units square.
          editDrawable.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
          editButton.setCompoundDrawables(editDrawable, null, null, null);
          editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              final EntryTimeline entryTimeline = entryTimelines[position];
              showEditProjectDialog(entryTimeline.getProject());
              // The edit dialog is opened before the list dialog is dismissed.
              dialogHolder[0].dismiss();
            }
          });

          Button moveUpButton = (Button)convertView.findViewById(R.id.move_up_button);
          Drawable moveUpDrawable = getResources().getDrawable(R.drawable.sort_up);
          moveUpDrawable.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
          moveUpButton.setCompoundDrawables(moveUpDrawable, null, null, null);
          moveUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The swap runs 50 ms after the click instead of inside the click handler.
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  // The bounds check is repeated here although the button is disabled at position
                  // 0.
                  if (position > 0) {
                    final EntryTimeline entryTimelineBefore = entryTimelines[position - 1];
                    final EntryTimeline entryTimeline = entryTimelines[position];
                    entryTimelines[position - 1] = entryTimeline;
                    entryTimelines[position] = entryTimelineBefore;
                    notifyDataSetChanged();
                    updateProjectOrder(entryTimelines);
                  }
                }
              }, 50);
            }
          });
          // The first row cannot move up and the last row cannot move down.
          moveUpButton.setEnabled(position > 0);

          Button moveDownButton = (Button)convertView.findViewById(R.id.move_down_button);
          Drawable moveDownDrawable = getResources().getDrawable(R.drawable.sort_down);
          moveDownDrawable.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
          moveDownButton.setCompoundDrawables(moveDownDrawable, null, null, null);
          moveDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (position < entryTimelines.length - 1) {
                    final EntryTimeline entryTimelineAfter = entryTimelines[position + 1];
                    final EntryTimeline entryTimeline = entryTimelines[position];
                    entryTimelines[position + 1] = entryTimeline;
                    entryTimelines[position] = entryTimelineAfter;
                    notifyDataSetChanged();
                    updateProjectOrder(entryTimelines);
                  }
                }
              }, 50);
            }
          });
          moveDownButton.setEnabled(position < entryTimelines.length - 1);

          return convertView;
        }
      }, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // do nothing
        }
      }).setNeutralButton(getResources().getString(R.string.new_project), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          showNewProjectDialog();
        }
      }).setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // do nothing
        }
      });
    AlertDialog alertDialog = builder.create();
    dialogHolder[0] = alertDialog;
    alertDialog.show();
  }

}
