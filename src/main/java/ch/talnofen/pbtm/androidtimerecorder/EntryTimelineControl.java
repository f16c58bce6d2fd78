/*
 * Runs a scrolling, self-animating time axis and tracks the entries currently being recorded. A
 * periodic Timer calls update(), which extends each recording entry to now, refreshes the record
 * lines, turns finger offset into a damped scroll speed, moves currentTime, and lays out each
 * timeline's entry containers along an arctangent curve centred on currentTime. startRecording,
 * stopRecording, updateRecordingEntry and setRecordingEntries change the recording list, save it
 * through PropertiesUpdater, fire "recordingEntries" events and keep one ongoing notification in
 * step. Stopping can split an entry at midnight and stores the parts through a Worker. Shared
 * preference changes are applied live, and dispose() must be called to stop the timer and
 * unregister the preference listener.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.ActionListener;
import ch.talnofen.pbtm.androidtimerecorder.util.Contract;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Duration;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.pbtm.androidtimerecorder.util.Timer;
import ch.talnofen.pbtm.androidtimerecorder.util.Worker;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntryTimelineControl implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used both to post and to cancel in updateRecordingNotification, so at most one recording
     * notification from this class is shown at a time.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Scales finger offset per millisecond of tick time into added speedX; for example, 30 pixels
     * over a 20 ms tick adds 30 / 20 * 1.5 = 2.25.
     */
    private static final double FINGER_SPEED_FACTOR = 1.5;

    /**
     * Fraction of a timeline's height used as every entry container's vertical position.
     */
    public static final float HORIZONTAL_POSITION_FACTOR = 0.67f;

    /**
     * Replaced by restartTimer, so a reference got earlier from getTimer then points to the
     * stopped instance.
     */
    @NotNull
    private Timer timer;

    /**
     * While true, update() damps speed harder (divides by 1.2 per tick instead of 1.04) and clears
     * any scroll target and idle count on every tick.
     */
    public volatile boolean mouseIsPressed;

    /**
     * 1 pixel per 2.4 million milliseconds => 40 minutes/pixel
     */
    private static final long TIME_PER_PIXEL = 2400000L;

    /**
     * Pixels dragged since the last tick; update() turns it into speed and sets it back to zero.
     */
    public int offset;

    /**
     * Time to animate toward, or 0 for none; cleared once within 4000000 ms, on any drag, and
     * whenever the focused timeline has a selected entry.
     */
    private long scrollToTime;

    private static final long MIN_TIME = DateUtil.getDate(2000, 1, 1).getTime();

    /**
     * The later of a fixed end date and the present moment plus the span between the two fixed
     * dates, so the upper bound always lies ahead of now.
     */
    private static final long MAX_TIME = Math.max(DateUtil.getDate(2020, 12, 31).getTime(),
            System.currentTimeMillis() + (DateUtil.getDate(2020, 12, 31).getTime() - MIN_TIME));

    /**
     * Scroll speed in pixels per tick; each tick subtracts speedX * TIME_PER_PIXEL from
     * currentTime, so a positive speed moves the view back in time.
     */
    private double speedX;

    @NonNls
    private static final Logger LOG = Logger.getLogger(EntryTimelineControl.class.getName());

    /**
     * The time shown at the horizontal centre; getX, getMillis and the layout in update() all
     * measure from it.
     */
    private long currentTime;

    /**
     * Taken from ScreenUtils.getSf(); it widens the central band to plus or minus 40 * sf pixels
     * and multiplies the divisor in the scroll-to steering.
     */
    private double sf;

    /**
     * The arctangent mapping never reaches this distance from the centre, so every x offset lies
     * strictly between -widthStretchFactor and +widthStretchFactor.
     */
    private float widthStretchFactor;

    /**
     * A stopped recording is stored only if it lasts longer than this; read from a preference in
     * seconds times 1000, with 60000 if the value can't be parsed.
     */
    private long minimumRecordingEntryToStoreMillis;

    /**
     * Counts ticks in a row where currentTime did not move; from 10 on, update() skips the layout
     * pass, and the count is capped at 100. Setters, drags and notifyContentChanged reset it.
     */
    private int equalTimeCounter;

    /**
     * Wall-clock time of the previous tick; 0 until the first tick.
     */
    private long lastClockTime;

    private long lastTime;

    /**
     * Set by dispose(); after that update() returns at once.
     */
    private boolean disposed;

    private TimeRecorderActivity timeRecorderActivity;

    /**
     * The timeline whose selected entry update() steers toward and snaps to.
     */
    @Nullable
    private EntryTimeline focusedTimeline;

    @NotNull
    private ArrayList<EntryTimeline> timelines;

    /**
     * Three reused containers that mark the centres of yesterday, today and tomorrow; they are
     * added to each timeline's layout pass next to the real containers.
     */
    private EntryContainer ecT0;

    private EntryContainer ecT1;

    private EntryContainer ecT2;

    /**
     * Scratch list filled and cleared once per timeline per tick, so the layout loop makes no new
     * list.
     */
    private ArrayList<EntryContainer> entryContainerCollection;

    /**
     * startRecording and stopRecording swap in a new list, which leaves the old instance intact as
     * the event's old value; updateRecordingEntry edits the list in place. Entries whose project
     * has flag 1 go at the end and all others at the front, and the first element drives the
     * notification text.
     */
    @NotNull
    private LinkedList<Entry> recordingEntries;

    @NotNull
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Registers this object as a shared preference listener, so the matching dispose() call is
     * needed to unregister it.
     */
    public EntryTimelineControl(@NotNull TimeRecorderActivity timeRecorderActivity) {
        this.timeRecorderActivity = timeRecorderActivity;
        propertyChangeSupport = new PropertyChangeSupport(this);
        recordingEntries = new LinkedList<Entry>();
        timelines = new ArrayList<EntryTimeline>();
        currentTime = System.currentTimeMillis();
        disposed = false;
        // Each timer callback runs update(); restartTimer builds an identical timer.
        timer = new Timer(timeRecorderActivity, 20, new ActionListener() {
            public void actionPerformed() {
                update();
            }
        });

        sf = ScreenUtils.getSf();

        widthStretchFactor = ScreenUtils.getWidthStretchFactor();

        ecT0 = new EntryContainer(0);
        ecT1 = new EntryContainer(0);
        ecT2 = new EntryContainer(0);
        entryContainerCollection = new ArrayList<EntryContainer>(200);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // Both this and the preference listener fall back to 60000 ms when the stored string is
        // not an integer.
        try {
            minimumRecordingEntryToStoreMillis =
                    Integer.parseInt(
                            sharedPreferences.getString(
                                    "minimum_recording_entry_to_store_seconds",
                                    "60")
                    ) * 1000;
        } catch (NumberFormatException e) {
            minimumRecordingEntryToStoreMillis = 60 * 1000L;
        }
    }

    /**
     * Returns the live list, so changes made through addEntryTimeline and removeEntryTimeline show
     * through it.
     */
    @NotNull
    public ArrayList<EntryTimeline> getTimelines() {
        return timelines;
    }

    /**
     * Keeps summary timelines as long as their project state is NORMAL, unlike
     * getNormalVisibleTimelines; each call builds a new list.
     */
    public ArrayList<EntryTimeline> getVisibleTimelines() {
        ArrayList<EntryTimeline> normalVisibleTimelines = new ArrayList<EntryTimeline>();
        for (EntryTimeline timeline : timelines) {
            if (timeline.getProject().getProjectState() == ProjectState.NORMAL) {
                normalVisibleTimelines.add(timeline);
            }
        }
        return normalVisibleTimelines;
    }

    /**
     * Drops summary timelines whatever their project state.
     */
    public ArrayList<EntryTimeline> getNormalTimelines() {
        ArrayList<EntryTimeline> normalTimelines = new ArrayList<EntryTimeline>();
        for (EntryTimeline timeline : timelines) {
            if (!timeline.isSummaryTimeline()) {
                normalTimelines.add(timeline);
            }
        }
        return normalTimelines;
    }

    public ArrayList<EntryTimeline> getNormalVisibleTimelines() {
        ArrayList<EntryTimeline> normalVisibleTimelines = new ArrayList<EntryTimeline>();
        for (EntryTimeline timeline : timelines) {
            if (!timeline.isSummaryTimeline()
                    && (timeline.getProject().getProjectState() == ProjectState.NORMAL)
                    ) {
                normalVisibleTimelines.add(timeline);
            }
        }
        return normalVisibleTimelines;
    }

    @Nullable
    public EntryTimeline getTimeline(Project project) {
        return getTimeline(project.getProjectID());
    }

    /**
     * Linear search that returns the first timeline whose project ID matches, or null.
     */
    @Nullable
    public EntryTimeline getTimeline(long projectID) {
        EntryTimeline timeline;
        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            timeline = timelines.get(i);
            if (timeline.getProject().getProjectID() == projectID) {
                return timeline;
            }
        }
        return null;
    }

    @NotNull
    public Timer getTimer() {
        return timer;
    }

    /**
     * One animation tick. It extends recording entries, updates the record lines, applies drag
     * input and friction, clamps currentTime, and then lays out every timeline unless the view has
     * been still for 10 ticks.
     */
    public void update() {
        if (disposed) {
            return;
        }

        // On the first tick delta becomes 0 and is then raised to 20 below.
        if (lastClockTime == 0) {
            lastClockTime = System.currentTimeMillis();
        }

        final long now = System.currentTimeMillis();

        // Each recording entry ends at now; if its start lies in the future, for example after the
        // clock was set back, the entry shrinks to zero length at now.
        for (Entry recordingEntry : recordingEntries) {
            if (recordingEntry.getEntryStart() > now) {
                recordingEntry.setEntryStartEnd(now, now);
            } else {
                recordingEntry.setEntryStartEnd(recordingEntry.getEntryStart(), now);
            }
        }

        long delta = now - lastClockTime;

        // The floor of 20 keeps offset / delta from dividing by zero or jumping when ticks come
        // close together.
        if (delta < 20) {
            delta = 20;
        }

        lastClockTime = now;

        timeRecorderActivity.getRecordLineGroup().getOverallRecordLine()
                .update();

        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            timelines.get(i).getRecordLine().update();
        }

        timeRecorderActivity.getRecordLineGroup()
                .update();

        // Any touch input cancels the scroll target and wakes the view from the idle state.
        if (mouseIsPressed || (offset != 0)) {
            final double x = (offset / (double) delta) * FINGER_SPEED_FACTOR;
            speedX += x;
            offset = 0;

            equalTimeCounter = 0;
            scrollToTime = 0;
        }

        // Friction per tick. For example, a speed of 10 after 50 ticks without a finger is 10 /
        // 1.04^50, about 1.41.
        if (mouseIsPressed) {
            speedX /= 1.2;
        } else {
            speedX /= 1.04;
        }

        // Very small speeds are set to exactly zero, so currentTime can stop changing and the idle
        // count can grow.
        if ((speedX > 0.001) || (speedX < -0.001)) {
            // nothing to do here
        } else {
            speedX = 0;
        }

        // A speed of 1 moves currentTime back by 2400000 ms (40 minutes) per tick.
        currentTime -= speedX * TIME_PER_PIXEL;

        // Reaching either bound also stops the motion, so the view does not push against the
        // limit.
        if (currentTime < MIN_TIME) {
            currentTime = MIN_TIME;
            speedX = 0;
        } else if (currentTime > MAX_TIME) {
            currentTime = MAX_TIME;
            speedX = 0;
        }

        if (lastTime == currentTime) {
            equalTimeCounter++;
        } else {
            equalTimeCounter = 0;
            lastTime = currentTime;
        }

        // Idle shortcut: only the focused timeline's summary is refreshed. Container scales and
        // postInvalidate are skipped until something resets equalTimeCounter or moves currentTime.
        if ((equalTimeCounter >= 10) && (focusedTimeline != null)) {
            focusedTimeline.updateSummary(currentTime);
            if (equalTimeCounter > 100) {
                equalTimeCounter = 100;
            }
            return;
        }

        // Hour 12 of currentTime's day as returned by DateUtil.getDateFast; the three day markers
        // are placed around it.
        long now0 = DateUtil.getDateFast(currentTime, 12, 0, 0);

        double pixelDistanceToNow;
        long timeDistanceToNow;

        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize;
                i++) {
            EntryTimeline timeline = timelines.get(i);

            Entry selectedEntry = timeline.getSelectedEntry();

            // Steers toward hour 12 of the selected entry's day unless that point already lies
            // within 40 * sf pixels of the centre. For example, a target two days earlier gives
            // -(-172800000) / 4E07 = 4.32, so from rest speedX goes 2, 4, 4.32, rising by at most
            // 2 per tick.
            if ((timeline == focusedTimeline) && (selectedEntry != null)) {
                scrollToTime = 0;

                long middleTimeOfInterest =
                        DateUtil.getDateFast(selectedEntry.getEntryStart(), 12, 0, 0);

                timeDistanceToNow = middleTimeOfInterest - currentTime;

                pixelDistanceToNow = timeDistanceToNow / (double) TIME_PER_PIXEL;

                // Arctangent mapping from time to x: a distance of 100 pixel units (4000 minutes)
                // gives atan(1) / (PI / 2) = 0.5, so half of widthStretchFactor; farther times are
                // packed ever closer to the edge.
                double centerTranslateX =
                        ((Math.atan(0.01 * pixelDistanceToNow) / (Math.PI / 2))
                                * widthStretchFactor);

                double translateX = centerTranslateX + (timeline.getWidth() / 2d);

                if ((translateX <= ((timeline.getWidth() / 2) - (40d * sf)))
                        || (translateX >= ((timeline.getWidth() / 2) + (40d * sf)))
                        ) {
                    if (middleTimeOfInterest < currentTime) {
                        speedX =
                                Math.min(
                                        (-timeDistanceToNow) / 4E07,
                                        speedX + 2d);
                    } else if (middleTimeOfInterest > currentTime) {
                        speedX =
                                Math.max(
                                        (-timeDistanceToNow) / 4E07,
                                        speedX - 2d);
                    }
                }
            } else if (scrollToTime > 0) {
                // Same steering as above, but the divisor also holds sf. It is evaluated once for
                // each timeline in the same tick, and once the target is within 4000000 ms it is
                // cleared, which ends this branch for the remaining timelines.
                long middleTimeOfInterest =
                        DateUtil.getDateFast(scrollToTime, 12, 0, 0);

                timeDistanceToNow = middleTimeOfInterest - currentTime;

                pixelDistanceToNow = timeDistanceToNow / (double) TIME_PER_PIXEL;

                double centerTranslateX =
                        ((Math.atan(0.01 * pixelDistanceToNow) / (Math.PI / 2))
                                * widthStretchFactor);

                double translateX = centerTranslateX + (timeline.getWidth() / 2d);

                if ((translateX <= ((timeline.getWidth() / 2) - (40d * sf)))
                        || (translateX >= ((timeline.getWidth() / 2) + (40d * sf)))
                        ) {
                    if (middleTimeOfInterest < currentTime) {
                        speedX =
                                Math.min(
                                        (-timeDistanceToNow) / (4E07 * sf),
                                        speedX + 2d);
                    } else if (middleTimeOfInterest > currentTime) {
                        speedX =
                                Math.max(
                                        (-timeDistanceToNow) / (4E07 * sf),
                                        speedX - 2d);
                    }
                }

                if (Math.abs(timeDistanceToNow) <= 4000000L) {
                    scrollToTime = 0;
                }
            }

            // getMillis(-w2) and getMillis(w2) give the times at the left and right edges of this
            // timeline.
            int w2 = timeline.getWidth() / 2;

            long minTime = getMillis(-w2);
            long maxTime = getMillis(w2);

            // Containers between the indices found for the two edge times (with the -4 and +4
            // arguments to getIndex) are copied into the scratch list.
            int startIndex = timeline.getEntryContainers().getIndex(minTime, -4, false);
            int endIndex = timeline.getEntryContainers().getIndex(maxTime, 4, false);
            timeline.getEntryContainers().addAllValuesTo(startIndex, endIndex, entryContainerCollection);

            // centers of yesterday, today and tomorrow
            long now0d =
                    now0 - 86400000L;
            long now1d =
                    now0 + 86400000L;

            // The same three marker objects are positioned again for each timeline, so their
            // translate and scale fields hold the values of the last timeline laid out.
            ecT0.setEntryCenter(now0d, true);
            ecT1.setEntryCenter(now0, true);
            ecT2.setEntryCenter(now1d, true);

            entryContainerCollection.add(ecT0);
            entryContainerCollection.add(ecT1);
            entryContainerCollection.add(ecT2);

            for (int j = 0,
                    entryContainerCollectionSize = entryContainerCollection.size();
                    j < entryContainerCollectionSize; j++) {
                EntryContainer entryContainer = entryContainerCollection.get(j);

                // Every container's x comes from its centre time through the same mapping as getX.
                timeDistanceToNow = entryContainer.getEntryCenter() - currentTime;

                pixelDistanceToNow = timeDistanceToNow / (double) TIME_PER_PIXEL;

                double centerTranslateX =
                        ((Math.atan(0.01 * pixelDistanceToNow) / (Math.PI / 2))
                                * widthStretchFactor);

                entryContainer.translateX = (timeline.getWidth() / 2d) + centerTranslateX;
                entryContainer.translateY = timeline.getHeight() * HORIZONTAL_POSITION_FACTOR;

                // scale1 = max(0, 1 - |p / widthStretchFactor|), where p is the unmapped pixel
                // distance; p at half of widthStretchFactor gives 0.5, and any |p| at or beyond it
                // gives 0.
                entryContainer.scale1 =
                        Math.max(
                                0.0,
                                2.0
                                        - Math.abs(pixelDistanceToNow / widthStretchFactor)
                                        - 1.0);

                // Inside the central band, scale2 grows by 0.15 per tick up to 2 while |speedX| <
                // 10; outside it shrinks by 0.2 per tick down to 1.
                if ((entryContainer.translateX
                        > ((timeline.getWidth() / 2) - (40d * sf)))
                        && (entryContainer.translateX
                        < ((timeline.getWidth() / 2) + (40d * sf)))
                        ) {
                    if (entryContainer.scale2 < 2 && Math.abs(speedX) < 10) {
                        entryContainer.scale2 = Math.min(2, entryContainer.scale2 + (0.15));
                    }

                    // Snapping: only for the focused timeline with no scroll target, no finger
                    // down and slow motion, and only on a container that holds the selected entry,
                    // or on any container when nothing is selected.
                    if ((timeline == focusedTimeline) && (scrollToTime == 0) && !mouseIsPressed
                            && (Math.abs(speedX) < 2)
                            && ((selectedEntry == null)
                            || entryContainer.getEntries().contains(selectedEntry))) {
                        // Within plus or minus 1000000 ms and below speed 0.5 the view stops. A
                        // container later than the centre gets a negative speed, which moves
                        // currentTime forward. Near it the speed is fixed at 0.49, just under the
                        // stop limit; farther away the speed is raised by 0.1 per tick.
                        if ((timeDistanceToNow > -1000000L)
                                && (timeDistanceToNow < 1000000L)
                                && (Math.abs(speedX) < 0.5)) {
                            speedX = 0;
                        } else if (timeDistanceToNow > 0) {
                            if (timeDistanceToNow < 20000000L) {
                                speedX = -0.49;
                            } else {
                                speedX -= 0.1;
                            }
                        } else if (timeDistanceToNow < 0) {
                            if (timeDistanceToNow > -20000000L) {
                                speedX = 0.49;
                            } else {
                                speedX += 0.1;
                            }
                        }
                    }

                } else {
                    if (entryContainer.scale2 > 1) {
                        entryContainer.scale2 = Math.max(1, entryContainer.scale2 - (0.2));
                    }
                }
            }

            // Emptied so the next timeline starts from a clean list.
            entryContainerCollection.clear();

            // Requests a redraw of the timeline with the new positions.
            timeline.postInvalidate();
        }
    }

    public long getScrollToTime() {
        return scrollToTime;
    }

    /**
     * Resets the idle count so the next tick runs the steering and layout again.
     */
    public void setScrollToTime(long scrollToTime) {
        this.scrollToTime = scrollToTime;
        equalTimeCounter = 0;
    }

    /**
     * Offset from the centre, not an absolute coordinate; the result stays strictly inside plus or
     * minus widthStretchFactor.
     */
    public double getX(long millis) {
        return Math.atan((millis - currentTime) / (double) TIME_PER_PIXEL * 0.01) / (Math.PI / 2)
                * widthStretchFactor;
    }

    /**
     * Inverse of getX: tan(arc) = (millis - currentTime) / (100 * TIME_PER_PIXEL), so millis =
     * currentTime + 100 * TIME_PER_PIXEL * tan(arc). For x = widthStretchFactor / 2, arc = PI / 4
     * and the result is currentTime + 240000000. It only holds for |x| < widthStretchFactor, since
     * cos(arc) reaches zero at the edge.
     */
    public long getMillis(double x) {
        // solving x=atan((millis-currentTime)/TIME_PER_PIXEL*.01)/(Math.PI/2)*widthStretchFactor
        // for 'millis'

        final double arc = Math.PI * x / (2 * widthStretchFactor);
        return (long) ((currentTime * Math.cos(arc)
                + 100 * TIME_PER_PIXEL * Math.sin(arc))
                / Math.cos(arc));
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Resets the idle count so the jump is laid out on the next tick.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
        equalTimeCounter = 0;
    }

    public void addEntryTimeline(@NotNull EntryTimeline timeline) {
        timelines.add(timeline);
    }

    /**
     * After any removal, focus moves to the first remaining timeline, or to null if none is left,
     * even when the removed timeline was not the focused one.
     */
    public void removeEntryTimeline(@NotNull EntryTimeline timeline) {
        timelines.remove(timeline);
        if (timelines.isEmpty()) {
            focusedTimeline = null;
        } else {
            focusedTimeline = timelines.get(0);
        }
    }

    /**
     * The instance returned can later be replaced by start, stop or set, so holders of an older
     * reference see a frozen list.
     */
    @NotNull
    public LinkedList<Entry> getRecordingEntries() {
        return recordingEntries;
    }

    /**
     * Compares the project with equals and the task by its name string.
     */
    public boolean isRecording(Project project, String task) {
        for (Entry recordingEntry : recordingEntries) {
            if (recordingEntry.getProject().equals(project) && recordingEntry.getTask().equals(task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First returns the entry of the same project (same instance). If none exists and the new
     * project lacks flag 1, it returns the first entry whose project also lacks flag 1. A project
     * with flag 1 only ever gets its own entry back, and entries of flag-1 projects are never
     * returned for another project.
     */
    @Nullable
    public Entry getEntryToStopBeforeStartingNew(@NotNull Project recordingProject) {
        for (Entry entry : recordingEntries) {
            if (recordingProject == entry.getProject()) {
                return entry;
            }
        }
        if (!recordingProject.isFlagSet(1)) {
            for (Entry entry : recordingEntries) {
                if (!entry.getProject().isFlagSet(1)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Finds the task by name in the project's task set, or creates it through the activity when
     * there is none. It then inserts a new entry into a copied list and runs, in order: save,
     * event, start broadcast, repaint, optional edit and notification update.
     */
    @NotNull
    public Entry startRecording(@NotNull Project recordingProject, String recordingTask,
            boolean startEditing) {
        Contract.checkNotNull(recordingProject);
        Contract.checkNotNull(recordingTask);

        Task task = null;

        TreeSet<Task> tasks = DataMediator.INSTANCE.getProjectTasks().get(recordingProject.getProjectID());
        if (tasks != null) {
            for (Task t : tasks) {
                if (t.getTask().equals(recordingTask)) {
                    task = t;
                    break;
                }
            }
            // Also reached when the project has tasks but none with this name.
            if (task == null) {
                task = timeRecorderActivity.createTask(recordingProject, recordingTask);
            }
        } else {
            task = timeRecorderActivity.createTask(recordingProject, recordingTask);
        }

        // The end is start + 1 so the new entry has a positive length until the next tick extends
        // it.
        long entryStart = System.currentTimeMillis();
        Entry recordingEntry =
                new Entry(entryStart,
                        entryStart + 1,
                        recordingProject,
                        task.getTask(),
                        task.getTaskID(),
                        "",
                        -1L,
                        SynchronizeState.NEW,
                        SynchronizeAction.ADDED);
        // The old list is kept unchanged as the event's old value; the copy gets the new entry.
        LinkedList<Entry> oldRecordingEntries = recordingEntries;
        recordingEntries = new LinkedList<Entry>(recordingEntries);

        if (recordingProject.isFlagSet(1)) {
            recordingEntries.addLast(recordingEntry);
        } else {
            recordingEntries.addFirst(recordingEntry);
        }

        PropertiesUpdater.updateRecordingEntries(timeRecorderActivity, recordingEntries);
        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);

        sendStartRecordingBroadcast(recordingProject, task.getTask(), entryStart);

        repaintRecordingLines();

        if (startEditing) {
            timeRecorderActivity.editEntry(recordingEntry, true, false);
        }

        updateRecordingNotification();

        return recordingEntry;
    }

    /**
     * Sent with a receiver permission, so only receivers holding that permission get it; the
     * extras carry project title, task name and start time.
     */
    private void sendStartRecordingBroadcast(Project recordingProject, String task,
            long startMillis) {
        Intent intent = new Intent();
        intent.setAction("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT");
        intent.putExtra("event.type", "start");
        intent.putExtra("project.name", recordingProject.getTitle());
        intent.putExtra("task.name", task);
        intent.putExtra("start", startMillis);
        timeRecorderActivity.sendBroadcast(intent,
                "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT");
    }

    /**
     * Like the start broadcast, plus an "end" extra.
     */
    private void sendStopRecordingBroadcast(Project recordingProject, String task, long startMillis,
            long endMillis) {
        Intent intent = new Intent();
        intent.setAction("ch.talnofen.pbtm.androidtimerecorder.intent.action.EVENT");
        intent.putExtra("event.type", "stop");
        intent.putExtra("project.name", recordingProject.getTitle());
        intent.putExtra("task.name", task);
        intent.putExtra("start", startMillis);
        intent.putExtra("end", endMillis);
        timeRecorderActivity.sendBroadcast(intent,
                "ch.talnofen.pbtm.androidtimerecorder.LISTEN_EVENT");
    }

    /**
     * Adopts the caller's list instance as is and sends no broadcast.
     */
    public void setRecordingEntries(@NotNull LinkedList<Entry> recordingEntries) {
        LinkedList<Entry> oldRecordingEntries = this.recordingEntries;
        this.recordingEntries = recordingEntries;

        PropertiesUpdater.updateRecordingEntries(timeRecorderActivity, recordingEntries);
        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);

        repaintRecordingLines();
        updateRecordingNotification();
    }

    /**
     * Removes every entry with the same project and task and inserts newEntry by the flag-1
     * ordering rule. The previous contents are copied only to serve as the old value. The lists
     * are compared with equals, so an update that leaves equal elements in the same order fires no
     * event.
     */
    public void updateRecordingEntry(Entry newEntry) {
        LinkedList<Entry> oldRecordingEntries = new LinkedList<Entry>(recordingEntries);
        for (Iterator<Entry> iterator = recordingEntries.iterator(); iterator.hasNext(); ) {
            Entry recordingEntry = iterator.next();
            if (recordingEntry.getProject().equals(newEntry.getProject())
                    && recordingEntry.getTask().equals(newEntry.getTask())) {
                iterator.remove();
            }
        }
        if (newEntry.getProject().isFlagSet(1)) {
            recordingEntries.add(newEntry);
        } else {
            recordingEntries.addFirst(newEntry);
        }
        PropertiesUpdater.updateRecordingEntries(timeRecorderActivity, recordingEntries);
        firePropertyChange("recordingEntries", oldRecordingEntries, recordingEntries);
        updateRecordingNotification();
    }

    /**
     * Does nothing if the entry is not recording. Otherwise it removes the entry from a copied
     * list, saves, fires, and broadcasts the stop. When storeInDatabase is set it splits the entry
     * at midnight if needed and stores entries longer than the minimum through a Worker.
     */
    public void stopRecording(Entry recordingEntryToStop, boolean storeInDatabase,
            boolean startEditing, boolean selectEntry) {
        if (recordingEntries.contains(recordingEntryToStop)) {
            LinkedList<Entry> currentRecordingEntries = recordingEntries;
            recordingEntries = new LinkedList<Entry>(currentRecordingEntries);

            recordingEntries.remove(recordingEntryToStop);

            PropertiesUpdater.updateRecordingEntries(timeRecorderActivity, recordingEntries);
            firePropertyChange("recordingEntries", currentRecordingEntries, recordingEntries);

            sendStopRecordingBroadcast(recordingEntryToStop.getProject(),
                    recordingEntryToStop.getTask(), recordingEntryToStop.getEntryStart(),
                    System.currentTimeMillis());

            boolean splitWasNecessary = false;

            if (storeInDatabase) {
                long endTime = System.currentTimeMillis();
                recordingEntryToStop.setEntryStartEnd(recordingEntryToStop.getEntryStart(), endTime);

                final ArrayList<Entry> entriesToProcess = new ArrayList<Entry>();

                // The split point is hour 24 of the start day, as returned by
                // DateUtil.getDateFast. For example, 22:00 to 01:30 becomes 22:00 to midnight and
                // 00:00 to 01:30, with the second part starting at hour 0 of the end day.
                long splitTime =
                        DateUtil.getDateFast(recordingEntryToStop.getEntryStart(), 24, 0, 0);
                if (recordingEntryToStop.getEntryStart() < splitTime) {
                    if (endTime > splitTime) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, "Splitting is necessary for entry " + recordingEntryToStop
                                    + " " + recordingEntryToStop.getEntryStart() + "-"
                                    + recordingEntryToStop.getEntryEnd() + "/1"
                                    + Thread.currentThread().getId());
                        }

                        // The clone becomes the first part, and the original object is reused as
                        // the second.
                        Entry firstPart = recordingEntryToStop.clone();
                        firstPart.setEntryStartEnd(recordingEntryToStop.getEntryStart(), splitTime);
                        entriesToProcess.add(firstPart);

                        recordingEntryToStop.setEntryStartEnd(
                                DateUtil.getDateFast(recordingEntryToStop.getEntryEnd(), 0, 0, 0),
                                recordingEntryToStop.getEntryEnd());
                        entriesToProcess.add(recordingEntryToStop);

                        splitWasNecessary = true;
                    } else {
                        entriesToProcess.add(recordingEntryToStop);
                    }
                } else {
                    entriesToProcess.add(recordingEntryToStop);
                }

                // Measured from the start of the first part, so a split recording is judged by its
                // total length; with the 60000 ms default, a 45 s recording is not stored.
                final long durationMillis = endTime - entriesToProcess.get(0).getEntryStart();
                if (durationMillis > minimumRecordingEntryToStoreMillis) {
                    // execute() creates each part through timeRecorderActivity.createEntry and
                    // notes whether it was really created. finish() first calls get(), adds each
                    // created part to its project's timeline and to the overall timeline, and
                    // wraps any Throwable it meets in a RuntimeException.
                    new Worker() {
                        // Index i matches entriesToProcess index i.
                        ArrayList<Boolean> reallyCreatedList = new ArrayList<Boolean>();

                        @Override
                        public Object execute() throws Throwable {
                            Entry entry;
                            boolean reallyCreated;
                            for (Object anEntriesToProcess : entriesToProcess) {
                                entry = (Entry) anEntriesToProcess;
                                reallyCreated = timeRecorderActivity.createEntry(entry);
                                reallyCreatedList.add(reallyCreated);
                            }

                            return null;
                        }

                        @Override
                        protected void finish() {
                            try {
                                get();

                                Entry entry;
                                boolean reallyCreated;
                                for (int i = 0, entriesToProcessSize = entriesToProcess.size();
                                        i < entriesToProcessSize; i++) {
                                    entry = entriesToProcess.get(i);
                                    reallyCreated = reallyCreatedList.get(i);

                                    if (reallyCreated) {
                                        for (int j = 0, timelinesSize = timelines.size();
                                                j < timelinesSize; j++) {
                                            EntryTimeline timeline = timelines.get(j);
                                            if (timeline.getProject().equals(entry.getProject())
                                                    || (timeline.getProject()
                                                    == DataMediator.INSTANCE.getOverallProject())) {
                                                timeline.addEntry(entry, true);
                                                timeline.setSelectedEntry(entry);
                                                if (selectEntry) {
                                                    timeRecorderActivity.getRecordLineGroup()
                                                            .getOverallRecordLine()
                                                            .setSelectedEntry(entry, true);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Opens the last part, which ends at the stop time; the counters
                                // are only raised when no editor is opened.
                                if (startEditing) {
                                    timeRecorderActivity.editEntry(
                                            entriesToProcess.get(entriesToProcess.size() - 1),
                                            false, false);
                                } else {
                                    timeRecorderActivity.incrementCreatedEntriesSinceLastRatingRequest();
                                    timeRecorderActivity.incrementCreatedEntriesSinceLastBackupTip();
                                }

                                Toast toast =
                                        Toast.makeText(timeRecorderActivity,
                                                R.string.entry_recorded,
                                                Toast.LENGTH_LONG);
                                toast.show();
                            } catch (Throwable e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }.start();
                } else {
                    // A recording that is too short is not stored; with startEditing it is still
                    // opened in the editor, otherwise a toast shows the minimum formatted by
                    // Duration.toString in place of {0}.
                    if (startEditing) {
                        timeRecorderActivity.editEntry(recordingEntryToStop, false, false);
                    } else {
                        String text = timeRecorderActivity.getResources().getString(
                                R.string.entry_not_recorded_too_short).replace("{0}",
                                String.valueOf(Duration.toString(
                                        (int) (minimumRecordingEntryToStoreMillis / 1000),
                                        true)));
                        Toast toast =
                                Toast.makeText(timeRecorderActivity,
                                        text,
                                        Toast.LENGTH_SHORT);
                        toast.show();

                    }
                }
            }

            // Runs whether or not anything was stored, so the notification always follows the
            // shortened list.
            updateRecordingNotification();

            // After a split the timer is replaced by a fresh one.
            if (splitWasNecessary) {
                restartTimer();
            }

            repaintRecordingLines();
        }
    }

    /**
     * Stops the current timer and starts a new one with the same 20 argument and the same update()
     * callback.
     */
    private void restartTimer() {
        // replace the running timer by a freshly started one
        timer.stop();

        timer = new Timer(timeRecorderActivity, 20,
                new ActionListener() {
                    public void actionPerformed() {
                        update();
                    }
                });

        timer.start();
    }

    /**
     * Requests a redraw of each timeline's record line.
     */
    private void repaintRecordingLines() {
        for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++) {
            timelines.get(i).getRecordLine().postInvalidate();
            timelines.get(i).getRecordLine().postInvalidate();
        }
    }

    /**
     * The old value is null, so PropertyChangeSupport always delivers the event.
     */
    public void notifyEntriesChanged() {
        propertyChangeSupport.firePropertyChange("entries", null, this);
    }

    /**
     * Also resets the idle count so the next tick lays out the timelines again.
     */
    public void notifyContentChanged() {
        equalTimeCounter = 0;
        propertyChangeSupport.firePropertyChange("content", null, this);
    }

    public void notifyTaskStateChanged() {
        propertyChangeSupport.firePropertyChange("taskState", null, this);
    }

    /**
     * PropertyChangeSupport drops the event when old and new values are non-null and equal.
     */
    public void firePropertyChange(@NotNull String propertyName, @Nullable Object oldValue,
            @Nullable Object newValue) {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Listeners are keyed by property name and only get events of that name.
     */
    public void addPropertyChangeListener(@NonNls @NotNull String propertyName,
            @NotNull PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(@NonNls @NotNull String propertyName,
            @NotNull PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    @Nullable
    public EntryTimeline getFocusedTimeline() {
        return focusedTimeline;
    }

    public void setFocusedTimeline(@Nullable EntryTimeline focusedTimeline) {
        this.focusedTimeline = focusedTimeline;
    }


    /**
     * Reads the preference on each call, defaulting to true. When enabled and something is
     * recording, it posts an ongoing, non-clearable notification with the first entry's project
     * and task, a plural text for more than one entry, and the first entry's start as its time;
     * otherwise it cancels the notification. Exceptions are logged and not passed on.
     */
    public void updateRecordingNotification() {
        try {
            Context context = timeRecorderActivity.getApplicationContext();

            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);

            boolean recordingNotifications =
                    sharedPreferences.getBoolean("recording_notifications",
                            true);

            if (!recordingEntries.isEmpty() && recordingNotifications) {
                Resources resources = timeRecorderActivity.getResources();
                String text =
                        resources.getString(
                                recordingEntries.size() > 1
                                        ? R.string.recording_notification_multiple_text
                                        : R.string.recording_notification_text
                        );

                text = text
                        .replace("{0}", recordingEntries.getFirst().getProject().getTitle())
                        .replace("{1}", recordingEntries.getFirst().getTask());

                NotificationManager mNotificationMgr =
                        (NotificationManager) context.getSystemService(
                                Context.NOTIFICATION_SERVICE);

                Notification notification =
                        new Notification(
                                R.drawable.recording_notification,
                                text,
                                (recordingEntries.getFirst().getEntryStart())
                        );

                CharSequence contentTitle = text;
                CharSequence contentText =
                        resources.getText(R.string.select_to_start_time_recorder);

                // A tap opens TimeRecorderActivity with the extra set; NEW_TASK and CLEAR_TOP
                // reuse an existing instance, and FLAG_CANCEL_CURRENT replaces any earlier pending
                // intent.
                Intent notificationIntent = new Intent(context, TimeRecorderActivity.class);
                notificationIntent.putExtra("recording_notifications", true);

                notificationIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent contentIntent =
                        PendingIntent.getActivity(context, 0, notificationIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

                notification.setLatestEventInfo(context, contentTitle, contentText,
                        contentIntent);

                notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

                mNotificationMgr.notify(
                        NOTIFICATION_ID,
                        notification);
            } else {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(
                                Context.NOTIFICATION_SERVICE);

                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.WARNING)) {
                LOG.log(Level.WARNING, "Failed to update the notification due to an internal error", e);
            }
        }
    }

    /**
     * Each key is checked on its own, so one call handles exactly the key that changed.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("recording_notifications".equals(key)) {
            updateRecordingNotification();
        }
        if ("duration_format".equals(key)) {
            // The duration text caches are cleared before the events fire, so redraws use the new
            // format.
            Summary.durationFormatCache.clear();
            for (EntryTimeline timeline : timelines) {
                timeline.clearCaches();
            }
            notifyEntriesChanged();
            notifyContentChanged();
        }
        if ("minimum_recording_entry_to_store_seconds".equals(key)) {
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);

            try {
                minimumRecordingEntryToStoreMillis =
                        Integer.parseInt(
                                preferences.getString(
                                        "minimum_recording_entry_to_store_seconds",
                                        "60")
                        ) * 1000;
            } catch (NumberFormatException e) {
                minimumRecordingEntryToStoreMillis = 60 * 1000L;
            }
        }
    }

    public long getMinimumRecordingEntryToStoreMillis() {
        return minimumRecordingEntryToStoreMillis;
    }

    /**
     * Marks the object disposed first, so a tick already queued returns at once. It then
     * unregisters from preferences, stops the timer, removes every listener that
     * getPropertyChangeListeners reports and drops the focus.
     */
    public void dispose() {
        disposed = true;

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

        timer.stop();

        for (PropertyChangeListener propertyChangeListener : propertyChangeSupport
                .getPropertyChangeListeners()) {
            propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
        }

        focusedTimeline = null;
    }

    /**
     * Looks up the timeline of DataMediator's overall project and passes the result through
     * Contract.asNotNull.
     */
    @NotNull
    public EntryTimeline getOverallTimeline() {
        return Contract
                .asNotNull(getTimeline(DataMediator.INSTANCE.getOverallProject()));
    }
}
