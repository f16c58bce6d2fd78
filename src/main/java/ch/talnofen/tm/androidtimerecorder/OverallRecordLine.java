/*
 * Draws today's recorded entries as a vertical timeline column on the right of one custom-drawn
 * panel, with a detail area for a single selected entry on the left. The panel's onDraw works out
 * every rectangle again on each pass and writes the hit rectangles (delete, start/stop, edit,
 * previous/next) into fields. The touch listener then tests those fields, so a button only
 * responds once a draw has placed it. The selected entry is shared state: taps, previous/next
 * navigation and the overall timeline's "recordingEntries" listener change it, and
 * setSelectedEntry stores its ID in preferences. update() limits how often it repaints through
 * paintWaitCount, which the "content" listener resets, and dispose() removes the three listeners
 * that the constructor registers on the overall timeline.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.CharArrayList;
import ch.talnofen.tm.androidtimerecorder.util.DateFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds one transparent vertical wrapper that holds entryPanelView, so all visible content comes
 * from that panel's onDraw and all touches go through its listener.
 */
public class OverallRecordLine extends LinearLayout {

    /**
     * Tag passed to Logger when the selection changes.
     */
    private static final String TAG = "OverallRecordLine";

    /**
     * The custom-drawn TextView that paints the timeline, detail area and buttons and receives
     * every touch; repaints invalidate it together with this outer layout.
     */
    private TextView entryPanelView;

    /**
     * Taken from entryTimeline in the constructor; the start/stop action passes it to
     * getEntryToStopBeforeStartingNew.
     */
    private Project project;

    /**
     * Text drawn under the summary column when column totals are not drawn; the empty string means
     * no label at all, and setDayTotal replaces it.
     */
    private String dayTotal;

    /**
     * Refreshed from ScreenUtils.getSf() on every draw; onDraw uses it only to derive tf, which
     * sets the container's translate values.
     */
    private float sf;

    /**
     * Absolute descent of the imported-entry paint; it is added to every row height below as
     * spacing between rows.
     */
    private final float fontSpacing;

    /**
     * Row pitch for the project line: spacing plus the absolute (negative) font top of the
     * project-name paint. For example, top -30 and descent 8 give 38 px.
     */
    private final float textRowHeight;

    /**
     * Row pitch for task and detail lines, built like textRowHeight but from the task-name paint.
     */
    private final float textRowHeightTask;

    /**
     * The three listeners are kept in fields so that dispose can remove the same instances it
     * registered.
     */
    private PropertyChangeListener recordingEntryPropertyChangeListener;

    private PropertyChangeListener contentPropertyChangeListener;

    private PropertyChangeListener taskStatePropertyChangeListener;

    /**
     * Loaded in the constructor; isCloseButtonBar tests touches against this drawable's bounds.
     */
    private Drawable drawableCloseButtonBar;

    /**
     * The five pressed flags are set on ACTION_DOWN when the touch lies inside the matching hit
     * rectangle and are all cleared on ACTION_UP; while a flag is true, onDraw paints a highlight
     * behind that button.
     */
    private boolean deleteRectPressed;

    private boolean startStopRecordingRectPressed;

    private boolean editRectPressed;

    private boolean previousEntryPressed;

    private boolean nextEntryPressed;

    /**
     * Formats the selected entry's duration in seconds as hours and minutes; clearCaches replaces
     * it.
     */
    private DurationFormatCache durationFormatCache;

    /**
     * Formats start and end times with timeFormat; clearCaches rebuilds it together with that
     * format.
     */
    private DateFormatCache timeFormatCache;

    private DateFormat timeFormat;

    /**
     * Reused character buffer for the title, task and duration texts: set replaces its content,
     * add appends, and drawText reads size() characters from getBuffer().
     */
    private CharArrayList texts;

    private Drawable drawableNavigateLeft;

    private Drawable drawableNavigateRight;

    /**
     * The entry shown in the detail area; null makes onDraw show the "no entry selected" hint and
     * makes the action buttons do nothing.
     */
    private Entry selectedEntry;

    /**
     * Bounds of the left detail area, rewritten on every draw; the time scale, clip and button
     * positions are all measured from it.
     */
    private RectF selectedEntryDescriptionRect = new RectF();

    /**
     * Supplies the project, today's entry container and the sort order for previous/next, and
     * receives the selection when focus is requested. Recording state and listeners come from the
     * activity's overall timeline instead.
     */
    private EntryTimeline entryTimeline;

    private TimeRecorderActivity timeRecorderActivity;

    /**
     * Countdown read by update(); the content listener sets it to 0 so that the next update()
     * repaints at once.
     */
    private int paintWaitCount;

    /**
     * Fixed at 1.5; squared together with 25 and sf it gives tf, e.g. 56.25 px when sf is 1.
     */
    private float scale;

    private Rect tempRect = new Rect();

    /**
     * Touch position at ACTION_DOWN; an ACTION_UP outside every button selects an entry only if it
     * lies within 10 px of this point on both axes.
     */
    private float downX;

    private float downY;

    /**
     * Rebuilds the time format from the current system setting, plus fresh caches of 10 for
     * durations and times, so that strings formatted under an earlier format are no longer
     * returned. The constructor performs the same three steps.
     */
    public void clearCaches() {
        timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);
        durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
        timeFormatCache = new DateFormatCache(10, timeFormat);
    }

    /**
     * Hit rectangles written by onDraw and read by the is...Pressed tests; until a draw with a
     * selected entry has run they are empty, and empty Rects contain no point.
     */
    private Rect previousEntryRect = new Rect();

    private Rect nextEntryRect = new Rect();

    private Rect trashRect = new Rect();

    private Rect stopRecordingRect = new Rect();

    private Rect editRect = new Rect();

    /**
     * Sets up the theme background, cached drawables and formats, and text metrics, then builds
     * the drawing panel and its touch handling and registers listeners on the activity's overall
     * timeline; dispose must be called to undo that last step.
     */
    public OverallRecordLine(TimeRecorderActivity timeRecorderActivity, EntryTimeline entryTimeline) {
        super(timeRecorderActivity);
        // Only the light theme gets an explicit background; otherwise the layout keeps its
        // default.
        if (TimeRecorderColors.isLightThemeEnabled()) {
            this.setBackgroundColor(TimeRecorderColors.colorOverallRecordLineBackground);
        }

        this.timeRecorderActivity = timeRecorderActivity;
        this.entryTimeline = entryTimeline;

        project = entryTimeline.getProject();

        dayTotal = "";

        // With scale 1.5, tf in onDraw becomes 2.25 * 25 * sf = 56.25 * sf.
        scale = 1.5f;

        drawableCloseButtonBar = timeRecorderActivity.getApplicationContext().getResources().getDrawable(R.drawable.ic_menu_angle_up);

        texts = new CharArrayList();

        timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);
        durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
        timeFormatCache = new DateFormatCache(10, timeFormat);

        drawableNavigateLeft = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_previous_item);
        drawableNavigateRight = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_next_item);

        this.setOrientation(VERTICAL);

        // Font top is negative, hence Math.abs; descent is positive, and abs keeps the sum a
        // distance either way.
        fontSpacing = Math.abs(TimeRecorderColors.entryTextImportedPaint.getFontMetrics().descent);
        textRowHeight = fontSpacing + Math.abs(TimeRecorderColors.dayRectProjectNameTextPaint.getFontMetrics().top);
        textRowHeightTask = fontSpacing + Math.abs(TimeRecorderColors.dayRectTaskNameTextPaint.getFontMetrics().top);

        // Anonymous TextView whose onDraw paints everything after the TextView's own drawing:
        // summary column, optional time scale, entry bars, detail area with buttons, then totals.
        entryPanelView = new TextView(timeRecorderActivity) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // Corner radius of 6 dp, reused for the detail area, the entry bars (halved) and
                // the rounded corners of the start/stop button.
                float r = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6);

                // Recording entries come from the activity's overall timeline; whether the
                // selected entry is in this list switches colours, buttons and the stop/play
                // symbol throughout the draw.
                LinkedList<Entry> recordingEntries = timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries();

                // getEntryContainer returns a new container on each call, so the translate and
                // shape values set below last for this draw only.
                EntryContainer entryContainer = getEntryContainer(entryTimeline);

                sf = ScreenUtils.getSf();

                float tf = scale * scale * 25f * sf;

                // Only the day-total label reads translateX, centring its text there; e.g. sf 1
                // gives tf 56.25 and translateX = width - 70.3.
                entryContainer.translateX = entryPanelView.getWidth() - tf - tf / 4f;
                entryContainer.translateY = tf / 4f + tf + 20f;

                final float entryPadding = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 10);

                // Vertical span onto which the visible hours are mapped: panel height minus 10 dp
                // of padding at top and bottom.
                float entryHeight = entryPanelView.getHeight() - 2 * entryPadding;

                // The summary column takes width / 4.5, e.g. 200 px of a 900 px panel, and is
                // split further when recordings go into columns.
                float summaryColumnWidth = entryPanelView.getWidth() / 4.5f;

                // Zeichne Summary-bereich
                entryContainer.shape.set(getWidth() - summaryColumnWidth - entryPadding, entryPadding, getWidth() - entryPadding, entryPanelView.getHeight() - entryPadding);
                // The container shape was just set to the summary column inset by entryPadding; it
                // is filled first and outlined second so the outline stays visible.
                canvas.drawRoundRect(entryContainer.shape, r, r, TimeRecorderColors.dayRectFillPaint);
                canvas.drawRoundRect(entryContainer.shape, r, r, TimeRecorderColors.dayRectOutlinePaint);

                // Day bounds come from the container built for today's noon, and entry positions
                // below are measured from dayStart.
                long dayStart = entryContainer.getDayStart();
                long dayEnd = entryContainer.getDayEnd();

                // contains(null) is false, so with no selection the normal summary paint is
                // chosen.
                TextPaint entryTextPaint = recordingEntries.contains(selectedEntry) ? TimeRecorderColors.selectedEntryRecordingTextPaint : TimeRecorderColors.summaryChartTextPaint;

                // Whole-pixel dp sizes; columnInset is overwritten with summaryColumnWidth / 20
                // for each entry drawn, so the 15 dp value survives only when there are no
                // entries.
                float columnInset = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 15);
                float iconSize = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 25);
                float actionButtonSize = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 40);

                // Portrait is judged from the record line group's shape: taller than wide puts
                // project and task on two rows, otherwise on one.
                boolean orientationPortrait = timeRecorderActivity.getRecordLineGroup().getHeight() > timeRecorderActivity.getRecordLineGroup().getWidth();

                // The detail area runs from half the padding at the left to one padding before the
                // summary column, and vertically matches the summary column.
                selectedEntryDescriptionRect.left = entryPadding / 2;
                selectedEntryDescriptionRect.top = entryPadding;
                selectedEntryDescriptionRect.right = entryContainer.shape.left - entryPadding;
                selectedEntryDescriptionRect.bottom = entryContainer.shape.bottom;

                // Die Zeitskala wird nur bei grosser Anzeige gezeichnet.
                boolean timeScaleOn = timeRecorderActivity.getRecordLineGroup().getOverallRecordLineVisibilityCurrent() == RecordLineGroup.OverallRecordLineVisibility.LARGE;

                // The scale takes 35 dp from the right side of the detail area, only in the LARGE
                // visibility state.
                float timeScaleWidth = DisplayUtils.convertDIPtoPixel(getContext(), 35);
                if (timeScaleOn) {
                    // Platz für die Zeitskala freihalten
                    selectedEntryDescriptionRect.right -= timeScaleWidth;
                }

                // A local copy of the field; every later use in this draw reads this value.
                Entry selectedEntry = getSelectedEntry();

                boolean splitRecordingsIntoColumns;
                // Today's entries, used for column assignment, the autozoom range and the bars.
                ArrayList<Entry> entries = entryContainer.getEntries();

                // Projects with isFlagSet(1) each get their own column; all other projects share
                // one further column after them.
                List<Project> flaggedProjects = new ArrayList<Project>();
                List<Project> projectsWithoutNoRecordingFlag = new ArrayList<Project>();
                float recordingsColumnWidth;

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                // Preference "show_parallel_records_column", default true; when false every entry
                // goes into a single column.
                splitRecordingsIntoColumns = preferences.getBoolean("show_parallel_records_column", true);

                int recordingColumnsCount;
                if (splitRecordingsIntoColumns) {

                    for (Entry entry : entries) {
                        if (entry.getProject().isFlagSet(1)) {
                            if (!flaggedProjects.contains(entry.getProject())) {
                                flaggedProjects.add(entry.getProject());
                            }
                        } else {
                            if (!projectsWithoutNoRecordingFlag.contains(entry.getProject())) {
                                projectsWithoutNoRecordingFlag.add(entry.getProject());
                            }
                        }
                    }

                    // Sorting by name fixes the column order from draw to draw regardless of entry
                    // order.
                    Collections.sort(flaggedProjects, new Comparator<Project>() {
                        public int compare(Project p1, Project p2) {
                            return p1.getName().compareTo(p2.getName());
                        }
                    });

                    // Example: two flagged projects plus any others gives 3 columns, each
                    // summaryColumnWidth / 3 wide. With no entries the count is 0; the float
                    // division then gives infinity, but no entry is drawn with it.
                    recordingColumnsCount = flaggedProjects.size();
                    if (!projectsWithoutNoRecordingFlag.isEmpty()) {
                        recordingColumnsCount++;
                    }

                    recordingsColumnWidth = summaryColumnWidth / recordingColumnsCount;
                } else {
                    recordingColumnsCount = 1;
                    recordingsColumnWidth = summaryColumnWidth / recordingColumnsCount;
                }

                // Left x of each column, filled while the bars are drawn and read when the
                // vertical column totals are placed.
                float[] recordingColumnOffsets = new float[recordingColumnsCount];

                int startHour;
                int endHour;

                if (timeScaleOn) {

                    // -1 and 24 mark "not yet set" for the autozoom search below.
                    startHour = -1;
                    endHour = 24;

                    if (preferences.getBoolean("autozoom_timescale", true)) {

                        int numberOfEntries = entries.size();

                        for (int i = 0; i < numberOfEntries; i++) {
                            Entry entry = entries.get(i);
                            final long entryStartTime = entry.getEntryStartMovedToCurrentTimeZone();

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(entryStartTime);
                            // HOUR runs 0–11, so adding 12 for PM yields the 0–23 hour of day;
                            // minutes are dropped, so 08:50 counts as hour 8.
                            int hourStart = calendar.get(Calendar.HOUR);

                            int amPmStart = calendar.get(Calendar.AM_PM);
                            if (amPmStart == Calendar.PM) {
                                hourStart = hourStart + 12;
                            }

                            // An entry that began before today is drawn from the top of the day.
                            if (entryStartTime < dayStart) {
                                hourStart = 0;
                            }

                            // The first entry always replaces the -1 marker; later entries only
                            // lower the start.
                            if (startHour == -1 || hourStart < startHour) {
                                startHour = hourStart;
                            }

                            final long entryEndTime = entry.getEntryEndMovedToCurrentTimeZone();

                            calendar.setTimeInMillis(entryEndTime);
                            int hourEnd = calendar.get(Calendar.HOUR);

                            int amPmEnd = calendar.get(Calendar.AM_PM);
                            if (amPmEnd == Calendar.PM) {
                                hourEnd = hourEnd + 12;
                            }
                            // An end in hour 0 (midnight) is treated as hour 24, the end of the
                            // day, rather than its start.
                            if (hourEnd == 0) {
                                hourEnd = 24;
                            }

                            // As 24 is the unset marker, the first entry's end always replaces it.
                            if (endHour == 24 || hourEnd > endHour) {
                                endHour = hourEnd;
                            }
                        }
                    }

                    // Ein klein wenig Spielraum vor und nach dem letzten Eintrag
                    if (startHour == -1) {
                        // No entries, or autozoom off, leaves -1, so the scale starts at midnight.
                        startHour = 0;
                    } else if (startHour > 0) {
                        // One hour of margin on each side: entries 08:10–16:45 give hours 8 and
                        // 16, and the scale then runs 07 to 17.
                        startHour--;
                    }

                    if (endHour < 24) {
                        endHour++;
                    }

                    // Den Breitesten Text messen, über alle Skalenwerte hinweg.

                    Rect outBounds = new Rect();
                    // "23" is measured as a wide two-digit label; the scale's text column and tick
                    // positions are derived from its width and height.
                    TimeRecorderColors.timeScaleTextPaint.getTextBounds("23", 0, 2, outBounds);

                    // Viertelstunden.
                    int quarters = (4 * (endHour - startHour));

                    float minutePadding = DisplayUtils.convertDIPtoPixel(getContext(), 5);

                    // Höhe eines 15Minuten-Segments.
                    float quarterHeight = (selectedEntryDescriptionRect.height()) / quarters;

                    // Labels sit one padding right of the detail area, and ticks begin after the
                    // label width plus 5 dp; long ticks fill the rest of the 35 dp minus two
                    // paddings, and short ticks take half of that.
                    float scaleTextX = selectedEntryDescriptionRect.right + entryPadding;
                    float unitLongStartX = outBounds.width() + scaleTextX + minutePadding;
                    float unitLongWidth = timeScaleWidth - outBounds.width() - minutePadding * 2;
                    float unitShortWidth = unitLongWidth / 2;

                    int scaleValue = startHour;

                    int quarterCount = 0;

                    // One mark per quarter hour plus a closing mark: 07–17 gives 40 quarters and
                    // 41 marks, and with a 400 px area each quarter is 10 px apart. Every fourth
                    // mark is an hour.
                    for (int i = startHour; i < startHour + quarters + 1; i++) {

                        float mY = selectedEntryDescriptionRect.top + (i - startHour) * quarterHeight;

                        if (quarterCount % 4 == 0) {

                            String value = String.valueOf(scaleValue);
                            // Single-digit hours are zero-padded, so 7 is drawn as "07".
                            if (scaleValue < 10) {
                                value = "0" + value;
                            }

                            // Hours 0 and 24 lie on the edges and get no label and no guide line
                            // through the summary column; their long tick is still drawn.
                            if (scaleValue != 0 && scaleValue != 24) {
                                canvas.drawText(value, scaleTextX, mY + outBounds.height() / 2, TimeRecorderColors.timeScaleTextPaint);
                                canvas.drawLine(entryContainer.shape.left + minutePadding, mY, entryContainer.shape.right - minutePadding, mY, TimeRecorderColors.timeScaleLineInsideEntryConainerPaint);
                            }

                            canvas.drawLine(unitLongStartX, mY, unitLongStartX + unitLongWidth, mY, TimeRecorderColors.timeScaleLinePaint);

                            scaleValue += 1;

                        } else {
                            canvas.drawLine(unitLongStartX, mY, unitLongStartX + (unitShortWidth), mY, TimeRecorderColors.timeScaleLinePaint);
                        }

                        quarterCount += 1;

                    }

                } else {
                    // Without the scale the bars span the whole day.
                    endHour = 24;
                    startHour = 0;
                }

                int entriesCount = entries.size();
                for (int i = 0; i < entriesCount; i++) {

                    Entry entry = entries.get(i);

                    // Milliseconds mapped onto entryHeight; with the scale on it shrinks to the
                    // visible hours, e.g. 10 of 24 hours gives 36,000,000 ms.
                    double millisPerDay = dayEnd - dayStart;

                    if (timeScaleOn) {
                        millisPerDay *= (endHour - startHour) / 24.0;
                    }

                    // Offset of the first visible hour; at most 24 * 3,600,000, which fits in an
                    // int.
                    long hourMillis = 3600000 * startHour;
                    long startMillis = entry.getEntryStartMovedToCurrentTimeZone() - dayStart;

                    // Example: an entry starting 09:00 with the scale at 07–17 gives (2 h / 10 h)
                    // * entryHeight = 0.2 * entryHeight.
                    double top = (startMillis - hourMillis) / millisPerDay * entryHeight;

                    // Entries that start before the visible range, or before today, are clipped to
                    // the top.
                    if (top < 0) {
                        top = 0;
                    }

                    long endMillis = entry.getEntryEndMovedToCurrentTimeZone() - dayStart - hourMillis;

                    double bottom = endMillis / millisPerDay * entryHeight;

                    // Inset on each side of a bar: one twentieth of the summary column, e.g. 10 px
                    // of 200.
                    columnInset = summaryColumnWidth / 20f;

                    // The bar's rectangle is sized here and moved into place below; drawing and
                    // getEntryForLocation read it through getShape(false).
                    RectF shape = entry.getShape(true);

                    // Bars keep at least 2 px of height so very short entries still show and can
                    // be tapped.
                    float height = (float) Math.max(2.0, bottom - top);

                    float recordingsColumnOffset = 0f;

                    shape.set(0, 0, recordingsColumnWidth - columnInset * 2, height);

                    int column;
                    if (splitRecordingsIntoColumns) {
                        if (entry.getProject().isFlagSet(1)) {
                            column = flaggedProjects.indexOf(entry.getProject());
                        } else {
                            // Entries of the remaining projects go into the column after all
                            // flagged ones, index flaggedProjects.size().
                            column = flaggedProjects.size() - 1 + 1;
                        }
                        recordingsColumnOffset = column * recordingsColumnWidth;
                    } else {
                        column = 0;
                    }

                    // The bar's left edge: the summary column's left edge plus the inset plus this
                    // column's offset.
                    float xTrans = getWidth() - summaryColumnWidth - entryPadding + columnInset + recordingsColumnOffset;
                    if (splitRecordingsIntoColumns) {
                        recordingColumnOffsets[column] = xTrans;
                    }

                    entry.getShape(true).offsetTo(xTrans, (float) (entryContainer.shape.top + top));

                    float ch = r / 2f;

                    // Project fill, then a background outline, then the project outline on top.
                    canvas.drawRoundRect(entry.getShape(false), ch, ch,
                            entry.getProject().getEntryFillNewPaint());
                    canvas.drawRoundRect(entry.getShape(false), ch, ch, TimeRecorderColors.entryRectOutlinePaintBackground);
                    canvas.drawRoundRect(entry.getShape(false), ch, ch,
                            entry.getProject().getEntryOutlineNewPaint());
                }

                // Baseline of the bottom row (time range and duration): 6 dp above the detail
                // area's bottom, raised by the paint's descent so descenders stay inside.
                float textRectBottom = selectedEntryDescriptionRect.bottom - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6) - entryTextPaint.getFontMetrics().descent;

                // A recording entry gets the recording fill and outline for the whole detail area;
                // any other entry, or none, gets the normal ones.
                if (recordingEntries.contains(selectedEntry)) {
                    canvas.drawRoundRect(selectedEntryDescriptionRect, r, r,
                            TimeRecorderColors.selectedEntryRecordingFillPaint);
                    canvas.drawRoundRect(selectedEntryDescriptionRect, r, r,
                            TimeRecorderColors.selectedEntryRecordingOutlinePaint);
                } else {
                    canvas.drawRoundRect(selectedEntryDescriptionRect, r, r,
                            TimeRecorderColors.overallRecordLineTextRectFillPaint);
                    canvas.drawRoundRect(selectedEntryDescriptionRect, r, r,
                            TimeRecorderColors.overallRecordLineTextRectOutlinePaint);
                }

                selectedEntryDescriptionRect.left = entryPadding / 2;
                selectedEntryDescriptionRect.top = entryPadding;
                selectedEntryDescriptionRect.right = entryContainer.shape.left - entryPadding;
                selectedEntryDescriptionRect.bottom = entryContainer.shape.bottom;

                if (timeScaleOn) {
                    // Platz für die Zeitskala freihalten
                    selectedEntryDescriptionRect.right -= timeScaleWidth;
                }

                // Everything up to the matching restore draws the selected entry's marker, texts
                // and buttons, and sets the hit rectangles.
                if (selectedEntry != null) {

                    RectF selectionRect = selectedEntry.getShape(false);

                    // The selection marker is a pair of brackets: sides over the full height, plus
                    // 4 px stubs at top and bottom, placed 1 px above/below and a quarter inset
                    // left/right of the bar.
                    float markLength = 4.0F;

                    // Highlight selected Entry at the time-scale.
                    float ddy = 1F;

                    float ddxs = columnInset / 4;

                    float x0 = selectionRect.left - ddxs;
                    float x1 = selectionRect.right + ddxs;

                    float y0 = selectionRect.top - ddy;
                    float y1 = selectionRect.bottom + ddy;

                    Paint markPaint = TimeRecorderColors.overallRecordLineEntrySelectionMarker;
                    if (recordingEntries.contains(selectedEntry)) {
                        markPaint = TimeRecorderColors.overallRecordLineEntrySelectionMarkerRecording;
                    }

                    // Top
                    canvas.drawLine(x0, y0, x0 + markLength, y0, markPaint);
                    canvas.drawLine(x1 - markLength, y0, x1, y0, markPaint);

                    // Side
                    canvas.drawLine(x0, y0, x0, y1, markPaint);
                    canvas.drawLine(x1, y0, x1, y1, markPaint);

                    // Bottom
                    canvas.drawLine(x0, y1, x0 + markLength, y1, markPaint);
                    canvas.drawLine(x1 - markLength, y1, x1, y1, markPaint);

                    // Saved so that the clip to the detail area, 5 px short of its right edge, is
                    // lifted again by the restore at the end of this branch.
                    canvas.save();

                    canvas.clipRect(selectedEntryDescriptionRect.left,
                            selectedEntryDescriptionRect.top,
                            selectedEntryDescriptionRect.right - 5F,
                            selectedEntryDescriptionRect.bottom);
                    // Texts get 6 dp of margin on each side, matching the 6 dp x offset they are
                    // drawn at.
                    float maxTextWidth = selectedEntryDescriptionRect.width() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 12);

                    entryTextPaint.setTextAlign(Paint.Align.LEFT);
                    final String projectName = selectedEntry.getProject().getNameStated();
                    // A "domain - " prefix appears only when more than one domain exists, and the
                    // combined string is cut with an ellipsis to maxTextWidth.
                    String projName = TextUtils.ellipsize((DataMediator.INSTANCE.getDomains().size() > 1 ? (DataMediator.INSTANCE.computeDomainName(selectedEntry.getProject().getDomain(), true) + " - ") : "") + projectName, entryTextPaint, maxTextWidth, TextUtils.TruncateAt.END).toString();
                    texts.set(projName);

                    // A task ID with no matching task is shown as "?".
                    Task task = DataMediator.INSTANCE.getTask(selectedEntry.getTaskID());
                    String taskName;
                    if (task != null) {
                        taskName = task.getNameStated();
                    } else {
                        taskName = "?";
                    }

                    float yStartTask;

                    // Portrait: project on the first row and task on the second, each cut to
                    // maxTextWidth.
                    if (orientationPortrait) {
                        canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + DisplayUtils
                                .convertDIPtoPixel(timeRecorderActivity, 6), selectedEntryDescriptionRect.top + textRowHeight, TimeRecorderColors.dayInfoTextPaint);

                        texts.set(TextUtils.ellipsize(taskName, entryTextPaint, maxTextWidth, TextUtils.TruncateAt.END));

                        yStartTask = selectedEntryDescriptionRect.top + textRowHeight + textRowHeightTask;

                        canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + DisplayUtils
                                .convertDIPtoPixel(timeRecorderActivity, 6), yStartTask, TimeRecorderColors.dayInfoTextPaint);

                    } else {
                        // Landscape: " - " and the separately cut task name are appended to the
                        // project text, so the line can run past maxTextWidth, where the clip cuts
                        // it off.
                        texts.add(" - ");
                        texts.add(TextUtils.ellipsize(taskName, entryTextPaint, maxTextWidth, TextUtils.TruncateAt.END));
                        yStartTask = selectedEntryDescriptionRect.top + textRowHeight;
                        canvas.drawText(texts.getBuffer(), 0, texts.size(), selectedEntryDescriptionRect.left + DisplayUtils
                                .convertDIPtoPixel(timeRecorderActivity, 6), yStartTask, TimeRecorderColors.dayInfoTextPaint);
                    }

                    // Room for detail lines between the task row and the bottom row, keeping one
                    // task row free for the record index. Example: bottom 300, task row at 80 and
                    // pitch 30 give 190 px, and 6 rows.
                    float availableHeight = textRectBottom - textRowHeightTask - yStartTask;

                    int maxRows = (int) (availableHeight / textRowHeightTask);

                    // A copy at alpha 150, so the shared task-name paint keeps its opacity.
                    TextPaint detailPaint = new TextPaint(TimeRecorderColors.dayRectTaskNameTextPaint);
                    detailPaint.setAlpha(150);

                    List<String> wrappedTextLines = ch.talnofen.tm.androidtimerecorder.util.TextUtils.getInstance().getWrappedTextLines(selectedEntry.getTaskdetail(), maxTextWidth, detailPaint);

                    int lineNumber = 1;

                    // Lines past maxRows are skipped. If more lines exist than fit, the last
                    // visible one gets the ellipsis string and is cut again to width; a maxRows of
                    // 0 or less draws no lines.
                    for (String text : wrappedTextLines) {
                        if (lineNumber <= maxRows) {

                            if (lineNumber == maxRows) {
                                if (wrappedTextLines.size() > maxRows) {
                                    text = text + timeRecorderActivity.getResources().getString(R.string.ellipsis);
                                    text = TextUtils.ellipsize(text, TimeRecorderColors.dayInfoTextPaint, maxTextWidth, TextUtils.TruncateAt.END).toString();
                                }
                            }

                            canvas.drawText(text, 0, text.length(), selectedEntryDescriptionRect.left + DisplayUtils
                                    .convertDIPtoPixel(timeRecorderActivity, 6), yStartTask + lineNumber * textRowHeightTask, detailPaint);
                        }
                        lineNumber++;
                    }

                    // The cache takes whole seconds, so the truncated millis are divided by 1000
                    // and cast to int.
                    String durationString = durationFormatCache.getFormattedDuration((int) (selectedEntry.getDurationTruncatedMillis() / 1000));

                    // Times are lower-cased, e.g. "9:05 PM" becomes "9:05 pm".
                    String startTime = timeFormatCache.getFormattedDate(selectedEntry.getEntryStartMovedToCurrentTimeZone()).toLowerCase();
                    String endTime = timeFormatCache.getFormattedDate(selectedEntry.getEntryEndMovedToCurrentTimeZone()).toLowerCase();
                    entryTextPaint.setTextAlign(Paint.Align.LEFT);
                    String timeInfoText = startTime + " - " + endTime;

                    Rect rect = new Rect();
                    // The text height sizes the buttons and arrows; the width of the upper-case text
                    // places the right arrow and the split between the two navigation areas.
                    entryTextPaint.getTextBounds(timeInfoText.toUpperCase(), 0, timeInfoText.length(), rect);

                    // Text height in pixels; buttons are this plus 6 dp tall and arrows twice
                    // this, e.g. 20 px text gives 40 px arrows.
                    int textHeight = rect.bottom - rect.top;

                    int buttonHeight = (int) (textHeight + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6));

                    // Der Pfeil soll Ca 2x so hoch wie ein Zeichen der Zeitangabe
                    // sein
                    int arrowHeight = (textHeight * 2);

                    int buttonSpacerYPadding = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2);

                    int buttonSize = (int) DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 28);

                    // Navigationsbuttons positionieren.
                    int navigateLeftX = (int) (selectedEntryDescriptionRect.left + buttonSize + buttonSpacerYPadding);
                    // The arrows run from one button height above the bottom baseline to half a
                    // button height below it, and the left arrow starts after the 28 dp start/stop
                    // button plus 2 dp.
                    float navigateTop = textRectBottom - buttonHeight;
                    int navigateY = (int) navigateTop;
                    int navigateBottom = (int) (buttonHeight / 2 + textRectBottom);

                    drawableNavigateLeft.setBounds(new Rect(navigateLeftX, navigateY, navigateLeftX + arrowHeight, navigateBottom));

                    // The time text starts where the left arrow ends (less 2 dp), and the right
                    // arrow follows the upper-case text width.
                    float timeTextX = navigateLeftX + arrowHeight - buttonSpacerYPadding;
                    int navigateRightX = (int) (rect.width() + timeTextX - buttonSpacerYPadding);

                    drawableNavigateRight.setBounds(new Rect(navigateRightX, navigateY, arrowHeight + navigateRightX, navigateBottom));

                    // Bereich Navigation to Previous/Next Recording
                    int previousEntryLeft = (int) selectedEntryDescriptionRect.left + buttonSize;
                    // The split between the previous and next areas sits at the middle of the time
                    // text, and both areas cover the lower half of the detail area.
                    int navigationSplitX = (int) timeTextX + rect.width() / 2;
                    int navigationTop = (int) selectedEntryDescriptionRect.centerY();
                    // New Rect objects each draw; the touch listener reads the latest ones.
                    previousEntryRect = new Rect(previousEntryLeft, navigationTop, navigationSplitX, (int) selectedEntryDescriptionRect.bottom);
                    if (previousEntryPressed)
                    {
                        Paint pressedPaint = new Paint();
                        int previousEntryPressedColor = getResources().getColor(R.color.holo_blue_light_alphaFF);
                        pressedPaint.setColor(previousEntryPressedColor);
                        canvas.drawRect(previousEntryRect, pressedPaint);
                    }

                    // The next area mirrors the previous one's width to the right of the split:
                    // previous 40–140 gives next 140–240.
                    nextEntryRect = new Rect(navigationSplitX, navigationTop, navigationSplitX - previousEntryLeft + navigationSplitX, (int) selectedEntryDescriptionRect.bottom);
                    if (nextEntryPressed)
                    {
                        Paint pressedPaint = new Paint();
                        int nextEntryPressedColor = getResources().getColor(R.color.holo_blue_light_alphaFF);
                        pressedPaint.setColor(nextEntryPressedColor);
                        canvas.drawRect(nextEntryRect, pressedPaint);
                    }
                    // Bereich Navigation Ende


                    if (selectedEntry.getTimeZoneDiff() != 0) {
                        // Only entries recorded in a different time zone get a zone label,
                        // right-aligned to the end of the time text on the arrows' top line.
                        TextPaint p = new TextPaint(TimeRecorderColors.dayRectTimeZoneTextPaint);
                        p.setTextAlign(Paint.Align.RIGHT);
                        CharArrayList ts = new CharArrayList();
                        ts.set(DateUtil.getTimeZoneText(selectedEntry.getTimeZoneOffset()));
                        canvas.drawText(ts.getBuffer(), 0, ts.size(), timeTextX + rect.width(), navigateTop, p);
                    }

                    // Arrows and text are drawn after the pressed highlights so the highlights
                    // stay behind them.
                    drawableNavigateLeft.draw(canvas);

                    canvas.drawText(timeInfoText, 0, timeInfoText.length(), timeTextX, textRectBottom, entryTextPaint);

                    drawableNavigateRight.draw(canvas);

                    // The duration is drawn with whatever alignment the chosen paint carries,
                    // ending at durationRight.
                    TextPaint durationTextPaint = recordingEntries.contains(selectedEntry) ? TimeRecorderColors.selectedEntryRecordingDurationTextPaint : TimeRecorderColors.summaryChartDurationTextPaint;

                    float durationRight = selectedEntryDescriptionRect.right - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6);
                    if (!recordingEntries.contains(selectedEntry)) {
                        texts.set(durationString);
                        canvas.drawText(texts.getBuffer(), 0, texts.size(), durationRight, textRectBottom, durationTextPaint);
                    } else {
                        if (recordingEntries.contains(selectedEntry)) {
                            texts.set(durationString);
                            canvas.drawText(texts.getBuffer(), 0, texts.size(), durationRight, textRectBottom, durationTextPaint);
                        }
                    }

                    // Zeichne Index des Buchungsvorganges gemäss Reihenfolge auf.
                    final float recordY = textRectBottom - textRowHeightTask;

                    // A recording entry shows its 1-based place in the recording list above the
                    // duration, e.g. the second recording is the acronym followed by ".2".
                    int recordIndex = recordingEntries.indexOf(selectedEntry);
                    if (recordIndex != -1) {
                        TextPaint recordPaint = new TextPaint(TimeRecorderColors.overallRecordLineRecordIndexTextPaint);
                        recordPaint.setTextAlign(Paint.Align.RIGHT);
                        String text = getResources().getString(R.string.record_acronym) + "." + (recordIndex + 1);
                        canvas.drawText(text, 0, text.length(), durationRight, recordY, recordPaint);
                    }

                    // Two square action buttons of 40 dp sit in the top-right corner: delete on
                    // the left, edit on the right.
                    int deleteRectLeft = (int) (selectedEntryDescriptionRect.right - actionButtonSize * 2);
                    int deleteRectTop = (int) selectedEntryDescriptionRect.top;
                    int deleteRectRight = (int) (deleteRectLeft + actionButtonSize);
                    int deleteRectBottom = (int) (deleteRectTop + actionButtonSize);

                    // Only a finished entry gets a delete button; for a recording entry trashRect
                    // becomes empty, so no touch can reach delete.
                    if (!recordingEntries.contains(selectedEntry)) {
                        stopRecordingRect = new Rect();
                        trashRect.set(deleteRectLeft, deleteRectTop, deleteRectRight, deleteRectBottom);

                        if (deleteRectPressed)
                        {
                            Paint pressedPaint = new Paint();
                            int deletePressedColor = getResources().getColor(R.color.holo_blue_light_alphaFF);
                            pressedPaint.setColor(deletePressedColor);
                            canvas.drawRect(trashRect, pressedPaint);
                        }

                        // The icon is centred as a 25 dp square inside the 40 dp hit area.
                        Drawable drawableDeleteRect = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_trash);

                        float deleteIconHalf = iconSize / 2F;
                        drawableDeleteRect.setBounds(new Rect((int) (trashRect.centerX() - deleteIconHalf),

                                (int) (trashRect.centerY() - deleteIconHalf), (int) (trashRect.centerX() + deleteIconHalf),

                                (int) (trashRect.centerY() + deleteIconHalf)));

                        drawableDeleteRect.draw(canvas);

                    } else {
                        trashRect = new Rect();
                    }

                    // The start/stop button is a 28 dp square in the bottom-left corner of the
                    // detail area.
                    int mStartStopRect_Left = (int) selectedEntryDescriptionRect.left;

                    int mStartStopRect_Top = (int) (selectedEntryDescriptionRect.bottom - buttonSize);

                    // stopRecordingRect is always set here, so it always holds the current
                    // position once an entry has been drawn.
                    stopRecordingRect.set(mStartStopRect_Left, mStartStopRect_Top, mStartStopRect_Left + buttonSize, mStartStopRect_Top + buttonSize);

                    if (startStopRecordingRectPressed)
                    {
                        Paint pressedPaint = new Paint();
                        int startStopRecordingPressedColor = getResources().getColor(R.color.holo_blue_light_alphaFF);
                        pressedPaint.setColor(startStopRecordingPressedColor);
                        canvas.drawRect(stopRecordingRect, pressedPaint);
                    }

                    Paint paint = TimeRecorderColors.recordingActiveFillPaint;
                    Paint outlinePaint = TimeRecorderColors.recordingActiveOutlinePaint;

                    // White fill for the stop square or play triangle inside the button.
                    Paint p2 = new Paint();
                    p2.setColor(Color.rgb(255, 255, 255));
                    p2.setStyle(Paint.Style.FILL);
                    p2.setAntiAlias(true);

                    // Centred square of side iconSize / 3, e.g. 20 px for 60 px: the stop symbol,
                    // and the size reference for the play triangle.
                    float shorter = iconSize / 6F;
                    RectF stopButtonRect = new RectF(stopRecordingRect.centerX() - shorter, stopRecordingRect.centerY() - shorter, stopRecordingRect.centerX() + shorter, stopRecordingRect.centerY() + shorter);

                    Path tupfel = new Path();

                    // Der runde 'record' - Dreieck / Viereck
                    float halfWidth = stopRecordingRect.centerX() - selectedEntryDescriptionRect.left;
                    // halfWidth equals half the button, so the tab is a button-sized square
                    // starting at the detail area's left edge.
                    float pathTop = stopRecordingRect.centerY() - halfWidth;
                    tupfel.moveTo(selectedEntryDescriptionRect.left, pathTop);
                    float lineEndX = selectedEntryDescriptionRect.left + halfWidth * 2 - r;
                    tupfel.lineTo(lineEndX, pathTop);

                    // A quarter arc rounds the top-right corner with radius r; the top-left corner
                    // stays square.
                    tupfel.arcTo(new RectF(lineEndX - r, pathTop, lineEndX + r, pathTop + r * 2), -90, 90);

                    float pathBottom = pathTop + halfWidth * 2;
                    // The right side runs straight down, leaving the bottom-right corner square.
                    tupfel.lineTo(lineEndX + r, pathBottom);

                    tupfel.lineTo(selectedEntryDescriptionRect.left + r, pathBottom);

                    RectF mR = new RectF(selectedEntryDescriptionRect.left, pathBottom - r * 2, selectedEntryDescriptionRect.left + r * 2, pathBottom);
                    // A second quarter arc rounds the bottom-left corner before close() returns to
                    // the square top-left.
                    tupfel.arcTo(mR, 90, 90);

                    tupfel.close();

                    // A recording entry shows a stop square; in the light theme the tab is filled
                    // and outlined first and the square drawn again over its outline.
                    if (recordingEntries.contains(selectedEntry)) {

                        canvas.drawRect(stopButtonRect, p2);

                        if (TimeRecorderColors.isLightThemeEnabled()) {
                            canvas.drawPath(tupfel, paint);
                            canvas.drawPath(tupfel, outlinePaint);

                            canvas.drawRect(stopButtonRect, outlinePaint);
                            canvas.drawRect(stopButtonRect, p2);
                        }
                        canvas.drawPath(tupfel, outlinePaint);

                    } else {

                        Path tupfelInnen = new Path();

                        // Der Analoge Pfeil
                        float x = stopButtonRect.centerX();
                        float y = stopButtonRect.centerY();

                        // Play triangle 1.25 times the square's height, e.g. 25 px: it spans x -
                        // 9.4 to x + 12.5, so its apex points right.
                        float ddh = stopButtonRect.height() * 1.25f;
                        float arrowLeft = x - ddh / 4f * 3f / 2f;

                        tupfelInnen.moveTo(arrowLeft, y - ddh / 2);
                        tupfelInnen.lineTo(x + ddh / 2, y);
                        tupfelInnen.lineTo(arrowLeft, y + ddh / 2);
                        tupfelInnen.close();

                        // A non-recording entry gets the inactive fill and outline behind the
                        // white triangle.
                        canvas.drawPath(tupfel, TimeRecorderColors.recordingInactiveFillPaint);
                        canvas.drawPath(tupfel, TimeRecorderColors.recordingInactiveOutlinePaint);

                        canvas.drawPath(tupfelInnen, p2);
                    }

                    // Edit is the right-hand 40 dp square in the top row.
                    int closeEntryRectLeft = (int) (selectedEntryDescriptionRect.right - actionButtonSize);
                    int closeEntryRectTop = (int) selectedEntryDescriptionRect.top;
                    editRect.set(closeEntryRectLeft, closeEntryRectTop, (int) (closeEntryRectLeft + actionButtonSize), (int) (closeEntryRectTop + actionButtonSize));

                    if (editRectPressed)
                    {
                        Paint pressedPaint = new Paint();
                        int editPressedColor = getResources().getColor(R.color.holo_blue_light_alphaFF);
                        pressedPaint.setColor(editPressedColor);
                        canvas.drawRect(editRect, pressedPaint);
                    }

                    Drawable drawableEditRect = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_content_edit);

                    float editIconHalf = iconSize / 2F;
                    drawableEditRect.setBounds(new Rect((int) (editRect.centerX() - editIconHalf),

                            (int) (editRect.centerY() - editIconHalf), (int) (editRect.centerX() + editIconHalf),

                            (int) (editRect.centerY() + editIconHalf)));

                    drawableEditRect.draw(canvas);

                    // Ends the clip set at the save above.
                    canvas.restore();

                } else {

                    // With no selection only the centred hint is drawn, and the hit rectangles
                    // keep their earlier values.
                    float x = selectedEntryDescriptionRect.left + (selectedEntryDescriptionRect.right - selectedEntryDescriptionRect.left) / 2f;
                    float y = selectedEntryDescriptionRect.top + (selectedEntryDescriptionRect.bottom - selectedEntryDescriptionRect.top) / 2f;

                    String noSelectedEntry = timeRecorderActivity.getResources().getString(R.string.no_entry_selected);
                    canvas.drawText(noSelectedEntry, 0, noSelectedEntry.length(), x, y, TimeRecorderColors.hintPaintCenteredGray);
                }

                // Vertical totals per column appear only with columns enabled, at least one
                // flagged project, and more than one project among the columns; otherwise the
                // single day total label is used.
                if (splitRecordingsIntoColumns && flaggedProjects.size() != 0 && flaggedProjects.size() + projectsWithoutNoRecordingFlag.size() != 1) {
                    ArrayList<Task> allTasks = DataMediator.INSTANCE.getTasks();
                    ArrayList<Task> tempTaskList;
                    // Counts only the flagged projects whose summary is not null, and picks the
                    // column offset for each label.
                    int i = -1;
                    for (Project flaggedProject : flaggedProjects) {
                        tempTaskList = new ArrayList<Task>();
                        for (Task task2 : allTasks) {
                            if (task2.getProject().equals(flaggedProject)) {
                                tempTaskList.add(task2);
                            }
                        }
                        // Summary for now, restricted to this project's tasks, with the full task
                        // list as the second list.
                        Summary summary = timeRecorderActivity.calcSummary(System.currentTimeMillis(), true, tempTaskList, allTasks);
                        if (summary != null) {
                            i++;

                            String text = DataMediator.INSTANCE.getDurationFormat().format(summary.getTotalDateDuration(), "0m");
                            TimeRecorderColors.dayRectDurationTextPaint.getTextBounds(text, 0, text.length(), tempRect);
                            // Text is rotated -90° about (x, y), so it reads upward from the
                            // column's bottom; adding half the text height centres the rotated
                            // line on the bar's horizontal middle.
                            float x = recordingColumnOffsets[i] + (recordingsColumnWidth - columnInset * 2) / 2 + tempRect.height() / 2;
                            float y = entryContainer.shape.bottom - entryPadding / 2;
                            canvas.save();
                            canvas.rotate(-90, x, y);
                            canvas.drawText(text, x, y, TimeRecorderColors.dayRectDurationTextPaint);
                            canvas.restore();
                        }
                    }
                    // The remaining projects share one total, drawn in the column after the
                    // flagged ones.
                    if (!projectsWithoutNoRecordingFlag.isEmpty()) {
                        tempTaskList = new ArrayList<Task>();
                        for (Project projectWithOutNoRecordingFlgagSet : projectsWithoutNoRecordingFlag) {
                            for (Task task2 : allTasks) {
                                if (task2.getProject().equals(projectWithOutNoRecordingFlgagSet)) {
                                    tempTaskList.add(task2);
                                }
                            }
                        }
                        Summary summary = timeRecorderActivity.calcSummary(System.currentTimeMillis(), true, tempTaskList, allTasks);
                        if (summary != null) {
                            String text = DataMediator.INSTANCE.getDurationFormat().format(summary.getTotalDateDuration(), "0m");
                            TimeRecorderColors.dayRectDurationTextPaint.getTextBounds(text, 0, text.length(), tempRect);
                            float x = recordingColumnOffsets[flaggedProjects.size() - 1 + 1] + (recordingsColumnWidth - columnInset * 2) / 2 + tempRect.height() / 2;
                            float y = entryContainer.shape.bottom - entryPadding / 2;
                            canvas.save();
                            canvas.rotate(-90, x, y);
                            canvas.drawText(text, x, y, TimeRecorderColors.dayRectDurationTextPaint);
                            canvas.restore();
                        }
                    }
                } else {
                    // The day total is centred on translateX along the container's bottom padding.
                    if (!"".equals(dayTotal)) {
                        TimeRecorderColors.dayRectDurationTextPaint.getTextBounds(dayTotal, 0, dayTotal.length(), tempRect);
                        canvas.drawText(dayTotal, (float) (entryContainer.translateX - tempRect.width() / 2d), entryContainer.shape.bottom - entryPadding, TimeRecorderColors.dayRectDurationTextPaint);
                    }
                }

            }

        };

        // Transparent wrapper that stretches the panel over the full height.
        LinearLayout panelLayout = new LinearLayout(timeRecorderActivity);
        panelLayout.setOrientation(VERTICAL);

        panelLayout.setBackgroundColor(Color.TRANSPARENT);

        // Actions fire on ACTION_UP inside the rectangle last drawn; ACTION_DOWN only sets
        // highlights and records the start point.
        entryPanelView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the record line group has registered a swipe, touches are consumed without
                // any effect.
                if (timeRecorderActivity.getRecordLineGroup().hasSwiped()) {
                    return true;
                }
                // Every rectangle containing the down point is marked pressed; they do not overlap
                // as laid out, so normally at most one is.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isTrashRectPressed(motionEvent)) {
                        deleteRectPressed = true;
                    }
                    if (isStartStopRecordingRectPressed(motionEvent)) {
                        startStopRecordingRectPressed = true;
                    }
                    if (isEditRectPressed(motionEvent)) {
                        editRectPressed = true;
                    }
                    if (isNavigateToPreviousEntry(motionEvent))
                    {
                        previousEntryPressed = true;
                    }
                    if (isNavigateToNextEntry(motionEvent))
                    {
                        nextEntryPressed = true;
                    }
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    entryPanelView.postInvalidate();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    deleteRectPressed = false;
                    startStopRecordingRectPressed = false;
                    editRectPressed = false;
                    previousEntryPressed = false;
                    nextEntryPressed = false;
                    entryPanelView.postInvalidate();
                    if (isTrashRectPressed(motionEvent)) {

                        if (selectedEntry != null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
                            // Deletion only runs after confirmation.
                            builder.setTitle(R.string.delete_entry_confirmation_title).setMessage(R.string.delete_entry_confirmation_message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // This reads the selection when OK is pressed, which may
                                    // differ from when the dialog opened; a recording entry is
                                    // stopped rather than deleted.
                                    if (selectedEntry != null) {
                                        if (timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries().contains(selectedEntry)) {
                                            timeRecorderActivity.getOverallEntryTimeline().stopRecording(selectedEntry, false, false, false);
                                        } else {
                                            timeRecorderActivity.deleteEntry(selectedEntry, true);
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }

                    } else if (isStartStopRecordingRectPressed(motionEvent)) {
                        // A recording selection is stopped; otherwise a new recording starts with
                        // the selected entry's project and task.
                        LinkedList<Entry> recording_entries = timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries();
                        if (selectedEntry != null && recording_entries.contains(selectedEntry)) {
                            timeRecorderActivity.getOverallEntryTimeline().stopRecording(selectedEntry, true, false, true);
                        } else {
                            if (selectedEntry != null) {

                                Entry entry = selectedEntry;
                                // A recording that has to end first, chosen by the timeline for
                                // this line's project, is stopped before the new one starts.
                                Entry entryToStopBeforeStartingNew = timeRecorderActivity.getOverallEntryTimeline().getEntryToStopBeforeStartingNew(project);
                                if (entryToStopBeforeStartingNew != null) {

                                    timeRecorderActivity.getOverallEntryTimeline().stopRecording(entryToStopBeforeStartingNew, true, false, false);
                                }

                                timeRecorderActivity.getOverallEntryTimeline().startRecording(entry.getProject(), entry.getTask(), false);
                            }
                        }

                    } else if (isEditRectPressed(motionEvent)) {

                        if (selectedEntry != null) {
                            // The edit call is told whether the entry is still recording and opens
                            // in the RECORD view.
                            timeRecorderActivity.editEntry(selectedEntry, timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries().contains(selectedEntry), false, TimeRecorderActivity.ViewType.RECORD);
                        }

                        return true;

                    }
                    else if (isNavigateToPreviousEntry(motionEvent))
                    {

                        // Entries in the timeline's by-project order; with no selection "previous"
                        // jumps to the last one.
                        EntryContainer entryContainer = getEntryContainer(entryTimeline);
                        ArrayList<Entry> entries = entryTimeline.getEntriesSortedByProject(entryContainer.getEntries(), false);
                        if (selectedEntry == null)
                        {

                            if (!entries.isEmpty())
                            {

                                Entry latestEntry = entries.get(entries.size() - 1);
                                setSelectedEntry(latestEntry, true);

                            }

                        } else {

                            // getEntryBefore stays on the first entry when already there, so the
                            // selection does not change.
                            Entry previousEntry = getEntryBefore(entries, selectedEntry);
                            if (previousEntry != null)
                            {
                                setSelectedEntry(previousEntry, true);
                            }

                        }
                    }
                    else if (isNavigateToNextEntry(motionEvent))
                    {

                        EntryContainer entryContainer = getEntryContainer(entryTimeline);
                        ArrayList<Entry> entries = entryTimeline.getEntriesSortedByProject(entryContainer.getEntries(), false);
                        if (selectedEntry == null)
                        {

                            if (!entries.isEmpty())
                            {

                                // With no selection "next" jumps to the first entry.
                                Entry firstEntry = entries.get(0);
                                setSelectedEntry(firstEntry, true);

                            }

                        } else {

                            Entry nextEntry = getEntryAfter(entries, selectedEntry);
                            if (nextEntry != null)
                            {
                                setSelectedEntry(nextEntry, true);
                            }

                        }
                    }
                    else
                    {
                        // Tap on the bars: an exact hit, or failing that the nearest bar edge in
                        // that column. It counts only if the finger moved less than 10 px on each
                        // axis, so drags do not change the selection.
                        Entry entry = getEntryForLocation(motionEvent.getX(), motionEvent.getY(), true);
                        if (entry != null && Math.abs(motionEvent.getX() - downX) < 10 && Math.abs(motionEvent.getY() - downY) < 10) {
                            setSelectedEntry(entry, true);
                        }
                    }
                }
                return true;
            }
        });

        entryPanelView.setGravity(Gravity.CENTER_HORIZONTAL);

        ScreenUtils.getSf();

        // -1 is the MATCH_PARENT height; the outer params add weight 1 so the wrapper takes all
        // space left in this layout.
        panelLayout.addView(entryPanelView, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT, -1));

        addView(panelLayout, new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT, -1, 1));

        // Follows the recording list: old and new values are whole lists of recording entries.
        recordingEntryPropertyChangeListener = new PropertyChangeListener() {
            @SuppressWarnings("unchecked")
            public void propertyChange(PropertyChangeEvent e) {
                LinkedList<Entry> oldValue = (LinkedList<Entry>) e.getOldValue();
                LinkedList<Entry> newValue = (LinkedList<Entry>) e.getNewValue();

                // With no old list the first recording is selected; an empty new list clears the
                // selection without focus.
                if (oldValue == null) {
                    if (!newValue.isEmpty()) {
                        setSelectedEntry(newValue.getFirst(), true);
                    } else {
                        setSelectedEntry(null, false);
                    }
                } else {
                    // Entries present only in the new list are newly started; the first of them is
                    // selected. Example: old [A], new [A, B] selects B; old [A, B], new [A]
                    // selects A.
                    LinkedList<Entry> tempList = new LinkedList<Entry>(newValue);
                    tempList.removeAll(oldValue);
                    if (!tempList.isEmpty()) {
                        setSelectedEntry(tempList.getFirst(), true);
                    } else if (!newValue.isEmpty()) {
                        setSelectedEntry(newValue.getFirst(), true);
                    } else {
                        setSelectedEntry(null, false);
                    }
                }

                entryPanelView.postInvalidate();
                OverallRecordLine.this.postInvalidate();
            }
        };

        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("recordingEntries",
                recordingEntryPropertyChangeListener);

        contentPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {

                // Resetting to 0 makes the next update() repaint at once instead of waiting out
                // the countdown.
                paintWaitCount = 0;

                entryPanelView.postInvalidate();
                OverallRecordLine.this.postInvalidate();
            }
        };

        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("content",
                contentPropertyChangeListener);

        // Task state changes only need a repaint; the selection stays.
        taskStatePropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {

                entryPanelView.postInvalidate();
                OverallRecordLine.this.postInvalidate();
            }
        };

        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener("taskState",
                taskStatePropertyChangeListener);

    }

    /**
     * Height for the record line as 6.2 project rows, e.g. 6.2 * 38 px ≈ 235 px.
     */
    public int calculateEntryRectangleHeight() {
        return (int) (6.2f * textRowHeight);
    }

    /**
     * Returns a new container at today's noon, filled with the entries of the timeline's container
     * at today's midnight, or empty when there is none. Each call yields a separate container
     * object.
     */
    public EntryContainer getEntryContainer(EntryTimeline entryTimeline) {
        long dayStartMillis = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);

        entryTimeline.getEntryContainers();
        EntryContainer c = entryTimeline.getEntryContainers().getAtMillis(dayStartMillis, true);

        long todayNoonMillis = DateUtil.getDateFast(System.currentTimeMillis(), 12, 0, 0);
        final EntryContainer entryContainer = new EntryContainer(todayNoonMillis);

        if (c != null) {
            entryContainer.addAll(c.getEntries());
        }
        return entryContainer;
    }

    /**
     * When the given entry equals the selection, the stored reference is replaced so the next draw
     * shows the given instance; otherwise nothing happens. A null argument throws.
     */
    public void updateSelectedEntry(Entry entry) {
        if (entry.equals(selectedEntry)) {
            selectedEntry = entry;
        }
    }

    /**
     * Stores the selection, and passes it on to entryTimeline only when focus is true and the
     * entry is not recording. A non-null entry's ID is saved as "recordLineSelectedEntry"; null
     * leaves the saved ID as it was. Uses invalidate, which must run on the UI thread.
     */
    public void setSelectedEntry(Entry selectedEntry, boolean focus) {

        if (selectedEntry != null) {
            Logger.info(TAG, "setSelectedEntry: " + selectedEntry.getEntryStartMovedToCurrentTimeZone());
        } else {
            Logger.info(TAG, "setSelectedEntry: null");
        }
        this.selectedEntry = selectedEntry;
        if (focus) {
            if (selectedEntry != null && timeRecorderActivity != null && timeRecorderActivity.getOverallEntryTimeline() != null && timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries() != null && !timeRecorderActivity.getOverallEntryTimeline().getRecordingEntries().contains(selectedEntry)) {
                entryTimeline.setSelectedEntry(selectedEntry);
            }
        }
        if (this.selectedEntry != null) {
            SharedPreferences.Editor editor = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("recordLineSelectedEntry", this.selectedEntry.getEntryID());
            SharedPreferencesUtil.applyOrCommit(editor);
        }

        entryPanelView.invalidate();
        invalidate();
    }

    public Entry getSelectedEntry() {
        return selectedEntry;
    }

    /**
     * True when the touch lies in the close-bar drawable's current bounds.
     */
    private boolean isCloseButtonBar(MotionEvent motionEvent) {
        boolean closeButtonBarPressed = false;
        if (drawableCloseButtonBar.getBounds().contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            closeButtonBarPressed = true;
        }
        return closeButtonBarPressed;
    }

    /**
     * Coordinates are truncated to int before testing; a rectangle set to empty matches nothing.
     */
    private boolean isTrashRectPressed(MotionEvent motionEvent) {
        boolean deleteButtonPressed = false;
        if (trashRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            deleteButtonPressed = true;
        }
        return deleteButtonPressed;
    }

    /**
     * Tests the start/stop rectangle from the last draw with a selection.
     */
    private boolean isStartStopRecordingRectPressed(MotionEvent motionEvent) {
        boolean startStopButtonPressed = false;
        if (stopRecordingRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            startStopButtonPressed = true;
        }
        return startStopButtonPressed;
    }

    /**
     * Tests the edit rectangle; it stays in place for recording and finished entries alike.
     */
    private boolean isEditRectPressed(MotionEvent motionEvent) {
        boolean closeEntryButtonPressed = false;
        if (editRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            closeEntryButtonPressed = true;
        }
        return closeEntryButtonPressed;
    }

    /**
     * The next area lies right of the time text's middle in the lower half of the detail area.
     */
    private boolean isNavigateToNextEntry(MotionEvent motionEvent)
    {
        boolean nextEntryPressed = false;
        if (nextEntryRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {

            nextEntryPressed = true;

        }

        return nextEntryPressed;
    }

    /**
     * The previous area lies left of the time text's middle, starting after the start/stop button.
     */
    private boolean isNavigateToPreviousEntry(MotionEvent motionEvent)
    {
        boolean previousEntryPressed = false;
        if (previousEntryRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {

            previousEntryPressed = true;

        }

        return previousEntryPressed;
    }

    /**
     * Fills the given rect from tf and returns it. Example sf 1: tf 56.25, right = width - 140.6,
     * bottom 132.5, then moved to (14.06, 14.06).
     */
    private RectF getSelectedEntryDescriptionRectOLD(RectF rect, float sf) {

        float tf = scale * scale * 25f * sf;

        rect.left = 0;
        rect.top = 0;
        rect.right = entryPanelView.getWidth() - tf * 2f - tf / 2f - tf / 4f;
        rect.bottom = tf * 2f + 20f;

        final float offsetBetterVisuallyDeletingOfLeftCorner = tf / 4f;

        rect.offsetTo(offsetBetterVisuallyDeletingOfLeftCorner, offsetBetterVisuallyDeletingOfLeftCorner);

        return rect;
    }

    /**
     * Fixed strip from x 5 to 45, with the vertical span of the given description rect.
     */
    private RectF getPreviousEntryRect(RectF previousEntryRect, RectF selectedEntryDescriptionRect) {
        previousEntryRect.left = 5;
        previousEntryRect.top = selectedEntryDescriptionRect.top + 0;
        previousEntryRect.right = 45;
        previousEntryRect.bottom = selectedEntryDescriptionRect.bottom - 0;
        return previousEntryRect;
    }
    /**
     * Strip 39 px wide, starting 10 px right of the description rect.
     */
    private RectF getNextEntryRect(RectF nextEntryRect, RectF selectedEntryDescriptionRect) {
        nextEntryRect.left = selectedEntryDescriptionRect.right + 10;
        nextEntryRect.top = selectedEntryDescriptionRect.top + 0;
        nextEntryRect.right = selectedEntryDescriptionRect.right + 10 + 39;
        nextEntryRect.bottom = selectedEntryDescriptionRect.bottom - 0;
        return nextEntryRect;
    }

    /**
     * Returns the entry before currentEntry. The first entry, or an entry not in the list, yields
     * the first entry; an empty or null list yields null. Example [A, B, C]: C gives B, A gives A.
     */
    public Entry getEntryBefore(ArrayList<Entry> entries, Entry currentEntry) {

        if (entries != null) {
            // Starting at index 1 means a match always has a predecessor.
            for (int i = 1; i < entries.size(); i++) {
                if (currentEntry.equals(entries.get(i))) {
                    currentEntry = entries.get(i - 1);
                    return currentEntry;
                }
            }

            // Reached when currentEntry is first or missing.
            if (!entries.isEmpty()) {
                currentEntry = entries.get(0);
                return currentEntry;
            }

        }
        return null;
    }

    /**
     * Mirror of getEntryBefore: B gives C, C gives C, and an entry not in the list gives the last
     * one.
     */
    public Entry getEntryAfter(ArrayList<Entry> entries, Entry currentEntry) {

        if (entries != null) {
            // Starts one before the end so i + 1 is always in range.
            for (int i = entries.size() - 2; i >= 0; i--) {
                if (currentEntry.equals(entries.get(i))) {
                    currentEntry = entries.get(i + 1);
                    return currentEntry;
                }
            }

            if (!entries.isEmpty()) {
                currentEntry = entries.get(entries.size() - 1);
                return currentEntry;
            }

        }
        return null;
    }

    /**
     * Uses the rectangles from the last draw, so entries not drawn yet, with empty shapes, are
     * never found.
     */
    private Entry getEntryForLocation(float x, float y, boolean fuzzy) {

        EntryContainer entryContainer = getEntryContainer(entryTimeline);

        ArrayList<Entry> entries = entryContainer.getEntries();
        Entry entry;

        int count = entries.size();
        for (int i = 0; i < count; i++) {

            entry = entries.get(i);

            // An exact hit inside a bar wins at once, in list order.
            if (!entry.getShape(false).isEmpty() && entry.getShape(false).contains(x, y)) {
                return entry;
            }
        }

        // Fuzzy fallback: among bars whose x range, widened by 3 px, holds x, the one whose top or
        // bottom edge is vertically nearest. Example y = 150 with bars ending at 140 and starting
        // at 170 picks the first.
        if (fuzzy) {

            ArrayList<Entry> entries2 = entryContainer.getEntries();

            double dd = Double.MAX_VALUE;

            Entry nearestEntry = null;

            RectF shape;

            int count2 = entries2.size();
            for (int i = 0; i < count2; i++) {
                entry = entries2.get(i);

                shape = entry.getShape(false);

                if (shape.isEmpty())
                    continue;

                // Only the tapped column counts, so a nearer bar in another column is ignored.
                if (shape.left - 3 <= x && shape.right + 3 >= x) {

                    double d1 = Math.abs(shape.top - y);

                    if (d1 < dd) {
                        dd = d1;
                        nearestEntry = entry;
                    }

                    // Both edges are checked, so a tap below a bar can still pick it by its
                    // bottom.
                    double d2 = Math.abs(shape.bottom - y);

                    if (d2 < dd) {
                        dd = d2;
                        nearestEntry = entry;
                    }
                }
            }

            if (nearestEntry != null) {

                return nearestEntry;
            }
        }

        return null;

    }

    /**
     * The project taken from entryTimeline at construction.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Removes the three listeners; they are inner classes holding this view, so without this the
     * timeline keeps the view reachable.
     */
    public void dispose() {
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("content",
                contentPropertyChangeListener);
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("recordingEntries",
                recordingEntryPropertyChangeListener);
        timeRecorderActivity.getOverallEntryTimeline().removePropertyChangeListener("taskState",
                taskStatePropertyChangeListener);
    }

    /**
     * Repaints at most once in 51 calls, and drops a selection whose start is no longer today
     * before repainting.
     */
    public void update() {
        // After a repaint the count is 50 and each call lowers it by one, so the 51st call drops
        // below 0; a reset to 0 makes the very next call repaint.
        if (--paintWaitCount < 0) {
            if (selectedEntry != null && !DateUtil.isToday(selectedEntry.getEntryStartMovedToCurrentTimeZone())) {
                selectedEntry = null;
            }

            repaint();

            paintWaitCount = 50;
        }
    }

    /**
     * postInvalidate may be called from any thread; both the panel and this layout are queued for
     * redrawing.
     */
    public void repaint() {
        entryPanelView.postInvalidate();
        OverallRecordLine.this.postInvalidate();
    }

    /**
     * Only stores the text; it appears on the next draw, and only when column totals are not
     * drawn.
     */
    public void setDayTotal(String total, int projectColorInteger) {
        dayTotal = total;

    }

}
