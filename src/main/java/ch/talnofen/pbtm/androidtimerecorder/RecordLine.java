/*
 * Builds one horizontal row of the recorder screen for a single project. The row has a narrow
 * button that draws the project title vertically and opens the project's history or edit menu.
 * Beside it is a column of task slots, each a round start/stop toggle, a task label and a remove
 * control, plus a control that appends an empty slot. Clicks lead through task-selection and
 * context-menu dialogs into EntryTimelineControl, which starts and stops recording entries, while
 * task data comes from DataMediator.INSTANCE. Each slot registers three property-change listeners
 * on EntryTimelineControl and keeps them in lists so setTasks, dispose and slot removal can
 * unregister them. Each call to update splits a recording entry that has run past a split point
 * and throttles repaints.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.model.TaskState;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecordLine extends LinearLayout {

    @NotNull
    private static final String TAG = "RecordLine";

    @NonNls
    @NotNull
    private static final Logger LOG = Logger.getLogger(RecordLine.class.getName());

    @NotNull
    private TimeRecorderActivity timeRecorderActivity;

    @NotNull
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private Project project;

    /**
     * Animation factor set by update from the duration of this project's recording entry, clamped
     * to the range 0.1 to 1.5.
     */
    private float scale;

    /**
     * Countdown of update calls between repaints once scale has reached its cap; the "content"
     * listener resets it to 0 so the next update repaints at once.
     */
    private int paintWaitCount;

    /**
     * Task label of every slot, in the same order as the slot rows in buttonList, so index i names
     * the same slot in both; addRecordButton inserts into both at one index and slot removal
     * removes from both.
     */
    private ArrayList<TextView> taskTextViews;

    /**
     * Listeners of every current slot, one list per property name, kept so clearListeners can
     * remove them from entryTimelineControl before slots are rebuilt or the row is disposed.
     */
    private ArrayList<PropertyChangeListener> contentPropertyChangeListeners;

    private ArrayList<PropertyChangeListener> recordingEntryPropertyChangeListeners;

    private ArrayList<PropertyChangeListener> taskStatePropertyChangeListeners;

    /**
     * Holds only the slot rows (toggle, label, remove control), so a child index here equals the
     * index of the slot's label in taskTextViews.
     */
    private LinearLayout buttonList;

    /**
     * Lays out the row as the history button followed by a vertical container holding a small
     * empty spacer text, buttonList and the add-slot control. It fills at most three slots from
     * the project's task set, or one empty slot if there are none, and then styles the labels.
     */
    public RecordLine(@NotNull final TimeRecorderActivity timeRecorderActivity,
                      @NotNull final EntryTimelineControl entryTimelineControl,
                      @NotNull final EntryTimeline entryTimeline) {
        //SUPPRESS CHECKSTYLE (MagicNumber)
        super(timeRecorderActivity);
        this.timeRecorderActivity = timeRecorderActivity;
        this.entryTimelineControl = entryTimelineControl;
        project = entryTimeline.getProject();
        taskTextViews = new ArrayList<TextView>();

        contentPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
        recordingEntryPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
        taskStatePropertyChangeListeners = new ArrayList<PropertyChangeListener>();

        // The row itself is horizontal, while the container and the slot list stack vertically.
        setOrientation(HORIZONTAL);
        LinearLayout buttonContainerList = new LinearLayout(timeRecorderActivity);
        buttonContainerList.setOrientation(VERTICAL);

        buttonList = new LinearLayout(timeRecorderActivity);
        buttonList.setOrientation(VERTICAL);

        TextView textView = new TextView(timeRecorderActivity);
        textView.setGravity(Gravity.RIGHT);
        textView.setText("");

        textView.setTextSize(5);
        textView.setPadding(0, 0, 0, 0);

        // The spacer goes in before buttonList, outside it, so buttonList's child indices still
        // start at the first slot.
        buttonContainerList.addView(textView);
        buttonContainerList.addView(buttonList);

        // populate the 3 initial buttons
        TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(project.getProjectID());
        // The project may have no entry in the task map, in which case tasks is null and no named
        // slots are created; the three guarded calls take the first three tasks in the TreeSet's
        // order.
        if (tasks != null) {
            Iterator<Task> iterator = tasks.iterator();
            if (iterator.hasNext()) {
                addRecordButton(iterator.next().getTask(), false, buttonList.getChildCount());
            }
            if (iterator.hasNext()) {
                addRecordButton(iterator.next().getTask(), false, buttonList.getChildCount());
            }
            if (iterator.hasNext()) {
                addRecordButton(iterator.next().getTask(), false, buttonList.getChildCount());
            }
        }

        // Ensures the row always has at least one slot, even for a project with no tasks.
        if (taskTextViews.isEmpty()) {
            addRecordButton("", false, buttonList.getChildCount());
        }

        // Add-slot control: it draws a rounded box 20 px wide with a plus sign in it, then the
        // blank text on top; clicking it appends an empty slot and opens the task selection for
        // it.
        TextView addLine = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(final Canvas canvas) {
                float r = ScreenUtils.getScaledF(6);

                RectF rect = new RectF();

                rect.set(1, 1, 20, getHeight() - 1);
                canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRectOutlinePaint);

                // Horizontal bar of the plus, from one third to two thirds of the box width at
                // half the view height; the +2 stretches its end slightly.
                canvas.drawLine(
                        Math.round(rect.width() / 3),
                        Math.round(getHeight() / 2f),
                        Math.round(rect.width() / 3 * 2) + 2,
                        Math.round(getHeight() / 2f),
                        TimeRecorderColors.whiteLinePaint);
                canvas.drawLine(
                        Math.round(rect.width() / 2),
                        Math.round(getHeight() / 2f - (rect.width() / 3 / 2)),
                        Math.round(rect.width() / 2),
                        Math.round(getHeight() / 2f + (rect.width() / 3 / 2)) + 2,
                        TimeRecorderColors.whiteLinePaint);
                super.onDraw(canvas);
            }
        };
        addLine.setText(" ");
        addLine.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        // Height is the scaled 35 px but never under 20 px, so the control stays tappable on
        // low-density screens.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, Math.max(20, ScreenUtils.getScaled(35)));
        params.gravity = Gravity.RIGHT;

        addLine.setPadding(10, 0, 20, 0);

        params.setMargins(6, 0, 0, 17);
        buttonContainerList.addView(addLine, params);
        addLine.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                addRecordButton("", true, buttonList.getChildCount());
            }
        });

        // History button: custom drawing replaces the normal look after super.onDraw by painting
        // black over the whole view and then the rounded title tab.
        Button historyButton = new Button(timeRecorderActivity) {
            @Override
            protected void onDraw(@NotNull final Canvas canvas) {
                super.onDraw(canvas);

                float r = ScreenUtils.getScaledF(6);
                canvas.drawRect(0, 0, getWidth() + 1, getHeight() + 1, TimeRecorderColors.blackFillPaint);

                // The left edge at -10 pushes the left corners out of view, so only the right
                // corners appear rounded; the bottom is left 6 px short.
                RectF tempRectF = new RectF(-10, 1, getWidth() - 2, getHeight() - 6);

                canvas.drawRoundRect(tempRectF,
                        r,
                        r,
                        isPressed() ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
                canvas.drawRoundRect(tempRectF, r, r, TimeRecorderColors.selectedEntryOutlinePaint);

                // This paint is a shared static object, so setting its alignment here also changes
                // it for every other user of grayTextPaint.
                TextPaint paint = TimeRecorderColors.grayTextPaint;
                paint.setTextAlign(Paint.Align.RIGHT);

                // Pivot point for the rotation; y sits half a text size above the 6 px bottom
                // margin, so after rotating by -90 degrees the title reads bottom to top.
                float x = getWidth() - paint.getFontMetrics().descent - ((getWidth() - paint.getTextSize()) / 2);
                float y = getHeight() - 6 - paint.getTextSize() / 2;

                canvas.rotate(-90, x, y);

                //noinspection ConstantConditions
                String title;
                // The title gets a "= " prefix when flag 1 of the project is set. It is ellipsized
                // to y - 6 - textSize pixels because, once rotated, the text runs upward and the
                // vertical space is the room available.
                if (project.isFlagSet(1)) {
                    title = TextUtils.ellipsize(
                            "= " + project.getTitle(),
                            paint,
                            y - 6 - paint.getTextSize(),
                            TextUtils.TruncateAt.END).toString();
                } else {
                    title = TextUtils.ellipsize(
                            project.getTitle(),
                            paint,
                            y - 6 - paint.getTextSize(),
                            TextUtils.TruncateAt.END).toString();
                }
                canvas.drawText(title, getHeight() - paint.getTextSize() / 2, y, paint);
            }
        };
        historyButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                timeRecorderActivity.showHistoryTimeline(project);
            }
        });
        // Click opens the project's history timeline; long click opens a menu whose only item
        // edits the project.
        historyButton.setLongClickable(true);
        historyButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(final View view) {
                showManageProjectContextMenu();
                return true;
            }
        });

        //SUPPRESS CHECKSTYLE (MagicNumber)
        addView(historyButton, new LayoutParams((int) (40 * ScreenUtils.getSf()), LayoutParams.FILL_PARENT));
        // The container takes all remaining width (weight 1) next to the fixed-width history
        // button, which is 40 px times the screen scale factor.
        addView(buttonContainerList, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
        buttonList.setPadding(0, 0, 0, 0);

        // Any touch on the row hides the button bar of the overall record line; returning false
        // lets the touch still reach the child views.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().removeButtonBar();
                return false;
            }
        });

        // Styling runs after all slots exist, because setTask inside addRecordButton is called
        // before the new label is added to taskTextViews.
        updateTaskFields();
    }

    @NotNull
    public Project getProject() {
        return project;
    }

    /**
     * Returns the label text of each slot in slot order; an empty slot yields "" and duplicates
     * are kept as they are.
     */
    @NotNull
    public ArrayList<String> getTasks() {
        ArrayList<String> taskList = new ArrayList<String>();

        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < taskTextViews.size(); i++) {
            TextView textView = taskTextViews.get(i);

            taskList.add(textView.getText().toString());
        }
        return taskList;
    }

    /**
     * Rebuilds all slots from a list of task texts: it drops the old slot views and their
     * listeners, creates one empty slot per entry, then looks up and sets each task. Texts unknown
     * to DataMediator leave a blank slot, because setTask clears the label for a null task.
     * Finally it blanks duplicates and re-checks the toggles of tasks that are recording.
     */
    public void setTasks(final ArrayList<String> tasks) {
        buttonList.removeAllViews();
        taskTextViews.clear();
        // Listeners must be removed here, because the old slot views are gone and would otherwise
        // go on receiving events from entryTimelineControl.
        clearListeners();

        // create new task slots if there are not enough slots available
        int missingTaskTextViews = tasks.size() - taskTextViews.size();
        if (missingTaskTextViews > 0) {
            for (int i = 0; i < missingTaskTextViews; i++) {
                addRecordButton("", false, buttonList.getChildCount());
            }
        }

        int index = 0;
        for (String task : tasks) {
            // The slot at index receives the task at the same list position.
            Task t = DataMediator.INSTANCE.getTask(project.getProjectID(), task);

            setTask(taskTextViews.get(index), t);
            index++;
        }

        // Runs after all slots are set, so a task listed twice keeps only its first slot; for
        // example ["A", "B", "A"] ends as ["A", "B", ""].
        removeDuplicateTasks();

        updateTaskFields();

        // New toggles start unchecked and the recording listeners fire only on later changes, so
        // slots whose task is recording for this project are checked here. The project is compared
        // by reference, and getChildAt(i) works because buttonList and taskTextViews share
        // indices.
        LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();
        if (!recordingEntries.isEmpty()) {
            for (Entry recordingEntry : recordingEntries) {
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < taskTextViews.size(); i++) {
                    if (recordingEntry.getProject() == project &&
                            recordingEntry.getTask().equals(taskTextViews.get(i).getText().toString())) {
                        LinearLayout ll = (LinearLayout) buttonList.getChildAt(i);
                        //noinspection SuspiciousMethodCalls
                        //SUPPRESS CHECKSTYLE (MagicNumber)
                        ((ToggleButton) ll.getChildAt(0)).setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Re-styles every slot label through updateTaskTextField; this is also the handler for
     * "taskState" changes.
     */
    private void updateTaskFields() {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < taskTextViews.size(); i++) {
            updateTaskTextField(taskTextViews.get(i));
        }
    }

    /**
     * Looks the label text up in the project's tasks: a task in HIDDEN state is drawn gray and
     * italic. Any other state, an unknown text or an empty label is drawn white and normal.
     */
    private void updateTaskTextField(final TextView textView) {
        if (textView != null) {
            String taskText = textView.getText().toString();
            Task task = DataMediator.INSTANCE.getTask(project.getProjectID(), taskText);
            if (task != null && task.getState() == TaskState.HIDDEN) {
                textView.setTextColor(Color.GRAY);
                textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
            } else {
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
            }
        }
    }

    /**
     * Sets a label to a task's text: a null task clears it, while NORMAL and HIDDEN tasks set the
     * text. A task in any other state leaves the label unchanged. Styling is then refreshed, but
     * only for labels already in taskTextViews.
     */
    private void setTask(final TextView textView, final Task task) {
        if (task == null) {
            textView.setText("");
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
        } else if (task.getState() == TaskState.NORMAL) {
            textView.setText(task.getTask());
        } else if (task.getState() == TaskState.HIDDEN) {
            textView.setText(task.getTask());
        }

        updateTaskFields();
    }

    /**
     * Creates one slot row and inserts it at index in both buttonList and taskTextViews; index
     * must lie between 0 and the current slot count. The slot's three listeners are registered and
     * recorded, and with showTaskSelection true the task dialog opens right away for the new slot.
     */
    private void addRecordButton(final String task, final boolean showTaskSelection, final int index) {
        LinearLayout linearLayout = new LinearLayout(timeRecorderActivity);
        linearLayout.setOrientation(HORIZONTAL);

        // Round start/stop toggle that draws only its own shapes: draw is overridden to call
        // onDraw directly, so the toggle's standard background and on/off text are never painted.
        final ToggleButton recordButton = new ToggleButton(timeRecorderActivity) {
            public void draw(@NotNull final Canvas canvas) {
                onDraw(canvas);
            }

            @Override
            protected void onDraw(@NotNull final Canvas canvas) {
                Paint bgPaint;
                Paint outlinePaint;

                if (!isChecked()) {
                    bgPaint = TimeRecorderColors.recordingInactiveFillPaint;
                    outlinePaint = TimeRecorderColors.recordingInactiveOutlinePaint;
                } else {
                    bgPaint = TimeRecorderColors.recordingActiveFillPaint;
                    outlinePaint = TimeRecorderColors.recordingActiveOutlinePaint;
                }

                //SUPPRESS CHECKSTYLE (MagicNumber)
                int r = Math.min(getWidth() / 2, getHeight() / 2) - 7;
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, bgPaint);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, r, outlinePaint);

                Paint iconBgPaint = new Paint();
                iconBgPaint.setColor(Color.rgb(255, 255, 255));
                iconBgPaint.setStyle(Paint.Style.FILL);
                iconBgPaint.setAntiAlias(true);

                //SUPPRESS CHECKSTYLE (MagicNumber)
                float sf = ScreenUtils.getSf() * 3;
                // When unchecked it draws a play triangle with corners (-3, -4), (+4, 0) and (-3,
                // +4) in sf units around the centre; when checked it draws a stop square of side 6
                // sf centred on the view.
                if (!isChecked()) {
                    Path path = new Path();
                    float ex = (float) (getWidth() / 2.0);
                    float ey = (float) (getHeight() / 2.0);
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    path.moveTo(ex - 3 * sf, ey - 4 * sf);
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    path.lineTo(ex + 4 * sf, ey);
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    path.lineTo(ex - 3 * sf, ey + 4 * sf);
                    path.close();

                    canvas.drawPath(path, iconBgPaint);
                } else {
                    RectF rect = new RectF();
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    rect.set(0, 0, 6 * sf, 6 * sf);
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    rect.offsetTo(getWidth() / 2 - 3 * sf, getHeight() / 2 - 3 * sf);
                    canvas.drawRect(rect, iconBgPaint);
                }
            }
        };

        recordButton.setBackgroundColor(Color.RED);

        // One-element array so the touch listener can change the pressed flag that the label's
        // onDraw reads.
        final boolean[] pressed = {false};

        // The label draws a rounded box over the middle third of its height plus 5 px each side:
        // it is filled when the slot's toggle is checked and overlaid while pressed. The outline
        // colour follows the toggle state, and the text is drawn last, on top.
        final TextView taskLabel = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(@NotNull final Canvas canvas) {
                float r = ScreenUtils.getScaledF(6);

                RectF rect = new RectF();
                //SUPPRESS CHECKSTYLE (MagicNumber)
                rect.set(1, getHeight() / 3 - 5, getWidth() - 2, getHeight() / 3 * 2 + 5);

                if (recordButton.isChecked()) {
                    canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRecordingRectFillPaint);
                }

                if (pressed[0]) {
                    canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRectFillPaint);
                }

                if (recordButton.isChecked()) {
                    canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRecordingRectOutlinePaint);
                } else {
                    canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRectOutlinePaint);
                }

                super.onDraw(canvas);
            }
        };

        setTask(
                taskLabel,
                DataMediator.INSTANCE.getTask(project.getProjectID(), task));

        taskLabel.setLines(1);
        taskLabel.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        taskLabel.setGravity(Gravity.CENTER_VERTICAL);

        //SUPPRESS CHECKSTYLE (MagicNumber)
        taskLabel.setPadding(5, 5, 5, 5);

        // Marks the label pressed for down and move events and unpressed for anything else, then
        // repaints; it returns false so click and long click still fire.
        taskLabel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, @NotNull final MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
                    pressed[0] = false;
                    taskLabel.postInvalidate();
                } else {
                    pressed[0] = true;
                    taskLabel.postInvalidate();
                }
                return false;
            }
        });

        // Clicking the label opens the task selection for this slot, with recording not started
        // afterwards.
        taskLabel.setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                if (recordButton.isSelected()) {
                    stopRecording(false, false);
                }
                showSelectTaskDialog(taskLabel, recordButton, false);
            }
        });

        taskLabel.setLongClickable(true);
        // Long click opens the task menu only for a non-empty label; returning false for an empty
        // one leaves the event unconsumed. The slot index is looked up at click time, so it stays
        // correct after other slots were inserted or removed.
        taskLabel.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(final View view) {
                if (!"".equals(taskLabel.getText().toString())) {
                    int index = buttonList.indexOfChild(linearLayout);
                    showTaskContextMenu(timeRecorderActivity,
                            RecordLine.this,
                            null,
                            null,
                            project,
                            taskLabel.getText().toString(),
                            index);
                    return true;
                }

                return false;
            }
        });

        // Long click on the toggle offers stop-and-edit or start-and-edit, depending on whether it
        // is checked, plus adding a predefined entry; it is ignored for an empty label.
        recordButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(final View view) {
                String selectedTask = taskLabel.getText().toString();
                if (!"".equals(selectedTask)) {
                    if (recordButton.isChecked()) {
                        showStopLongClickContextMenu(selectedTask);
                    } else {
                        showStartLongClickContextMenu(selectedTask);
                    }
                    return true;
                }
                return false;
            }
        });

        recordButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // The toggle has already flipped its checked state when onClick runs, so checked
                // means the user just switched it on. Switching on with a task starts recording
                // for it; switching on with an empty label opens the task dialog, which unchecks
                // it again on cancel. Switching off stops and selects the entry.
                if (recordButton.isChecked()) {
                    if ("".equals(taskLabel.getText())) {
                        showSelectTaskDialog(taskLabel, recordButton, true);
                    } else {
                        startRecording(taskLabel.getText().toString(), false);
                    }
                } else {
                    stopRecording(false, true);
                }
                // Repaints the whole record-line group, because starting here may have stopped
                // recording shown in another row.
                timeRecorderActivity.getRecordLineGroup().invalidate();
            }
        });

        // Toggle has a fixed scaled size with weight 0; the label takes the remaining width with
        // weight 1.
        linearLayout.addView(
                recordButton,
                new LayoutParams(ScreenUtils.getScaled(90), ScreenUtils.getScaled(70), 0));
        linearLayout.addView(taskLabel, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

        TextView removeLineButton = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(@NotNull final Canvas canvas) {
                // The remove control draws its minus box only while the slot is not recording, and
                // its click handler below also does nothing in that state.
                if (!recordButton.isChecked()) {
                    RectF rect = new RectF();
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    rect.set(1, getHeight() / 3 - 5, 20, getHeight() / 3 * 2 + 5);
                    float r = ScreenUtils.getScaledF(6);
                    canvas.drawRoundRect(rect, r, r, TimeRecorderColors.taskRectOutlinePaint);

                    canvas.drawLine(Math.round(rect.width() / 3),
                            Math.round(getHeight() / 2),
                            Math.round(rect.width() / 3 * 2) + 2,
                            Math.round(getHeight() / 2),
                            TimeRecorderColors.whiteLinePaint);
                    super.onDraw(canvas);
                }
            }
        };
        removeLineButton.setText(" ");
        removeLineButton.setGravity(Gravity.CENTER);
        removeLineButton.setPadding(10, 0, 20, 0);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);
        layoutParams.setMargins(6, 0, 0, 0);
        linearLayout.addView(removeLineButton, layoutParams);

        // Inserting at index rather than appending is what lets the insert-above and insert-below
        // menu items place a new slot between existing ones.
        buttonList.addView(linearLayout, index, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));

        // On every "recordingEntries" change the toggle is set checked exactly when some recording
        // entry has this project (same reference) and a task equal to the label text. Setting the
        // checked state this way does not run the toggle's click listener.
        final PropertyChangeListener recordingEntryPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();

                boolean recording = false;

                if (!recordingEntries.isEmpty()) {
                    for (Entry recordingEntry : recordingEntries) {
                        if (recordingEntry.getProject() == project &&
                                recordingEntry.getTask().equals(taskLabel.getText().toString())) {
                            recording = true;
                            break;
                        }
                    }
                }

                recordButton.setChecked(recording);
            }
        };
        entryTimelineControl.addPropertyChangeListener(
                "recordingEntries",
                recordingEntryPropertyChangeListener);
        recordingEntryPropertyChangeListeners.add(recordingEntryPropertyChangeListener);


        // Resets the repaint countdown on every "content" change so that the next update call
        // repaints.
        final PropertyChangeListener contentPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                paintWaitCount = 0;
            }
        };
        entryTimelineControl.addPropertyChangeListener(
                "content",
                contentPropertyChangeListener);
        contentPropertyChangeListeners.add(contentPropertyChangeListener);

        // Re-styles all labels of the row, not only this slot, whenever a task's state changes.
        final PropertyChangeListener taskStatePropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                updateTaskFields();
            }
        };
        entryTimelineControl.addPropertyChangeListener(
                "taskState",
                taskStatePropertyChangeListener);
        taskStatePropertyChangeListeners.add(taskStatePropertyChangeListener);

        // Added at the same index as the row in buttonList to keep the two in step.
        taskTextViews.add(
                index,
                taskLabel);

        // After confirmation this slot's three listeners are unregistered and dropped from the
        // row's lists, then the row and its label are removed, which shifts the indices of later
        // slots down by one in both lists.
        removeLineButton.setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                if (!recordButton.isChecked()) {
                    new AlertDialog.Builder(timeRecorderActivity)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.remove_taskslot_title)
                            .setMessage(R.string.remove_taskslot_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                    entryTimelineControl.removePropertyChangeListener(
                                            "recordingEntries",
                                            recordingEntryPropertyChangeListener);
                                    entryTimelineControl.removePropertyChangeListener(
                                            "content",
                                            contentPropertyChangeListener);
                                    entryTimelineControl.removePropertyChangeListener(
                                            "taskState",
                                            taskStatePropertyChangeListener);
                                    recordingEntryPropertyChangeListeners.remove(recordingEntryPropertyChangeListener);
                                    contentPropertyChangeListeners.remove(contentPropertyChangeListener);
                                    taskStatePropertyChangeListeners.remove(taskStatePropertyChangeListener);
                                    buttonList.removeView(linearLayout);
                                    taskTextViews.remove(taskLabel);
                                }
                            }).setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        });

        // Runs after the slot is fully wired, because the dialog's handlers use the label, the
        // toggle and taskTextViews.
        if (showTaskSelection) {
            showSelectTaskDialog(taskLabel, recordButton, false);
        }
    }

    /**
     * Ignores a blank or whitespace-only task. Otherwise it first stops the entry that
     * EntryTimelineControl reports must end before a new one starts for this project, if there is
     * one, and then starts recording the task. startEditing is passed on to startRecording.
     */
    public void startRecording(@NotNull String selectedTask, final boolean startEditing) {
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("RecordLine", "startRecording selectedTask = " + selectedTask);
        if (!"".equals(selectedTask.trim())) {
            Entry entryToStopBeforeStartingNew = entryTimelineControl.getEntryToStopBeforeStartingNew(project);
            if (entryToStopBeforeStartingNew != null) {
                entryTimelineControl.stopRecording(
                        entryToStopBeforeStartingNew,
                        true,
                        false,
                        false);
            }

            entryTimelineControl.startRecording(project, selectedTask, startEditing);
        }
    }

    /**
     * Stops only the entry that getEntryToStopBeforeStartingNew returns for this project and does
     * nothing when it returns null; the two flags are passed straight through.
     */
    private void stopRecording(final boolean startEditing, final boolean selectEntry) {
        Entry entryToStopBeforeStartingNew = entryTimelineControl.getEntryToStopBeforeStartingNew(project);
        if (entryToStopBeforeStartingNew != null) {
            entryTimelineControl.stopRecording(
                    entryToStopBeforeStartingNew,
                    true,
                    startEditing,
                    selectEntry);
        }
    }

    /**
     * Shows the project's tasks for one slot, without the task it already holds, sorted by Task's
     * own order. An empty "no task" entry is added only when the slot is idle and recording will
     * not start afterwards. With no choices left, it opens the new-task dialog instead.
     */
    private void showSelectTaskDialog(@NotNull final TextView taskLabel, @NotNull final ToggleButton recordButton, final boolean startRecordingAfterSelecting) {
        TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(project.getProjectID());
        final ArrayList<Task> taskArray = new ArrayList<Task>();
        if (tasks != null) {
            Task noTask;
            // The empty pseudo-task has id -1; choosing it clears the slot through setTask.
            if (!startRecordingAfterSelecting && !recordButton.isChecked()) {
                noTask = new Task(this.project, "", -1, SynchronizeAction.UNMODIFIED, TaskState.NORMAL);
                taskArray.add(noTask);

                for (Task task : tasks) {
                    taskArray.add(task);
                }
            } else {
                for (Task task : tasks) {
                    taskArray.add(task);
                }
            }

            // The slot's current task is left out of the list so that picking it again is not
            // offered.
            if (!taskLabel.getText().toString().equals("")) {
                for (Iterator<Task> iterator = taskArray.iterator(); iterator.hasNext(); ) {
                    Task task = iterator.next();

                    if (task.getTask().equals(taskLabel.getText().toString())) {
                        iterator.remove();
                    }
                }
            }

            Collections.sort(taskArray);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity)
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel and back both undo the toggle if it was switched on only to
                            // pick a task, then repaint the label.
                            public void onClick(@NotNull final DialogInterface dialog, int which) {
                                if (startRecordingAfterSelecting) {
                                    recordButton.setChecked(false);
                                }
                                dialog.dismiss();
                                taskLabel.postInvalidate();
                            }
                        })
                .setNeutralButton(R.string.new_task, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showNewTaskDialog(taskLabel, startRecordingAfterSelecting);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(@NotNull final DialogInterface dialog) {
                        if (startRecordingAfterSelecting) {
                            recordButton.setChecked(false);
                        }
                        dialog.dismiss();
                        taskLabel.postInvalidate();
                    }
                });

        builder.setTitle(R.string.select_task);

        // With an empty list the dialog would show nothing, so a message view is set; show() is
        // still skipped below in that case.
        if (taskArray.isEmpty()) {
            TextView view = new TextView(this.timeRecorderActivity);
            view.setText(this.timeRecorderActivity.getResources().getString(R.string.noTasksFound));
            builder.setView(view);
        }

        final ArrayAdapter<Task> adapter =  new ArrayAdapter<Task>(
                getContext(),
                android.R.layout.simple_list_item_1,
                taskArray) {
            @NotNull
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                Task task = taskArray.get(position);
                textView.setText(task.getTask());
                if (task.getState() == TaskState.NORMAL) {
                    textView.setTextColor(Color.BLACK);
                    textView.setTypeface(Typeface.create(textView.getTypeface(), Typeface.NORMAL));
                } else if (task.getState() == TaskState.HIDDEN) {
                    textView.setTextColor(Color.GRAY);
                    textView.setTypeface(textView.getTypeface(), Typeface.ITALIC);
                }
                return textView;
            }
        };
        // On a pick, the task is first cleared from every slot holding it, so one task occupies
        // one slot, and is then set on this label. If recording was requested, it starts, or the
        // toggle is unchecked for the empty pseudo-task. If the slot was already recording, every
        // recording entry of this project is moved to the chosen task.
        builder.setAdapter(
                adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int position) {
                        Task task = taskArray.get(position);
                        removeTaskFromSlot(task.getTask());
                        setTask(taskLabel, task);

                        if (startRecordingAfterSelecting) {
                            if (!"".equals(task.getTask().trim())) {
                                startRecording(task.getTask(), false);
                            } else {
                                recordButton.setChecked(false);
                            }
                        } else {
                            // Here project is compared with equals, and choosing the empty
                            // pseudo-task leaves the recording entries untouched.
                            if (recordButton.isChecked()) {
                                LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();

                                for (Entry recordingEntry : recordingEntries) {
                                    if (recordingEntry.getProject().equals(project)
                                            && !"".equals(task.getTask().trim())) {
                                        recordingEntry.setTaskID(task.getTaskID());
                                        recordingEntry.setTask(task.getTask());
                                        entryTimelineControl.updateRecordingNotification();
                                    }
                                }
                            }
                        }

                        // Fires "recordingEntries" with a null old value so every slot's listener
                        // runs and re-syncs its toggle with the updated labels.
                        if (!entryTimelineControl.getRecordingEntries().isEmpty()) {
                            entryTimelineControl.firePropertyChange(
                                    "recordingEntries",
                                    null,
                                    entryTimelineControl.getRecordingEntries());
                        }
                    }
                });

        // Created before show so the list view exists and can take a long-click handler; long
        // click opens the task menu with this dialog and adapter and no record line.
        final AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            public boolean onItemLongClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {

                Task task = taskArray.get(position);
                // Long click is ignored for an empty task at position 0 and still returns true, so
                // the item click does not follow.
                if (!(position == 0 && "".equals(task.getTask()))) {
                    showTaskContextMenu(
                            timeRecorderActivity,
                            null,
                            alertDialog,
                            adapter,
                            project,
                            task.getTask(),
                            -1);
                }

                return true;
            }
        });

        // Example: a project with no tasks and an idle, empty slot gives taskArray = [""], so the
        // new-task dialog opens directly; if the slot held a task, the same one-item list is
        // shown.
        if (!taskArray.isEmpty() &&
                (!"".equals(taskLabel.getText().toString()) ||
                        taskArray.size() != 1 ||
                        !"".equals(taskArray.get(0).getTask()))) {
            alertDialog.show();
        } else {
            showNewTaskDialog(taskLabel, startRecordingAfterSelecting);
        }
    }

    private void showStopLongClickContextMenu(final String task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

        Resources resources = getResources();
        final String[] items = {
                resources.getString(R.string.stop_and_edit),
                resources.getString(R.string.add_predefined_entry)
        };

        // One-element holder so the item listener, built before the dialog, can dismiss the dialog
        // assigned afterwards.
        final AlertDialog[] alertDialogs = new AlertDialog[1];

        builder.setTitle(R.string.option_menu_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                // Item 0 stops recording and opens editing with the entry selected; item 1 opens
                // the predefined-entry dialog, which inserts an entry at the current time for this
                // project and task.
                if (which == 0) {
                    stopRecording(true, true);
                } else if (which == 1) {
                    new PredefinedEntryDialog(timeRecorderActivity,
                            getResources().getString(R.string.add_fix_entry_title),
                            PredefinedEntryType.ENTRY,
                            new PredefinedEntryDialog.PredefinedEntryCallback() {
                                public void commit(final PredefinedEntry predefinedEntry) {
                                    timeRecorderActivity.insertPredefinedEntry(
                                            System.currentTimeMillis(),
                                            project,
                                            task,
                                            predefinedEntry);
                                }
                            }).show();
                }

                alertDialogs[0].dismiss();
            }
        });
        alertDialogs[0] = builder.create();
        alertDialogs[0].show();
    }

    /**
     * Menu from a long click on the history button; its single item opens the project edit dialog.
     */
    private void showManageProjectContextMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

        Resources resources = getResources();

        final String[] items = {
                resources.getString(R.string.edit_project_title)
        };

        final AlertDialog[] alertDialogs = new AlertDialog[1];

        builder.setTitle(R.string.option_menu_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) {
                    timeRecorderActivity.showEditProjectDialog(project);
                }

                alertDialogs[0].dismiss();
            }
        });
        alertDialogs[0] = builder.create();
        alertDialogs[0].show();
    }

    /**
     * Item 0 starts recording with editing turned on; item 1 adds a predefined entry at the
     * current time for this project and task.
     */
    private void showStartLongClickContextMenu(final String task) {
        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

        Resources resources = getResources();

        final String[] items = {
                resources.getString(R.string.start_and_edit),
                resources.getString(R.string.add_predefined_entry)
        };

        final AlertDialog[] alertDialogs = new AlertDialog[1];

        builder.setTitle(R.string.option_menu_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) {
                    startRecording(task, true);
                } else if (which == 1) {
                    new PredefinedEntryDialog(timeRecorderActivity,
                            getResources().getString(R.string.add_fix_entry_title),
                            PredefinedEntryType.ENTRY,
                            new PredefinedEntryDialog.PredefinedEntryCallback() {
                                public void commit(final PredefinedEntry predefinedEntry) {
                                    timeRecorderActivity.insertPredefinedEntry(
                                            System.currentTimeMillis(),
                                            project,
                                            task,
                                            predefinedEntry);
                                }
                            }).show();
                }

                alertDialogs[0].dismiss();
            }
        });

        alertDialogs[0] = builder.create();
        alertDialogs[0].show();
    }

    /**
     * Shared task menu for a slot label (recordLine set, index of the slot) and for the selection
     * dialog's list (parentDialog and adapter set, index -1). Items 0 to 2 are rename, hide or
     * show, and delete. Only with a record line are items 3 and 4, insert above and below,
     * appended.
     */
    public static void showTaskContextMenu(@NotNull final Context context,
                                           @Nullable final RecordLine recordLine,
                                           @Nullable final AlertDialog parentDialog,
                                           @Nullable final ArrayAdapter<Task> adapter,
                                           @NotNull final Project project,
                                           @NotNull final String task,
                                           final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The task object comes from the activity's createTask for this project and text; its
        // state decides whether item 1 reads hide or show.
        final Task t = DataMediator.INSTANCE.getTimeRecorderActivity().createTask(project, task);

        String[] items;
        if (t.getState() == TaskState.NORMAL) {
            items = new String[]{
                    context.getResources().getString(R.string.rename),
                    context.getResources().getString(R.string.hide_task),
                    context.getResources().getString(R.string.delete)
            };
        } else {
            items = new String[]{
                    context.getResources().getString(R.string.rename),
                    context.getResources().getString(R.string.show_task),
                    context.getResources().getString(R.string.delete)
            };
        }

        String[] allItems;

        if (recordLine != null) {
            allItems = new String[items.length + 2];
            System.arraycopy(items, 0, allItems, 0, items.length);
            allItems[items.length] = context.getResources().getString(R.string.insert_task_above);
            allItems[items.length + 1] = context.getResources().getString(R.string.insert_task_below);
        } else {
            allItems = items;
        }

        final AlertDialog[] alertDialogs = new AlertDialog[1];

        builder.setTitle(R.string.option_menu_title);
        builder.setItems(allItems, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (which == 0) { // Rename
                    final AlertDialog.Builder alert = new AlertDialog.Builder(context);

                    alert.setTitle(R.string.rename_task_title);

                    final EditText input = new EditText(context);
                    input.setText(task);
                    alert.setView(input);

                    alert.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            String newTaskText = input.getText().toString().trim();

                            // Input is trimmed, and an empty or unchanged name is ignored.
                            if (!"".equals(newTaskText) && !newTaskText.equals(task)) {
                                DataMediator.INSTANCE.getTimeRecorderActivity().renameTask(t, newTaskText);
                            }
                        }
                    });

                    alert.show();

                    if (parentDialog != null) {
                        parentDialog.dismiss();
                    }
                } else if (which == 1) { // hide / show
                    DataMediator.INSTANCE.getTimeRecorderActivity().updateTaskState(
                            t,
                            t.getState() == TaskState.NORMAL ? TaskState.HIDDEN : TaskState.NORMAL);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (which == 2) { // delete
                    // When the project has a timeline with entries of this task, deletion asks for
                    // confirmation first, with the entry count put in place of {0} in the message.
                    // Otherwise the task is deleted at once.
                    EntryTimeline timeline = DataMediator.INSTANCE.getTimeRecorderActivity().getEntryTimelineControl().getTimeline(project);
                    if (timeline != null) {
                        int entriesOfTaskCount = timeline.getEntriesOfTaskCount(t);

                        if (entriesOfTaskCount > 0) {
                            new AlertDialog.Builder(context)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.delete_entries_of_task_title)
                                    .setMessage(context.getResources().getString(R.string.delete_entries_of_task).replace("{0}", String.valueOf(entriesOfTaskCount)))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            DataMediator.INSTANCE.getTimeRecorderActivity().deleteTask(t);
                                        }
                                    }).setNegativeButton(R.string.cancel, null)
                                    .show();
                        } else {
                            DataMediator.INSTANCE.getTimeRecorderActivity().deleteTask(t);
                        }
                    } else {
                        DataMediator.INSTANCE.getTimeRecorderActivity().deleteTask(t);
                    }

                    if (parentDialog != null) {
                        parentDialog.dismiss();
                    }
                } else if (which == 3) {
                    // Inserting at index puts the new empty slot above the long-clicked one, and
                    // the selection dialog opens for it.
                    if (recordLine != null) {
                        recordLine.addRecordButton("", true, index);
                    }
                } else if (which == 4) {
                    // index + 1 places the new empty slot directly below the long-clicked one.
                    if (recordLine != null) {
                        recordLine.addRecordButton("", true, index + 1);
                    }
                }

                alertDialogs[0].dismiss();
            }
        });
        alertDialogs[0] = builder.create();
        alertDialogs[0].show();
    }

    /**
     * Passes project id, current label text and the start flag through DataMediator and then asks
     * the activity to show its dialog with id 1000; the data is stored before showDialog is
     * called.
     */
    private void showNewTaskDialog(@NotNull final TextView taskLabel, final boolean startRecordingAfterSelecting) {
        Bundle args = new Bundle();
        args.putLong("projectID", project.getProjectID());
        args.putString("currentTask", taskLabel.getText().toString());
        args.putBoolean("startRecordingAfterSelecting", startRecordingAfterSelecting);

        DataMediator.INSTANCE.setNewTaskDialogData(args);
        timeRecorderActivity.showDialog(1000);
    }

    /**
     * Rebuilds the row from its own task texts, which unchecks any toggle that has no matching
     * recording entry, such as one switched on with an empty label.
     */
    public void stopRecordingEmptyPseudoTask() {
        setTasks(getTasks());
    }

    /**
     * Collects task texts of all projects. Texts are removed as duplicates only when exactly
     * equal, so "Mail" and "mail" both stay, and the result is sorted ignoring case.
     */
    @NotNull
    public static String[] getAllTasks() {
        HashMap<Long, TreeSet<Task>> allTasks = DataMediator.INSTANCE.getProjectTasks();
        LinkedHashSet<String> taskTexts = new LinkedHashSet<String>();

        for (TreeSet<Task> tasks : allTasks.values()) {
            for (Task task : tasks) {
                taskTexts.add(task.getTask());
            }
        }

        String[] t = taskTexts.toArray(new String[taskTexts.size()]);
        Arrays.sort(t, String.CASE_INSENSITIVE_ORDER);

        return t;
    }

    /**
     * For each recording entry of this project, first handles an entry that has crossed the split
     * point, then updates the animation scale and decides whether to repaint.
     */
    public void update() {
        LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();
        if (!recordingEntries.isEmpty()) {
            for (Entry recordingEntry : recordingEntries) {
                if (recordingEntry.getProject() == project) {

                    long endTime = System.currentTimeMillis();

                    // Split point derived from the entry start with DateUtil.getDateFast and hour
                    // 24; a split is needed only if the entry began before it and the current time
                    // is past it.
                    long splitTime = DateUtil.getDateFast(recordingEntry.getEntryStart(), 24, 0, 0);
                    if (recordingEntry.getEntryStart() < splitTime && endTime > splitTime) {
                        ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();

                        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                            EntryTimeline timeline = timelines.get(i);
                            if (timeline.getProject().equals(recordingEntry.getProject())) {
                                if (LOG.isLoggable(Level.INFO)) {
                                    LOG.log(Level.INFO, "Splitting is necessary for entry "
                                            + recordingEntry + ' ' + recordingEntry.getEntryStart()
                                            + '-' + recordingEntry.getEntryEnd() + "/2"
                                            + Thread.currentThread().getId());
                                }

                                // The first part is a copy of the entry ending at the split point
                                // with seconds truncated. It is stored only if the timeline has no
                                // equal entry and createEntry reports success; it is then added to
                                // and selected in both the project timeline and the overall
                                // timeline.
                                Entry firstPart = recordingEntry.clone();
                                firstPart.setEntryStartEnd(
                                        recordingEntry.getEntryStart(),
                                        splitTime
                                );
                                firstPart.truncateSeconds();
                                if (!timeline.containsEqualEntry(firstPart)) {
                                    boolean reallyCreated = timeRecorderActivity.createEntry(firstPart);
                                    if (reallyCreated) {

                                        timeline.addEntry(
                                                firstPart,
                                                true
                                        );
                                        timeline.setSelectedEntry(firstPart);

                                        entryTimelineControl.getOverallTimeline().addEntry(
                                                firstPart,
                                                true
                                        );
                                        entryTimelineControl.getOverallTimeline().setSelectedEntry(firstPart);

                                        Toast toast = Toast.makeText(
                                                timeRecorderActivity,
                                                R.string.split_entry_recorded,
                                                Toast.LENGTH_SHORT);
                                        toast.show();

                                    }
                                }

                                // continue recording on new day:

                                recordingEntry.setEntryStartEnd(
                                        DateUtil.getDateFast(
                                                System.currentTimeMillis(),
                                                0,
                                                0,
                                                0
                                        ),
                                        System.currentTimeMillis());
                            }
                        }
                    }

                    //perform animation:
                    //SUPPRESS CHECKSTYLE (MagicNumber)
                    scale = Math.min(1.5f, Math.max(0.1f, recordingEntry.getDurationMillis() / 200.0f));
                    // Example: a duration of 100 ms gives scale 0.5 and a repaint on every call;
                    // from 300 ms on, scale stays at 1.5. From then on the counter counts down and
                    // repaints only when it goes below zero, which happens on the first call after
                    // a reset to 0 and then on every 51st call.
                    if (scale < 1.5f) {
                        postInvalidate();
                    } else {
                        paintWaitCount--;
                        if (paintWaitCount < 0) {
                            postInvalidate();
                            //SUPPRESS CHECKSTYLE (MagicNumber)
                            paintWaitCount = 50;
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters every slot listener; the row's views are left as they are.
     */
    public void dispose() {
        clearListeners();
    }

    /**
     * Removes each recorded listener from entryTimelineControl under its property name, then
     * empties the three lists so a later call finds nothing to remove.
     */
    private void clearListeners() {
        for (PropertyChangeListener contentPropertyChangeListener : contentPropertyChangeListeners) {
            entryTimelineControl.removePropertyChangeListener(
                    "content",
                    contentPropertyChangeListener);
        }
        for (PropertyChangeListener recordingEntryPropertyChangeListener : recordingEntryPropertyChangeListeners) {
            entryTimelineControl.removePropertyChangeListener(
                    "recordingEntries",
                    recordingEntryPropertyChangeListener);
        }
        for (PropertyChangeListener taskStatePropertyChangeListener : taskStatePropertyChangeListeners) {
            entryTimelineControl.removePropertyChangeListener(
                    "taskState",
                    taskStatePropertyChangeListener);
        }
        contentPropertyChangeListeners.clear();
        recordingEntryPropertyChangeListeners.clear();
        taskStatePropertyChangeListeners.clear();
    }

    /**
     * Blanks every slot whose text exactly equals task, including an empty task, which just blanks
     * already-empty slots, and then re-styles the labels.
     */
    public void removeTaskFromSlot(String task) {
        for (TextView taskTextView : taskTextViews) {
            if (taskTextView.getText().toString().equals(task)) {
                taskTextView.setText("");
            }
        }
        updateTaskFields();
    }

    /**
     * Walks the slots in order and keeps the first slot for each text, blanking later ones; empty
     * slots are unaffected, since blanking them changes nothing.
     */
    public void removeDuplicateTasks() {
        HashSet<String> existingTasks = new HashSet<String>();

        for (TextView taskTextView : taskTextViews) {
            if (existingTasks.contains(taskTextView.getText().toString())) {
                taskTextView.setText("");
            } else {
                existingTasks.add(taskTextView.getText().toString());
            }
        }

        updateTaskFields();
    }
}
