/*
 * Vertical container stacking three parts: the overall record line at natural height, a scrolling
 * list of RecordLines filling the rest, and a backup hint that starts hidden. Record lines come
 * from the activity's EntryTimelineControl. addEntryTimeline replaces each timeline's RecordLine
 * and carries over its tasks. recreateEntryTimelines rebuilds the list the same way. update is
 * called repeatedly but recomputes the day total only every 50th call. dispose releases the
 * overall line and the record lines currently in the list.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class RecordLineGroup extends LinearLayout {

    private ScrollView scrollView;
    private LinearLayout list;
    private TimeRecorderActivity timeRecorderActivity;
    /**
     * Counts down update calls until the next recomputation. It starts at 0, so the first call
     * recomputes.
     */
    private int updateWaitCount;
    private OverallRecordLine overallRecordLine;
    /**
     * Made visible by showBackupTipWhenDesired. Tapping it opens the backup tip dialog.
     */
    private View backupHintView;

    public RecordLineGroup(@NotNull final TimeRecorderActivity timeRecorderActivity) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;

        setOrientation(VERTICAL);

        EntryTimelineControl etc = timeRecorderActivity.getEntryTimelineControl();

        overallRecordLine = new OverallRecordLine(timeRecorderActivity, etc, etc.getOverallTimeline());
        // Weight 0 keeps this line at its wrapped height. The scroll view, added with weight 1,
        // takes the remaining space.
        addView(overallRecordLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));

        scrollView = new ScrollView(timeRecorderActivity) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);

                // Any scroll removes the overall line's button bar.
                timeRecorderActivity.getRecordLineGroup().getOverallRecordLine().removeButtonBar();
            }
        };
        list = new LinearLayout(timeRecorderActivity);
        list.setOrientation(VERTICAL);

        // Every timeline gets a RecordLine here, but addEntryTimeline only puts some of them into
        // the list.
        ArrayList<EntryTimeline> timelines = etc.getTimelines();
        int timelinesSize = timelines.size();
        for (int i = 0; i < timelinesSize; i++) {
            addEntryTimeline(timeRecorderActivity, timelines.get(i));
        }

        scrollView.addView(list);

        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        // Inflated without a parent and then added last, so it sits below the scroll view. It
        // stays GONE until showBackupTipWhenDesired.
        backupHintView = timeRecorderActivity.getLayoutInflater().inflate(R.layout.backup_hint, null);
        addView(backupHintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
        backupHintView.setVisibility(View.GONE);
        backupHintView.setClickable(true);
        backupHintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);

                builder.setTitle(R.string.tip_title);

                LayoutInflater factory = (LayoutInflater)timeRecorderActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View tipDialogView = factory.inflate(R.layout.tip_dialog, null);

                TextView textView = (TextView)tipDialogView.findViewById(R.id.tip_message_text_view);
                // The tip text resource holds HTML, which is rendered through Html.fromHtml.
                textView.setText(Html.fromHtml(getResources().getString(R.string.tip_backup_message)));

                final CheckBox dontShowAgainCheckBox = (CheckBox)tipDialogView.findViewById(R.id.dont_show_again_check_box);

                builder.setView(tipDialogView);

                builder.setNeutralButton(R.string.visit_market_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The preference is written only after startActivity succeeds. If no app
                        // can open the link, a toast is shown, the hint stays and the checkbox
                        // choice is not saved.
                        try {
                            timeRecorderActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ch.talnofen.pgam.androidautomagic")));
                            PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putBoolean("dont_show_backup_tip", dontShowAgainCheckBox.isChecked()).commit();
                            backupHintView.setVisibility(View.GONE);
                        } catch (Exception e) {
                            Toast.makeText(timeRecorderActivity, R.string.opening_link_failed, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                builder.setPositiveButton(R.string.close,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Close saves the checkbox state and hides the hint either
                                        // way. An unchecked box lets the hint reappear on the next
                                        // showBackupTipWhenDesired.
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putBoolean("dont_show_backup_tip", dontShowAgainCheckBox.isChecked()).commit();
                                        backupHintView.setVisibility(View.GONE);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        // Cancelling saves the checkbox state but leaves the hint
                                        // visible.
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putBoolean("dont_show_backup_tip", dontShowAgainCheckBox.isChecked()).commit();
                                    }
                                });
                builder.create().show();

            }
        });

        // LinearLayout skips onDraw by default. This makes the view call it.
        setWillNotDraw(false);
    }

    public void showBackupTipWhenDesired() {
        // Defaults to false, so the hint shows until the user has ticked the checkbox and the
        // dialog has saved it.
        boolean dontShowBackupTip = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("dont_show_backup_tip", false);

        if (!dontShowBackupTip) {
            backupHintView.setVisibility(View.VISIBLE);
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public OverallRecordLine getOverallRecordLine() {
        return overallRecordLine;
    }

    /**
     * Removes all rows and adds a new RecordLine for each timeline, in the control's current
     * order.
     */
    public void recreateEntryTimelines() {
        list.removeAllViews();
        ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getTimelines();
        int timelinesSize = timelines.size();
        for (int i = 0; i < timelinesSize; i++) {
            EntryTimeline entryTimeline = timelines.get(i);
            addEntryTimeline(timeRecorderActivity, entryTimeline);
        }
    }

    private void addEntryTimeline(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull EntryTimeline entryTimeline) {
        // The old line is disposed and its tasks are handed to the replacement, so the rebuild
        // keeps them.
        RecordLine oldRecordLine = entryTimeline.getRecordLine();
        ArrayList<String> tasks = null;
        if (oldRecordLine != null) {
            oldRecordLine.dispose();
            tasks = oldRecordLine.getTasks();
        }

        RecordLine recordLine = new RecordLine(timeRecorderActivity, timeRecorderActivity.getEntryTimelineControl(), entryTimeline);
        if (tasks != null) {
            recordLine.setTasks(tasks);
        }
        entryTimeline.setRecordLine(recordLine);

        // Summary timelines and projects not in the NORMAL state still get a RecordLine on the
        // timeline, but it is not shown in the list.
        if (!entryTimeline.isSummaryTimeline() && entryTimeline.getProject().getProjectState() == ProjectState.NORMAL) {
            list.addView(recordLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Scrolls the first row whose project ID matches. With no match nothing happens. Every child
     * is cast to RecordLine, which holds because only addEntryTimeline adds to the list.
     */
    public void ensureProjectVisible(long projectID) {
        int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecordLine recordLine = (RecordLine)list.getChildAt(i);
            if (recordLine.getProject().getProjectID() == projectID) {
                // The rectangle is in the row's own coordinates and covers the whole row. Passing
                // true scrolls at once.
                final Rect rect = new Rect(0, 0, recordLine.getWidth(), recordLine.getHeight());
                scrollView.requestChildRectangleOnScreen(recordLine, rect, true);
                break;
            }
        }
    }

    /**
     * Countdown: after a recompute sets 50, the next 49 calls only decrement, and the 50th reaches
     * 0 and recomputes.
     */
    public void update() {
        updateWaitCount--;
        if (updateWaitCount <= 0) {
            Summary summary = timeRecorderActivity.calcSummary(System.currentTimeMillis(), true);
            // A missing summary or a total under 60 clears the label. Otherwise it shows the
            // localised "today total" text followed by the formatted duration.
            if (summary != null && summary.getTotalDateDuration() >= 60) {
                String d = DataMediator.INSTANCE.getDurationFormat().format(summary.getTotalDateDuration());
                overallRecordLine.setDayTotal(getResources().getText(R.string.todayTotal) + " " + d);
            } else {
                overallRecordLine.setDayTotal("");
            }
            updateWaitCount = 50;
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Disposes only the rows attached to the list, plus the overall line.
     */
    public void dispose() {
        int childCount = list.getChildCount();
        for (int i = 0; i < childCount; i++) {
            RecordLine recordLine = (RecordLine)list.getChildAt(i);
            recordLine.dispose();
        }
        overallRecordLine.dispose();
    }
}
