package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewAnimator;

import ch.talnofen.pbtm.androidtimerecorder.errorreporting.ErrorReportExceptionHandler;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.model.TaskState;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.util.CreateTestDataSet;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.IOUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.pbtm.androidtimerecorder.util.csv.CSVWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderActivity extends Activity {

    @NotNull
    public static final String VERSION = "2.1.7";
    @NotNull
    private static final String TAG = "TimeRecorderActivity";
    public static final String EVENT_TYPE_START = "start";
    public static final String EVENT_TYPE_STOP = "stop";

    public static final int DIALOG_NEW_TASK = 1000;
    public static final int EDIT_ENTRY_REQUEST_CODE = 123;
    public static final int EDIT_RECORDING_ENTRY_REQUEST_CODE = 124;
    public static final int MAX_RECORD_BUTTONS_PER_PROJECT = 100;

    @NonNls
    private static final Logger LOG = Logger.getLogger(TimeRecorderActivity.class.getName());

    private static final String SPLASHSCREEN_FILENAME = "lssv.txt";
    public static final boolean TEST_BUILD = false;
    public static final boolean MEMORY_TRACKING = false;

    /**
     * ENTRY_LOCK and lastStoredEntry are static, so they are shared by every instance of this
     * activity and survive its recreation.
     */
    private static final Object ENTRY_LOCK = new Object();
    @Nullable
    private static Entry lastStoredEntry;

    private boolean resetIntent;
    private boolean restored;
    private boolean importing;

    private int createdEntriesSinceLastBackupTip;
    private int createdEntriesSinceLastRatingRequest;
    @NotNull
    private RatingRequestOption ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;

    @NotNull
    private ViewAnimator viewSwitcher;
    @NotNull
    private RecordLineGroup recordLineGroup;

    @NotNull
    private TranslateAnimation noAnimation;
    @NotNull
    private TranslateAnimation timelineToRecordInAnimation;
    @NotNull
    private TranslateAnimation timelineToRecordOutAnimation;
    @NotNull
    private TranslateAnimation recordToTimelineInAnimation;
    @NotNull
    private TranslateAnimation recordToTimelineOutAnimation;
    @NotNull
    private TranslateAnimation previousTimelineInAnimation;
    @NotNull
    private TranslateAnimation previousTimelineOutAnimation;
    @NotNull
    private TranslateAnimation nextTimelineInAnimation;
    @NotNull
    private TranslateAnimation nextTimelineOutAnimation;

    @NotNull
    private DateFormat summaryDateFormat;
    @NotNull
    private DateFormat summaryMonthDateFormat;
    @NotNull
    private String summaryProjectText;
    @NotNull
    private String summaryOverallText;

    private GregorianCalendar summaryCalendar;

    private ArrayList<Long> summaryDayStartList;

    private Drawable barChartDrawable;

    @NotNull
    private EntryTimelineControl entryTimelineControl;

    @NotNull
    private EntryTimeline overallEntryTimeline;

    private ErrorReportExceptionHandler errorReportExceptionHandler;

    /**
     * Menu ids have to stay distinct; the gaps at FIRST + 3 and FIRST + 5 are unused here.
     */
    public static final int MENU_ADD_ENTRY = Menu.FIRST;
    public static final int MENU_DELETE_ENTRY = Menu.FIRST + 1;
    public static final int MENU_MANAGE_PROJECTS = Menu.FIRST + 2;
    public static final int MENU_DELETE_DATABASE = Menu.FIRST + 4;
    public static final int MENU_DUMP_DATABASE = Menu.FIRST + 6;
    public static final int MENU_GOTO_DATE = Menu.FIRST + 7;
    public static final int MENU_ABOUT = Menu.FIRST + 8;
    public static final int MENU_ADD_PAUSE = Menu.FIRST + 9;
    public static final int MENU_PREFERENCES = Menu.FIRST + 10;
    public static final int MENU_EXPORT_DATA = Menu.FIRST + 11;
    public static final int MENU_DELETE_ENTRIES = Menu.FIRST + 12;
    public static final int MENU_IMPORT_DATA = Menu.FIRST + 13;
    public static final int MENU_MANAGE_DATA = Menu.FIRST + 14;
    public static final int MENU_FEEDBACK = Menu.FIRST + 15;

    public static final int MENU_LOG = Menu.FIRST + 16;

    private static final String ACTION_START_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING";
    private static final String ACTION_STOP_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING";
    private static final String ACTION_CREATE_ENTRY = "ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY";
    private static final String TRANSFER_GO_TO_BACKGROUND = "go.to.background";

    public static final String BROADCAST_ACTION_EVENT = "ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT";
    public static final String PERMISSION_BROADCAST_LISTEN_EVENT = "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT";
    public static final String TRANSFER_EVENT_TYPE = "event.type";
    public static final String TRANSFER_PROJECT_NAME = "project.name";
    public static final String TRANSFER_TASK_NAME = "task.name";
    public static final String TRANSFER_TASK_DETAIL = "task.detail";
    public static final String TRANSFER_START = "start";
    public static final String TRANSFER_END = "end";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The exception handler is installed before any other setup, so failures later in onCreate
        // are reported too.
        errorReportExceptionHandler = new ErrorReportExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(errorReportExceptionHandler);
        ErrorReportExceptionHandler.checkAndSendErrorMailByMailApp(this);

        initLogging();

        DataMediator.INSTANCE.setTimeRecorderActivity(this);

        final Display display = getWindowManager().getDefaultDisplay();
        ScreenUtils.setDisplay(display);
        //noinspection deprecation
        ScreenUtils.setOrientation(display.getOrientation());

        TimeRecorderColors.updateTextSize();

        // super.onCreate runs only after the handler, logging, mediator and screen data are set
        // up. requestWindowFeature must still come before setContentView.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (savedInstanceState != null) {
            final boolean reset = savedInstanceState.getBoolean("reset_intent", false);
            final int oldOrientation = savedInstanceState.getInt("orientation", 0);
            final long saveInstanceTime = savedInstanceState.getLong("save_instance_time", 0);

            //noinspection deprecation
            final int newOrientation = ScreenUtils.getDisplay().getOrientation();
            final long eventAge = System.currentTimeMillis() - saveInstanceTime;

            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "reset = " + reset);
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "old orientation = " + oldOrientation + ", new oldOrientation = " + newOrientation);
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "saveInstanceTime = " + saveInstanceTime);
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "event age = " + eventAge);

            // resetIntent becomes true only when all three hold: the saved state asked for a
            // reset, the display orientation has changed since it was saved, and less than 1000 ms
            // have passed. For example, a state saved at t and restored 400 ms later after a
            // rotation gives true; the same rotation after 1500 ms gives false. When
            // save_instance_time is missing it defaults to 0, so the age is huge and the result is
            // false.
            resetIntent = reset && oldOrientation != newOrientation && eventAge < 1000;

            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "resetIntent = " + resetIntent);
        } else {
            resetIntent = false;
        }
        // Every new instance starts as not restored, whatever the saved state says.
        restored = false;

        summaryDateFormat = new SimpleDateFormat(getResources().getString(R.string.summaryDateFormat));
        summaryMonthDateFormat = new SimpleDateFormat(getResources().getString(R.string.monthDateFormat));
        summaryProjectText = getResources().getString(R.string.summaryProjectText);
        summaryOverallText = getResources().getString(R.string.summaryOverallText);
        summaryCalendar = new GregorianCalendar();
        summaryDayStartList = new ArrayList<Long>(31);

        final Resources resources = getApplicationContext().getResources();
        barChartDrawable = resources.getDrawable(R.drawable.barchart);

        EntryTimeline selectedEntryTimeline = null;

        viewSwitcher = new ViewAnimator(this);

        entryTimelineControl = new EntryTimelineControl(this);
        overallEntryTimeline = new EntryTimeline(this, DataMediator.INSTANCE.getOverallProject(), entryTimelineControl);
        entryTimelineControl.addEntryTimeline(overallEntryTimeline);

        final HashMap<Long, Project> projectMap = new HashMap<Long, Project>();
        final HashMap<Long, EntryTimeline> timelineMap = new HashMap<Long, EntryTimeline>();

        // -1 means no project was requested.
        final long selectedProjectID = getIntent().getLongExtra("projectID", -1);

        // Load All Projects
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "Loading projects");
        final Cursor pc = getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null);
        // When the project query fails, the activity shows a message and finishes. The else branch
        // keeps the rest of onCreate from running, because finish() does not return early, and so
        // the animations and recordLineGroup stay unset.
        if (pc == null) {
            Toast.makeText(this, R.string.could_not_load_data, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Read Project Table
            {
                final int id = pc.getColumnIndex("_id");
                final int title = pc.getColumnIndex("title");
                final int tmProjectID = pc.getColumnIndex("tm_project_id");
                final int tmInstance = pc.getColumnIndex("tm_instance");
                final int synchronizeAction = pc.getColumnIndex("synchronize_action");
                final int sortOrder = pc.getColumnIndex("sort_order");
                final int color = pc.getColumnIndex("color");
                final int state = pc.getColumnIndex("state");
                final int flags = pc.getColumnIndex("flags");

                while (pc.moveToNext()) {
                    final long projectID = pc.getLong(id);
                    final String projectTitle = pc.getString(title);
                    final Project p = new Project(
                            projectTitle,
                            projectID,
                            pc.getString(tmProjectID),
                            pc.getString(tmInstance),
                            SynchronizeAction.valueOf(pc.getString(synchronizeAction)),
                            pc.getInt(sortOrder),
                            pc.getInt(color),
                            ProjectState.valueOf(pc.getInt(state)),
                            false,
                            pc.getInt(flags)
                    );
                    projectMap.put(p.getProjectID(), p);
                    final EntryTimeline et = new EntryTimeline(this, p, entryTimelineControl);
                    entryTimelineControl.addEntryTimeline(et);
                    timelineMap.put(p.getProjectID(), et);
                    // The first project read from the cursor wins when no projectID extra was
                    // given (-1). Cursor order, not the sorted timeline order, decides which one
                    // that is. If the requested ID matches no project, the selection stays null.
                    if (selectedEntryTimeline == null && (p.getProjectID() == selectedProjectID
                            || selectedProjectID == -1)) {
                        selectedEntryTimeline = et;
                    }
                }
                pc.close();

                // Sorting has to happen after every timeline is registered and before views are
                // added, so the child order of viewSwitcher follows EntryTimelineComparator. Only
                // NORMAL projects get a view; the others stay registered without being shown.
                Collections.sort(entryTimelineControl.getTimelines(), new EntryTimelineComparator());
                ArrayList<EntryTimeline> timelines = entryTimelineControl.getTimelines();
                for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
                    EntryTimeline timeline = timelines.get(i);
                    if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                        viewSwitcher.addView(timeline);
                    }
                }
            }

            HashMap<Long, Task> taskMap = new HashMap<Long, Task>();

            // Load All Tasks
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "Loading tasks");
            final Cursor tc = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null);
            // Read Task Table
            {
                int id = tc.getColumnIndex("_id");
                int title = tc.getColumnIndex("title");
                int projectID = tc.getColumnIndex("project_id");
                int synchronizeAction = tc.getColumnIndex("synchronize_action");
                int state = tc.getColumnIndex("state");
                while (tc.moveToNext()) {
                    long taskID = tc.getLong(id);
                    long pID = tc.getLong(projectID);
                    String taskTitle = tc.getString(title);
                    TaskState taskState = TaskState.valueOf(tc.getInt(state));
                    Project project = projectMap.get(pID);
                    // Tasks whose project_id has no loaded project are logged and left out of
                    // taskMap.
                    if (project != null) {
                        final Task t = new Task(project, taskTitle, taskID, SynchronizeAction.valueOf(tc.getString(synchronizeAction)), taskState);
                        taskMap.put(t.getTaskID(), t);
                        updateTask(t);
                    } else {
                        ch.talnofen.pbtm.androidtimerecorder.util.Logger.warning(TAG, "onCreate project " + pID + " does not exist.");
                    }
                }
            }
            tc.close();

            // Read Predefined Entries
            ArrayList<PredefinedEntry> predefinedEntries = new ArrayList<PredefinedEntry>();
            {
                ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "Loading predefined entries");
                final Cursor pec = getContentResolver().query(
                        TimeRecorderProvider.PredefinedEntry.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
                int id = pec.getColumnIndex("_id");
                int start = pec.getColumnIndex("predefined_entry_start");
                int end = pec.getColumnIndex("predefined_entry_end");
                int type = pec.getColumnIndex("predefined_entry_type");
                while (pec.moveToNext()) {
                    long idValue = pec.getLong(id);
                    long startValue = pec.getLong(start);
                    long endValue = pec.getLong(end);
                    PredefinedEntryType typeValue = PredefinedEntryType.valueOf(pec.getString(type));

                    predefinedEntries.add(new PredefinedEntry(idValue, startValue, endValue, typeValue));
                }
                pec.close();
            }
            DataMediator.INSTANCE.setPredefinedEntries(predefinedEntries);


            // Load Entries
            loadEntries(timelineMap, taskMap);
            // The overall timeline is rebuilt from the per-project timelines, so this has to
            // follow loadEntries.
            refillGlobalEntryTimeline();

            getEntryTimelineControl().notifyContentChanged();
            getEntryTimelineControl().notifyEntriesChanged();
            entryTimelineControl.setFocusedTimeline(selectedEntryTimeline);

            // This goes from one own width to the right to 0 in 0 ms, so the view just appears
            // without visible movement.
            noAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            noAnimation.setDuration(0);

            // Timeline to record: the new view slides in from the right (x 1.0 to 0) while the old
            // one leaves to the left (x 0 to -1), over 500 ms each.
            timelineToRecordInAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            timelineToRecordInAnimation.setDuration(500);

            timelineToRecordOutAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            timelineToRecordOutAnimation.setDuration(500);

            // Record to timeline is the mirror image: the new view comes in from the left and the
            // old one leaves to the right.
            recordToTimelineInAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            recordToTimelineInAnimation.setDuration(500);

            recordToTimelineOutAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            recordToTimelineOutAnimation.setDuration(500);

            // Next timeline: the new view rises from below (y 1.0 to 0) while the old one moves up
            // and out (y 0 to -1).
            nextTimelineInAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            nextTimelineInAnimation.setDuration(500);

            nextTimelineOutAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f);
            nextTimelineOutAnimation.setDuration(500);

            // Previous timeline is the vertical mirror: the new view comes down from above and the
            // old one leaves downward.
            previousTimelineInAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            previousTimelineInAnimation.setDuration(500);

            previousTimelineOutAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f);
            previousTimelineOutAnimation.setDuration(500);

            // The timeline-to-record pair is the default until another pair is set.
            viewSwitcher.setInAnimation(timelineToRecordInAnimation);
            viewSwitcher.setOutAnimation(timelineToRecordOutAnimation);

            recordLineGroup = new RecordLineGroup(this);
            // recordLineGroup is added after all timeline views, so its child index comes after
            // every visible timeline.
            viewSwitcher.addView(recordLineGroup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
            // This assumes that a timeline's position in getVisibleTimelines() equals its child
            // index in viewSwitcher, which only holds while the views are added in sorted order
            // with non-NORMAL projects left out, as above. If no timeline was selected, indexOf
            // returns -1, and ViewAnimator wraps a negative index to its last child, which is
            // recordLineGroup.
            viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().indexOf(selectedEntryTimeline));

            setContentView(viewSwitcher);

            entryTimelineControl.notifyContentChanged();
        }
    }

    /**
     * Rebuilds the overall timeline as a copy of the entries of all NORMAL timelines. It is
     * cleared first so that repeated calls do not add entries twice. Entries of non-normal
     * projects are never included.
     */
    private void refillGlobalEntryTimeline() {
        overallEntryTimeline.getEntryContainers().clear();
        for (EntryTimeline timeline : entryTimelineControl.getNormalTimelines()) {
            EntryContainerList entryContainers = timeline.getEntryContainers();
            for (int n = 0; n < entryContainers.size(); n++) {
                EntryContainer entryContainer = entryContainers.get(n);
                ArrayList<Entry> entries = entryContainer.getEntries();
                for (Entry entry : entries) {
                    overallEntryTimeline.addEntry(entry, false);
                }
            }
        }
        // Listeners are told only once, after all entries have been copied.
        entryTimelineControl.notifyEntriesChanged();
        entryTimelineControl.notifyContentChanged();
    }

    /**
     * Builds a sample project as CSV in memory and feeds it through the normal import path. The
     * column delimiter comes from the same csv_column_delimiter preference, defaulting to ",".
     */
    private void createSampleProject() throws IOException {
        // sample data covers the last 30 days
        final Date from = new Date(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        final Date to = new Date();

        final StringWriter stringWriter = new StringWriter();
        final CSVWriter csvWriter = new CSVWriter(stringWriter);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        csvWriter.setColumnDelimiter(defaultSharedPreferences.
                getString("csv_column_delimiter", ","));
        final Resources resources = getResources();
        CreateTestDataSet.generateProject(csvWriter,
                resources.getString(R.string.sample_project_title),
                new String[] {
                        resources.getString(R.string.sample_project_task1),
                        resources.getString(R.string.sample_project_task2),
                        resources.getString(R.string.sample_project_task3),
                },
                from,
                to,
                true,
                false,
                false);
        // Closing first makes sure all rows are written before the buffer is read.
        csvWriter.close();
        importData(new ByteArrayInputStream(stringWriter.getBuffer().toString().getBytes()), resources.getString(R.string.creating_sample_project), false, true);
    }

    private void showSplashscreenWhenNecessary() {
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "splashscreen check");
        try {
            String lssv = getLastShownSplashscreenVersion();
            // Version strings are compared as plain strings, character by character; "2.1.7" sorts
            // after "2.0.7". A missing or empty file gives null, so the splashscreen is shown.
            if (lssv == null || lssv.compareTo("2.0.7") < 0) {
                // The current VERSION is stored, not "2.0.7", so later starts skip the
                // splashscreen while the file exists.
                lssv = VERSION;
                // The version is written before showing. If the write throws, the splashscreen is
                // not shown, and the error is only logged below.
                writeLastShownSplashscreenVersion(lssv);
                showSplashscreen();
            } else if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, "lssv = " + lssv);
        } catch (IOException ex) {
            ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "showSplashscreenWhenNecessary ", ex);
        }
    }

    @Nullable
    private String getLastShownSplashscreenVersion() throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(openFileInput(SPLASHSCREEN_FILENAME)));
            // Only the first line is used; an empty file yields null.
            return br.readLine();
        } catch (FileNotFoundException e) {
            // A missing file means no splashscreen has been shown yet.
            return null;
        } finally {
            IOUtil.closeSilently(br);
        }
    }

    private void writeLastShownSplashscreenVersion(String lssv) throws IOException {
        final BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(
                        openFileOutput(SPLASHSCREEN_FILENAME, 0)), 8 * 1024);
        bw.append(lssv);
        // Closing flushes the buffered text; without it nothing may reach the file.
        bw.close();
        ch.talnofen.pbtm.androidtimerecorder.util.Logger.info(TAG, "writing lssv = " + lssv + " done");
    }

}
