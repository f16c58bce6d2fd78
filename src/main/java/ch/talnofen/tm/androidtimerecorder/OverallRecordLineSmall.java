/*
 * Draws a compact one-row summary of time recording: the selected running record's number, its
 * start and end time with its duration, and today's total time with the entry count. Three
 * custom-drawn TextViews share selectedRecordingEntryIndex. The draw code clamps it to the static
 * EntryTimeline.getRecordingEntries() list, the switch panel's tap moves it to the next record,
 * and the time panel's tap opens that record for editing. Listeners on the overall timeline's
 * "recordingEntries", "content" and "taskState" properties request repaints, while update()
 * throttles periodic repaints through paintWaitCount. setDayTotal feeds the right-hand total
 * panel, and showEditRecordTip launches a delayed guidance overlay pointing at the two left
 * panels.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.guide.TipData;
import ch.talnofen.tm.androidtimerecorder.guide.UserGuidanceActivity;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.util.CharArrayList;
import ch.talnofen.tm.androidtimerecorder.util.DateFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class OverallRecordLineSmall extends LinearLayout {
    private static final String TAG = "OverallRecordLineSmall";

    private TimeRecorderActivity timeRecorderActivity;

    private LinearLayout linearLayoutEntryPanelView;
    private TextView entryPanelViewRecordSwitch;
    private TextView entryPanelViewRecordTime;
    private TextView entryPanelViewTotalTime;

    private EntryTimeline entryTimeline;
    private PropertyChangeListener recordingEntryPropertyChangeListener;
    private PropertyChangeListener contentPropertyChangeListener;
    private PropertyChangeListener taskStatePropertyChangeListener;

    private Project project;

    /**
     * Countdown used by update() to skip repaints. It starts at 0, so the first update() call
     * repaints, and the "content" listener sets it back to 0 to force the next one.
     */
    private int paintWaitCount;

    /**
     * Position in the static recording-entries list shown by both left panels, or -1 when nothing
     * is recording. The draw code and the touch listeners read and write it, and onDraw clamps it
     * into range.
     */
    private int selectedRecordingEntryIndex = -1;


    /**
     * Preformatted total for today, set through setDayTotal. The empty string is replaced by "0"
     * on the next draw of the total panel.
     */
    private String dayTotal;
    private int entryCountTotal;

    /**
     * Character buffer reused on every draw of the record time panel: set() replaces its content
     * and add() appends to it before it is drawn from getBuffer() with size().
     */
    private CharArrayList texts;

    private final DateFormat dayFormat;
    /**
     * The device's locale time format. It backs timeFormatCache, which formats the record's start
     * and end times.
     */
    private final DateFormat timeFormat;

    private DurationFormatCache durationFormatCache;
    private DateFormatCache timeFormatCache;
    
    public OverallRecordLineSmall(TimeRecorderActivity timeRecorderActivity, EntryTimeline entryTimeline) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;
        this.entryTimeline = entryTimeline;

        project = entryTimeline.getProject();

        linearLayoutEntryPanelView = new LinearLayout(timeRecorderActivity);

        setBackgroundColor(TimeRecorderColors.colorOverallRecordLineSmallBackground);

        dayTotal = "";
        entryCountTotal = 0;
        texts = new CharArrayList();

        dayFormat = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.dayFormat));
        timeFormat = android.text.format.DateFormat.getTimeFormat(timeRecorderActivity);
        
        durationFormatCache = new DurationFormatCache(10, DurationFormatCache.FormatType.HOUR_MINUTE);
        timeFormatCache = new DateFormatCache(10, timeFormat);


        setOrientation(LinearLayout.VERTICAL);

        
        // Six density-independent pixels converted to pixels. This value is the horizontal padding
        // around the text, the extra panel height, and, divided by four, the lift of the text
        // baseline above minHeight.
        final float insets = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6d);
        // Height of one text line of the header paint, taken as |top| + |bottom| because the
        // font-metric top is negative. The baseline is drawn at minHeight - insets/4, and every
        // panel is minHeight + insets tall.
        final float minHeight = Math.abs(TimeRecorderColors.textPaintTotalTimeHeader.getFontMetrics().top) + Math.abs(TimeRecorderColors.textPaintTotalTimeHeader.getFontMetrics().bottom); 



        // Left panel showing the record acronym with a 1-based index, for example index 1 gives
        // "<acronym>.2:". After drawing, it sets its own width to the measured text width plus two
        // insets, which replaces the initial width of 1.
        entryPanelViewRecordSwitch = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                Rect outRect = new Rect();
                TimeRecorderColors.overallRecordLineSmallRecordIndexTextPaint.getTextBounds("X", 0, 1, outRect);

                timeRecorderActivity.getOverallEntryTimeline();
                LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
                // The clamping below keeps the index valid as records start and stop. Empty list
                // gives -1, and -1 on a non-empty list becomes 0. An index past the end drops to
                // the last entry: index 2 with two records left becomes 1.
                if (recordingEntries.isEmpty()) {
                    selectedRecordingEntryIndex = -1;
                } else {
                    // The active fill is painted only while at least one record is running, so the
                    // panel shows its plain selector background when idle.
                    canvas.drawRect(0f, 0f, getWidth(), getHeight(), TimeRecorderColors.recordingActiveFillPaint);

                    if (selectedRecordingEntryIndex == -1) {
                        selectedRecordingEntryIndex = 0;
                    }
                    if (selectedRecordingEntryIndex > recordingEntries.size() - 1) {
                        selectedRecordingEntryIndex = recordingEntries.size() - 1;
                    }
                    if (selectedRecordingEntryIndex >= 0) {
                        String text = getResources().getString(R.string.record_acronym) + "." + (selectedRecordingEntryIndex + 1) + ":";
                        canvas.drawText(text, 0, text.length(), 5f, minHeight - insets / 4, TimeRecorderColors.overallRecordLineSmallRecordIndexTextPaint);
                        TimeRecorderColors.overallRecordLineSmallRecordIndexTextPaint.getTextBounds(text, 0, text.length(), outRect);

                        entryPanelViewRecordSwitch.setWidth(Math.abs((int) (outRect.width() + insets * 2f)));
                    }
                }
            }
        };
        entryPanelViewRecordSwitch.setClickable(true);
        entryPanelViewRecordSwitch.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_button_bar_selector_blue));

        // Middle panel showing "start - end", an arrow and the duration of the selected record. It
        // repeats the same clamping of selectedRecordingEntryIndex as the switch panel, so either
        // panel can correct it, whichever draws first.
        entryPanelViewRecordTime = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                timeRecorderActivity.getOverallEntryTimeline();
                LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
                timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().getSelectedEntry();
                if (recordingEntries.isEmpty()) {
                    selectedRecordingEntryIndex = -1;
                } else {
                    canvas.drawRect(0f, 0f, getWidth(), getHeight(), TimeRecorderColors.recordingActiveFillPaint);

                    if (selectedRecordingEntryIndex == -1) {
                        selectedRecordingEntryIndex = 0;
                    }
                    if (selectedRecordingEntryIndex > recordingEntries.size() - 1) {
                        selectedRecordingEntryIndex = recordingEntries.size() - 1;
                    }
                    if (selectedRecordingEntryIndex >= 0) {
                        Entry activeEntry = recordingEntries.get(selectedRecordingEntryIndex);

                        // The truncated duration is converted from milliseconds to whole seconds
                        // for the hour-minute duration cache. For example, 2,700,000 ms becomes
                        // 2700 s.
                        String formattedDuration = durationFormatCache.getFormattedDuration((int) (activeEntry.getDurationTruncatedMillis() / 1000L));
                        // Start and end are lower-cased, so AM/PM markers from the locale format
                        // appear in lower case.
                        String timeStart = timeFormatCache.getFormattedDate(activeEntry.getEntryStart()).toLowerCase();
                        String timeEnd = timeFormatCache.getFormattedDate(activeEntry.getEntryEnd()).toLowerCase();

                        // The shared projectNameRecordingTextPaint is switched to LEFT here and
                        // set back to RIGHT at the end of this branch, leaving it right-aligned
                        // afterwards.
                        TimeRecorderColors.projectNameRecordingTextPaint.setTextAlign(Paint.Align.LEFT);
                        String text = timeStart + " - " + timeEnd;
                        texts.set(text);
                        texts.add(" \u2192");
                        texts.add(formattedDuration);

                        canvas.drawText(texts.getBuffer(), 0, texts.size(), 0f, minHeight - insets / 4, TimeRecorderColors.overallRecordLineSmallRecordingTextPaint);


                        Rect outRect = new Rect();
                        // The text is measured with the header paint, and that width plus two
                        // insets becomes this panel's width. The panel grows or shrinks to fit
                        // each new time string.
                        TimeRecorderColors.textPaintTotalTimeHeader.getTextBounds(texts.getBuffer(), 0, texts.size(), outRect);
                        entryPanelViewRecordTime.setWidth((int) Math.abs(outRect.width() + insets * 2f));

                        TimeRecorderColors.projectNameRecordingTextPaint.setTextAlign(Paint.Align.RIGHT);
                    }
                }
            }
        };
        entryPanelViewRecordTime.setClickable(true);
        entryPanelViewRecordTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.entry_button_bar_selector_blue));

        // Right-hand panel drawn from right to left: entry count, "#:", the day total, then the
        // "today total" label. The width of "X" serves as the gap unit between the items.
        entryPanelViewTotalTime = new TextView(timeRecorderActivity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                // A copy of the header paint, so that setting RIGHT alignment on it does not
                // change the shared TimeRecorderColors instance.
                TextPaint textPaintDuration = new TextPaint(TimeRecorderColors.textPaintTotalTimeHeader);

                Rect outRect = new Rect();
                TimeRecorderColors.overallRecordLineSmallRecordIndexTextPaint.getTextBounds("X", 0, 1, outRect);
                float charWidth = outRect.width();

                if ("".equals(dayTotal)) {
                    dayTotal = "0";
                }
                
                textPaintDuration.setTextAlign(Paint.Align.RIGHT);
                // The shared small header paint is set to RIGHT for this draw and restored to LEFT
                // at the end of onDraw.
                TimeRecorderColors.textPaintTotalTimeHeaderSmall.setTextAlign(Paint.Align.RIGHT);
                
                // texts are right aligned and drawn from right to left
                float pos = getWidth() - insets;
                
                String text = String.valueOf(entryCountTotal);
                canvas.drawText(text, pos, minHeight - insets / 4f, textPaintDuration);
                textPaintDuration.getTextBounds(text, 0, text.length(), outRect);

                // Steps left past the drawn count plus one char gap. For example, with width 300
                // px and insets 12 px, the count ends at 288 px. A count 20 px wide with an 8 px
                // gap moves pos to 260 px for "#:".
                pos -= outRect.width() + charWidth;
                text = "#:";
                canvas.drawText(text, pos, minHeight - insets / 4f, TimeRecorderColors.textPaintTotalTimeHeaderSmall);
                
                TimeRecorderColors.textPaintTotalTimeHeaderSmall.getTextBounds(text, 0, text.length(), outRect);
                // Two char gaps separate "#:" from the day total, one more than between the count
                // and "#:".
                pos -= outRect.width() + 2f * charWidth;
                text = dayTotal;
                canvas.drawText(text, pos, minHeight - insets / 4f, textPaintDuration);
                textPaintDuration.getTextBounds(text, 0, text.length(), outRect);


                text = String.valueOf(getResources().getText(R.string.todayTotal));
                // The label is right-aligned one char gap left of the day total, whose width was
                // just measured into outRect.
                canvas.drawText(text, pos - outRect.width() - charWidth, minHeight - insets / 4f, TimeRecorderColors.textPaintTotalTimeHeaderSmall);
                TimeRecorderColors.textPaintTotalTimeHeaderSmall.setTextAlign(Paint.Align.LEFT);
            }
        };



        // On finger-up, moves the selection to the next running record and wraps from the last to
        // the first. With three records, index 2 becomes 0. A -1 index on a non-empty list becomes
        // 0. Returning false leaves the event unconsumed.
        entryPanelViewRecordSwitch.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    timeRecorderActivity.getOverallEntryTimeline();
                    LinkedList<Entry> recordingEntries = EntryTimeline.getRecordingEntries();
                    if (!recordingEntries.isEmpty()) {
                        if (selectedRecordingEntryIndex != -1) {
                            Entry activeEntry = recordingEntries.get(selectedRecordingEntryIndex);

                            // switch to the next recording entry, wrapping around at the end
                            for (Entry entry : recordingEntries) {
                                // The position is found again by equals and indexOf, which return
                                // the first matching entry. The loop returns as soon as it has
                                // advanced the index.
                                if (entry.equals(activeEntry)) {
                                    int index = recordingEntries.indexOf(entry);

                                    index++;
                                    if (index == recordingEntries.size()) {
                                        index = 0;
                                    }

                                    selectedRecordingEntryIndex = index;
                                    return false;
                                }
                            }
                        } else {
                            selectedRecordingEntryIndex = 0;
                        }
                    }
                }
                return false;
            }
        });

        // On finger-up, opens the selected running record in the entry editor. The chain of checks
        // ensures the activity, the timeline and the list exist, and that the index is still
        // inside the list, which can have shrunk since the last draw.
        entryPanelViewRecordTime.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (selectedRecordingEntryIndex != -1) {
                        if (timeRecorderActivity != null && timeRecorderActivity.getOverallEntryTimeline() != null) {
                            timeRecorderActivity.getOverallEntryTimeline();
                            if (EntryTimeline.getRecordingEntries() != null) {
                                timeRecorderActivity.getOverallEntryTimeline();
                                if (EntryTimeline.getRecordingEntries().size() > selectedRecordingEntryIndex) {
                                    timeRecorderActivity.getOverallEntryTimeline();
                                    Entry yetActiveEntry = EntryTimeline.getRecordingEntries().get(selectedRecordingEntryIndex);
                                    if (yetActiveEntry != null) {
                                        timeRecorderActivity.editEntry(yetActiveEntry, true, false, TimeRecorderActivity.ViewType.RECORD);
                                    }
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });


        // Transparent vertical wrapper holding the horizontal row of three panels. LinearLayout is
        // horizontal by default, so linearLayoutEntryPanelView lays them out side by side.
        LinearLayout innerLinearLayout = new LinearLayout(timeRecorderActivity);
        innerLinearLayout.setOrientation(VERTICAL);
        innerLinearLayout.setBackgroundColor(Color.TRANSPARENT);

        entryPanelViewTotalTime.setGravity(Gravity.CENTER_HORIZONTAL);

        int height = (int) (minHeight + insets);
        

        // The two left panels start 1 px wide and widen themselves in onDraw to fit their text.
        // The total panel is added with MATCH_PARENT and takes the rest of the row.
        entryPanelViewRecordTime.setWidth(1);
        entryPanelViewRecordTime.setHeight(height);

        entryPanelViewRecordSwitch.setWidth(1);
        entryPanelViewRecordSwitch.setHeight(height);

        entryPanelViewTotalTime.setWidth(1);
        entryPanelViewTotalTime.setHeight(height);


        linearLayoutEntryPanelView.addView(entryPanelViewRecordSwitch, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayoutEntryPanelView.addView(entryPanelViewRecordTime, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayoutEntryPanelView.addView(entryPanelViewTotalTime, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        innerLinearLayout.addView(linearLayoutEntryPanelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(innerLinearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));


        // Reacts to changes of the running-records list by choosing an entry to report through
        // setSelectedEntry. It prefers the first newly added record, then the first record in the
        // list, and otherwise null. setSelectedEntry only logs and invalidates; the shown index
        // itself is corrected by the clamping in onDraw.
        recordingEntryPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                @SuppressWarnings("unchecked") LinkedList<Entry> oldValue = (LinkedList<Entry>) evt.getOldValue();
                @SuppressWarnings("unchecked") LinkedList<Entry> newValue = (LinkedList<Entry>) evt.getNewValue();

                if (oldValue == null) {
                    if (!newValue.isEmpty()) {
                        setSelectedEntry(newValue.getFirst(), true);
                    } else {
                        setSelectedEntry(null, false);
                    }
                } else {
                    // prefer a newly added recording entry
                    LinkedList<Entry> copy = new LinkedList<Entry>(newValue);
                    // Leaves only records that were not there before. For example, old [A] and new
                    // [A, B] give [B], so a freshly started record is selected.
                    copy.removeAll(oldValue);

                    if (!copy.isEmpty()) {
                        setSelectedEntry(copy.getFirst(), true);
                    } else {
                        if (!newValue.isEmpty()) {
                            setSelectedEntry(newValue.getFirst(), true);
                        } else {
                            setSelectedEntry(null, false);
                        }
                    }
                }

                // postInvalidate, unlike invalidate, may be called from a thread other than the UI
                // thread.
                linearLayoutEntryPanelView.postInvalidate();

                OverallRecordLineSmall.this.postInvalidate();
            }
        };
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener(
                "recordingEntries", recordingEntryPropertyChangeListener);

        contentPropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Resetting the countdown makes the next update() call go to -1 and repaint at
                // once, instead of waiting out the throttle.
                paintWaitCount = 0;

                linearLayoutEntryPanelView.postInvalidate();

                OverallRecordLineSmall.this.postInvalidate();
            }
        };
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener(
                "content", contentPropertyChangeListener);


        taskStatePropertyChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                linearLayoutEntryPanelView.postInvalidate();

                OverallRecordLineSmall.this.postInvalidate();
            }
        };
        timeRecorderActivity.getOverallEntryTimeline().addPropertyChangeListener(
                "taskState", taskStatePropertyChangeListener);

        


    }
    
    /**
     * Does nothing unless the "ShowUserGuidanceTips" preference is true. Otherwise it schedules a
     * check on the main thread after 500 ms. The check needs the small overall line to be the
     * current visibility and at least one running record. The edit and switch tips are offered
     * only when the task-options tip is suppressed or temporarily hidden. The switch tip also
     * needs more than one running record. Any Throwable in the scheduled code is logged rather
     * than thrown.
     */
    public void showEditRecordTip() {
        final SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
        if (!preferences.getBoolean("ShowUserGuidanceTips", false)) {
            return;
        }


        // The Handler is bound to the main looper, so the Runnable runs on the UI thread. Screen
        // positions are therefore read 500 ms after this call.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (timeRecorderActivity.getRecordLineGroup().getOverallRecordLineVisibilityCurrent() == RecordLineGroup.OverallRecordLineVisibility.SMALL) {
                        timeRecorderActivity.getOverallEntryTimeline();
                        int recordingEntriesCount = EntryTimeline.getRecordingEntries().size();

                        if (recordingEntriesCount == 0) {
                            return;
                        }

                        // A tip counts as wanted unless its preference marks it suppressed or
                        // DataMediator reports it as temporarily hidden.
                        boolean showTaskOptionsTip = !preferences.getBoolean("SuppressUserGuidanceTip_TaskOptions", false);
                        if (DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_TaskOptions")) {
                            showTaskOptionsTip = false;
                        }

                        boolean showEditRecordTip = !preferences.getBoolean("SuppressUserGuidanceTip_EditRecordSmall", false);
                        if (DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_EditRecordSmall")) {
                            showEditRecordTip = false;
                        }

                        boolean showSwitchRecordTip = !preferences.getBoolean("SuppressUserGuidanceTip_SwitchRecordSmall", false);
                        if (DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_SwitchRecordSmall")) {
                            showSwitchRecordTip = false;
                        }


                        if (!showTaskOptionsTip && (showEditRecordTip || showSwitchRecordTip)) {
                            Bundle extras = new Bundle();

                            if (showEditRecordTip) {
                                // The status bar height is subtracted from every vertical screen
                                // coordinate passed to TipData.
                                int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());

                                // The panel is reached through the record line group's small line
                                // rather than through this instance.
                                TextView recordInfo = timeRecorderActivity.getRecordLineGroup().getOverallRecordLineSmall().getEntryPanelViewRecordTime();
                                int[] offsets = new int[2];
                                recordInfo.getLocationOnScreen(offsets);

                                // Keys are the current bundle size as a string, so the first tip
                                // is stored under "0" and a second under "1". TipData receives the
                                // panel's horizontal centre and bottom edge, the tip text,
                                // position and size, then its left, right, top and bottom bounds,
                                // and the preference key for suppressing it.
                                extras.putParcelable("" + extras.size(), new TipData(offsets[0] + recordInfo.getWidth() / 2,
                                        offsets[1] + recordInfo.getHeight() - statusBarHeight,
                                        getResources().getString(R.string.tipEditRecordSmall),
                                        TipData.PPOS_TOP_LEFT, DisplayUtils.convertSPtoPixel(OverallRecordLineSmall.this.getContext(), 30d),
                                        offsets[0], offsets[0] + recordInfo.getWidth(),
                                        offsets[1] - statusBarHeight, offsets[1] + recordInfo.getHeight() - statusBarHeight,
                                        "SuppressUserGuidanceTip_EditRecordSmall"));
                            }
                            if (showSwitchRecordTip && recordingEntriesCount > 1) {
                                int statusBarHeight = DisplayUtils.getStatusBarHeight(getContext());

                                TextView recordSwitch = timeRecorderActivity.getRecordLineGroup().getOverallRecordLineSmall().getEntryPanelViewRecordSwitch();
                                int[] offsets = new int[2];
                                recordSwitch.getLocationOnScreen(offsets);

                                extras.putParcelable("" + extras.size(), new TipData(offsets[0] + recordSwitch.getWidth() / 2,
                                        offsets[1] + recordSwitch.getHeight() - statusBarHeight,
                                        getResources().getString(R.string.tipSwitchRecordSmall),
                                        TipData.PPOS_TOP_LEFT, DisplayUtils.convertSPtoPixel(OverallRecordLineSmall.this.getContext(), 30d),
                                        offsets[0], offsets[0] + recordSwitch.getWidth(),
                                        offsets[1] - statusBarHeight, offsets[1] + recordSwitch.getHeight() - statusBarHeight,
                                        "SuppressUserGuidanceTip_SwitchRecordSmall"));
                            }


                            // The guidance activity starts only if at least one tip was added.
                            // With a single running record and the edit tip suppressed, nothing is
                            // shown.
                            if (!extras.isEmpty()) {
                                extras.putString("ViewType", TimeRecorderActivity.ViewType.RECORD.name());
                                extras.putBoolean("suppressSyncOnResume", true);
                                Intent userGuidanceActivity = new Intent(timeRecorderActivity, UserGuidanceActivity.class);
                                userGuidanceActivity.putExtras(extras);

                                // The in-process flag is set in DataMediator before the guidance
                                // activity is started.
                                DataMediator.INSTANCE.setUserGuidanceTipInProcess(true);

                                timeRecorderActivity.startActivityForResult(userGuidanceActivity, 0);
                                timeRecorderActivity.overridePendingTransition(R.anim.fade_in, 0);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, "Error on UserGuidanceTip", e);
                }
            }
        }, 500L);
    }


    /**
     * Builds a new container dated at noon today. It holds the entries of the timeline's container
     * found at today's midnight, if any, followed by additionalEntries. The entryTimeline
     * parameter hides the field of the same name.
     */
    public EntryContainer getEntryContainer(LinkedList<Entry> additionalEntries, EntryTimeline entryTimeline) {
        long currentDateTimeZero = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0);
        EntryContainer entryContainer = entryTimeline.getEntryContainers().getAtMillis(currentDateTimeZero, true);

        EntryContainer result = new EntryContainer(DateUtil.getDateFast(System.currentTimeMillis(), 12, 0, 0));

        if (entryContainer != null) {
            result.addAll(entryContainer.getEntries());
        }
        result.addAll(additionalEntries);

        return result;
    }

    /**
     * Logs the entry's start moved to the current time zone, or "null", then invalidates the row
     * and all three panels. isActive is not read here. Because it uses invalidate rather than
     * postInvalidate, callers are on the UI thread in Android's model.
     */
    public void setSelectedEntry(Entry selectedEntry, boolean isActive) {
        if (selectedEntry != null) {
            Logger
                    .info(TAG, "setSelectedEntry: " + selectedEntry.getEntryStartMovedToCurrentTimeZone());
        } else {
            Logger.info(TAG, "setSelectedEntry: null");
        }

        linearLayoutEntryPanelView.invalidate();
        entryPanelViewRecordTime.invalidate();
        entryPanelViewRecordSwitch.invalidate();
        entryPanelViewTotalTime.invalidate();
        OverallRecordLineSmall.this.invalidate();
    }

    public Project getProject() {
        return project;
    }

    // repaints only every 50th call unless the content changed
    public void update() {
        // After a repaint the counter is 50. Fifty more calls take it down to 0, and the next call
        // reaches -1, repaints and resets it to 50.
        paintWaitCount--;

        if (paintWaitCount < 0) {
            linearLayoutEntryPanelView.postInvalidate();

            OverallRecordLineSmall.this.postInvalidate();

            paintWaitCount = 50;
        }
    }

    /**
     * Stores the preformatted total and the count for the right-hand panel and invalidates only
     * that panel. An empty total is shown as "0".
     */
    public void setDayTotal(String dayTotal, int entryCountTotal) {
        this.dayTotal =dayTotal;
        this.entryCountTotal = entryCountTotal;
        entryPanelViewTotalTime.invalidate();
    }

    /**
     * Used by showEditRecordTip to read this panel's screen position and size for the switch tip.
     */
    public TextView getEntryPanelViewRecordSwitch() {
        return entryPanelViewRecordSwitch;
    }

    /**
     * Used by showEditRecordTip to read this panel's screen position and size for the edit tip.
     */
    public TextView getEntryPanelViewRecordTime() {
        return entryPanelViewRecordTime;
    }
}
