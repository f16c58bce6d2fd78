/*
 * Draws a scrolling timeline of recorded time entries, one rounded box per day, and keeps the
 * static list of running recordings that the rest of the app reads. Entries live in
 * entryContainers, one container per day; addEntry, removeEntry and replaceEntry keep them
 * current. A Timer whose action calls update() moves currentTime by a decaying speed, splits
 * recordings at midnight and computes each container's position and scale. onDraw then paints the
 * grid, the day boxes, the detail panel of the selected entry and the summary, and the touch
 * listener feeds drags and button presses back into that state. startRecording and stopRecording
 * swap in new recording lists, store entries through TimeRecorderActivity and a background Worker,
 * send start and stop broadcasts and rebuild the status bar notification.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity.TimelineFilterMode;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity.ViewType;
import ch.talnofen.tm.androidtimerecorder.guide.TipData;
import ch.talnofen.tm.androidtimerecorder.guide.UserGuidanceActivity;
import ch.talnofen.tm.androidtimerecorder.location.LocationHelper;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.sync.SyncUtil;
import ch.talnofen.tm.androidtimerecorder.util.AccessibleArrayList;
import ch.talnofen.tm.androidtimerecorder.util.ActionListener;
import ch.talnofen.tm.androidtimerecorder.util.CharArrayList;
import ch.talnofen.tm.androidtimerecorder.util.Contract;
import ch.talnofen.tm.androidtimerecorder.util.DateExtendedFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.DateFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Duration;
import ch.talnofen.tm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.Timer;
import ch.talnofen.tm.androidtimerecorder.util.Worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Registered with the default shared preferences in the constructor and unregistered in dispose(),
 * so onSharedPreferenceChanged reacts to the notification, duration format and minimum-length keys
 * only while the view is in use.
 */
public class EntryTimeline extends View implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "EntryTimeline";
    /**
     * Id of the recording notification; it is also the request code of the notification's content
     * PendingIntent. Posting again with the same id replaces the shown notification instead of
     * adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Upper bound on notification buttons, start and stop together, and on the length of the
     * recent-task list kept for the notification. With one recording running, at most two start
     * buttons are offered before its stop button.
     */
    public static final int MAX_NOTIFICATION_ACTIONS = 3;
    /**
     * Separate id, so posting the failure notice leaves the recording notification with id 1 in
     * place.
     */
    public static final int NOTIFICATION_FAILED_ID = 2;

    /**
     * Corner radius and text inset in dp; converted with convertDIPtoPixel or
     * ScreenUtils.getScaledF before drawing.
     */
    public static final int RADIUS = 6;
    public static final int DAY_RADIUS = 30;

    public static final boolean SHOW_DEBUG_TIMELINE = false;
    private static final boolean SHOW_DEBUG_GRID = false;

    /**
     * Milliseconds of timeline per unit of speedX and per unit fed into the arctangent mapping:
     * 2,400,000 ms is 40 minutes, so a speedX of 1 moves currentTime 40 minutes on each update().
     */
    private static final long TIME_PER_PIXEL = 2400000L;
    /**
     * Scales the drag velocity, measured in pixels per millisecond, before it is added to speedX.
     */
    private static final double FINGER_SPEED_FACTOR = 1.5;

    /**
     * Vertical layout fractions of the view height: the day boxes sit between the top fraction and
     * the bottom one, the detail and summary panels below it; landscape uses 0.40 instead of 0.35.
     */
    public static final float VERTICAL_POSITION_FACTOR__TIMELINE_TOP = 0.00f;
    public static final float VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT = 0.35f;
    public static final float VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE = 0.40f;

    private static final Pattern NEWLINE = Pattern.compile("\n");
    /**
     * Clamp bounds for currentTime in update(); reaching either one also sets the scroll speed to
     * 0.
     */
    private static final long MIN_TIME = DateUtil.getDate(2000, 1, 1).getTime();
    private static final long MAX_TIME = DateUtil.getDate(2050, 12, 31).getTime();
    /**
     * Static, so every instance and the static helpers share one list of running recordings.
     * startRecording and stopRecording install a new list rather than editing the old one, which
     * lets property change listeners receive the previous list as the old value.
     */
    private static LinkedList<Entry> recordingEntries = new LinkedList<>();

    private int showDebugMessageCounter1;
    private int showDebugMessageCounter2;
    private String debugMessage1;
    private String debugMessage2;

    private Project project;
    private EntryContainerList entryContainers;

    /**
     * Summary of the day at currentTime, built by TimeRecorderActivity.calcSummary. The listener
     * on "entries" sets it to null, and onDraw leaves out the summary panel until updateSummary
     * runs again.
     */
    private Summary summary;
    private DurationFormatCache durationFormatCache;
    private DateFormatCache timeFormatCache;
    private DateExtendedFormatCache gridDayExtendedFormatCache;
    private DateFormatCache focusedDayFormatCache;

    /**
     * Horizontal drag in pixels gathered by ACTION_MOVE and not yet consumed; update() turns it
     * into speed and resets it to 0.
     */
    public int offset;
    /**
     * Scroll speed in timeline units per update(); positive values move currentTime back in time,
     * since update() subtracts speedX × TIME_PER_PIXEL.
     */
    private double speedX;
    /**
     * Wall clock of the previous update(), used to turn the drag offset into a per-millisecond
     * velocity.
     */
    private long lastClockTime;
    /**
     * Time shown at the centre of the view. getX, getMillis, the grid and the summary are all
     * measured from it.
     */
    private long currentTime;
    /**
     * currentTime as seen by the previous update(); used only to count how many ticks in a row it
     * stayed unchanged.
     */
    private long lastTime;
    /**
     * Target time to scroll to when no entry is selected; 0 means none. Any drag clears it, and
     * update() clears it once the target day's noon is within 40,000,000 ms of currentTime.
     */
    private long scrollToTime;
    /**
     * Consecutive update() calls without movement. At 10 the summary is rebuilt once, from 10 on
     * update() returns early; notifyContentChanged and setScrollToTime reset it to 0 to wake the
     * animation.
     */
    private int equalTimeCounter;

    private TimeRecorderActivity timeRecorderActivity;

    /**
     * Set by dispose(); update() returns at once afterwards.
     */
    private boolean disposed;
    /**
     * Set when holding the previous or next entry button for a second has already jumped in
     * onDraw, so the following ACTION_MOVE and ACTION_UP of that gesture are ignored.
     */
    private boolean afterLongClick;
    /**
     * Pressed flags remember which control an ACTION_DOWN hit, so ACTION_UP acts only if the press
     * also began there. ACTION_UP resets all of them except previousDayRectPressed and
     * nextDayRectPressed.
     */
    private boolean previousDayRectPressed;
    private boolean nextDayRectPressed;
    private boolean dayInfoRectPressed;
    private boolean previousEntryRectPressed;
    private boolean nextEntryRectPressed;
    private boolean buttonRecordLineTopPressed;
    private boolean buttonRecordLineBottomPressed;
    private boolean summaryPressed;
    private boolean deleteRectPressed;
    private boolean editRectPressed;
    /**
     * Reusable character buffer: texts.set fills it and canvas.drawText reads getBuffer() up to
     * size(), so each label is drawn from the same buffer.
     */
    private CharArrayList texts;
    private DateFormat timeFormat;
    private DateFormat dayFormat;
    private DateFormat gridDayFormat;
    private DateFormat gridDayExtendedFormat;
    private DateFormat gridDayExtendedShortFormat;
    private DateFormat focusedDayFormat;
    /**
     * Row height from the summary paint's font metrics, set in the constructor; onDraw measures
     * and uses its own local rowHeight instead.
     */
    float rowHeight;
    float space;
    float textInset;
    /**
     * Screen scale factor from ScreenUtils; multiplies pixel thresholds such as the 40 px centre
     * band, the box width and the record line button sizes.
     */
    private float sf;

    /**
     * A stopped recording is stored only if it lasts strictly longer than this;
     * onSharedPreferenceChanged keeps it in step with the preference.
     */
    private long minimumRecordingEntryToStoreMillis;

    private PropertyChangeListener entriesPropertyChangeListener;

    /**
     * True between an ACTION_DOWN on free space and the next ACTION_UP; while true, update() damps
     * speed harder and the centre snap is suspended.
     */
    public volatile boolean mouseIsPressed;

    /**
     * Time of the last ACTION_DOWN; onDraw compares it with the clock to detect a one-second hold
     * on the entry buttons.
     */
    private long downTime;
    private float downX;
    private float downY;
    /**
     * Last x seen by the touch listener, so each ACTION_MOVE adds only the change since the
     * previous event to offset.
     */
    private int dragX;

    /**
     * When true, only entries that overlap another entry of the same day are drawn, hit-tested and
     * returned by getEntriesSortedByProject.
     */
    private boolean showOverlappingsOnly = false;

    private Timer timer;

    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Scratch objects reused by every frame and touch event; helpers such as getPreviousEntryRect
     * fill the RectF passed in and return it.
     */
    private EntryContainerComparator entryContainerComparator = new EntryContainerComparator();
    private AccessibleArrayList<EntryContainer> relevantEntryContainers = new AccessibleArrayList<>();
    private Rect tempRect = new Rect();
    private RectF tempRectF = new RectF();
    private RectF rectSummaryDescription = new RectF();
    private RectF rectEntryDescription = new RectF();
    private RectF previousDayRect = new RectF();
    private RectF nextDayRect = new RectF();
    private RectF previousEntryRect = new RectF();
    private RectF nextEntryRect = new RectF();
    private Rect trashRect = new Rect();
    private Rect editRect = new Rect();
    /**
     * Three containers that are not part of entryContainers; update() re-centres them on noon of
     * the day before, of and after currentTime on every tick.
     */
    private EntryContainer ecT0 = new EntryContainer(0);
    private EntryContainer ecT1 = new EntryContainer(0);
    private EntryContainer ecT2 = new EntryContainer(0);
    /**
     * Working list for update(): filled with the containers around the visible range plus ecT0 to
     * ecT2, then cleared at the end of each call.
     */
    private ArrayList<EntryContainer> entryContainerCollection = new ArrayList<>(200);
    /**
     * Half the horizontal span of the arctangent mapping in pixels; getX always returns a value
     * strictly inside ±widthStretchFactor.
     */
    private float widthStretchFactor;
    /**
     * Guards showTips so it schedules its work at most once per instance.
     */
    boolean showTipsProcessStarted = false;
    /**
     * Entry shown in the detail panel; setSelectedEntry also stores its id in the activity's
     * preferences.
     */
    private Entry selectedEntry;

    /**
     * Sets up drawing metrics, the animation timer, format caches, the preference listener and the
     * touch listener; the timer is created here but not started.
     */
    public EntryTimeline(TimeRecorderActivity timeRecorderActivity, Project project)
    {
        super(timeRecorderActivity);

        // Without the light theme, the layered background is used unless the black background
        // preference is on; with the light theme onDraw sets a plain background colour on each
        // frame instead.
        if (!TimeRecorderColors.isLightThemeEnabled()
            && (!PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("show_black_background_on_timelineview", false)))
        {
            // setBackground exists from API 16; older versions fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
            {
                setBackground(getResources().getDrawable(R.drawable.layered_drawable));
            }
            else
            {
                setBackgroundDrawable(getResources().getDrawable(R.drawable.layered_drawable));
            }
        }

        space = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);
        textInset = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, RADIUS);
        final Paint.FontMetrics fontMetrics = TimeRecorderColors.summaryTextLeftPaint.getFontMetrics();
        // Font top and bottom plus the font spacing, so one row leaves room for ascent, descent
        // and the line gap.
        rowHeight = Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom) + TimeRecorderColors.summaryTextLeftPaint.getFontSpacing();

        // Each tick calls update(); update() measures the real elapsed time itself and treats
        // anything below 20 ms as 20 ms.
        timer = new Timer(timeRecorderActivity, 20, new ActionListener()
        {
            @Override
            public void actionPerformed()
            {
                update();
            }
        });

        disposed = false;
        widthStretchFactor = ScreenUtils.getWidthStretchFactor();
        sf = ScreenUtils.getSf();
        this.timeRecorderActivity = timeRecorderActivity;
        // Event hub with this view as source; it carries the "entries", "content", "taskState" and
        // "recordingEntries" events fired below.
        propertyChangeSupport = new PropertyChangeSupport(this);
        this.project = project;
        initFormatCaches(timeRecorderActivity);
        this.entryContainers = new EntryContainerList();
        this.texts = new CharArrayList();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        // dispose() removes the listener again; until then this view receives every change of the
        // default preferences.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        try
        {
            // The preference holds seconds as a string. The product is computed in int before
            // widening to long, and a non-numeric value falls back to 60 seconds, as in
            // onSharedPreferenceChanged.
            this.minimumRecordingEntryToStoreMillis = Integer.parseInt(sharedPreferences.getString("minimum_recording_entry_to_store_seconds", "60")) * 1000;
        }
        catch (NumberFormatException e)
        {
            this.minimumRecordingEntryToStoreMillis = 60 * 1000;
        }
        initOnTouchListener();

        setFocusable(true);
        // Any "entries" event makes the summary stale; onDraw stops drawing it until updateSummary
        // builds a new one.
        entriesPropertyChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent)
            {
                summary = null;
            }
        };
        addPropertyChangeListener("entries", entriesPropertyChangeListener);
    }

    /**
     * Flips the overlap-only mode; getEntriesSortedByProject, getEntryForLocation and onDraw read
     * the flag on their next run.
     */
    public void toggleShowOverlappingsOnly()
    {
        showOverlappingsOnly = !showOverlappingsOnly;
        repaint();
    }

    public boolean isShowOverlappingsOnly()
    {
        return showOverlappingsOnly;
    }

    /**
     * ACTION_DOWN records where the press began and which control it hit, ACTION_MOVE drags the
     * timeline, and ACTION_UP acts only when the press began on the same control and the activity
     * still shows the timeline.
     */
    private void initOnTouchListener()
    {
        setOnTouchListener(new OnTouchListener()
        {
            // Time of the last "no entry within 200 days" toast; a new one shows only when more
            // than 5,000 ms have passed, so repeated taps do not stack toasts.
            public long last200DaysToastDisplayTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The checks run in a fixed order and the first match wins: trash, edit, previous
                // day, next day, previous entry, next entry, the two record line buttons, then
                // free space.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    afterLongClick = false;
                    final float x = event.getX();
                    // dragX, downX and downY come from the same event, so the first ACTION_MOVE
                    // measures its movement from this point.
                    dragX = (int) x;
                    downX = event.getX();
                    downY = event.getY();
                    downTime = System.currentTimeMillis();

                    if (isTrashRectPressed(event))
                    {
                        deleteRectPressed = true;
                        repaint();
                    }
                    else if (isEditRectPressed(event))
                    {
                        editRectPressed = true;
                        repaint();
                    }
                    else if (isPreviousDay(downX, downY))
                    {
                        previousDayRectPressed = true;
                        invalidate();
                        notifyContentChanged();
                    }
                    else if (isNextDay(downX, downY))
                    {
                        nextDayRectPressed = true;
                        invalidate();
                        notifyContentChanged();
                    }
                    else if (isPreviousEntry(downX, downY))
                    {
                        // Besides marking the press, notifyContentChanged keeps update() from
                        // going idle, so frames keep coming and onDraw can fire the one-second
                        // long-press jump.
                        previousEntryRectPressed = true;
                        invalidate();
                        notifyContentChanged();
                    }
                    else if (isNextEntry(downX, downY))
                    {
                        nextEntryRectPressed = true;
                        invalidate();
                        notifyContentChanged();
                    }
                    else if (getButtonRecordLineTop(tempRectF, true).contains(event.getX(), event.getY()))
                    {
                        // Both record line buttons open the record line for this view's project
                        // immediately on ACTION_DOWN; ACTION_UP only clears their flags.
                        buttonRecordLineTopPressed = true;
                        invalidate();
                        timeRecorderActivity.showRecordLine(project);
                    }
                    else if (getButtonRecordLineBottom(tempRectF, true).contains(event.getX(), event.getY()))
                    {
                        buttonRecordLineBottomPressed = true;
                        invalidate();
                        timeRecorderActivity.showRecordLine(project);
                    }
                    else
                    {
                        // A press on free space starts a drag: update() switches to the stronger
                        // damping, and the current selection is dropped.
                        mouseIsPressed = true;
                        setSelectedEntry(null);
                        invalidate();
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // With the swipe preference off, a drag anywhere scrolls the timeline; with it
                    // on, the default, only drags inside the band reported by
                    // isPointInDaySwipeArea do.
                    if (!PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("timelineview_recordview_swipe_enabled", true)
                        || isPointInDaySwipeArea(event.getX(), event.getY()))
                    {
                        if (afterLongClick)
                        {
                            return false;
                        }

                        // While a button is held, movement is not treated as a drag, so a shaky
                        // tap on a button does not scroll the timeline.
                        if (dayInfoRectPressed
                            || previousEntryRectPressed
                            || nextEntryRectPressed
                            || buttonRecordLineTopPressed
                            || buttonRecordLineBottomPressed
                            || summaryPressed)
                        {
                            return false;
                        }

                        final float x = event.getX();
                        // Adds only the change since the previous event. Example: finger at 100,
                        // 112 and then 130 px adds 12 and then 18; update() drains offset between
                        // events.
                        offset += (int) x - dragX;
                        dragX = (int) x;

                        // Moving more than 10 px from the down point on either axis deselects, so
                        // a tap keeps the selection while a real drag clears it.
                        if (getSelectedEntry() != null)
                        {
                            if (Math.abs(event.getX() - downX) > 10
                                || Math.abs(event.getY() - downY) > 10)
                            {
                                setSelectedEntry(null);
                            }
                        }
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The trash and edit highlights are cleared before anything else, so the
                    // pressed colour disappears even when the release is ignored below.
                    deleteRectPressed = false;
                    editRectPressed = false;
                    repaint();

                    // The long hold already jumped to an entry in onDraw; consuming the release
                    // here prevents a second jump or a selection by tap.
                    if (afterLongClick)
                    {
                        afterLongClick = false;
                        return false;
                    }

                    mouseIsPressed = false;

                    // Trash and edit are judged by the release position, while the day and entry
                    // buttons are judged by the press position downX and downY.
                    if (isTrashRectPressed(event))
                    {
                        // hasSwiped is true when the activity's current view type is no longer
                        // TIMELINE, so a release after switching views triggers nothing.
                        if (!hasSwiped())
                        {
                            timeRecorderActivity.deleteSelectedEntry();
                        }
                    }
                    else if (isEditRectPressed(event))
                    {
                        Entry selectedEntry = getSelectedEntry();
                        if (selectedEntry != null)
                        {
                            if (!hasSwiped())
                            {
                                timeRecorderActivity.editEntry(selectedEntry, false, false, ViewType.TIMELINE);
                            }
                        }
                    }
                    else if (isPreviousDay(downX, downY))
                    {
                        // A day jump needs the press to have begun on the button and the
                        // horizontal travel to stay below the activity's swipe distance.
                        if (!(timeRecorderActivity.isSwipeMoveDistanceAchieved(Math.abs(event.getX() - downX)))
                            && !hasSwiped())
                        {
                            if (previousDayRectPressed)
                            {
                                setSelectedEntry(null);
                                // Targets noon of the day before: 24 hours back from currentTime,
                                // then set to 12:00:00 of that date, so the day box ends up
                                // centred.
                                long pressTime = DateUtil.getDateFast(getCurrentTime() - DateUtil.MILLIS_PER_DAY, 12, 0, 0);
                                setCurrentTime(pressTime);
                            }
                        }
                    }
                    else if (isNextDay(downX, downY))
                    {
                        if (!(timeRecorderActivity.isSwipeMoveDistanceAchieved(Math.abs(event.getX() - downX)))
                            && !hasSwiped())
                        {
                            if (nextDayRectPressed)
                            {
                                setSelectedEntry(null);
                                long pressTime = DateUtil.getDateFast(getCurrentTime() + DateUtil.MILLIS_PER_DAY, 12, 0, 0);
                                setCurrentTime(pressTime);
                            }
                        }
                    }
                    else if (isPreviousEntry(downX, downY))
                    {
                        if (!(timeRecorderActivity.isSwipeMoveDistanceAchieved(Math.abs(event.getX() - downX)))
                            && !hasSwiped())
                        {
                            if (previousEntryRectPressed)
                            {
                                // Searches from the selected entry if any, else from a pending
                                // scroll target, else from currentTime, reaching at most 200 days
                                // back.
                                final Entry selectedEntry = EntryTimeline.this.selectedEntry;

                                final long findPreviousEntryTime;

                                if (selectedEntry != null)
                                {
                                    findPreviousEntryTime = selectedEntry.getEntryStartMovedToCurrentTimeZone();
                                }
                                else if (getScrollToTime() != 0)
                                {
                                    findPreviousEntryTime = getScrollToTime();
                                }
                                else
                                {
                                    findPreviousEntryTime = getCurrentTime();
                                }

                                final Entry entryBefore = getEntryBefore(selectedEntry, findPreviousEntryTime, 200);
                                if (entryBefore != null)
                                {
                                    setSelectedEntry(entryBefore);
                                }
                                else
                                {
                                    // Toast throttle: at most one toast per 5 s, tracked in the
                                    // listener's own field.
                                    if ((System.currentTimeMillis() - last200DaysToastDisplayTime) > 5000)
                                    {
                                        last200DaysToastDisplayTime = System.currentTimeMillis();
                                        Toast.makeText(timeRecorderActivity, R.string.no_entry_within_last_200_days, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else if (isNextEntry(downX, downY))
                    {
                        if (!(timeRecorderActivity.isSwipeMoveDistanceAchieved(Math.abs(event.getX() - downX)))
                            && !hasSwiped())
                        {
                            if (nextEntryRectPressed)
                            {
                                final Entry selectedEntry = EntryTimeline.this.selectedEntry;

                                final long findNextEntryTime;

                                if (selectedEntry != null)
                                {
                                    findNextEntryTime = selectedEntry.getEntryStartMovedToCurrentTimeZone();
                                }
                                else if (getScrollToTime() != 0)
                                {
                                    findNextEntryTime = getScrollToTime();
                                }
                                else
                                {
                                    findNextEntryTime = getCurrentTime();
                                }

                                final Entry entryAfter = getEntryAfter(selectedEntry, findNextEntryTime, 200);
                                if (entryAfter != null)
                                {
                                    setSelectedEntry(entryAfter);
                                }
                                else
                                {
                                    if ((System.currentTimeMillis() - last200DaysToastDisplayTime) > 5000)
                                    {
                                        last200DaysToastDisplayTime = System.currentTimeMillis();
                                        Toast.makeText(timeRecorderActivity, R.string.no_entry_within_next_200_days, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else if (!getButtonRecordLineTop(tempRectF, true).contains(event.getX(), event.getY())
                        && !getButtonRecordLineBottom(tempRectF, true).contains(event.getX(), event.getY()))
                    {
                        // A tap elsewhere selects the entry under the finger or, through
                        // searchNearest, the one whose edge is closest in that column; movement of
                        // 10 px or more on either axis counts as a drag and selects nothing.
                        final Entry entryForLocation = getEntryForLocation(event.getX(), event.getY(), true);
                        final boolean notSwipe = Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10;

                        if (entryForLocation != null && notSwipe)
                        {
                            setSelectedEntry(entryForLocation);
                        }
                    }

                    // These flags are cleared on every release that gets this far, whichever
                    // branch ran, so the next press starts clean.
                    dayInfoRectPressed = false;
                    previousEntryRectPressed = false;
                    nextEntryRectPressed = false;
                    buttonRecordLineTopPressed = false;
                    buttonRecordLineBottomPressed = false;
                    summaryPressed = false;

                    invalidate();
                }

                // Returning true consumes the event, so the view keeps receiving the MOVE and UP
                // events of the gesture.
                return true;
            }
        });
    }

    /**
     * Builds the day formats from string resources and the time format from the system's time
     * setting, then wraps them in caches; clearCaches calls this again when the duration format
     * preference changes.
     */
    private void initFormatCaches(TimeRecorderActivity timeRecorderActivity)
    {
        this.dayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.dayFormat));
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);
        this.gridDayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.gridDayFormat));
        this.gridDayExtendedFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.gridDayExtendedFormat));
        this.gridDayExtendedShortFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.gridDayExtendedShortFormat));
        this.focusedDayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.focusedDayFormat));

        this.durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
        this.timeFormatCache = new DateFormatCache(10, timeFormat);
        this.gridDayExtendedFormatCache = new DateExtendedFormatCache(60, gridDayExtendedFormat, gridDayExtendedShortFormat);
        this.focusedDayFormatCache = new DateFormatCache(60, focusedDayFormat);
    }

    /**
     * True once the activity shows a view type other than TIMELINE; the release handlers then skip
     * their actions.
     */
    private boolean hasSwiped()
    {
        return timeRecorderActivity.getViewTypeCurrent() != ViewType.TIMELINE;
    }

    private boolean isEdit(MotionEvent event)
    {
        if (selectedEntry != null)
        {
            if (rectEntryDescription.contains(event.getX(), event.getY()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isPreviousDay(float x, float y)
    {
        return previousDayRect.contains(x, y);
    }

    private boolean isNextDay(float x, float y)
    {
        return nextDayRect.contains(x, y);
    }

    /**
     * Recomputes the button area from rectEntryDescription on each call and widens it by 10 px
     * left and right before testing; the widened values stay in the field until onDraw recomputes
     * them.
     */
    private boolean isPreviousEntry(float x, float y)
    {
        final RectF previousEntryRect = getPreviousEntryRect(this.previousEntryRect, rectEntryDescription);
        previousEntryRect.inset(-10f, 0);
        if (previousEntryRect.contains(x, y))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isNextEntry(float x, float y)
    {
        final RectF nextEntryRect = getNextEntryRect(this.nextEntryRect, rectEntryDescription);
        nextEntryRect.inset(-10f, 0);
        if (nextEntryRect.contains(x, y))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * trashRect and editRect are written by onDraw only while the detail panel is drawn; the event
     * coordinates are truncated to int for the integer Rect.
     */
    private boolean isTrashRectPressed(MotionEvent event)
    {
        if (trashRect.contains((int) event.getX(), (int) event.getY()))
        {
            return true;
        }

        return false;
    }

    private boolean isEditRectPressed(MotionEvent event)
    {
        if (editRect.contains((int) event.getX(), (int) event.getY()))
        {
            return true;
        }

        return false;
    }

    public void setDebugMessage1(String debugMessage)
    {
        this.debugMessage1 = debugMessage;
        this.showDebugMessageCounter1 = 10;
    }

    public void setDebugMessage2(String debugMessage2)
    {
        this.debugMessage2 = debugMessage2;
        this.showDebugMessageCounter2 = 10;
    }

    public Project getProject()
    {
        return project;
    }

    /**
     * Total number of entries held in all day containers, whether filtered or not.
     */
    public int getEntriesCount()
    {
        int count = 0;

        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            count += entryContainer.getEntries().size();
        }

        return count;
    }

    /**
     * Counts in-memory entries whose task name and task id both equal the given task's.
     */
    public int getEntriesOfTaskCount(Task task)
    {
        int count = 0;

        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                // Both name and id must match; an entry with the same id but a different stored
                // name is not counted.
                if ((entry.getTask().equals(task.getTask()))
                    && (entry.getTaskID().equals(task.getTaskID())))
                {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Collects the matches first and removes afterwards, because removeEntry edits and may delete
     * the containers being iterated. Only the in-memory timeline changes; the events fire once at
     * the end rather than per entry.
     */
    public void removeEntriesOfProject(Project project)
    {
        ArrayList<Entry> entries2 = new ArrayList<>();

        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                if (entry.getProject().equals(project))
                {
                    entries2.add(entry);
                }
            }
        }

        int size = entries2.size();
        for (int i = 0; i < size; i++)
        {
            Entry entry = entries2.get(i);
            // A removed selected entry is also cleared on both overall record lines, passing false
            // so nothing is selected there in its place.
            if (entry.equals(selectedEntry))
            {
                setSelectedEntry(null);
                timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().setSelectedEntry(null, false);
                timeRecorderActivity.getRecordLineGroup().getOverallRecordLineSmall().setSelectedEntry(null, false);
            }
            removeEntry(entry, false);
        }

        notifyEntriesChanged();
        notifyContentChanged();
    }

    /**
     * Deletes from the provider first, then drops the matching entries from memory, each with its
     * own events, then starts a sync.
     */
    public void removeEntriesOfTask(Task task)
    {
        TimeRecorderProvider.deleteEntriesOfTask(timeRecorderActivity, task);

        ArrayList<Entry> entries2 = new ArrayList<>();

        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                if ((entry.getTask().equals(task.getTask()))
                    && (entry.getTaskID().equals(task.getTaskID())))
                {
                    entries2.add(entry);
                }
            }
        }

        int size = entries2.size();
        for (int i = 0; i < size; i++)
        {
            removeEntry(entries2.get(i), true);
        }

        SyncUtil.getInstance().performSync(timeRecorderActivity, false);
    }

    /**
     * Copies the task's current name and project into every in-memory entry carrying its id;
     * nothing is written to the database here.
     */
    public void updateEntriesTaskText(Task task)
    {
        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                if (entry.getTaskID().equals(task.getTaskID()))
                {
                    entry.setTask(task.getTask());
                    entry.setProject(task.getProject());
                }
            }
        }
    }

    /**
     * Moves all entries of oldTask to newTask: one provider update matched on task_id with a fresh
     * last_change, then the same change in memory, then a sync.
     */
    public void updateEntriesTask(Task oldTask, Task newTask)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("task_id", newTask.getTaskID());
        contentValues.put("project_id", newTask.getProject().getProjectID());
        contentValues.put("last_change", DateUtil.getDatabaseFormatDateString(new Date()));
        int updated = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, contentValues, "task_id=?",
            new String[]{oldTask.getTaskID()});
        Logger.info(TAG, "updateEntriesTask updated = " + updated);

        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                if (entry.getTaskID().equals(oldTask.getTaskID()))
                {
                    entry.setTaskID(newTask.getTaskID());
                    entry.setTask(newTask.getTask());
                    entry.setProject(newTask.getProject());
                }
            }
        }

        SyncUtil.getInstance().performSync(timeRecorderActivity, false);
    }

    /**
     * Finds the entry before a given one, or before a time, in the per-day order of
     * getEntriesSortedByProject, walking back a day at a time through at most maxCount + 1 days.
     */
    private Entry getEntryBefore(Entry entry, long time, int maxCount)
    {
        long day = DateUtil.getDateFast(time, 0, 0, 0);
        EntryContainer entryContainer = entryContainers.getAtMillis(day, true);

        int count = maxCount;
        while (count >= 0)
        {
            if (entryContainer != null)
            {
                final ArrayList<Entry> entries = getEntriesSortedByProject(entryContainer.getEntries(), true);
                // With an entry, its predecessor in the sorted list is returned; the loop starts
                // at index 1, so a first entry, or one missing from the filtered list, falls
                // through to the previous day.
                if (entry != null)
                {
                    for (int i = 1; i < entries.size(); i++)
                    {
                        Entry entryX = entries.get(i);
                        if (entryX.equals(entry))
                        {
                            return entries.get(i - 1);
                        }
                    }
                }
                else
                {
                    // Without an entry, the last entry in sorted order that starts before time
                    // wins. Example: entries starting at 09:00 and 14:00 with time 12:00 give the
                    // 09:00 entry.
                    for (int i = entries.size() - 1; i >= 0; i--)
                    {
                        Entry entryX = entries.get(i);
                        if (entryX.getEntryStartMovedToCurrentTimeZone() < time)
                        {
                            return entryX;
                        }
                    }
                }
            }

            // step back half a day and snap to the start of that day
            day = DateUtil.getDateFast(day - 43200000L, 0, 0, 0);
            // Twelve hours back from a day start is around midday of the previous date even on a
            // 23 or 25 hour day, so the snap always yields that day's start.
            entryContainer = entryContainers.getAtMillis(day, true);
            entry = null;
            // count starts at maxCount and the loop runs while it is at least 0, so a maxCount of
            // 200 examines 201 days including the first.
            count--;
        }

        return null;
    }

    /**
     * Mirror of getEntryBefore going forward; when an entry is passed, the search starts at that
     * entry's day rather than at the day of time.
     */
    private Entry getEntryAfter(Entry entry, long time, int maxCount)
    {
        long day = DateUtil.getDateFast(entry != null ? entry.getEntryStartMovedToCurrentTimeZone() : time, 0, 0, 0);
        EntryContainer entryContainer = entryContainers.getAtMillis(day, true);

        int count = maxCount;
        while (count >= 0)
        {
            if (entryContainer != null)
            {
                final ArrayList<Entry> entries = getEntriesSortedByProject(entryContainer.getEntries(), true);
                if (entry != null)
                {
                    // The scan starts at size − 2, so the last entry of the day, which has no
                    // successor there, falls through to the next day.
                    for (int i = entries.size() - 2; i >= 0; i--)
                    {
                        Entry entryX = entries.get(i);
                        if (entryX.equals(entry))
                        {
                            return entries.get(i + 1);
                        }
                    }
                }
                else
                {
                    // Without an entry, the first entry in sorted order that starts strictly after
                    // time is returned.
                    final int maxLength = entries.size();
                    for (int i = 0; i < maxLength; i++)
                    {
                        Entry entryX = entries.get(i);
                        if (entryX.getEntryStartMovedToCurrentTimeZone() > time)
                        {
                            return entryX;
                        }
                    }
                }
            }

            // step forward one and a half days and snap to the start of that day
            day = DateUtil.getDateFast(day + 129600000L, 0, 0, 0);
            // From a day start, 36 hours forward lands between 11:00 and 13:00 of the next date
            // even across a 23 or 25 hour day, so the snap yields that day's start.
            entryContainer = entryContainers.getAtMillis(day, true);
            entry = null;
            count--;
        }

        return null;
    }

    /**
     * Returns a new list of one day's entries, dropping those isEntryFiltered hides when
     * noFiltering is true and, in overlap mode, those without overlap. With the parallel column
     * preference on, entries of flagged projects come first, grouped per project, then all others;
     * each group is sorted by end time.
     */
    public ArrayList<Entry> getEntriesSortedByProject(ArrayList<Entry> unsortedEntryList1, boolean noFiltering)
    {
        final boolean pref_print_pararellrecord_column = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("show_parallel_records_column", true);
        final List<Project> flaggedProjects = new ArrayList<>();
        final List<Project> normalProjects = new ArrayList<>();
        final ArrayList<Entry> unsortedEntryList2 = new ArrayList<>();

        // A null input yields an empty list, never null.
        if (unsortedEntryList1 == null)
        {
            return unsortedEntryList2;
        }

        final Iterator<Entry> entryIterator = unsortedEntryList1.iterator();
        while (entryIterator.hasNext())
        {
            Entry entry = entryIterator.next();

            if (noFiltering && isEntryFiltered(entry))
            {
                continue;
            }

            // lookupOverlappingEntries is recomputed for every entry here and may clear the
            // selection as a side effect.
            if (showOverlappingsOnly && !lookupOverlappingEntries(unsortedEntryList1).contains(entry))
            {
                continue;
            }

            unsortedEntryList2.add(entry);

            // flaggedProjects and normalProjects gather distinct projects; the ordering below is
            // built from the map of entries per project.
            if (pref_print_pararellrecord_column)
            {
                if (entry.getProject().isFlagSet(1))
                {
                    if (!flaggedProjects.contains(entry.getProject()))
                    {
                        flaggedProjects.add(entry.getProject());
                    }
                }
                else if (!normalProjects.contains(entry.getProject()))
                {
                    normalProjects.add(entry.getProject());
                }
            }
        }

        if (pref_print_pararellrecord_column)
        {
            Collections.sort(flaggedProjects, new Comparator<Project>()
            {
                @Override
                public int compare(Project project1, Project project2)
                {
                    return project1.getName().compareTo(project2.getName());
                }
            });

            final List<Entry> normalEntries = new ArrayList<>();
            final Map<Project, List<Entry>> flaggedEntriesMap = new HashMap<>();
            for (Entry entry : unsortedEntryList2)
            {
                if (!entry.getProject().isFlagSet(1))
                {
                    normalEntries.add(entry);
                }
                else
                {
                    List<Entry> flaggedEntriesList = flaggedEntriesMap.get(entry.getProject());
                    if (flaggedEntriesList == null)
                    {
                        flaggedEntriesList = new ArrayList<>();
                        flaggedEntriesMap.put(entry.getProject(), flaggedEntriesList);
                    }
                    flaggedEntriesList.add(entry);
                }
            }
            unsortedEntryList2.clear();

            final Set<Map.Entry<Project, List<Entry>>> entrySet = flaggedEntriesMap.entrySet();
            // Groups are appended in HashMap iteration order, which HashMap does not define;
            // within each group, entries ascend by end time in the current time zone.
            for (Map.Entry<Project, List<Entry>> entry : entrySet)
            {
                final List<Entry> flaggedEntriesList = entry.getValue();
                Collections.sort(flaggedEntriesList, new Comparator<Entry>()
                {
                    @Override
                    public int compare(Entry entry1, Entry entry2)
                    {
                        if (entry1.getEntryEndMovedToCurrentTimeZone() > entry2.getEntryEndMovedToCurrentTimeZone())
                        {
                            return 1;
                        }
                        else if (entry1.getEntryEndMovedToCurrentTimeZone() < entry2.getEntryEndMovedToCurrentTimeZone())
                        {
                            return -1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                });
                unsortedEntryList2.addAll(flaggedEntriesList);
            }

            // Non-flagged entries go last as one block sorted by end time, whatever their project;
            // Collections.sort is stable, so equal end times keep their input order.
            Collections.sort(normalEntries, new Comparator<Entry>()
            {
                @Override
                public int compare(Entry entry1, Entry entry2)
                {
                    if (entry1.getEntryEndMovedToCurrentTimeZone() > entry2.getEntryEndMovedToCurrentTimeZone())
                    {
                        return 1;
                    }
                    else if (entry1.getEntryEndMovedToCurrentTimeZone() < entry2.getEntryEndMovedToCurrentTimeZone())
                    {
                        return -1;
                    }
                    else
                    {
                        return 0;
                    }
                }
            });
            unsortedEntryList2.addAll(normalEntries);
        }

        return unsortedEntryList2;
    }

    /**
     * Returns true when the entry must be hidden. A non-empty dashboard filter text takes
     * precedence over the timeline filter mode; otherwise the mode decides.
     */
    private boolean isEntryFiltered(Entry entry)
    {
        boolean entryIsFiltered = false;

        String dashboardFilterText = DataMediator.INSTANCE.getFilterText();
        if (!dashboardFilterText.isEmpty())
        {
            List<Domain> filterDomains = timeRecorderActivity.getDomainsFilter();
            // A null or empty domain filter means every domain known to DataMediator.
            ArrayList<Domain> allDomains = filterDomains != null && !filterDomains.isEmpty() ? new ArrayList<>(filterDomains) : DataMediator.INSTANCE.getDomains();

            if (!allDomains.contains(entry.getProject().getDomain()))
            {
                entryIsFiltered = true;
            }
            else
            {
                Task entryTask = DataMediator.INSTANCE.getTask(entry.getTaskID());
                // An entry whose task is unknown or has no name is shown rather than hidden.
                if (entryTask == null || entryTask.getTask() == null)
                {
                    return false;
                }

                // Case-insensitive substring match: the filter "rev" keeps a task named "Code
                // Review".
                return !entryTask.getTask().toLowerCase().contains(dashboardFilterText.toLowerCase());
            }
        }
        else if (timeRecorderActivity.getTimelineFilterModeCurrent() == TimelineFilterMode.VISIBLE_PROJECTS)
        {
            // Hidden by default; shown only when its domain is allowed, its project is among
            // DataMediator's projects with state NORMAL, and its task has state NORMAL.
            entryIsFiltered = true;
            List<Domain> filterDomains = timeRecorderActivity.getDomainsFilter();
            ArrayList<Domain> allDomains = filterDomains != null && !filterDomains.isEmpty() ? new ArrayList<>(filterDomains) : DataMediator.INSTANCE.getDomains();
            for (Project prj : DataMediator.INSTANCE.getProjects())
            {
                if (allDomains.contains(entry.getProject().getDomain()))
                {
                    if (entry.getProject().equals(prj))
                    {
                        if (prj.getProjectState() == ProjectState.NORMAL)
                        {
                            for (Task task : DataMediator.INSTANCE.getTasks())
                            {
                                if (entry.getTaskID().equals(task.getTaskID()))
                                {
                                    if (task.getState() == TaskState.NORMAL)
                                    {
                                        entryIsFiltered = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (timeRecorderActivity.getTimelineFilterModeCurrent() == TimelineFilterMode.SELECTED_PROJECTS)
        {
            // The selection levels are exclusive: selected domains, if any, decide alone; else
            // selected projects; else selected tasks matched by id. With nothing selected at any
            // level, every entry is hidden.
            boolean projectSelected = false;
            if (timeRecorderActivity.getTimelineSelectedDomains().size() > 0)
            {
                for (Domain dom : timeRecorderActivity.getTimelineSelectedDomains())
                {
                    if (entry.getProject().getDomain().equals(dom))
                    {
                        projectSelected = true;
                    }
                }
            }
            else if (timeRecorderActivity.getTimelineSelectedProjects().size() > 0)
            {
                for (Project prj : timeRecorderActivity.getTimelineSelectedProjects())
                {
                    if (entry.getProject().equals(prj))
                    {
                        projectSelected = true;
                    }
                }
            }
            else
            {
                for (Task task : timeRecorderActivity.getTimelineSelectedTasks())
                {
                    if (entry.getTaskID().equals(task.getTaskID()))
                    {
                        projectSelected = true;
                    }
                }
            }

            entryIsFiltered = !projectSelected;
        }
        else if (timeRecorderActivity.getTimelineFilterModeCurrent() == TimelineFilterMode.ALL_PROJECTS)
        {
            entryIsFiltered = false;
        }
        else
        {
            // Any filter mode other than the three above hides the entry.
            entryIsFiltered = true;
        }

        return entryIsFiltered;
    }

    /**
     * Returns every entry of the list that overlaps another, each once, comparing raw start and
     * end times pairwise. Example: 09–11 and 10–12 overlap; 09–10 and 10–11 only touch and do not;
     * identical intervals count through the containment tests.
     */
    private ArrayList<Entry> lookupOverlappingEntries(List<Entry> entries)
    {
        ArrayList<Entry> overlappingEntries = new ArrayList<>();

        for (Entry entry : entries)
        {
            for (Entry entry2 : entries)
            {
                if (entry.equals(entry2))
                {
                    continue;
                }

                boolean entry1OverlappsEntry2 = false;
                if ((entry.getEntryStart() < entry2.getEntryStart())
                    && (entry.getEntryEnd() > entry2.getEntryStart()))
                {
                    entry1OverlappsEntry2 = true;
                }

                Logger.debug(TAG, "lookupOverlappingEntries: entry1OverlappsEntry2 = " + entry1OverlappsEntry2);

                boolean entry2OverlappsEntry1 = false;
                if ((entry2.getEntryStart() < entry.getEntryStart())
                    && (entry2.getEntryEnd() > entry.getEntryStart()))
                {
                    entry2OverlappsEntry1 = true;
                }

                Logger.debug(TAG, "lookupOverlappingEntries: entry2OverlappsEntry1 = " + entry2OverlappsEntry1);

                boolean entry2ContainsEntry1 = false;
                if ((entry.getEntryStart() >= entry2.getEntryStart())
                    && (entry.getEntryEnd() <= entry2.getEntryEnd()))
                {
                    entry2ContainsEntry1 = true;
                }

                Logger.debug(TAG, "lookupOverlappingEntries: entry2ContainsEntry1 = " + entry2ContainsEntry1);

                boolean entry1ContainsEntry2 = false;
                if ((entry2.getEntryStart() >= entry.getEntryStart())
                    && (entry2.getEntryEnd() <= entry.getEntryEnd()))
                {
                    entry1ContainsEntry2 = true;
                }

                Logger.debug(TAG, "lookupOverlappingEntries: entry1ContainsEntry2 = " + entry1ContainsEntry2);

                if (!entry1OverlappsEntry2 && !entry2OverlappsEntry1 && !entry2ContainsEntry1 && !entry1ContainsEntry2)
                {
                    continue;
                }

                // entries of parallel projects only overlap with entries of the same project
                if ((entry.getProject().isFlagSet(1) || entry2.getProject().isFlagSet(1))
                    && !entry.getProject().equals(entry2.getProject()))
                {
                    continue;
                }

                if (!overlappingEntries.contains(entry))
                {
                    overlappingEntries.add(entry);
                }
                if (!overlappingEntries.contains(entry2))
                {
                    overlappingEntries.add(entry2);
                }

            }
        }

        // Side effect: a selected entry from this list that overlaps nothing is deselected, so
        // overlap mode never keeps a hidden selection.
        if (getSelectedEntry() != null && entries.contains(getSelectedEntry()) && !overlappingEntries.contains(getSelectedEntry()))
        {
            setSelectedEntry(null);
        }

        return overlappingEntries;
    }

    /**
     * Task list passed to calcSummary as the visible one, using the same precedence as
     * isEntryFiltered: filter text first, then the timeline filter mode. Unlike isEntryFiltered,
     * ALL_PROJECTS and any other mode return all tasks.
     */
    private List<Task> getTasksVisible()
    {
        List<Task> allTasks = DataMediator.INSTANCE.getTasks();
        String dashboardFilterText = DataMediator.INSTANCE.getFilterText();
        if (!dashboardFilterText.isEmpty())
        {
            ArrayList<Task> visibleTasks = new ArrayList<>();

            List<Domain> filterDomains = timeRecorderActivity.getDomainsFilter();
            ArrayList<Domain> allDomains = filterDomains != null && !filterDomains.isEmpty() ? new ArrayList<>(filterDomains) : DataMediator.INSTANCE.getDomains();

            for (Task task : allTasks)
            {
                if (!allDomains.contains(task.getProject().getDomain()))
                {
                    continue;
                }

                // Task names are matched as case-insensitive substrings, as in isEntryFiltered.
                if (!task.getTask().toLowerCase().contains(dashboardFilterText.toLowerCase()))
                {
                    continue;
                }

                visibleTasks.add(task);
            }

            return visibleTasks;
        }
        else if (timeRecorderActivity.getTimelineFilterModeCurrent() == TimelineFilterMode.VISIBLE_PROJECTS)
        {
            ArrayList<Task> visibleTasks = new ArrayList<>();
            List<Domain> filterDomains = timeRecorderActivity.getDomainsFilter();
            ArrayList<Domain> allDomains = filterDomains != null && !filterDomains.isEmpty() ? new ArrayList<>(filterDomains) : DataMediator.INSTANCE.getDomains();

            for (Project prj : DataMediator.INSTANCE.getProjects())
            {
                if (!allDomains.contains(prj.getDomain()))
                {
                    continue;
                }
                if (prj.getProjectState() != ProjectState.NORMAL)
                {
                    continue;
                }

                for (Task task : allTasks)
                {
                    if (!task.getProject().equals(prj))
                    {
                        continue;
                    }

                    if (task.getState() != TaskState.NORMAL)
                    {
                        continue;
                    }

                    visibleTasks.add(task);
                }
            }
            return visibleTasks;
        }
        else if (timeRecorderActivity.getTimelineFilterModeCurrent() == TimelineFilterMode.SELECTED_PROJECTS)
        {
            ArrayList<Task> visibleTasks = new ArrayList<>();

            boolean projectSelected;
            for (Task task : allTasks)
            {
                projectSelected = false;
                if (!timeRecorderActivity.getTimelineSelectedDomains().isEmpty())
                {
                    for (Domain dom : timeRecorderActivity.getTimelineSelectedDomains())
                    {
                        if (task.getProject().getDomain().equals(dom))
                        {
                            projectSelected = true;
                            break;
                        }
                    }
                }
                else if (!timeRecorderActivity.getTimelineSelectedProjects().isEmpty())
                {
                    for (Project prj : timeRecorderActivity.getTimelineSelectedProjects())
                    {
                        if (task.getProject().equals(prj))
                        {
                            projectSelected = true;
                            break;
                        }
                    }
                }
                else
                {
                    // Selected tasks are compared with equals here, whereas isEntryFiltered
                    // compares task ids.
                    for (Task selectedTask : timeRecorderActivity.getTimelineSelectedTasks())
                    {
                        if (selectedTask.equals(task))
                        {
                            projectSelected = true;
                            break;
                        }
                    }
                }

                if (projectSelected)
                {
                    visibleTasks.add(task);
                }
            }
            return visibleTasks;
        }

        return allTasks;
    }

    /**
     * Hit-tests the shapes onDraw stored on each entry, so the answer reflects the last drawn
     * frame. Only containers in the visible time range, with −2 and 2 passed to getIndex, and with
     * scale1 × scale2 above 0 are searched.
     */
    private Entry getEntryForLocation(float x, float y, boolean searchNearest)
    {
        final int halfWidth = getWidth() / 2;
        // getMillis maps the two edge offsets back to times, so the container range follows the
        // non-linear scale.
        final long millisA = getMillis(-halfWidth);
        final long millisB = getMillis(halfWidth);
        final int iStart = entryContainers.getIndex(millisA, -2, false);
        final int iEnd = entryContainers.getIndex(millisB, 2, false);

        for (int i = iStart; i <= iEnd; i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);

            if (entryContainer.scale1 * entryContainer.scale2 > 0)
            {
                final ArrayList<Entry> entries = entryContainer.getEntries();
                final ArrayList<Entry> entries2 = new ArrayList<>();
                if (showOverlappingsOnly)
                {
                    entries2.addAll(lookupOverlappingEntries(entries));
                }
                final int size = entries.size();

                for (int j = 0; j < size; j++)
                {
                    Entry entry = entries.get(j);
                    if (isEntryFiltered(entry))
                    {
                        continue;
                    }

                    if (!showOverlappingsOnly || entries2.contains(entry))
                    {
                        // An empty shape means onDraw has not laid the entry out, so it cannot be
                        // hit.
                        if (!entry.getShapeForTimeLine().isEmpty() && entry.getShapeForTimeLine().contains(x, y))
                        {
                            return entry;
                        }
                    }
                }
            }
        }

        // Fallback: among entries whose shape spans x within 3 px, the one whose top or bottom
        // edge is vertically closest to y wins.
        if (searchNearest)
        {
            double distance = Double.MAX_VALUE;
            Entry nearestEntry = null;
            for (int i = iStart; i <= iEnd; i++)
            {
                final EntryContainer entryContainer = entryContainers.get(i);

                if (entryContainer.scale1 * entryContainer.scale2 > 0)
                {
                    final ArrayList<Entry> entries = entryContainer.getEntries();
                    final ArrayList<Entry> entries2 = new ArrayList<>();
                    if (showOverlappingsOnly)
                    {
                        entries2.addAll(lookupOverlappingEntries(entries));
                    }
                    final int size = entries.size();

                    for (int j = 0; j < size; j++)
                    {
                        Entry entry = entries.get(j);
                        if (isEntryFiltered(entry))
                        {
                            continue;
                        }

                        if (showOverlappingsOnly && !entries2.contains(entry))
                        {
                            continue;
                        }

                        RectF rect = entry.getShapeForTimeLine();
                        if (!rect.isEmpty() && rect.left - 3 <= x && rect.right + 3 >= x)
                        {
                            double d1 = Math.abs(rect.top - y);
                            if (d1 < distance)
                            {
                                distance = d1;
                                nearestEntry = entry;
                            }
                            double d2 = Math.abs(rect.bottom - y);
                            if (d2 < distance)
                            {
                                distance = d2;
                                nearestEntry = entry;
                            }
                        }
                    }
                }
                // This check sits inside the container loop, so the first container in index order
                // that has any candidate decides.
                if (nearestEntry != null)
                {
                    return nearestEntry;
                }
            }
        }

        return null;
    }

    public Entry getSelectedEntry()
    {
        return selectedEntry;
    }

    /**
     * Stores the selection, saves or removes its id in the activity's private preferences and
     * fires a "content" event, which also wakes update().
     */
    public void setSelectedEntry(Entry entry)
    {
        Logger.info(TAG, "setSelectedEntry = " + entry);
        this.selectedEntry = entry;
        SharedPreferences.Editor edit = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).edit();
        if (entry != null)
        {
            edit.putString("tecordLineSelectedEntry", entry.getEntryID());
        }
        else
        {
            edit.remove("tecordLineSelectedEntry");
        }
        SharedPreferencesUtil.applyOrCommit(edit);
        notifyContentChanged();
    }

    public long getCurrentTime()
    {
        return currentTime;
    }

    /**
     * Each call rebuilds the summary; update() moves the field directly and rebuilds the summary
     * only once movement stops.
     */
    public void setCurrentTime(long currentTime)
    {
        this.currentTime = currentTime;
        if (Logger.DEBUG)
        {
            Date currTime = new Date(currentTime);
            Logger.debug(TAG, "setCurrentTime = " + currTime);
        }
        updateSummary();
    }

    /**
     * Files the entry under the container for its start day in the current time zone, creating one
     * when missing. With updateSummary false no events fire, so callers batching changes fire them
     * afterwards.
     */
    public void addEntry(Entry entry, boolean updateSummary)
    {
        long d1 = DateUtil.getDateFast(entry.getEntryStartMovedToCurrentTimeZone(), 0, 0, 0);
        EntryContainer entryContainer = entryContainers.getAtMillis(d1, true);
        if (entryContainer == null)
        {
            // A new container is built from noon of the start day, while lookups use the day's
            // start.
            entryContainer = new EntryContainer(DateUtil.getDateFast(d1, 12, 0, 0));
            entryContainers.put(entryContainer);
        }
        entryContainer.add(entry);

        if (updateSummary)
        {
            notifyEntriesChanged();
            notifyContentChanged();
            updateSummary();
            update();
        }
    }

    /**
     * Finds the container by start day, or by entry id when that day has none, removes the entry
     * and drops the container once empty, passing the start day to removeAtMillis.
     */
    public void removeEntry(Entry entry, boolean notify)
    {
        long day1 = DateUtil.getDateFast(entry.getEntryStartMovedToCurrentTimeZone(), 0, 0, 0);
        EntryContainer entryContainer1 = entryContainers.getAtMillis(day1, true);

        if ((entryContainer1 == null)
            && (entry.getEntryID() != null))
        {
            entryContainer1 = entryContainers.getByEntryId(entry.getEntryID());
        }
        if (entryContainer1 != null)
        {
            entryContainer1.remove(entry);
            if (entryContainer1.getEntries().isEmpty())
            {
                entryContainers.removeAtMillis(day1);
            }

            // A removed selected entry is deselected, which also clears the stored id.
            if (entry.equals(selectedEntry))
            {
                setSelectedEntry(null);
            }
        }

        if (notify)
        {
            notifyEntriesChanged();
            notifyContentChanged();
            updateSummary();
        }
    }

    /**
     * Puts the updated entry into its start day's container, or into a new container, then
     * rebuilds recordingEntries: the entry is taken out and re-added at the end only if it is
     * still recording.
     */
    public void replaceEntry(Entry entry, boolean updateSummary)
    {
        long day = DateUtil.getDateFast(entry.getEntryStartMovedToCurrentTimeZone(), 0, 0, 0);
        EntryContainer entryContainer = entryContainers.getAtMillis(day, true);
        if (entryContainer == null)
        {
            entryContainer = entryContainers.getByEntryId(entry.getEntryID());
        }
        if (entryContainer != null)
        {
            entryContainer.replace(entry);
            if (entryContainer.getEntries().isEmpty())
            {
                entryContainers.removeAtMillis(day);
            }
            if (entry.equals(selectedEntry))
            {
                // selectedEntry is pointed at the passed object directly, without
                // setSelectedEntry, so no preference write or event happens.
                selectedEntry = entry;
            }
        }
        else
        {
            entryContainer = new EntryContainer(DateUtil.getDateFast(day, 12, 0, 0));
            entryContainers.put(entryContainer);
            entryContainer.add(entry);
        }

        LinkedList<Entry> newRecordingEntries = new LinkedList<>(getRecordingEntries());
        newRecordingEntries.remove(entry);
        if (entry.isRecording())
        {
            newRecordingEntries.add(entry);
        }
        // The list passed is a fresh copy, so it differs from the stored object; updateSummary
        // controls both the events and location handling there.
        setRecordingEntries(newRecordingEntries, updateSummary, updateSummary);

        if (updateSummary)
        {
            notifyEntriesChanged();
            notifyContentChanged();
            updateSummary();
        }
    }

    public EntryContainerList getEntryContainers()
    {
        return entryContainers;
    }

    /**
     * A since of 0 returns every entry; otherwise those whose last change, parsed from the
     * database format, is at or after since.
     */
    public List<Entry> getEntries(long since)
    {
        final List<Entry> result = new ArrayList<>();
        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final List<Entry> entries = new ArrayList<>();
            entries.addAll(entryContainer.getEntries());
            if (since == 0)
            {
                result.addAll(entries);
            }
            else
            {
                for (Entry entry : entries)
                {
                    if (DateUtil.getDateFromDatabaseFormatString(entry.getLastChange()) >= since)
                    {
                        result.add(entry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Paints one frame from the state update() prepared: grid, day boxes with entries in project
     * columns, the selected entry's detail panel and the summary. It also stores each entry's
     * shape and the button rects, so touch handling works on the last frame's layout.
     */
    @SuppressWarnings("ForLoopReplaceableByForEach")
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Portrait means taller than wide; it picks the layout fractions and which panel the entry
        // buttons are placed beside.
        final boolean isPortrait = getHeight() > getWidth();
        // A selection hidden by the current filter is dropped before drawing.
        if ((getSelectedEntry() != null) && (isEntryFiltered(getSelectedEntry())))
        {
            setSelectedEntry(null);
        }

        final float FACTOR_TIMELINE_BOTTOM = !isPortrait ? VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE : VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT;
        if (TimeRecorderColors.isLightThemeEnabled())
        {
            this.setBackgroundColor(TimeRecorderColors.colorOverallRecordLineSmallBackground);
        }

        // a long press on the previous/next entry button jumps once without waiting for the release
        if (previousEntryRectPressed)
        {
            // After one second of holding, the jump happens here once: the pressed flag is cleared
            // so it does not repeat, and afterLongClick makes the release do nothing.
            if (downTime + 1000 < System.currentTimeMillis())
            {
                afterLongClick = true;

                final Entry selectedEntry = this.selectedEntry;

                final long findPreviousEntryTime;
                // The long hold on previous searches from currentTime and ignores scrollToTime;
                // the next-entry hold below does use a pending scroll target.
                final long time = getCurrentTime();

                if (selectedEntry != null)
                {
                    findPreviousEntryTime = selectedEntry.getEntryStartMovedToCurrentTimeZone();
                }
                else
                {
                    findPreviousEntryTime = time;
                }

                previousEntryRectPressed = false;
                final Entry entryBefore = getEntryBefore(selectedEntry, findPreviousEntryTime, 200);
                if (entryBefore != null)
                {
                    setSelectedEntry(entryBefore);
                }
            }
            // Keeps equalTimeCounter at 0 while the button is held, so update() keeps invalidating
            // and this check runs again each frame until the second has passed.
            notifyContentChanged();
        }
        else if (nextEntryRectPressed)
        {
            if (downTime + 1000 < System.currentTimeMillis())
            {
                afterLongClick = true;

                final Entry selectedEntry = this.selectedEntry;

                final long findNextEntryTime;
                final long time = getScrollToTime() != 0 ? getScrollToTime() : getCurrentTime();

                if (selectedEntry != null)
                {
                    findNextEntryTime = selectedEntry.getEntryStartMovedToCurrentTimeZone();
                }
                else
                {
                    findNextEntryTime = time;
                }

                nextEntryRectPressed = false;
                final Entry entryAfter = getEntryAfter(selectedEntry, findNextEntryTime, 200);
                if (entryAfter != null)
                {
                    setSelectedEntry(entryAfter);
                }
            }
            notifyContentChanged();
        }

        final float DAY_RADIUS_IN_PIXEL = ScreenUtils.getScaledF(RADIUS);
        // Gap between a column's edge and its entry box: twice the scaled radius plus 2 px, split
        // half on each side.
        final float sizeFactor = (float) (DAY_RADIUS_IN_PIXEL * 2.0f + 2f);
        float rowSpacing = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 3);

        Rect bounds = new Rect();
        TimeRecorderColors.entryTextImportedPaint.getTextBounds("Ag", 0, 2, bounds);

        // Local row height: bounds of "Ag", covering ascender and descender of that paint, plus 3
        // dp of spacing.
        float rowHeight = bounds.height() + rowSpacing;

        // Also recomputes the summary rect, since the entry panel is laid out relative to it.
        rectEntryDescription = getRectEntryDescription(rectEntryDescription, rowHeight, isPortrait);

        float radius = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, RADIUS);

        // With this preference on, each day box is split into one column per flagged project plus
        // one for all other projects.
        final boolean pref_print_pararellrecord_column = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("show_parallel_records_column", true);

        // The grid is drawn first, so day boxes and entries paint over it.
        drawGrid(canvas, isPortrait, radius);

        final int halfWidth = getWidth() / 2;
        final long millisA = getMillis(-halfWidth);
        final long millisB = getMillis(halfWidth);
        final int iStart = entryContainers.getIndex(millisA, -2, false);
        final int iEnd = entryContainers.getIndex(millisB, 2, false);

        // Only containers with some scale and with visible entries are collected; the list is
        // cleared after drawing.
        for (int i = iStart; i <= iEnd; i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            if (entryContainer.scale1 * entryContainer.scale2 > 0 && entryContainer.hasVisibleEntries())
            {
                relevantEntryContainers.add(entryContainer);
            }
        }

        // EntryContainerComparator orders containers by decreasing distance from the centre, so
        // the centred day is painted last, on top, and its scale is the value left in scaleTotal
        // after the loop.
        if (!relevantEntryContainers.isEmpty())
        {
            // containers nearest to the centre come first
            Arrays.sort(relevantEntryContainers.getElementData(), 0, relevantEntryContainers.size(), entryContainerComparator);
        }

        // In landscape the previous-entry button is placed beside the summary panel and the
        // next-entry button beside the entry panel, one on each outer side.
        if (isPortrait)
        {
            previousEntryRect = getPreviousEntryRect(previousEntryRect, rectEntryDescription);
            nextEntryRect = getNextEntryRect(nextEntryRect, rectEntryDescription);
        }
        else
        {
            previousEntryRect = getPreviousEntryRect(previousEntryRect, rectSummaryDescription);
            nextEntryRect = getNextEntryRect(nextEntryRect, rectEntryDescription);
        }

        // Separator line at the bottom of the day band.
        canvas.drawLine(0, getHeight() * FACTOR_TIMELINE_BOTTOM, getWidth(), getHeight() * FACTOR_TIMELINE_BOTTOM, TimeRecorderColors.timeLineTopHorzontalLine);

        // Day boxes are centred vertically between 20 dp below the top and 20 dp above the band's
        // bottom line.
        float yCenter = getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_TOP + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
        float yBottom = getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
        if (!isPortrait)
        {
            yBottom = getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
        }

        float scaleTotal = 0;
        float visibleProgress = 0;

        for (int i = 0, relevantEntryContainersSize = relevantEntryContainers.size(); i < relevantEntryContainersSize; i++)
        {
            EntryContainer entryContainer = relevantEntryContainers.get(i);

            // Product of the distance falloff scale1, at most 1, and the centre growth scale2, at
            // most 2, so it ranges from 0 to 2.
            scaleTotal = (float) (entryContainer.scale1 * entryContainer.scale2);

            // visibleProgress is half the box width. Example: scaleTotal 2 with sf 1 gives 60, a
            // box 120 px wide.
            visibleProgress = 30.0f * scaleTotal * sf;
            final long entryContainerStart = entryContainer.getDayStart();
            final long entryContainerEnd = entryContainer.getDayEnd();
            final double totalTimeSpan = entryContainerEnd - entryContainerStart;
            float visibleSize = visibleProgress * 2.0f;
            // Height grows with the square of scaleTotal: at 2 the box fills the band from yCenter
            // to yBottom, at 1 it fills a quarter of it, and it is never less than the box width.
            final float visibleHeight = Math.max(visibleSize, ((yBottom - yCenter) / 2.0f) * (scaleTotal / 2.0f * (scaleTotal / 2.0f)) * 2.0f);

            // A container with zero scale is skipped, but scaleTotal already holds its value.
            if (visibleProgress <= 0)
            {
                continue;
            }

            {
                ArrayList<Entry> entries = entryContainer.getEntries();

                // In overlap mode only the entries returned by lookupOverlappingEntries are drawn.
                ArrayList<Entry> entries2 = new ArrayList<>();
                if (showOverlappingsOnly)
                {
                    entries2.addAll(lookupOverlappingEntries(entries));
                }

                List<Project> flaggedProjects = new ArrayList<>();
                int maxColumns = 1;
                if (pref_print_pararellrecord_column)
                {
                    List<Project> normalProjects = new ArrayList<>();
                    for (Entry entry : entries)
                    {
                        if (isEntryFiltered(entry))
                        {
                            continue;
                        }

                        if (!showOverlappingsOnly || entries2.contains(entry))
                        {
                            if (entry.getProject().isFlagSet(1))
                            {
                                if (!flaggedProjects.contains(entry.getProject()))
                                {
                                    flaggedProjects.add(entry.getProject());
                                }
                            }
                            else if (!normalProjects.contains(entry.getProject()))
                            {
                                normalProjects.add(entry.getProject());
                            }
                        }
                    }
                    Collections.sort(flaggedProjects, new Comparator<Project>()
                    {
                        @Override
                        public int compare(Project project1, Project project2)
                        {
                            return project1.getName().compareTo(project2.getName());
                        }
                    });

                    // one column per parallel project plus one shared column for all others
                    maxColumns = flaggedProjects.size();
                    if (normalProjects.size() > 0)
                    {
                        maxColumns += 1;
                    }
                }

                final long startTimeDay = entryContainer.getDayStart();

                // With sync in use, the day outline is dashed when any entry of the day, filtered
                // or not, is not yet SYNCED.
                boolean customLine = false;
                if (SyncUtil.getInstance().isSyncServiceInUse(timeRecorderActivity))
                {
                    final int entriesSize = entries.size();
                    for (int j = 0, n1 = entriesSize; j < n1; ++j)
                    {
                        final Entry entry = entries.get(j);
                        if (entry.getSyncState() != SyncState.SYNCED)
                        {
                            customLine = true;
                            break;
                        }
                    }
                }

                int entriesNumber = 0;
                for (int j = 0, n1 = entries.size(); j < n1; ++j)
                {
                    final Entry entry = entries.get(j);
                    if (isEntryFiltered(entry))
                    {
                        continue;
                    }

                    if (!showOverlappingsOnly || entries2.contains(entry))
                    {
                        entriesNumber++;
                        // The day box is drawn together with the first visible entry, so a day
                        // whose entries are all hidden shows no box.
                        if (entriesNumber == 1)
                        {
                            entryContainer.shape.set(0, 0, visibleSize, visibleHeight);
                            entryContainer.shape.offsetTo((float) entryContainer.translateX - visibleProgress, ((yCenter + yBottom) / 2.0f) - visibleHeight / 2.0f);
                            canvas.drawRoundRect(entryContainer.shape, DAY_RADIUS_IN_PIXEL, DAY_RADIUS_IN_PIXEL, TimeRecorderColors.dayRectFillPaint);

                            final Paint dayRectOutlinePaint = TimeRecorderColors.dayRectOutlinePaint;
                            if (customLine)
                            {
                                // The paints are shared statics, so the path effect is reset right
                                // after drawing to keep it out of later draws.
                                dayRectOutlinePaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
                            }
                            else
                            {
                                dayRectOutlinePaint.setPathEffect(null);
                            }
                            canvas.drawRoundRect(entryContainer.shape, DAY_RADIUS_IN_PIXEL, DAY_RADIUS_IN_PIXEL, dayRectOutlinePaint);
                            dayRectOutlinePaint.setPathEffect(null);
                        }
                        // Vertical offsets are proportional to time within the day. Example: a 24
                        // h day, visibleHeight 240 px and an entry from 09:00 to 12:00 give 90 and
                        // 120 px, a box 30 px tall; no box is drawn shorter than 2 px.
                        double y1Offset = ((double) (entry.getEntryStartMovedToCurrentTimeZone() - startTimeDay)) / totalTimeSpan * (double) visibleHeight;
                        double y2Offset = ((double) (entry.getEntryEndMovedToCurrentTimeZone() - startTimeDay)) / totalTimeSpan * (double) visibleHeight;

                        // Columns split the box width equally. Example: two flagged projects plus
                        // others give 3 columns; in a 120 px box each is 40 px, and the entry box
                        // inside is 40 − sizeFactor wide.
                        float columnWidth = visibleSize / maxColumns;
                        float xColumn = 0;
                        if (pref_print_pararellrecord_column)
                        {
                            int columnIndex;
                            if (entry.getProject().isFlagSet(1))
                            {
                                columnIndex = flaggedProjects.indexOf(entry.getProject());
                            }
                            else
                            {
                                // Every non-flagged entry goes into the last column, whose index
                                // equals the number of flagged projects.
                                columnIndex = flaggedProjects.size() + 1 - 1;
                            }
                            xColumn = columnIndex * columnWidth;
                        }
                        // The shape stored on the entry is what getEntryForLocation hit-tests
                        // after this frame.
                        entry.getShapeForTimeLine().set(0, 0, columnWidth - sizeFactor, (float) Math.max(2, y2Offset - y1Offset));

                        entry.getShapeForTimeLine().offsetTo((float) (entryContainer.translateX - visibleProgress + xColumn + sizeFactor / 2), (float) ((yCenter + yBottom) / 2 - visibleHeight / 2 + y1Offset));
                        canvas.drawRoundRect(entry.getShapeForTimeLine(), DAY_RADIUS_IN_PIXEL, DAY_RADIUS_IN_PIXEL, entry.getProject().getEntryFillNewPaint());
                        canvas.drawRoundRect(entry.getShapeForTimeLine(), DAY_RADIUS_IN_PIXEL, DAY_RADIUS_IN_PIXEL, TimeRecorderColors.entryRectOutlinePaintBackground);

                        customLine = false;
                        if (SyncUtil.getInstance().isSyncServiceInUse(timeRecorderActivity))
                        {
                            // Per-entry dashes appear only when scaleTotal exceeds 1.5, a box at
                            // more than three quarters of its full size.
                            if (scaleTotal > 1.5)
                            {
                                customLine = entry.getSyncState() != SyncState.SYNCED;
                            }
                        }

                        Paint paint = entry.getProject().getEntryOutlineNewPaint();
                        if (customLine)
                        {
                            paint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
                        }
                        else
                        {
                            paint.setPathEffect(null);
                        }
                        canvas.drawRoundRect(entry.getShapeForTimeLine(), DAY_RADIUS_IN_PIXEL, DAY_RADIUS_IN_PIXEL, paint);
                        paint.setPathEffect(null);
                    }
                }
            }
        }

        // Emptied each frame so the next frame collects containers afresh.
        relevantEntryContainers.clear();
        {
            String detailText = getResources().getString(R.string.selected_entry).toUpperCase();

            TimeRecorderColors.summaryRectNameTextPaint.setTextSize(DisplayUtils.convertDIPtoPixel(getContext(), 8));
            Rect bounds1 = new Rect();
            TimeRecorderColors.summaryRectNameTextPaint.getTextBounds(detailText, 0, detailText.length(), bounds1);
            // The panel background is drawn even without a selection; the hint text then fills it.
            canvas.drawRoundRect(rectEntryDescription, radius, radius, TimeRecorderColors.timeLineTextRectFillPaint);
            canvas.drawRoundRect(rectEntryDescription, radius, radius, TimeRecorderColors.timeLineTextRectOutlinePaint);

            Drawable imgPrevious = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_previous_item);
            final Drawable imgNext = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_next_item);

            final float ICON_HALFSIZE = 15f;
            // Icons span 30 dp around the centres of their button rects, shortened by space on the
            // side facing the panel.
            if (isPortrait)
            {
                imgPrevious.setBounds((int) previousEntryRect.centerX() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) previousEntryRect.centerY() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) previousEntryRect.centerX() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE) - (int) space,
                    (int) previousEntryRect.centerY() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE));
                imgPrevious.draw(canvas);
                imgNext.setBounds((int) nextEntryRect.centerX() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE) + (int) space,
                    (int) nextEntryRect.centerY() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) nextEntryRect.centerX() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) nextEntryRect.centerY() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE));
                imgNext.draw(canvas);
            }
            else
            {
                imgPrevious.setBounds((int) previousEntryRect.centerX() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) previousEntryRect.centerY() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) previousEntryRect.centerX() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE) - (int) space,
                    (int) previousEntryRect.centerY() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE));
                imgPrevious.draw(canvas);
                imgNext.setBounds((int) nextEntryRect.centerX() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE) + (int) space,
                    (int) nextEntryRect.centerY() - (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) nextEntryRect.centerX() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE),
                    (int) nextEntryRect.centerY() + (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, ICON_HALFSIZE));
                imgNext.draw(canvas);
            }
        }

        Entry entry = selectedEntry;
        // The detail and selection marker appear only when the container drawn last has scaleTotal
        // above 1.999, which needs scale2 at 2 and scale1 above 0.9995. With no container drawn,
        // scaleTotal stays 0 and the hint is shown.
        if (scaleTotal > 1.999 && entry != null)
        {
            // Corner brackets around the selected box: vertical lines on both sides and 4 px ticks
            // at top and bottom, a quarter of sizeFactor outside the box.
            float augM = sizeFactor / 4.0f;
            float x1 = entry.getShapeForTimeLine().left - augM;
            float x2 = entry.getShapeForTimeLine().right + augM;
            float y1 = entry.getShapeForTimeLine().top - 1;
            float y2 = entry.getShapeForTimeLine().bottom + 1;
            canvas.drawLine(x1, y1, x1 + 4, y1, TimeRecorderColors.timelineEntrySelectionMarker);
            canvas.drawLine(x2 - 4, y1, x2, y1, TimeRecorderColors.timelineEntrySelectionMarker);
            canvas.drawLine(x1, y1, x1, y2, TimeRecorderColors.timelineEntrySelectionMarker);
            canvas.drawLine(x2, y1, x2, y2, TimeRecorderColors.timelineEntrySelectionMarker);
            canvas.drawLine(x1, y2, x1 + 4, y2, TimeRecorderColors.timelineEntrySelectionMarker);
            canvas.drawLine(x2 - 4, y2, x2, y2, TimeRecorderColors.timelineEntrySelectionMarker);

            canvas.save();
            // Clipping keeps long texts and the icons inside the panel; restore() at the end
            // undoes it.
            canvas.clipRect(rectEntryDescription);

            float lengthOfEllipse = rectEntryDescription.width() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 12);

            TextPaint tempPaint = new TextPaint(TimeRecorderColors.dayRectProjectNameTextPaint);
            tempPaint.setTextAlign(Paint.Align.LEFT);
            String projectName = selectedEntry.getProject().getNameStated();
            String projectName2 = projectName;
            // With more than one domain, the project name is prefixed with its domain name before
            // the whole text is ellipsized.
            if (DataMediator.INSTANCE.getDomains().size() > 1)
            {
                projectName2 = DataMediator.INSTANCE.computeDomainName(selectedEntry.getProject().getDomain(), true) + " - " + projectName;
            }
            projectName = TextUtils.ellipsize(projectName2, tempPaint, lengthOfEllipse, TextUtils.TruncateAt.END).toString();

            texts.set(projectName);

            canvas.drawText(texts.getBuffer(), 0, texts.size(), rectEntryDescription.left + textInset, rectEntryDescription.top + textInset - tempPaint.ascent(), TimeRecorderColors.dayInfoTextPaint);
            tempPaint.getTextBounds(projectName, 0, projectName.length(), tempRect);
            float ypos = rectEntryDescription.top + textInset - TimeRecorderColors.dayInfoTextPaint.ascent() + rowHeight;

            Task task = DataMediator.INSTANCE.getTask(selectedEntry.getTaskID());

            // An unknown task id is shown as "?".
            String taskName = "?";
            if (task != null)
            {
                taskName = task.getNameStated();
            }
            taskName = TextUtils.ellipsize(taskName, TimeRecorderColors.dayInfoTextPaint, lengthOfEllipse, TextUtils.TruncateAt.END).toString();
            texts.set(taskName);
            canvas.drawText(texts.getBuffer(), 0, texts.size(), rectEntryDescription.left + textInset, ypos, TimeRecorderColors.dayInfoTextPaint);

            float date_heigth = rectEntryDescription.bottom - textInset - TimeRecorderColors.dayInfoTextPaint.getFontMetrics().descent;
            // number of task detail rows that fit between the task name and the date row
            int numrows = (int) ((date_heigth - rowHeight - ypos) / rowHeight);

            TextPaint tempPaint2 = new TextPaint(TimeRecorderColors.dayRectTaskNameTextPaint);
            tempPaint2.setAlpha(150);
            List<String> taskDetailLines = ch.talnofen.tm.androidtimerecorder.util.TextUtils.getInstance().getWrappedTextLines(selectedEntry.getTaskdetail(), lengthOfEllipse, tempPaint2);

            int row = 1;
            for (String line : taskDetailLines)
            {
                if (row <= numrows)
                {
                    // On the last row that fits, an ellipsis is appended when more lines remain,
                    // and the line is cut to width again.
                    if (row == numrows && taskDetailLines.size() > numrows)
                    {
                        line += timeRecorderActivity.getResources().getString(R.string.ellipsis);
                        line = TextUtils.ellipsize(line, TimeRecorderColors.dayInfoTextPaint, lengthOfEllipse, TextUtils.TruncateAt.END).toString();
                    }

                    int length = line.length();
                    canvas.drawText(line, 0, length, rectEntryDescription.left + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6),
                        ypos + row * rowHeight, tempPaint2);
                }
                row++;
            }

            // The duration is passed in whole seconds, truncated by integer division.
            String entryDurationText = durationFormatCache.getFormattedDuration((int) (selectedEntry.getDurationTruncatedMillis() / 1000));
            String entryStartString = timeFormatCache.getFormattedDate(selectedEntry.getEntryStartMovedToCurrentTimeZone()).toLowerCase();
            String entryEndString = timeFormatCache.getFormattedDate(selectedEntry.getEntryEndMovedToCurrentTimeZone()).toLowerCase();

            texts.set(entryStartString, " - ", entryEndString);
            canvas.drawText(texts.getBuffer(), 0, texts.size(), rectEntryDescription.left + textInset, date_heigth, tempPaint);

            // For an entry with a time zone difference, the zone text follows the time range, one
            // inset after its measured width.
            if (selectedEntry.getTimeZoneDiff() != 0)
            {
                Rect timeZoneBounds = new Rect();
                tempPaint.getTextBounds(texts.getBuffer(), 0, texts.size(), timeZoneBounds);

                final String timeZoneText = DateUtil.getTimeZoneText(selectedEntry.getTimeZoneOffset());
                texts.set(timeZoneText);
                canvas.drawText(texts.getBuffer(), 0, texts.size(), rectEntryDescription.left + textInset + timeZoneBounds.width() + textInset, date_heigth, TimeRecorderColors.dayRectTimeZoneTextPaint);
            }

            tempPaint.setTextAlign(Paint.Align.RIGHT);
            texts.set(entryDurationText);

            canvas.drawText(texts.getBuffer(), 0, texts.size(), rectEntryDescription.right - textInset, date_heigth, tempPaint);

            final float marginProjectRectangle = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 10);
            // Icons are 30 dp; imageEdgeMargin is 40 dp − 30 dp, so each touch rect reaches 10 dp
            // beyond its icon on every side, about 50 dp square.
            final float iconEditSize = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 30);
            final float imageEdgeMargin = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40) - iconEditSize;

            Drawable imgtrash = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_trash);
            // Trash sits two icons and three margins from the panel's right edge, edit one icon
            // and one margin; at a density of 1 that is 90 px and 40 px.
            int left = (int) (rectEntryDescription.right - 2 * iconEditSize - 3 * marginProjectRectangle);
            int top = (int) (rectEntryDescription.top + marginProjectRectangle);
            Rect r = new Rect(left, top, (int) (left + iconEditSize), (int) (top + iconEditSize));

            trashRect.set(
                (int) (r.left - imageEdgeMargin),
                (int) (r.top - imageEdgeMargin),
                (int) (r.right + imageEdgeMargin),
                (int) (r.bottom + imageEdgeMargin));

            if (deleteRectPressed)
            {
                Paint pt = new Paint();
                pt.setColor(getResources().getColor(R.color.holo_blue_light_alphaFF));
                canvas.drawRect(trashRect, pt);
            }

            imgtrash.setBounds(r);
            imgtrash.draw(canvas);

            Drawable imgEdit = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_content_edit);

            left = (int) (rectEntryDescription.right - 1 * iconEditSize - 1 * marginProjectRectangle);
            top = (int) (rectEntryDescription.top + marginProjectRectangle);
            r = new Rect(left, top, (int) (left + iconEditSize), (int) (top + iconEditSize));
            editRect.set(
                (int) (r.left - imageEdgeMargin),
                (int) (r.top - imageEdgeMargin),
                (int) (r.right + imageEdgeMargin),
                (int) (r.bottom + imageEdgeMargin));
            if (editRectPressed)
            {
                Paint pt = new Paint();
                pt.setColor(getResources().getColor(R.color.holo_blue_light_alphaFF));
                canvas.drawRect(editRect, pt);
            }
            imgEdit.setBounds(r);
            imgEdit.draw(canvas);

            canvas.restore();
        }
        else
        {
            // Without a displayed selection, a centred hint fills the middle of the panel.
            float x = rectEntryDescription.left + ((rectEntryDescription.right - rectEntryDescription.left) / 2);
            float y = rectEntryDescription.top + ((rectEntryDescription.bottom - rectEntryDescription.top) / 2);

            final String drawtext = timeRecorderActivity.getResources().getString(R.string.no_entry_selected);
            canvas.drawText(drawtext, 0, drawtext.length(), x, y, TimeRecorderColors.hintPaintCenteredGray);

        }

        // summary is null after an "entries" event until updateSummary runs; when present, the day
        // buttons are sized here and the summary panel is drawn.
        if (summary != null)
        {

            if (isPortrait)
            {
                rectSummaryDescription = getRectSummaryDescription(rectSummaryDescription, rowHeight, isPortrait);
                // Portrait: the day buttons take the horizontal extent of the entry buttons and
                // the vertical extent of the summary panel.
                previousDayRect = new RectF(previousEntryRect.left, rectSummaryDescription.top, previousEntryRect.right, rectSummaryDescription.bottom);
                nextDayRect = new RectF(nextEntryRect.left, rectSummaryDescription.top, nextEntryRect.right, rectSummaryDescription.bottom);
            }
            else
            {
                // Landscape: the day buttons fill the upper half of the side strips, above the
                // entry buttons in the lower half.
                previousDayRect = new RectF(previousEntryRect.left, rectEntryDescription.top, previousEntryRect.right, previousEntryRect.top);
                nextDayRect = new RectF(nextEntryRect.left, rectEntryDescription.top, nextEntryRect.right, previousEntryRect.top);
            }
            summary.draw(getContext(), canvas, rectSummaryDescription, previousDayRect, nextDayRect, previousEntryRect, nextEntryRect,
                radius, getResources().getString(R.string.Total) + " " + timeRecorderActivity.getTimeLineFilterText(), space, textInset, rowHeight, isPortrait, true);
        }

        // Tips are requested only while the timeline is the current view; showTips itself runs at
        // most once.
        if (timeRecorderActivity.getViewTypeCurrent() == ViewType.TIMELINE)
        {
            showTips();
        }
    }

    /**
     * Draws a vertical line at noon of each of 23 days centred on currentTime's day, in the
     * weekend paint for weekend days, then the centre day's date in a label box at the top right.
     */
    private void drawGrid(final Canvas canvas, boolean isPortrait, float radius)
    {
        System.nanoTime();
        final long current = getCurrentTime();

        // Noon of currentTime's day; the lines sit on noons, as new day containers are built from
        // noon too.
        final long currentDay = DateUtil.getDateFast(current, 12, 0, 0);

        int height = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 1);
        Paint textPaint = TimeRecorderColors.gridlineWeekendPaint;
        textPaint.setStrokeWidth(height);

        final Paint paint1 = TimeRecorderColors.gridlinePaint;
        paint1.setStrokeWidth(height);

        float yTop = getHeight() * 0;
        float yBottom = VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT * getHeight();
        if (!isPortrait)
        {
            yBottom = VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE * getHeight();
        }

        long day = 0;
        float dayX = 0;

        // grid lines for the current day and the eleven days before
        for (int i = 11; i >= 0; i--)
        {
            // Lines are at noons in steps of exactly 24 h from currentDay; i == 0 is the centre
            // day whose position the label uses.
            long time = currentDay - i * DateUtil.MILLIS_PER_DAY;

            // getX is relative to the centre, so half the width is added; the position is
            // truncated to whole pixels.
            final double x2 = getX(time) + ((double) getWidth()) / 2.0;
            float xPosition = (int) x2;
            // Weekend or not is decided per line time through DataMediator's cache.
            boolean weekend = DataMediator.INSTANCE.getWeekendDateFormatCache().isWeekend(time);
            canvas.drawLine(xPosition, yTop, xPosition, yBottom, weekend ? textPaint : paint1);
            if (i == 0)
            {
                day = time;
                dayX = xPosition;
            }
        }

        // grid lines for the eleven days after the current day
        for (int i = 11; i >= 1; i--)
        {
            long time = i * DateUtil.MILLIS_PER_DAY + currentDay;

            final double x2 = getX(time) + ((double) getWidth()) / 2.0;
            float xPosition = (int) x2;
            boolean weekend = DataMediator.INSTANCE.getWeekendDateFormatCache().isWeekend(time);
            canvas.drawLine(xPosition, yTop, xPosition, yBottom, weekend ? textPaint : paint1);
        }

        final String dayString = gridDayExtendedFormatCache.getFormattedDateShort(day);
        // Label alpha follows getIntensity: full within half of halfWidth from the centre, fading
        // to 0 at the edge.
        int intensity = (int) (getIntensity(dayX) * 255);
        TimeRecorderColors.gridlineTextPaint.setAlpha(intensity);
        texts.set(dayString);

        TimeRecorderColors.gridlineTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        Rect bounds = new Rect();
        // The box width comes from a fixed 17-character sample text, not from the label itself, so
        // the box keeps its size while labels change.
        TimeRecorderColors.timelineDateTextRightPaint.getTextBounds("Mon, May 30, 2000", 0, 17, bounds);

        float margin = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);
        float labelY = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2);

        float dateTextY = yTop + TimeRecorderColors.gridlineTextPaint.getTextSize();
        float dateTextX = getWidth() - margin;

        // label background in the top right corner with rounded lower left edge
        Path path1 = new Path();
        path1.moveTo(0, 0);
        path1.lineTo(getWidth(), 0);
        float labelBottom = (int) (labelY * 2.0f + dateTextY);
        path1.lineTo(getWidth(), labelBottom);
        float labelLeft = (int) (getWidth() - bounds.width() - margin);
        path1.lineTo(labelLeft, labelBottom);
        RectF oval1 = new RectF(labelLeft - radius, labelBottom - 2.0f * radius, labelLeft + radius, labelBottom);
        // The first arc rounds the lower left corner of the label; the second, swept
        // counterclockwise, joins its left edge into the thin band that spans the width at the
        // top.
        path1.arcTo(oval1, 90, 90, false);
        float dx = (int) oval1.left;
        float dy = (int) (labelY + radius);
        path1.lineTo(dx, dy);
        RectF rf2 = new RectF(dx - 2.0f * radius, dy - radius, dx, dy + 2.0f * radius);
        path1.arcTo(rf2, 0, -90, false);
        path1.lineTo(0, rf2.top);
        path1.close();
        canvas.drawPath(path1, TimeRecorderColors.timeLineTextRectFillPaint);

        canvas.drawText(texts.getBuffer(), 0, texts.size(), dateTextX, dateTextY, TimeRecorderColors.timelineDateTextRightPaint);

        // In overlap mode a hint is drawn on the same baseline at the left margin.
        if (isShowOverlappingsOnly())
        {
            texts.set(getResources().getString(R.string.timeline_overlappings_only));
            canvas.drawText(texts.getBuffer(), 0, texts.size(), margin, dateTextY, TimeRecorderColors.timelineOverlappingHintTextLeftPaint);
        }
    }

    /**
     * Inverse of getX: for an x offset from the centre it returns currentTime + tan(x·π /
     * (2·widthStretchFactor)) × 240,000,000 ms, written with sin and cos. Example: x =
     * widthStretchFactor / 2 gives tan(π/4) = 1, so about 2.8 days ahead. Near ±widthStretchFactor
     * the value grows without bound and the long cast saturates.
     */
    public long getMillis(double x)
    {
        double a = x * Math.PI / (2.0f * widthStretchFactor);
        return (long) ((getCurrentTime() * Math.cos(a) + Math.sin(a) * 2.4E8) / Math.cos(a));
    }

    /**
     * Summary panel: in portrait a band six rows tall at the bottom with 40 dp side margins and 20
     * dp below; in landscape the left half under the day band.
     */
    private RectF getRectSummaryDescription(RectF rectF, float rowHeight, boolean isPortrait)
    {
        if (isPortrait)
        {
            rectF.left = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.right = getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.bottom = getHeight() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
            rectF.top = rectF.bottom - (rowHeight * 6);
        }
        else
        {
            rectF.left = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.right = getWidth() / 2 - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40) - space / 2;
            rectF.bottom = getHeight() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15);
            rectF.top = (getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15));
        }
        return rectF;
    }

    /**
     * Entry panel: in portrait between the day band and the summary panel, 20 dp from each; in
     * landscape the right half, 10 dp to the right of the summary panel.
     */
    private RectF getRectEntryDescription(RectF rectF, float rowHeight, boolean isPortrait)
    {
        rectSummaryDescription = getRectSummaryDescription(rectSummaryDescription, rowHeight, isPortrait);

        if (isPortrait)
        {
            rectF.left = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.right = getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.top = VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT * getHeight() + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
            rectF.bottom = rectSummaryDescription.top - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 20);
        }
        else
        {
            rectF.left = rectSummaryDescription.right + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 10);
            rectF.right = getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);
            rectF.bottom = getHeight() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15);
            rectF.top = (getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15));
        }
        return rectF;
    }

    /**
     * Portrait: the margin strip left of the given rect, inset 5 dp on both sides, at full height.
     * Landscape: the lower half of the strip from 5 dp off the view edge to space before the rect.
     */
    private RectF getPreviousEntryRect(RectF previousEntryRect, RectF rectEntryDescription)
    {
        if (getHeight() > getWidth())
        {
            float diff = ((getWidth() - (rectEntryDescription.right - rectEntryDescription.left)) / 2f);
            int iconMargin = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);

            previousEntryRect.left = rectEntryDescription.left - diff + iconMargin;
            previousEntryRect.top = rectEntryDescription.top;
            previousEntryRect.right = rectEntryDescription.left - iconMargin;
            previousEntryRect.bottom = rectEntryDescription.bottom;
        }
        else
        {
            int iconMargin = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);
            float h = ((rectEntryDescription.bottom - rectEntryDescription.top) / 2f);

            previousEntryRect.left = iconMargin;
            previousEntryRect.top = rectEntryDescription.top + h;
            previousEntryRect.right = rectEntryDescription.left - space;
            previousEntryRect.bottom = rectEntryDescription.bottom;
        }
        return previousEntryRect;
    }

    private RectF getNextEntryRect(RectF nextEntryRect, RectF rectEntryDescription)
    {
        if (getHeight() > getWidth())
        {
            float diff = ((getWidth() - (rectEntryDescription.right - rectEntryDescription.left)) / 2f);
            int iconMargin = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);

            nextEntryRect.left = rectEntryDescription.right + iconMargin;
            nextEntryRect.top = rectEntryDescription.top;
            nextEntryRect.right = rectEntryDescription.right + diff - iconMargin;
            nextEntryRect.bottom = rectEntryDescription.bottom;
        }
        else
        {
            int iconMargin = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 5);
            float h = ((rectEntryDescription.bottom - rectEntryDescription.top) / 2f);

            nextEntryRect.left = rectEntryDescription.right + space;
            nextEntryRect.top = rectEntryDescription.top + h;
            nextEntryRect.right = getWidth() - iconMargin;
            nextEntryRect.bottom = rectEntryDescription.bottom;
        }
        return nextEntryRect;
    }

    /**
     * With touch true the hit rect is 50 × sf px tall, larger than the drawn 15 dp; it spans 150 ×
     * sf px at the right edge with 1 px insets.
     */
    private RectF getButtonRecordLineTop(RectF rectF, boolean touch)
    {
        float height = touch ? 50 : (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15);
        rectF.set(getWidth() - sf * 150 + 1, 1, getWidth() - 1, height * sf - 1);
        return rectF;
    }

    /**
     * Bottom counterpart: 50 × sf px tall when used for touch, 40 × sf otherwise, along the lower
     * right edge.
     */
    private RectF getButtonRecordLineBottom(RectF rectF, boolean touch)
    {
        float height = touch ? 50 : 40;
        rectF.set(getWidth() - sf * 150 + 1, getHeight() - height * sf, getWidth() - 1, getHeight() - 1);
        return rectF;
    }

    // horizontal offset from the view centre; the arctangent compresses distant days towards the edges
    public double getX(long millis)
    {
        // The result always lies strictly between -widthStretchFactor and +widthStretchFactor,
        // because atan divided by π/2 stays inside (-1, 1). The time difference is divided by
        // TIME_PER_PIXEL in double, as the containers are placed, before the 0.01 factor.
        // Worked case, one day from currentTime: 86,400,000 / 2,400,000 = 36, times 0.01 =
        // 0.36, atan gives 0.346 rad, and dividing by 1.571 gives 0.22. So that day sits 0.22 ×
        // widthStretchFactor from the centre.
        return widthStretchFactor * (Math.atan((millis - getCurrentTime()) / (double) TIME_PER_PIXEL * 0.01) / (Math.PI / 2));
    }

    /**
     * Example with halfWidth 500: x = 500 gives min(1, 2) = 1, x = 250 gives 1, x = 125 gives 0.5
     * and x = 0 gives 0. halfWidth comes from the display width, not from this view.
     */
    private float getIntensity(float x)
    {
        final int halfWidth = ScreenUtils.getDisplay().getWidth() / 2;
        float intensity = Math.min(1, (1 - ((Math.abs(x - halfWidth) / halfWidth))) * 2);
        if (intensity < 0)
        {
            intensity = 0;
        }
        return intensity;
    }

    /**
     * Linear search through all containers by id; an entry without an id never matches, and a null
     * entryID throws.
     */
    public Entry getEntryByID(String entryID)
    {
        for (int i = 0; i < entryContainers.size(); i++)
        {
            final EntryContainer entryContainer = entryContainers.get(i);
            final ArrayList<Entry> entries = entryContainer.getEntries();
            int size = entries.size();
            for (int j = 0; j < size; j++)
            {
                Entry entry = entries.get(j);
                if (entryID.equals(entry.getEntryID()))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Setting the summary time to 0 makes the next updateSummary(time) rebuild it unless time
     * itself is 0.
     */
    public void resetSummary()
    {
        if (summary != null)
        {
            summary.setTime(0);
        }
    }

    /**
     * Rebuilds only when no summary exists or it was built for another time; update() calls this
     * once movement has stopped.
     */
    public void updateSummary(long time)
    {
        if (summary == null || summary.getTime() != time)
        {
            final List<Task> allTasks = DataMediator.INSTANCE.getTasks();
            final List<Task> visibleTasks = getTasksVisible();
            summary = timeRecorderActivity.calcSummary(time, false, visibleTasks, allTasks);
            postInvalidate();
        }
    }

    /**
     * Always rebuilds, for currentTime, with the visible tasks and all tasks.
     */
    public void updateSummary()
    {
        final List<Task> allTasks = DataMediator.INSTANCE.getTasks();
        final List<Task> visibleTasks = getTasksVisible();
        summary = timeRecorderActivity.calcSummary(currentTime, false, visibleTasks, allTasks);
        postInvalidate();
    }

    /**
     * Resets DateUtil, rebuilds the format caches, snaps currentTime to noon of its day, lets the
     * containers recompute their centres and runs one update().
     */
    public void clearCaches()
    {
        Logger.error(TAG, "clearCaches()");
        DateUtil.reset();
        initFormatCaches(timeRecorderActivity);

        long time = getCurrentTime();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // PM with hour 0 means noon
        cal.set(Calendar.AM_PM, Calendar.PM);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        setCurrentTime(cal.getTimeInMillis());
        getEntryContainers().calculateEntryCenter();
        update();
    }

    /**
     * Returns the last element of the day's container list in the container's own order, or null
     * when the day has no entries.
     */
    public Entry getLastEntryOfDay(long day)
    {
        final EntryContainerList entryContainers = getEntryContainers();

        if (entryContainers.size() > 0)
        {
            EntryContainer entryContainer = entryContainers.getAtMillis(DateUtil.getDateFast(day, 0, 0, 0), true);
            if (entryContainer != null)
            {
                final ArrayList<Entry> entries = entryContainer.getEntries();

                if (!entries.isEmpty())
                {
                    return entries.get(entries.size() - 1);
                }
            }
        }

        return null;
    }

    /**
     * A maxCount of 0 checks only the day of the entry's end: it returns the start of the first
     * entry there that begins after that end, else null.
     */
    public Long getEntryAfterGap(Entry entry)
    {
        long time = entry.getEntryEndMovedToCurrentTimeZone();

        Entry entryAfter = getEntryAfter(null, time, 0);

        if (entryAfter != null)
        {
            return entryAfter.getEntryStartMovedToCurrentTimeZone();
        }
        return null;
    }

    @Override
    public String toString()
    {
        return "EntryTimeline{" +
            "project=" + project +
            '}';
    }

    /**
     * postInvalidate can be called from any thread, unlike invalidate.
     */
    public void repaint()
    {
        postInvalidate();
    }

    /**
     * One animation tick: splits recordings that began before today, extends every recording to
     * now, refreshes record lines and the report view, moves currentTime by the decaying speed
     * and, unless movement has stopped, steers toward a selection or target and recomputes nearby
     * containers' positions and scales.
     */
    public void update()
    {

        if (disposed)
        {
            return;
        }

        // On the first call this avoids a huge time difference between ticks.
        if (lastClockTime == 0)
        {
            lastClockTime = System.currentTimeMillis();
        }
        long time = System.currentTimeMillis();

        SimpleDateFormat logDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // split recording entries that started before today at the day boundaries
        for (Entry recordingEntry : new LinkedList<>(recordingEntries))
        {
            Calendar calendarCurrentStart = Calendar.getInstance();
            calendarCurrentStart.setTimeInMillis(recordingEntry.getEntryStartMovedToCurrentTimeZone());

            // Midnight starting today: HOUR is the 12-hour field, so HOUR 0 together with AM gives
            // 00:00.
            Calendar calendarToday = Calendar.getInstance();
            calendarToday.set(Calendar.HOUR, 0);
            calendarToday.set(Calendar.MINUTE, 0);
            calendarToday.set(Calendar.SECOND, 0);
            calendarToday.set(Calendar.MILLISECOND, 0);
            calendarToday.set(Calendar.AM_PM, Calendar.AM);

            // Only recordings that started before today's midnight are split.
            if (calendarToday.getTimeInMillis() > calendarCurrentStart.getTimeInMillis())
            {
                if (recordingEntry.getSyncState() == SyncState.SYNCED)
                {
                    recordingEntry.setTakeServerStopTime(true);
                }
                Logger.info(TAG, "calendarToday = " + logDateFormat.format(calendarToday.getTime()));
                Logger.info(TAG, "calendarCurrentStart = " + logDateFormat.format(calendarCurrentStart.getTime()));

                boolean insert24hEntries = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("insert_24h_time_entries", false);
                // Whole days between the start and today's midnight, plus one. Example: a start
                // yesterday at 22:00 gives 2 h, so 0 + 1 = 1; a start three days ago at 15:00
                // gives 2 days 9 h, so 2 + 1 = 3. It is at least 1 whenever the check above holds.
                int daySpan = (int) ((calendarToday.getTimeInMillis() - calendarCurrentStart.getTimeInMillis()) / DateUtil.MILLIS_PER_DAY) + 1;


                if (daySpan > 0)
                {
                    Logger.info(TAG, "Entry overlapps current day --> do split! (daySpan = " + daySpan + ")");

                    for (int iDayOffset = 1; iDayOffset <= daySpan; iDayOffset++)
                    {
                        // Without the 24 h preference only the last offset, the piece on the start
                        // day, is created; the full days between stay empty.
                        if (iDayOffset < daySpan && !insert24hEntries)
                            continue;

                        Entry entrySplitted = recordingEntry.clone();

                        Logger.debug(TAG, "update(): vor Location Trimm - entrySplitted.location = " + entrySplitted.getLocation());

                        entrySplitted.setRecording(false);

                        Calendar calendarSplittedStart = Calendar.getInstance();

                        calendarSplittedStart.setTimeInMillis(calendarToday.getTimeInMillis());
                        // Offset k places the piece on the date k days before today; below daySpan
                        // these are full days starting at 00:00 when the preference is on.
                        calendarSplittedStart.add(Calendar.DATE, iDayOffset * (-1));

                        if (iDayOffset < daySpan)
                        {
                            if (insert24hEntries)
                            {
                                calendarSplittedStart.set(Calendar.HOUR, 0);
                                calendarSplittedStart.set(Calendar.MINUTE, 0);
                                calendarSplittedStart.set(Calendar.SECOND, 0);
                                calendarSplittedStart.set(Calendar.MILLISECOND, 0);
                                calendarSplittedStart.set(Calendar.AM_PM, Calendar.AM);
                            }
                        }
                        else
                        {
                            // The last offset is the start day itself and keeps the original start
                            // time of day.
                            calendarSplittedStart.set(Calendar.HOUR, calendarCurrentStart.get(Calendar.HOUR));
                            calendarSplittedStart.set(Calendar.MINUTE, calendarCurrentStart.get(Calendar.MINUTE));
                            calendarSplittedStart.set(Calendar.SECOND, calendarCurrentStart.get(Calendar.SECOND));
                            calendarSplittedStart.set(Calendar.MILLISECOND, calendarCurrentStart.get(Calendar.MILLISECOND));
                            calendarSplittedStart.set(Calendar.AM_PM, calendarCurrentStart.get(Calendar.AM_PM));
                        }

                        Calendar calendarSplittedEnd = Calendar.getInstance();

                        calendarSplittedEnd.setTimeInMillis(calendarSplittedStart.getTimeInMillis());
                        calendarSplittedEnd.add(Calendar.DATE, 1);

                        // Every piece ends at the following midnight. Example: a start-day piece
                        // from 15:00 ends at 00:00 of the next date.
                        calendarSplittedEnd.set(Calendar.HOUR, 0);
                        calendarSplittedEnd.set(Calendar.MINUTE, 0);
                        calendarSplittedEnd.set(Calendar.SECOND, 0);
                        calendarSplittedEnd.set(Calendar.MILLISECOND, 0);
                        calendarSplittedEnd.set(Calendar.AM_PM, Calendar.AM);


                        entrySplitted.setEntryStartEnd(calendarSplittedStart.getTimeInMillis(), calendarSplittedEnd.getTimeInMillis());

                        LocationHelper.getInstance().trimLocations(entrySplitted);

                        Logger.debug(TAG, "update(): nach Location Trimm - entrySplitted.location = " + entrySplitted.getLocation());


                        // The start-day piece keeps the original entry id: it is removed from its
                        // container, its last change is cleared and it is updated in place.
                        // Full-day pieces lose the id and are created as new entries.
                        if (iDayOffset == daySpan)
                        {
                            removeEntry(entrySplitted, false);
                            entrySplitted.setLastChange(null);
                            entrySplitted = TimeRecorderActivity.updateEntry(timeRecorderActivity, entrySplitted, SyncState.NORMAL, false, false, false, false, true);
                        }
                        else
                        {
                            entrySplitted.setEntryID(null);
                            entrySplitted = timeRecorderActivity.createEntry(entrySplitted);
                        }

                        if (entrySplitted != null)
                        {
                            addEntry(entrySplitted, false);
                            Logger.info(TAG, "Entry overlaps current day --> new entry: " + entrySplitted.toString());

                            Logger.info(TAG, "Entry overlaps current day --> start                             : " + logDateFormat.format(new Date(entrySplitted.getEntryStart())));
                            Logger.info(TAG, "Entry overlaps current day --> start (moved to current timezone) : " + logDateFormat.format(new Date(entrySplitted.getEntryStartMovedToCurrentTimeZone())));
                            Logger.info(TAG, "Entry overlaps current day --> end                               : " + logDateFormat.format(new Date(entrySplitted.getEntryEnd())));
                            Logger.info(TAG, "Entry overlaps current day --> end   (moved to current timezone) : " + logDateFormat.format(new Date(entrySplitted.getEntryEndMovedToCurrentTimeZone())));
                        }
                        else
                        {
                            Logger.info(TAG, "update(): timeRecorderActivity.createEntry(entry) hat null zur\u00fcckgeliefert!");
                        }
                    }
                    // The running entry becomes the remainder from today's midnight to now, with
                    // the time zone offset valid at midnight, and is created anew without its old
                    // id.
                    Calendar calendarSplittedNew = Calendar.getInstance();

                    recordingEntry.setEntryStartEnd(calendarToday.getTimeInMillis(), calendarSplittedNew.getTimeInMillis());
                    recordingEntry.setTimeZoneOffset(DateUtil.getTimeZoneOffset(calendarToday.getTimeInMillis()));

                    Logger.debug(TAG, "update(): vor Location Trimm - entrySplittedNew.location = " + recordingEntry.getLocation());

                    LocationHelper.getInstance().trimLocations(recordingEntry);

                    Logger.debug(TAG, "update(): nach Location Trimm - entrySplittedNew.location = " + recordingEntry.getLocation());

                    recordingEntry.setEntryID(null);
                    Entry entryNeu = timeRecorderActivity.createEntry(recordingEntry);
                    if (entryNeu != null)
                    {
                        addEntry(entryNeu, false);
                        recordingEntry = entryNeu;
                    }

                    Logger.info(TAG, "Entry overlaps current day --> recording entry: " + recordingEntry.toString());

                    Logger.info(TAG, "Entry overlaps current day --> start    : " + logDateFormat.format(new Date(recordingEntry.getEntryStart())));
                    Logger.info(TAG, "Entry overlaps current day --> end      : " + logDateFormat.format(new Date(recordingEntry.getEntryEnd())));
                }
            }
        }
        // Every recording's end follows the clock; a start in the future is pulled back so the
        // start never exceeds the end.
        for (Entry recording : recordingEntries)
        {
            if (recording.getEntryStart() > time)
            {
                recording.setEntryStartEnd(time, time);
            }
            else
            {
                recording.setEntryStartEnd(recording.getEntryStart(), time);
            }
        }
        // Elapsed ms since the last tick, at least 20, so the velocity stays bounded when ticks
        // come fast.
        long timeDiff = time - lastClockTime;
        if (timeDiff < 20)
        {
            timeDiff = 20;
        }
        lastClockTime = time;
        timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().update();
        timeRecorderActivity.getRecordLineGroup().getOverallRecordLineSmall().update();
        timeRecorderActivity.getRecordLineGroup().update();
        timeRecorderActivity.getSummaryReportView().update();

        if (mouseIsPressed || offset != 0)
        {
            // Drag velocity in px per ms, scaled by 1.5. Example: 40 px in 20 ms adds 3 to speedX.
            // Any drag also cancels a scroll target and wakes the animation.
            speedX += ((double) offset / (double) timeDiff) * FINGER_SPEED_FACTOR;
            offset = 0;
            equalTimeCounter = 0;
            scrollToTime = 0;
        }
        // Damping per tick: divided by 1.2 while held, by 1.04 when released, so a flick coasts.
        // Example: speedX 3 becomes 2.5 while held and 2.88 once released.
        if (mouseIsPressed)
        {
            speedX = speedX / 1.2;
        }
        else
        {
            speedX = speedX / 1.04;
        }

        // Speeds within ±0.001 become 0, so equalTimeCounter can start counting.
        if (!(speedX > 0.001) && !(speedX < -0.001))
        {
            speedX = 0;
        }

        // Positive speed moves back in time. Example: speedX 2.5 subtracts 6,000,000 ms, 100
        // minutes.
        currentTime = (long) (currentTime - speedX * TIME_PER_PIXEL);
        if (currentTime < MIN_TIME)
        {
            currentTime = MIN_TIME;
            speedX = 0;
        }
        else if (currentTime > MAX_TIME)
        {
            currentTime = MAX_TIME;
            speedX = 0;
        }

        if (lastTime == currentTime)
        {
            equalTimeCounter++;

        }
        else
        {
            equalTimeCounter = 0;
            lastTime = currentTime;
        }

        // At exactly 10 unchanged ticks the summary for the resting time is built once.
        if (equalTimeCounter == 10)
        {
            updateSummary(currentTime);
        }

        // the timeline has come to rest, nothing to animate
        if (equalTimeCounter >= 10)
        {
            if (equalTimeCounter > 100)
            {
                equalTimeCounter = 100;
            }
            return;
        }

        Entry recordLineSelectedEntry = getSelectedEntry();

        // Noon of the day at the centre, used to place ecT0 to ecT2.
        final long currentTimeForward = DateUtil.getDateFast(currentTime, 12, 0, 0);
        // A selection clears any scroll target and steers toward noon of the selected entry's day.
        if (recordLineSelectedEntry != null)
        {
            this.scrollToTime = 0;

            final long timeEnd = DateUtil.getDateFast(recordLineSelectedEntry.getEntryStartMovedToCurrentTimeZone(), 12, 0, 0);
            final long timeDiff12h = (timeEnd - currentTime);
            // Same mapping as getX, computed in double. When
            // noon of the selected entry's day is more than sf × 40 px from the centre, the speed
            // is steered toward it.
            final double x2 = widthStretchFactor * (Math.atan(timeDiff12h / (double) TIME_PER_PIXEL * 0.01) / (Math.PI / 2)) + getWidth() / 2.0;

            // Steering starts only when that noon is more than 40 × sf px from the centre; inside
            // that band the snap below takes over.
            if (x2 <= (getWidth() / 2 - sf * 40) || x2 >= (getWidth() / 2 + sf * 40))
            {
                if (timeEnd < currentTime)
                {
                    // Target in the past: timeDiff12h is negative, so −timeDiff12h / 4E07 is a
                    // positive speed, capped at the current speed plus 2. Example: 2 days back
                    // gives 172,800,000 / 40,000,000 = 4.32, so from rest speedX becomes 2 and
                    // keeps climbing on later ticks.
                    speedX = Math.min(-timeDiff12h / 4E07, speedX + 2);
                }
                else if (timeEnd > currentTime)
                {
                    speedX = Math.max(-timeDiff12h / 4E07, speedX - 2);
                }
            }
        }
        else
        {
            if (scrollToTime > 0)
            {
                final long timeEnd = DateUtil.getDateFast(scrollToTime, 12, 0, 0);
                final long timeDiff12h = (timeEnd - currentTime);
                final double x2 = widthStretchFactor * (Math.atan(timeDiff12h / (double) TIME_PER_PIXEL * 0.01) / (Math.PI / 2)) + getWidth() / 2.0;
                if (x2 <= (getWidth() / 2 - sf * 40) || x2 >= (getWidth() / 2 + sf * 40))
                {
                    if (timeEnd < currentTime)
                    {
                        // Same steering as for a selection, but the proportional speed is also
                        // divided by sf.
                        speedX = Math.min(-timeDiff12h / (sf * 4E07), speedX + 2);
                    }
                    else if (timeEnd > currentTime)
                    {
                        speedX = Math.max(-timeDiff12h / (sf * 4E07), speedX - 2);
                    }
                }
                // The target counts as reached within 40,000,000 ms, about 11 hours, of its noon.
                if (Math.abs(timeDiff12h) <= 40000000L)
                {
                    scrollToTime = 0;
                }
            }
        }

        int halfWidth = getWidth() / 2;
        long millisA = getMillis(-halfWidth);
        long millisB = getMillis(halfWidth);
        // Containers from 4 before to 4 after the visible range are placed, a wider margin than
        // the 2 onDraw uses.
        int iStart = getEntryContainers().getIndex(millisA, -4, false);
        int iEnd = getEntryContainers().getIndex(millisB, 4, false);

        getEntryContainers().addAllValuesTo(iStart, iEnd, entryContainerCollection);

        // Because these three go through the loop below, the centre snap also acts on the days
        // around currentTime whether or not entryContainers holds a container for them.
        ecT0.setEntryCenter(currentTimeForward - DateUtil.MILLIS_PER_DAY, true);
        ecT1.setEntryCenter(currentTimeForward, true);
        ecT2.setEntryCenter(currentTimeForward + DateUtil.MILLIS_PER_DAY, true);

        entryContainerCollection.add(ecT0);
        entryContainerCollection.add(ecT1);
        entryContainerCollection.add(ecT2);

        for (int i = 0, entryContainerCollectionSize = entryContainerCollection.size(); i < entryContainerCollectionSize; i++)
        {
            EntryContainer entryContainer = entryContainerCollection.get(i);

            // Signed distance from currentTime to the container's centre; it also drives the snap
            // below.
            final long timeStartEnd = entryContainer.getEntryCenter() - currentTime;
            final double res1 = ((double) timeStartEnd) / TIME_PER_PIXEL;
            final double tanValue1 = Math.atan(res1 * 0.01) / (Math.PI / 2);
            // Same arctangent mapping as getX, plus half the width to get an absolute x.
            entryContainer.translateX = widthStretchFactor * tanValue1 + ((double) (getWidth())) / 2.0;
            entryContainer.translateY = getHeight() * VERTICAL_POSITION_FACTOR__TIMELINE_TOP;

            final double res2 = res1 / widthStretchFactor;
            // scale1 falls linearly from 1 at the centre to 0 once |res1| reaches
            // widthStretchFactor. Example: one day away, res1 = 36, gives 1 − 36 /
            // widthStretchFactor.
            entryContainer.scale1 = Math.max(0, 2.0 - Math.abs(res2) - 1);

            // The centre band lies within 40 × sf px of the view's middle.
            final boolean onScreenCenter = entryContainer.translateX > (getWidth() / 2 - sf * 40) && entryContainer.translateX < (getWidth() / 2 + sf * 40);
            if (onScreenCenter)
            {
                // A centred container grows scale2 by 0.15 per tick up to 2 while speed is below
                // 10, reaching 2 from 1 in 7 ticks; off centre it shrinks by 0.2 per tick down to
                // 1.
                if (entryContainer.scale2 < 2.0 && Math.abs(speedX) < 10)
                {
                    entryContainer.scale2 = Math.min(2.0, entryContainer.scale2 + 0.15);
                }

                // snap the centred day into the middle of the view
                if (scrollToTime == 0 && !mouseIsPressed && Math.abs(speedX) < 2
                    && (recordLineSelectedEntry == null || entryContainer.getEntries().contains(recordLineSelectedEntry)))
                {
                    // The snap acts only with no scroll target, no finger down, speed below 2, and
                    // no selection or the selection in this container. Within ±1,000,000 ms, about
                    // 17 minutes, and slow, it stops; within 20,000,000 ms it creeps at ±0.49;
                    // farther out it accelerates by 0.1 per tick.
                    if (timeStartEnd > -1000000 && timeStartEnd < 1000000 && Math.abs(speedX) < 0.5)
                    {
                        speedX = 0;
                    }
                    else if (timeStartEnd > 0)
                    {
                        if (timeStartEnd < 20000000)
                        {
                            speedX = -0.49;
                        }
                        else
                        {
                            speedX = speedX - 0.1;
                        }
                    }
                    else if (timeStartEnd < 0)
                    {
                        if (timeStartEnd > -20000000)
                        {
                            speedX = 0.49;
                        }
                        else
                        {
                            speedX = speedX + 0.1;
                        }
                    }
                }
            }
            else
            {
                if (entryContainer.scale2 > 1.0)
                {
                    entryContainer.scale2 = Math.max(1.0, entryContainer.scale2 - 0.2);
                }
            }
        }

        // Emptied so the next tick starts from an empty list.
        entryContainerCollection.clear();

        postInvalidate();

    }

    /**
     * Returns the live static list; replaceEntry copies it before changing it and hands the copy
     * to setRecordingEntries.
     */
    public static LinkedList<Entry> getRecordingEntries()
    {
        return recordingEntries;
    }

    /**
     * Matches by task id over the static list; a null task returns false.
     */
    public static boolean isTaskRecording(Task task)
    {
        if (task == null)
        {
            Logger.debug(TAG, "isTaskRecording(): false -> task = null");
            return false;
        }

        if (recordingEntries != null)
        {
            for (Entry recordingEntry : recordingEntries)
            {
                if ((task != null)
                    && recordingEntry.getTaskID().equals(task.getTaskID()))
                {
                    Logger.debug(TAG, "isTaskRecording(): " + task.getTask() + " = true");
                    return true;
                }
            }
        }

        Logger.debug(TAG, "isTaskRecording(): " + task.getTask() + " = false");
        return false;
    }

    /**
     * Matches by project equality and task name, not by task id.
     */
    public boolean isRecording(Project project, String task)
    {
        for (Entry recordingEntry : recordingEntries)
        {
            Logger.debug("TimeRecorderActivity", "isRecording: recordingEntry = " + recordingEntry);
            if (recordingEntry.getProject().equals(project)
                && recordingEntry.getTask().equals(task))
            {
                Logger.debug("TimeRecorderActivity", "isRecording = true (" + project + "/" + task + ")");
                return true;
            }
        }

        Logger.debug("TimeRecorderActivity", "isRecording = false (" + project + "/" + task + ")");
        return false;
    }

    /**
     * Picks the recording that starting one in this project would end: first one in the same
     * project; else, for a non-flagged project, the first recording in any non-flagged project. A
     * flagged project only collides with itself.
     */
    public Entry getEntryToStopBeforeStartingNew(Project project)
    {
        Logger.info("TimeRecorderActivity", "getEntryToStopBeforeStartingNew(): recordingEntries.size() = " + recordingEntries.size());
        for (Entry recordingEntry : recordingEntries)
        {
            Logger.info("TimeRecorderActivity", "getEntryToStopBeforeStartingNew(): recordingEntry = " + recordingEntry.getProject().getName() + " / " + recordingEntry.getTask());
            if (project.equals(recordingEntry.getProject()))
            {
                Logger.info("TimeRecorderActivity", "getEntryToStopBeforeStartingNew(): return EntryToStopBeforeStartingNew = " + recordingEntry.getProject().getName() + " / " + recordingEntry.getTask());
                return recordingEntry;
            }
        }
        if (!project.isFlagSet(1))
        {
            for (Entry recordingEntry : recordingEntries)
            {
                if (!recordingEntry.getProject().isFlagSet(1))
                {
                    Logger.info("TimeRecorderActivity", "getEntryToStopBeforeStartingNew(): return EntryToStopBeforeStartingNew = " + recordingEntry.getProject().getName() + " / " + recordingEntry.getTask());
                    return recordingEntry;
                }
            }
        }
        Logger.info("TimeRecorderActivity", "getEntryToStopBeforeStartingNew(): return EntryToStopBeforeStartingNew = null");
        return null;
    }

    /**
     * Defaults: empty task detail and no custom start or end, where 0 means now.
     */
    public Entry startRecording(Project project, String task, boolean startEditing)
    {
        return startRecording(project, task, startEditing, "", 0, 0);
    }

    public Entry startRecording(Project project, String task, boolean startEditing, String taskdetail, long entryStartCustom, long entryEndCustom)
    {
        return startRecording(project, task, startEditing, taskdetail, null, null, entryStartCustom, entryEndCustom);
    }

    /**
     * Same as the full form with no custom start or end.
     */
    public Entry startRecording(Project project, String task, boolean startEditing, String taskdetail, String extra1, String extra2)
    {
        return startRecording(project, task, startEditing, taskdetail, extra1, extra2, 0, 0);
    }

    /**
     * Finds or creates the task by name, builds a recording entry, may copy an earlier task
     * detail, stores it, stops the recordings it replaces and updates the static list, listeners,
     * broadcast receivers and notification. Returns null, with running recordings untouched, when
     * the entry cannot be created.
     */
    public Entry startRecording(Project project, String task, boolean startEditing, String taskdetail, String extra1, String extra2, long entryStartCustom, long entryEndCustom)
    {
        Logger.info(TAG, "startRecording(): recordingTask =" + task);
        Logger.info(TAG, "startRecording(): taskExtra1 =" + extra1);
        Logger.info(TAG, "startRecording(): taskExtra2 =" + extra2);
        Logger.info(TAG, "startRecording(): taskDetail =" + taskdetail);

        long time = System.currentTimeMillis();
        // The default end is one millisecond after the start, so a new recording has a non-zero
        // length; positive custom values replace start and end.
        long entryEndFinal = time + 1;

        if (entryStartCustom > 0)
        {
            time = entryStartCustom;
        }

        if (entryEndCustom > 0)
        {
            entryEndFinal = entryEndCustom;
        }


        Contract.checkNotNull(project);
        Contract.checkNotNull(task);

        final ArrayList<Task> newTasks = DataMediator.INSTANCE.getProjectTasks(project.getProjectID());
        Task newTask = null;

        if (newTasks != null)
        {
            // Tasks are matched by exact name within the project; the first match wins.
            for (Task task1 : newTasks)
            {
                if (task1.getTask().equals(task))
                {
                    newTask = task1;


                    ContentValues contentValues = new ContentValues();

                    // Extras are written only when passed and different; null leaves the stored
                    // value alone. A change goes to the provider with a new last change and sync
                    // state NORMAL and is mirrored in DataMediator.
                    if (extra1 != null && !extra1.equals(newTask.getExtra1()))
                    {
                        contentValues.put("extra_1", extra1);
                    }
                    if (extra2 != null && !extra2.equals(newTask.getExtra2()))
                    {
                        contentValues.put("extra_2", extra2);
                    }

                    if (contentValues.size() > 0)
                    {
                        String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
                        contentValues.put("last_change", lastChange);
                        contentValues.put("sync_state", SyncState.NORMAL.getCode());
                        timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, contentValues, "_id=?", new String[]{newTask.getTaskID()});

                        newTask.setExtra1(extra1);
                        newTask.setExtra2(extra2);
                        newTask.setSyncState(SyncState.NORMAL);
                        newTask.setLastChange(lastChange);

                        DataMediator.INSTANCE.replaceTask(newTask);
                    }
                    break;
                }
            }
        }

        if (newTask == null)
        {
            // No task of that name exists, so one is created with the given extras.
            newTask = timeRecorderActivity.createTask(project, task, extra1, extra2, 0);
        }

        Entry entry = new Entry(time, entryEndFinal, DateUtil.getTimeZoneOffset(time), project, newTask.getTask(), newTask.getTaskID(), taskdetail, null, SyncState.NORMAL, true, false, null);

        // take over the task detail of the latest previous entry of this task
        if ((taskdetail == null || taskdetail.isEmpty()) && newTask.isAutoImportTaskDetails())
        {

            // Looks for this task's entries ending no later than 46,800,000 ms, 13 hours, after
            // the new start, newest start first, and copies the first row's task detail if
            // non-empty. Example: a start at 08:00 accepts entries ending up to 21:00.
            long maxTime = entry.getEntryStart() + 46800000L;

            Cursor previousEntries = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI,
                null,
                "entry_end <= ? AND task_id = ?",
                new String[]{String.valueOf(maxTime), entry.getTaskID()},
                "entry_start DESC");
            int taskdetailIndex = previousEntries.getColumnIndex("task_detail");

            if (previousEntries.moveToNext())
            {
                String taskdetailBackup = previousEntries.getString(taskdetailIndex);
                if (taskdetailBackup != null && !taskdetailBackup.isEmpty())
                {
                    entry.setTaskdetail(taskdetailBackup);
                    // The hint panel appears only when the task asks for it and no editor is about
                    // to open.
                    if (newTask.isShowOptionPanelOnImportTaskdetail() && !startEditing)
                    {
                        timeRecorderActivity.getRecordLineGroup().showAddedTaskdetailHint(entry);
                    }
                }
            }
            previousEntries.close();
        }

        // The list before any change, kept as the old value of the event fired below.
        LinkedList<Entry> oldRecordingEntries = recordingEntries;
        Entry entry2 = timeRecorderActivity.createEntry(entry, true);

        if (entry2 == null)
        {
            return null;
        }

        // Copied first, so the previous list object stays unchanged for listeners.
        recordingEntries = new LinkedList<>(recordingEntries);

        ArrayList<Entry> entriesToStop = new ArrayList<>();
        for (Entry recordingEntry : recordingEntries)
        {
            // If both the new and the running project are non-flagged, the running one stops;
            // otherwise only a recording of the same project id stops. So non-flagged projects
            // share one slot and each flagged project has its own.
            if (!project.isFlagSet(1) && !recordingEntry.getProject().isFlagSet(1))
            {
                entriesToStop.add(recordingEntry);
            }
            else if (recordingEntry.getProject().getProjectID().equals(project.getProjectID()))
            {
                entriesToStop.add(recordingEntry);
            }
        }
        for (Entry entryToStop : entriesToStop)
        {
            // stopRecording installs its own copy of the static list each time, so this removal
            // acts on the newest list.
            stopRecording(entryToStop, true, false, false);
            recordingEntries.remove(entryToStop);
        }

        // Non-flagged recordings go to the front, so getFirst, used for the notification text,
        // names the non-flagged recording when there is one.
        if (project.isFlagSet(1))
        {
            recordingEntries.addLast(entry2);
        }
        else
        {
            recordingEntries.addFirst(entry2);
        }

        // Inside setRecordingEntries old and new are the same object here, and
        // PropertyChangeSupport drops events whose old value equals the new one, so listeners get
        // the event fired below with the saved list.
        setRecordingEntries(recordingEntries);

        // 999 is passed straight to startLocationUpdate here, while
        // handlePeriodicLocationUpdateService leaves that value out of its interval search.
        if (newTask.getLocationInterval() == 999)
        {
            timeRecorderActivity.startLocationUpdate(999);
        }

        addEntry(entry2, true);
        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);
        sendStartRecordingBroadcast(project, newTask.getTask(), time, entry2.getTimeZoneOffset());
        repaintRecordingLines();

        if (startEditing)
        {
            timeRecorderActivity.editEntry(entry2, true, false, ViewType.RECORD);
        }
        updateRecordingNotification();

        return entry2;
    }

    /**
     * Announces the start with domain, project and task names, start time and time zone offset to
     * receivers holding the given permission.
     */
    private void sendStartRecordingBroadcast(Project project, String task, long startTime, int timeZoneOffset)
    {
        Intent intent = new Intent();
        intent.setAction("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT");
        intent.putExtra("event.type", "start");
        intent.putExtra("domain.name", project.getDomain().getName());
        intent.putExtra("project.name", project.getName());
        intent.putExtra("task.name", task);
        intent.putExtra("start", startTime);
        intent.putExtra("TRANSFER_TIMEZONE_OFFSET_ON_START", timeZoneOffset);
        timeRecorderActivity.sendBroadcast(intent, "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT");
    }

    private void sendStopRecordingBroadcast(Project project, String task, long startTime, long stopTime, int timeZoneOffsetOnStart, int timeZoneOffsetOnStop)
    {
        Intent intent = new Intent();
        intent.setAction("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT");
        intent.putExtra("event.type", "stop");
        intent.putExtra("domain.name", project.getDomain().getName());
        intent.putExtra("project.name", project.getName());
        intent.putExtra("task.name", task);
        intent.putExtra("start", startTime);
        intent.putExtra("end", stopTime);
        intent.putExtra("TRANSFER_TIMEZONE_OFFSET_ON_START", timeZoneOffsetOnStart);
        intent.putExtra("TRANSFER_TIMEZONE_OFFSET_ON_STOP", timeZoneOffsetOnStop);
        timeRecorderActivity.sendBroadcast(intent, "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT");
    }

    public void setRecordingEntries(LinkedList<Entry> recordingEntries)
    {
        setRecordingEntries(recordingEntries, true, true);
    }

    /**
     * Installs the list and re-files any recording whose stored time zone offset differs from the
     * offset now valid for its start, so it lands in the right day container. updateSummary fires
     * the event and refreshes record lines and notification; handleLocationService restarts
     * periodic location updates.
     */
    public void setRecordingEntries(LinkedList<Entry> recordingEntries, boolean updateSummary, boolean handleLocationService)
    {
        LinkedList<Entry> oldRecordingEntries = EntryTimeline.recordingEntries;
        EntryTimeline.recordingEntries = recordingEntries;

        if (recordingEntries != null && recordingEntries.size() > 0)
        {
            for (Entry entry : EntryTimeline.recordingEntries)
            {
                int updatedTimezoneOffset = DateUtil.getTimeZoneOffset(entry.getEntryStart());
                if (entry.getTimeZoneOffset() != updatedTimezoneOffset)
                {
                    // Removed before the offset changes, because removeEntry finds the container
                    // by the start moved to the current time zone.
                    removeEntry(entry, false);
                    entry.setTimeZoneOffset(updatedTimezoneOffset);
                    addEntry(entry, false);
                }
            }
        }

        PropertiesUpdater.updateRecordingEntries(timeRecorderActivity, EntryTimeline.recordingEntries);

        if (updateSummary)
        {
            firePropertyChange("recordingEntries", oldRecordingEntries, EntryTimeline.recordingEntries);
            repaintRecordingLines();
            updateRecordingNotification();
        }

        if (handleLocationService)
        {
            handlePeriodicLocationUpdateService();
        }
    }

    /**
     * Starts location updates at the shortest positive interval among the running tasks, leaving
     * out 999; with none, nothing is started or stopped here. Example: intervals 0, 15 and 5 give
     * 5.
     */
    private void handlePeriodicLocationUpdateService()
    {
        Logger.info(TAG, "handleLocationUpdateService: START");

        int shortestInterval = 0;
        for (Entry entry : recordingEntries)
        {
            if (entry != null)
            {
                Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                if (task != null)
                {
                    int interval = task.getLocationInterval();
                    if (interval > 0 && interval != 999)
                    {
                        if (shortestInterval == 0 || shortestInterval > interval)
                        {
                            shortestInterval = interval;
                        }
                    }
                }
            }
        }

        if (shortestInterval > 0)
        {
            timeRecorderActivity.startLocationUpdate(shortestInterval);
        }
        Logger.info(TAG, "handleLocationUpdateService: END");
    }

    /**
     * Edits the live list in place: the entry moves to the end and is saved with quickSave. The
     * old value is a copy and lists compare by content, so an entry already at the end produces no
     * event.
     */
    public Entry updateRecordingEntry(Entry entry)
    {
        boolean quickSave = true;

        LinkedList<Entry> oldRecordingEntries = new LinkedList<>(recordingEntries);

        int index = recordingEntries.indexOf(entry);
        if (index != -1)
        {
            recordingEntries.remove(index);
        }
        recordingEntries.add(entry);
        Entry entry2 = TimeRecorderActivity.updateEntry(timeRecorderActivity, entry, SyncState.NORMAL, quickSave, false, false);

        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);
        updateRecordingNotification();
        return entry2;
    }

    /**
     * Defaults: end at the current time, no extras.
     */
    public void stopRecording(Entry recordingEntry, boolean storeRecording, boolean startEditing, boolean selectEntry)
    {
        stopRecording(recordingEntry, storeRecording, startEditing, selectEntry, true, null, null);
    }

    public void stopRecording(Entry recordingEntry, boolean storeRecording, boolean startEditing, boolean selectEntry, boolean setEntryEndToCurrentTime)
    {
        stopRecording(recordingEntry, storeRecording, startEditing, selectEntry, setEntryEndToCurrentTime, null, null);
    }

    /**
     * Removes the recording from the static list, broadcasts the stop and updates the recent task
     * lists. With storeRecording it saves the entry, split when it crosses the midnight after its
     * start; recordings no longer than the minimum are deleted or opened for editing.
     */
    public void stopRecording(Entry recordingEntry, boolean storeRecording, boolean startEditing, boolean selectEntry, boolean setEndToCurrentTime, String extra1, String extra2)
    {
        Logger.info(TAG, "stopRecording(): " + recordingEntry.getTask());
        // Without setEndToCurrentTime the end already stored on the entry is kept, such as the
        // value update() last wrote.
        long entryEndFinal = recordingEntry.getEntryEnd();
        if (setEndToCurrentTime)
        {
            entryEndFinal = System.currentTimeMillis();
        }

        timeRecorderActivity.getRecordLineGroup().hideAddedTaskdetailHint(recordingEntry);

        // Copy, remove, install: inside setRecordingEntries old and new are then the same object,
        // so the event carrying the saved list is fired below.
        LinkedList<Entry> oldRecordingEntries = recordingEntries;
        recordingEntries = new LinkedList<>(recordingEntries);
        recordingEntries.remove(recordingEntry);

        setRecordingEntries(recordingEntries);

        recordingEntry.setRecording(false);

        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);


        sendStopRecordingBroadcast(recordingEntry.getProject(), recordingEntry.getTask(), recordingEntry.getEntryStart(), entryEndFinal, recordingEntry.getTimeZoneOffset(), DateUtil.getTimeZoneOffset(entryEndFinal));

        SharedPreferences sharedPreferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        sharedPreferences.edit();

        Task task = DataMediator.INSTANCE.getTask(recordingEntry.getTaskID());
        // The recent task list grows from the front and is cut back to the preference value, 5 by
        // default, read from the activity's own preferences.
        if (!timeRecorderActivity.getRecentUsedTasks().contains(task))
        {
            timeRecorderActivity.getRecentUsedTasks().add(0, task);
            int pref_recent_used_tasks_max_number = sharedPreferences.getInt("recent_used_tasks_max_number", 5);
            for (int i = timeRecorderActivity.getRecentUsedTasks().size(); i > pref_recent_used_tasks_max_number; i--)
            {
                timeRecorderActivity.getRecentUsedTasks().remove(i - 1);
            }
        }

        // The notification list always moves this task to the front and keeps at most
        // MAX_NOTIFICATION_ACTIONS tasks.
        timeRecorderActivity.getRecentUsedTasksForNotification().remove(task);
        timeRecorderActivity.getRecentUsedTasksForNotification().add(0, task);
        for (int i = timeRecorderActivity.getRecentUsedTasksForNotification().size(); i > MAX_NOTIFICATION_ACTIONS; i--)
        {
            timeRecorderActivity.getRecentUsedTasksForNotification().remove(i - 1);
        }

        boolean startNoteChangeTimer = false;
        if (storeRecording)
        {
            if (task != null)
            {
                ContentValues contentValues = new ContentValues();

                if (extra1 != null && !extra1.equals(task.getExtra1()))
                {
                    contentValues.put("extra_1", extra1);
                }
                if (extra2 != null && !extra2.equals(task.getExtra2()))
                {
                    contentValues.put("extra_2", extra2);
                }

                if (contentValues.size() > 0)
                {
                    String lastChange = DateUtil.getDatabaseFormatDateString(new Date());
                    contentValues.put("last_change", lastChange);
                    contentValues.put("sync_state", SyncState.NORMAL.getCode());
                    timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, contentValues, "_id=?", new String[]{task.getTaskID()});

                    task.setExtra1(extra1);
                    task.setExtra2(extra2);
                    task.setSyncState(SyncState.NORMAL);
                    task.setLastChange(lastChange);

                    DataMediator.INSTANCE.replaceTask(task);
                }
            }

            // The end must be set before the midnight test below reads it.
            recordingEntry.setEntryStartEnd(recordingEntry.getEntryStart(), entryEndFinal);
            ArrayList<Entry> entries = new ArrayList<>();
            final ArrayList<Entry> entriesWithoutLocationUpdate = new ArrayList<>();
            boolean splitAtMidnight = false;
            {
                // an entry crossing midnight is split into one entry per day
                long time2 = DateUtil.getDateFast(recordingEntry.getEntryStart(), 24, 0, 0);
                // time2 is the midnight after the start day; a recording strictly crossing it is
                // split. Example: 22:00 to 01:30 gives a new entry from 22:00 to 00:00, and the
                // running entry becomes 00:00 to 01:30.
                if (recordingEntry.getEntryStart() < time2 && entryEndFinal > time2)
                {
                    splitAtMidnight = true;
                    Logger.info(TAG, "Splitting is necessary for entry " + recordingEntry + " " + recordingEntry.getEntryStart() + "-" + recordingEntry.getEntryEnd() + "/1" + Thread.currentThread().getId());
                    Entry entry1 = recordingEntry.clone();
                    entry1.setEntryStartEnd(recordingEntry.getEntryStart(), time2);
                    // The first piece is stored as an entry of its own.
                    entry1.setEntryID(null);

                    entriesWithoutLocationUpdate.add(entry1);

                    // The running entry itself becomes the second piece, starting at 00:00 of the
                    // day it ends. It leaves the container of its first day before it moves.
                    removeEntry(recordingEntry, false);
                    recordingEntry.setEntryStartEnd(DateUtil.getDateFast(recordingEntry.getEntryEnd(), 0, 0, 0), recordingEntry.getEntryEnd());

                    entries.add(recordingEntry);
                }
                else
                {
                    entries.add(recordingEntry);
                }
            }

            // The whole recording, both pieces of a split, is measured against the minimum. It must
            // be strictly longer: with the default 60 s, exactly 60,000 ms is not stored.
            if (entryEndFinal - (splitAtMidnight ? entriesWithoutLocationUpdate.get(0) : recordingEntry).getEntryStart() > minimumRecordingEntryToStoreMillis)
            {
                // The database writes run in execute; finish reads the results, files the first
                // pieces and then the remaining entries.
                new Worker()
                {
                    // One flag per write, first pieces first and then entries, so finish can index
                    // the second group with split + i.
                    ArrayList<Boolean> reallyCreatedList = new ArrayList<>();

                    @Override
                    public Object execute() throws Throwable
                    {
                        for (Entry entryToStop : entriesWithoutLocationUpdate)
                        {
                            Entry entry2 = TimeRecorderActivity.updateEntry(timeRecorderActivity, entryToStop, SyncState.NORMAL, true, false, false);

                            reallyCreatedList.add(entry2 != null);
                        }
                        for (Entry entryToStop : entries)
                        {

                            Entry entry2 = TimeRecorderActivity.updateEntry(timeRecorderActivity, entryToStop, SyncState.NORMAL, true, true, false);

                            reallyCreatedList.add(entry2 != null);
                        }
                        return null;
                    }

                    @Override
                    protected void finish()
                    {
                        // get() rethrows a failure from execute, which the catch below wraps in a
                        // RuntimeException.
                        try
                        {
                            get();

                            int size = entries.size();
                            // The results of the pieces before midnight come first in reallyCreatedList.
                            int split = entriesWithoutLocationUpdate.size();
                            for (int i = 0; i < split; i++)
                            {
                                if (reallyCreatedList.get(i).booleanValue())
                                {
                                    addEntry(entriesWithoutLocationUpdate.get(i), false);
                                }
                            }

                            for (int i = 0; i < size; i++)
                            {
                                final Entry entry = entries.get(i);

                                if (reallyCreatedList.get(split + i).booleanValue())
                                {
                                    // Entries are filed and selected here only when this timeline
                                    // shows their project or the overall project.
                                    boolean isSelectedProject = getProject().equals(entry.getProject());
                                    isSelectedProject = isSelectedProject || getProject() == (DataMediator.INSTANCE.getOverallProject());

                                    if (isSelectedProject)
                                    {
                                        replaceEntry(entry, true);
                                        setSelectedEntry(entry);
                                        if (selectEntry)
                                        {
                                            timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().setSelectedEntry(entry, true);
                                        }
                                    }
                                }
                            }

                            if (startEditing)
                            {
                                // The editor opens on the last piece, the part after midnight when
                                // the entry was split.
                                timeRecorderActivity.editEntry(entries.get(entries.size() - 1), false, false, ViewType.RECORD);
                            }
                            else
                            {
                                timeRecorderActivity.incrementCreatedEntriesSinceLastRatingRequest();
                                timeRecorderActivity.incrementCreatedEntriesSinceLastBackupTip();
                            }

                            Toast.makeText(timeRecorderActivity, R.string.entry_recorded, Toast.LENGTH_LONG).show();

                            updateSummary();
                            updateRecordingNotification();
                        }
                        catch (Throwable throwable)
                        {
                            throw new RuntimeException(throwable);
                        }
                    }
                }.start();
            }
            else
            {
                // Too short: with startEditing the entry stays and opens in the editor; otherwise
                // it is discarded.
                if (startEditing)
                {
                    timeRecorderActivity.editEntry(recordingEntry, false, false, ViewType.RECORD);
                }
                else
                {
                    discardTooShortRecording(recordingEntry);
                }
            }
            // After a midnight split, the timer is replaced by a newly started one.
            startNoteChangeTimer = splitAtMidnight;
        }

        if (startNoteChangeTimer)
        {
            restartTimer();
        }

        repaintRecordingLines();
    }

    /**
     * Deletes a stopped recording that is too short to store; a toast shows the minimum.
     */
    public void discardTooShortRecording(Entry recordingEntry)
    {
        // Passes true to deleteEntry; the toast text is HTML.
        timeRecorderActivity.deleteEntry(recordingEntry, true);
        // The {0} placeholder receives the minimum as whole seconds formatted by
        // Duration.toString.
        String message = timeRecorderActivity.getResources().getString(R.string.entry_not_recorded_too_short).replace("{0}", String.valueOf(Duration.toString((int) (minimumRecordingEntryToStoreMillis / 1000), true)));
        Toast.makeText(timeRecorderActivity, Html.fromHtml(message), Toast.LENGTH_SHORT).show();
        updateRecordingNotification();
        TimeRecorderActivity.lastStoredEntry = null;
    }

    public Timer getTimer()
    {
        return timer;
    }

    /**
     * Stops the current timer and starts a new one with the same update() action; getTimer returns
     * the new one afterwards.
     */
    private void restartTimer()
    {
        timer.stop();
        timer = new Timer(timeRecorderActivity, 20, new ActionListener()
        {
            @Override
            public void actionPerformed()
            {
                update();
            }
        });
        timer.start();
    }

    public void repaintRecordingLines()
    {
        RecordLineGroup recordLineGroup = timeRecorderActivity.getRecordLineGroup();
        if (recordLineGroup != null) {
            recordLineGroup.postInvalidate();
        }
    }

    /**
     * The old value is null, so PropertyChangeSupport always delivers it; the constructor's
     * listener reacts by dropping the summary.
     */
    public void notifyEntriesChanged()
    {
        propertyChangeSupport.firePropertyChange("entries", null, this);
    }

    /**
     * Also resets equalTimeCounter, so update() resumes animating and invalidating.
     */
    public void notifyContentChanged()
    {
        equalTimeCounter = 0;
        propertyChangeSupport.firePropertyChange("content", null, this);
    }

    public void notifyTaskStateChanged()
    {
        propertyChangeSupport.firePropertyChange("taskState", null, this);
    }

    /**
     * Events whose non-null old value equals the new one are not delivered to listeners.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Rebuilds the notification 100 ms later on the UI thread: with no recording an optional one
     * with start buttons for recent tasks, otherwise one listing running recordings with stop
     * buttons and any remaining start buttons. new Handler() binds to the calling thread's looper,
     * so the caller's thread needs one.
     */
    public void updateRecordingNotification()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                timeRecorderActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // All five switches are read on each rebuild; with the main switch off
                        // nothing is posted or cancelled.
                        boolean recordingNotifications = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("recording_notifications", true);
                        boolean recordingNotificationShowWhenNotRecording = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("recording_notifications_show_when_not_recording", false);
                        boolean recordingNotificationAlwaysOn = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("recording_notifications_fixed", false);
                        boolean recordingNotificationOnLockscreen = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("recording_notifications_on_lockscreen", true);
                        boolean recordingNotificationOnLockscreenShowDetails = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("recording_notifications_details_visible_on_lockscreen", true);

                        if (!recordingNotifications)
                        {
                            return;
                        }

                        try
                        {
                            final Context context = timeRecorderActivity.getApplicationContext();
                            // From Android 8 on, a notification is only shown on a channel that
                            // exists; creating it again changes nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                                    new NotificationChannel("GTT", timeRecorderActivity.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
                            }


                            // No recording: the idle notification needs API 21 and its preference;
                            // it is posted only if some start button was added, otherwise the
                            // notification is cancelled.
                            if (recordingEntries.isEmpty())
                            {
                                if (Build.VERSION.SDK_INT >= 21 && recordingNotificationShowWhenNotRecording)
                                {
                                    NotificationCompat.Builder builderKitKat = new NotificationCompat.Builder(timeRecorderActivity, "GTT");
                                    builderKitKat
                                        .setPriority(NotificationCompat.PRIORITY_LOW)
                                        .setSmallIcon(R.drawable.ic_stat_start_recording);

                                    if (recordingNotificationAlwaysOn)
                                    {
                                        builderKitKat.setOngoing(true);
                                    }

                                    Intent mainIntent = new Intent(context, TimeRecorderActivity.class);
                                    mainIntent.putExtra("recording_notifications", true);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                    PendingIntent mainPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                                    builderKitKat.setContentIntent(mainPendingIntent);

                                    StringBuilder detailBuilderKitKat = new StringBuilder();
                                    addStartActionsToNotification(builderKitKat, detailBuilderKitKat, MAX_NOTIFICATION_ACTIONS, new ArrayList<Task>());

                                    NotificationCompat.BigTextStyle bigTextStyleKitKat = new NotificationCompat.BigTextStyle();
                                    bigTextStyleKitKat.bigText(Html.fromHtml(detailBuilderKitKat.toString()));

                                    builderKitKat.setStyle(bigTextStyleKitKat);
                                    builderKitKat.setContentText(timeRecorderActivity.getResources().getString(R.string.recording_notification_none));

                                    // Title and lock screen visibility are set only up to API 23;
                                    // newer versions keep the builder's defaults.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                                    {
                                        builderKitKat.setContentTitle("Gleeo Time Tracker");
                                        if (!recordingNotificationOnLockscreen)
                                        {
                                            builderKitKat.setVisibility(Notification.VISIBILITY_SECRET);
                                        }
                                        else if (!recordingNotificationOnLockscreenShowDetails)
                                        {
                                            builderKitKat.setVisibility(Notification.VISIBILITY_PRIVATE);
                                        }
                                        else
                                        {
                                            builderKitKat.setVisibility(Notification.VISIBILITY_PUBLIC);
                                        }
                                    }

                                    if (builderKitKat.mActions != null && !builderKitKat.mActions.isEmpty())
                                    {
                                        Notification notification = builderKitKat.build();
                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
                                        Logger.info(TAG, "updateRecordingNotification(): NotRecording-Notification mit NOTIFICATION_ID = 1 initialisiert.");
                                    }
                                    else
                                    {
                                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                                        Logger.info(TAG, "updateRecordingNotification(): Notification mit NOTIFICATION_ID = 1 gel\u00f6scht.");
                                    }
                                    return;
                                }
                                else
                                {

                                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                                    Logger.info(TAG, "updateRecordingNotification(): Notification mit NOTIFICATION_ID = 1 gel\u00f6scht. " +
                                        "[Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT + " | recordingNotificationShowWhenNotRecording = " + recordingNotificationShowWhenNotRecording + "]");
                                    return;
                                }
                            }

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(timeRecorderActivity, "GTT");
                            builder.setPriority(NotificationCompat.PRIORITY_LOW);

                            if (recordingNotificationAlwaysOn)
                            {
                                builder.setOngoing(true);
                            }

                            Intent mainIntent = new Intent(context, TimeRecorderActivity.class);
                            mainIntent.putExtra("recording_notifications", true);
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                            builder.setContentIntent(mainPendingIntent);

                            // Before API 21 only a plain text naming the first recording is shown,
                            // with no buttons.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                builder.setSmallIcon(R.drawable.ic_stat_start_recording);

                                builder.setContentTitle("Gleeo Time Tracker");

                                String notificationText = timeRecorderActivity.getResources().getString(recordingEntries.size() > 1 ? R.string.recording_notification_multiple_text : R.string.recording_notification_text);
                                notificationText = notificationText.replace("{0}", recordingEntries.getFirst().getProject().getName()).replace("{1}", recordingEntries.getFirst().getTask());
                                builder.setContentText(notificationText);
                            }
                            else
                            {
                                builder.setSmallIcon(R.drawable.ic_stat_stop_recording);

                                StringBuilder detailBuilder = new StringBuilder();
                                // Start buttons fill the slots left by recordings, skipping tasks
                                // that are recording. Example: one recording leaves two start
                                // buttons, #1 and #2, and its stop button becomes #3.
                                if (recordingEntries.size() < MAX_NOTIFICATION_ACTIONS)
                                {
                                    List<Task> recordingTasks = new ArrayList<>();
                                    for (Entry entry : recordingEntries)
                                    {
                                        Task task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                                        if (task != null)
                                        {
                                            recordingTasks.add(task);
                                        }
                                    }
                                    addStartActionsToNotification(builder, detailBuilder, MAX_NOTIFICATION_ACTIONS - recordingEntries.size(), recordingTasks);
                                }

                                int actionSize = 0;
                                for (int i = 0; i < recordingEntries.size(); i++)
                                {

                                    // The next number follows the buttons already added, so
                                    // numbering continues after the start buttons; once all
                                    // MAX_NOTIFICATION_ACTIONS slots are used, further recordings
                                    // get no stop button.
                                    actionSize = builder.mActions != null && !builder.mActions.isEmpty() ? builder.mActions.size() : 0;
                                    int actionNumber = actionSize + 1;

                                    // actionNumber is both the visible number and the request code. Start
                                    // and stop intents may share a code because start intents
                                    // carry a MIME type and stop intents do not. PendingIntent
                                    // matching compares the type but ignores extras.
                                    if (actionNumber <= MAX_NOTIFICATION_ACTIONS)
                                    {

                                        Task task = DataMediator.INSTANCE.getTask(recordingEntries.get(i).getTaskID());
                                        if (task != null)
                                        {
                                            Intent intent = new Intent(context, TimeRecorderInvisibleActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                                            intent.putExtra("notificationCommand", "notificationStop");
                                            intent.putExtra("notificationRunningEntryId", recordingEntries.get(i).getEntryID());

                                            // FLAG_UPDATE_CURRENT keeps one PendingIntent per
                                            // number and replaces its extras, so the button stops
                                            // the entry id put here.
                                            PendingIntent result = PendingIntent.getActivity(timeRecorderActivity, actionNumber, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                            builder.addAction(R.drawable.ic_action_av_stop,
                                                Html.fromHtml(timeRecorderActivity.getString(R.string.stop) + "<i> #" + actionNumber + "</i>"),
                                                result);

                                            if (!detailBuilder.toString().isEmpty())
                                            {
                                                detailBuilder.append("<br>");
                                            }

                                            detailBuilder.append("<i>#").append(actionNumber).append(":</i> "
                                                + "<font color=\"#ff0000\"><b>[" + timeRecorderActivity.getString(R.string.record_acronym) + "]</b> ")
                                                .append(task.getProject().getName()).append(" - ").append(task.getTask())
                                                .append("</font>");
                                        }
                                    }
                                }

                                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                bigTextStyle.bigText(Html.fromHtml(detailBuilder.toString()));

                                builder.setStyle(bigTextStyle);

                                // The multiple-recordings template is used when more than one
                                // runs; {0} and {1} take the first recording's project and task.
                                String notificationText = timeRecorderActivity.getResources().getString(recordingEntries.size() > 1 ? R.string.recording_notification_multiple_text : R.string.recording_notification_text);
                                notificationText = notificationText.replace("{0}", recordingEntries.getFirst().getProject().getName()).replace("{1}", recordingEntries.getFirst().getTask());
                                builder.setContentText(notificationText);
                            }

                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                            {
                                builder.setContentTitle("Gleeo Time Tracker");
                                if (!recordingNotificationOnLockscreen)
                                {
                                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                                }
                                else if (!recordingNotificationOnLockscreenShowDetails)
                                {
                                    builder.setVisibility(Notification.VISIBILITY_PRIVATE);
                                }
                                else
                                {
                                    builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                                }
                            }

                            Notification notification = builder.build();

                            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);

                            Logger.info(TAG, "updateRecordingNotification(): Recording-Notification mit NOTIFICATION_ID = 1 initialisiert.");
                        }
                        catch (Exception e)
                        {
                            Logger.warning(TAG, "updateRecordingNotification() - Failed to update the notification due to an internal error", e);
                        }
                    }
                });
            }
        }, 100);
    }

    /**
     * Adds up to maxNotificationActions start buttons for recent tasks that are not recording,
     * numbered from 1, with one HTML line each in detailBuilder.
     */
    private void addStartActionsToNotification(NotificationCompat.Builder builder, StringBuilder detailBuilder, int maxNotificationActions, List<Task> actualRecordingTasks)
    {
        int index = 0;

        for (Task task : timeRecorderActivity.getRecentUsedTasksForNotification())
        {
            boolean foundRecording = false;
            for (Task recordingTask : actualRecordingTasks)
            {
                if (task.getTaskID().equals(recordingTask.getTaskID()))
                {
                    foundRecording = true;
                    break;
                }
            }
            if (foundRecording)
            {
                continue;
            }

            // index counts from 1 and doubles as request code; once it exceeds the limit the
            // method returns.
            index++;
            if (index > maxNotificationActions)
            {
                return;
            }

            if (task != null)
            {
                Project project = task.getProject();

                Logger.info(TAG, "index = " + index + " / NOTIFICATION_NEW_TASK_ID, task.getTaskID() = " + task.getTaskID());

                Intent intent = new Intent(timeRecorderActivity, TimeRecorderInvisibleActivity.class);
                intent.setType(timeRecorderActivity.getResources().getString(R.string.intentMimeType));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("notificationCommand", "notificationNew");
                intent.putExtra("notificationNewProjectId", project.getProjectID());
                intent.putExtra("notificationNewTaskId", task.getTaskID());

                // FLAG_UPDATE_CURRENT keeps one PendingIntent per number and refreshes its project
                // and task extras.
                PendingIntent result = PendingIntent.getActivity(timeRecorderActivity, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_action_av_play_arrow,
                    Html.fromHtml(timeRecorderActivity.getString(R.string.start) + "<i> #" + index + "</i>"),
                    result);

                if (!detailBuilder.toString().isEmpty())
                {
                    detailBuilder.append("<br>");
                }

                detailBuilder.append("<i>#").append(index).append(":</i> ")
                    .append(project.getName()).append(" - ").append(task.getTask());
            }
        }
    }

    /**
     * Posts a failure notice under its own id with both lines joined by a space; errors are
     * logged, not thrown.
     */
    public void updateRecordingFailedNotification(String firstLine, String secondLine)
    {
        try
        {
            final Context context = timeRecorderActivity.getApplicationContext();
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(timeRecorderActivity, "GTT");
            builder.setPriority(NotificationCompat.PRIORITY_LOW);

            Intent mainIntent = new Intent(context, TimeRecorderActivity.class);
            mainIntent.putExtra("recording_notifications", true);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_FAILED_ID, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setContentIntent(pendingIntent);

            builder.setSmallIcon(R.drawable.ic_stat_recording_failed);

            builder.setContentText(firstLine + " " + secondLine);

            Notification notification = builder.build();

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_FAILED_ID, notification);
        }
        catch (Exception e)
        {
            Logger.warning(TAG, "updateRecordingFailedNotification() - Failed to update the notification due to an internal error", e);
        }
    }

    /**
     * Three keys are handled; any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if ("recording_notifications".equals(key))
        {
            updateRecordingNotification();
        }
        if ("duration_format".equals(key))
        {
            // A new duration format clears the summary's static cache and the local ones, then
            // re-centres the timeline and redraws.
            Summary.durationFormatCache.clear();
            clearCaches();

            notifyEntriesChanged();
            notifyContentChanged();
        }
        if ("minimum_recording_entry_to_store_seconds".equals(key))
        {
            try
            {
                this.minimumRecordingEntryToStoreMillis = Integer.parseInt(sharedPreferences.getString("minimum_recording_entry_to_store_seconds", "60")) * 1000;
            }
            catch (NumberFormatException e)
            {
                this.minimumRecordingEntryToStoreMillis = 60 * 1000;
            }
        }
    }

    public long getMinimumRecordingEntryToStoreMillis()
    {
        return minimumRecordingEntryToStoreMillis;
    }

    /**
     * Afterwards update() returns at once and preference changes no longer arrive; the timer is
     * stopped.
     */
    public void dispose()
    {
        disposed = true;

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        timer.stop();
    }

    /**
     * A nonzero time makes update() steer toward that day's noon while nothing is selected;
     * resetting the counter wakes the animation.
     */
    public void setScrollToTime(long time)
    {
        this.scrollToTime = time;
        this.equalTimeCounter = 0;
    }

    public long getScrollToTime()
    {
        return scrollToTime;
    }


    /**
     * Day band for drags: the band plus a tenth of the height in portrait, a fifth in landscape.
     * Example with height 1000: y below 450 in portrait, below 600 in landscape.
     */
    public boolean isPointInDaySwipeArea(float x, float y)
    {
        boolean inDayArea = false;
        if (getHeight() > getWidth())
        {
            int diff = getHeight() / 10;
            inDayArea = y < getHeight() * EntryTimeline.VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__PORTRAIT + diff;
        }
        else
        {
            int diff = getHeight() / 5;
            inDayArea = y < getHeight() * EntryTimeline.VERTICAL_POSITION_FACTOR__TIMELINE_BOTTOM__LANFSCAPE + diff;
        }
        return inDayArea;
    }

    /**
     * Runs once per instance: the flag is set before the preference check, so with tips off it
     * does not try again. One second later, on the main looper, it opens the guidance activity
     * with a tip for the go-to-date button unless that tip is suppressed.
     */
    public void showTips()
    {
        if (showTipsProcessStarted)
        {
            return;
        }
        showTipsProcessStarted = true;

        final SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        if (!preferences.getBoolean("ShowUserGuidanceTips", false))
        {
            return;
        }


        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (DataMediator.INSTANCE.getMapProjectsById().isEmpty())
                    {
                        return;
                    }

                    ViewType type = timeRecorderActivity.getViewTypeCurrent();

                    if (type != ViewType.TIMELINE)
                    {
                        return;
                    }

                    boolean suppressedUserGuidanceTipGoto = preferences.getBoolean("SuppressUserGuidanceTip_TimelineNavigateGotoDate", false) || DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_TimelineNavigateGotoDate");
                    boolean suppressedUserGuidanceTip2 = preferences.getBoolean("SuppressUserGuidanceTip_TimelineNavigateDay", false) || DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_TimelineNavigateDay");
                    boolean suppressedUserGuidanceTip3 = preferences.getBoolean("SuppressUserGuidanceTip_TimelineNavigateEntry", false) || DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_TimelineNavigateEntry");

                    // The other two suppress flags take part only in this early return, when all
                    // three are suppressed.
                    if (suppressedUserGuidanceTipGoto && suppressedUserGuidanceTip2 && suppressedUserGuidanceTip3)
                    {
                        return;
                    }

                    timeRecorderActivity.getWindowManager().getDefaultDisplay().getHeight();
                    int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());
                    int[] location = new int[2];
                    EntryTimeline.this.getLocationOnScreen(location);
                    Bundle extras = new Bundle();

                    if (!suppressedUserGuidanceTipGoto)
                    {
                        View dateButton = timeRecorderActivity.getViewTimelineButtonBar().findViewById(R.id.imageButtonTimelineBarGoToDate);
                        int[] location2 = new int[2];
                        dateButton.getLocationOnScreen(location2);

                        // Positions are screen coordinates minus the status bar height: the anchor
                        // is the bottom centre of the button, followed by its left, right, top and
                        // bottom edges.
                        TipData tipData1 = new TipData(location2[0] + dateButton.getWidth() / 2,
                            location2[1] + dateButton.getHeight() - statusBarHeight,
                            getResources().getString(R.string.tipTimelineJumpToSpecificDay),
                            TipData.PPOS_TOP_RIGHT,
                            DisplayUtils.convertSPtoPixel(getContext(), 20),
                            location2[0], location2[0] + dateButton.getWidth(),
                            location2[1] - statusBarHeight, location2[1] + dateButton.getHeight() - statusBarHeight,
                            "SuppressUserGuidanceTip_TimelineNavigateGotoDate");

                        // Keys are the running count, so the first tip is stored under "0".
                        extras.putParcelable("" + extras.size(), tipData1);
                    }

                    if (extras.size() > 0)
                    {
                        extras.putString("ViewType", ViewType.TIMELINE.name());
                        extras.putBoolean("suppressSyncOnResume", true);
                        Intent intent = new Intent(timeRecorderActivity, UserGuidanceActivity.class);
                        intent.putExtras(extras);
                        // Marks a tip as in process before the guidance activity is started for a
                        // result.
                        DataMediator.INSTANCE.setUserGuidanceTipInProcess(true);
                        timeRecorderActivity.startActivityForResult(intent, 0);
                        timeRecorderActivity.overridePendingTransition(R.anim.fade_in, 0);
                    }
                }
                catch (Throwable t)
                {
                    Logger.error(TAG, "Error on UserGuidanceTip", t);
                }
            }
        }, 1000 );
    }

    /**
     * Orders containers by decreasing distance of translateX from the view centre: compare returns
     * −1 when the second argument is closer. onDraw sorts with it, so the nearest container is
     * drawn last. It accepts Object and casts, so only EntryContainer elements can be sorted with
     * it.
     */
    public class EntryContainerComparator implements Comparator<Object>
    {
        @Override
        public int compare(Object container1, Object container2)
        {
            double distance1;
            double distance2;
            final int a = getWidth() / 2;
            distance1 = ((EntryContainer) container2).translateX - (double) a;
            distance2 = ((EntryContainer) container1).translateX - (double) a;

            distance1 = Math.abs(distance1);
            distance2 = Math.abs(distance2);

            if (distance1 < distance2)
            {
                return -1;
            }
            else if (distance1 > distance2)
            {
                return 1;
            }

            return 0;
        }
    }
}
