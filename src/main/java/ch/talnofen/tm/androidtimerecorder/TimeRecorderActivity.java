package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;
import ch.talnofen.tm.androidtimerecorder.crypt.Encryptor;
import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportExceptionHandler;
import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportHelper;
import ch.talnofen.tm.androidtimerecorder.googledrive.GoogleDriveManager;
import ch.talnofen.tm.androidtimerecorder.guide.ReleaseNotesActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SubscribeActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SupportActivity;
import ch.talnofen.tm.androidtimerecorder.guide.ThanksActivity;
import ch.talnofen.tm.androidtimerecorder.guide.SyncAndTeamInfoActivity;
import ch.talnofen.tm.androidtimerecorder.guide.WelcomeActivity;
import ch.talnofen.tm.androidtimerecorder.location.LocationHelper;
import ch.talnofen.tm.androidtimerecorder.logging.AndroidHandler;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.model.DeletedObject;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.DomainState;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.BackupHelper;
import ch.talnofen.tm.androidtimerecorder.util.CallbackDomainList;
import ch.talnofen.tm.androidtimerecorder.util.CallbackProjectList;
import ch.talnofen.tm.androidtimerecorder.util.CreateTestDataSet;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.tm.androidtimerecorder.util.GarbageWatcher;
import ch.talnofen.tm.androidtimerecorder.util.IOUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.RegexUtil;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.TaskCreatedCallback;
import ch.talnofen.tm.androidtimerecorder.util.csv.CSVHelper;
import ch.talnofen.tm.androidtimerecorder.util.csv.CSVReader;
import ch.talnofen.tm.androidtimerecorder.util.csv.CSVWriter;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Main screen. A SwipeControlledViewPager holds three pages: TIMELINE (button bar and the overall
 * EntryTimeline), RECORD (recordLineGroup) and REPORT (summaryReportView). Also handles project,
 * task and domain editing, the filter and selection state of the pages, and CSV import.
 */
public class TimeRecorderActivity extends FragmentActivity {

    /**
     * The pages of the view pager, in page order from left to right. The names travel in the
     * bundle key "ViewType" to UserGuidanceActivity and are compared there.
     */
    public static enum ViewType {
        TIMELINE, RECORD, REPORT
    }

    /**
     * Which projects the report sums up. TEXT_FILTERED_PROJECTS is used while a search text is
     * set.
     */
    public static enum SummaryReportMode {
        VISIBLE_PROJECTS, SELECTED_PROJECTS, ALL_PROJECTS, TEXT_FILTERED_PROJECTS
    }

    /**
     * Detail level of the report; the detail button cycles TASKS, PROJECTS, DOMAINS.
     */
    public static enum SummaryReportLevel {
        TASKS, PROJECTS, DOMAINS
    }

    /**
     * Which entries the timeline draws.
     */
    public static enum TimelineFilterMode {
        VISIBLE_PROJECTS, SELECTED_PROJECTS, ALL_PROJECTS
    }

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

    /**
     * Request codes of the activities started for a result. SubscribeActivity answers with the
     * result codes 131 (new web subscription), 132 (existing web subscription) and 133 (new Google
     * Play subscription), ChangeSubscribtionActivity with 137 (market opened).
     */
    public static final int SUBSCRIBE_REQUEST_CODE = 130;
    public static final int CHANGE_SUBSCRIPTION_REQUEST_CODE = 136;
    public static final int SYNC_AND_TEAM_INFO_REQUEST_CODE = 138;
    public static final int ACCOUNT_PICKER_ANDROID_REQUEST_CODE = 140;
    public static final int ACCOUNT_PICKER_WEB_REQUEST_CODE = 141;
    public static final int LOCATION_SETTINGS_REQUEST_CODE = 150;
    public static final int LOCATION_PERMISSIONS_REQUEST_CODE = 151;

    /**
     * Google Play product id of the sync service subscription, sent with sync and register
     * requests.
     */
    public static final String SKU_PAID = "sync_service_subscription";

    @NonNls
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(TimeRecorderActivity.class.getName());

    private static final String SPLASHSCREEN_FILENAME = "lssv.txt";
    public static final boolean TEST_BUILD = false;
    public static final boolean MEMORY_TRACKING = false;

    /**
     * ENTRY_LOCK and lastStoredEntry are static, so they are shared by every instance of this
     * activity and survive its recreation.
     */
    private static final Object ENTRY_LOCK = new Object();
    @Nullable
    static Entry lastStoredEntry;

    /**
     * Creation time stamps of the app's own screens. Each screen sets its field in onCreate and
     * resets it to 0 in onStop, so a value other than 0 means that screen lies in front of this
     * activity and the app is still in the foreground.
     */
    public static long tsOnCreateLogActivity;
    public static long tsOnCreateReleaseNotesActivity;
    public static long tsOnCreateSupportActivity;
    public static long tsOnCreateSyncAndTeamInfoActivity;
    public static long tsOnCreateThanksActivity;
    public static long tsOnCreateTimeRecorderEditEntryActivity;
    public static long tsOnCreateTimeRecorderPreferenceActivity;
    public static long tsOnCreateUserGuidanceActivity;
    public static long tsOnCreateWelcomeActivity;

    /**
     * True between onResume and onPause of this activity.
     */
    private static boolean activityResumed;

    private boolean resetIntent;
    private boolean restored;
    private boolean importing;

    private int createdEntriesSinceLastBackupTip;
    private int createdEntriesSinceLastRatingRequest;
    @NotNull
    private RatingRequestOption ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;

    @NotNull
    private SwipeControlledViewPager viewPager;
    @NotNull
    private RecordLineGroup recordLineGroup;
    private SummaryReportView summaryReportView;
    private View viewTimelineButtonBar;
    private ViewType viewTypeCurrent;
    private SyncProgressHelper syncProgressHelper;
    private RotateAnimation syncIconRotation;

    @NotNull
    private DateFormat summaryDateFormat;
    @NotNull
    private DateFormat summaryMonthDateFormat;

    private GregorianCalendar summaryCalendar;

    private ArrayList<Long> summaryDayStartList;

    @NotNull
    private EntryTimeline overallEntryTimeline;

    private ErrorReportExceptionHandler errorReportExceptionHandler;

    /**
     * Domains the main screen is restricted to; null shows every domain.
     */
    @Nullable
    private List<Domain> domainsFilter;

    private final ArrayList<Task> favoriteTasks = new ArrayList<Task>();
    private final List<Task> recentUsedTasks = new ArrayList<Task>();
    private final List<Task> recentUsedTasksForNotification = new ArrayList<Task>();

    @NotNull
    private SummaryReportMode summaryReportModeCurrent = SummaryReportMode.VISIBLE_PROJECTS;
    @NotNull
    private SummaryReportLevel summaryReportLevelCurrent = SummaryReportLevel.TASKS;
    private final List<Domain> summaryReportSelectedDomains = new ArrayList<Domain>();
    private final List<Project> summaryReportSelectedProjects = new ArrayList<Project>();
    private final List<Task> summaryReportSelectedTasks = new ArrayList<Task>();

    @NotNull
    private TimelineFilterMode timelineFilterModeCurrent = TimelineFilterMode.VISIBLE_PROJECTS;
    private final List<Domain> timelineSelectedDomains = new ArrayList<Domain>();
    private final List<Project> timelineSelectedProjects = new ArrayList<Project>();
    private final List<Task> timelineSelectedTasks = new ArrayList<Task>();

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

    public static final int MENU_RESTORE_BACKUP = Menu.FIRST + 17;
    public static final int MENU_RESTORE_SETTINGS = Menu.FIRST + 18;
    public static final int MENU_SYNC_SERVICE = Menu.FIRST + 19;
    public static final int MENU_SUPPORT = Menu.FIRST + 20;

    private static final String ACTION_START_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING";
    private static final String ACTION_STOP_RECORDING = "ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING";
    private static final String ACTION_CREATE_ENTRY = "ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY";
    private static final String ACTION_INDIRECT_NOTIFICATION_START = "ch.talnofen.pbtm.androidtimerecorder.intent.action.INDIRECT_NOTIFICATION_START";
    private static final String ACTION_INDIRECT_NOTIFICATION_STOP = "ch.talnofen.pbtm.androidtimerecorder.intent.action.INDIRECT_NOTIFICATION_STOP";
    private static final String TRANSFER_GO_TO_BACKGROUND = "go.to.background";

    public static final String BROADCAST_ACTION_EVENT = "ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT";
    public static final String PERMISSION_BROADCAST_LISTEN_EVENT = "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT";
    public static final String TRANSFER_EVENT_TYPE = "event.type";
    public static final String TRANSFER_PROJECT_NAME = "project.name";
    public static final String TRANSFER_TASK_NAME = "task.name";
    public static final String TRANSFER_TASK_DETAIL = "task.detail";
    public static final String TRANSFER_START = "start";
    public static final String TRANSFER_END = "end";

    /**
     * Name of the preferences file that getPreferences returns. Other classes open the same file
     * by this name.
     */
    private static final String PREFERENCES_NAME = "TimeRecorderActivity";

    /**
     * Key prefix of the domain encryption passwords in those preferences; the domain id follows.
     */
    private static final String DOMAIN_PASSWORD_KEY_PREFIX = "syncServiceDomainPwd";

    /**
     * Release code of this version, handed to the release notes screen, which stores it as the
     * last release shown.
     */
    private static final int RELEASE_CODE = 217;

    /**
     * Horizontal distance in dip a move has to cover to count as a swipe between pages.
     */
    private static final float SWIPE_MIN_DISTANCE_DIP = 50f;

    /**
     * The activity keeps its state in the preferences file "TimeRecorderActivity", which other
     * classes open by that name. The application id differs from the package of this class, so
     * the name Activity would derive from the class is not that file.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return getSharedPreferences(PREFERENCES_NAME, mode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // The exception handler is installed before any other setup, so failures later in onCreate
        // are reported too.
        errorReportExceptionHandler = new ErrorReportExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(errorReportExceptionHandler);

        initLogging();
        // The log viewer shows the buffer of the app's Logger, which initLogging above has unhooked.
        ch.talnofen.tm.androidtimerecorder.util.Logger.getInstance().initLogging();

        // WorkManager runs the error report and backup upload workers. Its library manifest, which
        // would initialise it at process start, is not merged in this build, so it is done here.
        try {
            WorkManager.getInstance(getApplicationContext());
        } catch (IllegalStateException e) {
            WorkManager.initialize(getApplicationContext(), new androidx.work.Configuration.Builder().build());
        }

        DataMediator.INSTANCE.setTimeRecorderActivity(this);

        final Display display = getWindowManager().getDefaultDisplay();
        ScreenUtils.setDisplay(display);
        //noinspection deprecation
        ScreenUtils.setOrientation(display.getOrientation());

        final SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The debug options of the preferences, which switch these on and off while they are open.
        ch.talnofen.tm.androidtimerecorder.util.Logger.DEBUG = appSharedPreferences.getBoolean("debug_log_enabled", TEST_BUILD);
        if (appSharedPreferences.getBoolean("freeze_log_enabled", false)) {
            DataMediator.INSTANCE.startFreezeChecker();
        }
        TimeRecorderColors.updateColors(appSharedPreferences.getBoolean("light_theme_enabled", false), this);
        TimeRecorderColors.updateTextSize();
        if (TimeRecorderColors.isLightThemeEnabled()) {
            setTheme(R.style.AppTheme_Light);
        }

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

            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "reset = " + reset);
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "old orientation = " + oldOrientation + ", new oldOrientation = " + newOrientation);
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "saveInstanceTime = " + saveInstanceTime);
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "event age = " + eventAge);

            // resetIntent becomes true only when all three hold: the saved state asked for a
            // reset, the display orientation has changed since it was saved, and less than 1000 ms
            // have passed. For example, a state saved at t and restored 400 ms later after a
            // rotation gives true; the same rotation after 1500 ms gives false. When
            // save_instance_time is missing it defaults to 0, so the age is huge and the result is
            // false.
            resetIntent = reset && oldOrientation != newOrientation && eventAge < 1000;

            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "resetIntent = " + resetIntent);
        } else {
            resetIntent = false;
        }
        // Every new instance starts as not restored, whatever the saved state says.
        restored = false;

        summaryDateFormat = new SimpleDateFormat(getResources().getString(R.string.summaryDateFormat));
        summaryMonthDateFormat = new SimpleDateFormat(getResources().getString(R.string.monthDateFormat));
        summaryCalendar = new GregorianCalendar();
        summaryDayStartList = new ArrayList<Long>(31);

        syncProgressHelper = new SyncProgressHelper(this);

        // Load All Domains
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Loading domains");
        final Cursor pc = getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, null, null, null, null);
        // When the domain query fails, the activity shows a message and finishes. The else branch
        // keeps the rest of onCreate from running, because finish() does not return early, and so
        // the pages stay unset.
        if (pc == null) {
            Toast.makeText(this, R.string.could_not_load_data, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Read Domain and Project Table
            final HashMap<String, Domain> domainMap = TimeRecorderProvider.loadDomains(pc);
            // Every project needs a domain; a new database has none yet.
            if (domainMap.isEmpty()) {
                final Domain standardDomain = createStandardDomain();
                domainMap.put(standardDomain.getDomainID(), standardDomain);
            }
            DataMediator.INSTANCE.getMapDomainById().clear();
            DataMediator.INSTANCE.getMapDomainById().putAll(domainMap);

            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Loading projects");
            final HashMap<String, Project> projectMap = TimeRecorderProvider.loadProjects(
                    getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null), domainMap);
            DataMediator.INSTANCE.getMapProjectsById().clear();
            DataMediator.INSTANCE.getMapProjectsById().putAll(projectMap);

            // Load All Tasks
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Loading tasks");
            final Cursor tc = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null);
            // Read Task Table; tasks whose project was not loaded are logged and left out.
            HashMap<String, Task> taskMap = TimeRecorderProvider.loadTasks(this, tc, projectMap);
            DataMediator.INSTANCE.getAllProjectTasks().clear();
            for (Task t : taskMap.values()) {
                updateTask(t);
            }

            // Read Predefined Entries
            ArrayList<PredefinedEntry> predefinedEntries = new ArrayList<PredefinedEntry>();
            {
                ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "Loading predefined entries");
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

            // The filter, selection, favourite and recent-task state refers to the domains,
            // projects and tasks loaded above, and the record lines built below read it.
            restoreSelectionState(getPreferences(MODE_PRIVATE));

            overallEntryTimeline = new EntryTimeline(this, DataMediator.INSTANCE.getOverallProject());

            // Load Entries
            loadEntries(taskMap);

            overallEntryTimeline.notifyContentChanged();
            overallEntryTimeline.notifyEntriesChanged();

            // The overall timeline has to exist before the record lines, which read it in their
            // constructor.
            recordLineGroup = new RecordLineGroup(this);
            try {
                recordLineGroup.setOverallRecordLineVisibilityCurrent(RecordLineGroup.OverallRecordLineVisibility.valueOf(
                        getPreferences(MODE_PRIVATE).getString("overallRecordlineVisibility", RecordLineGroup.OverallRecordLineVisibility.MEDIUM.name())));
            } catch (IllegalArgumentException e) {
                recordLineGroup.setOverallRecordLineVisibilityCurrent(RecordLineGroup.OverallRecordLineVisibility.MEDIUM);
            }
            summaryReportView = new SummaryReportView(this, DataMediator.INSTANCE.getOverallProject());

            viewTimelineButtonBar = getLayoutInflater().inflate(R.layout.timeline_button_bar, null);
            initTimelineButtonBar();
            final LinearLayout timelinePage = new LinearLayout(this);
            timelinePage.setOrientation(LinearLayout.VERTICAL);
            timelinePage.addView(viewTimelineButtonBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
            timelinePage.addView(overallEntryTimeline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            setContentView(R.layout.time_recorder_activity);

            viewPager = findViewById(R.id.viewPager);
            viewPager.setTimeRecorderActivity(this);
            // The pages are kept in ViewType order, so a page's position is the ordinal of its
            // view type.
            final View[] pages = new View[]{timelinePage, recordLineGroup, summaryReportView};
            viewPager.setOffscreenPageLimit(pages.length - 1);
            viewPager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return pages.length;
                }

                @Override
                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                    return view == object;
                }

                @NonNull
                @Override
                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                    View page = pages[position];
                    if (page.getParent() == null) {
                        container.addView(page);
                    }
                    return page;
                }

                @Override
                public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                    container.removeView((View) object);
                }
            });
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    viewTypeCurrent = ViewType.values()[position];
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "page selected = " + viewTypeCurrent);
                    if (viewTypeCurrent == ViewType.RECORD) {
                        recordLineGroup.patchNotDisplayedView();
                    }
                }
            });
            setViewTypeCurrent(ViewType.RECORD);

            overallEntryTimeline.notifyContentChanged();

            // An error saved by the exception handler during the last run is offered for
            // sending, now that the screen can show the dialog.
            ErrorReportHelper.checkAndSendErrorTextFileByMailApp(this);
        }
    }

    /**
     * Creates the domain that projects go into when no domain exists yet, as on the first start.
     */
    @NotNull
    private Domain createStandardDomain() {
        return createDomain(UUID.randomUUID().toString(), "Standard", "", true, 0,
                DateUtil.getDatabaseFormatDateString(new Date()), null, SyncState.NORMAL);
    }

    /**
     * Wires the timeline page's button bar. The go-to-date button opens a date picker and scrolls
     * the timeline to the chosen day.
     */
    private void initTimelineButtonBar() {
        viewTimelineButtonBar.setBackgroundColor(TimeRecorderColors.colorBackgroundToolBar);
        final View buttonGoToDate = viewTimelineButtonBar.findViewById(R.id.imageButtonTimelineBarGoToDate);
        buttonGoToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewTypeCurrent == ViewType.TIMELINE) {
                    showGotoDateDialog();
                }
            }
        });
        // A long press opens the menu, which also holds the timeline filter.
        buttonGoToDate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOptionsMenu(v);
                return true;
            }
        });
    }

    /**
     * Rebuilds the overall timeline from the stored entries of all loaded tasks. It is cleared
     * first so that repeated calls do not add entries twice. Entries whose task is not loaded are
     * never included.
     */
    private void refillGlobalEntryTimeline() {
        overallEntryTimeline.getEntryContainers().clear();
        loadEntries(DataMediator.INSTANCE.getTaskMap());
        // Listeners are told only once, after all entries have been copied.
        overallEntryTimeline.notifyEntriesChanged();
        overallEntryTimeline.notifyContentChanged();
    }

    /**
     * Builds a sample project as CSV in memory and feeds it through the normal import path. The
     * column delimiter comes from the same csv_column_delimiter preference, defaulting to ",".
     */
    private void createSampleProject() throws IOException {
        // sample data covers the last 30 days
        final Date from = new Date(System.currentTimeMillis() - 30 * DateUtil.MILLIS_PER_DAY);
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
        importData(new ByteArrayInputStream(stringWriter.getBuffer().toString().getBytes("UTF-8")), resources.getString(R.string.creating_sample_project), "UTF-8", false, true);
    }

    /**
     * Shows the welcome screen until the user closed it once, and afterwards the release notes
     * once per new version.
     */
    private void showSplashscreenWhenNecessary() {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "splashscreen check");
        if (!getPreferences(MODE_PRIVATE).getBoolean("SuppressWelcomeScreen", false)) {
            if (!WelcomeActivity.active) {
                startActivity(new Intent(this, WelcomeActivity.class));
            }
            // A new user has no earlier version: the release notes wait for the next one.
            try {
                writeLastShownSplashscreenVersion(VERSION);
            } catch (IOException ex) {
                ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "showSplashscreenWhenNecessary ", ex);
            }
            return;
        }
        try {
            String lssv = getLastShownSplashscreenVersion();
            // Version strings are compared as plain strings, character by character; "2.1.7" sorts
            // after "2.0.7". A missing or empty file gives null, so the splashscreen is shown.
            if (lssv == null || lssv.compareTo(VERSION) < 0) {
                // The current VERSION is stored, so later starts skip the splashscreen while the
                // file exists.
                lssv = VERSION;
                // The version is written before showing. If the write throws, the splashscreen is
                // not shown, and the error is only logged below.
                writeLastShownSplashscreenVersion(lssv);
                showSplashscreen();
            } else if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, "lssv = " + lssv);
        } catch (IOException ex) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "showSplashscreenWhenNecessary ", ex);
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
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "writing lssv = " + lssv + " done");
    }

    /**
     * Restores a CSV backup or import file: the rows are read in the given encoding and imported on
     * a background thread while a progress dialog with progressTitle is shown.
     */
    public void importData(InputStream inputStream, String progressTitle, String encoding) {
        importing = true;
        importData(inputStream, progressTitle, encoding, true, false);
    }

    private void importData(InputStream fileInputStream, String title, String encoding, final boolean showSummary, final boolean showSplashscreen) {
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(fileInputStream, encoding != null ? encoding : "UTF-8"));
            final StringBuilder sb = new StringBuilder(1000);
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }

            try {
                final Handler handler = new Handler();
                final ProgressDialog progressDialog = ProgressDialog.show(this, "", title, true);
                progressDialog.show();

                // The entries already known per project are handed to the import, which skips
                // rows that duplicate one of them.
                final HashMap<String, EntryContainerList> entryContainerListPerProjectMap = new HashMap<String, EntryContainerList>();
                for (Entry entry : overallEntryTimeline.getEntries(0)) {
                    EntryContainerList entryContainers = entryContainerListPerProjectMap.get(entry.getProject().getProjectID());
                    if (entryContainers == null) {
                        entryContainers = new EntryContainerList();
                        entryContainerListPerProjectMap.put(entry.getProject().getProjectID(), entryContainers);
                    }
                    addEntryToContainers(entryContainers, entry);
                }

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            importData(entryContainerListPerProjectMap, sb.toString(), handler, progressDialog, showSummary, showSplashscreen);
                        } catch (Exception e) {
                            ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "import", e);
                            throw new RuntimeException(e);
                        }
                    }
                };
                t.start();
            } catch (Exception e) {
                ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "import", e);
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onCreate ", e);
            importing = false;
        } finally {
            IOUtil.closeSilently(br);
        }
    }

    /**
     * Puts the entry into the container of its day, creating the container when the day has none.
     */
    private static void addEntryToContainers(@NotNull EntryContainerList entryContainers, @NotNull Entry entry) {
        long day = DateUtil.getDateFast(entry.getEntryStartMovedToCurrentTimeZone(), 0, 0, 0);
        EntryContainer entryContainer = entryContainers.getAtMillis(day, true);
        if (entryContainer == null) {
            entryContainer = new EntryContainer(DateUtil.getDateFast(day, 12, 0, 0));
            entryContainers.put(entryContainer);
        }
        entryContainer.add(entry);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean automaticRecording;
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent " + intent);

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
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent data = " + data);
                    try {
                        importing = true;
                        importData(getContentResolver().openInputStream(data), getResources().getString(R.string.importing_data), "UTF-8", true, false);
                    } catch (FileNotFoundException e) {
                        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent ", e);
                    } catch (SecurityException ex) {
                        ch.talnofen.tm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "Could not import data", ex);
                        Toast.makeText(this, R.string.import_failed_security_problem, Toast.LENGTH_LONG).show();
                    }
                }
                if (extras != null && extras.getBoolean("recording_notifications")) {
                    setIntent(intent);
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    automaticRecording = checkAutomaticRecording(intent);
                    if (automaticRecording) {
                        overallEntryTimeline.update();
                        storeState();
                    } else {
                        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "was not an automatic recording intent");
                    }
                } else {
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onNewIntent was coming from history, ignore automatic recording");
                }
            }
        } catch (Exception ex) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "Could not update state on new intent", ex);
        }
    }

    /**
     * Handles the automation intents START_RECORDING, STOP_RECORDING and CREATE_ENTRY, and the
     * notification commands that TimeRecorderInvisibleActivity forwards while no instance of
     * this activity existed. Returns true when the intent was one of them.
     */
    public boolean checkAutomaticRecording(@NotNull Intent intent) {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording");
        String action = intent.getAction();
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording action = " + action);
        LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording recordingEntries = " + recordingEntries);
        // TimeRecorderInvisibleActivity passes the automation action also as an extra of the same
        // name.
        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (action == null || !action.startsWith("ch.talnofen.pbtm.androidtimerecorder.intent.action.")) {
                if (bundle.getString(ACTION_START_RECORDING) != null) {
                    action = ACTION_START_RECORDING;
                } else if (bundle.getString(ACTION_STOP_RECORDING) != null) {
                    action = ACTION_STOP_RECORDING;
                } else if (bundle.getString(ACTION_CREATE_ENTRY) != null) {
                    action = ACTION_CREATE_ENTRY;
                }
            }
        }
        if (ACTION_INDIRECT_NOTIFICATION_STOP.equals(action) && bundle != null) {
            String runningEntryId = bundle.getString("notificationRunningEntryId");
            for (Entry recordingEntry : new LinkedList<Entry>(recordingEntries)) {
                if (recordingEntry.getEntryID() != null && recordingEntry.getEntryID().equals(runningEntryId)) {
                    clearLastStoredEntry();
                    overallEntryTimeline.stopRecording(recordingEntry, true, false, false);
                    break;
                }
            }
            return true;
        } else if (ACTION_INDIRECT_NOTIFICATION_START.equals(action) && bundle != null) {
            Project project = DataMediator.INSTANCE.getProject(bundle.getString("notificationNewProjectId"));
            Task task = DataMediator.INSTANCE.getTask(bundle.getString("notificationNewTaskId"));
            if (project != null && task != null) {
                overallEntryTimeline.startRecording(project, task.getTask(), false);
            }
            return true;
        } else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING".equals(action)) {
            String projectName = intent.getStringExtra("project.name");
            String taskName = intent.getStringExtra("task.name");
            boolean goToBackground = intent.getBooleanExtra("go.to.background", false);
            Project project = findProject(intent.getStringExtra("domain.name"), projectName);

            if (project != null) {
                if (project.getProjectState() == ProjectState.NORMAL) {
                    Entry entryToStop = overallEntryTimeline.getEntryToStopBeforeStartingNew(project);
                    Entry newRecordingEntry = null;
                    if (overallEntryTimeline.isRecording(project, taskName)) {
                        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording same task is already recording");
                    } else {
                        if (entryToStop != null) {
                            overallEntryTimeline.stopRecording(entryToStop, true, false, false);
                        }
                        newRecordingEntry = overallEntryTimeline.startRecording(project, taskName, false);
                        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording a different task was already recording, stopped task and started task " + taskName);
                    }
                    if (newRecordingEntry != null) {
                        Project recordingProject = newRecordingEntry.getProject();
                        RecordLine recordLine = recordLineGroup.lookupRecordLine(recordingProject);

                        if (recordLine != null) {
                            Task newTask = DataMediator.INSTANCE.getTask(newRecordingEntry.getTaskID());
                            if (newTask != null && !recordLine.getTasks().contains(newTask)) {
                                recordLine.addRecordButton(newTask, false, false, recordLine.getTasks().size());
                            }
                        }
                    }

                    if (!EntryTimeline.getRecordingEntries().isEmpty()) {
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
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
                }
            } else {
                String text = getString(R.string.project_not_found);
                text = text.replace("{0}", String.valueOf(projectName));
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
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
                for (Entry recordingEntry : new LinkedList<Entry>(recordingEntries)) {
                    boolean projectMatches = true;
                    boolean taskMatches = true;
                    if (projectFilterList != null) {
                        projectMatches = false;
                        for (String project : CSVHelper.split(projectFilterList)) {
                            if (recordingEntry.getProject().getName().matches(RegexUtil.convertWildcardToRegex(project))) {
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
                        clearLastStoredEntry();
                        overallEntryTimeline.stopRecording(recordingEntry, true, false, true);
                    }
                }
                ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording stopped recording task");
            } else {
                String text = getString(R.string.no_recording_task_to_stop);
                ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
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
                Project project = findProject(intent.getStringExtra("domain.name"), projectName);
                if (project != null) {
                        ArrayList<Entry> entriesToProcess = new ArrayList<Entry>();
                        Task task = createTask(project, taskName, null, null, 0);
                        Entry e = new Entry(start, end, -1, project, task.getTask(), task.getTaskID(), taskDetail, null, SyncState.NORMAL, false, false, null);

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
                            Entry storedEntry = createEntry(entry);
                            created = true;
                            if (storedEntry != null) {
                                overallEntryTimeline.addEntry(storedEntry, true);
                                overallEntryTimeline.setSelectedEntry(storedEntry);
                            }
                        }
                }
                if (!created) {
                    String text = getString(R.string.project_not_found);
                    text = text.replace("{0}", String.valueOf(projectName));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "checkAutomaticRecording text = " + text);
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

    /**
     * Finds a project by name. With a domain name given, only projects of that domain count.
     */
    @Nullable
    private Project findProject(@Nullable String domainName, @Nullable String projectName) {
        if (projectName == null) {
            return null;
        }
        for (Project project : DataMediator.INSTANCE.getProjects()) {
            if (project.getName().equals(projectName)
                    && (domainName == null || domainName.equals(project.getDomain().getName()))) {
                return project;
            }
        }
        return null;
    }

    private void updateTask(@NotNull Task t) {
        DataMediator.INSTANCE.updateTaskCache(t);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onResume ");
        activityResumed = true;
        if (overallEntryTimeline == null) {
            // onCreate finished early because the data could not be loaded.
            return;
        }
        restoreState();
        overallEntryTimeline.getTimer().start();
        recordLineGroup.postInvalidate();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // A sync runs on every return to the screen, unless a screen opened from here asked to
        // skip it.
        if (SyncUtil.getInstance().isSyncServiceInUse(this)) {
            if (prefs.getBoolean("syncServiceOn", true)) {
                recordLineGroup.getImageButtonEntryBarSync().setVisibility(View.VISIBLE);
                if (!SyncUtil.getInstance().isSubscriptionCheckDone()) {
                    startSubscriptionCheck(false, null);
                }
            }
            if (SyncUtil.getInstance().isSuppressSyncOnResume()) {
                SyncUtil.getInstance().setSuppressSyncOnResume(false);
            } else {
                SyncUtil.getInstance().performSync(this, false, false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onPause ");
        activityResumed = false;
        if (overallEntryTimeline == null) {
            return;
        }
        overallEntryTimeline.getTimer().stop();
        storeState();
        writeBackups();
    }

    /**
     * With the internal backup switched on, writes the time data and the settings into the backup
     * folder. BackupHelper skips the data file when nothing changed since the last one.
     */
    private void writeBackups() {
        final SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!appSharedPreferences.getBoolean("internal_backup_enabled", false)) {
            return;
        }
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.export_date_format));
            final String exportString = ExportDialog.createExportString(this, DataMediator.INSTANCE.getProjects(), overallEntryTimeline.getEntries(0),
                    DataMediator.INSTANCE.getAllProjectTasks(), true, 0, Long.MAX_VALUE, sdf, null, false, false, false, false, false);
            BackupHelper.writeTimeDataToSdCard(this, exportString);
            BackupHelper.writeSettingsToSdCard(this);
        } catch (Exception e) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "writeBackups", e);
        }
    }

    /**
     * True when the app is not in the foreground: this activity is not resumed and none of the
     * app's own screens lies in front of it.
     */
    public static boolean isStartedFromBackground() {
        if (activityResumed) {
            return false;
        }
        return tsOnCreateLogActivity == 0
                && tsOnCreateReleaseNotesActivity == 0
                && tsOnCreateSupportActivity == 0
                && tsOnCreateSyncAndTeamInfoActivity == 0
                && tsOnCreateThanksActivity == 0
                && tsOnCreateTimeRecorderEditEntryActivity == 0
                && tsOnCreateTimeRecorderPreferenceActivity == 0
                && tsOnCreateUserGuidanceActivity == 0
                && tsOnCreateWelcomeActivity == 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onSaveInstanceState");
        outState.putBoolean("reset_intent", true);
        outState.putLong("save_instance_time", System.currentTimeMillis());
        outState.putInt("orientation", ScreenUtils.getOrientation());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onRestoreInstanceState savedInstanceState = " + savedInstanceState);
    }

    /**
     * Writes the state of the screen into the activity's preferences. Only the keys of the screen
     * are written; the file also holds the sync account and other settings, which stay.
     */
    public void storeState() {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "storeState ");
        if (overallEntryTimeline == null || recordLineGroup == null) {
            return;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        if (viewTypeCurrent != null) {
            editor.putString("viewType", viewTypeCurrent.name());
        }
        editor.putLong("currentTime", overallEntryTimeline.getCurrentTime());

        Entry recordLineSelectedEntry = recordLineGroup.getOverallRecordLine().getSelectedEntry();
        if (recordLineSelectedEntry != null) {
            editor.putString("recordLineSelectedEntry", recordLineSelectedEntry.getEntryID());
            editor.putString("recordLineSelectedEntryProject", recordLineSelectedEntry.getProject().getProjectID());
        } else {
            editor.remove("recordLineSelectedEntry");
        }
        int scrollPosition = getRecordLineGroup().getScrollView().getScrollY();
        editor.putInt("recordLineScrollPosition", scrollPosition);
        editor.putString("rating_request_option", ratingRequestOption.name());
        editor.putInt("created_entries_since_last_rating_request", createdEntriesSinceLastRatingRequest);
        editor.putInt("created_entries_since_last_backup_tip", createdEntriesSinceLastBackupTip);
        // The record view's size of the overall record line, its zoom and its collapsed projects.
        editor.putString("overallRecordlineVisibility", recordLineGroup.getOverallRecordLineVisibilityCurrent().name());
        editor.putFloat("zoom_factor", DisplayUtils.getZoomFactor());
        final List<Project> projectsWithCollapsedTasks = new ArrayList<Project>();
        for (Project project : DataMediator.INSTANCE.getProjects()) {
            if (!project.isTasksExpanded()) {
                projectsWithCollapsedTasks.add(project);
            }
        }
        editor.putString("projectsWithCollapsedTasks", joinProjectIds(projectsWithCollapsedTasks));

        storeSelectionState(editor);
        SharedPreferencesUtil.applyOrCommit(editor);
    }

    /**
     * Writes domain filter, favourites, recent tasks and the report and timeline selections. Lists
     * of domains, projects and tasks are stored as comma-separated ids; the domain filter is
     * removed when it is off (null).
     */
    private void storeSelectionState(@NotNull SharedPreferences.Editor editor) {
        if (domainsFilter != null) {
            editor.putString("domainFilter", joinDomainIds(domainsFilter));
        } else {
            editor.remove("domainFilter");
        }
        editor.putString("favorite_tasks", joinTaskIds(favoriteTasks));
        editor.putString("recent_used_tasks", joinTaskIds(recentUsedTasks));
        editor.putString("recent_used_tasks_for_notification", joinTaskIds(recentUsedTasksForNotification));
        editor.putString("summary_report_mode", summaryReportModeCurrent.name());
        editor.putString("summary_report_details_level", summaryReportLevelCurrent.name());
        editor.putString("summary_selected_domains", joinDomainIds(summaryReportSelectedDomains));
        editor.putString("summary_selected_projects", joinProjectIds(summaryReportSelectedProjects));
        editor.putString("summary_selected_tasks", joinTaskIds(summaryReportSelectedTasks));
        editor.putString("timelineFilterMode", timelineFilterModeCurrent.name());
        editor.putString("timeline_filter_selected_domains", joinDomainIds(timelineSelectedDomains));
        editor.putString("timeline_filter_selected_projects", joinProjectIds(timelineSelectedProjects));
        editor.putString("timeline_filter_selected_tasks", joinTaskIds(timelineSelectedTasks));
    }

    /**
     * Reads back what storeSelectionState wrote. Ids of elements that no longer exist are
     * skipped, and an unknown mode or level name falls back to the default.
     */
    private void restoreSelectionState(@NotNull SharedPreferences prefs) {
        if (prefs.contains("domainFilter")) {
            domainsFilter = new ArrayList<Domain>(lookupDomains(prefs.getString("domainFilter", "")));
        } else {
            domainsFilter = null;
        }
        loadFavoriteTasksFromProperties(prefs);
        loadRecentUsedTasksFromProperties(prefs);
        try {
            summaryReportModeCurrent = SummaryReportMode.valueOf(prefs.getString("summary_report_mode", SummaryReportMode.VISIBLE_PROJECTS.name()));
        } catch (IllegalArgumentException e) {
            summaryReportModeCurrent = SummaryReportMode.VISIBLE_PROJECTS;
        }
        try {
            summaryReportLevelCurrent = SummaryReportLevel.valueOf(prefs.getString("summary_report_details_level", SummaryReportLevel.TASKS.name()));
        } catch (IllegalArgumentException e) {
            summaryReportLevelCurrent = SummaryReportLevel.TASKS;
        }
        summaryReportSelectedDomains.clear();
        summaryReportSelectedDomains.addAll(lookupDomains(prefs.getString("summary_selected_domains", "")));
        summaryReportSelectedProjects.clear();
        summaryReportSelectedProjects.addAll(lookupProjects(prefs.getString("summary_selected_projects", "")));
        summaryReportSelectedTasks.clear();
        summaryReportSelectedTasks.addAll(lookupTasks(prefs.getString("summary_selected_tasks", "")));
        try {
            timelineFilterModeCurrent = TimelineFilterMode.valueOf(prefs.getString("timelineFilterMode", TimelineFilterMode.VISIBLE_PROJECTS.name()));
        } catch (IllegalArgumentException e) {
            timelineFilterModeCurrent = TimelineFilterMode.VISIBLE_PROJECTS;
        }
        timelineSelectedDomains.clear();
        timelineSelectedDomains.addAll(lookupDomains(prefs.getString("timeline_filter_selected_domains", "")));
        timelineSelectedProjects.clear();
        timelineSelectedProjects.addAll(lookupProjects(prefs.getString("timeline_filter_selected_projects", "")));
        timelineSelectedTasks.clear();
        timelineSelectedTasks.addAll(lookupTasks(prefs.getString("timeline_filter_selected_tasks", "")));
        DisplayUtils.setZoomFactor(prefs.getFloat("zoom_factor", 1.0f));
        for (Project project : lookupProjects(prefs.getString("projectsWithCollapsedTasks", ""))) {
            project.setTasksExpanded(false);
        }
    }

    /**
     * Rebuilds the favourite tasks from the comma-separated task ids under "favorite_tasks".
     */
    public void loadFavoriteTasksFromProperties(@NotNull SharedPreferences prefs) {
        favoriteTasks.clear();
        favoriteTasks.addAll(lookupTasks(prefs.getString("favorite_tasks", "")));
    }

    /**
     * Rebuilds both lists of recently used tasks from the preferences. The list for the record
     * view is cut to "recent_used_tasks_max_number" (default 5), the one for the notification to
     * its number of actions.
     */
    public void loadRecentUsedTasksFromProperties(@NotNull SharedPreferences prefs) {
        recentUsedTasks.clear();
        recentUsedTasks.addAll(lookupTasks(prefs.getString("recent_used_tasks", "")));
        int maxNumber = prefs.getInt("recent_used_tasks_max_number", 5);
        while (recentUsedTasks.size() > maxNumber) {
            recentUsedTasks.remove(recentUsedTasks.size() - 1);
        }
        recentUsedTasksForNotification.clear();
        recentUsedTasksForNotification.addAll(lookupTasks(prefs.getString("recent_used_tasks_for_notification", "")));
        while (recentUsedTasksForNotification.size() > EntryTimeline.MAX_NOTIFICATION_ACTIONS) {
            recentUsedTasksForNotification.remove(recentUsedTasksForNotification.size() - 1);
        }
    }

    @NotNull
    private static String joinDomainIds(@NotNull List<Domain> domains) {
        final ArrayList<String> ids = new ArrayList<String>();
        for (Domain domain : domains) {
            ids.add(domain.getDomainID());
        }
        return TextUtils.join(",", ids);
    }

    @NotNull
    private static String joinProjectIds(@NotNull List<Project> projects) {
        final ArrayList<String> ids = new ArrayList<String>();
        for (Project project : projects) {
            ids.add(project.getProjectID());
        }
        return TextUtils.join(",", ids);
    }

    @NotNull
    private static String joinTaskIds(@NotNull List<Task> tasks) {
        final ArrayList<String> ids = new ArrayList<String>();
        for (Task task : tasks) {
            if (task != null) {
                ids.add(task.getTaskID());
            }
        }
        return TextUtils.join(",", ids);
    }

    @NotNull
    private static List<Domain> lookupDomains(@Nullable String ids) {
        final List<Domain> domains = new ArrayList<Domain>();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) {
                Domain domain = DataMediator.INSTANCE.getMapDomainById().get(id);
                if (domain != null && !domains.contains(domain)) {
                    domains.add(domain);
                }
            }
        }
        return domains;
    }

    @NotNull
    private static List<Project> lookupProjects(@Nullable String ids) {
        final List<Project> projects = new ArrayList<Project>();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) {
                Project project = DataMediator.INSTANCE.getProject(id);
                if (project != null && !projects.contains(project)) {
                    projects.add(project);
                }
            }
        }
        return projects;
    }

    @NotNull
    private static List<Task> lookupTasks(@Nullable String ids) {
        final List<Task> tasks = new ArrayList<Task>();
        if (ids != null && !ids.isEmpty()) {
            final HashMap<String, Task> taskMap = DataMediator.INSTANCE.getTaskMap();
            for (String id : ids.split(",")) {
                Task task = taskMap.get(id);
                if (task != null && !tasks.contains(task)) {
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * The names of the tasks that the record line of the project showed, in slot order, as the
     * former versions stored them under "selectedTasks&lt;projectId&gt;.&lt;slot&gt;". Used to keep
     * that order when the tasks get their sort order.
     */
    @NotNull
    public ArrayList<String> lookupSelectedTasksFromPreferences(String projectId) {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        ArrayList<String> taskList = new ArrayList<String>();
        // Up to 100 task slots per project, indexed 0 to 99.
        for (int j = 0; j < 100; j++) {
            String selectedTasks = prefs.getString("selectedTasks" + projectId + "." + j, "");
            // Empty slots are dropped, so gaps between stored slots collapse.
            if (!"".equals(selectedTasks)) {
                taskList.add(selectedTasks);
            }
        }
        return taskList;
    }

	/**
	 * Restores the UI from the activity-private preferences, then acts once on the launch intent.
	 * That covers importing data, creating a sample project or showing the splash screen, jumping
	 * to the record line, and automatic recording.
	 */
	private void restoreState()
	{
		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ");

		restored = true;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The tips switch of the welcome screen, which the guide screens read from DataMediator.
		DataMediator.INSTANCE.setShowTipsEnabled(prefs.getBoolean("ShowUserGuidanceTips", false));
		LinkedList<Entry> recordingEntries = restoreTimelineWithRecordingEntries(prefs);

		Intent intent = getIntent();

		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent = " + intent);
		if (intent != null)
		{
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent data = " + intent.getData());
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent extras = " + intent.getExtras());
		}

		// Cleared so that a later restore cannot replay the same import or automatic recording.
		// resetIntent discards the current intent once.
		setIntent(null);
		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState resetIntent = " + resetIntent);
		if (resetIntent)
		{
			intent = null;
			resetIntent = false;
		}
		if (intent != null)
		{
			Uri data = intent.getData();
			Bundle extras = intent.getExtras();

			if (data != null)
			{
				ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState data = " + data);
				try
				{
					// Set before the import so that neither the sample project nor the splash
					// screen is shown in its place. It is not reset here.
					importing = true;
					importData(getContentResolver().openInputStream(data),
							getResources().getString(R.string.importing_data), "UTF-8", true, false);
				}
				catch (FileNotFoundException e)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ", e);
				}
				catch (SecurityException ex)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "Could not import data", ex);
					Toast.makeText(this, R.string.import_failed_security_problem, Toast.LENGTH_LONG).show();
				}
			}

			if (!importing)
			{
				// A sample project is created only when no projects exist.
				if (DataMediator.INSTANCE.getProjects().isEmpty())
				{
					try
					{
						ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "creating sample project");
						importing = true;
						createSampleProject();
					}
					catch (IOException e)
					{
						ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ", e);
					}
				}
				else
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "show splashscreen 1");
					showSplashscreenWhenNecessary();
				}
			}

			if (extras != null && extras.getBoolean("recording_notifications"))
			{
				if (!recordingEntries.isEmpty())
				{
					showRecordLine(EntryTimeline.getRecordingEntries().getFirst().getProject());
				}
			}
			else if (prefs.contains("recordLineScrollPosition"))
			{
				final int scrollPosition = prefs.getInt("recordLineScrollPosition", 0);
				// Posted so the scroll runs later on the UI thread, not during restore.
				recordLineGroup.getScrollView().post(new Runnable()
				{
					@Override
					public void run()
					{
						recordLineGroup.getScrollView().scrollTo(0, scrollPosition);
					}
				});
			}

		}
		else if (!importing)
		{
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "show splashscreen 2");
			showSplashscreenWhenNecessary();
		}

		// An unknown stored name falls back to NOT_ASKED_YET.
		try
		{
			ratingRequestOption = RatingRequestOption.valueOf(prefs.getString("rating_request_option", RatingRequestOption.NOT_ASKED_YET.name()));
		}
		catch (IllegalArgumentException e)
		{
			ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;
		}
		createdEntriesSinceLastRatingRequest = prefs.getInt("created_entries_since_last_rating_request", 0);
		createdEntriesSinceLastBackupTip = prefs.getInt("created_entries_since_last_backup_tip", 0);

		if (intent != null)
		{
			// An intent relaunched from the recent-apps history must not start automatic recording
			// again.
			boolean notFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
			if (notFromHistory)
			{
				checkAutomaticRecording(intent);
			}
			else
			{
				ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent was coming from history, ignore automatic recording");
			}
		}
	}

	/**
	 * Restores the selected entry, the current time, the displayed page and the recording
	 * entries, which the database marks with recording = 1. Returns the recording entries.
	 */
	private LinkedList<Entry> restoreTimelineWithRecordingEntries(SharedPreferences prefs)
	{
		String entryId = getStringPreference(prefs, "tecordLineSelectedEntry");
		Entry entry = entryId != null ? overallEntryTimeline.getEntryByID(entryId) : null;
		if (entry != null)
		{
			overallEntryTimeline.setSelectedEntry(entry);
		}

		long currentTime = prefs.getLong("currentTime", System.currentTimeMillis());
		overallEntryTimeline.setCurrentTime(currentTime);

		ViewType viewType;
		try
		{
			viewType = ViewType.valueOf(prefs.getString("viewType", ViewType.RECORD.name()));
		}
		catch (IllegalArgumentException e)
		{
			// Older versions stored other names under this key.
			viewType = ViewType.RECORD;
		}
		setViewTypeCurrent(viewType);

		LinkedList<Entry> recordingEntries = new LinkedList<Entry>();
		Cursor cursor = getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, "recording = ?", new String[] { "1" }, null);
		if (cursor != null)
		{
			// The objects already shown in the timeline are kept, so listeners and the record
			// lines see the same instances.
			for (Entry recordingEntry : TimeRecorderProvider.loadEntries(cursor, DataMediator.INSTANCE.getTaskMap()))
			{
				Entry knownEntry = overallEntryTimeline.getEntryByID(recordingEntry.getEntryID());
				if (knownEntry != null)
				{
					knownEntry.setRecording(true);
					recordingEntries.add(knownEntry);
				}
				else
				{
					overallEntryTimeline.addEntry(recordingEntry, false);
					recordingEntries.add(recordingEntry);
				}
			}
		}
		overallEntryTimeline.setRecordingEntries(recordingEntries);

		if (prefs.contains("recordLineSelectedEntry"))
		{

			String entryID = getStringPreference(prefs, "recordLineSelectedEntry");
			String projectID = getStringPreference(prefs, "recordLineSelectedEntryProject");

			// Priority order: a stored entry id first, then the project's recording entry (the
			// last match wins), then the first recording entry.
			if (entryID != null)
			{
				Entry selectedEntry = overallEntryTimeline.getEntryByID(entryID);
				if (selectedEntry != null)
				{
					recordLineGroup.getOverallRecordLine().setSelectedEntry(selectedEntry, false);
				}
			}
			else if (projectID != null)
			{
				for (Entry recordingEntry : recordingEntries)
				{
					if (recordingEntry.getProject().getProjectID().equals(projectID))
					{
						recordLineGroup.getOverallRecordLine().setSelectedEntry(recordingEntry, false);
					}
				}
			}
			else if (!EntryTimeline.getRecordingEntries().isEmpty())
			{
				recordLineGroup.getOverallRecordLine().setSelectedEntry(EntryTimeline.getRecordingEntries().getFirst(), false);
			}
		}

		// Orientation and duration format come from the app-wide default preferences, not the
		// activity-private ones.
		SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean preventLandscapeMode = appSharedPreferences.getBoolean("preventLandscapeMode", false);

		setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		DataMediator.INSTANCE.setDurationFormat(DurationFormat
				.valueOf(appSharedPreferences.getString("duration_format", DurationFormat.HOUR_MINUTE.name())));

		return recordingEntries;
	}

	/**
	 * Reads a string preference. Versions with numeric ids stored some of these keys as longs;
	 * such a value counts as missing.
	 */
	@Nullable
	private static String getStringPreference(SharedPreferences prefs, String key)
	{
		try
		{
			return prefs.getString(key, null);
		}
		catch (ClassCastException e)
		{
			return null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SUBSCRIBE_REQUEST_CODE)
		{
			handleSubscribeResult(resultCode);
			return;
		}
		else if (requestCode == CHANGE_SUBSCRIPTION_REQUEST_CODE)
		{
			// 137: the market was opened to change the subscription there.
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "onActivityResult change subscription result = " + resultCode);
			return;
		}
		else if (requestCode == SYNC_AND_TEAM_INFO_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				showSubscribePanel();
			}
			return;
		}
		else if (requestCode == ACCOUNT_PICKER_ANDROID_REQUEST_CODE || requestCode == ACCOUNT_PICKER_WEB_REQUEST_CODE)
		{
			handleAccountPickerResult(requestCode == ACCOUNT_PICKER_ANDROID_REQUEST_CODE
					? AuthorizationHelper.SubscriptionType.ANDROID : AuthorizationHelper.SubscriptionType.WEB, resultCode, data);
			return;
		}
		else if (requestCode == GoogleDriveManager.ACTIVITY_RESULT_GOOGLE_DRIVE_CONNECT)
		{
			if (resultCode == RESULT_OK && data != null)
			{
				new GoogleDriveManager().handleSignInResult(this, data);
			}
			return;
		}
		else if (requestCode == LOCATION_SETTINGS_REQUEST_CODE)
		{
			// The location settings were changed as asked; the permissions come next.
			if (resultCode == RESULT_OK)
			{
				LocationHelper.getInstance().checkLocationPermissions(this, LOCATION_PERMISSIONS_REQUEST_CODE);
			}
			return;
		}

		if (resultCode == RESULT_OK)
		{
			if (data == null)
			{
				return;
			}
			if (requestCode == EDIT_ENTRY_REQUEST_CODE)
			{
				final Entry e = DataMediator.INSTANCE.getEditingEntry();
				if (e == null)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult editingEntry was not set");
					return;
				}
				// Clone before any change, so the adjacent-entry adjustment can compare the old
				// span with the new one.
				Entry oldEntry = e.clone();

				Bundle bundle = data.getExtras();
				final String projectID = bundle.getString("project_id");
				final String task = bundle.getString("task");
				long startMillis = bundle.getLong("entry_start");
				long endMillis = bundle.getLong("entry_end");
				int timeZoneOffset = bundle.getInt("timezone_offset", e.getTimeZoneOffset());
				String taskDetail = bundle.getString("task_detail");
				boolean taskDetailFavor = bundle.getBoolean("task_detail_favor", true);
				boolean showToast = bundle.getBoolean("show_toast", false);

				ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "Received data " + startMillis + ", " + endMillis);

				boolean newEntry = false;
				// An entry without id has not been stored yet. This decides between insert and
				// update further down.
				if (e.getEntryID() == null)
				{
					newEntry = true;
				}

				Project project = DataMediator.INSTANCE.getProject(projectID);
				if (project == null)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult project was null");
					return;
				}
				if (task == null)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult task was null");
					return;
				}
				if (taskDetail == null)
				{
					taskDetail = "";
				}
				// Removed before the entry is changed. The project or times may change, and the
				// entry is re-added at the place of its new day.
				overallEntryTimeline.removeEntry(e, true);

				Entry entry1 = null;

				// Reuse the project's task with this name, or create one when there is none or
				// the query returned no cursor.
				Cursor cursor = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, "project_id=? AND name=?",
						new String[] { project.getProjectID(), task }, null);
				String taskID;
				if (cursor != null && cursor.moveToNext())
				{
					taskID = cursor.getString(cursor.getColumnIndex("_id"));
					ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "using existing task with taskID = " + taskID);
				}
				else
				{
					taskID = createTask(project, task, null, null, 0).getTaskID();
				}
				if (cursor != null)
				{
					cursor.close();
				}
				ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "set entry to taskID = " + taskID);

				// entry spans midnight: store the part up to midnight separately
				if (endMillis < startMillis)
				{
					long startDate = startMillis;
					long endDate = DateUtil.getDateFast(startDate, 24, 0, 0);

					Entry entry2 = new Entry(startDate, endDate, timeZoneOffset, project, task, taskID, taskDetail, taskDetailFavor, null, SyncState.NORMAL, false, false, null);
					entry2 = createEntry(entry2);
					if (entry2 != null)
					{
						overallEntryTimeline.addEntry(entry2, true);
					}

					entry1 = entry2;
					startMillis = DateUtil.getDateFast(startDate, 24, 0, 0);
					endMillis += DateUtil.MILLIS_PER_DAY;
				}
				e.setProject(project);
				e.setTaskID(taskID);
				e.setTask(task);
				e.setEntryStartEnd(startMillis, endMillis);
				e.setTimeZoneOffset(timeZoneOffset);
				e.setTaskdetail(taskDetail);
				e.setTaskdetailFavor(taskDetailFavor);

				if (newEntry)
				{
					if (createEntry(e) == null)
					{
						ch.talnofen.tm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "onActivityResult entry was not stored " + e);
					}
				}
				else
				{
					updateEntry(this, e, SyncState.NORMAL, false, false, false);
				}
				DataMediator.INSTANCE.setLastSelectedTaskID(project.getProjectID(), taskID);

				overallEntryTimeline.addEntry(e, true);

				overallEntryTimeline.setSelectedEntry(e);

				// The record line only gets a selection when the entry starts today; otherwise its
				// selection is cleared.
				if (DateUtil.isToday(new Date(e.getEntryStart())))
				{
					recordLineGroup.getOverallRecordLine().setSelectedEntry(e, true);
				}
				else
				{
					recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
				}

				if (showToast)
				{
					final Toast toast = Toast.makeText(this, R.string.entry_recorded, Toast.LENGTH_SHORT);
					toast.show();
				}
				if (!newEntry)
				{
					AdjacentEntriesHelper helper = new AdjacentEntriesHelper(this);
					// When the entry was split, the neighbours are adjusted against the part
					// before midnight.
					if (entry1 == null)
					{
						entry1 = e;
					}
					helper.adjustAdjacentEntries(oldEntry, entry1);
				}
			}
			else if (requestCode == EDIT_RECORDING_ENTRY_REQUEST_CODE)
			{
				Entry e = DataMediator.INSTANCE.getEditingEntry();
				if (e == null)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult editingEntry was not set");
					return;
				}
				Entry oldEntry = e.clone();

				Bundle bundle = data.getExtras();
				long startMillis = bundle.getLong("entry_start");
				// A start time in the future is rejected and only logged. The recording entry is
				// stored and the neighbours adjusted either way.
				if (startMillis < System.currentTimeMillis())
				{
					String taskDetail = bundle.getString("task_detail");
					String task = bundle.getString("task");

					overallEntryTimeline.removeEntry(e, false);

					// The end is set to one millisecond after the new start; the timer moves it on.
					e.setEntryStartEnd(startMillis, startMillis + 1);
					e.setTimeZoneOffset(bundle.getInt("timezone_offset", e.getTimeZoneOffset()));

					if (taskDetail == null)
					{
						taskDetail = "";
					}
					e.setTaskdetail(taskDetail);
					e.setTaskdetailFavor(bundle.getBoolean("task_detail_favor", true));
					if (task != null && !task.isEmpty() && !task.equals(e.getTask()))
					{
						Task taskRecord = createTask(e.getProject(), task, null, null, 0);
						e.setTask(taskRecord.getTask());
						e.setTaskID(taskRecord.getTaskID());
					}

					overallEntryTimeline.addEntry(e, false);
					overallEntryTimeline.notifyContentChanged();
				}
				else
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "onActivityResult trying to set recording entry start>current time");
				}

				overallEntryTimeline.updateRecordingEntry(e);

				AdjacentEntriesHelper helper = new AdjacentEntriesHelper(this);
				helper.adjustAdjacentEntries(oldEntry, e);
			}
		}
		else
		{
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "Received result " + resultCode);
			// A recording too short to store, stopped for editing, is still stored as running: a
			// cancelled edit discards it.
			Entry e = DataMediator.INSTANCE.getEditingEntry();
			if (requestCode == EDIT_ENTRY_REQUEST_CODE && e != null && !e.isRecording() && e.getEntryID() != null)
			{
				Cursor cursor = getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, new String[] { "_id" },
						"_id=? AND recording=?", new String[] { e.getEntryID(), "1" }, null);
				if (cursor != null && cursor.getCount() > 0)
				{
					overallEntryTimeline.discardTooShortRecording(e);
				}
				IOUtil.closeSilently(cursor);
			}
		}

		DataMediator.INSTANCE.setEditingEntry(null);
	}

	/**
	 * Answers of SubscribeActivity: 131 and 132 go on with a web subscription, 133 with a Google
	 * Play subscription; in each case the sync account is chosen next.
	 */
	private void handleSubscribeResult(int resultCode)
	{
		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "handleSubscribeResult resultCode = " + resultCode);
		if (resultCode == 131 || resultCode == 132)
		{
			SyncUtil.getInstance().setBlockNewRemoteProcess(true);
			AuthorizationHelper.getInstance().selectAccount(this, AuthorizationHelper.SubscriptionType.WEB);
		}
		else if (resultCode == 133)
		{
			SyncUtil.getInstance().setBlockNewRemoteProcess(true);
			AuthorizationHelper.getInstance().selectAccount(this, AuthorizationHelper.SubscriptionType.ANDROID);
		}
	}

	/**
	 * The account chosen in the Google sign-in picker is checked and registered for the given
	 * subscription type.
	 */
	private void handleAccountPickerResult(final AuthorizationHelper.SubscriptionType subscriptionType, int resultCode, @Nullable Intent data)
	{
		if (resultCode != RESULT_OK || data == null)
		{
			ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "handleAccountPickerResult no account selected, resultCode = " + resultCode);
			SyncUtil.getInstance().setBlockNewRemoteProcess(false);
			Toast.makeText(this, R.string.no_google_account_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		GoogleSignIn.getSignedInAccountFromIntent(data)
				.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
				{
					@Override
					public void onSuccess(GoogleSignInAccount googleSignInAccount)
					{
						AuthorizationHelper.getInstance().performAuthCheck(TimeRecorderActivity.this, googleSignInAccount.getEmail(), subscriptionType);
					}
				})
				.addOnFailureListener(new OnFailureListener()
				{
					@Override
					public void onFailure(@NonNull Exception e)
					{
						ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "handleAccountPickerResult sign in failed", e);
						SyncUtil.getInstance().setBlockNewRemoteProcess(false);
						Toast.makeText(TimeRecorderActivity.this, R.string.no_google_account_selected, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_PERMISSIONS_REQUEST_CODE)
		{
			boolean granted = grantResults.length > 0;
			for (int grantResult : grantResults)
			{
				granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
			}
			if (granted)
			{
				LocationHelper.getInstance().startLocationListener(this);
			}
		}
	}

	/**
	 * Stores all entries in one bulkInsert. Unlike createEntry, there is no duplicate check, no
	 * project/task check and no lastStoredEntry update. Entries without id get a new one.
	 */
	public void createEntries(@NotNull ArrayList<Entry> entries)
	{
		ContentValues[] entriesToInsert = new ContentValues[entries.size()];
		final Map<Domain, int[]> entryCountsPerDomain = new HashMap<Domain, int[]>();

		for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++)
		{
			final Entry e = entries.get(i);

			e.truncateSeconds();
			if (e.getEntryID() == null)
			{
				e.setEntryID(UUID.randomUUID().toString());
			}
			e.setLastChange(DateUtil.getDatabaseFormatDateString(new Date()));

			ContentValues cv = createEntryContentValues(e, e.getSyncState());
			entriesToInsert[i] = cv;

			int[] count = entryCountsPerDomain.get(e.getProject().getDomain());
			if (count == null)
			{
				count = new int[] { 0 };
				entryCountsPerDomain.put(e.getProject().getDomain(), count);
			}
			count[0]++;
		}

		int rowsInserted = TimeRecorderProvider.bulkInsertEntries(this, entryCountsPerDomain, entriesToInsert);
		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "createEntries rowsInserted = " + rowsInserted);
	}

	/**
	 * Inserts the entry with its own recording flag; see createEntry(Entry, boolean).
	 */
	@Nullable
	public Entry createEntry(@NotNull Entry e)
	{
		return createEntry(e, e.isRecording());
	}

	/**
	 * Inserts one entry under a new id (when it has none) and returns it. Returns null without
	 * touching the database when e equals the last stored entry, or when storing fails. "Equal"
	 * here means the same task, task detail, start and end; project and task id are not compared.
	 */
	@Nullable
	public Entry createEntry(@NotNull Entry e, boolean recording)
	{
		synchronized (ENTRY_LOCK)
		{
			// A recording keeps its exact start, against which its length is checked when it stops.
			if (!recording)
			{
				e.truncateSeconds();
			}

			// skip storing an entry identical to the last stored one
			if (lastStoredEntry == null
					|| !e.getTask().equals(lastStoredEntry.getTask())
					|| !e.getTaskdetail().equals(lastStoredEntry.getTaskdetail())
					|| e.getEntryStart() != lastStoredEntry.getEntryStart()
					|| e.getEntryEnd() != lastStoredEntry.getEntryEnd())
			{
				try
				{
					// Runs before insert, so an entry whose task is missing or belongs to another
					// project is not written.
					checkEntryProjectTaskRelation(e);
				}
				catch (RuntimeException ex)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "createEntry not stored: " + e, ex);
					return null;
				}

				if (e.getEntryID() == null)
				{
					e.setEntryID(UUID.randomUUID().toString());
				}
				e.setRecording(recording);
				e.setLastChange(DateUtil.getDatabaseFormatDateString(new Date()));
				// A new row is a local change to be synchronized, unless its task is local only.
				if (e.getSyncState() != SyncState.NO_SYNC_LOCAL_ONLY)
				{
					e.setSyncState(SyncState.NORMAL);
				}

				ContentValues cv = createEntryContentValues(e, e.getSyncState());
				try
				{
					TimeRecorderProvider.insertEntry(this, e.getProject().getDomain(), cv);
				}
				catch (SQLException ex)
				{
					ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "createEntry insert failed: " + e, ex);
					return null;
				}

				// Keep a clone, so that later edits to e cannot change what the next call compares
				// against.
				lastStoredEntry = e.clone();

				ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "inserted new entry with entryID = " + e.getEntryID());

				return e;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Resets the duplicate guard of createEntry, so the next entry is stored even if it equals the
	 * last one.
	 */
	public void clearLastStoredEntry()
	{
		synchronized (ENTRY_LOCK)
		{
			lastStoredEntry = null;
		}
	}

	/**
	 * Throws a RuntimeException unless the task row with e's task id exists and has e's project
	 * id. The cursor is closed on every path.
	 */
	public void checkEntryProjectTaskRelation(Entry e)
	{
		Cursor cursor = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, "_id=?",
				new String[] { String.valueOf(e.getTaskID()) }, null);
		try
		{
			if (cursor != null && cursor.moveToNext())
			{
				String projectID = cursor.getString(cursor.getColumnIndex("project_id"));
				if (!projectID.equals(e.getProject().getProjectID()))
				{
					throw new RuntimeException("Entry has wrong project set: " + e.getProject() + " " + e.getTaskID());
				}
			}
			else
			{
				throw new RuntimeException("Task with id " + e.getTaskID() + " does not exist.");
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Stores a changed entry with the given sync state and refreshes it in the overall timeline.
	 */
	public Entry updateEntry(Entry e, SyncState syncState, boolean quickSave, boolean updateLocation)
	{
		return updateEntry(this, e, syncState, quickSave, updateLocation, true);
	}

	/**
	 * Writes the entry row and returns the entry, or null when nothing was stored. A missing row is
	 * inserted. quickSave skips the check of the entry's project and task, updateLocation writes the
	 * location column too, and notifyTimeline refreshes the entry in the overall timeline, which
	 * must then happen on the UI thread.
	 */
	public static Entry updateEntry(TimeRecorderActivity timeRecorderActivity, Entry e, SyncState syncState, boolean quickSave, boolean updateLocation, boolean notifyTimeline)
	{
		return updateEntry(timeRecorderActivity, e, syncState, quickSave, updateLocation, notifyTimeline, true, true);
	}

	/**
	 * As above; insertWhenMissing decides whether a missing row is inserted, and setLastChange
	 * whether last_change is set to now (otherwise only an entry without one gets it).
	 */
	public static Entry updateEntry(TimeRecorderActivity timeRecorderActivity, Entry e, SyncState syncState, boolean quickSave, boolean updateLocation, boolean notifyTimeline,
									boolean insertWhenMissing, boolean setLastChange)
	{
		e.truncateSeconds();

		if (!quickSave)
		{
			try
			{
				timeRecorderActivity.checkEntryProjectTaskRelation(e);
			}
			catch (RuntimeException ex)
			{
				ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "updateEntry not stored: " + e, ex);
				return null;
			}
		}

		if (setLastChange || e.getLastChange() == null)
		{
			e.setLastChange(DateUtil.getDatabaseFormatDateString(new Date()));
		}
		e.setSyncState(syncState);

		ContentValues cv = timeRecorderActivity.createEntryContentValues(e, syncState);
		cv.remove("_id");
		if (!updateLocation)
		{
			cv.remove("location");
		}

		int updatedRows = 0;
		if (e.getEntryID() != null)
		{
			updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, cv, "_id=?",
					new String[] { e.getEntryID() });
		}
		ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "updated existing entry with entryID = " + e.getEntryID() + ", updated rows = " + updatedRows);

		if (updatedRows == 0)
		{
			if (!insertWhenMissing)
			{
				return null;
			}
			if (e.getEntryID() == null)
			{
				e.setEntryID(UUID.randomUUID().toString());
			}
			cv.put("_id", e.getEntryID());
			cv.put("location", e.getLocation());
			try
			{
				TimeRecorderProvider.insertEntry(timeRecorderActivity, e.getProject().getDomain(), cv);
			}
			catch (SQLException ex)
			{
				ch.talnofen.tm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "updateEntry insert failed: " + e, ex);
				return null;
			}
		}

		if (notifyTimeline && timeRecorderActivity.overallEntryTimeline != null)
		{
			timeRecorderActivity.overallEntryTimeline.replaceEntry(e, true);
		}
		return e;
	}

	/**
	 * Builds a full entry row, id included, with the given sync state.
	 */
	public ContentValues createEntryContentValues(Entry e, SyncState syncState)
	{
		ContentValues cv = new ContentValues();
		cv.put("_id", e.getEntryID());
		cv.put("project_id", e.getProject().getProjectID());
		cv.put("task_id", e.getTaskID());
		cv.put("entry_start", e.getEntryStart());
		cv.put("entry_end", e.getEntryEnd());
		cv.put("timezone_offset", e.getTimeZoneOffset());
		cv.put("task_detail", e.getTaskdetail());
		cv.put("task_detail_favor", e.isTaskdetailFavor() ? 1 : 0);
		cv.put("sync_state", syncState.getCode());
		cv.put("last_change", e.getLastChange() != null ? e.getLastChange() : DateUtil.getDatabaseFormatDateString(new Date()));
		cv.put("recording", e.isRecording() ? 1 : 0);
		cv.put("take_server_stop_time", e.isTakeServerStopTime() ? 1 : 0);
		cv.put("location", e.getLocation());
		return cv;
	}

	/**
	 * Takes an entry that the server deleted out of the overall timeline and the selection,
	 * without touching the database.
	 */
	public void removeEntryFromCache(Entry entry, boolean notify)
	{
		overallEntryTimeline.removeEntry(entry, notify);
		if (recordLineGroup != null && entry.equals(recordLineGroup.getOverallRecordLine().getSelectedEntry()))
		{
			recordLineGroup.getOverallRecordLine().setSelectedEntry(null, notify);
		}
	}

	/**
	 * Shows the running entries again on freshly built record buttons, the overall record lines and
	 * the notification.
	 */
	public void refaceRecordingEntries()
	{
		if (overallEntryTimeline == null)
		{
			return;
		}
		overallEntryTimeline.firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
		if (recordLineGroup != null)
		{
			recordLineGroup.getOverallRecordLine().update();
			recordLineGroup.getOverallRecordLineSmall().update();
			recordLineGroup.postInvalidate();
			overallEntryTimeline.updateRecordingNotification();
		}
	}

  public void updateEntryProjectId(final String entryId, final String correctProjectId) {
    ContentValues values = new ContentValues();
    values.put("project_id", correctProjectId);
    final int updatedRows = getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, values, "_id=?",
      new String[]{String.valueOf(entryId)});
    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "updated existing entry with entryID = " + entryId + ", updated rows = " + updatedRows);
  }

  /**
   * Returns the project's task with this name, or inserts a new one with the extras and the
   * location interval (minutes; 0 = no location) and returns that.
   */
  @NotNull
  public Task createTask(@NotNull final Project project, @NotNull final String task, final String extra1, final String extra2, final int locationInterval) {
    // If the project already has a task with exactly this name, that task is returned and no row
    // is inserted.
    ArrayList<Task> tasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
    if (tasks != null) {
      for (Task t : tasks) {
        if (t.getTask().equals(task)) {
          return t;
        }
      }
    }

    final String taskID = UUID.randomUUID().toString();
    final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
    final int sortOrder = tasks != null ? tasks.size() : 0;
    // New tasks are marked NORMAL so they are picked up for synchronization; a task without name
    // stays local.
    final SyncState syncState = task.isEmpty() ? SyncState.NO_SYNC_LOCAL_ONLY : SyncState.NORMAL;
    ContentValues values = createTaskContentValues(project, taskID, task, extra1, extra2, lastChange, true, locationInterval, sortOrder, syncState);
    final Uri result = TimeRecorderProvider.insertTask(this, project.getDomain(), values);
    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "created new task with id = " + taskID + " and taskUri = " + result);

    // The flags for taking over the last detail follow the global settings, as for stored tasks
    // that do not set them.
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    Task retVal = new Task(project, task, taskID, extra1, extra2, TaskState.NORMAL, syncState, true, locationInterval,
      preferences.getBoolean("take_over_last_used_detail", true),
      preferences.getBoolean("show_option_panel_when_take_over_last_used_detail", true), sortOrder);
    retVal.setLastChange(lastChange);

    updateTask(retVal);

    return retVal;
  }

  /**
   * Builds a task row for inserting. The two flags for taking over the last detail are left to
   * the table default, which means "as the global setting".
   */
  public ContentValues createTaskContentValues(Project project, String id, String name, String extra1, String extra2, String lastChange, boolean active,
                                               Integer locationInterval, int sortOrder, SyncState syncState) {
    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("name", name);
    values.put("project_id", project.getProjectID());
    values.put("extra_1", extra1);
    values.put("extra_2", extra2);
    values.put("state", TaskState.NORMAL.getCode());
    values.put("sort_order", sortOrder);
    values.put("active", active ? 1 : 0);
    values.put("include_location", locationInterval != null ? locationInterval : 0);
    values.put("sync_state", syncState.getCode());
    values.put("last_change", lastChange);
    return values;
  }

  public void renameTask(Task task, String newTaskText) {
    final String oldTaskText = task.getTask();
    final RecordLine recordLine = recordLineGroup.lookupRecordLine(task.getProject());
    {
      final ArrayList<Task> tasks = DataMediator.INSTANCE.getProjectTasks(task.getProject().getProjectID());
      Task existingTaskWithSameName = null;

      // The loop looks for another task in the same project that already has the new name, and
      // the first match decides whether to rename or merge.
      for (Task currentTask : tasks) {
        if (currentTask != task && currentTask.getTask().equals(newTaskText)) {
          existingTaskWithSameName = currentTask;
          break;
        }
      }

      if (existingTaskWithSameName == null) {

        // simply rename the task

        final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
        ContentValues values = new ContentValues();
        values.put("name", newTaskText);
        values.put("project_id", task.getProject().getProjectID());
        values.put("sync_state", SyncState.NORMAL.getCode());
        values.put("last_change", lastChange);
        getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?",
          new String[]{String.valueOf(task.getTaskID())});

        task.setTask(newTaskText);
        task.setSyncState(SyncState.NORMAL);
        task.setLastChange(lastChange);
        DataMediator.INSTANCE.replaceTask(task);

        overallEntryTimeline.updateEntriesTaskText(task);

        // Record line slots show the task, so the slot with the old name is refreshed.
        if (recordLine != null) {
          recordLine.replaceTask(task, task);
          recordLine.updateTaskFields();
          // After the rename two slots can hold the same name, so duplicates are dropped.
          recordLine.removeDuplicateTasks();
        }

        // Running recordings keep their own copy of the name and must be updated to show the new
        // name.
        for (Entry recordingEntry : EntryTimeline.getRecordingEntries()) {
          if (recordingEntry.getProject().getProjectID().equals(task.getProject().getProjectID()) &&
            recordingEntry.getTaskID().equals(task.getTaskID())) {
            recordingEntry.setTask(newTaskText);
          }
        }
        if (!EntryTimeline.getRecordingEntries().isEmpty()) {
          // The old value is null so listeners always see a change. The event is only fired when
          // something is recording.
          overallEntryTimeline.firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
        }
      } else {

        // rename the task to an existing task -> merge tasks

        overallEntryTimeline.updateEntriesTask(task, existingTaskWithSameName);

        TimeRecorderProvider.deleteTask(this, task);

        tasks.remove(task);

        if (recordLine != null) {
          // After the merge the slot of the merged task shows the surviving task; the dedupe
          // below drops a second slot of it.
          recordLine.replaceTask(task, existingTaskWithSameName);
          recordLine.removeDuplicateTasks();
        }

        for (Entry recordingEntry : EntryTimeline.getRecordingEntries()) {
          if (recordingEntry.getProject().getProjectID().equals(task.getProject().getProjectID()) &&
            recordingEntry.getTaskID().equals(task.getTaskID())) {
            // Running recordings take both the name and the id of the surviving task, because the
            // merged task's id no longer exists.
            recordingEntry.setTask(existingTaskWithSameName.getTask());
            recordingEntry.setTaskID(existingTaskWithSameName.getTaskID());
          }
        }
        if (!EntryTimeline.getRecordingEntries().isEmpty()) {
          overallEntryTimeline.firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
        }
        favoriteTasks.remove(task);
        recentUsedTasks.remove(task);
        recentUsedTasksForNotification.remove(task);
      }
      ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "renamed task " + oldTaskText + " to " + newTaskText);
    }
  }

  public void deleteTask(Task task) {
    {
      // The loop walks a copy, so it is not disturbed if stopRecording changes the live list.
      // Matching is by task id only.
      final LinkedList<Entry> recordingEntries = new LinkedList<Entry>(EntryTimeline.getRecordingEntries());
      for (Entry recordingEntry : recordingEntries) {
        if (recordingEntry.getTaskID().equals(task.getTaskID())) {
          overallEntryTimeline.stopRecording(recordingEntry, false, false, false);
        }
      }

      final RecordLine recordLine = recordLineGroup.lookupRecordLine(task.getProject());
      if (recordLine != null) {
        // Slots are blanked rather than removed, so the positions of the other slots stay the
        // same.
        recordLine.removeTaskFromSlot(task.getTask());
      }

      // Deletes the entries in the database and in the timeline.
      overallEntryTimeline.removeEntriesOfTask(task);

      // The overall selection is cleared because the selected entry may be one of the entries just
      // removed.
      recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);

      TimeRecorderProvider.deleteTask(this, task);

      final ArrayList<Task> tasks = DataMediator.INSTANCE.getProjectTasks(task.getProject().getProjectID());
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
      favoriteTasks.remove(task);
      recentUsedTasks.remove(task);
      recentUsedTasksForNotification.remove(task);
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
    ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity",
      "updated " + updateCount + " rows (task id = " + task.getTaskID() + ") with state " + taskState);

    overallEntryTimeline.notifyTaskStateChanged();
  }

  /**
   * Stores each task's sort order, which the caller has already set on the tasks, in the
   * background.
   */
  public void saveTaskOrder(@NotNull final Task[] tasks) {
    Thread t = new Thread(new Runnable() {
      public void run() {
        for (Task task : tasks) {
          if (task == null) {
            continue;
          }
          ContentValues contentValues = new ContentValues();
          contentValues.put("sort_order", task.getSortOrder());
          getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI,
            contentValues,
            "_id=?",
            new String[]{task.getTaskID()});
        }
      }
    });
    t.start();
  }

  /**
   * Settings of a task: name, extras, location interval and the take-over of the last detail.
   * Only admins of the task may rename it.
   */
  public void showEditTaskDialog(@NotNull final Task task) {
    final LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    final int padding = (int) DisplayUtils.convertDIPtoPixel(this, 10);
    layout.setPadding(padding, padding, padding, padding);

    final EditText nameField = new EditText(this);
    nameField.setSingleLine();
    nameField.setHint(R.string.tra_task_name_hint);
    nameField.setText(task.getTask());
    nameField.setEnabled(SyncUtil.getInstance().isAdmin(this, task));
    layout.addView(nameField);

    final EditText extra1Field = new EditText(this);
    extra1Field.setSingleLine();
    extra1Field.setHint(R.string.tra_extra1_hint);
    extra1Field.setText(task.getExtra1());
    layout.addView(extra1Field);

    final EditText extra2Field = new EditText(this);
    extra2Field.setSingleLine();
    extra2Field.setHint(R.string.tra_extra2_hint);
    extra2Field.setText(task.getExtra2());
    layout.addView(extra2Field);

    final EditText locationIntervalField = new EditText(this);
    locationIntervalField.setSingleLine();
    locationIntervalField.setInputType(InputType.TYPE_CLASS_NUMBER);
    locationIntervalField.setHint(R.string.tra_location_interval_hint);
    locationIntervalField.setText(task.getLocationInterval() > 0 ? String.valueOf(task.getLocationInterval()) : "");
    layout.addView(locationIntervalField);

    final CheckBox autoImportCheckBox = new CheckBox(this);
    autoImportCheckBox.setText(R.string.take_over_last_used_detail_title);
    autoImportCheckBox.setChecked(task.isAutoImportTaskDetails());
    layout.addView(autoImportCheckBox);

    final CheckBox showOptionPanelCheckBox = new CheckBox(this);
    showOptionPanelCheckBox.setText(R.string.show_option_panel_when_take_over_last_used_detail_title);
    showOptionPanelCheckBox.setChecked(task.isShowOptionPanelOnImportTaskdetail());
    layout.addView(showOptionPanelCheckBox);

    final ScrollView scrollView = new ScrollView(this);
    scrollView.addView(layout);

    new AlertDialog.Builder(this)
      .setTitle(R.string.m_task_settings)
      .setView(scrollView)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          final String newName = nameField.getText().toString().trim();
          if (!newName.isEmpty() && !newName.equals(task.getTask())) {
            renameTask(task, newName);
          }

          int locationInterval = 0;
          try {
            locationInterval = Integer.parseInt(locationIntervalField.getText().toString().trim());
          } catch (NumberFormatException e) {
            // empty or not a number: no location
          }
          final String extra1 = extra1Field.getText().toString().trim();
          final String extra2 = extra2Field.getText().toString().trim();
          final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());

          ContentValues values = new ContentValues();
          values.put("extra_1", extra1);
          values.put("extra_2", extra2);
          values.put("include_location", locationInterval);
          values.put("auto_import_taskdetails", autoImportCheckBox.isChecked() ? 1 : 0);
          values.put("show_option_panel_on_import_taskdetails", showOptionPanelCheckBox.isChecked() ? 1 : 0);
          values.put("last_change", lastChange);
          values.put("sync_state", task.getSyncState() == SyncState.NO_SYNC_LOCAL_ONLY ? SyncState.NO_SYNC_LOCAL_ONLY.getCode() : SyncState.NORMAL.getCode());
          getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?", new String[]{task.getTaskID()});

          task.setExtra1(extra1);
          task.setExtra2(extra2);
          task.setLocationInterval(locationInterval);
          task.setAutoImportTaskDetails(autoImportCheckBox.isChecked());
          task.setShowOptionPanelOnImportTaskdetail(showOptionPanelCheckBox.isChecked());
          task.setLastChange(lastChange);
          if (task.getSyncState() != SyncState.NO_SYNC_LOCAL_ONLY) {
            task.setSyncState(SyncState.NORMAL);
          }
          DataMediator.INSTANCE.replaceTask(task);

          recordLineGroup.recreateRecordLines();
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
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
    menu.add(0, 22, 0, R.string.tra_timeline_filter_menu);
    menu.add(0, 11, 0, R.string.preferences).setIcon(R.drawable.ic_menu_preferences);
    menu.add(0, 3, 0, R.string.manage_project_menu).setIcon(R.drawable.ic_menu_manage);
    menu.add(0, 20, 0, R.string.service_menu);
    menu.add(0, 9, 0, R.string.about_menu).setIcon(R.drawable.ic_menu_info_details);

    SubMenu manageDatabase = menu.addSubMenu(0, 15, 0, R.string.manage_data_menu).setIcon(R.drawable.ic_menu_archive);
    manageDatabase.add(0, 12, 0, R.string.export_data_menu);
    manageDatabase.add(0, 13, 0, R.string.delete_entries_menu);
    manageDatabase.add(0, 18, 0, R.string.restore_backup_menu);
    manageDatabase.add(0, 19, 0, R.string.tra_restore_settings_menu);
    manageDatabase.add(0, 17, 0, R.string.menu_log);

    menu.add(0, 16, 0, R.string.feedback_menu).setIcon(R.drawable.ic_menu_friendslist);
    menu.add(0, 21, 0, R.string.tra_support_menu);
    menu.add(0, 23, 0, R.string.tra_thanks_menu);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(final @NotNull Menu menu) {
    boolean parentResult = super.onPrepareOptionsMenu(menu);

    // Menu items for the timeline view are shown only when the timeline is not the current page;
    // project, preference, data, feedback and about items are shown only when it is not.
    final boolean overallViewActive = viewTypeCurrent != ViewType.TIMELINE;
    boolean deleteEntryEnabled = overallEntryTimeline != null && (overallEntryTimeline.getSelectedEntry() != null);
    menu.findItem(8).setVisible(!overallViewActive);
    menu.findItem(22).setVisible(!overallViewActive);
    menu.findItem(1).setVisible(!overallViewActive);
    // Adding an entry needs at least one project.
    menu.findItem(1).setEnabled(!DataMediator.INSTANCE.getProjects().isEmpty());
    menu.findItem(10).setVisible(true);
    menu.findItem(2).setVisible(!overallViewActive);
    // Deleting needs a selected entry in the timeline.
    menu.findItem(2).setEnabled(deleteEntryEnabled);
    menu.findItem(3).setVisible(overallViewActive);
    menu.findItem(11).setVisible(overallViewActive);
    menu.findItem(15).setVisible(overallViewActive);
    menu.findItem(16).setVisible(overallViewActive);
    menu.findItem(9).setVisible(overallViewActive);
    menu.findItem(20).setVisible(overallViewActive);
    menu.findItem(21).setVisible(overallViewActive);
    // Hidden by the thanks screen's checkbox; with tips off that screen stays empty.
    menu.findItem(23).setVisible(overallViewActive && DataMediator.INSTANCE.isShowTipsEnabled()
        && !getPreferences(MODE_PRIVATE).getBoolean("SuppressThanksMenu", false));

    return parentResult;
  }

  @Override
  public boolean onOptionsItemSelected(final @NotNull MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        addNewEntry(overallEntryTimeline);
        return true;

      case 2:
        deleteSelectedEntry();
        return true;

      case 8:
        showGotoDateDialog();
        return true;

      case 22:
        showTimelineFilterDialog();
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

      case 18:
        restoreBackup();
        return true;

      case 19:
        BackupHelper.restoreSettings(this);
        return true;

      case 20:
        showSyncService();
        return true;

      case 21:
        startActivity(new Intent(this, SupportActivity.class));
        return true;

      case 23:
        startActivity(new Intent(this, ThanksActivity.class));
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
        showAddPauseDialog();
        return true;

      case 11:
        final Intent intent = new Intent();
        intent.setClass(TimeRecorderActivity.this, TimeRecorderPreferenceActivity.class);
        startActivity(intent);
        return true;

    }
    return false;
  }

  /**
   * The main menu as a popup at the given button, with the items of the options menu.
   */
  public void showOptionsMenu(@NotNull View anchor) {
    final PopupMenu popupMenu = new PopupMenu(this, anchor);
    onCreateOptionsMenu(popupMenu.getMenu());
    onPrepareOptionsMenu(popupMenu.getMenu());
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // The submenu item only opens its submenu.
        if (item.hasSubMenu()) {
          return false;
        }
        return onOptionsItemSelected(item);
      }
    });
    popupMenu.show();
  }

  /**
   * The "+" popup: a new entry (after the selected entry, if any), a pause, or a new project.
   */
  public void showOptionsAdd(@NotNull View anchor, @Nullable final Entry selectedEntry, @NotNull final ViewType origin) {
    final PopupMenu popupMenu = new PopupMenu(this, anchor);
    final Menu menu = popupMenu.getMenu();
    menu.add(0, 1, 0, R.string.add_entry_menu).setEnabled(!DataMediator.INSTANCE.getProjects().isEmpty());
    menu.add(0, 10, 0, R.string.add_pause_menu);
    menu.add(0, 3, 0, R.string.new_project);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case 1:
            // From the record view the new entry is proposed for today, from the timeline for
            // the day shown there.
            addNewEntry(selectedEntry, origin == ViewType.TIMELINE ? overallEntryTimeline.getCurrentTime() : System.currentTimeMillis(), origin);
            return true;
          case 10:
            showAddPauseDialog(origin == ViewType.TIMELINE ? overallEntryTimeline.getCurrentTime() : System.currentTimeMillis());
            return true;
          case 3:
            showAddProjectDialog();
            return true;
        }
        return false;
      }
    });
    popupMenu.show();
  }

  /**
   * The view options: theme, zoom of the record view, and sorting, collapsing or expanding of the
   * task slots.
   */
  public void showManageViewSubMenu() {
    final SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    final boolean lightTheme = appSharedPreferences.getBoolean("light_theme_enabled", false);
    final String[] items = new String[]{
      getResources().getString(lightTheme ? R.string.tra_dark_theme : R.string.tra_light_theme),
      getResources().getString(R.string.tra_zoom),
      getResources().getString(R.string.tra_sort_task_slots),
      getResources().getString(R.string.tra_collapse_task_slots),
      getResources().getString(R.string.tra_expand_task_slots)
    };
    new AlertDialog.Builder(this)
      .setTitle(R.string.option_menu_title)
      .setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case 0:
              SharedPreferences.Editor editor = appSharedPreferences.edit();
              editor.putBoolean("light_theme_enabled", !lightTheme);
              SharedPreferencesUtil.applyOrCommit(editor);
              storeState();
              // The colours are read in onCreate, so the screen is built again.
              recreate();
              break;
            case 1:
              recordLineGroup.showZoomSlider();
              break;
            case 2:
              recordLineGroup.sortAllTaskslots();
              recordLineGroup.sortAllTaskslotTasks();
              break;
            case 3:
              recordLineGroup.collapsAllTaskslots(true);
              break;
            case 4:
              recordLineGroup.expandAllTaskslots(true);
              break;
          }
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
  }

  /**
   * Asks for a day and scrolls the timeline to it.
   */
  private void showGotoDateDialog() {
        Calendar cal = Calendar.getInstance();
        // The initial date is the day the timeline shows, with hour, minute and second passed as 0.
        long initialDate = DateUtil.getDateFast(overallEntryTimeline.getCurrentTime(), 0, 0, 0);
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
                // The selection is cleared before scrolling to the picked date.
                overallEntryTimeline.setSelectedEntry(null);
                overallEntryTimeline.setScrollToTime(DateUtil.getDateFast(date.getTime(), 12, 0, 0));
              }
            }
          }, year, month, day);
        AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
        datePickerDialog.show();
  }

  /**
   * Lets the user choose which entries the timeline shows: with a selection only the entries of
   * the selected domains, projects or tasks; without one, all entries when hidden elements are
   * included, else those of the visible projects and tasks.
   */
  private void showTimelineFilterDialog() {
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    final DataMediator.Level level = DataMediator.Level.valueOf(prefs.getInt("filter_selection_level_timeline", DataMediator.Level.PROJECT.getCode()));
    SelectElementDialogHelper.getInstance().showElementSelectionList(this, R.string.tra_timeline_filter_menu, level, false, false, false, null, null,
      new ArrayList<Domain>(timelineSelectedDomains), new ArrayList<Project>(timelineSelectedProjects), new ArrayList<Task>(timelineSelectedTasks),
      true, timelineFilterModeCurrent == TimelineFilterMode.ALL_PROJECTS, false,
      new SelectElementsCallback() {
        @Override
        public void update(SelectedElementsResult selectedElementsResult) {
          timelineSelectedDomains.clear();
          timelineSelectedDomains.addAll(selectedElementsResult.getSelectedDomains());
          timelineSelectedProjects.clear();
          timelineSelectedProjects.addAll(selectedElementsResult.getSelectedProjects());
          timelineSelectedTasks.clear();
          timelineSelectedTasks.addAll(selectedElementsResult.getSelectedTasks());
          if (!timelineSelectedDomains.isEmpty() || !timelineSelectedProjects.isEmpty() || !timelineSelectedTasks.isEmpty()) {
            timelineFilterModeCurrent = TimelineFilterMode.SELECTED_PROJECTS;
          } else if (selectedElementsResult.isShowInvisible()) {
            timelineFilterModeCurrent = TimelineFilterMode.ALL_PROJECTS;
          } else {
            timelineFilterModeCurrent = TimelineFilterMode.VISIBLE_PROJECTS;
          }
          SharedPreferences.Editor editor = prefs.edit();
          editor.putInt("filter_selection_level_timeline", selectedElementsResult.getSelectionLevel());
          storeSelectionState(editor);
          SharedPreferencesUtil.applyOrCommit(editor);

          overallEntryTimeline.resetSummary();
          overallEntryTimeline.updateSummary();
          overallEntryTimeline.notifyContentChanged();
          overallEntryTimeline.repaint();
        }
      }, null, null);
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
    BackupHelper.restoreBackup(this);
  }

  public void closeDatabase() {
    getContentResolver().delete(TimeRecorderProvider.Database.CONTENT_URI_CLOSE, null, null);
  }

  /**
   * Adds a pause to the day shown: today on the record view, the timeline's day on the timeline.
   */
  public void showAddPauseDialog() {
    showAddPauseDialog(viewTypeCurrent == ViewType.TIMELINE ? overallEntryTimeline.getCurrentTime() : System.currentTimeMillis());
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
    final ArrayList<Project> normalProjects = new ArrayList<Project>();
    for (Project project : DataMediator.INSTANCE.getProjects()) {
      if (project.getProjectState() == ProjectState.NORMAL) {
        normalProjects.add(project);
      }
    }
    Collections.sort(normalProjects, new Comparator<Project>() {
      @Override
      public int compare(Project project1, Project project2) {
        return project1.getSortOrder() < project2.getSortOrder() ? -1 : (project1.getSortOrder() == project2.getSortOrder() ? 0 : 1);
      }
    });
    // The dialog works on its own array copy; reordering swaps elements in it and persists the new
    // order through saveProjectOrder.
    final Project[] projects = normalProjects.toArray(new Project[normalProjects.size()]);

    // A one-slot array lets the row listeners reach the dialog, which is only created after the
    // adapter. The slot is filled before show, so clicks see a non-null dialog.
    final AlertDialog[] dialogHolder = new AlertDialog[]{null};

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.manage_project_menu);
    builder.setAdapter(new ArrayAdapter<Project>(this, R.layout.project_list_row, R.id.text, projects) {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
          if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.project_list_row, null);
          }

          TextView textView = convertView.findViewById(R.id.text);
          textView.setText(projects[position].getName());
          textView.setHorizontallyScrolling(true);
          textView.setEllipsize(TextUtils.TruncateAt.END);

          Button editButton = convertView.findViewById(R.id.edit_button);
          Drawable editDrawable = getResources().getDrawable(R.drawable.ic_menu_edit);
          // All three button icons are 40 scaled units square.
          editDrawable.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
          editButton.setCompoundDrawables(editDrawable, null, null, null);
          editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              final Project project = projects[position];
              showEditProjectDialog(TimeRecorderActivity.this, null, true, project, null);
              // The edit dialog is opened before the list dialog is dismissed.
              dialogHolder[0].dismiss();
            }
          });

          Button moveUpButton = convertView.findViewById(R.id.move_up_button);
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
                    final Project projectBefore = projects[position - 1];
                    final Project project = projects[position];
                    projects[position - 1] = project;
                    projects[position] = projectBefore;
                    notifyDataSetChanged();
                    saveProjectOrder(projects, true);
                  }
                }
              }, 50);
            }
          });
          // The first row cannot move up and the last row cannot move down.
          moveUpButton.setEnabled(position > 0);

          Button moveDownButton = convertView.findViewById(R.id.move_down_button);
          Drawable moveDownDrawable = getResources().getDrawable(R.drawable.sort_down);
          moveDownDrawable.setBounds(0, 0, ScreenUtils.getScaled(40), ScreenUtils.getScaled(40));
          moveDownButton.setCompoundDrawables(moveDownDrawable, null, null, null);
          moveDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (position < projects.length - 1) {
                    final Project projectAfter = projects[position + 1];
                    final Project project = projects[position];
                    projects[position + 1] = project;
                    projects[position] = projectAfter;
                    notifyDataSetChanged();
                    saveProjectOrder(projects, true);
                  }
                }
              }, 50);
            }
          });
          moveDownButton.setEnabled(position < projects.length - 1);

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
          showAddProjectDialog();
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

    /**
     * Sets each project's sort order to its index in the given array and stores it in the
     * background. With recreateRecordLines the record lines are rebuilt in the new order.
     */
    public void saveProjectOrder(@NotNull final Project[] projects, final boolean recreateRecordLines) {
        for (int i = 0; i < projects.length; i++) {
            final Project project = projects[i];
            project.setSortOrder(i);
        }

        // Provider writes run on a separate thread. The in-memory sort orders are already set, so
        // the rebuild below does not wait for them.
        Thread t = new Thread(new Runnable() {
            public void run() {
                for (Project project : projects) {

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("sort_order", project.getSortOrder());
                    getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                            contentValues,
                            "_id=?",
                            new String[]{String.valueOf(project.getProjectID())});
                }
            }
        });
        t.start();

        if (recreateRecordLines) {
            recordLineGroup.recreateRecordLines();
        }
    }

    /**
     * Project settings from the record line's project menu.
     */
    public void showEditProjectDialog(@NotNull Context context, @Nullable Domain domain, boolean editExisting, @Nullable Project project, @Nullable CallbackProjectList callbackProjectList) {
        showEditProjectDialog(context, domain, editExisting, project, project != null ? project.getSortOrder() : 0, editExisting, editExisting, callbackProjectList);
    }

    /**
     * Edits a project, or with project null creates one in the given domain (or the first domain
     * shown). Each field that changed gets its own provider update and is then mirrored in the
     * Project; unchanged fields cause no write. The hidden option and the delete button are shown
     * only on request. The new or changed project is handed to callbackProjectList.
     */
    public void showEditProjectDialog(@NotNull final Context context, @Nullable final Domain domain, final boolean editExisting, @Nullable final Project projectToEdit,
                                      final int indexProjectSelectionOrigin, final boolean showHiddenOption, final boolean showDeleteButton,
                                      @Nullable final CallbackProjectList callbackProjectList) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(projectToEdit != null ? R.string.edit_project_title : R.string.create_project);

        View view = LayoutInflater.from(context).inflate(R.layout.edit_project_dialog, null);

        final EditText titleField = view.findViewById(R.id.titlefield);
        titleField.setText(projectToEdit != null ? projectToEdit.getName() : "");

        // Holds the chosen colour; the view itself keeps it only with a fixed alpha.
        final int[] selectedColor = new int[]{projectToEdit != null ? projectToEdit.getColor() : TimeRecorderColors.PROJECT_DEFAULT_COLOR};

        final EntryColorView colorField = view.findViewById(R.id.colorfield);
        colorField.setColor(selectedColor[0]);
        colorField.setText(TextUtils.join(", ", DataMediator.INSTANCE.lookupProjectNames(new int[]{selectedColor[0]})));

        final Button editColorButton = view.findViewById(R.id.edit_color_button);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {// RUN UI

                // Palette of 30 colors: the default color first, then 29 hues 12 degrees apart (0,
                // 12, ... 336). Each hue keeps the default color's saturation and value.
                float h[] = new float[3];
                Color.colorToHSV(TimeRecorderColors.PROJECT_DEFAULT_COLOR, h);

                final int COLOR_COUNT = 30;

                ArrayList<Integer> colorList = new ArrayList<Integer>();
                colorList.add(TimeRecorderColors.PROJECT_DEFAULT_COLOR);

                {
                    for (int i = 1; i < COLOR_COUNT; i++) {
                        h[0] = (i - 1) * 12;
                        colorList.add(Color.HSVToColor(h));
                    }
                }

                final Integer[] colors = colorList.toArray(new Integer[colorList.size()]);

                // One-element holder so the item listener can reach the dialog, which is only
                // created after the builder is configured.
                final AlertDialog[] colorDialog = new AlertDialog[1];

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.select_project_color);
                builder.setAdapter(new ArrayAdapter<Integer>(context, R.layout.entry_color_list_row, R.id.text, colors) {
                    @NotNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NotNull ViewGroup parent) {

                        // A row view is inflated only when no convertView is passed in for reuse.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(context).inflate(R.layout.entry_color_list_row, null);
                        }

                        EntryColorView textView = convertView.findViewById(R.id.text);
                        textView.setColor(getItem(position));

                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedColor[0] = colors[which];
                        colorField.setColor(colors[which]);
                        colorField.setText(TextUtils.join(", ", DataMediator.INSTANCE.lookupProjectNames(new int[]{colors[which]})));
                        colorDialog[0].dismiss();
                    }
                })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        ;

                AlertDialog alertDialog = builder.create();
                colorDialog[0] = alertDialog;
                alertDialog.show();
            }
        };

        colorField.setOnClickListener(onClickListener);

        editColorButton.setOnClickListener(onClickListener);

        final CheckBox parallelRecordingCheckBox = view.findViewById(R.id.parallel_recording_check_box);
        parallelRecordingCheckBox.setChecked(projectToEdit != null ? projectToEdit.isFlagSet(1)
                : PreferenceManager.getDefaultSharedPreferences(this).getBoolean("new_projects_parallel_option_enabled", false));

        final CheckBox hiddenCheckBox = view.findViewById(R.id.hiddencheckbox);
        hiddenCheckBox.setChecked(projectToEdit != null && projectToEdit.getProjectState() == ProjectState.HIDDEN);
        hiddenCheckBox.setVisibility(showHiddenOption && projectToEdit != null ? View.VISIBLE : View.GONE);

        alert.setView(view);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { // RUN UI
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is trimmed before comparing, so edits that only add surrounding
                // whitespace cause no write.
                String newProjectText = titleField.getText().toString().trim();

                final Project project;
                if (projectToEdit == null) {
                    if (newProjectText.isEmpty()) {
                        return;
                    }
                    Domain projectDomain = domain != null ? domain : getDomainForNewProject();
                    project = createProject(projectDomain, newProjectText, indexProjectSelectionOrigin, selectedColor[0],
                            parallelRecordingCheckBox.isChecked() ? 1 : 0);
                    recordLineGroup.addRecordLines();
                    showRecordLine(project);
                } else {
                    project = projectToEdit;
                    final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());

                    if (project.getColor() != selectedColor[0]) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("color", selectedColor[0]);
                        contentValues.put("last_change", lastChange);
                        contentValues.put("sync_state", SyncState.NORMAL.getCode());
                        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                                contentValues,
                                "_id=?",
                                new String[]{String.valueOf(project.getProjectID())});
                        project.setColor(selectedColor[0]);
                    }

                    // flag 1 marks parallel recording
                    boolean newParallelRecording = parallelRecordingCheckBox.isChecked();
                    // The flag is toggled only when the checkbox differs, and all flags are stored
                    // together.
                    if (project.isFlagSet(1) != newParallelRecording) {
                        if (project.isFlagSet(1)) {
                            project.removeFlag(1);
                        } else {
                            project.addFlag(1);
                        }

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("flags", project.getFlags());
                        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                                contentValues,
                                "_id=?",
                                new String[]{String.valueOf(project.getProjectID())});

                    }

                    final ProjectState newProjectState = hiddenCheckBox.isChecked()
                            ? ProjectState.HIDDEN
                            : ProjectState.NORMAL;

                    // Recordings of this project are stopped before its state changes. The loop walks
                    // a copy, so stopRecording may change the recording list without disturbing
                    // iteration.
                    if (project.getProjectState() != newProjectState) {
                        LinkedList<Entry> recordingEntries = new LinkedList<Entry>(EntryTimeline.getRecordingEntries());

                        for (Entry recordingEntry : recordingEntries) {
                            if (recordingEntry.getProject().equals(project)) {
                                overallEntryTimeline.stopRecording(recordingEntry, true, false, true);
                            }
                        }

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("state", newProjectState.getCode());
                        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                                contentValues,
                                "_id=?",
                                new String[]{String.valueOf(project.getProjectID())});

                        project.setProjectState(newProjectState);
                    }

                    if (!newProjectText.isEmpty() && !newProjectText.equals(project.getName())) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("name", newProjectText);
                        contentValues.put("last_change", lastChange);
                        contentValues.put("sync_state", SyncState.NORMAL.getCode());
                        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI,
                                contentValues,
                                "_id=?",
                                new String[]{String.valueOf(project.getProjectID())});
                        project.setName(newProjectText);
                        project.setLastChange(lastChange);
                        project.setSyncState(SyncState.NORMAL);
                    }
                    DataMediator.INSTANCE.replaceProject(project);

                    // Hiding or showing a project changes which record lines appear, so they are
                    // rebuilt from all projects.
                    if (project.getProjectState() == ProjectState.HIDDEN) {
                        recordLineGroup.removeRecordLine(project);
                    } else {
                        recordLineGroup.addRecordLines();
                    }
                    overallEntryTimeline.notifyContentChanged();
                    overallEntryTimeline.repaint();
                }

                if (callbackProjectList != null) {
                    ArrayList<Project> projects = new ArrayList<Project>();
                    projects.add(project);
                    callbackProjectList.setProjectsSelected(projects);
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                // cancelled
            }
        });

        if (showDeleteButton && projectToEdit != null) {
            // Delete calls deleteProject, which asks for confirmation.
            alert.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                    deleteProject(projectToEdit);
                }
            });
        }

        alert.show();
    }

    /**
     * The domain a new project goes into when none is given: the first filtered domain, else the
     * first domain by sort order.
     */
    @NotNull
    private Domain getDomainForNewProject() {
        if (domainsFilter != null && !domainsFilter.isEmpty()) {
            return domainsFilter.get(0);
        }
        ArrayList<Domain> domains = DataMediator.INSTANCE.getDomains();
        if (domains.isEmpty()) {
            Domain standardDomain = createStandardDomain();
            DataMediator.INSTANCE.getMapDomainById().put(standardDomain.getDomainID(), standardDomain);
            return standardDomain;
        }
        Collections.sort(domains, new Comparator<Domain>() {
            @Override
            public int compare(Domain domain1, Domain domain2) {
                return domain1.getSortOrder() < domain2.getSortOrder() ? -1 : (domain1.getSortOrder() == domain2.getSortOrder() ? 0 : 1);
            }
        });
        return domains.get(0);
    }

    /**
     * Hides the project: its recordings are stopped and its record line is removed.
     */
    public void makeProjectHidden(@NotNull Project project) {
        setProjectState(project, ProjectState.HIDDEN);
        recordLineGroup.removeRecordLine(project);
    }

    /**
     * Shows a hidden project again and gives its record line the sort order of the project it
     * was chosen instead of.
     */
    public void makeProjectVisible(@NotNull Project project, int indexProjectSelectionOrigin) {
        setProjectState(project, ProjectState.NORMAL);
        project.setSortOrder(indexProjectSelectionOrigin);
        ContentValues contentValues = new ContentValues();
        contentValues.put("sort_order", indexProjectSelectionOrigin);
        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, contentValues, "_id=?", new String[]{project.getProjectID()});
        recordLineGroup.addRecordLine(this, project, RecordLineGroup.RecordLineType.DEFAULT);
        recordLineGroup.saveCurrentVisibleRecordLineGroupOrder();
    }

    private void setProjectState(@NotNull Project project, @NotNull ProjectState projectState) {
        if (project.getProjectState() == projectState) {
            return;
        }
        if (projectState == ProjectState.HIDDEN) {
            for (Entry recordingEntry : new LinkedList<Entry>(EntryTimeline.getRecordingEntries())) {
                if (recordingEntry.getProject().equals(project)) {
                    overallEntryTimeline.stopRecording(recordingEntry, true, false, true);
                }
            }
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", projectState.getCode());
        getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, contentValues, "_id=?", new String[]{project.getProjectID()});
        project.setProjectState(projectState);
        DataMediator.INSTANCE.replaceProject(project);
        overallEntryTimeline.notifyContentChanged();
    }

    private void showImportDataDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.import_data);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {// RUN UI
                String value = input.getText().toString();

                try {
                    final String csvString = value;

                    final Handler handler = new Handler();

                    final ProgressDialog progressDialog = ProgressDialog.show(
                            TimeRecorderActivity.this,
                            "",
                            getResources().getString(R.string.importing_data),
                            true);
                    progressDialog.show();

                    // Snapshot each project's entries before the import starts. importData checks
                    // duplicates against these and adds a list for each project it creates.
                    final HashMap<String, EntryContainerList> entryContainerListPerProjectMap = new HashMap<String, EntryContainerList>();
                    for (Entry entry : overallEntryTimeline.getEntries(0)) {
                        EntryContainerList entryContainers = entryContainerListPerProjectMap.get(entry.getProject().getProjectID());
                        if (entryContainers == null) {
                            entryContainers = new EntryContainerList();
                            entryContainerListPerProjectMap.put(entry.getProject().getProjectID(), entryContainers);
                        }
                        addEntryToContainers(entryContainers, entry);
                    }

                    importing = true;

                    // The import runs off the UI thread. Exceptions are rethrown there as
                    // RuntimeException.
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                importData(entryContainerListPerProjectMap, csvString, handler, progressDialog, true, false);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };

                    t.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }
        });

        alert.show();
    }

    /**
     * Parses CSV rows on the calling thread and creates missing domains, projects, tasks and
     * non-duplicate entries. It then posts the view rebuild to handler. Two row formats are read:
     * the export format, whose first row is a header starting with "Domain" and which is read by
     * column name, and rows of project, task, task detail, start and end.
     * entryContainerListPerProjectMap is keyed by project ID and gains an empty list for each
     * project created here.
     */
    private void importData(final HashMap<String, EntryContainerList> entryContainerListPerProjectMap,
                            @NotNull final String csvString,
                            @NotNull final Handler handler,
                            @NotNull final ProgressDialog progressDialog,
                            final boolean showSummary,
                            final boolean showSplashscreen) throws IOException, InterruptedException, ParseException {
        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData");

        // Start and end columns must match one of the export date patterns.
        final Resources resources = getResources();
        final DateFormat[] dateFormats = new DateFormat[]{
                new SimpleDateFormat(resources.getString(R.string.export_date_format)),
                new SimpleDateFormat(resources.getString(R.string.export_date_format_ampm))};
        final DateFormat[] unravelDateFormats = new DateFormat[]{
                new SimpleDateFormat(resources.getString(R.string.export_date_format_unravel_date) + " " + resources.getString(R.string.export_date_format_unravel_time)),
                new SimpleDateFormat(resources.getString(R.string.export_date_format_unravel_date) + " " + resources.getString(R.string.export_date_format_unravel_time_ampm))};

        {
            // Projects are found by domain and name, or by name alone for rows without domain.
            final HashMap<String, Project> projectMap = new HashMap<String, Project>();
            final HashMap<String, Project> projectByNameMap = new HashMap<String, Project>();

            final ArrayList<Project> allProjects = DataMediator.INSTANCE.getProjects();

            for (int i = 0, projectsSize = allProjects.size(); i < projectsSize; i++) {
                Project project = allProjects.get(i);

                projectMap.put(project.getDomain().getName() + "\n" + project.getName(), project);
                projectByNameMap.put(project.getName(), project);
            }

            CSVReader csvReader = new CSVReader(new StringReader(csvString));
            // Only the first character of the delimiter preference is used, with comma as the
            // default. Rows end at "\n".
            String delimiter = PreferenceManager.getDefaultSharedPreferences(this).getString("csv_column_delimiter", ",");
            csvReader.setColumnDelimiter(delimiter.charAt(0));
            csvReader.setRowDelimiter("\n");

            int entriesImported = 0;
            int duplicates = 0;
            int linesSkipped = 0;

            ArrayList<Entry> entriesToCreate = new ArrayList<Entry>();
            ArrayList<ArrayList<String>> skippedLines = new ArrayList<ArrayList<String>>();

            // Column indexes of the export format, set from its header row.
            HashMap<String, Integer> columns = null;
            boolean firstRow = true;

            while (true) {
                ArrayList<String> tokens = csvReader.getTokens();

                if (tokens == null) {
                    break;
                }

                if (firstRow) {
                    firstRow = false;
                    if (!tokens.isEmpty() && "Domain".equals(tokens.get(0).trim())) {
                        columns = new HashMap<String, Integer>();
                        for (int i = 0; i < tokens.size(); i++) {
                            columns.put(tokens.get(i).trim(), i);
                        }
                        continue;
                    }
                }

                // Blank lines are also counted and kept as skipped lines.
                if (CSVReader.isEmptyLine(tokens)) {
                    linesSkipped++;
                    skippedLines.add(tokens);
                    continue;
                }

                // Columns are project, task, task detail, start and end, or those named in the
                // header. Extra columns are ignored and shorter rows are counted as skipped. Any
                // exception in this block, such as an unparseable date, also counts the row as
                // skipped.
                if (tokens.size() >= 5) {
                    try {
                        String domainName = null;
                        String project;
                        String task;
                        String taskdetail;
                        Date startDate;
                        Date endDate;
                        int timeZoneOffset = -1;
                        if (columns != null) {
                            domainName = tokens.get(columns.get("Domain"));
                            project = tokens.get(columns.get("Project"));
                            task = tokens.get(columns.get("Task"));
                            taskdetail = tokens.get(columns.get("Details"));
                            if (columns.containsKey("Start")) {
                                startDate = parseDate(dateFormats, tokens.get(columns.get("Start")));
                                endDate = parseDate(dateFormats, tokens.get(columns.get("End")));
                            } else {
                                startDate = parseDate(unravelDateFormats, tokens.get(columns.get("Start-Date")) + " " + tokens.get(columns.get("Start-Time")));
                                endDate = parseDate(unravelDateFormats, tokens.get(columns.get("End-Date")) + " " + tokens.get(columns.get("End-Time")));
                            }
                            if (columns.containsKey("TimeZone")) {
                                timeZoneOffset = DateUtil.getTimeZoneOffsetFromText(tokens.get(columns.get("TimeZone")).trim());
                            }
                        } else {
                            project = tokens.get(0);
                            task = tokens.get(1);
                            taskdetail = tokens.get(2);
                            startDate = parseDate(dateFormats, tokens.get(3));
                            endDate = parseDate(dateFormats, tokens.get(4));
                        }

                        long startMillis = startDate.getTime();
                        long endMillis = endDate.getTime();
                        if (timeZoneOffset != -1) {
                            // The file shows the times as they were in the entry's time zone; the
                            // entry stores the instant.
                            int timeZoneDiff = timeZoneOffset - DateUtil.getTimeZoneOffset(startMillis);
                            startMillis -= timeZoneDiff;
                            endMillis -= timeZoneDiff;
                        }

                        // Projects are matched by domain and name. An unknown project is created,
                        // in the named domain if one is given, and later rows reuse it.
                        Project p = domainName != null ? projectMap.get(domainName + "\n" + project) : projectByNameMap.get(project);
                        if (p == null) {
                            Domain domain = domainName != null ? lookupOrCreateDomain(domainName) : getDomainForNewProject();
                            p = createProject(domain, project, DataMediator.INSTANCE.getProjects().size(), TimeRecorderColors.PROJECT_DEFAULT_COLOR, 0);
                            projectMap.put(domain.getName() + "\n" + p.getName(), p);
                            projectByNameMap.put(p.getName(), p);
                        }

                        // A project created by this import gets an empty container list, so the
                        // duplicate check below finds nothing for it.
                        EntryContainerList entryContainers = entryContainerListPerProjectMap.get(p.getProjectID());
                        if (entryContainers == null) {
                            entryContainers = new EntryContainerList();
                            entryContainerListPerProjectMap.put(p.getProjectID(), entryContainers);
                        }

                        Task ta = createTask(p, task, null, null, 0);

                        boolean entryAlreadyExists = false;

                        Entry e = new Entry(startMillis,
                                endMillis,
                                timeZoneOffset,
                                p,
                                ta.getTask(),
                                ta.getTaskID(),
                                taskdetail,
                                null,
                                SyncState.NORMAL,
                                false,
                                false,
                                null);

                        // The entry container to search for duplicates is chosen by this value,
                        // which comes from the start time with zeroed time-of-day arguments. So a
                        // row is only compared with entries in the container found for its start.
                        long dateFast = DateUtil.getDateFast(e.getEntryStartMovedToCurrentTimeZone(), 0, 0, 0);

                        EntryContainer entryContainer = entryContainers.getAtMillis(dateFast, true);

                        if (entryContainer != null) {

                            final ArrayList<Entry> entries = entryContainer.getEntries();

                            for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
                                Entry entry = entries.get(i);
                                // A row counts as a duplicate only when start, end, task name and
                                // task detail all match an existing entry. The project is implied
                                // by the container list being searched. Stored times have no
                                // seconds, so the row's times are compared the same way.
                                if (entry.getEntryStartTruncated() == e.getEntryStartTruncated()
                                        && entry.getEntryEndTruncated() == e.getEntryEndTruncated()
                                        && task.equals(entry.getTask())
                                        && taskdetail.equals(entry.getTaskdetail())) {
                                    entryAlreadyExists = true;
                                    break;
                                }
                            }
                        }

                        if (!entryAlreadyExists) {
                            entriesToCreate.add(e);
                            entriesImported++;
                        } else {
                            duplicates++;
                        }
                    } catch (Exception e) {
                        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData", e);
                        linesSkipped++;
                        skippedLines.add(tokens);
                    }
                } else {
                    linesSkipped++;
                    skippedLines.add(tokens);
                }
            }

            // Entries are written in one batch after all rows are read. Projects and tasks were
            // already created row by row above.
            if (!entriesToCreate.isEmpty()) {
                createEntries(entriesToCreate);
            }

            // Counts are copied into finals so the posted Runnable can capture them.
            final int finalEntriesImported = entriesImported;
            final int finalLinesSkipped = linesSkipped;
            final int finalDuplicates = duplicates;

            // The handler was created on the UI thread. So this rebuild runs there, not on the
            // import thread.
            handler.post(new Runnable() {
                public void run() {
                    // RUN UI
                    try {
                        if (overallEntryTimeline != null) {

                            // The timeline is loaded again from the database, including the
                            // imported entries, and the record lines from all projects.
                            refillGlobalEntryTimeline();

                            recordLineGroup.addRecordLines();

                            setViewTypeCurrent(ViewType.RECORD);

                            // A failed dismiss is only logged, so the flag reset and the summary
                            // still happen.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                Logger.info(TimeRecorderActivity.class.getSimpleName(), "run ", ex);
                            }

                            importing = false;

                            if (showSummary) {
                                String text = getResources().getString(R.string.import_summary_text);

                                // The summary string takes {0} entries imported, {1} lines skipped
                                // and {2} duplicates, and is rendered as HTML.
                                text = text.replace("{0}", String.valueOf(finalEntriesImported));
                                text = text.replace("{1}", String.valueOf(finalLinesSkipped));
                                text = text.replace("{2}", String.valueOf(finalDuplicates));

                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(TimeRecorderActivity.this);
                                alertBuilder.setTitle(R.string.import_result_title)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // close
                                            }
                                        })
                                        .setMessage(Html.fromHtml(text));
                                AlertDialog alert = alertBuilder.create();
                                alert.show();
                            } else if (showSplashscreen) {
                                showSplashscreenWhenNecessary();
                            }

                        }
                    } catch (Exception e) {
                        Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData handling exception", e);
                    }

                }
            });

            Logger.info(TimeRecorderActivity.class.getSimpleName(), "importData finished");
        }
    }

    /**
     * Parses with the first format that accepts the text.
     */
    @NotNull
    private static Date parseDate(@NotNull DateFormat[] dateFormats, @NotNull String text) throws ParseException {
        ParseException firstException = null;
        for (DateFormat dateFormat : dateFormats) {
            try {
                return dateFormat.parse(text.trim());
            } catch (ParseException e) {
                if (firstException == null) {
                    firstException = e;
                }
            }
        }
        throw firstException;
    }

    /**
     * The domain with this name, or a new one when none has it.
     */
    @NotNull
    private Domain lookupOrCreateDomain(@NotNull String domainName) {
        Domain domain = DataMediator.INSTANCE.getMapDomainsByName().get(domainName);
        if (domain == null) {
            domain = createDomain(UUID.randomUUID().toString(), domainName, "", true, DataMediator.INSTANCE.getDomains().size(),
                    DateUtil.getDatabaseFormatDateString(new Date()), null, SyncState.NORMAL);
            DataMediator.INSTANCE.getMapDomainById().put(domain.getDomainID(), domain);
        }
        return domain;
    }

    /**
     * Reads every stored entry of a loaded task into the overall timeline. The project comes from
     * the task, and a differing project_id column is rewritten in the database while loading.
     * Entries marked as recording become the running entries.
     */
    private void loadEntries(HashMap<String, Task> taskMap) {
        Logger.info("TimeRecorderActivity", "Loading entries");
        Cursor ec = getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null);

        if (ec == null) {
            Logger.error("TimeRecorderActivity", "Could not load entries");
        } else {
            LinkedList<Entry> recordingEntries = new LinkedList<Entry>();
            int id = ec.getColumnIndex("_id");
            int entryStart = ec.getColumnIndex("entry_start");
            int entryEnd = ec.getColumnIndex("entry_end");
            int timezoneOffset = ec.getColumnIndex("timezone_offset");
            int projectId = ec.getColumnIndex("project_id");
            int taskId = ec.getColumnIndex("task_id");
            int taskDetail = ec.getColumnIndex("task_detail");
            int taskDetailFavor = ec.getColumnIndex("task_detail_favor");
            int syncState = ec.getColumnIndex("sync_state");
            int lastChange = ec.getColumnIndex("last_change");
            int recording = ec.getColumnIndex("recording");
            int takeServerStopTime = ec.getColumnIndex("take_server_stop_time");
            int location = ec.getColumnIndex("location");
            while (ec.moveToNext()) {
                String taskIDValue = ec.getString(taskId);
                String projectIDValue = ec.getString(projectId);

                // Rows whose task id is not in taskMap are only logged and skipped. They stay in
                // the database and are not shown.
                Task task = taskMap.get(taskIDValue);
                if (task != null) {
                    Project project = task.getProject();
                    String t = task.getTask();
                    String taskID = task.getTaskID();
                    long start = ec.getLong(entryStart);
                    long end = ec.getLong(entryEnd);
                    String taskDetailValue = ec.getString(taskDetail);
                    String entryID = ec.getString(id);
                    // An unknown sync state code throws IllegalArgumentException, which ends the
                    // whole load.
                    SyncState state = SyncState.valueOf(ec.getInt(syncState));

                    // the task's project is authoritative; repair entries stored with another project id
                    if (!task.getProject().getProjectID().equals(projectIDValue)) {
                        updateEntryProjectId(entryID, task.getProject().getProjectID());
                    }

                    Entry e = new Entry(start, end, ec.getInt(timezoneOffset), project, t, taskID, taskDetailValue, ec.getInt(taskDetailFavor) == 1, entryID, state,
                            ec.getInt(recording) == 1, ec.getInt(takeServerStopTime) == 1, ec.getString(location));
                    e.setLastChange(ec.getString(lastChange));
                    // Seconds are cut before the entry reaches the timeline, so the timeline only
                    // ever sees truncated times.
                    e.truncateSeconds();

                    overallEntryTimeline.addEntry(e, false);
                    if (e.isRecording()) {
                        recordingEntries.add(e);
                    }
                } else {
                    Logger.error("TimeRecorderActivity", "task with taskID " + taskIDValue + " not found");
                }
            }
            ec.close();
            overallEntryTimeline.setRecordingEntries(recordingEntries, false, false);
        }
    }

    public void showExportDialog() {
        new ExportDialog(this);
    }

    public void showDeleteEntriesDialog() {
        new DeleteEntriesDialog(this);
    }

    /**
     * Proposes a new entry for the day the timeline shows and hands it to the editor.
     */
    public void addNewEntry(EntryTimeline timeline) {
        if (timeline == null) {
            Logger.error("TimeRecorderActivity", "addNewEntry timeline was null");
        } else {
            addNewEntry(timeline.getSelectedEntry(), timeline.getCurrentTime(), ViewType.TIMELINE);
        }
    }

    /**
     * Proposes a new entry and hands it to the editor; nothing is inserted here. It tries, in
     * order: the gap after the selected entry, one hour after the last entry of the day of
     * refTime, then 08:00 to 09:00 on that day for the last used or first project.
     */
    public void addNewEntry(@Nullable Entry se, long refTime, @NotNull ViewType origin) {
        {
            Project project = DataMediator.INSTANCE.getLastSelectedProject();
            // Without a last used project, the first visible project is used for the 08:00
            // default, and the day's last entry is looked up across all projects.
            if (project == null) {
                for (Project p : DataMediator.INSTANCE.getProjects()) {
                    if (p.getProjectState() == ProjectState.NORMAL && (project == null || p.getSortOrder() < project.getSortOrder())) {
                        project = p;
                    }
                }
            }

            {
                // A gap after the selected entry takes priority: the proposal runs from its end to
                // the next entry and copies its project and task.
                if (se != null) {
                    Long gapEnd = overallEntryTimeline.getEntryAfterGap(se);

                    if (gapEnd != null && gapEnd > se.getEntryEnd()) {
                        Entry e = new Entry(se.getEntryEnd(), gapEnd, se.getTimeZoneOffset(), se.getProject(), se.getTask(), se.getTaskID(),
                                                   "", null, SyncState.NORMAL, false, false, null);
                        editEntry(e, false, false, origin);
                        return;
                    }
                }

                Entry lastEntry = overallEntryTimeline.getLastEntryOfDay(refTime);
                if (lastEntry != null) {
                    // Last millisecond of the day; both ends are clamped to it. Example: a last
                    // entry ending 23:30 gives 23:30 to 23:59:59.999 instead of a span into the
                    // next day. A last entry ending after this bound gives a zero-length entry at
                    // the bound.
                    long max = DateUtil.getDate(new Date(refTime), 23, 59, 59, 999)
                                       .getTime();
                    Entry e = new Entry(Math.min(lastEntry.getEntryEnd(), max),
                                               Math.min(lastEntry.getEntryEnd() + 3600000L, max), -1,
                                               lastEntry.getProject(), lastEntry.getTask(), lastEntry.getTaskID(), "",
                                               null, SyncState.NORMAL, false, false, null);
                    editEntry(e, false, false, origin);
                } else if (project != null) {
                    long start = DateUtil.getDate(new Date(refTime), 8, 0, 0).getTime();
                    long end = DateUtil.getDate(new Date(refTime), 9, 0, 0).getTime();
                    Entry e = new Entry(start, end, -1, project, "", null, "", null, SyncState.NORMAL, false, false, null);
                    editEntry(e, false, false, origin);
                }
            }
        }
    }

    /**
     * Deletes the entry selected in the timeline after confirmation.
     */
    public void deleteSelectedEntry() {
        EntryTimeline timeline = overallEntryTimeline;
        // Without a selected entry, no dialog is shown.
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
                                                                                                     deleteEntry(selectedEntry, true);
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
     * The row is deleted by id, then the entry is removed from the overall timeline; notify tells
     * the timeline's listeners. A running entry is stopped without being stored first.
     */
    public void deleteEntry(Entry entry, boolean notify) {
        {
            if (EntryTimeline.getRecordingEntries().contains(entry)) {
                overallEntryTimeline.stopRecording(entry, false, false, false);
            }

            TimeRecorderProvider.deleteEntry(this, entry);

            overallEntryTimeline.removeEntry(entry, notify);

            // The overall record line may still point at the deleted entry, so its selection is
            // cleared.
            if (entry.equals(recordLineGroup.getOverallRecordLine().getSelectedEntry())) {
                recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
            }
        }
    }

    /**
     * Asks for the name of a new project and, when other projects have tasks, which of their task
     * names the new project gets.
     */
    public void showAddProjectDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.create_project);

        final EditText input = new EditText(this);
        input.setSingleLine();
        alert.setView(input);

        alert.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only surrounding whitespace is removed from the entered name.
                final String projectName = input.getText().toString().trim();
                if (projectName.isEmpty()) {
                    return;
                }

                ConcurrentHashMap<String, ArrayList<Task>> allTasks = DataMediator.INSTANCE.getAllProjectTasks();

                // Task texts from all projects are merged into one list. The set drops duplicates,
                // and the case-insensitive sort below fixes the order shown.
                LinkedHashSet<String> taskTexts = new LinkedHashSet<String>();
                for (ArrayList<Task> tasks : allTasks.values()) {
                    for (Task task : tasks) {
                        if (!task.getTask().isEmpty()) {
                            taskTexts.add(task.getTask());
                        }
                    }
                }

                final String[] t = taskTexts.toArray(new String[taskTexts.size()]);

                Arrays.sort(t, String.CASE_INSENSITIVE_ORDER);

                if (t.length > 0) {
                    final AlertDialog.Builder predefinedTasksDialogBuilder = new AlertDialog.Builder(
                            TimeRecorderActivity.this);
                    predefinedTasksDialogBuilder.setTitle(R.string.define_tasks);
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

                    // Only continue creates the project, and cancel creates nothing.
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
     * Creates the project, its chosen tasks and its record line, then shows the record line. The
     * tasks need the stored project, so this order matters.
     */
    private void createProjectWithTasks(String projectName, ArrayList<String> taskNames) {
        // take the sort order of the first project whose name sorts after the new one
        int sortOrder = 0;
        // Fallbacks: if no name sorts after the new one, the project goes after the last one, and
        // with no normal projects it stays 0. Example: A(1), C(2), E(3) plus new "D" gives 3.
        ArrayList<Project> normalProjects = new ArrayList<Project>();
        for (Project project : DataMediator.INSTANCE.getProjects()) {
            if (project.getProjectState() == ProjectState.NORMAL) {
                normalProjects.add(project);
            }
        }
        Collections.sort(normalProjects, new Comparator<Project>() {
            @Override
            public int compare(Project project1, Project project2) {
                return project1.getSortOrder() < project2.getSortOrder() ? -1 : (project1.getSortOrder() == project2.getSortOrder() ? 0 : 1);
            }
        });
        for (int i = 0; i < normalProjects.size(); i++) {
            Project normalProject = normalProjects.get(i);
            sortOrder = normalProject.getSortOrder() + 1;
            if (normalProject.getName().compareToIgnoreCase(projectName) > 0) {
                sortOrder = normalProject.getSortOrder();
                break;
            }
        }

        // The project row must exist first, because its id is needed for the tasks that follow.
        final boolean parallelRecording = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("new_projects_parallel_option_enabled", false);
        Project project = createProject(getDomainForNewProject(), projectName, sortOrder, TimeRecorderColors.PROJECT_DEFAULT_COLOR, parallelRecording ? 1 : 0);

        for (String taskName : taskNames) {
            createTask(project, taskName, null, null, 0);
        }

        recordLineGroup.addRecordLines();

        showRecordLine(project);
    }

    /**
     * Inserts a new project and puts it into the project cache.
     */
    @NotNull
    public Project createProject(@NotNull Domain domain, @NotNull String name, int sortOrder, int color, int flags) {
        final String projectID = UUID.randomUUID().toString();
        final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
        ContentValues contentValues = createProjectContentValues(domain, projectID, name, null, null, color, false, true, sortOrder, lastChange, SyncState.NORMAL);
        contentValues.put("flags", flags);

        Uri projectUri = TimeRecorderProvider.insertProject(this, domain, contentValues);

        Logger.info("TimeRecorderActivity", "inserted new project with projectID = " + projectID + ", uri = " + projectUri);
        Project project = new Project(domain, name, projectID, null, null, sortOrder, true, color,
                                  ProjectState.NORMAL, SyncState.NORMAL, false, flags);
        project.setLastChange(lastChange);
        DataMediator.INSTANCE.getMapProjectsById().put(projectID, project);
        return project;
    }

    /**
     * Builds a project row for inserting; hidden sets the state HIDDEN, else NORMAL.
     */
    public ContentValues createProjectContentValues(Domain domain, String id, String name, String extra1, String extra2, int color, boolean hidden, boolean active,
                                                    int sortOrder, String lastChange, SyncState syncState) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", id);
        contentValues.put("domain_id", domain.getDomainID());
        contentValues.put("name", name);
        contentValues.put("extra_1", extra1);
        contentValues.put("extra_2", extra2);
        contentValues.put("sort_order", sortOrder);
        contentValues.put("color", color);
        contentValues.put("state", hidden ? ProjectState.HIDDEN.getCode() : ProjectState.NORMAL.getCode());
        contentValues.put("active", active ? 1 : 0);
        contentValues.put("sync_state", syncState.getCode());
        contentValues.put("last_change", lastChange);
        return contentValues;
    }

    /**
     * Deletes the project with its tasks and entries after confirmation.
     */
    public void deleteProject(@NotNull final Project project) {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.delete_project)
                .setMessage(getResources().getString(R.string.really_delete_project).replace("{0}",
                                                                                                    project.getName()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Recordings of the project end without being stored.
                        for (Entry recordingEntry : new LinkedList<Entry>(EntryTimeline.getRecordingEntries())) {
                            if (recordingEntry.getProject().getProjectID().equals(project.getProjectID())) {
                                overallEntryTimeline.stopRecording(recordingEntry, false, false, false);
                            }
                        }

                        // Entries and tasks of the project are deleted before the project row
                        // itself.
                        TimeRecorderProvider.deleteEntriesOfProject(TimeRecorderActivity.this, project);
                        TimeRecorderProvider.deleteTasksOfProject(TimeRecorderActivity.this, project);
                        TimeRecorderProvider.deleteProject(TimeRecorderActivity.this, project);

                        // The overall selection is checked because it may show an entry of the
                        // project.
                        Entry selectedEntry = recordLineGroup.getOverallRecordLine().getSelectedEntry();
                        if (selectedEntry != null) {
                            if (selectedEntry.getProject().equals(project)) {
                                recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
                            }
                        }

                        // The overall timeline keeps entries of all projects, so they are
                        // removed from it as well.
                        overallEntryTimeline.removeEntriesOfProject(project);

                        final ArrayList<Task> projectTasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
                        favoriteTasks.removeAll(projectTasks);
                        recentUsedTasks.removeAll(projectTasks);
                        recentUsedTasksForNotification.removeAll(projectTasks);
                        DataMediator.INSTANCE.removeProjectTasks(project.getProjectID());
                        DataMediator.INSTANCE.getMapProjectsById().remove(project.getProjectID());

                        recordLineGroup.removeRecordLine(project);
                        SyncUtil.getInstance().performSync(TimeRecorderActivity.this, false);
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
        final Cursor propertyCursor = getContentResolver().query(TimeRecorderProvider.Property.CONTENT_URI, null, null, null,
                                                              null);
        dumpTable(databaseDump, propertyCursor);
        propertyCursor.close();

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
     * Resets everything after confirmation. It clears recording entries, the activity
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
                                                                                              overallEntryTimeline
                                                                                                      .setRecordingEntries(
                                                                                                              new LinkedList<Entry>());
                                                                                              SharedPreferences prefs = getPreferences(
                                                                                                      Context.MODE_PRIVATE);
                                                                                              prefs.edit().clear().commit();
                                                                                              getContentResolver()
                                                                                                      .delete(TimeRecorderProvider.Database
                                                                                                                      .CONTENT_URI,
                                                                                                                     null,
                                                                                                                     null);
                                                                                              DataMediator.INSTANCE
                                                                                                      .getAllProjectTasks()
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

	/**
	 * Opens the entry editor. The page origin is shown when the editor returns.
	 */
	public void editEntry(@NotNull Entry entry, boolean recording, boolean showToast, @Nullable ViewType origin) {
		Logger.info("TimeRecorderActivity", "editEntry entry = " + entry);

		// The entry is handed over through DataMediator as well as through the extras below.
		DataMediator.INSTANCE.setEditingEntry(entry);

		if (origin != null) {
			setViewTypeCurrent(origin);
		}

		Intent intent = new Intent(this, TimeRecorderEditEntryActivity.class);

		intent.putExtra("name", entry.getProject().getName());
		intent.putExtra("_id", entry.getProject().getProjectID());
		intent.putExtra("entry_start", entry.getEntryStart());
		intent.putExtra("entry_end", entry.getEntryEnd());
		intent.putExtra("timezone_offset", entry.getTimeZoneOffset());
		intent.putExtra("task", entry.getTask());
		intent.putExtra("task_detail", entry.getTaskdetail());
		intent.putExtra("task_detail_favor", entry.isTaskdetailFavor());
		intent.putExtra("recording", recording);
		intent.putExtra("show_toast", showToast);

		// EDIT_RECORDING_ENTRY_REQUEST_CODE marks an edit while recording and EDIT_ENTRY_REQUEST_CODE a
		// plain edit, so the two results can be told apart.
		if (recording) {
			startActivityForResult(intent, EDIT_RECORDING_ENTRY_REQUEST_CODE);
		} else {
			startActivityForResult(intent, EDIT_ENTRY_REQUEST_CODE);
		}
	}

	/**
	 * Switches to the record page and scrolls the project's record line into view.
	 */
	public void showRecordLine(@NotNull final Project project) {
		// The animation of the pager runs only when the record page is not already on screen.
		if (viewTypeCurrent != ViewType.RECORD) {
			setViewTypeCurrent(ViewType.RECORD);
		}
		// Posted, so the line is found after the pager and the list have been laid out.
		recordLineGroup.post(new Runnable() {
			@Override
			public void run() {
				recordLineGroup.ensureProjectVisible(project.getProjectID());
			}
		});
	}

	/**
	 * Returns null before the timeline exists. All totals are whole seconds. Only entries whose
	 * task is one of visibleTasks count (all tasks when it is null, then allTasks); running
	 * entries count only with includeRecordingEntry. The day, the week (from the first day of the
	 * week setting) and the month of currentTime are summed.
	 */
	@Nullable
	public Summary calcSummary(long currentTime, boolean includeRecordingEntry, @Nullable List<Task> visibleTasks, @Nullable List<Task> allTasks) {
		int daySec = 0;
		int dayEntryCount = 0;

		if (overallEntryTimeline == null) {
			return null;
		}

		final List<Task> countedTasks = visibleTasks != null ? visibleTasks : allTasks;
		final HashSet<String> countedTaskIDs = new HashSet<String>();
		if (countedTasks != null) {
			for (Task task : countedTasks) {
				if (task != null) {
					countedTaskIDs.add(task.getTaskID());
				}
			}
		}
		final LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();

		long dayStart = DateUtil.getDateFast(currentTime, 0, 0, 0);
		EntryContainerList entryContainers = overallEntryTimeline.getEntryContainers();

		EntryContainer entryContainer = entryContainers.getAtMillis(dayStart, true);
		if (entryContainer != null) {
			for (Entry entry : new ArrayList<Entry>(entryContainer.getEntries())) {
				if (countedTaskIDs.contains(entry.getTaskID())
						&& (includeRecordingEntry || !recordingEntries.contains(entry))) {
					daySec += entry.getDurationTruncatedMillis() / 1000;
					dayEntryCount++;
				}
			}
		}

		int weekSec = 0;
		final long weekStart = DateUtil.getFirstDateOfThisWeek(new Date(currentTime), 0, 0, 0, 0).getTime();
		summaryCalendar.setTimeInMillis(weekStart);
		for (int i = 0; i < 7; i++) {
			weekSec += sumDay(entryContainers, summaryCalendar.getTimeInMillis(), countedTaskIDs, recordingEntries, includeRecordingEntry);
			summaryCalendar.add(Calendar.DATE, 1);
		}
		// The week number counts weeks starting on the same weekday as weekStart.
		summaryCalendar.setTimeInMillis(weekStart);
		summaryCalendar.setFirstDayOfWeek(summaryCalendar.get(Calendar.DAY_OF_WEEK));
		summaryCalendar.setMinimalDaysInFirstWeek(4);
		summaryCalendar.setTimeInMillis(currentTime);
		int currWeek = summaryCalendar.get(Calendar.WEEK_OF_YEAR);

		int monthSec = 0;
		// The time of day is zeroed and the day set to 1, giving local midnight on the first of
		// the month.
		summaryCalendar.setTimeInMillis(currentTime);
		int currDay = summaryCalendar.get(Calendar.DAY_OF_MONTH);
		summaryCalendar.set(Calendar.HOUR_OF_DAY, 0);
		summaryCalendar.set(Calendar.MINUTE, 0);
		summaryCalendar.set(Calendar.SECOND, 0);
		summaryCalendar.set(Calendar.MILLISECOND, 0);
		summaryCalendar.set(Calendar.DAY_OF_MONTH, 1);

		int month = summaryCalendar.get(Calendar.MONTH);
		// Collects one start time per day until the month changes. For example, a 30-day month
		// adds 30 values.
		while (summaryCalendar.get(Calendar.MONTH) == month) {
			summaryDayStartList.add(summaryCalendar.getTimeInMillis());
			summaryCalendar.add(Calendar.DATE, 1);
		}

		for (int j = 0, summaryDayStartListSize = summaryDayStartList.size(); j < summaryDayStartListSize; j++) {
			Long dayStart2 = summaryDayStartList.get(j);
			monthSec += sumDay(entryContainers, dayStart2, countedTaskIDs, recordingEntries, includeRecordingEntry);
		}
		// summaryDayStartList is a shared field. It must be empty before the month loop, so it is
		// cleared after each use.
		summaryDayStartList.clear();

		return new Summary(summaryMonthDateFormat, currentTime, currDay, daySec, dayEntryCount, currWeek, weekSec, monthSec);
	}

	/**
	 * Seconds of the counted entries of the day that starts at dayStart.
	 */
	private static int sumDay(EntryContainerList entryContainers, long dayStart, HashSet<String> countedTaskIDs, LinkedList<Entry> recordingEntries, boolean includeRecordingEntry) {
		int sec = 0;
		EntryContainer entryContainer = entryContainers.getAtMillis(DateUtil.getDateFast(dayStart, 0, 0, 0), true);
		if (entryContainer != null) {
			for (Entry entry : new ArrayList<Entry>(entryContainer.getEntries())) {
				if (countedTaskIDs.contains(entry.getTaskID())
						&& (includeRecordingEntry || !recordingEntries.contains(entry))) {
					sec += entry.getDurationTruncatedMillis() / 1000;
				}
			}
		}
		return sec;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("TimeRecorderActivity", "onDestroy ");

		// Cleanup runs only when recordLineGroup is set; otherwise none of the other fields are
		// touched.
		if (recordLineGroup != null) {
			recordLineGroup.dispose();
			overallEntryTimeline.dispose();
			errorReportExceptionHandler.dispose();

			errorReportExceptionHandler = null;
			// Nothing forwards to this instance any more.
			if (DataMediator.INSTANCE.getTimeRecorderActivity() == this) {
				DataMediator.INSTANCE.setTimeRecorderActivity(null);
			}

			// Removes every handler from the "ch.talnofen" logger and from the root logger, so
			// none stays attached to these process-wide loggers after this activity is gone.
			java.util.logging.Handler[] talnoFenHandlers = java.util.logging.Logger.getLogger("ch.talnofen").getHandlers();
			for (java.util.logging.Handler handler : talnoFenHandlers) {
				java.util.logging.Logger.getLogger("ch.talnofen").removeHandler(handler);
			}
			talnoFenHandlers = java.util.logging.Logger.getLogger("").getHandlers();
			for (java.util.logging.Handler handler : talnoFenHandlers) {
				java.util.logging.Logger.getLogger("").removeHandler(handler);
			}
		}
	}

	private void showAbout() {

		ScrollView scrollView = new ScrollView(this);
		scrollView.setPadding(5, 0, 5, 0);
		scrollView.setBackgroundColor(Color.WHITE);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayout);

		// The two arrays are parallel and must have the same length. A drawable ID of -1 means
		// that tip has no image.
		int[] tipTextIds = {R.string.tip1, R.string.tip2, R.string.tip3};
		int[] tipDrawableIds = {R.drawable.tip1, -1, -1};
		for (int i = 0; i < tipTextIds.length; i++) {
			int tipTextId = tipTextIds[i];
			String tipText = getResources().getString(tipTextId);
			TextView tipView = new TextView(this);
			tipView.setTextColor(Color.BLACK);
			tipView.setPadding(0, 10, 0, 20);
			tipView.setText(tipText);
			linearLayout.addView(tipView);
			if (tipDrawableIds[i] != -1) {
				ImageView imageView = new ImageView(this);
				imageView.setAdjustViewBounds(true);
				imageView.setImageDrawable(getResources().getDrawable(tipDrawableIds[i]));
				linearLayout.addView(imageView);
			}
		}

		addContent(linearLayout, false, R.string.about_content1, Color.BLACK);
		addContent(linearLayout, true, R.string.about_content2, Color.BLACK);
		addContent(linearLayout, true, R.string.about_content3, Color.BLACK);

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this).setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					// The button only needs to close the dialog, which AlertDialog does by itself
					// after the click.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setTitle(R.string.about_title).setView(scrollView);
		AlertDialog alertDialog = builder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}

	/**
	 * When addLine is set, a separator 1 pixel high is drawn first in the text colour. The content
	 * is parsed as HTML so its links can be clicked. The view is returned so callers can attach
	 * listeners to it.
	 */
	private TextView addContent(LinearLayout linearLayout, boolean addLine, int content, int textColor) {
		TextView textViewLine;
		if (addLine) {
			textViewLine = new TextView(this);
			textViewLine.setBackgroundColor(textColor);
			linearLayout.addView(textViewLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		}
		String aboutText = getResources().getString(content);
		TextView textView = new TextView(this);
		textView.setPadding(0, 10, 0, 0);
		textView.setText(Html.fromHtml(aboutText));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setTextColor(textColor);
		linearLayout.addView(textView);
		return textView;
	}

	/**
	 * Shows what is new in this version.
	 */
	private void showSplashscreen() {
		Logger.info("TimeRecorderActivity", "showing splashscreen");
		// With tips off the release notes screen stays empty (ReleaseNotesActivity).
		if (!DataMediator.INSTANCE.isShowTipsEnabled()) {
			return;
		}
		Intent intent = new Intent(this, ReleaseNotesActivity.class);
		intent.putExtra(ReleaseNotesActivity.KEY_RELEASE_CODE, RELEASE_CODE);
		intent.putExtra(ReleaseNotesActivity.KEY_RELEASE_TEXT, VERSION);
		startActivity(intent);
	}

	/**
	 * The report now is the third page of the screen.
	 */
	public void showSummaryReportDialog(Project project) {
		setViewTypeCurrent(ViewType.REPORT);
		summaryReportView.update();
	}

	@NotNull
	public RecordLineGroup getRecordLineGroup() {
		return recordLineGroup;
	}

	/**
	 * The one timeline that holds the entries of all projects; it is shown on the TIMELINE page.
	 */
	@NotNull
	public EntryTimeline getOverallEntryTimeline() {
		return overallEntryTimeline;
	}

	/**
	 * Nothing changes until the user confirms the warning; Cancel leaves all entries untouched.
	 */
	public void addPause(final long refMillis, final PredefinedEntry predefinedEntry) {
		Logger.info("TimeRecorderActivity", "addPause predefinedEntry = " + predefinedEntry);
		new AlertDialog.Builder(TimeRecorderActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.add_pause_warning_title).setMessage(R.string.add_pause_warning_text).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Predefined start and end are offsets from local midnight of the
						// reference day. For example, offsets 43,200,000 and 46,800,000 ms give a
						// pause from 12:00 to 13:00 that day.
						long refDayStart = DateUtil.getDateFast(refMillis, 0, 0, 0);
						long start = refDayStart + predefinedEntry.getPredefinedEntryStart();
						long end = refDayStart + predefinedEntry.getPredefinedEntryEnd();
						final LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
						{
							EntryContainer entryContainer = overallEntryTimeline.getEntryContainers().getAtMillis(refDayStart, true);
							if (entryContainer != null) {
								// Iterates over a copy because addPause may delete entries from
								// this container or add new ones while the loop runs. Running
								// entries are handled below, entries of hidden projects stay.
								for (Entry entry : new ArrayList<>(entryContainer.getEntries())) {
									if (!recordingEntries.contains(entry) && entry.getProject().getProjectState() == ProjectState.NORMAL) {
										addPause(overallEntryTimeline, entry, start, end);
									}
								}
							}
						}
						// Iterates over a copy for the same reason: recording entries may be
						// changed while the loop runs.
						for (Entry recordingEntry : new LinkedList<>(recordingEntries)) {
							addPauseToRecordingEntry(overallEntryTimeline, recordingEntry, start, end);
						}
						// Listeners are notified once, after every entry and recording entry has
						// been adjusted.
						overallEntryTimeline.notifyEntriesChanged();
						overallEntryTimeline.notifyContentChanged();
						overallEntryTimeline.firePropertyChange("recordingEntries", null, EntryTimeline.getRecordingEntries());
						overallEntryTimeline.updateRecordingNotification();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Splits an entry around a pause. The comparisons are strict, so a pause that only touches an
	 * entry, with pauseEnd equal to entryStart or pauseStart equal to entryEnd, leaves it
	 * unchanged. For example, entry 09:00–17:00 with pause 12:00–13:00 becomes 09:00–12:00 plus a
	 * new entry 13:00–17:00.
	 */
	private void addPause(@NotNull EntryTimeline entryTimeline, @NotNull Entry entry, long pauseStart, long pauseEnd) {

		final long entryStart = entry.getEntryStart();
		final long entryEnd = entry.getEntryEnd();

		if (pauseEnd <= entryStart || pauseStart >= entryEnd) {
			// not in range -> unchanged
			return;
		} else if (pauseStart <= entryStart && pauseEnd >= entryEnd) {
			// completely overlapping -> delete entry
			deleteEntry(entry, false);
		} else if (pauseStart <= entryStart && pauseEnd < entryEnd) {
			// overlapping left side -> move start to pause end
			entry.setEntryStartEnd(pauseEnd, entryEnd);
			entry.truncateSeconds();
			updateEntry(this, entry, SyncState.NORMAL, true, false, false);
		} else if (pauseStart > entryStart && pauseEnd < entryEnd) {
			// in-between -> adjust end and create new entry
			entry.setEntryStartEnd(entryStart, pauseStart);
			entry.truncateSeconds();
			updateEntry(this, entry, SyncState.NORMAL, true, false, false);
			Entry newEntry = entry.clone();
			// The clone keeps the original's fields, so its ID is reset before createEntry;
			// otherwise it would carry the ID of the entry it was split from.
			newEntry.setEntryID(null);
			newEntry.setEntryStartEnd(pauseEnd, entryEnd);
			newEntry.truncateSeconds();
			// The new part has to be added to the timeline, or it would be missing the second
			// half of the split.
			if (createEntry(newEntry) != null) {
				entryTimeline.addEntry(newEntry, false);
			}
		} else if (pauseStart < entryEnd && pauseEnd >= entryEnd) {
			// overlapping right side -> adjust end
			entry.setEntryStartEnd(entryStart, pauseStart);
			entry.truncateSeconds();
			updateEntry(this, entry, SyncState.NORMAL, true, false, false);
		}
	}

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
                // stop recording; the running entry's row is dropped
                deleteEntry(entry, false);
            } else if (pauseStart <= entryStart && pauseEnd < entryEnd) {
                // change this entry's start time
                entry.setEntryStartEnd(pauseEnd, entryEnd);
                entry.truncateSeconds();
                entryTimeline.updateRecordingEntry(entry);
            } else if (pauseStart > entryStart && pauseEnd < entryEnd) {
                // insert a new entry and change this entry's start time
                final Entry newEntry = entry.clone();
                newEntry.setEntryID(null);
                newEntry.setRecording(false);
                newEntry.setEntryStartEnd(entryStart, pauseStart);
                newEntry.truncateSeconds();
                if (createEntry(newEntry, false) != null) {
                    entryTimeline.addEntry(newEntry, false);
                }

                // The recording entry keeps running from the end of the pause. The split-off part
                // has already been stored above.
                entry.setEntryStartEnd(pauseEnd, entryEnd);
                entryTimeline.updateRecordingEntry(entry);
            } else if (pauseStart > entryStart && pauseStart < entryEnd && pauseEnd > entryEnd) {
                // create a new entry for the part before the pause and stop recording
                final Entry newEntry = entry.clone();
                newEntry.setEntryID(null);
                newEntry.setRecording(false);
                newEntry.setEntryStartEnd(entryStart, pauseStart);
                if (createEntry(newEntry, false) != null) {
                    entryTimeline.addEntry(newEntry, false);
                }

                deleteEntry(entry, false);
            }
        }
    }

    public void insertPredefinedEntry(long refMillis, Project project, String task, PredefinedEntry predefinedEntry) {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry project = " + project);
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry task = " + task);
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "insertPredefinedEntry predefinedEntry = " + predefinedEntry);

        // Predefined start and end are offsets added to the midnight of refMillis's day. For
        // example, an offset of 28,800,000 ms places the entry at 08:00 of that day.
        final long refMidnight = DateUtil.getDateFast(refMillis, 0, 0, 0);

        final long start = refMidnight + predefinedEntry.getPredefinedEntryStart();
        final long end = refMidnight + predefinedEntry.getPredefinedEntryEnd();

        final Task t = createTask(project, task, null, null, 0);
        // The entry is new (no id) and marked NORMAL for synchronization.
        Entry entry = new Entry(start, end, -1, project,
                t.getTask(), t.getTaskID(), "", null, SyncState.NORMAL, false, false, null);

        editEntry(entry, false, true, ViewType.RECORD);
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
        for (java.util.logging.Handler existingHandler : java.util.logging.Logger.getLogger("ch.talnofen").getHandlers()) {
            java.util.logging.Logger.getLogger("ch.talnofen").removeHandler(existingHandler);
        }
        java.util.logging.Logger.getLogger("ch.talnofen").addHandler(errorHandler);

        // uninstall all handlers of the root logger
        for (java.util.logging.Handler existingHandler : java.util.logging.Logger.getLogger("").getHandlers()) {
            java.util.logging.Logger.getLogger("").removeHandler(existingHandler);
        }

        // install a android handler
        final AndroidHandler androidHandler = new AndroidHandler();
        androidHandler.setLevel(Level.ALL); // no filtering in this handler
        // Without ALL on the root logger, FINE records would be dropped before any handler sees
        // them.
        java.util.logging.Logger.getLogger("").setLevel(Level.ALL);
        java.util.logging.Logger.getLogger("").addHandler(androidHandler);

        if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, "Logging initialised");
        if (LOG.isLoggable(Level.FINE)) LOG.log(Level.FINE, "Debug Log active");
    }

    /**
     * Asks for the name of a new task of the project; "…" offers the names of all tasks. The new
     * task is handed to taskCreatedCallback. An empty name creates nothing. With recording set,
     * the dialog was opened to start recording, so Cancel ends the empty pseudo recording of the
     * project's record line. task is the task whose slot the new one is meant for, or null.
     */
    public void showNewTaskDialog(@NotNull final Context context, @NotNull final String projectId, @Nullable final Task task, final boolean recording,
                                  @Nullable final TaskCreatedCallback taskCreatedCallback) {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "showNewTaskDialog projectId = " + projectId + ", task = " + task + ", recording = " + recording);
        {
            final EditText editText = new EditText(context);
            editText.setSingleLine();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            layout.addView(editText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            final Button button = new Button(context);
            button.setText(R.string.ellipsis);
            layout.addView(button, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0f));

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final AlertDialog.Builder predefinedTasksDialogBuilder = new AlertDialog.Builder(context);
                    predefinedTasksDialogBuilder.setTitle(R.string.select_task);
                    predefinedTasksDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });

                    final List<String> allTaskNames = RecordLine.getAllTasks();
                    final String[] allTasks = allTaskNames.toArray(new String[allTaskNames.size()]);

                    predefinedTasksDialogBuilder.setItems(allTasks, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // This only fills the text field. The task is created only when OK is
                            // pressed in the outer dialog.
                            editText.setText(allTasks[item]);
                            editText.setSelection(allTasks[item].length());
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog predefinedTasksDialog = predefinedTasksDialogBuilder.create();
                    predefinedTasksDialog.show();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.new_task_title)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(@NotNull final DialogInterface dialog, int which) {
                            stopRecordingEmptyPseudoTask(projectId, recording);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Back-press or outside touch is handled like the Cancel button.
                        public void onCancel(@NotNull final DialogInterface dialog) {
                            stopRecordingEmptyPseudoTask(projectId, recording);
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Project project = DataMediator.INSTANCE.getProject(projectId);
                            // An empty, trimmed name creates no Task record.
                            final String newTask = editText.getText().toString().trim();
                            if (project == null || "".equals(newTask)) {
                                stopRecordingEmptyPseudoTask(projectId, recording);
                                return;
                            }

                            Task taskRecord = createTask(project, newTask, null, null, 0);
                            // A task that existed but was hidden is shown again.
                            if (taskRecord.getState() != TaskState.NORMAL) {
                                updateTaskState(taskRecord, TaskState.NORMAL);
                            }

                            if (taskCreatedCallback != null) {
                                taskCreatedCallback.update(taskRecord);
                            }
                        }
                    });
            builder.setView(layout);
            builder.create().show();
        }
    }

    /**
     * When a dialog opened to start recording is left without a task, the empty pseudo task of
     * the project's record line stops.
     */
    private void stopRecordingEmptyPseudoTask(String projectId, boolean recording) {
        if (recording) {
            final Project project = DataMediator.INSTANCE.getProject(projectId);
            if (project != null) {
                final RecordLine recordLine = recordLineGroup.lookupRecordLine(project);
                if (recordLine != null) {
                    recordLine.stopRecordingEmptyPseudoTask(project);
                }
            }
        }
    }

    /**
     * The pager with the TIMELINE, RECORD and REPORT pages.
     */
    public SwipeControlledViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The button bar above the timeline on the TIMELINE page.
     */
    public View getViewTimelineButtonBar() {
        return viewTimelineButtonBar;
    }

    /**
     * The REPORT page.
     */
    public SummaryReportView getSummaryReportView() {
        return summaryReportView;
    }

    public SyncProgressHelper getSyncProgressHelper() {
        return syncProgressHelper;
    }

    /**
     * The page shown; null before the pager is set up.
     */
    @Nullable
    public ViewType getViewTypeCurrent() {
        return viewTypeCurrent;
    }

    /**
     * Shows the page of the given view type.
     */
    public void setViewTypeCurrent(@NotNull ViewType viewType) {
        viewTypeCurrent = viewType;
        if (viewPager != null && viewPager.getCurrentItem() != viewType.ordinal()) {
            // Before the pager has been laid out, the page is set without scrolling.
            viewPager.setCurrentItem(viewType.ordinal(), viewPager.getWidth() > 0);
        }
    }

    /**
     * True when a horizontal move of dx pixels is long enough to count as a swipe between pages.
     */
    public boolean isSwipeMoveDistanceAchieved(float dx) {
        return dx > DisplayUtils.convertDIPtoPixel(this, SWIPE_MIN_DISTANCE_DIP);
    }

    /**
     * Whether a swipe at (x, y) of the pager may change the page. Swiping can be switched off in
     * the settings, and on the timeline the band of the days scrolls the timeline instead.
     */
    public boolean isSwipeAllowed(float x, float y) {
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("timelineview_recordview_swipe_enabled", true)) {
            return false;
        }
        if (viewTypeCurrent == ViewType.TIMELINE && overallEntryTimeline != null && viewPager != null) {
            final int[] pagerLocation = new int[2];
            final int[] timelineLocation = new int[2];
            viewPager.getLocationOnScreen(pagerLocation);
            overallEntryTimeline.getLocationOnScreen(timelineLocation);
            final float timelineX = x + pagerLocation[0] - timelineLocation[0];
            final float timelineY = y + pagerLocation[1] - timelineLocation[1];
            if (timelineY >= 0 && overallEntryTimeline.isPointInDaySwipeArea(timelineX, timelineY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the soft keyboard for the view that has the focus, as after tapping a search field.
     */
    public void showSoftKeyBoard() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            final View focusedView = getCurrentFocus();
            if (focusedView != null) {
                inputMethodManager.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * Domains the main screen is restricted to; null means all domains.
     */
    @Nullable
    public List<Domain> getDomainsFilter() {
        return domainsFilter;
    }

    /**
     * Restricts the main screen to the given domains; null or an empty list shows all. The record
     * lines, the timeline and the report follow at once.
     */
    public void setDomainsFilter(@Nullable List<Domain> domains) {
        domainsFilter = domains == null || domains.isEmpty() ? null : new ArrayList<Domain>(domains);
        if (recordLineGroup != null) {
            TimeRecorderColors.setDrawableToView(this, recordLineGroup.getImageButtonEntryBarToggleDomainsFilter(),
                    domainsFilter == null ? R.drawable.ic_action_domains_all : R.drawable.ic_action_domains_filtered);
            recordLineGroup.addRecordLines();
        }
        if (overallEntryTimeline != null) {
            overallEntryTimeline.resetSummary();
            overallEntryTimeline.updateSummary();
            overallEntryTimeline.notifyContentChanged();
        }
        if (summaryReportView != null) {
            summaryReportView.updateChart();
        }
        storeState();
    }

    /**
     * Lists the domains to choose from. With singleSelection a tap picks one domain and closes
     * the list, otherwise several are checked and confirmed. Without a callback the choice sets
     * the domain filter of the main screen. includeHiddenDomains also lists hidden domains,
     * showAllOption adds a button that chooses all domains, showDomainOptions lets a long tap
     * show a domain's info or set its password, showSyncOption adds a button that syncs (through
     * the callback, else directly), showHiddenOnly lists only hidden domains, and
     * onlyDomainsWithProjects leaves out domains without projects.
     */
    public void showSelectDomainDialog(@NotNull final Context context, @Nullable final Domain domainSelected, final boolean singleSelection,
                                       final boolean includeHiddenDomains, final boolean showAllOption, final boolean showDomainOptions,
                                       final boolean showSyncOption, final boolean showHiddenOnly, final boolean onlyDomainsWithProjects,
                                       final int negativeButtonTextRes, final int titleRes, @Nullable final CallbackDomainList callbackDomainList) {
        final List<Domain> domains = new ArrayList<Domain>();
        for (Domain domain : DataMediator.INSTANCE.getDomains()) {
            final boolean hidden = domain.getDomainState() == DomainState.HIDDEN || domain.getSyncState() == SyncState.NO_SYNC_DELETED;
            if (showHiddenOnly ? !hidden : (hidden && !includeHiddenDomains)) {
                continue;
            }
            if (onlyDomainsWithProjects) {
                boolean hasProjects = false;
                for (Project project : DataMediator.INSTANCE.getProjects()) {
                    if (project.getDomain().equals(domain)) {
                        hasProjects = true;
                        break;
                    }
                }
                if (!hasProjects) {
                    continue;
                }
            }
            domains.add(domain);
        }
        Collections.sort(domains, new Comparator<Domain>() {
            @Override
            public int compare(Domain domain1, Domain domain2) {
                return domain1.getName().compareToIgnoreCase(domain2.getName());
            }
        });

        final String[] domainNames = new String[domains.size()];
        for (int i = 0; i < domains.size(); i++) {
            domainNames[i] = DataMediator.INSTANCE.computeDomainName(domains.get(i), false);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setNegativeButton(negativeButtonTextRes, null);

        final boolean[] checkedItems = new boolean[domains.size()];
        if (singleSelection) {
            builder.setSingleChoiceItems(domainNames, domainSelected != null ? domains.indexOf(domainSelected) : -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Domain domain = domains.get(which);
                    if (callbackDomainList != null) {
                        callbackDomainList.setDomainSelected(domain);
                    } else {
                        ArrayList<Domain> filter = new ArrayList<Domain>();
                        filter.add(domain);
                        setDomainsFilter(filter);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            final List<Domain> selected = callbackDomainList == null ? domainsFilter : null;
            for (int i = 0; i < domains.size(); i++) {
                checkedItems[i] = selected == null || selected.contains(domains.get(i));
            }
            builder.setMultiChoiceItems(domainNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checkedItems[which] = isChecked;
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final ArrayList<Domain> chosen = new ArrayList<Domain>();
                    for (int i = 0; i < domains.size(); i++) {
                        if (checkedItems[i]) {
                            chosen.add(domains.get(i));
                        }
                    }
                    if (callbackDomainList != null) {
                        callbackDomainList.setDomainsSelected(chosen);
                    } else {
                        // Every domain checked means no restriction.
                        setDomainsFilter(chosen.size() == domains.size() ? null : chosen);
                    }
                }
            });
        }
        if (showAllOption) {
            builder.setNeutralButton(R.string.all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackDomainList != null) {
                        callbackDomainList.setDomainsSelected(new ArrayList<Domain>(domains));
                    } else {
                        setDomainsFilter(null);
                    }
                }
            });
        } else if (showSyncOption) {
            builder.setNeutralButton(R.string.tra_sync, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbackDomainList != null) {
                        callbackDomainList.performSync();
                    } else {
                        SyncUtil.getInstance().performSync(TimeRecorderActivity.this, true);
                    }
                }
            });
        }

        final AlertDialog dialog = builder.create();
        if (showDomainOptions) {
            dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showDomainOptions(context, domains.get(position));
                    return true;
                }
            });
        }
        dialog.show();
    }

    /**
     * The options of one domain: its info and its encryption password.
     */
    private void showDomainOptions(@NotNull final Context context, @NotNull final Domain domain) {
        new AlertDialog.Builder(context)
                .setTitle(DataMediator.INSTANCE.computeDomainName(domain, false))
                .setItems(new String[]{getResources().getString(R.string.tra_domain_info), getResources().getString(R.string.tra_domain_password)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    new DomainInfoDialog(context, domain);
                                } else {
                                    ArrayList<Domain> domains = new ArrayList<Domain>();
                                    domains.add(domain);
                                    showEditDomainPasswordsDialog(domains, false);
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The favourite tasks, shown in the FAVORITE_TASKS record line. The list is live.
     */
    public ArrayList<Task> getFavoriteTasks() {
        return favoriteTasks;
    }

    /**
     * The most recently used tasks, newest first. The list is live.
     */
    public List<Task> getRecentUsedTasks() {
        return recentUsedTasks;
    }

    /**
     * The most recently used tasks offered as start actions of the notification. The list is live.
     */
    public List<Task> getRecentUsedTasksForNotification() {
        return recentUsedTasksForNotification;
    }

    @NotNull
    public SummaryReportMode getSummaryReportModeCurrent() {
        return summaryReportModeCurrent;
    }

    public void setSummaryReportModeCurrent(@NotNull SummaryReportMode summaryReportMode) {
        this.summaryReportModeCurrent = summaryReportMode;
    }

    @NotNull
    public SummaryReportLevel getSummaryReportLevelCurrent() {
        return summaryReportLevelCurrent;
    }

    public void setSummaryReportLevelCurrent(@NotNull SummaryReportLevel summaryReportLevel) {
        this.summaryReportLevelCurrent = summaryReportLevel;
    }

    /**
     * Selection of the report in SELECTED_PROJECTS mode; the lists are live.
     */
    public List<Domain> getSummaryReportSelectedDomains() {
        return summaryReportSelectedDomains;
    }

    public List<Project> getSummaryReportSelectedProjects() {
        return summaryReportSelectedProjects;
    }

    public List<Task> getSummaryReportSelectedTasks() {
        return summaryReportSelectedTasks;
    }

    @NotNull
    public TimelineFilterMode getTimelineFilterModeCurrent() {
        return timelineFilterModeCurrent;
    }

    /**
     * Selection of the timeline in SELECTED_PROJECTS mode; the lists are live.
     */
    public List<Domain> getTimelineSelectedDomains() {
        return timelineSelectedDomains;
    }

    public List<Project> getTimelineSelectedProjects() {
        return timelineSelectedProjects;
    }

    public List<Task> getTimelineSelectedTasks() {
        return timelineSelectedTasks;
    }

    /**
     * Describes the timeline filter for the label after "Total": empty for the visible projects
     * of all domains, else the filtered domains, "all", or the selected elements in brackets.
     */
    @NotNull
    public String getTimeLineFilterText() {
        final ArrayList<String> names = new ArrayList<String>();
        if (timelineFilterModeCurrent == TimelineFilterMode.ALL_PROJECTS) {
            names.add(getResources().getString(R.string.all));
        } else if (timelineFilterModeCurrent == TimelineFilterMode.SELECTED_PROJECTS) {
            if (!timelineSelectedDomains.isEmpty()) {
                for (Domain domain : timelineSelectedDomains) {
                    names.add(domain.getName());
                }
            } else if (!timelineSelectedProjects.isEmpty()) {
                for (Project project : timelineSelectedProjects) {
                    names.add(project.getName());
                }
            } else {
                for (Task task : timelineSelectedTasks) {
                    names.add(task.getTask());
                }
            }
        } else if (domainsFilter != null) {
            for (Domain domain : domainsFilter) {
                names.add(domain.getName());
            }
        }
        if (names.isEmpty()) {
            return "";
        }
        return "(" + TextUtils.join(", ", names) + ")";
    }

    /**
     * Inserts a domain, for example one received from the server, and returns it.
     */
    @NotNull
    public Domain createDomain(String id, String name, String pwdCheck, boolean isAdmin, int sortOrder, String lastChange, String adminInfo, SyncState syncState) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name != null ? name : "");
        values.put("pwd_check", pwdCheck != null ? pwdCheck : "");
        values.put("admin", isAdmin ? 1 : 0);
        values.put("sort_order", sortOrder);
        values.put("state", DomainState.NORMAL.getCode());
        values.put("sync_state", syncState.getCode());
        values.put("last_change", lastChange);
        values.put("admin_info", adminInfo);

        Domain domain = new Domain(id, name != null ? name : "", pwdCheck != null ? pwdCheck : "", isAdmin, sortOrder, DomainState.NORMAL, syncState, adminInfo);
        domain.setLastChange(lastChange);
        TimeRecorderProvider.insertDomain(this, domain, values);
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "createDomain id = " + id);
        return domain;
    }

    /**
     * Takes over a domain received from the server into the stored domain. Returns the updated
     * domain, or null when its row is gone.
     */
    @Nullable
    public Domain updateDomain(@NotNull com.appspot.ggt_test_2.gttSync.model.Domain domainIn, @NotNull Domain domain, String lastChange, SyncState syncState) {
        final boolean admin = "ADMIN".equals(domainIn.getPermission());
        ContentValues values = new ContentValues();
        values.put("name", domainIn.getName() != null ? domainIn.getName() : domain.getName());
        values.put("pwd_check", domainIn.getPwdCheck() != null ? domainIn.getPwdCheck() : domain.getPwdCheck());
        values.put("admin", admin ? 1 : 0);
        values.put("admin_info", domainIn.getAdminInfo());
        values.put("sync_state", syncState.getCode());
        values.put("last_change", lastChange);
        final int updated = getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, values, "_id=?", new String[]{domain.getDomainID()});
        if (updated == 0) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.warning(TAG, "updateDomain: domain " + domain.getDomainID() + " not found");
            return null;
        }
        domain.setName(values.getAsString("name"));
        domain.setPwdCheck(values.getAsString("pwd_check"));
        domain.setAdmin(admin);
        domain.setAdminInfo(domainIn.getAdminInfo());
        domain.setSyncState(syncState);
        domain.setLastChange(lastChange);
        return domain;
    }

    /**
     * Takes over a project received from the server into the stored project, with the given state
     * and active flag. The colour is taken over only while colours are synchronized. Returns the
     * updated project, or null when its row is gone.
     */
    @Nullable
    public Project updateProject(@NotNull com.appspot.ggt_test_2.gttSync.model.Project projectIn, @NotNull Project project, String lastChange, SyncState syncState,
                                 ProjectState projectState, boolean active) {
        Domain domain = projectIn.getDomainId() != null ? DataMediator.INSTANCE.getMapDomainById().get(projectIn.getDomainId()) : null;
        if (domain == null) {
            domain = project.getDomain();
        }
        int color = project.getColor();
        if (projectIn.getColor() != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_colors", false)) {
            try {
                color = Color.parseColor(projectIn.getColor());
            } catch (IllegalArgumentException e) {
                ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "updateProject: color " + projectIn.getColor() + " not readable", e);
            }
        }
        ContentValues values = new ContentValues();
        values.put("domain_id", domain.getDomainID());
        values.put("name", projectIn.getName() != null ? projectIn.getName() : project.getName());
        values.put("extra_1", projectIn.getExtra1());
        values.put("extra_2", projectIn.getExtra2());
        values.put("color", color);
        values.put("state", projectState.getCode());
        values.put("active", active ? 1 : 0);
        values.put("sync_state", syncState.getCode());
        values.put("last_change", lastChange);
        final int updated = getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, values, "_id=?", new String[]{project.getProjectID()});
        if (updated == 0) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.warning(TAG, "updateProject: project " + project.getProjectID() + " not found");
            return null;
        }
        project.setDomain(domain);
        project.setName(values.getAsString("name"));
        project.setExtra1(projectIn.getExtra1());
        project.setExtra2(projectIn.getExtra2());
        project.setColor(color);
        project.setProjectState(projectState);
        project.setActive(active);
        project.setSyncState(syncState);
        project.setLastChange(lastChange);
        return project;
    }

    /**
     * Takes over a task received from the server into the stored task, with the given state and
     * active flag. Returns null, and changes nothing, when the task's project is not known or the
     * task's row is gone.
     */
    @Nullable
    public Task updateTask(@NotNull com.appspot.ggt_test_2.gttSync.model.Task taskIn, @NotNull Task task, String lastChange, SyncState syncState,
                           TaskState taskState, boolean active) {
        Project project = task.getProject();
        if (taskIn.getProjectId() != null && !taskIn.getProjectId().equals(project.getProjectID())) {
            project = DataMediator.INSTANCE.getProject(taskIn.getProjectId());
            if (project == null) {
                final Cursor projectCursor = getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, "_id=?", new String[]{taskIn.getProjectId()}, null);
                if (projectCursor != null) {
                    project = TimeRecorderProvider.loadProjects(projectCursor, DataMediator.INSTANCE.getMapDomainById()).get(taskIn.getProjectId());
                }
            }
            if (project == null) {
                ch.talnofen.tm.androidtimerecorder.util.Logger.warning(TAG, "updateTask: project " + taskIn.getProjectId() + " of task " + task.getTaskID() + " not found");
                return null;
            }
        }
        final String name = taskIn.getName() != null && !taskIn.getName().isEmpty() ? taskIn.getName() : "?";
        final int locationInterval = taskIn.getLocationInterval() != null ? taskIn.getLocationInterval() : task.getLocationInterval();
        ContentValues values = new ContentValues();
        values.put("project_id", project.getProjectID());
        values.put("name", name);
        values.put("extra_1", taskIn.getExtra1());
        values.put("extra_2", taskIn.getExtra2());
        values.put("include_location", locationInterval);
        values.put("state", taskState.getCode());
        values.put("active", active ? 1 : 0);
        values.put("sync_state", syncState.getCode());
        values.put("last_change", lastChange);
        final int updated = getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, values, "_id=?", new String[]{task.getTaskID()});
        if (updated == 0) {
            ch.talnofen.tm.androidtimerecorder.util.Logger.warning(TAG, "updateTask: task " + task.getTaskID() + " not found");
            return null;
        }
        task.setProject(project);
        task.setTask(name);
        task.setExtra1(taskIn.getExtra1());
        task.setExtra2(taskIn.getExtra2());
        task.setLocationInterval(locationInterval);
        task.setState(taskState);
        task.setActive(active);
        task.setSyncState(syncState);
        task.setLastChange(lastChange);
        return task;
    }

    /**
     * The deleted-object log: one row per deleted domain, project, task or entry, for the upload.
     */
    @NotNull
    public List<DeletedObject> getDeletedObjects() {
        final List<DeletedObject> deletedObjects = new ArrayList<DeletedObject>();
        final Cursor cursor = getContentResolver().query(TimeRecorderProvider.DeletedObject.CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                final int idColumn = cursor.getColumnIndex(TimeRecorderProvider.DeletedObject._ID);
                final int typeColumn = cursor.getColumnIndex(TimeRecorderProvider.DeletedObject.TYPE);
                final int lastChangeColumn = cursor.getColumnIndex(TimeRecorderProvider.DeletedObject.LAST_CHANGE);
                while (cursor.moveToNext()) {
                    deletedObjects.add(new DeletedObject(cursor.getString(idColumn), cursor.getString(typeColumn), cursor.getString(lastChangeColumn)));
                }
            } finally {
                cursor.close();
            }
        }
        return deletedObjects;
    }

    /**
     * Registered domains that this user administers but that carry no admin info get the sync
     * account as admin info, to be uploaded with the next sync.
     */
    public void addAdminInfoToIncompleteDomains(String syncAccountName) {
        if (syncAccountName == null) {
            return;
        }
        for (Domain domain : DataMediator.INSTANCE.getDomains()) {
            if (domain.isAdmin() && (domain.getAdminInfo() == null || domain.getAdminInfo().isEmpty())
                    && (domain.getSyncState() == SyncState.NORMAL || domain.getSyncState() == SyncState.SYNCED)) {
                final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
                ContentValues values = new ContentValues();
                values.put("admin_info", syncAccountName);
                values.put("last_change", lastChange);
                values.put("sync_state", SyncState.NORMAL.getCode());
                getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, values, "_id=?", new String[]{domain.getDomainID()});
                domain.setAdminInfo(syncAccountName);
                domain.setLastChange(lastChange);
                domain.setSyncState(SyncState.NORMAL);
            }
        }
    }

    /**
     * Domain id to encryption password, as stored under "syncServiceDomainPwd" plus the domain
     * id in the preferences "TimeRecorderActivity".
     */
    @NotNull
    public static Map<String, String> lookupMapDomainEncryptionPasswords(@NotNull Context context) {
        final Map<String, String> passwords = new HashMap<String, String>();
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
            if (item.getKey().startsWith(DOMAIN_PASSWORD_KEY_PREFIX) && item.getValue() instanceof String) {
                passwords.put(item.getKey().substring(DOMAIN_PASSWORD_KEY_PREFIX.length()), (String) item.getValue());
            }
        }
        return passwords;
    }

    /**
     * The synchronized domains whose password is missing or does not open their check value.
     */
    @NotNull
    private List<Domain> lookupDomainsWithoutValidPassword() {
        final Map<String, String> passwords = lookupMapDomainEncryptionPasswords(this);
        final List<Domain> domains = new ArrayList<Domain>();
        for (Domain domain : DataMediator.INSTANCE.getDomains()) {
            if (domain.getSyncState() != SyncState.NORMAL && domain.getSyncState() != SyncState.SYNCED) {
                continue;
            }
            if (!isDomainPasswordValid(domain, passwords.get(domain.getDomainID()))) {
                domains.add(domain);
            }
        }
        return domains;
    }

    /**
     * A password is valid when it decrypts the domain's check value to the domain name. A domain
     * without check value accepts any password, which then defines the check value.
     */
    private static boolean isDomainPasswordValid(@NotNull Domain domain, @Nullable String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }
        if (domain.getPwdCheck() == null || domain.getPwdCheck().isEmpty()) {
            return true;
        }
        try {
            return domain.getName().equals(Encryptor.getInstance().decrypt(password, domain.getPwdCheck()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Before a sync: when synchronized domains lack a valid password, asks for them and returns
     * true; the sync then waits for the dialog.
     */
    public boolean showEditInexistingPasswordsDialog() {
        final List<Domain> domains = lookupDomainsWithoutValidPassword();
        if (domains.isEmpty()) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showEditDomainPasswordsDialog(domains, true);
            }
        });
        return true;
    }

    /**
     * Asks for the encryption password of each given domain. A password that does not open the
     * domain's check value is refused with a message; a domain without check value gets one made
     * from the password. With syncAfterwards a sync follows when all passwords are valid.
     */
    private void showEditDomainPasswordsDialog(@NotNull final List<Domain> domains, final boolean syncAfterwards) {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final int padding = (int) DisplayUtils.convertDIPtoPixel(this, 10);
        layout.setPadding(padding, padding, padding, padding);
        final TextView hintView = new TextView(this);
        hintView.setText(R.string.tra_domain_passwords_hint);
        layout.addView(hintView);

        final Map<String, String> passwords = lookupMapDomainEncryptionPasswords(this);
        final List<EditText> passwordFields = new ArrayList<EditText>();
        for (Domain domain : domains) {
            final TextView nameView = new TextView(this);
            nameView.setText(DataMediator.INSTANCE.computeDomainName(domain, false));
            layout.addView(nameView);
            final EditText passwordField = new EditText(this);
            passwordField.setSingleLine();
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setText(passwords.get(domain.getDomainID()));
            layout.addView(passwordField);
            passwordFields.add(passwordField);
        }
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);

        new AlertDialog.Builder(this)
                .setTitle(R.string.tra_domain_password)
                .setView(scrollView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                        boolean allValid = true;
                        for (int i = 0; i < domains.size(); i++) {
                            final Domain domain = domains.get(i);
                            final String password = passwordFields.get(i).getText().toString();
                            if (!isDomainPasswordValid(domain, password)) {
                                allValid = false;
                                continue;
                            }
                            if (domain.getPwdCheck() == null || domain.getPwdCheck().isEmpty()) {
                                try {
                                    final String pwdCheck = Encryptor.getInstance().encrypt(password, domain.getName()).trim();
                                    final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
                                    ContentValues values = new ContentValues();
                                    values.put("pwd_check", pwdCheck);
                                    values.put("last_change", lastChange);
                                    values.put("sync_state", SyncState.NORMAL.getCode());
                                    getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, values, "_id=?", new String[]{domain.getDomainID()});
                                    domain.setPwdCheck(pwdCheck);
                                    domain.setLastChange(lastChange);
                                    domain.setSyncState(SyncState.NORMAL);
                                } catch (Exception e) {
                                    ch.talnofen.tm.androidtimerecorder.util.Logger.error(TAG, "showEditDomainPasswordsDialog: check value not created", e);
                                    allValid = false;
                                    continue;
                                }
                            }
                            editor.putString(DOMAIN_PASSWORD_KEY_PREFIX + domain.getDomainID(), password);
                            // What could not be decrypted without this password was not stored: a full sync brings it again.
                            if (!password.equals(passwords.get(domain.getDomainID()))) {
                                editor.putBoolean("syncServiceFullSyncRequired", true);
                            }
                        }
                        SharedPreferencesUtil.applyOrCommit(editor);
                        if (!allValid) {
                            Toast.makeText(TimeRecorderActivity.this, R.string.tra_domain_password_wrong, Toast.LENGTH_LONG).show();
                        } else if (syncAfterwards) {
                            SyncUtil.getInstance().performSync(TimeRecorderActivity.this, true);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * After data could not be decrypted: a hint on the record page that leads to entering the
     * domain passwords.
     */
    public void showTipEditDomainPasswords() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordLineGroup.showSyncHint(getResources().getString(R.string.tra_domain_passwords_hint),
                        getResources().getString(R.string.close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                recordLineGroup.getSyncAccountHintView().setVisibility(View.GONE);
                            }
                        },
                        getResources().getString(R.string.tra_domain_password), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                recordLineGroup.getSyncAccountHintView().setVisibility(View.GONE);
                                List<Domain> domains = lookupDomainsWithoutValidPassword();
                                if (domains.isEmpty()) {
                                    for (Domain domain : DataMediator.INSTANCE.getDomains()) {
                                        if (domain.getSyncState() == SyncState.NORMAL || domain.getSyncState() == SyncState.SYNCED) {
                                            domains.add(domain);
                                        }
                                    }
                                }
                                showEditDomainPasswordsDialog(domains, true);
                            }
                        }, RecordLineGroup.HintLevel.WARNING);
            }
        });
    }

    /**
     * Checks the subscription of the sync service: a web subscription or a Google Play
     * subscription is checked with the server for the stored account. Without a subscription the
     * subscribe screen opens when showSubscribePanelWhenMissing is set, and without an account
     * for a Google Play subscription the account is asked for. The callback follows at the end.
     */
    public void startSubscriptionCheck(boolean showSubscribePanelWhenMissing, @Nullable SubscriptionCheckCallback subscriptionCheckCallback) {
        final String accountName = getPreferences(MODE_PRIVATE).getString("syncServiceSyncEmailAccount", null);
        if (SyncUtil.getInstance().isWebSubscriptionAvailable(this) && accountName != null) {
            AuthorizationHelper.getInstance().performAuthCheck(this, accountName, AuthorizationHelper.SubscriptionType.WEB);
        } else if (SyncUtil.getInstance().isGooglePlaySubscriptionAvailable()) {
            if (accountName != null) {
                AuthorizationHelper.getInstance().performAuthCheck(this, accountName, AuthorizationHelper.SubscriptionType.ANDROID);
            } else {
                SyncUtil.getInstance().showAccountSelectionHintPanel(this, AuthorizationHelper.SubscriptionType.ANDROID);
            }
        } else if (showSubscribePanelWhenMissing) {
            showSubscribePanel();
        }
        SyncUtil.getInstance().setSubscriptionCheckDone(true);
        if (subscriptionCheckCallback != null) {
            subscriptionCheckCallback.done();
        }
    }

    /**
     * Opens the subscribe screen; its answer arrives in onActivityResult.
     */
    public void showSubscribePanel() {
        startActivityForResult(new Intent(this, SubscribeActivity.class), SUBSCRIBE_REQUEST_CODE);
    }

    /**
     * Shows the state of the sync service.
     */
    public void showServiceState() {
        new ServiceStateDialog(this);
    }

    /**
     * Menu "sync service": its state when it is in use (switching it on again when it is off), else the screen that
     * presents it.
     */
    private void showSyncService() {
        if (SyncUtil.getInstance().isSyncServiceInUse(this)) {
            if (getPreferences(MODE_PRIVATE).getBoolean("syncServiceOn", true)) {
                showServiceState();
            } else {
                SyncUtil.getInstance().startService(this);
            }
        } else {
            startActivityForResult(new Intent(this, SyncAndTeamInfoActivity.class), SYNC_AND_TEAM_INFO_REQUEST_CODE);
        }
    }

    /**
     * Turns the sync button while a sync runs. Callable from any thread.
     */
    public void startSyncIconRotaion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recordLineGroup == null) {
                    return;
                }
                if (syncIconRotation == null) {
                    syncIconRotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    syncIconRotation.setDuration(1000);
                    syncIconRotation.setRepeatCount(Animation.INFINITE);
                    syncIconRotation.setInterpolator(new LinearInterpolator());
                }
                recordLineGroup.getImageButtonEntryBarSync().startAnimation(syncIconRotation);
            }
        });
    }

    /**
     * Stops the turning of the sync button. Callable from any thread.
     */
    public void stopSyncIconRotaion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (recordLineGroup != null) {
                    recordLineGroup.getImageButtonEntryBarSync().clearAnimation();
                }
            }
        });
    }

    /**
     * Starts location tracking for the recording tasks with the given interval in minutes; 999
     * takes one location right away.
     */
    public void startLocationUpdate(int interval) {
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "startLocationUpdate interval = " + interval);
        LocationHelper.getInstance().initLocationEnvironment(this, interval, LOCATION_SETTINGS_REQUEST_CODE, LOCATION_PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Appends the location of a LOCATION_UPDATE intent (extra "LOCATION") to the location track of
     * each recording entry whose task records locations, and stores it. A track is a list of
     * "latitude|longitude|time" separated by "#". Returns true when an entry changed.
     */
    public static boolean performLocationUpdate(@NotNull Context context, @NotNull Intent intent, @NotNull List<Entry> recordingEntries, @NotNull HashMap<String, Task> mapTasks) {
        final Location location = intent.getParcelableExtra("LOCATION");
        if (location == null) {
            return false;
        }
        boolean updated = false;
        for (Entry entry : recordingEntries) {
            final Task task = mapTasks.get(entry.getTaskID());
            if (task == null || task.getLocationInterval() <= 0) {
                continue;
            }
            final String point = location.getLatitude() + "|" + location.getLongitude() + "|" + location.getTime();
            final String track = entry.getLocation();
            entry.setLocation(track == null || track.isEmpty() ? point : track + "#" + point);
            final String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
            entry.setLastChange(lastChange);
            ContentValues values = new ContentValues();
            values.put("location", entry.getLocation());
            values.put("last_change", lastChange);
            if (entry.getSyncState() == SyncState.SYNCED) {
                entry.setSyncState(SyncState.NORMAL);
                values.put("sync_state", SyncState.NORMAL.getCode());
            }
            context.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, values, "_id=?", new String[]{entry.getEntryID()});
            updated = true;
        }
        ch.talnofen.tm.androidtimerecorder.util.Logger.info(TAG, "performLocationUpdate updated = " + updated);
        return updated;
    }

}
