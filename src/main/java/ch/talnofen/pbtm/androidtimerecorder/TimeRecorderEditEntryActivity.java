/*
 * Lets the user edit one time entry (project, day, start and end time, task and detail) and
 * returns it to the calling activity. onCreate reads the entry from the intent extras, normalises
 * the end onto the start's day and wires every button to a picker or selection dialog. The pickers
 * and dialogs write into the shared startMillis, endMillis and projectID fields and then call
 * updateTextFields to redraw the buttons. The OK handler checks the times and the task and hands
 * the values back as extras with RESULT_OK. While a recording is running most inputs are disabled,
 * leaving only the start time and the detail editable.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.model.TaskState;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderEditEntryActivity extends Activity implements OnSharedPreferenceChangeListener {

    /**
     * Upper bound on distinct detail texts gathered for the detail dialog; the search stops at the
     * first container after which at least this many are found, so more can be shown.
     */
    private static final int DETAILS_TO_SHOW = 10;
    @NotNull
    private static final String TAG = "TimeRecorderEditEntryActivity";
    @NotNull
    private Button editProjectButton;

    @NotNull
    private EditTextTask editTextTask;

    /**
     * Entry end in epoch milliseconds, kept on the start's day; a value below startMillis marks an
     * entry running past midnight.
     */
    private long endMillis;

    /**
     * Project the entry belongs to; the intent must supply it, and -1 makes onCreate throw.
     */
    private long projectID;

    @NotNull
    private String projectTitle;

    /**
     * Passed in through the "show_toast" extra and handed back unchanged in the result.
     */
    private boolean showToast;

    /**
     * Entry start in epoch milliseconds; its calendar day is the day every time picker and preset
     * writes into.
     */
    private long startMillis;

    @NotNull
    private String task;

    @NotNull
    private String taskdetail;

    /**
     * Builds the screen from the intent extras; missing start or end extras default to the current
     * time, and the field order matters because the end normalisation uses startMillis.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The same preference is applied again by onSharedPreferenceChanged while the activity is
        // in the foreground.
        boolean preventLandscapeMode = sharedPref.getBoolean("preventLandscapeMode", false);

        setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        projectTitle = getIntent().getStringExtra("title");
        projectID = getIntent().getLongExtra("_id", -1);
        if (projectID == -1) {
            throw new RuntimeException("Can not edit an entry without project");
        }

        startMillis = getIntent().getLongExtra("entry_start", System.currentTimeMillis());
        endMillis = getIntent().getLongExtra("entry_end", System.currentTimeMillis());

        // Moves the end back in whole days until it lies on the start's day, treating
        // getDateFast(...,0,0,0) as that day's midnight. Subtracting 1 lets an end of exactly the
        // next midnight stay put. Example: start 22:00 on day 1, end 03:00 on day 3: one step
        // gives 03:00 on day 2, a second gives 03:00 on day 1, which is before the start and so is
        // handled as an overnight entry on OK.
        long startDayMillis = DateUtil.getDateFast(startMillis, 0, 0, 0);
        while (startDayMillis < DateUtil.getDateFast(endMillis - 1, 0, 0, 0)) {
            endMillis -= DateUtils.DAY_IN_MILLIS;
        }

        task = getIntent().getStringExtra("task");
        taskdetail = getIntent().getStringExtra("task_detail");
        showToast = getIntent().getBooleanExtra("show_toast", false);
        // While recording, the project, date, end time, presets and task are locked below; only
        // the start time and detail stay editable.
        final boolean recording = getIntent().getBooleanExtra("recording", false);

        setContentView(R.layout.edit_entry);

        editProjectButton = (Button) findViewById(R.id.projectpicker);
        editProjectButton.setEnabled(!recording);
        editProjectButton.setText(projectTitle);
        editProjectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectProjectDialog();
            }
        });

        Button editDateButton = (Button) findViewById(R.id.datepicker);
        // pickDate and pickTime only install click listeners; the button texts are set by the
        // updateTextFields call at the end of onCreate.
        pickDate(editDateButton);
        editDateButton.setEnabled(!recording);

        Button editStartTimeButton = (Button) findViewById(R.id.starttimepicker);
        pickTime(editStartTimeButton, true);
        editStartTimeButton.setEnabled(true);

        Button editEndTimeButton = (Button) findViewById(R.id.endtimepicker);
        pickTime(editEndTimeButton, false);
        editEndTimeButton.setEnabled(!recording);

        Button presetPickerButton = (Button) findViewById(R.id.presetpicker);
        presetPickerButton.setEnabled(!recording);
        presetPickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PredefinedEntryDialog pd = new PredefinedEntryDialog(
                        TimeRecorderEditEntryActivity.this,
                        getResources().getString(R.string.select_preset_title),
                        PredefinedEntryType.ENTRY,
                        new PredefinedEntryDialog.PredefinedEntryCallback() {
                            @Override
                            public void commit(PredefinedEntry predefinedEntry) {
                                // The preset's start and end are added to midnight of the start's
                                // day, so they act as offsets within that day and the entry's date
                                // is kept.
                                final long refMidnight = DateUtil.getDateFast(startMillis, 0, 0, 0);
                                startMillis = refMidnight + predefinedEntry.getPredefinedEntryStart();
                                endMillis = refMidnight + predefinedEntry.getPredefinedEntryEnd();

                                updateTextFields();
                            }
                        }
                );
                pd.show();
            }
        });

        editTextTask = (EditTextTask) findViewById(R.id.taskfield);

        // With a threshold of 999 typed characters, typing does not pop up suggestions; the
        // adapter below supplies the project's task names.
        editTextTask.setThreshold(999);
        editTextTask.setText(task);
        editTextTask.setEnabled(!recording);

        Button selectTaskButton = (Button) findViewById(R.id.selecttaskbutton);
        selectTaskButton.setEnabled(!recording);
        selectTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectTaskDialog(projectID);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        // The project may have no task set yet (null), in which case the adapter stays empty.
        TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(projectID);
        if (tasks != null) {
            for (final Task task : tasks) {
                adapter.add(task.getTask());
            }
        }
        editTextTask.setAdapter(adapter);

        final EditText editTextTaskDetail = (EditText) findViewById(R.id.taskdetailfield);
        editTextTaskDetail.setText(taskdetail);
        editTextTaskDetail.setEnabled(true);

        Button selectDetailsButton = (Button) findViewById(R.id.selectdetailsbutton);
        // Detail selection is always available, even while recording, matching the enabled detail
        // field.
        selectDetailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectDetailsDialog(projectID, editTextTaskDetail);
            }
        });

        Button okButton = (Button) findViewById(R.id.okbutton);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {

                // An end before the start means the entry runs past midnight. While recording this
                // is rejected. Otherwise the user may confirm, and the entry is returned with end
                // < start for the caller to split. An empty task is first rejected by the task
                // check below.
                if (endMillis < startMillis && (recording || !"".equals(editTextTask.getText().toString().trim()))) {
                    if (recording) {
                        new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.validation_error_title)
                                .setMessage(R.string.startmillis_must_be_before_endmillis)
                                .setNeutralButton(R.string.ok, null)
                                .show();
                    } else {
                        new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.create_split_entry_title)
                                .setMessage(R.string.end_millis_on_next_day_create_split_entry)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent data = new Intent();
                                        data.putExtra("project_id", projectID);
                                        data.putExtra("entry_start", startMillis);
                                        data.putExtra("entry_end", endMillis);
                                        data.putExtra("task", editTextTask.getText().toString().trim());
                                        data.putExtra("task_detail", editTextTaskDetail.getText().toString().trim());
                                        data.putExtra("show_toast", showToast);

                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ignore
                                    }
                                })
                                .show();
                    }
                } else if ("".equals(editTextTask.getText().toString().trim())) {
                    new AlertDialog.Builder(TimeRecorderEditEntryActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.validation_error_title)
                            .setMessage(R.string.a_task_must_be_entered)
                            .setNeutralButton(R.string.ok, null)
                            .show();
                } else {
                    // The task and detail are trimmed before being returned, the same as in the
                    // overnight branch, so both result paths carry identical extras.
                    Intent data = new Intent();
                    data.putExtra("project_id", projectID);
                    data.putExtra("entry_start", startMillis);
                    data.putExtra("entry_end", endMillis);
                    data.putExtra("task", editTextTask.getText().toString().trim());
                    data.putExtra("task_detail", editTextTaskDetail.getText().toString().trim());
                    data.putExtra("show_toast", showToast);

                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // Cancelling returns RESULT_CANCELED with no data intent, so the caller gets none of the
        // edited values.
        Button cancelButton = (Button) findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NotNull View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        updateTextFields();
    }

    /**
     * Offers every project that has a normal timeline, in timeline order. projects and
     * projectTitles are filled together, so a list index picks the same project in both.
     */
    private void showSelectProjectDialog() {
        ArrayList<EntryTimeline> normalTimelines = DataMediator.INSTANCE.getTimeRecorderActivity().getEntryTimelineControl().getNormalTimelines();
        final ArrayList<Project> projects = new ArrayList<>();
        final ArrayList<String> projectTitles = new ArrayList<>();
        for (EntryTimeline normalTimeline : normalTimelines) {
            projects.add(normalTimeline.getProject());
            projectTitles.add(normalTimeline.getProject().getTitle());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(@NotNull DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

        builder.setTitle(R.string.select_project);
        final String[] projectTitleArray = projectTitles.toArray(new String[projectTitles.size()]);
        // Choosing a different project clears the task text, since tasks are listed per project;
        // choosing the same project keeps it.
        builder.setItems(projectTitleArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                String projectTitle = projectTitleArray[item];
                editProjectButton.setText(projectTitle);
                TimeRecorderEditEntryActivity.this.projectTitle = projectTitle;
                long selectedProjectID = projects.get(item).getProjectID();
                if (selectedProjectID != projectID) {
                    editTextTask.setText("");
                }
                projectID = selectedProjectID;
            }
        });

        // With no projects the list dialog is not shown at all; an information dialog appears
        // instead.
        if (projectTitleArray.length == 0) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.validation_info_title)
                    .setMessage(R.string.no_projects_found)
                    .setNeutralButton(R.string.ok, null)
                    .show();
        } else {
            builder.create().show();
        }
    }

    /**
     * Collects recent, non-empty detail texts from the given project's timeline and offers them
     * for the detail field. Containers are scanned from the last index backwards, and duplicates
     * collapse in the HashSet. The size check runs only after a whole container, so with four new
     * details per container the loop stops after the third with twelve texts.
     */
    private void showSelectDetailsDialog(long projectID, final EditText editTextTaskDetail) {
        final EntryTimeline timeline = DataMediator.INSTANCE.getTimeRecorderActivity().getEntryTimelineControl().getTimeline(projectID);
        if (timeline != null) {
            EntryContainerList entryContainers = timeline.getEntryContainers();
            final HashSet<String> detailTexts = new HashSet<>();
            // Null containers in the list are skipped rather than ending the scan.
            for (int i = entryContainers.size() - 1; i >= 0; i--) {
                EntryContainer entryContainer = entryContainers.get(i);
                if (entryContainer != null) {
                    ArrayList<Entry> entries = entryContainer.getEntries();
                    for (Entry entry : entries) {
                        String detail = entry.getTaskdetail();
                        if (!"".equals(detail)) {
                            detailTexts.add(detail);
                        }
                    }
                    if (detailTexts.size() >= DETAILS_TO_SHOW) {
                        break;
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NotNull DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(@NotNull DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });

            builder.setTitle(R.string.select_detail);
            // The array takes the HashSet's iteration order, so the list order does not follow
            // recency.
            final String[] detailTextArray = detailTexts.toArray(new String[detailTexts.size()]);
            builder.setItems(detailTextArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int item) {
                    String detail = detailTextArray[item];
                    editTextTaskDetail.setText(detail);
                }
            });

            // An empty result shows an information dialog instead of an empty list.
            if (detailTextArray.length == 0) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.validation_info_title)
                        .setMessage(R.string.no_details_found)
                        .setNeutralButton(R.string.ok, null)
                        .show();
            } else {
                builder.create().show();
            }
        } else {
            // Without a timeline for the project no dialog is shown, only an error is logged.
            Logger.error(TAG, "showSelectDetailsDialog timeline must not be null");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keeps the edited project and times across recreation. task and taskdetail here are the
     * values read from the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("projectID", projectID);
        outState.putString("projectTitle", projectTitle);
        outState.putLong("startMillis", startMillis);
        outState.putLong("endMillis", endMillis);
        outState.putString("task", task);
        outState.putString("taskdetail", taskdetail);
    }

    /**
     * Runs after onCreate has built the views, so editProjectButton exists. getString without a
     * default yields null for a missing key, while the long values fall back to the ones onCreate
     * read.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        projectID = savedInstanceState.getLong("projectID", projectID);
        projectTitle = savedInstanceState.getString("projectTitle");
        startMillis = savedInstanceState.getLong("startMillis", startMillis);
        endMillis = savedInstanceState.getLong("endMillis", endMillis);
        task = savedInstanceState.getString("task");
        taskdetail = savedInstanceState.getString("taskdetail");

        // Refreshes the buttons, since onCreate drew them from the intent values before the saved
        // ones were restored.
        editProjectButton.setText(projectTitle);
        updateTextFields();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(@NotNull SharedPreferences sharedPreferences, String key) {
        boolean preventLandscapeMode = sharedPreferences.getBoolean("preventLandscapeMode", false);
        setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Shows the project's tasks, minus the one already in the task field, for picking into that
     * field. A long press opens the task context menu, which receives the dialog and the adapter.
     */
    private void showSelectTaskDialog(final long projectID) {
        TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(projectID);
        final ArrayList<Task> taskArray = new ArrayList<>();
        if (tasks != null) {
            // copy TreeSet to List
            for (final Task task : tasks) {
                taskArray.add(task);
            }
            // remove current task
            for (Iterator<Task> iterator = taskArray.iterator(); iterator.hasNext(); ) {
                Task task = iterator.next();
                // The comparison uses the untrimmed field text and is exact, so a task differing
                // only in spacing or case stays in the list.
                if (task.getTask().equals(editTextTask.getText().toString())) {
                    iterator.remove();
                }
            }
            // resort list
            Collections.sort(taskArray);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(@NotNull DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

        builder.setTitle(R.string.select_task);
        // Each row shows the task name; NORMAL tasks are drawn black in the normal style and
        // HIDDEN tasks grey and italic, so hidden tasks remain selectable but stand out.
        final ArrayAdapter<Task> adapter =
                new ArrayAdapter<Task>(this, android.R.layout.simple_list_item_1, taskArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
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
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                String task = taskArray.get(item).getTask();
                editTextTask.setText(task);
                // Puts the cursor after the inserted text.
                editTextTask.setSelection(task.length());
            }
        });

        // With no tasks the adapter is still set, but a message view is added so the dialog does
        // not look blank.
        if (taskArray.isEmpty()) {
            TextView view = new TextView(this);
            view.setText(getResources().getString(R.string.noTasksFound));
            builder.setView(view);
        }

        final AlertDialog alertDialog = builder.create();

        // The list view is taken after create() and before show(), so the long-press listener is
        // in place when the dialog appears.
        ListView listView = alertDialog.getListView();
        //noinspection ConstantConditions
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final EntryTimeline timeline = DataMediator.INSTANCE.getTimeRecorderActivity().getEntryTimelineControl().getTimeline(projectID);
                if (timeline != null) {
                    RecordLine.showTaskContextMenu(
                            TimeRecorderEditEntryActivity.this, null, alertDialog, adapter,
                            timeline.getProject(), taskArray.get(position).getTask(), -1);
                }
                // Returning true consumes the long press, so the item's normal click does not also
                // fill in the task.
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Sets the date picker up to move the whole entry to another day, keeping its times of day and
     * its length.
     */
    private void pickDate(@NotNull Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the start's day; initialDate is captured here and used as
                // the reference point for the shift.
                final long initialDate = DateUtil.getDateFast(startMillis, 0, 0, 0);
                cal.setTimeInMillis(initialDate);
                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        TimeRecorderEditEntryActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            // Ensures the shift is applied only once per dialog; a second call
                            // would add the same day difference again because initialDate does not
                            // change.
                            boolean processed;

                            @Override
                            public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                if (!processed) {
                                    processed = true;
                                    // The picker's month is zero-based, while DateUtil.getDate is
                                    // given monthOfYear + 1.
                                    Date newDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);

                                    // Both ends move by the same amount, the new day's start minus
                                    // the old. Example: a start at 09:00 on the 1st and a chosen
                                    // 5th give 09:00 on the 5th, and the end moves by the same
                                    // four days.
                                    startMillis = startMillis - initialDate + newDate.getTime();
                                    endMillis = endMillis - initialDate + newDate.getTime();

                                    updateTextFields();
                                }
                            }
                        }, year, monthOfYear, dayOfMonth);
                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });
    }

    /**
     * Sets the time picker up to edit the start (start true) or the end; the result is always
     * placed on the start's day.
     */
    private void pickTime(@NotNull Button button, final boolean start) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NotNull View view) {
                Calendar cal = Calendar.getInstance();
                // The picker opens on the current hour and minute of whichever value is being
                // edited.
                cal.setTimeInMillis(start ? startMillis : endMillis);
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(
                        TimeRecorderEditEntryActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            // Lets the time be applied only once per dialog.
                            boolean processed;

                            @Override
                            public void onTimeSet(@NotNull TimePicker view, int hourOfDay, int minute) {
                                if (!processed) {
                                    processed = true;

                                    int i = hourOfDay;
                                    // An end of 00:00 becomes hour 24 of the start's day, the
                                    // following midnight, so an entry ending at midnight keeps end
                                    // after start; an end of 00:00 for the start time stays at
                                    // that day's beginning.
                                    if (!start && i == 0 && minute == 0) {
                                        i = 24;
                                    }

                                    // Because the day always comes from startMillis, an end
                                    // earlier than the start does not move to the next day; it
                                    // stays before the start, and the OK handler treats it as an
                                    // overnight entry.
                                    long date = DateUtil.getDateFast(startMillis, i, minute, 0);
                                    if (start) {
                                        startMillis = date;
                                    } else {
                                        endMillis = date;
                                    }

                                    updateTextFields();
                                }
                            }
                        }, hourOfDay, minute, DateFormat.is24HourFormat(TimeRecorderEditEntryActivity.this));
                AndroidComponentPimper.pimpTimePickerDialog(timePickerDialog);
                timePickerDialog.show();
            }
        });
    }

    /**
     * Redraws the date and both time buttons from the current fields in the device's date and time
     * formats.
     */
    private void updateTextFields() {
        Button editDateButton = (Button) findViewById(R.id.datepicker);
        Button editStartTimeButton = (Button) findViewById(R.id.starttimepicker);
        Button editEndTimeButton = (Button) findViewById(R.id.endtimepicker);

        java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(this);
        // The date shown is always the start's day; the end shows only its time, so an end at the
        // next midnight appears as that time alone.
        editDateButton.setText(dateFormat.format(new Date(startMillis)));

        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);
        editStartTimeButton.setText(timeFormat.format(new Date(startMillis)));
        editEndTimeButton.setText(timeFormat.format(new Date(endMillis)));
    }
}
