/*
 * Draws one project's time entries as a horizontally scrolling strip of day boxes and turns
 * touches on that strip into selection, navigation and commands. Entries are grouped into one
 * EntryContainer per day inside an EntryContainerList. addEntry, removeEntry and the task and
 * project bulk methods keep that list in step with the content provider rows. The touch listener
 * writes pressed flags, the drag offset and the selection, and onDraw reads them back. Every hit
 * rectangle is recomputed from the view size, so drawing and hit testing use the same geometry.
 * Scroll offset, focus and change notifications go through the EntryTimelineControl passed to the
 * constructor.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.AccessibleArrayList;
import ch.talnofen.pbtm.androidtimerecorder.util.CharArrayList;
import ch.talnofen.pbtm.androidtimerecorder.util.DateFormatCache;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom View whose rectangles all derive from getWidth and getHeight, so hit tests and layout
 * only give useful results once the view has been given a size.
 */
public class EntryTimeline extends View {

	private static final String TAG = "EntryTimeline";

	/**
	 * Corner radius fed to ScreenUtils.getScaledF in onDraw; entry boxes are also narrowed by
	 * twice the scaled radius plus 2 pixels so the day box outline stays visible beside them.
	 */
	public static final int RADIUS = 6;

	public static final int DAY_RADIUS = 30;

	public static final boolean SHOW_DEBUG_TIMELINE = false;

    private static final boolean SHOW_DEBUG_GRID = false;

	/**
	 * Entry shown in the description box. It is cleared when touch-down lands outside every
	 * button, when a drag strays more than 10 pixels, when a previous/next tap finds nothing, and
	 * when a NEW entry equal to it is removed.
	 */
	private Entry selectedEntry;

	/**
	 * Pressed flags for the eight touch targets: set on ACTION_DOWN, read by onDraw to choose the
	 * pressed fill paint, checked in ACTION_MOVE to block dragging, and all cleared together at
	 * the end of ACTION_UP.
	 */
	private boolean buttonRecordLineTopPressed;

	private boolean buttonRecordLineBottomPressed;

	private boolean buttonHistoryTopPressed;

	private boolean buttonHistoryBottomPressed;

	private boolean summaryPressed;

	private boolean dayInfoRectPressed;

	/**
	 * onDraw also uses this flag and nextEntryRectPressed as a long-press timer: once held for
	 * more than 1000 ms after downTime, a wide search runs and the flag is cleared so the search
	 * runs only once.
	 */
	private boolean previousEntryRectPressed;

	private boolean nextEntryRectPressed;

	/**
	 * Last x seen by the touch listener, stored as an int. Each ACTION_MOVE adds the difference to
	 * etc.offset, so the strip follows the finger pixel for pixel.
	 */
	private int dragX;

	/**
	 * Wall-clock time of the last ACTION_DOWN, compared with System.currentTimeMillis in onDraw to
	 * detect the 1000 ms long press.
	 */
	private long downTime;

	/**
	 * Touch-down position. Taps are recognised by staying within 10 pixels of it, and the
	 * previous/next tests on ACTION_UP use this point rather than the release point.
	 */
	private float downX;

	private float downY;

	/**
	 * Set once onDraw has acted on a long press. Later MOVE events are then ignored, and the UP
	 * event only resets this flag, so the long press does not also fire as a tap.
	 */
	private boolean afterLongClick;

	@NotNull
	private Project project;

	@NotNull
	private final DateFormat dayFormat;

	@NotNull
	private final DateFormat timeFormat;

	@NotNull
	private final DateFormat gridDayFormat;

	@NotNull
	private final DateFormat focusedDayFormat;

	/**
	 * Formatting caches wrap the DateFormat fields above; onDraw and drawGrid ask them for strings
	 * on every frame.
	 */
	private DurationFormatCache durationFormatCache;

	private DateFormatCache dayFormatCache;

	private DateFormatCache timeFormatCache;

	private DateFormatCache gridDayFormatCache;

	private DateFormatCache focusedDayFormatCache;

    /**
     * All loaded entries of this timeline, grouped by day. Lookups key it with
     * DateUtil.getDateFast(time, 0, 0, 0), while new containers are built from the same day with
     * the arguments 12, 0, 0.
     */
    @NotNull
    private EntryContainerList entryContainers;

	@NotNull
	private RecordLine recordLine;

	@NotNull
	private EntryTimelineControl etc;

	private Drawable editDrawable;

	private TimeRecorderActivity timeRecorderActivity;

	/**
	 * One reusable character buffer: each label is drawn by calling set and then drawing
	 * getBuffer() up to size().
	 */
	private CharArrayList texts;

	@Nullable @NonNls
	private String debugMessage1;

	@Nullable @NonNls
	private String debugMessage2;

	private int showDebugMessageCounter1;

	private int showDebugMessageCounter2;

	/**
	 * Cached summary. The entries listener nulls it so the next updateSummary rebuilds it, and
	 * onDraw draws it only while its time equals etc.getCurrentTime().
	 */
	@Nullable
	private Summary summary;

	/**
	 * Scratch rectangles shared by hit testing and drawing. Every getButton... and getSummaryRect
	 * call overwrites tempRectF, so a returned rectangle is valid only until the next such call.
	 */
	@NotNull
	private Rect tempRect = new Rect();

	@NotNull
	private RectF tempRectF = new RectF();

	/**
	 * The description box and the previous and next button rectangles are refilled from the view
	 * size before each hit test and each frame.
	 */
	@NotNull
	private RectF selectedEntryDescriptionRect = new RectF();

	@NotNull
	private RectF previousEntryRect = new RectF();

	@NotNull
	private RectF nextEntryRect = new RectF();

	/**
	 * Read once from ScreenUtils.getSf() at construction and multiplied into the pixel sizes of
	 * boxes, buttons and label offsets.
	 */
	private float sf = ScreenUtils.getSf();

	private PropertyChangeListener entriesPropertyChangeListener;

	@NotNull
	private EntryContainerComparator entryContainerComparator = new EntryContainerComparator();

    /**
     * Per-frame buffer of containers to draw. onDraw fills it, sorts it and clears it, so it must
     * be empty when onDraw starts.
     */
    @NotNull
    private AccessibleArrayList<EntryContainer> relevantEntryContainers = new AccessibleArrayList<EntryContainer>();

    // Konstruktoren =============================================================================

    public EntryTimeline(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull Project project, @NotNull EntryTimelineControl etc) {
		// The activity is also the View context. The formats come from string resources, except
		// the time format, which follows the device's 12/24-hour setting through
		// android.text.format.DateFormat.getTimeFormat.
		super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;
		this.project = project;
		this.etc = etc;

		dayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.dayFormat));
		timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);

		gridDayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.gridDayFormat));
		focusedDayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.focusedDayFormat));

		durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
		dayFormatCache = new DateFormatCache(10, dayFormat);
		timeFormatCache = new DateFormatCache(10, timeFormat);
		gridDayFormatCache = new DateFormatCache(60, gridDayFormat);
		focusedDayFormatCache = new DateFormatCache(60, focusedDayFormat);

		entryContainers = new EntryContainerList();
		editDrawable = timeRecorderActivity.getApplicationContext().getResources().getDrawable(R.drawable.edit);
		texts = new CharArrayList();

		// A small state machine. DOWN tests targets in a fixed priority: description box (only
		// with a selection), previous, next, both record line buttons, both history buttons, the
		// summary, and otherwise starts a drag. Record line, history and summary commands fire
		// immediately on DOWN; previous/next act on UP for a short tap, or in onDraw for a long
		// press.
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, @NotNull MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					afterLongClick = false;

					float newDragX = event.getX();
					dragX = (int) newDragX;
					// Any touch makes this the focused timeline before the hit tests run.
					etc.setFocusedTimeline(EntryTimeline.this);

					downX = event.getX();
					downY = event.getY();
					downTime = System.currentTimeMillis();

					if (isEdit(event)) {
						dayInfoRectPressed = true;
						invalidate();
						etc.notifyContentChanged();
					} else if (isPreviousEntry(downX, downY)) {
						previousEntryRectPressed = true;
						invalidate();
						etc.notifyContentChanged();
					} else if (isNextEntry(downX, downY)) {
						nextEntryRectPressed = true;
						invalidate();
						etc.notifyContentChanged();
					} else if (getButtonRecordLineTop(tempRectF, true).contains(event.getX(), event.getY())) {
						buttonRecordLineTopPressed = true;
						invalidate();
						timeRecorderActivity.showRecordLine(project);
					} else if (getButtonRecordLineBottom(tempRectF, true).contains(event.getX(), event.getY())) {
						buttonRecordLineBottomPressed = true;
						invalidate();
						timeRecorderActivity.showRecordLine(project);
					} else if (hasButtonHistoryTop() && getButtonHistoryTop(tempRectF, true).contains(event.getX(), event.getY())) {
						buttonHistoryTopPressed = true;
						invalidate();
						timeRecorderActivity.showPreviousTimeline();
					} else if (hasButtonHistoryBottom() && getButtonHistoryBottom(tempRectF, true).contains(event.getX(), event.getY())) {
						buttonHistoryBottomPressed = true;
						invalidate();
						timeRecorderActivity.showNextTimeline();
					} else if (summary != null && getSummaryRect(tempRectF).contains(event.getX(), event.getY())) {
						summaryPressed = true;
						invalidate();
						timeRecorderActivity.showSummaryReportDialog(project);
					} else {
						// Empty space: a drag begins and the selection is dropped;
						// etc.mouseIsPressed stays true until UP.
						etc.mouseIsPressed = true;
						setSelectedEntry(null);

						invalidate();
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// After a long press has fired, further moves must not scroll the strip.
					if (afterLongClick) {
						return false;
					}
					// A gesture that began on a button never drags, even if the finger slides off
					// the button.
					if (dayInfoRectPressed || previousEntryRectPressed || nextEntryRectPressed
					    || buttonHistoryTopPressed || buttonHistoryBottomPressed
					    || buttonRecordLineTopPressed || buttonRecordLineBottomPressed || summaryPressed) {
						return false;
					}
					float newDragX = event.getX();
					// Example: dragX 200 and a new x of 185 give etc.offset -= 15; dragX then
					// becomes 185, so the next move adds only its own delta.
					etc.offset += ((int) newDragX) - (dragX);
					dragX = (int) newDragX;

					// The selection survives small jitter, but is dropped once the finger moves
					// more than 10 pixels in x or y from the down point.
					if (getSelectedEntry() != null && (Math.abs(event.getX() - downX) > 10 || Math.abs(event.getY() - downY) > 10)) {
						setSelectedEntry(null);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (afterLongClick) {
						afterLongClick = false;
						return false;
					}
					etc.mouseIsPressed = false;

					// The editor opens when the finger is released on the description box while an
					// entry is selected. Previous/next instead test the down point and also
					// require their pressed flag.
					if (isEdit(event)) {
						Entry selectedEntry = getSelectedEntry();
						if (selectedEntry != null) {
							timeRecorderActivity.editEntry(selectedEntry, false, false);
						}
					} else if (isPreviousEntry(downX, downY)) {
						if (previousEntryRectPressed) {
							// Reference time for the search: the selected entry's start, else the
							// pending etc.getScrollToTime() when it is non-zero, else
							// etc.getCurrentTime().
							long ref;
							Entry selectedEntry = EntryTimeline.this.selectedEntry;
							if (selectedEntry != null) {
								ref = selectedEntry.getEntryStart();
							} else {
								if (etc.getScrollToTime() != 0) {
									ref = etc.getScrollToTime();
								} else {
									ref = etc.getCurrentTime();
								}
							}
							// daysToSearch 1 makes getEntryBefore visit the reference day and the
							// day before it.
							Entry entry = getEntryBefore(selectedEntry, ref, 1);
							if (entry != null) {
								setSelectedEntry(entry);
							} else {
								setSelectedEntry(null);

								// scroll to previous day

								ref -= 24 * 60 * 60 * 1000;
								// Example: a ref on day D at 09:30 becomes D-1 at 09:30 and is
								// then normalised with the arguments 12, 0, 0, the same ones
								// addEntry uses for container times.
								ref = DateUtil.getDateFast(ref, 12, 0, 0);

								etc.setScrollToTime(ref);
							}
						}
					} else if (isNextEntry(downX, downY)) {
						if (nextEntryRectPressed) {
							long ref;
							Entry selectedEntry = EntryTimeline.this.selectedEntry;
							if (selectedEntry != null) {
								ref = selectedEntry.getEntryStart();
							} else {
								if (etc.getScrollToTime() != 0) {
									ref = etc.getScrollToTime();
								} else {
									ref = etc.getCurrentTime();
								}
							}
							// Mirrors the previous branch: searches the reference day and the next
							// day for a later entry.
							Entry entry = getEntryAfter(selectedEntry, ref, 1);
							if (entry != null) {
								setSelectedEntry(entry);
							} else {
								setSelectedEntry(null);

								// no following entry, scroll to next day

								ref += 24 * 60 * 60 * 1000;
								ref = DateUtil.getDateFast(ref, 12, 0, 0);

								etc.setScrollToTime(ref);
							}
						}
					} else if (getButtonRecordLineTop(tempRectF, true).contains(event.getX(), event.getY())) {
						// handled on touch down
					} else if (getButtonRecordLineBottom(tempRectF, true).contains(event.getX(), event.getY())) {
						// handled on touch down
					} else if (hasButtonHistoryTop() && getButtonHistoryTop(tempRectF, true).contains(event.getX(), event.getY())) {
						// handled on touch down
					} else if (hasButtonHistoryBottom() && getButtonHistoryBottom(tempRectF, true).contains(event.getX(), event.getY())) {
						// handled on touch down
					} else if (summary != null && getSummaryRect(tempRectF).contains(event.getX(), event.getY())) {
						summaryPressed = true;
						invalidate();
					} else {
						// A plain tap selects the entry under the finger, or with spongy matching
						// the nearest edge within 3 pixels horizontally, but only if the finger
						// moved less than 10 pixels.
						Entry e = getEntryForLocation(event.getX(), event.getY(), true);
						if (e != null) {
							if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
								setSelectedEntry(e);
							}
						}
					}
					// Every pressed flag is reset whichever branch ran, so no button stays
					// highlighted.
					dayInfoRectPressed = false;
					previousEntryRectPressed = false;
					nextEntryRectPressed = false;
					buttonHistoryTopPressed = false;
					buttonHistoryBottomPressed = false;
					buttonRecordLineTopPressed = false;
					buttonRecordLineBottomPressed = false;
					summaryPressed = false;

					invalidate();
				}
				return true;
			}
		});

		// Focus gained by keyboard or trackball also makes this the focused timeline; both gaining
		// and losing focus call etc.notifyContentChanged.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					etc.setFocusedTimeline(EntryTimeline.this);
				}
				etc.notifyContentChanged();
			}
		});

		setFocusable(true);

		// Any "entries" change drops the cached summary; dispose removes this listener again.
		entriesPropertyChangeListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				summary = null;
			}
		};
		etc.addPropertyChangeListener("entries", entriesPropertyChangeListener);
    }

    // Event Handling ============================================================================

	private boolean isEdit(@NotNull MotionEvent event) {
		// The description box counts as a target only while an entry is selected; refreshing the
		// rectangle field is a side effect of the test.
		if (selectedEntry != null) {
			selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(selectedEntryDescriptionRect, sf);
			RectF editRect = selectedEntryDescriptionRect;
			if (editRect.contains(event.getX(), event.getY())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputes the description box first because the previous button's position is derived from
	 * it. This target is active with or without a selection.
	 */
	private boolean isPreviousEntry(float x, float y) {
		selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(selectedEntryDescriptionRect, sf);
		previousEntryRect = getPreviousEntryRect(previousEntryRect, selectedEntryDescriptionRect);
		// A negative inset widens the touch area by 10 pixels on each side horizontally, leaving
		// the height unchanged.
		previousEntryRect.inset(-10, 0);
		return previousEntryRect.contains(x, y);
	}

	/**
	 * Same approach for the next button: derived from the description box and widened by 10 pixels
	 * on each side.
	 */
	private boolean isNextEntry(float x, float y) {
		selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(selectedEntryDescriptionRect, sf);
		nextEntryRect = getNextEntryRect(nextEntryRect, selectedEntryDescriptionRect);
		nextEntryRect.inset(-10, 0);
		return nextEntryRect.contains(x, y);
	}

	// Getter & Setter ===========================================================================

	public void setDebugMessage1(@Nullable @NonNls String debugMessage1) {
		this.debugMessage1 = debugMessage1;
		showDebugMessageCounter1 = 10;
	}

	public void setDebugMessage2(@Nullable @NonNls String debugMessage2) {
		this.debugMessage2 = debugMessage2;
		showDebugMessageCounter2 = 10;
    }

    @NotNull
    public Project getProject() {
        return project;
	}

	/**
	 * Counts every entry in every day container, including entries only marked DELETED, since
	 * removeEntry leaves those in place.
	 */
	public int getEntriesCount() {
		int result = 0;

		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();
			result += entries.size();
		}

		return result;
	}

	/**
	 * Counts entries matching the task by both text and ID, so an entry whose task text is out of
	 * date is not counted.
	 */
	public int getEntriesOfTaskCount(@NotNull Task task) {
		int result = 0;

		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entry.getTask().equals(task.getTask()) && (entry.getTaskID() == task.getTaskID())) {
					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Collects first and removes afterwards because removeEntry can take entries and whole
	 * containers out of the lists being iterated. Matching uses Project.equals. Listeners are
	 * notified once at the end instead of once per entry.
	 */
	public void removeEntriesOfProject(Project project) {
		ArrayList<Entry> entriesToRemove = new ArrayList<Entry>();

		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entry.getProject().equals(project)) {
					entriesToRemove.add(entry);
				}
			}
		}

		for (int i = 0, entriesToRemoveSize = entriesToRemove.size(); i < entriesToRemoveSize; i++) {
			Entry entry = entriesToRemove.get(i);
			removeEntry(entry, false);
		}

		etc.notifyEntriesChanged();
		etc.notifyContentChanged();
	}

	/**
	 * Updates the provider first. Rows already IMPORT or RECORDED keep existing with task_id -1
	 * and synchronize_action DELETED, while rows still NEW are deleted outright.
	 */
	public void removeEntriesOfTask(@NotNull Task task) {
		ContentValues values = new ContentValues();
		values.put("task_id", -1L);
		values.put("synchronize_action", SynchronizeAction.DELETED.name());
		timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI,
		                                                 values,
		                                                 "task_id=? AND synchronize_state=?",
		                                                 new String[]{String.valueOf(task.getTaskID()), SynchronizeState.IMPORT.name()});
		timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI,
		                                                 values,
		                                                 "task_id=? AND synchronize_state=?",
		                                                 new String[]{String.valueOf(task.getTaskID()), SynchronizeState.RECORDED.name()});
		timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI,
		                                                 "task_id=? AND synchronize_state=?",
		                                                 new String[]{String.valueOf(task.getTaskID()), SynchronizeState.NEW.name()});


		// In memory, removeEntry applies the same split by synchronize state; here it notifies
		// listeners for every entry, unlike removeEntriesOfProject.
		ArrayList<Entry> entriesToRemove = new ArrayList<Entry>();

		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entry.getTask().equals(task.getTask()) && (entry.getTaskID() == task.getTaskID())) {
					entriesToRemove.add(entry);
				}
			}
		}

		for (int i = 0, entriesToRemoveSize = entriesToRemove.size(); i < entriesToRemoveSize; i++) {
			Entry entry = entriesToRemove.get(i);
			removeEntry(entry, true);
		}
	}

	/**
	 * Changes only the in-memory task text of entries with the task's ID; no provider row is
	 * written.
	 */
	public void updateEntriesTaskText(@NotNull Task newTask) {
		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entry.getTaskID() == newTask.getTaskID()) {
					entry.setTask(newTask.getTask());
				}
			}
		}
	}

	/**
	 * Moves every provider row from the old task ID to the new one and logs the row count. It then
	 * updates the ID and text of in-memory entries, matching by ID alone.
	 */
	public void updateEntriesTask(@NotNull Task oldTask, @NotNull Task newTask) {
		ContentValues values = new ContentValues();
		values.put("task_id", newTask.getTaskID());

		int updated = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI,
		                                                               values,
		                                                               "task_id=?",
		                                                               new String[]{String.valueOf(oldTask.getTaskID())});

		Logger.info(TAG, "updateEntriesTask updated = " + updated);

		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entry.getTaskID() == oldTask.getTaskID()) {
					entry.setTaskID(newTask.getTaskID());
					entry.setTask(newTask.getTask());
				}
			}
		}
	}

	@Nullable
	private Entry getEntryBefore(@Nullable Entry entry, long time, int daysToSearch) {
		long day = DateUtil.getDateFast(time, 0, 0, 0);
		EntryContainer entryContainer = entryContainers.getAtMillis(day, true);
		while (daysToSearch >= 0) {
			if (entryContainer != null) {
				ArrayList<Entry> entries = entryContainer.getEntries();

				if (entry != null) {
					for (int i = 1; i < entries.size(); i++) {
						Entry e2 = entries.get(i);
						if (e2.equals(entry)) {
							return entries.get(i - 1);
						}
					}
					entry = null;
				} else {
					for (int i = entries.size() - 1; i >= 0; i--) {
						Entry e2 = entries.get(i);
						if (e2.getEntryStart() < time) {
							if (e2.getSynchronizeAction() != SynchronizeAction.DELETED) {
								return e2;
							}
						}
					}
				}
			}

			// step back from the day start into the previous day
			day -= 12 * 60 * 60 * 1000;
			// Half a day back from the day start lands in the middle of the preceding day, so
			// normalising to 0, 0, 0 still gives that day even when it has 23 or 25 hours.
			day = DateUtil.getDateFast(day, 0, 0, 0);

			entryContainer = entryContainers.getAtMillis(day, true);
			daysToSearch--;
		}
		return null;
	}

	@Nullable
	private Entry getEntryAfter(@Nullable Entry entry, long time, int daysToSearch) {
		long day = DateUtil.getDateFast(entry != null ? entry.getEntryStart() : time, 0, 0, 0);
		EntryContainer entryContainer = entryContainers.getAtMillis(day, true);
		while (daysToSearch >= 0) {
			if (entryContainer != null) {
				ArrayList<Entry> entries = entryContainer.getEntries();

				if (entry != null) {
					for (int i = entries.size() - 2; i >= 0; i--) {
						Entry e2 = entries.get(i);
						if (e2.equals(entry)) {
							return entries.get(i + 1);
						}
					}
					entry = null;
				} else {
					for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
						Entry e2 = entries.get(i);
						if (e2.getEntryStart() > time) {
							if (e2.getSynchronizeAction() != SynchronizeAction.DELETED) {
								return e2;
							}
						}
					}
				}
			}

			// step forward from the day start into the next day
			day += 12 * 60 * 60 * 1000 + 24 * 60 * 60 * 1000;
			// From the day start, 12 plus 24 hours lands in the middle of the next day, so
			// normalising gives that day's start even across a 23- or 25-hour day.
			day = DateUtil.getDateFast(day, 0, 0, 0);

			entryContainer = entryContainers.getAtMillis(day, true);
			daysToSearch--;
		}
		return null;
	}

	@Nullable
	private Entry getEntryForLocation(float x, float y, boolean spongy) {
		int w2 = getWidth() / 2;
		long minMillis = etc.getMillis(-w2);
		long maxMillis = etc.getMillis(w2);

		int minIndex = entryContainers.getIndex(minMillis, -2, false);
		int maxIndex = entryContainers.getIndex(maxMillis, +2, false);

		for (int n = minIndex; n <= maxIndex; n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			if (entryContainer.scale1 * entryContainer.scale2 > 0) {
				ArrayList<Entry> entries = entryContainer.getEntries();

				for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
					Entry e = entries.get(i);
					if (!e.shape.isEmpty()) {
						if (e.shape.contains(x, y)) {
							return e;
						}
					}
				}
			}
		}

		if (spongy) {
			Entry resultEntry = null;
			double resultDistance = Double.MAX_VALUE;
			for (int n = minIndex; n <= maxIndex; n++) {
				EntryContainer entryContainer = entryContainers.get(n);
				if (entryContainer.scale1 * entryContainer.scale2 > 0) {
					ArrayList<Entry> entries = entryContainer.getEntries();

					for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
						Entry e = entries.get(i);
						RectF s = e.shape;
						if (!s.isEmpty()) {
							if (s.left - 3 <= x && s.right + 3 >= x) {
								double distance;
								distance = Math.abs(s.top - y);
								if (distance < resultDistance) {
									resultDistance = distance;
									resultEntry = e;
								}
								distance = Math.abs(s.bottom - y);
								if (distance < resultDistance) {
									resultDistance = distance;
									resultEntry = e;
								}
							}
						}
					}
				}

				if (resultEntry != null) {
					return resultEntry;
				}
			}
		}
		return null;
	}

	@Nullable
	public Entry getSelectedEntry() {
		return selectedEntry;
	}

	public void setSelectedEntry(@Nullable Entry selectedEntry) {
		this.selectedEntry = selectedEntry;
		etc.notifyContentChanged();
	}

	/**
	 * Looks only in the container of the entry's start day. Entries count as equal when task text,
	 * task detail, start and end all match; project and ID are not compared.
	 */
	public boolean containsEqualEntry(Entry entry) {
		boolean result = false;
        long day = DateUtil.getDateFast(entry.getEntryStart(), 0, 0, 0);
		EntryContainer entryContainer = entryContainers.getAtMillis(day, true);
		if (entryContainer != null) {
			for (Entry testEntry : entryContainer.getEntries()) {
				if (testEntry.getTask().equals(entry.getTask())) {
					if (testEntry.getTaskdetail().equals(entry.getTaskdetail())) {
						if (testEntry.getEntryStart() == entry.getEntryStart()) {
							if (testEntry.getEntryEnd() == entry.getEntryEnd()) {
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Creates the day container on first use. Passing notifyListeners false lets a caller add many
	 * entries and notify once afterwards.
	 */
	public void addEntry(@NotNull Entry entry, boolean notifyListeners) {
		long day = DateUtil.getDateFast(entry.getEntryStart(), 0, 0, 0);
		EntryContainer entryContainer = entryContainers.getAtMillis(day, true);

		if (entryContainer == null) {
			entryContainer = new EntryContainer(DateUtil.getDateFast(day, 12, 0, 0));
			entryContainers.put(entryContainer);
		}
		entryContainer.add(entry);

		if (notifyListeners) {
			etc.notifyEntriesChanged();
			etc.notifyContentChanged();
		}
	}

	/**
	 * Listeners are notified even when the entry was not found in any container.
	 */
	public void removeEntry(@NotNull Entry entry, boolean notifyListeners) {
		// nur wenn der Eintrag als neuer Eintrag noch nicht geschrieben wurde, löschen
		if (entry.getSynchronizeState() == SynchronizeState.NEW) {
			long day = DateUtil.getDateFast(entry.getEntryStart(), 0, 0, 0);
			EntryContainer entryContainer = entryContainers.getAtMillis(day, true);

			if (entryContainer != null) {
				entryContainer.remove(entry);

				// An emptied container is removed, so getAtMillis returns null for that day and
				// addEntry will create a fresh container.
				if (entryContainer.getEntries().isEmpty()) {
					entryContainers.removeAtMillis(day);
				}

				if (entry.equals(selectedEntry)) {
					setSelectedEntry(null);
				}
			}
		} else {
			// The entry stays in its container with the DELETED action; the time-based
			// previous/next searches skip it.
			entry.setSynchronizeAction(SynchronizeAction.DELETED);
		}

		if (notifyListeners) {
			etc.notifyEntriesChanged();
			etc.notifyContentChanged();
		}
	}

    @NotNull
    public EntryContainerList getEntryContainers() {
        return entryContainers;
    }

    // Drawing ===================================================================================

	@Override
	protected void onDraw(@NotNull Canvas canvas) {
		// Long-press handling runs inside onDraw. While a previous/next button is held, each frame
		// calls etc.notifyContentChanged. After 1000 ms the search runs once over up to 201 days
		// (daysToSearch 200).
		if (previousEntryRectPressed) {
			if (downTime + 1000 < System.currentTimeMillis()) {
				// Long click -> previous Entry
				afterLongClick = true;

				long ref;
				Entry selectedEntry = this.selectedEntry;
				if (selectedEntry != null) {
					ref = selectedEntry.getEntryStart();
				} else {
					if (etc.getScrollToTime() != 0) {
						ref = etc.getScrollToTime();
					} else {
						ref = etc.getCurrentTime();
					}
				}
				previousEntryRectPressed = false;
				// Unlike a tap, a long press that finds nothing keeps the current selection and
				// does not scroll.
				Entry entry = getEntryBefore(selectedEntry, ref, 200);
				if (entry != null) {
					setSelectedEntry(entry);
				}
			}
			etc.notifyContentChanged();
		} else if (nextEntryRectPressed) {
			if (downTime + 1000 < System.currentTimeMillis()) {
				// Long click -> next Entry
				afterLongClick = true;

				long ref;
				Entry selectedEntry = this.selectedEntry;
				if (selectedEntry != null) {
					ref = selectedEntry.getEntryStart();
				} else {
					if (etc.getScrollToTime() != 0) {
						ref = etc.getScrollToTime();
					} else {
						ref = etc.getCurrentTime();
					}
				}
				nextEntryRectPressed = false;
				Entry entry = getEntryAfter(selectedEntry, ref, 200);
				if (entry != null) {
					setSelectedEntry(entry);
				}
			}

			etc.notifyContentChanged();
		}

		// Scaled corner radius shared by every rounded rectangle in this frame.
		float r = ScreenUtils.getScaledF(RADIUS);

		// The grid goes first so that boxes and labels paint over it.
		drawGrid(canvas);

		if (project.isSummaryProject()) {
			texts.set(getResources().getString(R.string.overallProjectTitle));
		} else {
			texts.set(project.getTitle());
		}
        // The project title is drawn at x 10, with its baseline 10 pixels above the drawn bottom
        // record line button.
        canvas.drawText(texts.getBuffer(),
                        0, texts.size(),
                        10,
                        getButtonRecordLineBottom(tempRectF, false).top - 10,
                        TimeRecorderColors.projectTextPaint);

		System.nanoTime();
		int w2 = getWidth() / 2;
		long minMillis = etc.getMillis(-w2);
		long maxMillis = etc.getMillis(w2);

		int minIndex = entryContainers.getIndex(minMillis, -2, false);
		int maxIndex = entryContainers.getIndex(maxMillis, +2, false);

		// Only containers with positive scale1 * scale2 that report visible entries are collected
		// for this frame.
		for (int n = minIndex; n <= maxIndex; n++) {
			EntryContainer ec = entryContainers.get(n);
			if (ec.scale1 * ec.scale2 > 0) {
				if (ec.hasVisibleEntries()) {
					relevantEntryContainers.add(ec);
				}
			}
		}

		if (!relevantEntryContainers.isEmpty()) {
			// Sorts the backing array in place, farthest from the centre first, so the box nearest
			// the centre is drawn last and ends up on top. Example: with the centre at 240, boxes
			// at translateX 100 and 300 (distances 140 and 60) sort as 100, then 300.
			Arrays.sort(relevantEntryContainers.getElementData(), 0, relevantEntryContainers.size(), entryContainerComparator);
		}

		System.nanoTime();

		// The description box is computed before the day boxes because their band runs from 20
		// pixels below it to 20 pixels above the bottom record line button.
		selectedEntryDescriptionRect = getSelectedEntryDescriptionRect(selectedEntryDescriptionRect, sf);
		previousEntryRect = getPreviousEntryRect(previousEntryRect, selectedEntryDescriptionRect);
		nextEntryRect = getNextEntryRect(nextEntryRect, selectedEntryDescriptionRect);

		float top = selectedEntryDescriptionRect.bottom + 20;
		float bottom = getButtonRecordLineBottom(tempRectF, false).top - 20;

		for (int i =0, relevantEntryContainersSize = relevantEntryContainers.size(); i < relevantEntryContainersSize; i++) {
			EntryContainer entryContainer = relevantEntryContainers.get(i);

			// s1 is the container's combined scale and s2 half the box width, 30 * s1 * sf; a
			// non-positive s2 skips the container.
			float s1 = (float) (entryContainer.scale1 * entryContainer.scale2);
			float s2 = 30 * s1 * sf;

			if (s2 > 0) {
				float w = 2 * s2;
				// Height grows with the square of s1: h = (bottom - top) * s1 * s1 / 4, never less
				// than w. With s1 = 2 a box fills the whole band; with s1 = 1 it fills a quarter
				// of it.
				float h = (bottom - top) / 2 * (s1 / 2 * (s1 / 2)) * 2;
				h = Math.max(w, h);
				entryContainer.shape.set(0, 0, w, h);
				// Centred horizontally on translateX and vertically in the band.
				entryContainer.shape.offsetTo((float) entryContainer.translateX - s2, (top + bottom) / 2 - h / 2);

				canvas.drawRoundRect(entryContainer.shape, r, r, TimeRecorderColors.dayRectFillPaint);
				canvas.drawRoundRect(entryContainer.shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

				long dayStart = entryContainer.getDayStart();
				long dayEnd = entryContainer.getDayEnd();

				double diff = ((double) (dayEnd - dayStart));

				ArrayList<Entry> entries = entryContainer.getEntries();
				for (int j = 0, entriesSize = entries.size(); j < entriesSize; j++) {
					Entry entry = entries.get(j);
					// Entries are placed by their fraction of the dayStart..dayEnd span. Example:
					// a 24 h span with h = 480 puts an entry from 6 h to 9 h after dayStart at
					// off1 120 with height 60. Very short entries still get 2 pixels.
					double off1 = ((double) (entry.getEntryStart() - dayStart)) / diff * h;
					double off2 = ((double) (entry.getEntryEnd() - dayStart)) / diff * h;

					float diff1 = 2 * r + 2;
					entry.shape.set(0, 0, w - diff1, (float) Math.max(2, off2 - off1));
					entry.shape.offsetTo((float) (entryContainer.translateX - s2 + diff1 / 2), (float) ((top + bottom) / 2 - h / 2 + off1));

					// Imported and recorded entries use fixed colours; every other state, NEW
					// included, uses the project's own paints.
					if (entry.getSynchronizeState() == SynchronizeState.IMPORT) {
						canvas.drawRoundRect(entry.shape, r, r, TimeRecorderColors.entryFillImportedPaint);
						canvas.drawRoundRect(entry.shape, r, r, TimeRecorderColors.entryOutlineImportedPaint);
					} else if (entry.getSynchronizeState() == SynchronizeState.RECORDED) {
						canvas.drawRoundRect(entry.shape, r, r, TimeRecorderColors.entryFillRecordedPaint);
						canvas.drawRoundRect(entry.shape, r, r, TimeRecorderColors.entryOutlineRecordedPaint);
					} else {
						canvas.drawRoundRect(entry.shape, r, r, entry.getProject().getEntryFillNewPaint());
						canvas.drawRoundRect(entry.shape, r, r, entry.getProject().getEntryOutlineNewPaint());
					}
				}

				// The date label is drawn only on boxes scaled beyond 1.5.
				if (s1 > 1.5) {
					String s = focusedDayFormatCache.getFormattedDate(entryContainer.getDayStart());
					TimeRecorderColors.dayInfoTextPaint.getTextBounds(s, 0, s.length(), tempRect);
					canvas.drawText(s, (float) (entryContainer.translateX - (tempRect.width() / 2.0)), entryContainer.shape.top + TimeRecorderColors.dayInfoTextPaint.getTextSize(), TimeRecorderColors.dayInfoTextPaint);
				}
			}
		}
		// Must be cleared here; otherwise the next frame would add the same containers again.
		relevantEntryContainers.clear();

		// entryTextSelectedPaint is a shared static paint whose alignment is set to CENTER here
		// and to LEFT and RIGHT further down, so every use sets it first.
		TimeRecorderColors.entryTextSelectedPaint.setTextAlign(Paint.Align.CENTER);

		canvas.drawRoundRect(previousEntryRect, r, r, previousEntryRectPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
		canvas.drawRoundRect(previousEntryRect, r, r, TimeRecorderColors.selectedEntryOutlinePaint);
		// The height of "<" is measured once and reused to centre ">" vertically.
		TimeRecorderColors.entryTextSelectedPaint.getTextBounds("<", 0, 1, tempRect);
		canvas.drawText("<", previousEntryRect.centerX(), previousEntryRect.centerY() + tempRect.height() / 2, TimeRecorderColors.entryTextSelectedPaint);

		canvas.drawRoundRect(nextEntryRect, r, r, nextEntryRectPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
		canvas.drawRoundRect(nextEntryRect, r, r, TimeRecorderColors.selectedEntryOutlinePaint);
		canvas.drawText(">", nextEntryRect.centerX(), nextEntryRect.centerY() + tempRect.height() / 2, TimeRecorderColors.entryTextSelectedPaint);

		Entry selectedEntry = this.selectedEntry;
		// Selection marker: short horizontal ticks at the four corners of a frame 3 pixels wider
		// on each side and 1 pixel taller than the entry, joined by full-height vertical lines.
		if (selectedEntry != null) {
			float lineSize = 4;

			float left = selectedEntry.shape.left - 3;
			float right = selectedEntry.shape.right + 3;
			top = selectedEntry.shape.top - 1;
			bottom = selectedEntry.shape.bottom + 1;
			canvas.drawLine(left, top, left + lineSize, top, TimeRecorderColors.entryOutlineSelectedPaint);
			canvas.drawLine(right - lineSize, top, right, top, TimeRecorderColors.entryOutlineSelectedPaint);
			canvas.drawLine(left, top, left, bottom, TimeRecorderColors.entryOutlineSelectedPaint);
			canvas.drawLine(right, top, right, bottom, TimeRecorderColors.entryOutlineSelectedPaint);
			canvas.drawLine(left, bottom, left + lineSize, bottom, TimeRecorderColors.entryOutlineSelectedPaint);
			canvas.drawLine(right - lineSize, bottom, right, bottom, TimeRecorderColors.entryOutlineSelectedPaint);

			canvas.drawRoundRect(selectedEntryDescriptionRect, r, r, dayInfoRectPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
			canvas.drawRoundRect(selectedEntryDescriptionRect, r, r, TimeRecorderColors.selectedEntryOutlinePaint);

			// Text is clipped to the description box; restore removes the clip before the buttons
			// below are drawn.
			canvas.save();
			canvas.clipRect(selectedEntryDescriptionRect);

			float textHeightOffset = 5;
			TextPaint taskPaint = TimeRecorderColors.entryTextSelectedPaint;
            TimeRecorderColors.entryTextSelectedPaint.setTextAlign(Paint.Align.LEFT);

            // The left column holds the project title, ellipsized to two thirds of the box width,
            // then the task one row lower, with the task detail at the bottom edge. The right
            // column holds day, from - to and duration.
            CharSequence projectText = TextUtils.ellipsize(selectedEntry.getProject().getTitle(), taskPaint, selectedEntryDescriptionRect.width() / 3 * 2, TextUtils.TruncateAt.END);
            texts.set(TextUtils.ellipsize(projectText, taskPaint, selectedEntryDescriptionRect.width() / 3 * 2, TextUtils.TruncateAt.END));
            canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - taskPaint.ascent(), taskPaint);



			// The edit icon is a d-pixel square (16 scaled) placed 10 pixels right of the measured
			// project title, with its bottom on the title's text-size line.
			taskPaint.getTextBounds(projectText.toString(), 0, projectText.length(), tempRect);
			int d = ScreenUtils.getScaled(16);
			int taskWidth = tempRect.width();

			int editLeft = (int) selectedEntryDescriptionRect.left + 5 + taskWidth + 10;
			int editTop = (int) selectedEntryDescriptionRect.top + 5 + (int) taskPaint.getTextSize() - d;
			editDrawable.setBounds(editLeft, editTop, editLeft + d, editTop + d);
			editDrawable.draw(canvas);

			texts.set(TextUtils.ellipsize(selectedEntry.getTask(), taskPaint, selectedEntryDescriptionRect.width() / 3 * 2, TextUtils.TruncateAt.END));
			canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - taskPaint.ascent() + (1 * (taskPaint.getTextSize() + textHeightOffset)), taskPaint);
			// Imported or recorded entries get a status label in the second row, drawn with its
			// own paint.
			if (selectedEntry.getSynchronizeState() == SynchronizeState.IMPORT) {
				String importText = getContext().getString(R.string.SynchronizeState_IMPORT);
				texts.set(importText);
				canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - TimeRecorderColors.entryTextSelectedPaint.ascent() + (1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + textHeightOffset)), TimeRecorderColors.entryTextImportedPaint);
			} else if (selectedEntry.getSynchronizeState() == SynchronizeState.RECORDED) {
				String recordedText = getContext().getString(R.string.SynchronizeState_RECORDED);
				texts.set(recordedText);
				canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.top + 5 - TimeRecorderColors.entryTextSelectedPaint.ascent() + (1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + textHeightOffset)), TimeRecorderColors.entryTextRecordedPaint);
			}
			canvas.drawText(selectedEntry.getShortTaskdetail(), selectedEntryDescriptionRect.left + 5, selectedEntryDescriptionRect.bottom - 5 - TimeRecorderColors.entryTextSelectedPaint.descent(), TimeRecorderColors.entryTextSelectedPaint);

			// Duration is passed in whole seconds from the truncated milliseconds. The day label
			// uses the entry's centre time; the time labels use its start and end.
			String durationText = durationFormatCache.getFormattedDuration((int) (selectedEntry.getDurationTruncatedMillis() / 1000));

			String dayText = dayFormatCache.getFormattedDate(selectedEntry.getEntryCenter());
			String fromText = timeFormatCache.getFormattedDate(selectedEntry.getEntryStart());
			String toText = timeFormatCache.getFormattedDate(selectedEntry.getEntryEnd());

			TimeRecorderColors.entryTextSelectedPaint.setTextAlign(Paint.Align.RIGHT);
			texts.set(dayText);
			canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - TimeRecorderColors.entryTextSelectedPaint.ascent(), TimeRecorderColors.entryTextSelectedPaint);
			texts.set(fromText, " - ", toText);
			canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - TimeRecorderColors.entryTextSelectedPaint.ascent() + (1 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + textHeightOffset)), TimeRecorderColors.entryTextSelectedPaint);
			texts.set(durationText);
			canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.right - 5, selectedEntryDescriptionRect.top + 5 - TimeRecorderColors.entryTextSelectedPaint.ascent() + (2 * (TimeRecorderColors.entryTextImportedPaint.getTextSize() + textHeightOffset)), TimeRecorderColors.entryTextSelectedPaint);

			canvas.restore();
		}

		// History buttons are drawn only when a neighbouring timeline exists. Moving the outer
		// edge 10 pixels past the view border cuts off most of the rounding on that side.
		if (hasButtonHistoryTop()) {
			RectF shape = getButtonHistoryTop(tempRectF, false);
			shape.top -= 10;
			canvas.drawRoundRect(shape, r, r, buttonHistoryTopPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
			canvas.drawRoundRect(shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

			DrawingUtils.drawDirectionButtonArrow(canvas, shape.centerX(), shape.centerY() + 4, DrawingUtils.Direction.UP);
		}
		if (hasButtonHistoryBottom()) {
			RectF shape = getButtonHistoryBottom(tempRectF, false);
			shape.bottom += 10;
			canvas.drawRoundRect(shape, r, r, buttonHistoryBottomPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
			canvas.drawRoundRect(shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

			DrawingUtils.drawDirectionButtonArrow(canvas, shape.centerX(), shape.centerY() - 4, DrawingUtils.Direction.DOWN);
		}
		// The record line buttons are always drawn, with their outer and right edges pushed 10
		// pixels beyond the view in the same way.
		RectF shape = getButtonRecordLineTop(tempRectF, false);
		shape.top -= 10;
		shape.right += 10;
		canvas.drawRoundRect(shape, r, r, buttonRecordLineTopPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
		canvas.drawRoundRect(shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

		DrawingUtils.drawDirectionButtonArrow(canvas, shape.centerX() - 4, shape.centerY() + 4, DrawingUtils.Direction.RIGHT);

		shape = getButtonRecordLineBottom(tempRectF, false);
		shape.bottom += 10;
		shape.right += 10;
		canvas.drawRoundRect(shape, r, r, buttonRecordLineBottomPressed ? TimeRecorderColors.selectedEntryFillPressedPaint : TimeRecorderColors.selectedEntryFillPaint);
		canvas.drawRoundRect(shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

		DrawingUtils.drawDirectionButtonArrow(canvas, shape.centerX() - 4, shape.centerY() - 4, DrawingUtils.Direction.RIGHT);

		// A summary computed for another time is kept but not drawn.
		if (summary != null) {
			if (summary.getTime() == etc.getCurrentTime()) {
				summary.draw(canvas, summaryPressed, getSummaryRect(tempRectF));
			}
		}
	}

	@NotNull
    private RectF getSelectedEntryDescriptionRect(@NotNull RectF selectedEntryRect, float sf) {
		if (getHeight() > getWidth()) {
			selectedEntryRect.left = 0;
			selectedEntryRect.top = 0;
			selectedEntryRect.right = getWidth() - 120;
			selectedEntryRect.bottom = 120 * sf;
			selectedEntryRect.offsetTo((getWidth() / 2) - selectedEntryRect.width() / 2, (getHeight() * 0.67f) - 60 * sf - selectedEntryRect.height() - 15);
		} else {
			selectedEntryRect.left = 0;
			selectedEntryRect.top = 0;
			selectedEntryRect.right = getWidth() / 2 + 60 * sf - 40 - 10;
			selectedEntryRect.bottom = 120 * sf;
			selectedEntryRect.offsetTo((getWidth() / 2) - 60 * sf, (getHeight() * 0.67f) - 60 * sf - selectedEntryRect.height() - 15);
		}
		return selectedEntryRect;
	}

	@NotNull
    private RectF getSummaryRect(@NotNull RectF summaryRect) {
		if (getHeight() > getWidth()) {
			summaryRect.left = 0;
			summaryRect.top = 0;
			summaryRect.right = getWidth() - 120;
			summaryRect.bottom = 120 * sf;
			summaryRect.offsetTo((getWidth() / 2) - summaryRect.width() / 2, 70 * sf + TimeRecorderColors.gridlineTextPaint.getTextSize());
		} else {
			summaryRect.left = 0;
			summaryRect.top = 0;
			summaryRect.right = getWidth() - 20 - (getWidth() / 2 + 60 * sf) - 40 - 10;
			summaryRect.bottom = 120 * sf;
			summaryRect.offsetTo(45 + 10, (getHeight() * 0.67f) - 60 * sf - summaryRect.height() - 15);
		}
		return summaryRect;
	}

	@NotNull
    private RectF getPreviousEntryRect(@NotNull RectF previousEntryRect, RectF selectedEntryDescriptionRect) {
		if (getHeight() > getWidth()) {
			previousEntryRect.left = selectedEntryDescriptionRect.left - 39 - 10;
			previousEntryRect.top = selectedEntryDescriptionRect.top;
			previousEntryRect.right = selectedEntryDescriptionRect.left - 10;
			previousEntryRect.bottom = selectedEntryDescriptionRect.bottom;
		} else {
			previousEntryRect.left = 5;
			previousEntryRect.top = selectedEntryDescriptionRect.top;
			previousEntryRect.right = 5 + 40;
			previousEntryRect.bottom = selectedEntryDescriptionRect.bottom;
		}
		return previousEntryRect;
	}

	@NotNull
    private RectF getNextEntryRect(@NotNull RectF nextEntryRect, RectF selectedEntryDescriptionRect) {
		nextEntryRect.left = selectedEntryDescriptionRect.right + 10;
		nextEntryRect.top = selectedEntryDescriptionRect.top;
		nextEntryRect.right = selectedEntryDescriptionRect.right + 10 + 39;
		nextEntryRect.bottom = selectedEntryDescriptionRect.bottom;
		return nextEntryRect;
	}

	private boolean hasButtonHistoryTop() {
		return timeRecorderActivity.hasTimelineAbove(this);
	}

	private boolean hasButtonHistoryBottom() {
		return timeRecorderActivity.hasTimelineBelow(this);
	}

	@NotNull
    private RectF getButtonHistoryTop(@NotNull RectF buttonRect, boolean hitSpace) {
		float h = hitSpace ? 50 : 40;

		buttonRect.set(1, 1, getWidth() - (150 * sf) - 6, (h * sf) - 1);
		return buttonRect;
	}

	@NotNull
    private RectF getButtonHistoryBottom(@NotNull RectF buttonRect, boolean hitSpace) {
		float h = hitSpace ? 50 : 40;

		buttonRect.set(1, getHeight() - (h * sf) + 1, getWidth() - (150 * sf) - 6, getHeight() - 1);
		return buttonRect;
	}

	@NotNull
    private RectF getButtonRecordLineTop(@NotNull RectF buttonRect, boolean hitSpace) {
		float h = hitSpace ? 50 : 40;
		buttonRect.set(getWidth() - (150 * sf) + 1, 1, getWidth() - 1, (h * sf) - 1);
		return buttonRect;
	}

	@NotNull
    private RectF getButtonRecordLineBottom(@NotNull RectF buttonRect, boolean hitSpace) {
		float h = hitSpace ? 50 : 40;

		buttonRect.set(getWidth() - (150 * sf) + 1, getHeight() - (h * sf), getWidth() - 1, getHeight() - 1);
		return buttonRect;
	}

	/**
	 * Draws a vertical day line for each day from 11 before to 11 after the current time's day,
	 * placed with etc.getX relative to the centre; weekend lines use their own paint. Only days
	 * within 5 of the current one get a date label on a rounded backdrop, faded by getIntensity.
	 */
	private void drawGrid(@NotNull Canvas canvas) {
		System.nanoTime();

		long timeMillis2 = DateUtil.getDateFast(etc.getCurrentTime(), 12, 0, 0);

		for (int i = 11; i >= 0; i--) {
			// i * 24 * 60 * 60 * 1000 is int arithmetic; it stays below Integer.MAX_VALUE only
			// while i is at most 24, so a wider loop needs a long factor.
			long timeMillis = timeMillis2 - i * 24 * 60 * 60 * 1000;
			int x = (int) (etc.getX(timeMillis) + getWidth() / 2.0);
			boolean weekend = DataMediator.INSTANCE.getWeekendDateFormatCache().isWeekend(timeMillis);
			canvas.drawLine(x, 0, x, getHeight(), weekend ? TimeRecorderColors.gridlineWeekendPaint : TimeRecorderColors.gridlinePaint);

			if (i <= 5) {
				String s = gridDayFormatCache.getFormattedDate(timeMillis);

				// Label alpha runs from 255 at full intensity down to 0 at the sides.
				int alpha = (int) (getIntensity(x) * 255);

				TimeRecorderColors.gridlineTextPaint.getTextBounds(s, 0, s.length(), tempRect);
				tempRectF.set(tempRect);
				tempRectF.left -= 4;
				tempRectF.right += 4;
				tempRectF.top = 0;
				tempRectF.bottom = TimeRecorderColors.gridlineTextPaint.getTextSize() + 2.5f;
				tempRectF.offsetTo(x - (tempRectF.width() / 2), TimeRecorderColors.gridlineTextPaint.getTextSize() + 60 * sf - tempRectF.height() + 4);
				// The static paints are shared: alpha is rewritten for each label, and the
				// typeface is reset to DEFAULT before the current day's label (i == 0) switches to
				// bold, so bold does not carry over to later labels.
				TimeRecorderColors.gridlineRectFillPaint.setAlpha(alpha);
				canvas.drawRoundRect(tempRectF, 3, 3, TimeRecorderColors.gridlineRectFillPaint);

				TimeRecorderColors.gridlineTextPaint.setAlpha(alpha);
				TimeRecorderColors.gridlineWeekendTextPaint.setAlpha(alpha);
				texts.set(s);

				Paint textPaint;
				if (weekend) {
					textPaint = TimeRecorderColors.gridlineWeekendTextPaint;
					textPaint.setTypeface(Typeface.DEFAULT);
				} else {
					textPaint = TimeRecorderColors.gridlineTextPaint;
					textPaint.setTypeface(Typeface.DEFAULT);
				}

				if (i == 0) {
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				}

				canvas.drawText(texts.getBuffer(), 0, texts.size(), x, 60 * sf + TimeRecorderColors.gridlineTextPaint.getTextSize(), textPaint);
			}
		}
		// Days after the current one; i stops at 1 so the current day's line is not drawn twice.
		for (int i = 11; i >= 1; i--) {
			long timeMillis = timeMillis2 + i * 24 * 60 * 60 * 1000;
			int x = (int) (etc.getX(timeMillis) + getWidth() / 2.0);
			boolean weekend = DataMediator.INSTANCE.getWeekendDateFormatCache().isWeekend(timeMillis);
			canvas.drawLine(x, 0, x, getHeight(), weekend ? TimeRecorderColors.gridlineWeekendPaint : TimeRecorderColors.gridlinePaint);

			if (i > 0 && i <= 5) {
				String s = gridDayFormatCache.getFormattedDate(timeMillis);

				int alpha = (int) (getIntensity(x) * 255);

				TimeRecorderColors.gridlineTextPaint.getTextBounds(s, 0, s.length(), tempRect);
				tempRectF.set(tempRect);
				tempRectF.left -= 4;
				tempRectF.right += 4;
				tempRectF.top = 0;
				tempRectF.bottom = TimeRecorderColors.gridlineTextPaint.getTextSize() + 2.5f;
				tempRectF.offsetTo(x - (tempRectF.width() / 2), TimeRecorderColors.gridlineTextPaint.getTextSize() + 60 * sf - tempRectF.height() + 4);
				TimeRecorderColors.gridlineRectFillPaint.setAlpha(alpha);
				canvas.drawRoundRect(tempRectF, 3, 3, TimeRecorderColors.gridlineRectFillPaint);

				TimeRecorderColors.gridlineTextPaint.setAlpha(alpha);
				TimeRecorderColors.gridlineWeekendTextPaint.setAlpha(alpha);
				texts.set(s);

				Paint textPaint;
				if (weekend) {
					textPaint = TimeRecorderColors.gridlineWeekendTextPaint;
					textPaint.setTypeface(Typeface.DEFAULT);
				} else {
					textPaint = TimeRecorderColors.gridlineTextPaint;
					textPaint.setTypeface(Typeface.DEFAULT);
				}

				if (i == 0) {
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				}

				canvas.drawText(texts.getBuffer(), 0, texts.size(), x, 60 * sf + TimeRecorderColors.gridlineTextPaint.getTextSize(), textPaint);
			}
		}
	}

	private float getIntensity(float x) {
		// Uses the display width, not the view width. The result is 1 within half the half-width
		// around the centre and falls linearly to 0 at the edges. With a 720-pixel display, x 360
		// or 540 gives 1, x 630 gives 0.5 and x 720 gives 0; points beyond the edges clamp to 0.
		int w2 = ScreenUtils.getDisplay().getWidth() / 2;

		float result = Math.min(1, 2 * (1 - Math.abs(x - w2) / w2));

		if (result < 0) {
			return 0;
		} else {
			return result;
		}
	}

	@NotNull
    public RecordLine getRecordLine() {
		return recordLine;
	}

	public void setRecordLine(@NotNull RecordLine recordLine) {
		this.recordLine = recordLine;
	}

	@Nullable
	public Entry getEntryByID(long entryID) {
		for (int n = 0; n < entryContainers.size(); n++) {
			EntryContainer entryContainer = entryContainers.get(n);
			ArrayList<Entry> entries = entryContainer.getEntries();

			for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
				Entry entry = entries.get(i);
				if (entryID == entry.getEntryID()) {
					return entry;
				}
			}
		}

		return null;
	}

	/**
	 * Recomputes only when no summary is cached or the cached one belongs to another time.
	 * postInvalidate queues the redraw through the view's message loop, so this may be called off
	 * the UI thread.
	 */
	public void updateSummary(long time) {
		if (summary == null
		    || summary.getTime() != time) {
			summary = timeRecorderActivity.calcSummary(time, false);
			postInvalidate();
		}
	}

	/**
	 * Removes the "entries" listener registered in the constructor and disposes the record line if
	 * one was set; call it when the timeline is discarded.
	 */
	public void dispose() {
		etc.removePropertyChangeListener("entries", entriesPropertyChangeListener);
		if (recordLine != null) {
			recordLine.dispose();
		}
	}

	/**
	 * Only the duration cache is cleared; the date caches keep their entries.
	 */
	public void clearCaches() {
		durationFormatCache.clear();
	}

	/**
	 * Compares by identity with the overall project, whereas removeEntriesOfProject matches with
	 * equals.
	 */
	public boolean isSummaryTimeline() {
		return project == DataMediator.INSTANCE.getOverallProject();
	}

	@Nullable
	public Entry getLastEntryOfDay(long timeInDay) {
		EntryContainerList ecs = getEntryContainers();
		Entry lastEntry = null;
		if (ecs.size() > 0) {
			long timeMillis = DateUtil.getDateFast(timeInDay, 0, 0, 0);
			EntryContainer ec = ecs.getAtMillis(timeMillis, true);
			if (ec != null) {
				ArrayList<Entry> entries = ec.getEntries();
				if (!entries.isEmpty()) {
					lastEntry = entries.get(entries.size() - 1);
				}
			}
		}
		return lastEntry;
	}

	@Nullable
	public Long getEntryAfterGap(@NotNull Entry afterEntry) {
		Entry e = getEntryAfter(null, afterEntry.getEntryEnd(), 0);
		if (e != null) {
			return e.getEntryStart();
		}
		return null;
	}

	@Override
	public String toString() {
		return "EntryTimeline{" +
		       "project=" + project +
		       '}';
	}

    // Comparator classes ========================================================================

    public class EntryContainerComparator implements Comparator<Object> {
        /**
         * d1 is ec2's distance from the centre and d2 is ec1's, which makes the order descending,
         * so farther containers come first.
         */
        public int compare(@NotNull Object o1, @NotNull Object o2) {
            EntryContainer ec1 = (EntryContainer) o1;
            EntryContainer ec2 = (EntryContainer) o2;

            int w2 = getWidth() / 2;

            double d1 = Math.abs(ec2.translateX - w2);
            double d2 = Math.abs(ec1.translateX - w2);
            return (d1 < d2) ? -1 : ((d1 > d2) ? 1 : 0);
        }
    }

}
