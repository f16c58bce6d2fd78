package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.IOUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.RegexUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.pbtm.androidtimerecorder.util.csv.CSVHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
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
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private RecordLineGroup recordLineGroup;

    @NotNull
    private RatingRequestOption ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;

    private int createdEntriesSinceLastRatingRequest;

    private int createdEntriesSinceLastBackupTip;

    private boolean importing;

    private boolean restored;

    private void importData(InputStream fileInputStream, String title, final boolean showSummary, final boolean showSplashscreen) {
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(fileInputStream));
            final StringBuilder sb = new StringBuilder(1000);
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            try {
                final Handler handler = new Handler();
                final ProgressDialog progressDialog = ProgressDialog.show(this, "", title, true);
                progressDialog.show();

                final ArrayList<EntryTimeline> timelines = entryTimelineControl.getNormalTimelines();
                final HashMap<Long, EntryContainerList> entryContainerListPerProjectMap = new HashMap<Long, EntryContainerList>();
                for (EntryTimeline timeline : timelines) {
                    EntryContainerList entryContainers = new EntryContainerList(timeline.getEntryContainers());
                    entryContainerListPerProjectMap.put(timeline.getProject().getProjectID(), entryContainers);
                }
                viewSwitcher.removeAllViews();
                final LinearLayout l = new LinearLayout(this);
                setContentView(l);

                viewSwitcher = new ViewAnimator(this);
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            importData(entryContainerListPerProjectMap, sb.toString(), handler, progressDialog, showSummary, showSplashscreen);
                        } catch (Exception e) {
                            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "import", e);
                            throw new RuntimeException(e);
                        }
                    }
                };
                t.start();
            } catch (Exception e) {
                ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "import", e);
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onCreate ", e);
        } finally {
            IOUtil.closeSilently(br);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        boolean ar;
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent " + intent);

        setIntent(null);
        try {
            if (intent != null) {
                if (!restored) {
                    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                    restoreTimelineWithRecordingEntries(prefs);
                }
                Uri data = intent.getData();
                Bundle extras = intent.getExtras();
                if (data != null) {
                    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent data = " + data);
                    try {
                        importing = true;
                        importData(getContentResolver().openInputStream(data), getResources().getString(R.string.importing_data), true, false);
                    } catch (FileNotFoundException e) {
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent ", e);
                    } catch (SecurityException ex) {
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "Could not import data", ex);
                        Toast.makeText(this, R.string.import_failed_security_problem, Toast.LENGTH_LONG).show();
                    }
                }
                if (extras != null && extras.getBoolean("recording_notifications")) {
                    setIntent(intent);
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    ar = checkAutomaticRecording(intent);
                    if (ar) {
                        entryTimelineControl.update();
                        storeState();
                    } else {
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "was not an automatic recording intent");
                    }
                } else {
                    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent was coming from history, ignore automatic recording");
                }
            }
        } catch (Exception ex) {
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "Could not update state on new intent", ex);
        }
    }

    private boolean checkAutomaticRecording(@NotNull Intent intent) {
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording");
        String action = intent.getAction();
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording action = " + action);
        LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording recordingEntries = " + recordingEntries);
        if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING".equals(action)) {
            String projectName = intent.getStringExtra("project.name");
            String taskName = intent.getStringExtra("task.name");
            boolean goToBackground = intent.getBooleanExtra("go.to.background", false);
            Project project = null;
            ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
            for (EntryTimeline timeline : timelines) {
                if (timeline.getProject().getTitle().equals(projectName)) {
                    project = timeline.getProject();
                    break;
                }
            }

            if (project != null) {
                if (project.getProjectState() == ProjectState.NORMAL) {
                    Entry entryToStop = entryTimelineControl.getEntryToStopBeforeStartingNew(project);
                    Entry newRecordingEntry = null;
                    if (entryTimelineControl.isRecording(project, taskName)) {
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording same task is already recording");
                    } else {
                        if (entryToStop != null) {
                            entryTimelineControl.stopRecording(entryToStop, true, false, false);
                        }
                        newRecordingEntry = entryTimelineControl.startRecording(project, taskName, false);
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording a different task was already recording, stopped task and started task " + taskName);
                    }
                    if (newRecordingEntry != null) {
                        Project recordingProject = newRecordingEntry.getProject();
                        EntryTimeline timeline = entryTimelineControl.getTimeline(recordingProject);

                        if (timeline != null) {
                            RecordLine recordLine = timeline.getRecordLine();
                            if (!recordLine.getTasks().contains(newRecordingEntry.getTask())) {
                                ArrayList<String> newTasks = new ArrayList<String>(recordLine.getTasks());
                                newTasks.add(newRecordingEntry.getTask());
                                recordLine.setTasks(newTasks);
                            }
                        }
                    }

                    if (!entryTimelineControl.getRecordingEntries().isEmpty()) {
                        recordLineGroup.getOverallRecordLine().setSelectedEntry(newRecordingEntry, true);
                        final Project finalProject = project;
                        recordLineGroup.postDelayed(new Runnable() {
                            public void run() {
                                showRecordLine(finalProject);
                            }
                        }, 100);
                    }
                } else {
                    String text = getString(R.string.project_not_visible);
                    text = text.replace("{0}", projectName);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
                }
            } else {
                String text = getString(R.string.project_not_found);
                text = text.replace("{0}", projectName);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
            }
            if (goToBackground) {
                finish();
            }
            return true;
        } else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING".equals(action)) {
            String projectFilterList = intent.getStringExtra("project.name");
            String taskFilterList = intent.getStringExtra("task.name");
            boolean goToBackground = intent.getBooleanExtra("go.to.background", false);
            if (!recordingEntries.isEmpty()) {
                for (Entry recordingEntry : recordingEntries) {
                    boolean projectMatches = true;
                    boolean taskMatches = true;
                    if (projectFilterList != null) {
                        projectMatches = false;
                        for (String project : CSVHelper.split(projectFilterList)) {
                            if (recordingEntry.getProject().getTitle().matches(RegexUtil.convertWildcardToRegex(project))) {
                                projectMatches = true;
                            }
                        }
                    }
                    if (taskFilterList != null) {
                        taskMatches = false;
                        for (String task : CSVHelper.split(taskFilterList)) {
                            if (recordingEntry.getTask().matches(RegexUtil.convertWildcardToRegex(task))) {
                                taskMatches = true;
                            }
                        }
                    }
                    if (projectMatches && taskMatches) {
                        entryTimelineControl.stopRecording(recordingEntry, true, false, true);
                    }
                }
                ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording stopped recording task");
            } else {
                String text = getString(R.string.no_recording_task_to_stop);
                ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
            }
            if (goToBackground) {
                finish();
            }
            return true;
        } else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY".equals(action)) {
            String projectName = intent.getStringExtra("project.name");
            String taskName = intent.getStringExtra("task.name");
            String taskDetail = intent.getStringExtra("task.detail");
            long start = intent.getLongExtra("start", 0);
            long end = intent.getLongExtra("end", 0);
            boolean goToBackground = intent.getBooleanExtra("go.to.background", false);

            if (start <= end) {
                boolean created = false;
                ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
                for (EntryTimeline timeline : timelines) {
                    if (timeline.getProject().getTitle().equals(projectName)) {
                        ArrayList<Entry> entriesToProcess = new ArrayList<Entry>();
                        Task task = createTask(timeline.getProject(), taskName);
                        Entry e = new Entry(start, end, timeline.getProject(), task.getTask(), task.getTaskID(), taskDetail, -1, SynchronizeState.NEW, SynchronizeAction.ADDED);

                        e.truncateSeconds();

                        // entries crossing midnight are split into one part per day
                        long splitTime = DateUtil.getDateFast(e.getEntryStart(), 24, 0, 0);
                        if (e.getEntryStart() < splitTime && end > splitTime) {
                            if (LOG.isLoggable(Level.INFO)) {
                                LOG.log(Level.INFO, "Splitting is necessary for entry " + e + " " + e.getEntryStart() + "-" + e.getEntryEnd() + "/3" + Thread.currentThread().getId());
                            }

                            Entry e2 = e.clone();
                            e2.setEntryStartEnd(e.getEntryStart(), splitTime);
                            entriesToProcess.add(e2);
                            e.setEntryStartEnd(DateUtil.getDateFast(e.getEntryEnd(), 0, 0, 0), e.getEntryEnd());
                            entriesToProcess.add(e);
                        } else {
                            entriesToProcess.add(e);
                        }
                        for (Entry entry : entriesToProcess) {
                            createEntry(entry);
                            created = true;
                        }
                        for (Entry entry : entriesToProcess) {
                            for (EntryTimeline t : timelines) {
                                if (t.getProject().equals(entry.getProject()) || t.getProject() == DataMediator.INSTANCE.getOverallProject()) {
                                    t.addEntry(entry, true);
                                    t.setSelectedEntry(entry);
                                }
                            }
                        }
                        break;
                    }
                }
                if (!created) {
                    String text = getString(R.string.project_not_found);
                    text = text.replace("{0}", projectName);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
                }
            } else {
                String text = getString(R.string.startmillis_must_be_before_endmillis);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }

            if (goToBackground) {
                finish();
            }
            return true;
        }
        return false;
    }

    private void updateTask(@NotNull Task t) {
        TreeSet<Task> tasks = (TreeSet<Task>) DataMediator.INSTANCE.getProjectTasks().get(t.getProject().getProjectID());
        if (tasks == null) {
            tasks = new TreeSet<Task>();
            DataMediator.INSTANCE.getProjectTasks().put(t.getProject().getProjectID(), tasks);
        }
        tasks.add(t);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onResume ");
        restoreState();
        entryTimelineControl.getTimer().start();
        recordLineGroup.postInvalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onPause ");
        entryTimelineControl.getTimer().stop();
        storeState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onSaveInstanceState");
        outState.putBoolean("reset_intent", true);
        outState.putLong("save_instance_time", System.currentTimeMillis());
        outState.putInt("orientation", ScreenUtils.getOrientation());
        outState.putBundle("new_task_dialog_bundle", DataMediator.INSTANCE.getNewTaskDialogData());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onRestoreInstanceState savedInstanceState = " + savedInstanceState);
        DataMediator.INSTANCE.setNewTaskDialogData(savedInstanceState.getBundle("new_task_dialog_bundle"));
    }

    private void storeState() {
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "storeState ");
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();

        editor.putString("viewType", viewSwitcher.getDisplayedChild() == entryTimelineControl.getVisibleTimelines().size() ? TimeRecorderViewType.RECORD_LINES.name() : TimeRecorderViewType.HISTORY.name());
        editor.putLong("currentTime", entryTimelineControl.getCurrentTime());
        EntryTimeline focusedTimeline = entryTimelineControl.getFocusedTimeline();
        if (focusedTimeline != null) {
            editor.putLong("currentFocusedTimeline", focusedTimeline.getProject().getProjectID());
        }

        ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
        for (int j = 0, timelinesSize = timelines.size(); j < timelinesSize; j++) {
            EntryTimeline timeline = timelines.get(j);
            Entry selectedEntry = timeline.getSelectedEntry();
            if (selectedEntry != null) {
                editor.putLong("selectedEntry" + timeline.getProject().getProjectID(), selectedEntry.getEntryID());
            } else {
                editor.remove("selectedEntry" + timeline.getProject().getProjectID());
            }
            ArrayList<String> tasks = timeline.getRecordLine().getTasks();
            for (int i = 0; i < tasks.size(); i++) {
                editor.putString("selectedTasks" + timeline.getProject().getProjectID() + "." + i, tasks.get(i));
            }
        }

        storeRecordingEntries(editor);

        Entry recordLineSelectedEntry = recordLineGroup.getOverallRecordLine().getSelectedEntry();
        if (recordLineSelectedEntry != null) {
            editor.putLong("recordLineSelectedEntry", recordLineSelectedEntry.getEntryID());
            editor.putLong("recordLineSelectedEntryProject", recordLineSelectedEntry.getProject().getProjectID());
        } else {
            editor.remove("recordLineSelectedEntry");
        }
        int scrollPosition = getRecordLineGroup().getScrollView().getScrollY();
        editor.putInt("recordLineScrollPosition", scrollPosition);
        editor.putString("rating_request_option", ratingRequestOption.name());
        editor.putInt("created_entries_since_last_rating_request", createdEntriesSinceLastRatingRequest);
        editor.putInt("created_entries_since_last_backup_tip", createdEntriesSinceLastBackupTip);
        editor.commit();
    }

    private void storeRecordingEntries(@NotNull SharedPreferences.Editor editor) {
        LinkedList<Entry> recordingEntries = entryTimelineControl.getRecordingEntries();
        if (!recordingEntries.isEmpty()) {
            String s;
            int index = 0;
            for (Entry recordingEntry : recordingEntries) {
                // the first entry uses the plain keys, further ones get an index suffix
                if (index > 0) {
                    s = "." + index;
                } else {
                    s = "";
                }
                editor.putLong("recordingEntryStart" + s, recordingEntry.getEntryStart());
                editor.putLong("recordingEntryEnd" + s, recordingEntry.getEntryEnd());
                editor.putLong("recordingEntryProjectID" + s, recordingEntry.getProject().getProjectID());
                editor.putString("recordingEntryTask" + s, recordingEntry.getTask());
                editor.putLong("recordingEntryTaskID" + s, recordingEntry.getTaskID());
                editor.putString("recordingEntryTaskDetail" + s, recordingEntry.getTaskdetail());
                editor.putLong("recordingEntryEntryID" + s, recordingEntry.getEntryID());
                editor.putString("recordingEntrySynchronizeState" + s, recordingEntry.getSynchronizeState().name());
                editor.putString("recordingEntrySynchronizeAction" + s, recordingEntry.getSynchronizeAction().name());
                index++;
            }
        } else {
            editor.putLong("recordingEntryStart", -1);
        }
    }

}
