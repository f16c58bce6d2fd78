/*
 * Shows one column of task slots for time recording: each row pairs a round start/stop toggle with
 * a custom-drawn slot naming a task, and the user can start or stop recording, pick or replace
 * tasks through selection dialogs, reorder rows by dragging, and open project and task menus. The
 * RecordLineType decides where the tasks come from: the project's tasks held by DataMediator, or
 * the activity's favorite or recent lists. Each row registers listeners on the activity's overall
 * EntryTimeline and on DataMediator's filter, and these are tracked so they can be removed when
 * the row goes. Recording state is not stored in the rows; it is read from EntryTimeline each time
 * a row draws. Order changes are written back through saveCurrentVisibleRecordLineOrder.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.talnofen.tm.androidtimerecorder.RecordLineGroup.RecordLineType;
import ch.talnofen.tm.androidtimerecorder.guide.TipData;
import ch.talnofen.tm.androidtimerecorder.guide.UserGuidanceActivity;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.CancelCallback;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.NewElementCallback;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.TaskCreatedCallback;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.EntryAdapter;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.EntryItem;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.Item;
import ch.talnofen.tm.androidtimerecorder.util.sectionlist.SectionItem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Horizontal container whose single child wraps buttonList; most methods walk buttonList's
 * children and cast each one to RecordButtonLinearLayout.
 */
public class RecordLine extends LinearLayout
{
    private static final Logger LOG = Logger.getLogger(RecordLine.class.getName());
    /**
     * Tag passed to the app's own Logger for timing and error messages from this class.
     */
    private static final String TAG = "RecordLine";

    /**
     * Owning activity; supplies the overall EntryTimeline, the favorite and recent task lists, the
     * record line group and the dialogs used here.
     */
    private TimeRecorderActivity timeRecorderActivity;

    /**
     * These three lists mirror the listeners registered on the overall EntryTimeline under the
     * property names "recordingEntries", "content" and "taskState"; clearListeners and
     * removeListener rely on them to unregister.
     */
    private ArrayList<PropertyChangeListener> recordingEntryPropertyChangeListeners;
    private ArrayList<PropertyChangeListener> contentPropertyChangeListeners;
    private ArrayList<PropertyChangeListener> taskStatePropertyChangeListeners;

    /**
     * Vertical list of rows; every child is expected to be a RecordButtonLinearLayout, because
     * almost every method casts each child to that type without checking.
     */
    private LinearLayout buttonList;

    /**
     * Project used for an empty placeholder slot, for the task selection dialog and for slot
     * colours; when null, slot drawing falls back to the project of the slot's own task.
     */
    private Project project;
    private float scale;
    /**
     * Decides which task source the constructor reads, which branch
     * saveCurrentVisibleRecordLineOrder takes, which menu items appear and how slots are laid out
     * when drawn.
     */
    private RecordLineType recordLineType;
    private ArrayList<TextViewTaskSlot> taskTextViewsOLD;

    /**
     * Slot currently being dragged; set on long press and cleared when the drag ends or is dropped
     * onto a row of another list, and the drag listener refuses events while it is not a slot.
     */
    private TextViewTaskSlot textViewTaskSlotDragOrigin;
    /**
     * Last touch event seen on any slot of this line; the drag shadow uses its x position to place
     * the shadow's touch point.
     */
    MotionEvent motionEventDragStartPoint;

    /**
     * Set back to zero whenever the timeline fires a "content" change.
     */
    private int paintWaitCount = 0;

    /**
     * Builds the row list from the task source chosen by recordLineType, adds one row per task in
     * NORMAL state, and finally refreshes every slot's active flag.
     */
    public RecordLine(final TimeRecorderActivity timeRecorderActivity, final Project project, final RecordLineType recordLineType)
    {
        super(timeRecorderActivity);
        this.timeRecorderActivity = timeRecorderActivity;
        this.project = project;
        this.recordLineType = recordLineType;
        taskTextViewsOLD = new ArrayList<TextViewTaskSlot>();

        contentPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
        recordingEntryPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
        taskStatePropertyChangeListeners = new ArrayList<PropertyChangeListener>();

        setOrientation(LinearLayout.HORIZONTAL);

        // buttonList sits inside a second vertical layout, and only that outer layout is added to
        // this line.
        LinearLayout vl = new LinearLayout(timeRecorderActivity);
        vl.setOrientation(LinearLayout.VERTICAL);
        buttonList = new LinearLayout(timeRecorderActivity);
        buttonList.setOrientation(LinearLayout.VERTICAL);
        vl.addView(buttonList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // Sort settings used by the comparator below; by default the order is not reversed and
        // numbers inside names are taken into account.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        final boolean reverseSort = settings.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
        final boolean considerNumbers = settings.getBoolean("consider_numbers_in_names_when_sorting", true);
        
        // Timings are measured only for the log; they do not affect the result.
        long startNanos = System.nanoTime();
        List<Task> tasks = new ArrayList<>();
        if (recordLineType == RecordLineType.DEFAULT)
        {
            // The DEFAULT line shows the tasks of this line's project; they are copied into a new
            // list so that sorting does not reorder the list DataMediator returned.
            final ArrayList<Task> recentUsedTasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
            {
                double elapsedNanos = (double) (System.nanoTime() - startNanos);
                ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "DataMediator.INSTANCE.getProjectTasks() = " + (elapsedNanos / 1000000.0) + " ms");
            }
            tasks = new ArrayList<Task>(recentUsedTasks);


            // Orders by ascending sortOrder and breaks ties with StringUtils.compare using the two
            // settings; for example sort orders 2, 0, 0 with names "B" and "A" on the zeros give
            // A, B, then the task with 2.
            Collections.sort(tasks, new Comparator<Task>()
            {
                @Override
                public int compare(final Task task1, final Task task2)
                {
                    if (task1.getSortOrder() > task2.getSortOrder())
                    {
                        return +1;
                    }
                    else if (task1.getSortOrder() < task2.getSortOrder())
                    {
                        return -1;
                    }
                    else
                    {
                        return StringUtils.compare(task1.getTask(), task2.getTask(), considerNumbers, reverseSort);
                    }
                }
            });
        }
        else if (recordLineType == RecordLineType.FAVORITE_TASKS)
        {
            {
                double elapsedNanos = (double) (System.nanoTime() - startNanos);
                ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "DataMediator.INSTANCE.getFavoriteTasks() = " + (elapsedNanos / 1000000.0) + " ms");
            }
            // Favorite and recent lists are copied from the activity in their stored order and are
            // not sorted.
            tasks = new ArrayList<Task>(this.timeRecorderActivity.getFavoriteTasks());
        }
        else if (recordLineType == RecordLineType.RECENT_USED_TASKS)
        {
            {
                double elapsedNanos = (double) (System.nanoTime() - startNanos);
                ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "DataMediator.INSTANCE.getRecentUsedTasks() = " + (elapsedNanos / 1000000.0) + " ms");
            }
            tasks = new ArrayList<Task>(this.timeRecorderActivity.getRecentUsedTasks());
        }
        startNanos = System.nanoTime();
        // Only NORMAL tasks get a row, yet the position passed is the index in the full list;
        // addRecordButton clamps it to the end, so for A normal, B hidden, C normal, C asks for
        // position 2 and lands at 1.
        for (int index = 0; index < tasks.size(); index++)
        {
            if (tasks.get(index).getState() == TaskState.NORMAL)
            {
                addRecordButton(tasks.get(index).getProject(), tasks.get(index), false, false, false, index);
            }
        }

        // A DEFAULT line without any visible task gets one empty placeholder row (task null) so
        // the user can tap it to pick a task; other line types may stay empty.
        if (recordLineType == RecordLineType.DEFAULT && buttonList.getChildCount() == 0)
        {
            addRecordButton(project, null, false, false, false, buttonList.getChildCount());
        }
        
        {
            double elapsedNanos = (double) (System.nanoTime() - startNanos);
            ch.talnofen.tm.androidtimerecorder.util.Logger.info("STARTUP", "RecordLine() = " + (elapsedNanos / 1000000.0) + " ms");
        }

        // Weight 1 lets the row list take all the horizontal space of this line.
        addView(vl, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        buttonList.setPadding(0, 0, 0, 0);

        // Sets each slot's active flag from its task state and schedules a redraw.
        updateTaskFields();
    }

    /**
     * Applies the zoomed 50 dip size to every record button and slot height and redraws them;
     * called after each row insertion so a changed zoom takes effect on all rows.
     */
    public void invalidateComponents()
    {
        for (int i = 0; i < buttonList.getChildCount(); i++)
        {
            RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(i);

            rbl.getRecordButton().setHeight((int) DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 50));
            rbl.getRecordButton().setWidth((int) DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 50));
            rbl.getRecordButton().invalidate();
            rbl.getTextViewTaskSlot().setHeight((int) DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 50));
            rbl.getRecordButton().setWidth((int) DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 50));
            rbl.getRecordButton().invalidate();
        }
    }

    /**
     * Returns the top row, or null when the list is empty.
     */
    public RecordButtonLinearLayout getFirstRecordButton()
    {
        RecordButtonLinearLayout rbl = null;
        if (buttonList != null && buttonList.getChildCount() > 0)
        {
            rbl = (RecordButtonLinearLayout) buttonList.getChildAt(0);
        }
        return rbl;
    }

    public Project getProject()
    {
        return project;
    }

    public void setProject(final Project project)
    {
        this.project = project;
    }

    /**
     * Returns the tasks of all rows in display order; empty placeholder rows are skipped, so the
     * result can be shorter than the row count.
     */
    public ArrayList<Task> getTasks()
    {
        ArrayList<Task> tasks = new ArrayList<Task>();

        for (int i = 0; i < buttonList.getChildCount(); i++)
        {
            TextViewTaskSlot textViewTaskSlot = ((RecordButtonLinearLayout) buttonList.getChildAt(i)).getTextViewTaskSlot();
            if (textViewTaskSlot.getTask() != null)
            {
                tasks.add(textViewTaskSlot.getTask());
            }
        }

        return tasks;
    }

    /**
     * True as soon as any row reports recording; each row asks EntryTimeline about its own task.
     */
    public boolean hasRecordingTasks()
    {
        for (int i = 0; i < buttonList.getChildCount(); i++)
        {
            RecordButtonLinearLayout button = (RecordButtonLinearLayout) buttonList.getChildAt(i);
            if (button.isRecording())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets entries for the active Tab in RecordLine by tasks
     *
     * @param tasks            a collection of tasks to set in buttons.
     * @param project the project used for an empty slot and for the recording state
     */
    public void setTasks(final ArrayList<Task> tasks, final Project project)
    {
        this.setTasks(tasks, false, project);
    }

    /**
     * Makes the DEFAULT line show exactly the given tasks: rows not in the list are removed,
     * missing tasks are inserted at the top, and duplicates, active flags and toggles are then
     * brought up to date.
     */
    public void setTasks(final ArrayList<Task> tasks, final boolean newTaskChange, final Project project)
    {
        // For any other line type the call is logged with a stack trace and ignored, leaving the
        // rows unchanged.
        if (recordLineType != RecordLineType.DEFAULT)
        {
            Exception ex = new Exception();
            ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "setTasks() - Diese Methode sollte bei this.recordLineType = " + recordLineType.name() + " nie aufgefufen werden!", ex);
            return;
        }
        {
            List<RecordButtonLinearLayout> ruleLinesToRemove = new ArrayList<RecordButtonLinearLayout>();
            List<Task> tasksToAdd = new ArrayList<Task>();
            final int childCount = buttonList.getChildCount();
            // First pass marks rows whose task is not in the list (compared with equals) and every
            // empty row, whatever the list holds.
            for (int usedIndex = 0; usedIndex < childCount; usedIndex++)
            {
                RecordButtonLinearLayout button = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
                if (!tasks.contains(button.getTextViewTaskSlot().getTask()) || button.getTextViewTaskSlot().getTaskName().isEmpty())
                {
                    ruleLinesToRemove.add(button);
                }
            }

            // Second pass collects tasks shown by no row; it checks only the rows counted before
            // any removal.
            for (Task task : tasks)
            {
                boolean found = false;
                for (int usedIndex = 0; usedIndex < childCount; usedIndex++)
                {
                    if (task.equals(((RecordButtonLinearLayout) buttonList.getChildAt(usedIndex)).getTextViewTaskSlot().getTask()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    tasksToAdd.add(task);
                }
            }

            // Each removed row also loses its timeline listeners and its filter listener, so
            // nothing keeps calling a detached row.
            for (RecordButtonLinearLayout recordButtonLinearLayout : ruleLinesToRemove)
            {
                buttonList.removeView(recordButtonLinearLayout);
                removeListener(recordButtonLinearLayout.getContentPropertyChangeListener());
                removeListener(recordButtonLinearLayout.getRecordingEntryPropertyChangeListener());
                removeListener(recordButtonLinearLayout.getTaskStatePropertyChangeListener());
                DataMediator.INSTANCE.removeFilterPropertyChangeListener(recordButtonLinearLayout.getFilterPropertyChangeListener());
            }

            // New tasks are inserted from position 0 upward in list order, ahead of the rows kept;
            // with rows A, B and the list C, A, D, B is removed and the result is C, D, A. Null
            // entries are skipped.
            int insertIndex = 0;
            for (Task taskToAdd : tasksToAdd)
            {
                if (taskToAdd != null)
                {
                    addRecordButton(taskToAdd.getProject(), taskToAdd, false, false, false, insertIndex++);
                }
            }

            // If nothing is left, an empty placeholder row for the given project keeps the line
            // usable.
            if (buttonList.getChildCount() == 0 && project != null)
            {
                addRecordButton(project, null, false, false, false, buttonList.getChildCount());
            }
        }

        // remove duplicate tasks
        removeDuplicateTasks();

        // Refreshes the slots after the duplicate pass has cleared names.
        updateTaskFields();

        EntryTimeline overallEntryTimeline = timeRecorderActivity.getOverallEntryTimeline();
        LinkedList<Entry> entries = EntryTimeline.getRecordingEntries();
        // Checks the toggle of every row whose task name equals the name of a recording entry of
        // this exact project object (compared by reference); the toggle is the row's first child.
        if (!entries.isEmpty())
        {
            for (Entry entry : entries)
            {
                for (int i = 0; i < buttonList.getChildCount(); i++)
                {
                    RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(i);
                    if (entry.getProject() == project && entry.getTask().equals(activity.getTextViewTaskSlot().getTaskName()))
                    {
                        ToggleButton button = (ToggleButton) (((LinearLayout) buttonList.getChildAt(i)).getChildAt(0));
                        button.setChecked(true);
                    }
                }
            }
        }
        // newTaskChange is set when a task was just created, and leads to the guidance tips.
        if (newTaskChange)
        {
            showTaskTip();
        }
    }

    /**
     * Refreshes the active flag of every slot in the line, not just changed ones; also run from
     * each row's "taskState" listener.
     */
    public void updateTaskFields()
    {
        for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
        {
            RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
            updateTaskTextField(rbl.getTextViewTaskSlot());
        }
    }

    /**
     * A HIDDEN task clears the slot's own flag and anything else sets it;
     * TextViewTaskSlot.isActive consults this flag only when the slot has no task. postInvalidate
     * asks for a redraw and may be called from a thread other than the UI thread.
     */
    private void updateTaskTextField(final TextViewTaskSlot tvts)
    {
        Task task;
        if (tvts != null)
        {
            task = tvts.getTask();

            if (task != null && task.getState() == TaskState.HIDDEN)
            {
                tvts.setActive(false);
            }
            else
            {
                tvts.setActive(true);
            }
            tvts.postInvalidate();
        }
    }

    /**
     * Returns the slot of the first row whose task equals the given one, or null when no row shows
     * it.
     */
    public TextViewTaskSlot lookupTextViewTaskSlot(Task task)
    {
        for (int i = 0; i < buttonList.getChildCount(); i++)
        {
            RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(i);
            if (rbl.getTextViewTaskSlot().getTask() != null && rbl.getTextViewTaskSlot().getTask().equals(task))
            {
                return rbl.getTextViewTaskSlot();
            }
        }
        return null;
    }

    /**
     * With null only the text is emptied and the style set to normal, and the slot's task
     * reference is left as it is; a non-null task is stored in the slot. Either way every slot of
     * the line is refreshed afterwards.
     */
    private void setTask(final TextViewTaskSlot textViewTaskSlot, final Task task)
    {
        if (task == null)
        {
            textViewTaskSlot.setText("");
            textViewTaskSlot.setTypeface(textViewTaskSlot.getTypeface(), Typeface.NORMAL);
        }
        else
        {
            textViewTaskSlot.setTask(task);
        }
        updateTaskFields();
    }

    /**
     * Public entry point; never shows the guidance tip after the selection dialog.
     */
    public RecordButtonLinearLayout addRecordButton(final Project project, final Task task, final boolean showNewTaskDialog, final boolean showFavIconSelTask, final boolean newTaskChange,
                                                    int position)
    {
        return this.addRecordButton(project, task, showNewTaskDialog, showFavIconSelTask, newTaskChange, position, false);
    }

    /**
     * Adds a row for the task at the given position, or returns the row that already shows an
     * equal task; with showNewTaskDialog the selection dialog opens for the new row.
     */
    private RecordButtonLinearLayout addRecordButton(final Project project, final Task task, final boolean showNewTaskDialog, final boolean showFavIconSelTask, final boolean newTaskChange,
                                                     int position, final boolean showTaskTip)
    {
        // The row is built before the scan; if the scan finds an existing row, the new one is
        // never attached or registered.
        final RecordButtonLinearLayout newRecordButton = new RecordButtonLinearLayout(timeRecorderActivity, task);
        // The scan removes every empty placeholder, stepping the index back so the child that
        // shifts down is not skipped; with rows [empty, A], task B and position 5, the empty row
        // goes, position is clamped to 1 and the result is [A, B].
        for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
        {
            final RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
            if (rbl.getTextViewTaskSlot().getTaskName().isEmpty())
            {
                buttonList.removeView(rbl);
                usedIndex--;
            }
            else if (rbl.getTextViewTaskSlot().getTask().equals(task))
            {
                return rbl;
            }
        }
        // Positions beyond the end append; the count is taken after placeholders were removed.
        if (position >= buttonList.getChildCount())
        {
            position = buttonList.getChildCount();
        }
        // Weight 1 with wrap-content height spreads the rows over the vertical space of the list.
        buttonList.addView(newRecordButton, position, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        // Each registration is also recorded in a list, so removeRecordButton, setTasks,
        // unregisterSlotListeners or dispose can undo it later.
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("recordingEntries", newRecordButton.getRecordingEntryPropertyChangeListener());
        recordingEntryPropertyChangeListeners.add(newRecordButton.getRecordingEntryPropertyChangeListener());
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("content", newRecordButton.getContentPropertyChangeListener());
        contentPropertyChangeListeners.add(newRecordButton.getContentPropertyChangeListener());
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("taskState", newRecordButton.getTaskStatePropertyChangeListener());
        taskStatePropertyChangeListeners.add(newRecordButton.getTaskStatePropertyChangeListener());
        DataMediator.INSTANCE.addFilterPropertyChangeListener(newRecordButton.getFilterPropertyChangeListener());
        taskTextViewsOLD.add(position, newRecordButton.getTextViewTaskSlot());

        invalidateComponents();

        // Opens the selection dialog for the new slot with recording off, passing on the options,
        // new-task and tip flags.
        if (showNewTaskDialog)
        {
            showSelectTaskDialog(project, newRecordButton.getTextViewTaskSlot(), showFavIconSelTask, false, newTaskChange, showTaskTip);
        }

        return newRecordButton;
    }

    /**
     * Variant without a project; a row that already shows an equal task has the passed object set
     * into it, so the row uses the caller's instance.
     */
    public RecordButtonLinearLayout addRecordButton(final Task task, final boolean startRecording, final boolean newTaskChange, int position)
    {
        return addRecordButton(task, startRecording, newTaskChange, position, false);
    }

    private RecordButtonLinearLayout addRecordButton(final Task task, final boolean startRecording, final boolean newTaskChange, int position, final boolean showTaskTip)
    {
        // Same scan and registration as the project variant: empty rows are dropped and an
        // existing equal row is reused instead of adding another.
        final RecordButtonLinearLayout newRecordButton = new RecordButtonLinearLayout(timeRecorderActivity, task);
        for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
        {
            final RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
            if (rbl.getTextViewTaskSlot().getTaskName().isEmpty())
            {
                buttonList.removeView(rbl);
                usedIndex--;
            }
            else if (rbl.getTextViewTaskSlot().getTask().equals(task))
            {
                rbl.getTextViewTaskSlot().setTask(task);
                return rbl;
            }
        }
        if (position >= buttonList.getChildCount())
        {
            position = buttonList.getChildCount();
        }
        buttonList.addView(newRecordButton, position, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("recordingEntries", newRecordButton.getRecordingEntryPropertyChangeListener());
        recordingEntryPropertyChangeListeners.add(newRecordButton.getRecordingEntryPropertyChangeListener());
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("content", newRecordButton.getContentPropertyChangeListener());
        contentPropertyChangeListeners.add(newRecordButton.getContentPropertyChangeListener());
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("taskState", newRecordButton.getTaskStatePropertyChangeListener());
        taskStatePropertyChangeListeners.add(newRecordButton.getTaskStatePropertyChangeListener());
        DataMediator.INSTANCE.addFilterPropertyChangeListener(newRecordButton.getFilterPropertyChangeListener());
        taskTextViewsOLD.add(position, newRecordButton.getTextViewTaskSlot());

        invalidateComponents();

        // startRecording only opens the selection dialog for this line's project with options
        // shown; the dialog's own recording argument is false.
        if (startRecording)
        {
            showSelectTaskDialog(project, newRecordButton.getTextViewTaskSlot(), true, false, newTaskChange, showTaskTip);
        }

        return newRecordButton;
    }

    /**
     * Detaches the row at the given index after unregistering its timeline and filter listeners;
     * getChildAt yields null for an index out of range, which skips the removal.
     */
    private void removeRecordButton(int btnIndex, Project project)
    {
        RecordButtonLinearLayout rule = (RecordButtonLinearLayout) buttonList.getChildAt(btnIndex);
        if (rule != null)
        {
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("recordingEntries", rule.getRecordingEntryPropertyChangeListener());
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("content", rule.getContentPropertyChangeListener());
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("taskState", rule.getTaskStatePropertyChangeListener());
            recordingEntryPropertyChangeListeners.remove(rule.getRecordingEntryPropertyChangeListener());
            contentPropertyChangeListeners.remove(rule.getContentPropertyChangeListener());
            taskStatePropertyChangeListeners.remove(rule.getTaskStatePropertyChangeListener());
            DataMediator.INSTANCE.removeFilterPropertyChangeListener(rule.getFilterPropertyChangeListener());

            buttonList.removeView(rule);
            taskTextViewsOLD.remove(rule.getTextViewTaskSlot());
        }
        // Whatever the line type, a list left empty gets a placeholder row for the given project.
        if (buttonList.getChildCount() == 0)
        {
            addRecordButton(project, null, false, false, false, 0);
        }
    }

    /**
     * Moves a row by removing it and inserting it again; the target index refers to the list after
     * removal. Rows A, B, C moving 0 to 2 give B, C, A, and moving 2 to 0 give C, A, B. An index
     * out of range does nothing.
     */
    private void moveRecordButton(int movedIndex, int targetIndex)
    {
        int count = buttonList.getChildCount();
        RecordButtonLinearLayout rule = null;
        if (movedIndex < count)
        {
            rule = (RecordButtonLinearLayout) buttonList.getChildAt(movedIndex);
        }
        if (rule != null)
        {
            buttonList.removeViewAt(movedIndex);
            count--;
            if (targetIndex < count)
            {
                buttonList.addView(rule, targetIndex);
            }
            else
            {
                buttonList.addView(rule);
            }
        }
    }

    /**
     * Speichert aktuelle TaskFolge in die entsprechenden Tabellen
     */
    private void saveCurrentVisibleRecordLineOrder()
    {
        // DEFAULT: shown tasks get sort orders 0..n-1 in row order, then all tasks of that project
        // are sorted by sortOrder, renumbered without gaps and saved through the activity.
        if (this.recordLineType == RecordLineType.DEFAULT)
        {
            // Tasks sortierung der Projekte wird gespeichert
            String projectID = null;
            int sortOrder = 0;
            // projectID ends up as the project of the last non-empty row; if all rows are empty
            // nothing is saved.
            for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
            {
                final RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
                Task task = rbl.getTextViewTaskSlot().getTask();
                if (task != null)
                {
                    projectID = task.getProject().getProjectID();
                    task.setSortOrder(sortOrder++);
                }
            }
            if (projectID == null)
            {
                return;
            }

            // The project's full task list includes tasks that have no row; they keep their stored
            // sortOrder and are ordered among the shown ones by it.
            List<Task> tasks = new ArrayList<Task>(DataMediator.INSTANCE.getProjectTasks(projectID));

            // Nach der aktuellen Sortierfolge ordnen
            Collections.sort(tasks, new Comparator<Task>()
            {
                @Override
                public int compare(final Task task1, final Task task2)
                {
                    if (task1.getSortOrder() > task2.getSortOrder())
                    {
                        return +1;
                    }
                    else if (task1.getSortOrder() == task2.getSortOrder())
                    {
                        return 0;
                    }
                    else
                    {
                        return -1;
                    }
                }
            });

            // Nun die Sortorder im Task neu setzen
            int newSortOrder = 0;
            for (Task task : tasks)
            {
                task.setSortOrder(newSortOrder);
                newSortOrder++;
            }

            Task[] tasksArray = tasks.toArray(new Task[tasks.size()]);
            timeRecorderActivity.saveTaskOrder(tasksArray);
        }
        else if (this.recordLineType == RecordLineType.FAVORITE_TASKS)
        {
            // Favorite and recent lines replace the activity's list with the tasks of their rows
            // in display order; an empty row adds a null entry.
            timeRecorderActivity.getFavoriteTasks().clear();
            for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
            {
                final RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
                Task task = rbl.getTextViewTaskSlot().getTask();
                timeRecorderActivity.getFavoriteTasks().add(task);
            }
        }
        else if (this.recordLineType == RecordLineType.RECENT_USED_TASKS)
        {
            timeRecorderActivity.getRecentUsedTasks().clear();
            for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
            {
                final RecordButtonLinearLayout rbl = (RecordButtonLinearLayout) buttonList.getChildAt(usedIndex);
                Task task = rbl.getTextViewTaskSlot().getTask();
                timeRecorderActivity.getRecentUsedTasks().add(task);
            }
        }
    }

    /**
     * Starts recording a task
     *
     * @param taskSelected
     *            the task to start recording
     * @param editEntryAfterStart
     *            enables editing an entry after recording starts
     */
    public void startRecording(final Task taskSelected, final boolean editEntryAfterStart)
    {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "startRecording taskSelected = " + taskSelected);
        if (taskSelected != null)
        {
            Entry entryToStopBefore = timeRecorderActivity.getOverallEntryTimeline().getEntryToStopBeforeStartingNew(taskSelected.getProject());
            if (entryToStopBefore != null)
            {
                timeRecorderActivity.getOverallEntryTimeline().stopRecording(entryToStopBefore, true, false, false);
            }
            timeRecorderActivity.getOverallEntryTimeline().startRecording(taskSelected.getProject(), taskSelected.getTask(), editEntryAfterStart);
        }
    }

    /**
     * Ends the entry the timeline would stop before a new start in the task's project; the task
     * itself is not compared. startEditing and selectEntry are passed on to the timeline.
     */
    private void stopRecording(Task task, boolean startEditing, final boolean selectEntry)
    {
        Entry entryToStopBefore = timeRecorderActivity.getOverallEntryTimeline().getEntryToStopBeforeStartingNew(task.getProject());
        if (entryToStopBefore != null)
        {
            timeRecorderActivity.getOverallEntryTimeline().stopRecording(entryToStopBefore, true, startEditing, selectEntry);
        }
    }

    /**
     * Shows the task selection dialog
     *
     * @param project       ProjectObject
     * @param taskTextView  TextViewTaskElement from task slot
     * @param showOptions   passed on to the selection list
     * @param recording     start recording after a task has been selected
     * @param newTaskChange offers the creation of a new task
     * @param showTaskTip   shows the task tip after a selection
     */
    private void showSelectTaskDialog(final Project project, final TextViewTaskSlot taskTextView, boolean showOptions, boolean recording, final boolean newTaskChange,
                                      final boolean showTaskTip)
    {
        // Gathers the project's tasks whose names appear in no row; names are compared as strings,
        // not as task objects.
        List<Task> tasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
        final ArrayList<Task> filterTasksProject = new ArrayList<Task>();
        if (tasks != null)
        {
            for (Task task : tasks)
            {
                boolean found = false;
                for (int usedIndex = 0; usedIndex < buttonList.getChildCount(); usedIndex++)
                {
                    if (((RecordButtonLinearLayout) buttonList.getChildAt(usedIndex)).getTextViewTaskSlot().getTaskName().equals(task.getTask()))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    filterTasksProject.add(task);
                }

            }
            if (!taskTextView.getTaskName().isEmpty())
            {
                for (Iterator<Task> it = filterTasksProject.iterator(); it.hasNext(); )
                {
                    Task task = it.next();
                    if (task.getTask().equals(taskTextView.getTaskName()))
                    {
                        it.remove();
                    }
                }
            }

            // Orders by project ID when both IDs are known and differ, then by name within the
            // same state, with NORMAL before other states and HIDDEN after them; names b NORMAL, a
            // HIDDEN, c NORMAL sort to b, c, a.
            Collections.sort(filterTasksProject, new Comparator<Task>()
            {
                @Override
                public int compare(final Task task1, final Task task2)
                {
                    if (task1.getProject() != null && task1.getProject().getProjectID() != null && task2.getProject() != null && task2.getProject().getProjectID() != null && !task1.getProject()
                            .getProjectID().equals(task2.getProject().getProjectID()))
                    {
                        return task1.getProject().getProjectID().compareTo(task2.getProject().getProjectID());
                    }
                    else if (task1.getState() == task2.getState())
                    {
                        return task1.getTask().compareTo(task2.getTask());
                    }
                    else if (task1.getState() == TaskState.NORMAL)
                    {
                        return -1;
                    }
                    else if (task1.getState() == TaskState.HIDDEN)
                    {
                        return 1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
        }

        // Shows the task selection list
        SelectElementsCallback taskSelectionCallback = new SelectElementsCallback()
        {
            @Override
            public void update(final SelectedElementsResult selectionResult)
            {
                // An empty selection leaves the slot and the rows unchanged.
                if (selectionResult.getSelectedTasks().size() < 1)
                {
                    return;
                }

                // the first selected task goes into this slot, further ones get their own slots
                int index = 0;
                for (Task task : selectionResult.getSelectedTasks())
                {
                    if (index == 0)
                    {
                        // Before the first pick replaces it, the slot's current task is set
                        // HIDDEN.
                        if (taskTextView != null && taskTextView.getTask() != null)
                        {
                            DataMediator.INSTANCE.getTimeRecorderActivity().updateTaskState(taskTextView.getTask(), TaskState.HIDDEN);
                        }
                    }

                    // Every later pick is set NORMAL and gets its own row; the continue skips the
                    // increment, so index stays 1 and each later pick is inserted at list position
                    // 1.
                    if (index > 0)
                    {
                        DataMediator.INSTANCE.getTimeRecorderActivity().updateTaskState(task, TaskState.NORMAL);
                        addRecordButton(task, false, false, index);
                        continue;
                    }

                    index++;
                    // The picked name is first cleared from any other row, so the same task never
                    // shows twice, then set into this slot and set NORMAL.
                    removeTaskFromSlot(task.getTask());
                    setTask(taskTextView, task);
                    DataMediator.INSTANCE.getTimeRecorderActivity().updateTaskState(task, TaskState.NORMAL);

                    // With recording on, a pick whose name is blank after trimming is not started.
                    if (recording)
                    {
                        if (!"".equals(task.getTask().trim()))
                        {
                            startRecording(task, false);
                        }
                    }
                    else if (EntryTimeline.isTaskRecording(task))
                    {
                        EntryTimeline overallEntryTimeline = timeRecorderActivity.getOverallEntryTimeline();
                        LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
                        for (Entry entry : recordingEntries)
                        {
                            if (entry.getProject().equals(project))
                            {
                                if (!"".equals(task.getTask().trim()))
                                {
                                    entry.setTaskID(task.getTaskID());
                                    entry.setTask(task.getTask());
                                    timeRecorderActivity.getOverallEntryTimeline().updateRecordingNotification();
                                }
                            }
                        }
                    }

                    if (showTaskTip)
                    {
                        showTaskTip();
                    }

                    // The change is fired with null as old value and the current list as new
                    // value, which makes each row's recording listener redraw its view tree.
                    if (!EntryTimeline.getRecordingEntries().isEmpty())
                    {
                        timeRecorderActivity.getOverallEntryTimeline().firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
                    }
                }
            }
        };

        CancelCallback cancelCallback = new CancelCallback()
        {
            @Override
            public void update()
            {
                // Cancelling drops empty rows while keeping at least one row, then redraws the
                // slot.
                removeEmptyTaskslots();
                taskTextView.postInvalidate();
            }
        };

        NewElementCallback newElementCallback = new NewElementCallback()
        {
            @Override
            public void update()
            {
                // The new-task button does nothing unless the caller allowed task creation.
                if (!newTaskChange)
                {
                    return;
                }

                // Only project admins may create tasks; others see an information dialog and
                // nothing is created.
                if (!SyncUtil.getInstance().isAdmin(timeRecorderActivity, project))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.new_task);
                    builder.setMessage(R.string.not_owner__not_able_to_add_task);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // no operation
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    return;
                }

                showNewTaskDialog(timeRecorderActivity, project, taskTextView.getTask(), recording, new TaskCreatedCallback()
                {
                    @Override
                    public void update(final Task task1)
                    {
                        // On creation, the slot's old task (if any) is set HIDDEN and empty rows
                        // are pruned through stopRecordingEmptyPseudoTask before the new task is
                        // placed.
                        Task task = taskTextView.getTask();

                        if (task != null)
                        {
                            timeRecorderActivity.updateTaskState(task, TaskState.HIDDEN);
                        }
                        stopRecordingEmptyPseudoTask(project);

                        removeTaskFromSlot(task1.getTask());
                        // The new task takes the old task's place in the row order, or goes first
                        // if the slot was empty; rows A, B with A replaced by N give N, B after
                        // setTasks.
                        ArrayList<Task> tasks = getTasks();
                        boolean found = false;
                        for (int index = 0; index < tasks.size(); index++)
                        {
                            Task taskOfList = tasks.get(index);
                            if (task != null && task.equals(taskOfList))
                            {
                                tasks.set(index, task1);
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            tasks.add(0, task1);
                        }
                        // newTaskChange true makes setTasks show the guidance tip afterwards.
                        setTasks(tasks, true, project);

                        if (recording)
                        {
                            if (task1 != null)
                            {
                                startRecording(task1, false);
                            }
                        }
                        else
                        {
                            if (task1 != null)
                            {
                                // Without recording, the new order is saved and entries still
                                // recording the old task name are moved to the new task and
                                // announced again.
                                saveCurrentVisibleRecordLineOrder();
                                EntryTimeline overallEntryTimeline = timeRecorderActivity.getOverallEntryTimeline();
                                LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
                                for (Entry entry : recordingEntries)
                                {
                                    if (entry.getProject().equals(project))
                                    {
                                        if (task != null && task.getTask().equals(entry.getTask()))
                                        {
                                            entry.setTaskID(task1.getTaskID());
                                            entry.setTask(task1.getTask());
                                            timeRecorderActivity.getOverallEntryTimeline().updateRecordingNotification();
                                            timeRecorderActivity.getOverallEntryTimeline()
                                                    .firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
        // Empty preselection lists are passed, so the dialog starts with nothing selected; the
        // three callbacks drive everything that happens next.
        SelectElementDialogHelper.getInstance().showElementSelectionList(timeRecorderActivity, R.string.select_task, DataMediator.Level.TASK, true, showOptions, true, project.getDomain(),
                project, new ArrayList<>(), new ArrayList<Project>(), new ArrayList<Task>(), true, true, true, taskSelectionCallback, cancelCallback, newElementCallback);
    }

    /**
     * Shows guidance tips for the first row only if the activity's private preference
     * "ShowUserGuidanceTips" is true; each tip can be suppressed for good or for the moment.
     */
    public void showTaskTip()
    {
        final SharedPreferences prefs = timeRecorderActivity.getPreferences(0);
        final boolean show = prefs.getBoolean("ShowUserGuidanceTips", false);
        if (!show)
        {
            return;
        }

        // Runs 500 ms later on the main thread; the tips read rectVisibleTaskSlot, which holds
        // screen coordinates only after the slot has drawn.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Any exception, including from an empty line where the first row is missing, is
                // logged and no tip is shown.
                try
                {
                    // **************************
                    // ***     TASK OPTIONS     ***
                    // **************************
                    boolean showTipOptions = !prefs.getBoolean("SuppressUserGuidanceTip_TaskOptions", false)
                            && !DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_TaskOptions");
                    // *******************************
                    // ***   MOVE UP & DOWN TASKS  ***
                    // *******************************
                    boolean showTipMoveTasks = !prefs.getBoolean("SuppressUserGuidanceTip_MoveTask", false)
                            && !DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_MoveTask");

                    if (showTipOptions || showTipMoveTasks)
                    {
                        Bundle tipParms = new Bundle();
                        if (showTipOptions)
                        {
                            // *** Optionen
                            // Anzeige bei den ersten Zeilen
                            RecordButtonLinearLayout layout = (RecordButtonLinearLayout) buttonList.getChildAt(0);
                            TextViewTaskSlot taskSlotTextView = layout.getTextViewTaskSlot();
                            RectF rectTextView = taskSlotTextView.getRectVisibleTaskSlot();
                            int tipPointPos = TipData.PPOS_TOP_CENTER;
                            float dx = rectTextView.left + rectTextView.width() / 2;
                            float dy = rectTextView.bottom;
                            // In der unteren Bildschirmhälfte auf die Oberkante zeigen
                            if (rectTextView.bottom > timeRecorderActivity.getWindowManager().getDefaultDisplay().getHeight() / 2)
                            {
                                tipPointPos = TipData.PPOS_BOTTOM_CENTER;
                                dy = rectTextView.top;
                            }
                            // Bundle keys are the running size as a string, so tips are keyed "0",
                            // "1", "2" in the order added; the highlight box extends 5 dip beyond
                            // each side of the slot.
                            tipParms.putParcelable("" + tipParms.size(), new TipData(dx, dy // Pfeilspitze
                                    , getResources().getString(R.string.tipTaskOptions) // Inhalt
                                    , tipPointPos // Position
                                    , DisplayUtils.convertSPtoPixel(getContext(), 30) // Breite
                                    , rectTextView.left - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.right + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.top - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.bottom + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5), "SuppressUserGuidanceTip_TaskOptions"));
                        }
                        // The move and start-recording tips need at least two rows.
                        if (showTipMoveTasks && buttonList.getChildCount() > 1)
                        {
                            // *** Verschieben Tasks nach oben und unten

                            // Anzeige bei den ersten Zeilen
                            RecordButtonLinearLayout layout = (RecordButtonLinearLayout) buttonList.getChildAt(0);
                            TextViewTaskSlot taskSlotTextView = layout.getTextViewTaskSlot();
                            RectF rectTextView = taskSlotTextView.getRectVisibleTaskSlot();
                            int tipPointPos = TipData.PPOS_TOP_CENTER;
                            float dx = rectTextView.left + rectTextView.width() / 2;
                            float dy = rectTextView.bottom;
                            // In der unteren Bildschirmhälfte auf die Oberkante zeigen
                            if (rectTextView.bottom > timeRecorderActivity.getWindowManager().getDefaultDisplay().getHeight() / 2)
                            {
                                tipPointPos = TipData.PPOS_BOTTOM_CENTER;
                                dy = rectTextView.top;
                            }
                            tipParms.putParcelable("" + tipParms.size(), new TipData(dx, dy // Pfeilspitze
                                    , getResources().getString(R.string.tipMoveTask) // Inhalt
                                    , tipPointPos // Position
                                    , DisplayUtils.convertSPtoPixel(getContext(), 30) // Breite
                                    , rectTextView.left - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.right + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.top - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5)
                                    , rectTextView.bottom + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5), "SuppressUserGuidanceTip_MoveTask"));

                            // *******************************
                            // ***       START ENTRY       ***
                            // *******************************

                            TextView textview = layout.getRecordButton();
                            int[] loc = new int[2];
                            textview.getLocationOnScreen(loc);
                            // The arrow points at the record button's right edge less 3 dip, near
                            // its top on screen, and the box spans half a button height above and
                            // below that point.
                            tipParms.putParcelable("" + tipParms.size(), new TipData(loc[0] + textview.getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 3), loc[1] // Pfeilspitze
                                    + DisplayUtils.convertSPtoPixel(timeRecorderActivity, 2), getResources().getString(R.string.tipStartRecordingLongTouch) // Inhalt
                                    , TipData.PPOS_LEFT_TOP // Position
                                    , DisplayUtils.convertSPtoPixel(timeRecorderActivity, 30) // Breite
                                    , loc[0] + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 3)
                                    , loc[0] + textview.getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 3)
                                    , loc[1] - textview.getHeight() / 2 - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 3)
                                    , loc[1] + textview.getHeight() / 2 + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2), "SuppressUserGuidanceTip_StartRecording"));
                        }
                        // Only if some tip was added is UserGuidanceActivity started, with the
                        // record view type and sync on resume suppressed, and DataMediator is told
                        // a tip is in progress.
                        if (!tipParms.isEmpty())
                        {
                            tipParms.putString("ViewType", TimeRecorderActivity.ViewType.RECORD.name());
                            tipParms.putBoolean("suppressSyncOnResume", true);

                            Intent intentTip = new Intent(timeRecorderActivity, UserGuidanceActivity.class);
                            intentTip.putExtras(tipParms);
                            DataMediator.INSTANCE.setUserGuidanceTipInProcess(true);
                            timeRecorderActivity.startActivityForResult(intentTip, 0);
                            timeRecorderActivity.overridePendingTransition(R.anim.fade_in, 0);
                        }

                    }
                }
                catch (Throwable e)
                {
                    ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "Error on UserGuidanceTip", e);
                }
            }
        }, 500);
    }

    /**
     * Long-press menu of a recording row: stop and open the entry for editing, or insert a
     * predefined entry for the task at the current time.
     */
    private void showStopLongClickContextMenu(final Task task)
    {

        final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        final Resources res = getResources();
        final String[] items = new String[]{res.getString(R.string.stop_and_edit), res.getString(R.string.add_predefined_entry)};
        // The one-element array lets the click listener dismiss the dialog, which is created and
        // stored before it can be shown or clicked.
        final AlertDialog[] dialog = new AlertDialog[1];
        builder.setTitle(R.string.option_menu_title);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog1, int item)
            {
                if (item == 0)
                {
                    stopRecording(task, true, true);
                }
                else if (item == 1)
                {
                    PredefinedEntryDialog predefinedEntryDialog = new PredefinedEntryDialog(timeRecorderActivity, getResources().getString(R.string.add_fix_entry_title), PredefinedEntryType.ENTRY,
                            new PredefinedEntryDialog.PredefinedEntryCallback()
                            {
                                @Override
                                public void commit(PredefinedEntry predefinedEntry)
                                {
                                    timeRecorderActivity.insertPredefinedEntry(System.currentTimeMillis(), task.getProject(), task.getTask(), predefinedEntry);
                                }
                            });
                    predefinedEntryDialog.show();
                }
                dialog[0].dismiss();

            }

        });
        dialog[0] = builder.create();
        dialog[0].show();
    }

    /**
     * Project menu with a header and four actions; the first three are matched by comparing with
     * the held item objects, the add-task item by its title text.
     */
    public void showManageProjectContextMenu(final Context context)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

        final ArrayList<Item> items = new ArrayList<Item>();
        Resources res = getResources();

        // The header sits at position 0 and matches none of the branches below.
        items.add(new SectionItem(res.getString(R.string.m_project_title) + " ", "[ " + project.getName() + " ]"));
        final EntryItem itemProjectEdit =
                new EntryItem(res.getString(R.string.m_project_settings), res.getString(R.string.m_project_settings_help));
        items.add(itemProjectEdit);
        final EntryItem itemProjectHide =
                new EntryItem(res.getString(R.string.m_project_hide), res.getString(R.string.m_project_hide_help));
        items.add(itemProjectHide);
        final EntryItem itemProjectDelete =
                new EntryItem(res.getString(R.string.m_project_delete), res.getString(R.string.m_project_delete_help));
        items.add(itemProjectDelete);
        items.add(new EntryItem(res.getString(R.string.m_project_add_task), res.getString(R.string.m_project_add_task_help)));

        EntryAdapter adapter = new EntryAdapter(context, items);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                if (items.get(item).equals(itemProjectEdit))
                {
                    timeRecorderActivity.showEditProjectDialog(timeRecorderActivity, null, true, project, null);
                }
                else if (items.get(item).equals(itemProjectHide))
                {
                    timeRecorderActivity.makeProjectHidden(project);
                }
                else if (items.get(item).equals(itemProjectDelete))
                {
                    // Deleting is reserved to project admins; others see an information dialog.
                    if (!SyncUtil.getInstance().isAdmin(timeRecorderActivity, project))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.delete_project);
                        builder.setMessage(R.string.not_owner__not_able_to_delete_project);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // no operation
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        return;
                    }

                    timeRecorderActivity.deleteProject(project);
                }
                else if (items.get(item).getTitle().equals(context.getResources().getString(R.string.m_project_add_task)))
                {
                    if (!SyncUtil.getInstance().isAdmin(timeRecorderActivity, project))
                    {
                        // without admin rights only hidden tasks can be put back into a slot
                        boolean noHiddenTasks = true;
                        // A non-admin may add a task only if the project has a HIDDEN task to
                        // bring back.
                        List<Task> projectTasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
                        if (projectTasks != null)
                        {
                            for (Task projectTask : projectTasks)
                            {
                                if (projectTask.getState() == TaskState.HIDDEN)
                                {
                                    noHiddenTasks = false;
                                    break;
                                }
                            }
                        }

                        if (noHiddenTasks)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.add_task);
                            builder.setMessage(R.string.not_owner__not_able_to_add_task);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // no operation
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                        else
                        {
                            // Inserts an empty row at the top and opens the selection dialog for
                            // it, with task creation and the tip enabled.
                            addRecordButton(project, null, true, false, true, 0, true);
                        }
                    }
                    else
                    {
                        addRecordButton(project, null, true, false, true, 0, true);
                    }

                }
            }

        });
        builder.show();
    }

    public void showManageLastUsedTaskDialog()
    {
        final LastUsedTasksDialog lastUsedTasksDialog = new LastUsedTasksDialog(timeRecorderActivity);
    }

    /**
     * Opens the task selection list preloaded with the current favorites; on confirmation the
     * favorites are replaced by the selection and all record lines are rebuilt.
     */
    public void showManageFavoriteTasksDialog(final Context context)
    {

        SelectElementsCallback taskSelectionCallback = new SelectElementsCallback()
        {
            @Override
            public void update(final SelectedElementsResult selectionResult)
            {
                timeRecorderActivity.getFavoriteTasks().clear();
                timeRecorderActivity.getFavoriteTasks().addAll(selectionResult.getSelectedTasks());
                timeRecorderActivity.getRecordLineGroup().recreateRecordLines();
            }
        };

        // definitives selektieren
        SelectedElementsResult inputSelectionResult =
                new SelectedElementsResult("XXX", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(timeRecorderActivity.getFavoriteTasks()), true, true, true, DataMediator.Level.TASK.getCode());

        // The three filter options default to true when the activity's preferences have no value.
        SharedPreferences prefs = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        boolean filterVisible = prefs.getBoolean("filter_selection_visible_export_entries", true);
        boolean filterInvisible = prefs.getBoolean("filter_selection_invisible_export_entries", true);
        boolean filterActiveOnly = prefs.getBoolean("filter_selection_activeonly_export_entries", true);

        SelectElementDialogHelper.getInstance().
                showElementSelectionList(timeRecorderActivity, R.string.selection_task_favorites, DataMediator.Level.TASK, true, false, false, null, null, inputSelectionResult.getSelectedDomains(),
                        inputSelectionResult.getSelectedProjects(), inputSelectionResult.getSelectedTasks(), filterVisible, filterInvisible, filterActiveOnly, taskSelectionCallback, null, null,
                        100000);
    }

    /**
     * Long-press menu of an idle row: start recording and open the new entry for editing, or
     * insert a predefined entry at the current time.
     */
    private void showStartLongClickContextMenu(final Task task)
    {

        final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
        final Resources res = getResources();
        final String[] items = new String[]{res.getString(R.string.start_and_edit), res.getString(R.string.add_predefined_entry)};
        final AlertDialog[] dialog = new AlertDialog[1];
        builder.setTitle(R.string.option_menu_title);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog1, int item)
            {
                if (item == 0)
                {
                    startRecording(task, true);
                }
                else if (item == 1)
                {
                    PredefinedEntryDialog predefinedEntryDialog = new PredefinedEntryDialog(timeRecorderActivity, getResources().getString(R.string.add_fix_entry_title), PredefinedEntryType.ENTRY,
                            new PredefinedEntryDialog.PredefinedEntryCallback()
                            {
                                @Override
                                public void commit(PredefinedEntry predefinedEntry)
                                {
                                    timeRecorderActivity.insertPredefinedEntry(System.currentTimeMillis(), task.getProject(), task.getTask(), predefinedEntry);
                                }
                            });
                    predefinedEntryDialog.show();
                }
                dialog[0].dismiss();

            }

        });
        dialog[0] = builder.create();
        dialog[0].show();
    }

    /**
     * Task menu for a row: an empty row only offers setting a task; otherwise settings, favorites,
     * replace, activate or deactivate, hide (DEFAULT line, not recording) and delete are listed,
     * and clicks are matched by item title.
     */
    public void showTaskContextMenu(final Context context, final RecordLine rcl, final RecordButtonLinearLayout recordLineLL, final AlertDialog dialogTask, final ArrayAdapter<Task> spaFilteredList,
                                    final Project project, final Task task, final int buttonIndex, int count)
    {
        final Task finalTask = (task != null) ? task : null;
        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
        final ArrayList<Item> items = new ArrayList<Item>();
        // The header shows the literal text null when there is no task.
        items.add(new SectionItem(context.getResources().getString(R.string.m_task_title) + " ", "[ " + ((finalTask != null) ? finalTask.getTask() : "null") + " ]"));
        if (recordLineLL != null && (finalTask == null || finalTask.getTask() == null || finalTask.getTask().isEmpty()))
        {
            // Wenn Task Elemente existieren, soll dieser gesetzt werden.
            items.add(new EntryItem(context.getResources().getString(R.string.m_task_set), context.getResources().getString(R.string.m_task_set_help)));
        }
        else
        {
            // Ansonsten sollen Einstellungen geändert werden
            items.add(new EntryItem(context.getResources().getString(R.string.m_task_settings), context.getResources().getString(R.string.m_task_settings_help)));

            // The favorites entry toggles: remove if the task is already a favorite, add
            // otherwise.
            if (timeRecorderActivity.getFavoriteTasks().contains(finalTask))
            {
                items.add(new EntryItem(context.getResources().getString(R.string.m_task_remove_from_favorites), context.getResources().getString(R.string.m_task_remove_from_favorites_help)));
            }
            else
            {
                items.add(new EntryItem(context.getResources().getString(R.string.m_task_add_to_favorites), context.getResources().getString(R.string.m_task_add_to_favorites_help)));
            }

            items.add(new EntryItem(context.getResources().getString(R.string.m_task_replace), context.getResources().getString(R.string.m_task_replace_help)));
            if (finalTask.isActive())
            {
                items.add(new EntryItem(context.getResources().getString(R.string.m_task_deactivate), context.getResources().getString(R.string.m_task_deactivate_help)));
            }
            else
            {
                items.add(new EntryItem(context.getResources().getString(R.string.m_task_activate), context.getResources().getString(R.string.m_task_activate_help)));
            }

            // Ausblenden nur in der Standardzeile und wenn nicht gerade aufgezeichnet wird
            if (recordLineLL != null && !recordLineLL.isRecording() && recordLineType == RecordLineType.DEFAULT)
            {
                items.add(new EntryItem(context.getResources().getString(R.string.m_task_hide), context.getResources().getString(R.string.m_task_hide_help)));
            }
            items.add(new EntryItem(context.getResources().getString(R.string.m_task_delete), context.getResources().getString(R.string.m_task_delete_help)));
        }
        EntryAdapter adapter = new EntryAdapter(context, items);
        builder2.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // Hiding sets the task HIDDEN and removes its row by the index captured when the
                // menu opened; an emptied list gets a placeholder.
                if (items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_hide)))
                {
                    DataMediator.INSTANCE.getTimeRecorderActivity().updateTaskState(finalTask, TaskState.HIDDEN);
                    rcl.removeRecordButton(buttonIndex, finalTask.getProject());
                }
                else if (recordLineLL != null && items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_activate)))
                {
                    // Activation changes the task object and writes the active column (1 or 0) for
                    // the row whose _id is the task ID through the content resolver, then redraws
                    // the slot.
                    finalTask.setActive(true);
                    ContentValues values = new ContentValues();
                    values.put("active", 1);
                    timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values,
                            "_id=?", new String[]{finalTask.getTaskID()});
                    recordLineLL.textViewTaskSlot.invalidate();
                }
                else if (recordLineLL != null && items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_deactivate)))
                {
                    finalTask.setActive(false);
                    ContentValues values = new ContentValues();
                    values.put("active", 0);
                    timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values,
                            "_id=?", new String[]{finalTask.getTaskID()});
                    recordLineLL.textViewTaskSlot.invalidate();
                }
                else if (recordLineLL != null && items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_add_to_favorites)))
                {
                    // Favorites only change the activity's list; the slot redraws so the star
                    // appears or disappears.
                    timeRecorderActivity.getFavoriteTasks().add(finalTask);
                    recordLineLL.textViewTaskSlot.invalidate();
                }
                else if (recordLineLL != null && items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_remove_from_favorites)))
                {
                    timeRecorderActivity.getFavoriteTasks().remove(finalTask);
                    recordLineLL.textViewTaskSlot.invalidate();
                    // In the favorites line the removed task must vanish, so all lines are
                    // rebuilt.
                    if (recordLineType == RecordLineType.FAVORITE_TASKS)
                    {
                        timeRecorderActivity.getRecordLineGroup().recreateRecordLines();
                    }
                }
                else if (recordLineLL != null && items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_replace)))
                {
                    // Replacing keeps recording going: the dialog's recording flag follows the
                    // row's current state.
                    showSelectTaskDialog(project, recordLineLL.getTextViewTaskSlot(), true, recordLineLL.isRecording(), true, false);
                }
                else if (items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_settings)))
                {
                    timeRecorderActivity.showEditTaskDialog(finalTask);
                }
                else if (items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_set)))
                {
                    showSelectTaskDialog(project, recordLineLL.getTextViewTaskSlot(), true, false, true, false);
                }
                else if (items.get(item).getTitle().equals(context.getResources().getString(R.string.m_task_delete)))
                {
                    if (!SyncUtil.getInstance().isAdmin(timeRecorderActivity, project))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.delete_task);
                        builder.setMessage(R.string.not_owner__not_able_to_delete_task);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // no operation
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                        return;
                    }

                    // The confirmation text gets the number of entries the task has, put in place
                    // of {0}.
                    int taskCount = DataMediator.INSTANCE.getTimeRecorderActivity().getOverallEntryTimeline().getEntriesOfTaskCount(finalTask);

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setIcon(R.drawable.ic_help_outline_40dp);
                    builder2.setTitle(R.string.delete_entries_of_task_title);
                    builder2.setMessage(context.getResources().getString(R.string.delete_entries_of_task).replace("{0}", String.valueOf(taskCount)));
                    builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // After confirmation the task is deleted, empty rows are dropped and the
                        // remaining order is saved.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            DataMediator.INSTANCE.getTimeRecorderActivity().deleteTask(finalTask);
                            removeEmptyTaskslots();
                            saveCurrentVisibleRecordLineOrder();
                        }
                    });
                    builder2.setNegativeButton(R.string.cancel, null);
                    AlertDialog messageDialog2 = builder2.create();
                    messageDialog2.show();
                    if (dialogTask != null)
                    {
                        dialogTask.dismiss();
                    }
                }
            }
        });
        AlertDialog alert2 = builder2.create();
        alert2.show();
    }

    /**
     * Hands the project ID and callback to the activity's new-task dialog.
     */
    private void showNewTaskDialog(final Context context, final Project selectedProject, final Task task, final boolean recording, final TaskCreatedCallback taskCreatedCallback)
    {
        timeRecorderActivity.showNewTaskDialog(context, selectedProject.getProjectID(), task, recording, taskCreatedCallback);
    }

    /**
     * Re-applies the tasks of all non-empty rows through setTasks, which removes the empty rows
     * and adds a placeholder only if none is left; outside the DEFAULT line setTasks just logs.
     */
    public void stopRecordingEmptyPseudoTask(final Project project)
    {
        ArrayList<Task> usedTasks = getTasks();
        this.setTasks(usedTasks, false, project);
    }

    /**
     * Collects the distinct non-blank task names of all projects, sorted ignoring case;
     * distinctness is by exact text, so "A" and "a" both stay, in their collected order because
     * the sort is stable.
     */
    public static List<String> getAllTasks()
    {
        ConcurrentHashMap<String, ArrayList<Task>> tasks = DataMediator.INSTANCE.getAllProjectTasks();
        List<String> tasksString = new ArrayList<String>();
        for (final ArrayList<Task> recentUsedTasks : tasks.values())
        {
            for (int index = 0; index < recentUsedTasks.size(); index++)
            {
                if (recentUsedTasks.get(index).getTask() != null && recentUsedTasks.get(index).getTask().trim().compareTo("") != 0)
                {
                    if (!tasksString.contains(recentUsedTasks.get(index).getTask()))
                    {
                        tasksString.add(recentUsedTasks.get(index).getTask());
                    }
                }
            }
        }
        Collections.sort(tasksString, new Comparator<String>()
        {
            @Override
            public int compare(String arg0, String arg1)
            {
                return arg0.compareToIgnoreCase(arg1);
            }
        });

        return tasksString;
    }

    /**
     * Unregisters the filter listener of every row and all tracked timeline listeners; the rows
     * stay attached. Needed before the line is discarded, so the timeline and DataMediator stop
     * calling its rows.
     */
    public void dispose()
    {
        for (int i = 0; i < buttonList.getChildCount(); i++)
        {
            DataMediator.INSTANCE.removeFilterPropertyChangeListener(((RecordButtonLinearLayout) buttonList.getChildAt(i)).getFilterPropertyChangeListener());
        }
        clearListeners();
    }

    /**
     * Removes one row's four listeners, as is needed whenever a row leaves the list.
     */
    private void unregisterSlotListeners(final RecordButtonLinearLayout rbl)
    {
        removeListener(rbl.getContentPropertyChangeListener());
        removeListener(rbl.getRecordingEntryPropertyChangeListener());
        removeListener(rbl.getTaskStatePropertyChangeListener());
        DataMediator.INSTANCE.removeFilterPropertyChangeListener(rbl.getFilterPropertyChangeListener());
    }

    /**
     * Unregisters every tracked listener under its property name and empties the three lists.
     */
    private void clearListeners()
    {
        for (PropertyChangeListener propertyChangeListener : contentPropertyChangeListeners)
        {
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("content", propertyChangeListener);
        }
        for (PropertyChangeListener propertyChangeListener : recordingEntryPropertyChangeListeners)
        {
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("recordingEntries", propertyChangeListener);
        }
        for (PropertyChangeListener propertyChangeListener : taskStatePropertyChangeListeners)
        {
            timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("taskState", propertyChangeListener);
        }

        contentPropertyChangeListeners.clear();
        recordingEntryPropertyChangeListeners.clear();
        taskStatePropertyChangeListeners.clear();
    }

    /**
     * Removes the listener under all three property names and from all three lists, so callers
     * need not know which property it was registered under.
     */
    private void removeListener(PropertyChangeListener listener)
    {
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("content", listener);
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("recordingEntries", listener);
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("taskState", listener);

        contentPropertyChangeListeners.remove(listener);
        recordingEntryPropertyChangeListeners.remove(listener);
        taskStatePropertyChangeListeners.remove(listener);
    }

    /**
     * Remove Task from TaskSlot if deleted.
     * 
     * @param task
     *            name of the task to be searched and removed.
     */
    public void removeTaskFromSlot(final String task)
    {
        // Rows are matched by name and emptied, not removed; they stay as empty slots and are
        // refreshed afterwards.
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (activity.getTextViewTaskSlot().getTaskName().equals(task))
            {
                activity.getTextViewTaskSlot().setText("");
                activity.getTextViewTaskSlot().setTask(null);
            }
        }

        updateTaskFields();
    }

    /**
     * Remove duplicate tasks from TaskSlots if there are any.
     */
    public void removeDuplicateTasks()
    {
        // The first row with a name keeps it and later rows with the same name are emptied; rows
        // A, B, A become A, B, empty.
        Set<String> tasksUsed = new HashSet<String>();
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (tasksUsed.contains(activity.getTextViewTaskSlot().getTaskName()))
            {
                activity.getTextViewTaskSlot().setText("");
                activity.getTextViewTaskSlot().setTask(null);
            }
            else
            {
                tasksUsed.add(activity.getTextViewTaskSlot().getTaskName());
            }
        }

        updateTaskFields();
    }

    public void removeEmptyTaskslots()
    {

        // Rows are collected first and removed afterwards, so removals do not shift the indices
        // being scanned.
        List<RecordButtonLinearLayout> removeTasks = new ArrayList<RecordButtonLinearLayout>();
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (activity.getTextViewTaskSlot().getTaskName().equals(""))
            {
                removeTasks.add(activity);
            }
        }
        for (RecordButtonLinearLayout view : removeTasks)
        {
            // At least one row always stays; with two empty rows the first is removed and the
            // second kept.
            if (buttonList.getChildCount() > 1)
            {
                buttonList.removeView(view);
                unregisterSlotListeners(view);
            }
        }
    }

    /**
     * Removes every row whose name equals the task's name and unregisters its listeners; a DEFAULT
     * line left empty gets a placeholder for the task's project.
     */
    public void removeTaskslot(Task task)
    {
        List<RecordButtonLinearLayout> removeTasks = new ArrayList<RecordButtonLinearLayout>();
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (activity != null && activity.getTextViewTaskSlot() != null && activity.getTextViewTaskSlot().getTaskName() != null && task != null && task.getTask() != null
                    && activity.getTextViewTaskSlot().getTaskName().equals(task.getTask()))
            {
                removeTasks.add(activity);
            }
        }
        for (RecordButtonLinearLayout view : removeTasks)
        {
            buttonList.removeView(view);
            unregisterSlotListeners(view);
        }
        
        if (buttonList.getChildCount() == 0 && recordLineType == RecordLineType.DEFAULT)
        {
            addRecordButton(task.getProject(), null, false, false, false, 0);
        }
    }

    /**
     * Swaps the task object in every row that showed the old one; no redraw is requested here.
     */
    public void replaceTask(final Task oldTask, final Task newTask)
    {
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (oldTask.equals(activity.getTextViewTaskSlot().getTask()))
            {
                activity.getTextViewTaskSlot().setTask(newTask);
            }
        }
    }

    /**
     * Rebuilds the rows in name order using the same comparator settings as the constructor, then
     * saves the order.
     */
    public void sortTasksAlphabetic()
    {
        List<Task> tasks = new ArrayList<Task>();
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            tasks.add(((RecordButtonLinearLayout) buttonList.getChildAt(index)).getTextViewTaskSlot().getTask());
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        final boolean reverseSort = settings.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
        final boolean considerNumbers = settings.getBoolean("consider_numbers_in_names_when_sorting", true);
        // Tasks that are null or nameless sort before named ones, and named ones use
        // StringUtils.compare.
        Collections.sort(tasks, new Comparator<Task>()
        {
            @Override
            public int compare(final Task task1, final Task task2)
            {
                if (task1 != null && task1.getTask() != null)
                {
                    if (task2 != null && task2.getTask() != null)
                    {
                        return StringUtils.compare(task1.getTask(), task2.getTask(), considerNumbers, reverseSort);
                    }
                    else
                    {
                        return 1;
                    }
                }
                else
                {
                    return -1;
                }
            }
        });

        // Each task's rows are removed by name; in a DEFAULT line the last removal adds a
        // placeholder, which the following addRecordButton calls drop again in their scan.
        for (Task task : tasks)
        {
            removeTaskslot(task);
        }

        for (int index = 0; index < tasks.size(); index++)
        {
            addRecordButton(tasks.get(index), false, false, index);
        }

        saveCurrentVisibleRecordLineOrder();
    }

    /**
     * Detaches only the view of the first row whose task equals the given one.
     */
    public void removeTask(final Task task)
    {
        for (int index = 0; index < buttonList.getChildCount(); index++)
        {
            final RecordButtonLinearLayout activity = (RecordButtonLinearLayout) buttonList.getChildAt(index);
            if (activity.getTextViewTaskSlot().getTask().equals(task))
            {
                buttonList.removeView(activity);
                break;
            }
        }
    }

    /**
     * One row: the record toggle, the slot in its container and a small spacer. As an inner class
     * it works on the enclosing line's rows, listeners and drag state.
     */
    public class RecordButtonLinearLayout extends LinearLayout
    {

        private PropertyChangeListener recordingEntryPropertyChangeListener;
        private PropertyChangeListener contentPropertyChangeListener;
        private PropertyChangeListener taskStatePropertyChangeListener;
        private PropertyChangeListener filterPropertyChangeListener;

        private TextView recordButton;
        private TextViewTaskSlot textViewTaskSlot;

        private RecordButtonLinearLayout(final Context context, final Task task)
        {
            super(context);

            setGravity(Gravity.CENTER_VERTICAL);
            setOrientation(HORIZONTAL);
            // A change to the recording entries redraws this row's whole view tree, so the toggle
            // and slot pick up the new state.
            this.recordingEntryPropertyChangeListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent evt)
                {
                    DisplayUtils.invalidateViewTree(RecordButtonLinearLayout.this);
                }
            };
            this.contentPropertyChangeListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent propertyChangeEvent)
                {
                    paintWaitCount = 0;
                }
            };
            // Any task state change refreshes the active flags of all slots of the line.
            this.taskStatePropertyChangeListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent evt)
                {
                    updateTaskFields();
                }
            };
            // A String value acts as a filter: a row with a task whose name does not contain it,
            // ignoring case, is hidden with GONE; empty rows stay visible and a null or non-String
            // value shows the row again. Filter "rep" keeps "Report" and hides "Meeting".
            this.filterPropertyChangeListener = new PropertyChangeListener()
            {
                @Override
                public void propertyChange(final PropertyChangeEvent evt)
                {
                    if (evt.getNewValue() != null && evt.getNewValue() instanceof String)
                    {
                        if (textViewTaskSlot.getTask() != null && !textViewTaskSlot.getTask().getTask().toLowerCase().contains(((String) evt.getNewValue()).toLowerCase()))
                        {
                            setVisibility(GONE);
                        }
                        else
                        {
                            setVisibility(VISIBLE);
                        }
                    }
                    else
                    {
                        setVisibility(VISIBLE);
                    }
                }
            };
            // Draws the toggle itself without calling the superclass: a filled and outlined
            // circle, then a play triangle when idle or a stop square while recording.
            this.recordButton = new ToggleButton(timeRecorderActivity)
            {
                @Override
                protected void onDraw(Canvas canvas)
                {
                    Paint fillPaint;
                    Paint outlinePaint;

                    if (!isRecording())
                    {
                        fillPaint = TimeRecorderColors.recordingInactiveFillPaint;
                        outlinePaint = TimeRecorderColors.recordingInactiveOutlinePaint;
                    }
                    else
                    {
                        fillPaint = TimeRecorderColors.recordingActiveFillPaint;
                        outlinePaint = TimeRecorderColors.recordingActiveOutlinePaint;
                    }

                    // The radius is half the smaller side less 2 zoomed dip; a 50 by 50 pixel
                    // button at zoom 1 gets radius 23.
                    int radius = (int) (Math.min(getWidth() / 2, getHeight() / 2) - DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 2));
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, fillPaint);
                    canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, outlinePaint);

                    // Symbol
                    Paint recordPaint = new Paint();
                    recordPaint.setColor(Color.rgb(255, 255, 255));
                    recordPaint.setStyle(Paint.Style.FILL);
                    recordPaint.setAntiAlias(true);

                    
                    float scale = DisplayUtils.getDIPtoPixelScaleFactorZoomed(timeRecorderActivity);
                    
                    if (!isRecording())
                    {
                        Path play = new Path();
                        // The triangle runs from 6 scaled units left and 8 up of the centre, to 8
                        // right at the centre line, to 6 left and 8 down.
                        play.moveTo((float) (((double)getWidth()) / 2.0) - 6.0f * scale, (float) (((double)getHeight()) / 2.0) - 8.0f * scale);
                        play.lineTo((float) (((double)getWidth()) / 2.0) + 8.0f * scale, (float) (((double)getHeight()) / 2.0));
                        play.lineTo((float) (((double)getWidth()) / 2.0) - 6.0f * scale, (float) (((double)getHeight()) / 2.0) + 8.0f * scale);
                        play.close();
                        canvas.drawPath(play, recordPaint);
                        if (TimeRecorderColors.isLightThemeEnabled())
                        {
                            canvas.drawPath(play, outlinePaint);
                        }
                    }
                    else
                    {
                        RectF square = new RectF();
                        // The stop square is 12 scaled units wide, placed 6 units left of and
                        // above the centre.
                        square.set(0, 0, 12.0f * scale, 12.0f * scale);
                        square.offsetTo((float) (getWidth() / 2) - 6.0f * scale, (float) (getHeight() / 2) - 6.0f * scale);
                        canvas.drawRect(square, recordPaint);
                        if (TimeRecorderColors.isLightThemeEnabled())
                        {
                            canvas.drawRect(square, outlinePaint);
                        }
                    }
                }

            };
            this.recordButton.setBackgroundColor(Color.TRANSPARENT);
            // Draws the slot as a rounded rectangle with the task name, a recording index, the
            // domain and project line outside the DEFAULT line, a favorite star and a location
            // interval.
            this.textViewTaskSlot = new TextViewTaskSlot(timeRecorderActivity, recordLineType)
            {
                @Override
                protected void onDraw(final Canvas canvas)
                {
                    float rndRectDim = ScreenUtils.getScaledF(6);
                    
                    // rectMaxDim is taken from the half-height band before the adjustment below,
                    // so text size does not change with the line type; at height 120 the DEFAULT
                    // band is 30..90, other lines use 20..100, and text size is 30 in both.
                    float rectTopDim = getHeight() / 4;
                    float rectBottomDim = getHeight() / 4 * 3;
                    float rectMaxDim = rectBottomDim - rectTopDim;
                    
                    if (recordLineType != RecordLineType.DEFAULT)
                    {
                        rectTopDim = getHeight() / 6;
                        rectBottomDim = getHeight() / 6 * 5;
                    }

                    // 1. Calculate the Main Rectangle (Center) with Left part as minimum and right 1 dip less.
                    rectVisibleTaskSlot.set(DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 5), rectTopDim, getWidth() - 
                        DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 1)
                        , rectBottomDim);

                    Project project;
                    if (RecordLine.this.project != null)
                    {
                        project = RecordLine.this.project;
                    }
                    else
                    {
                        project = this.task.getProject();
                    }

                    // Recording slots use the recording paints; idle slots get the background
                    // outline, a project-coloured outline and a translucent project-coloured fill.
                    if(isRecording())                          
                    {
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,TimeRecorderColors.taskRecordingRectFillPaint);
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,TimeRecorderColors.taskRecordingRectOutlinePaint);
                    }
                    else
                    {
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setStyle(Paint.Style.STROKE);
                        p.setStrokeWidth(DisplayUtils.convertDIPtoPixel(getContext(), 1));
                        p.setColor(Color.argb((int) TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(project.getColor()) //
                                , Color.green(project.getColor()), Color.blue(project.getColor())));
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,TimeRecorderColors.entryRectOutlinePaintBackground);
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,p);
                        p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setStyle(Paint.Style.FILL);
                        p.setColor(Color.argb(TimeRecorderColors.alphaValueProjectTaskFillPaint, Color.red(project.getColor()) //
                                , Color.green(project.getColor()), Color.blue(project.getColor())));
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,p);
                    }

                    // The touch highlight is skipped while the line group reports a swipe.
                    if (textViewTaskSlot.isTouched() && !(timeRecorderActivity.getRecordLineGroup().hasSwiped()))
                    {
                        TimeRecorderColors.selectionFillPaint.setColor(getResources().getColor(R.color.holo_blue_light_alphaFF));
                        canvas.drawRoundRect(rectVisibleTaskSlot,rndRectDim,rndRectDim,TimeRecorderColors.selectionFillPaint);
                    }

                    // Paint for the Domain and Project Name in top
                    Paint currentProjectNameTextPaint = new TextPaint(TimeRecorderColors.taskSlotDomainProjectNameTextPaint);
                    currentProjectNameTextPaint.setColor(Color.argb((int) TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(project.getColor()) //
                            , Color.green(project.getColor()), Color.blue(project.getColor())));
                    float textsize = rectMaxDim / 6 * 3;
                    currentProjectNameTextPaint.setTextSize(textsize);
                    currentProjectNameTextPaint.setTextAlign(Paint.Align.LEFT);

                    TextPaint taskNamePaint;
                    if (isRecording())
                    {
                        taskNamePaint = new TextPaint(TimeRecorderColors.recordingTaskSlotTaskNameTextPaint);
                    }
                    else
                    {
                        taskNamePaint = new TextPaint(TimeRecorderColors.taskSlotTaskNameTextPaint);
                    }
                    taskNamePaint.setTextSize(textsize);
                    taskNamePaint.setTextAlign(Paint.Align.LEFT);
                    Rect bnds = new Rect();
                    taskNamePaint.getTextBounds(getTaskNameStated(), 0, getTaskNameStated().length(), bnds);
                    // Font ascent is negative, so this value is negative; the domain line below
                    // subtracts half of it and so moves down by half a text height.
                    float totalSummaryTextHeight = taskNamePaint.getFontMetrics().ascent - taskNamePaint.getFontMetrics().descent;

                    // Inactive tasks and empty slots are drawn grey with a -0.25 skew.
                    if (textViewTaskSlot.getTask() != null && textViewTaskSlot.getTask().isActive())
                    {
                        taskNamePaint.setTextSkewX(0.0f);
                    }
                    else
                    {
                        taskNamePaint.setColor(Color.GRAY);
                        taskNamePaint.setTextSkewX(-0.25f);
                    }

                    // The DEFAULT baseline is mid height plus the font bottom; other lines put it
                    // at nine twelfths of the height, under the domain line.
                    float dy = (getHeight() / 2) + taskNamePaint.getFontMetrics().bottom;
                    
                    if(recordLineType != RecordLineType.DEFAULT)
                    {
                        dy = getHeight() / 12 * 9;
                    }
                    Rect totalWidthOffsetRect = new Rect();

                    if (isRecording())
                    {
                        final EntryTimeline overallEntryTimeline = timeRecorderActivity.getOverallEntryTimeline();
                        LinkedList<Entry> recEntries = EntryTimeline.getRecordingEntries();
                        int recEntryIndex = 0;
                        // The index is the position of this task's entry among all recording
                        // entries of the project, counted from 1; if the third entry matches, the
                        // prefix ends in 3:. The last match wins.
                        for (int ri = 0; ri < recEntries.size(); ri++)
                        {
                            if (recEntries.get(ri).getProject().equals(project))
                            {
                                if (recEntries.get(ri).getTaskID().equals(task.getTaskID()))
                                {
                                    recEntryIndex = ri;
                                }
                            }
                        }
                        String indexText = getResources().getString(R.string.record_acronym) + "." + (recEntryIndex + 1) + ":";
                        canvas.drawText(indexText, DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10), dy, TimeRecorderColors.textPaintRecordIndexTaskSlot); // description of recording index.
                        Rect indexWidthTextPaintRect = new Rect();
                        TimeRecorderColors.textPaintRecordIndexTaskSlot.getTextBounds("X", 0, 1, indexWidthTextPaintRect);
                        float singleWidth = indexWidthTextPaintRect.width();
                        // The prefix width comes from the chart index paint, plus 3 sp and one "X"
                        // width, and the name starts after it; the name is ellipsized to what
                        // remains of the slot.
                        TimeRecorderColors.summaryChartIndexTextPaint.getTextBounds(indexText, 0, indexText.length(), totalWidthOffsetRect);
                        //Offset for Text
                        totalWidthOffsetRect = new Rect(totalWidthOffsetRect.left, totalWidthOffsetRect.top, (int) (
                                totalWidthOffsetRect.right + DisplayUtils.convertSPtoPixel(timeRecorderActivity, 3) + singleWidth), totalWidthOffsetRect.bottom);
                        float maxWidth = rectVisibleTaskSlot.width() - totalWidthOffsetRect.width() - DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 6);
                        CharSequence taskName = getTaskNameStated();
                        canvas.drawText(TextUtils.ellipsize(taskName, taskNamePaint, maxWidth, TextUtils.TruncateAt.END).toString(), totalWidthOffsetRect.width() + DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10)
                            , dy, taskNamePaint);// task name of the task slot
                    }
                    else
                    {
                        CharSequence taskNameStated = getTaskNameStated();
                        // When idle the offset rectangle is empty, so the name starts 10 zoomed
                        // dip from the left.
                        float availableSpaceForText = rectVisibleTaskSlot.width() - totalWidthOffsetRect.width() - DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 6);
                        canvas.drawText(
                                TextUtils.ellipsize(taskNameStated, taskNamePaint, availableSpaceForText, TextUtils.TruncateAt.END).toString(),
                                totalWidthOffsetRect.width() + DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10), dy, taskNamePaint); 
                    }
                    
                    // Lines other than DEFAULT show "domain - project" above the name, ellipsized
                    // with the name paint's measures but drawn in the project colour.
                    if(recordLineType != RecordLineType.DEFAULT && task != null)
                    {
                        dy = getHeight() / 4  - totalSummaryTextHeight/2 + DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity,2);
                        canvas.drawText(TextUtils.ellipsize(task.getProject().getDomain().getNameStated() + " - " + task.getProject()
                                .getNameStated(), taskNamePaint, rectVisibleTaskSlot.width() - totalWidthOffsetRect.width() - 
                            DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 6), TextUtils.TruncateAt.END)
                                    .toString(), totalWidthOffsetRect.width() + DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10)
                                    , dy, currentProjectNameTextPaint);
                    }
                    
                    float icoRightPosX = getWidth();
                    
                    float iconDim = rectVisibleTaskSlot.height() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 10);

                    // Only the DEFAULT line shows the star, centred 10 zoomed dip from the right
                    // edge; the location text is placed left of it.
                    if (recordLineType == RecordLineType.DEFAULT)
                    {
                        if(timeRecorderActivity.getFavoriteTasks().contains(task))
                        {
                            icoRightPosX -= DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity,10);
                            Drawable boundDrawable = TimeRecorderColors.getDrawable(timeRecorderActivity,R.drawable.ic_action_toggle_star);
                            boundDrawable.setBounds(
                                (int)(icoRightPosX-iconDim/2.0f),
                                (int)(getHeight()/2 - iconDim/2.0f),
                                (int)(icoRightPosX+iconDim/2.0f),
                                (int)(getHeight()/2 + iconDim/2.0f)
                            );
                            boundDrawable.draw(canvas);
                        }
                    }

                    // The interval text is right-aligned and its location icon is drawn 10 zoomed
                    // dip further left of the text.
                    String locationIntervalText = concatLocationsIntervalText();
                    if (!locationIntervalText.isEmpty())
                    {
                        float locIntervLineY = dy;
                        
                        if(recordLineType != RecordLineType.DEFAULT)
                        {
                            locIntervLineY = getHeight() / 12 * 9;
                        }
                        float locIntervPosX = icoRightPosX - DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10);
                        taskNamePaint.setTextAlign(Paint.Align.RIGHT);
                        Rect boundsLocationIntervalText = new Rect();
                        taskNamePaint.getTextBounds(locationIntervalText, 0, locationIntervalText.length(), boundsLocationIntervalText);
                        canvas.drawText(locationIntervalText, locIntervPosX, locIntervLineY, taskNamePaint);
                        locIntervPosX = locIntervPosX - boundsLocationIntervalText.width() - DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 10);
                        
                        Drawable symbolDrawable = TimeRecorderColors.getDrawable(timeRecorderActivity,R.drawable.ic_action_location);
                        symbolDrawable.setBounds(
                            (int)(locIntervPosX-iconDim/2.0f),
                            (int)(getHeight()/2 - iconDim/2.0f),
                            (int)(locIntervPosX+iconDim/2.0f),
                            (int)(getHeight()/2 + iconDim/2.0f)
                        );
                        symbolDrawable.draw(canvas);
                    }
                    super.onDraw(canvas);
                    // store the on-screen bounds of the visible slot, used for the user guidance tips
                    int[] loc = new int[2];
                    // From here rectVisibleTaskSlot no longer holds drawing coordinates; the next
                    // onDraw sets it again before use. y is the slot's screen top less half the
                    // rectangle height.
                    textViewTaskSlot.getLocationOnScreen(loc);
                    float x = loc[0] + (float) rectVisibleTaskSlot.left;
                    float width = rectVisibleTaskSlot.width();
                    float height = rectVisibleTaskSlot.height();
                    float y = loc[1] - height / 2;
                    rectVisibleTaskSlot.set(x, y, x + width, y + height);
                }

                // Turns the task's location interval into a label: values under 60 become minutes,
                // 90 becomes 1h through integer division, the special value 999 becomes s/s, and
                // zero or less gives an empty label.
                private String concatLocationsIntervalText()
                {
                    String locationIntervalText = "";
                    if (task != null && task.getLocationInterval() > 0)
                    {
                        if (task.getLocationInterval() < 60)
                        {
                            locationIntervalText = task.getLocationInterval() + "m";
                        }
                        else if (task.getLocationInterval() == 999)
                        {
                            locationIntervalText = "s/s";
                        }
                        else
                        {
                            locationIntervalText = (task.getLocationInterval() / 60) + "h";
                        }
                    }

                    return locationIntervalText;
                }
            };

            this.textViewTaskSlot.setOnTouchListener(new OnTouchListener()
            {

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Down sets the highlight, up and cancel clear it; setTouched redraws only
                    // when the flag changes.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        textViewTaskSlot.setTouched(true);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        textViewTaskSlot.setTouched(false);
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        textViewTaskSlot.setTouched(false);
                    }
                    // Every event is stored for the drag shadow, and returning false leaves click
                    // and long click handling to the view.
                    motionEventDragStartPoint = event;
                    return false;
                }
            });
            this.textViewTaskSlot.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Taps that end a swipe are ignored; an empty slot opens the selection dialog
                    // and a filled one opens the task menu with the row's current index.
                    if (!timeRecorderActivity.getRecordLineGroup().hasSwiped())
                    {
                        if (textViewTaskSlot.getTaskName().isEmpty())
                        {
                            showSelectTaskDialog(project, textViewTaskSlot, true, false, true, false);
                        }
                        else
                        {
                            int index = buttonList.indexOfChild(RecordButtonLinearLayout.this);
                            showTaskContextMenu(timeRecorderActivity, RecordLine.this, RecordButtonLinearLayout.this, null, null, textViewTaskSlot.getTask().getProject(),
                                    textViewTaskSlot.getTask(), index, buttonList.getChildCount());
                        }

                    }
                }
            });
            // Shows the initial task; for null the slot stays empty.
            setTask(this.textViewTaskSlot, task);
            this.textViewTaskSlot.setLines(1);
            this.textViewTaskSlot.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.textViewTaskSlot.setGravity(Gravity.CENTER_VERTICAL);

            // Long press on the slot starts a drag, and the drag listener is set on both the slot
            // and the row.
            initializeDragAndDropForTaskMovement();

            this.textViewTaskSlot.setLongClickable(true);

            // Long press on the toggle opens the stop or start menu; an empty row returns false,
            // so the press is not consumed.
            this.recordButton.setOnLongClickListener(new OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {

                    Task task = textViewTaskSlot.getTask();
                    if (task == null)
                    {
                        return false;
                    }
                    if (isRecording())
                    {
                        showStopLongClickContextMenu(task);
                    }
                    else
                    {
                        showStartLongClickContextMenu(task);
                    }
                    return true;
                }
            });
            this.recordButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(final View view)
                {
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "recordButton.onClick(): " + textViewTaskSlot.getTaskName() + " - recording = " + isRecording());

                    boolean startEntry = false;
                    boolean stopEntry = false;
                    // An idle empty row opens the selection dialog with recording on, so the pick
                    // starts recording at once.
                    if (!isRecording())
                    {
                        if (textViewTaskSlot.getTaskName().isEmpty())
                        {
                            showSelectTaskDialog(project, textViewTaskSlot, true, true, true, false);
                        }
                        else
                        {
                            startEntry = true;
                        }
                    }
                    else
                    {                               
                        stopEntry = true;
                    }

                    if (startEntry)
                    {
                        // An inactive task may still be recorded, but only after the user
                        // confirms.
                        if (!textViewTaskSlot.isActive())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setIcon(R.drawable.ic_help_outline_40dp);
                            builder.setTitle(R.string.record_with_inactive_task_title);
                            builder.setMessage(getContext().getResources().getString(R.string.record_with_inactive_task));
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    startRecording(textViewTaskSlot.getTask(), false);
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.show();
                        }
                        else
                        {
                            startRecording(textViewTaskSlot.getTask(), false);
                            // After a direct start the small overall line may show its edit tip.
                            timeRecorderActivity.getRecordLineGroup().getOverallRecordLineSmall().showEditRecordTip();
                        }
                    }
                    else if (stopEntry)
                    {
                        // Stopping clears the activity's last stored entry first, then stops with
                        // the entry selected.
                        timeRecorderActivity.clearLastStoredEntry();
                        stopRecording(textViewTaskSlot.getTask(), false, true);
                    }
                    // The whole record line group redraws so all rows reflect the new recording
                    // state.
                    if(timeRecorderActivity.getRecordLineGroup() != null)
                    {
                        DisplayUtils.invalidateViewTree(timeRecorderActivity.getRecordLineGroup());
                    }
                }
            });

            // Creates VIEW for Drawing Record Button:
            addView(recordButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

            TaskSlotContainer ruleLineContainer = new TaskSlotContainer(context);
            ruleLineContainer.addView(textViewTaskSlot, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            
            // Creates the View for Drawing Task Slot:
            addView(ruleLineContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            addView(new View(timeRecorderActivity), new LinearLayout.LayoutParams(20, 10));

        }

        /**
         * Checks if a specific task is currently recording
         */
        public boolean isRecording()
        {
            // Recording state is read from EntryTimeline on every call; the row keeps no copy.
            return EntryTimeline.isTaskRecording(textViewTaskSlot.task);
        }

        // ------ Initialisiert das Drag und Drop
        private void initializeDragAndDropForTaskMovement()
        {
            // start dragging the slot on a long press
            textViewTaskSlot.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(final View view)
                {
                    // Dragging needs at least two rows; otherwise the long press is consumed and
                    // nothing happens.
                    if (buttonList.getChildCount() > 1)
                    {

                        textViewTaskSlotDragOrigin = (TextViewTaskSlot) view;

                        // empty clip data, the dragged slot is passed as local state
                        ClipData data = ClipData.newPlainText("", "");

                        // The shadow copies the slot; its touch point x is the last touch x plus
                        // 50 zoomed dip minus twice the toggle width, so with 200, 100 and 100 it
                        // is 100, and y is half the slot height.
                        View.DragShadowBuilder shadow = new View.DragShadowBuilder(textViewTaskSlot)
                        {
                            @Override
                            public void onProvideShadowMetrics(final Point outShadowSize, final Point outShadowTouchPoint)
                            {
                                View view = getView();
                                if (view == null || motionEventDragStartPoint == null)
                                {
                                    // Defaults
                                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                                }
                                else
                                {
                                    outShadowSize.set(view.getWidth(), view.getHeight());
                                    float shadowTouchX = motionEventDragStartPoint.getX() + DisplayUtils.convertDIPtoPixelZoomed(timeRecorderActivity, 50);
                                    outShadowTouchPoint.set((int) shadowTouchX - recordButton.getWidth()*2, textViewTaskSlotDragOrigin.getHeight() / 2);
                                }
                            }

                        };

                        View view3 = shadow.getView();
                        // A slot that has not been laid out (zero size) cannot give a shadow, so
                        // no drag starts.
                        if (view3 == null || view3.getWidth() <= 0 || view3.getHeight() <= 0)
                        {
                            return true;
                        }
                        try
                        {
                            // The slot is the drag's local state; it turns INVISIBLE, keeping its
                            // space, while the shadow moves. A failing start is printed and the
                            // drag abandoned.
                            textViewTaskSlotDragOrigin.startDrag(data, shadow, view, 0);
                            textViewTaskSlotDragOrigin.setVisibility(View.INVISIBLE);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return true;
                }
            });

            // moves the dragged slot within the row
            View.OnDragListener dragDropListener = new View.OnDragListener()
            {
                // Shared by every slot and row: it walks from the dragged slot up to its
                // container, row and row list, and moves rows only within the same list.
                public boolean onDrag(final View view, final DragEvent event)
                {
                    if (!(textViewTaskSlotDragOrigin instanceof TextViewTaskSlot) || !(event.getLocalState() instanceof TextViewTaskSlot))
                    {
                        return false;
                    }

                    final TextViewTaskSlot textViewTaskSlot1 = (TextViewTaskSlot) event.getLocalState();
                    textViewTaskSlot1.setTouched(false);

                    final TaskSlotContainer taskSlotContainer1 = (TaskSlotContainer) textViewTaskSlot1.getParent();
                    final RecordButtonLinearLayout activity1 = (RecordButtonLinearLayout) taskSlotContainer1.getParent();
                    final LinearLayout rowLayout = (LinearLayout) activity1.getParent();

                    // A row, which is not a slot, never moves anything; on the end of the drag it
                    // restores and clears the origin.
                    if (!(view instanceof TextViewTaskSlot))
                    {
                        // is the target not a task slot ignore the behaviour
                        if (event.getAction() == DragEvent.ACTION_DRAG_ENDED)
                        {
                            textViewTaskSlotDragOrigin.setVisibility(View.VISIBLE);
                            textViewTaskSlotDragOrigin.invalidate();
                            textViewTaskSlotDragOrigin = null;
                        }
                        return false;
                    }

                    // Is Drop Target not in same row ignore the behaviour
                    final TextViewTaskSlot targetTextViewTaskSlot = (TextViewTaskSlot) view;
                    final TaskSlotContainer targetTaskSlotContainer = (TaskSlotContainer) targetTextViewTaskSlot.getParent();
                    final RecordButtonLinearLayout targetTaskSlotActivity = (RecordButtonLinearLayout) targetTaskSlotContainer.getParent();
                    final LinearLayout targetTaskSlotRowLayout = (LinearLayout) targetTaskSlotActivity.getParent();
                    // A slot over its own container is ignored, and a drop on a slot of another
                    // list restores the origin and refuses.
                    if (taskSlotContainer1.equals(targetTaskSlotContainer))
                    {
                        return false;
                    }
                    else if (!rowLayout.equals(targetTaskSlotRowLayout))
                    {
                        if (event.getAction() == DragEvent.ACTION_DROP)
                        {
                            textViewTaskSlotDragOrigin.setVisibility(View.VISIBLE);
                            textViewTaskSlotDragOrigin.invalidate();
                            textViewTaskSlotDragOrigin = null;
                        }
                        return false;
                    }

                    // retrieve the order indices
                    int draggedTaskIndex = buttonList.indexOfChild(activity1);
                    int targetTaskIndex = buttonList.indexOfChild(targetTaskSlotActivity);

                    // Rows move as soon as the drag enters another slot, and again on drop; with
                    // A, B, C, entering C moves A to give B, C, A.
                    switch (event.getAction())
                    {
                        case DragEvent.ACTION_DROP:
                            moveRecordButton(draggedTaskIndex, targetTaskIndex);
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            moveRecordButton(draggedTaskIndex, targetTaskIndex);
                            break;
                        // On the end of the drag the origin becomes visible again and the new
                        // order is saved, once, while the origin is still set.
                        case DragEvent.ACTION_DRAG_ENDED:
                            if (textViewTaskSlotDragOrigin != null)
                            {
                                textViewTaskSlotDragOrigin.setVisibility(View.VISIBLE);
                                textViewTaskSlotDragOrigin.invalidate();
                                textViewTaskSlotDragOrigin = null;
                                saveCurrentVisibleRecordLineOrder();
                            }
                            break;
                    }
                    return true;
                }
            };

            // asign the drag listener to events for the slot itself and for the row-layout.
            this.textViewTaskSlot.setOnDragListener(dragDropListener);
            this.setOnDragListener(dragDropListener);
        }

        private PropertyChangeListener getRecordingEntryPropertyChangeListener()
        {
            return recordingEntryPropertyChangeListener;
        }

        private PropertyChangeListener getContentPropertyChangeListener()
        {
            return contentPropertyChangeListener;
        }

        private PropertyChangeListener getTaskStatePropertyChangeListener()
        {
            return taskStatePropertyChangeListener;
        }

        public PropertyChangeListener getFilterPropertyChangeListener()
        {
            return filterPropertyChangeListener;
        }

        public TextView getRecordButton()
        {
            return recordButton;
        }

        public TextViewTaskSlot getTextViewTaskSlot()
        {
            return textViewTaskSlot;
        }
    }

    // -----------------------------------------
    // Task Slot ---------
    private static class TextViewTaskSlot extends TextView
    {
        protected Task task;
        private boolean active;
        private boolean touched;
        /**
         * Filled in drawing coordinates at the start of each onDraw and rewritten to screen
         * coordinates at its end; the getter returns this same object, so callers see later
         * changes.
         */
        RectF rectVisibleTaskSlot;

        private TextViewTaskSlot(Context context, RecordLineType recordLineType)
        {
            super(context);
            this.active = true;
            this.touched = false;
            this.rectVisibleTaskSlot = new RectF();
        }

        /**
         * A slot with a task follows the task's own flag; only an empty slot uses the stored
         * fallback.
         */
        public boolean isActive()
        {
            if (this.task != null)
            {
                return this.task.isActive();
            }
            else
            {
                return active;
            }
        }

        public void setActive(boolean active)
        {
            this.active = active;
        }

        private boolean isTouched()
        {
            return touched;
        }

        /**
         * Redraws only when the flag really changes, which avoids repeated invalidation on moves.
         */
        private void setTouched(boolean touched)
        {
            boolean changed = this.touched != touched;
            this.touched = touched;
            if (changed)
            {
                invalidate();
            }
        }

        public Task getTask()
        {
            return task;
        }

        public void setTask(Task task)
        {
            this.task = task;
        }

        /**
         * Returns an empty string for no task or a nameless one, which callers treat as an empty
         * slot.
         */
        public String getTaskName()
        {
            if (this.task != null && this.task.getTask() != null)
            {
                return this.task.getTask();
            }

            return "";
        }

        /**
         * Display name used for drawing, or an empty string when the task or its display name is
         * missing.
         */
        public String getTaskNameStated()
        {
            if (this.task != null && this.task.getNameStated() != null)
            {
                return this.task.getNameStated();
            }

            return "";
        }

        public RectF getRectVisibleTaskSlot()
        {
            return rectVisibleTaskSlot;
        }
    }

    /**
     * Holds one slot; its own type lets the drag listener cast a slot's parent and find the row
     * above it.
     */
    private static class TaskSlotContainer extends LinearLayout
    {
        private TaskSlotContainer(final Context context)
        {
            super(context);
        }
    }

}
