package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import ch.talnofen.pbtm.androidtimerecorder.logging.AndroidHandler;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderActivity extends Activity {

    @NonNls
    private static final Logger LOG = Logger.getLogger(TimeRecorderActivity.class.getName());

    private int createdEntriesSinceLastRatingRequest;

    private int createdEntriesSinceLastBackupTip;

    @NotNull
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private EntryTimeline overallEntryTimeline;

    @NotNull
    private RecordLineGroup recordLineGroup;

    @NotNull
    private RatingRequestOption ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;

    /**
     * Splits or trims a recording entry around a pause. Only a pause that overlaps the entry
     * changes anything. For example, entry 09:00–12:00 and pause 10:00–10:30 give a new stored
     * entry 09:00–10:00, and the recording entry then runs 10:30–12:00.
     */
    private void addPauseToRecordingEntry(@NotNull EntryTimeline entryTimeline, @NotNull Entry entry, long pauseStart, long pauseEnd) {
        final long entryStart = entry.getEntryStart();
        final long entryEnd = entry.getEntryEnd();

        // A pause that only touches the entry, with pauseEnd equal to entryStart or pauseStart
        // equal to entryEnd, counts as no overlap and leaves the entry unchanged.
        if (pauseEnd > entryStart && pauseStart < entryEnd) {
            if (pauseStart <= entryStart && pauseEnd >= entryEnd) {
                // stop recording
                entryTimelineControl.stopRecording(entry, false, false, false);
            } else if (pauseStart <= entryStart && pauseEnd < entryEnd) {
                // change this entry's start time
                entry.setEntryStartEnd(pauseEnd, entryEnd);
                entry.truncateSeconds();
            } else if (pauseStart > entryStart && pauseEnd < entryEnd) {
                // insert a new entry and change this entry's start time
                final Entry newEntry = entry.clone();
                newEntry.setEntryStartEnd(entryStart, pauseStart);
                newEntry.truncateSeconds();
                createEntry(newEntry);
                entryTimeline.addEntry(newEntry, false);
                overallEntryTimeline.addEntry(newEntry, false);

                // The recording entry keeps running from the end of the pause. The split-off part
                // has already been stored above.
                entry.setEntryStartEnd(pauseEnd, entryEnd);
            } else if (pauseStart > entryStart && pauseStart < entryEnd && pauseEnd > entryEnd) {
                // create a new entry for the part before the pause and stop recording
                final Entry newEntry = entry.clone();
                newEntry.setEntryStartEnd(entryStart, pauseStart);
                createEntry(newEntry);
                entryTimeline.addEntry(newEntry, false);
                overallEntryTimeline.addEntry(newEntry, false);

                entryTimelineControl.stopRecording(entry, false, false, false);
            }
        }
    }

    public void insertPredefinedEntry(long refMillis, Project project, String task, PredefinedEntry predefinedEntry) {
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry project = " + project);
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry task = " + task);
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry predefinedEntry = " + predefinedEntry);

        // Predefined start and end are offsets added to the midnight of refMillis's day. For
        // example, an offset of 28,800,000 ms places the entry at 08:00 of that day.
        final long refMidnight = DateUtil.getDateFast(refMillis, 0, 0, 0);

        final long start = refMidnight + predefinedEntry.getPredefinedEntryStart();
        final long end = refMidnight + predefinedEntry.getPredefinedEntryEnd();

        final Task t = createTask(project, task);
        // The entry is marked NEW and ADDED for synchronization.
        Entry entry = new Entry(start, end, project,
                t.getTask(), t.getTaskID(), "", -1L, SynchronizeState.NEW, SynchronizeAction.ADDED);

        editEntry(entry, false, true);
    }

    public void incrementCreatedEntriesSinceLastRatingRequest() {
        createdEntriesSinceLastRatingRequest++;
        // The dialog is shown on the 21st new entry after the last request, and again after each
        // further 21, but only while the user has not answered Yes or No.
        if (createdEntriesSinceLastRatingRequest > 20 && (ratingRequestOption == RatingRequestOption.ASK_LATER || ratingRequestOption == RatingRequestOption.NOT_ASKED_YET)) {
            createdEntriesSinceLastRatingRequest = 0;
            showAskForRatingDialog();
        }
    }

    public void incrementCreatedEntriesSinceLastBackupTip() {
        createdEntriesSinceLastBackupTip++;
        // The backup tip is offered on every 11th new entry. Whether it actually appears is
        // decided by recordLineGroup.
        if (createdEntriesSinceLastBackupTip > 10) {
            createdEntriesSinceLastBackupTip = 0;
            recordLineGroup.showBackupTipWhenDesired();
        }
    }

    private void showAskForRatingDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_time_tracker_title).setMessage(R.string.rate_time_tracker_text)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ratingRequestOption = RatingRequestOption.YES;
                        dialog.dismiss();
                        try {
                            // If no app can handle the market link, the exception is caught and a
                            // toast is shown instead of the activity crashing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder")));
                        } catch (Exception e) {
                            Toast.makeText(TimeRecorderActivity.this, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ratingRequestOption = RatingRequestOption.NO;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ask_later, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ratingRequestOption = RatingRequestOption.ASK_LATER;
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends "ch.talnofen" records to a private log.txt file and all records to the Android log.
     */
    private void initLogging() {
        final File logFile = getFileStreamPath("log.txt");
        // The log file is capped by deleting it once it exceeds 100 * 1024 = 102,400 bytes. This
        // is checked here and before every write, so the file never grows much past that size plus
        // one record.
        if (logFile.exists() && logFile.length() > 100 * 1024) {
            logFile.delete();
        }
        java.util.logging.Handler errorHandler = new java.util.logging.Handler() {

            public void close() {
            }

            public void flush() {
            }

            @SuppressWarnings({"IOResourceOpenedButNotSafelyClosed", "ImplicitDefaultCharsetUsage"})
            public void publish(@NotNull final LogRecord logRecord) {
                final StringBuilder sb = new StringBuilder(200);
                // The formatter set below prefixes each line with a millisecond timestamp.
                final String line = getFormatter().format(logRecord);
                sb.append(line);
                final Throwable thrown = logRecord.getThrown();
                if (thrown != null) {
                    sb.append("\n");
                    try {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        // The stack trace is appended after the message on its own lines.
                        thrown.printStackTrace(pw);
                        pw.close();
                        sb.append(sw.toString());
                    } catch (Exception ignored) {
                        // ignored
                    }
                }
                final String logLine = sb.toString();
                try {
                    File logFile = getFileStreamPath("log.txt");
                    if (logFile.exists() && logFile.length() > 100 * 1024) {
                        logFile.delete();
                    }
                    // The file is opened in append mode and closed for every record, so nothing
                    // stays buffered if the process dies. It uses the platform default charset.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("log.txt", Context.MODE_PRIVATE | Context.MODE_APPEND)), 8192);
                    writer.append(logLine).append('\n');
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
        errorHandler.setFormatter(new Formatter() {
            @NotNull
            @Override
            public String format(@NotNull LogRecord logRecord) {
                return df.format(new Date(logRecord.getMillis())) + " " + formatMessage(logRecord);
            }
        });
        errorHandler.setLevel(Level.ALL); // no filtering in this handler

        // Handlers live on the process-wide logger, so the old ones are removed first. Otherwise
        // each new call would add another file handler and write every line twice or more.
        for (java.util.logging.Handler existingHandler : Logger.getLogger("ch.talnofen").getHandlers()) {
            Logger.getLogger("ch.talnofen").removeHandler(existingHandler);
        }
        Logger.getLogger("ch.talnofen").addHandler(errorHandler);

        // uninstall all handlers of the root logger
        for (java.util.logging.Handler existingHandler : Logger.getLogger("").getHandlers()) {
            Logger.getLogger("").removeHandler(existingHandler);
        }

        // install a android handler
        final AndroidHandler androidHandler = new AndroidHandler();
        androidHandler.setLevel(Level.ALL); // no filtering in this handler
        // Without ALL on the root logger, FINE records would be dropped before any handler sees
        // them.
        Logger.getLogger("").setLevel(Level.ALL);
        Logger.getLogger("").addHandler(androidHandler);

        if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, "Logging initialised");
        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Debug Log active");
    }

    /**
     * Only id 1000 (the new-task dialog) is built here, and only while DataMediator holds its
     * data; otherwise null is returned. The Activity caches the dialog it builds, so the button
     * handlers read projectID and the other values from the EditText tag when clicked rather than
     * capturing them here.
     */
    @Nullable
    @Override
    protected Dialog onCreateDialog(int id) {
        final Bundle args = DataMediator.INSTANCE.getNewTaskDialogData();
        final AlertDialog result;
        if (id == 1000 && args != null) {
            final EditText editText = new EditText(this);
            // onPrepareDialog finds the field by this id to refresh its tag.
            editText.setId(1);
            editText.setSingleLine();

            final HashMap<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("projectID", args.getLong("projectID"));
            tagMap.put("currentTask", args.getString("currentTask"));
            tagMap.put("startRecordingAfterSelecting", args.getBoolean("startRecordingAfterSelecting"));
            tagMap.put("updateRecordingEntry", args.getBoolean("updateRecordingEntry"));
            editText.setTag(tagMap);

            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            layout.addView(editText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            final Button button = new Button(this);
            button.setText(R.string.ellipsis);
            layout.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final AlertDialog.Builder predefinedTasksDialogBuilder = new AlertDialog.Builder(TimeRecorderActivity.this);
                    predefinedTasksDialogBuilder.setTitle(R.string.select_task);
                    predefinedTasksDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    predefinedTasksDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    final String[] allTasks = RecordLine.getAllTasks();

                    predefinedTasksDialogBuilder.setItems(allTasks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // This only fills the text field. The task is applied only when OK is
                            // pressed in the outer dialog.
                            editText.setText(allTasks[item]);
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog predefinedTasksDialog = predefinedTasksDialogBuilder.create();
                    predefinedTasksDialog.show();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.new_task_title)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(@NotNull final DialogInterface dialog, int which) {
                            //noinspection unchecked
                            final HashMap<String, Object> tagMap = (HashMap<String, Object>) editText.getTag();
                            final long projectID = (Long) tagMap.get("projectID");
                            final boolean startRecordingAfterSelecting = Boolean.TRUE.equals(tagMap.get("startRecordingAfterSelecting"));

                            // If the dialog was opened to start recording, the empty pseudo task
                            // started for it is stopped so nothing keeps recording without a name.
                            if (startRecordingAfterSelecting) {
                                final EntryTimeline timeline = entryTimelineControl.getTimeline(projectID);
                                if (timeline != null) {
                                    timeline.getRecordLine().stopRecordingEmptyPseudoTask();
                                }
                            }

                            editText.setText("");
                            // Dismissed rather than removed, so the cached dialog is reused and
                            // refreshed by onPrepareDialog next time.
                            dismissDialog(1000);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Back-press or outside touch is handled like the Cancel button.
                        public void onCancel(@NotNull final DialogInterface dialog) {
                            //noinspection unchecked
                            final HashMap<String, Object> tagMap = (HashMap<String, Object>) editText.getTag();
                            final long projectID = (Long) tagMap.get("projectID");
                            final boolean startRecordingAfterSelecting = Boolean.TRUE.equals(tagMap.get("startRecordingAfterSelecting"));

                            if (startRecordingAfterSelecting) {
                                final EntryTimeline timeline = entryTimelineControl.getTimeline(projectID);
                                if (timeline != null) {
                                    timeline.getRecordLine().stopRecordingEmptyPseudoTask();
                                }
                            }

                            editText.setText("");
                            dismissDialog(1000);
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            //noinspection unchecked
                            final HashMap<String, Object> tagMap = (HashMap<String, Object>) editText.getTag();
                            final long projectID = (Long) tagMap.get("projectID");
                            final String currentTask = (String) tagMap.get("currentTask");
                            final boolean startRecordingAfterSelecting = Boolean.TRUE.equals(tagMap.get("startRecordingAfterSelecting"));

                            final EntryTimeline timeline = entryTimelineControl.getTimeline(projectID);

                            if (timeline != null) {
                                final RecordLine recordLine = timeline.getRecordLine();
                                recordLine.stopRecordingEmptyPseudoTask();

                                // An empty, trimmed name still replaces the slot, but no Task
                                // record is created and recording is not started.
                                final String task = editText.getText().toString().trim();
                                editText.setText("");

                                recordLine.removeTaskFromSlot(task);

                                Task taskRecord = null;
                                if (!"".equals(task)) {
                                    taskRecord = createTask(timeline.getProject(), task);
                                }

                                // The new name takes the first slot holding currentTask; if no
                                // slot matches, it is appended.
                                boolean taskReplaced = false;
                                final ArrayList<String> tasks = recordLine.getTasks();
                                final int tasksSize = tasks.size();
                                for (int i = 0; i < tasksSize; i++) {
                                    final String existingTask = tasks.get(i);
                                    if (currentTask.equals(existingTask)) {
                                        tasks.set(i, task);
                                        taskReplaced = true;
                                        break;
                                    }
                                }
                                if (!taskReplaced) {
                                    tasks.add(task);
                                }
                                recordLine.setTasks(tasks);

                                if (startRecordingAfterSelecting) {
                                    if (taskRecord != null) {
                                        recordLine.startRecording(task, false);
                                    }
                                } else {
                                    if (taskRecord != null) {
                                        // patch current recording entries which have this task
                                        final LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();
                                        for (Entry recordingEntry : recordingEntries) {
                                            if (recordingEntry.getProject().equals(timeline.getProject()) && currentTask.equals(recordingEntry.getTask())) {
                                                recordingEntry.setTaskID(taskRecord.getTaskID());
                                                recordingEntry.setTask(taskRecord.getTask());
                                                entryTimelineControl.updateRecordingNotification();
                                                entryTimelineControl.firePropertyChange("recordingEntries", null, entryTimelineControl.getRecordingEntries());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
            builder.setView(layout);
            result = builder.create();
        } else {
            result = null;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time the cached dialog is shown again. It replaces the tag with the current
        // DataMediator data so the handlers act on the right project and task.
        final Bundle args = DataMediator.INSTANCE.getNewTaskDialogData();
        if (id == 1000 && args != null) {
            // Id 1 is the one given to the EditText in onCreateDialog.
            final View view = dialog.findViewById(1);

            final HashMap<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("projectID", args.getLong("projectID"));
            tagMap.put("currentTask", args.getString("currentTask"));
            tagMap.put("startRecordingAfterSelecting", args.getBoolean("startRecordingAfterSelecting"));
            view.setTag(tagMap);
        }
    }
}
