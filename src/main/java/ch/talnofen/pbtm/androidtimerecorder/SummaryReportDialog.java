/*
 * Builds a full-screen report that totals recorded time over a date range, either per project or
 * per task, and draws the totals as a chart with a total line beneath it. The constructor picks
 * the first range from a stored preference and picks the projects: every normal timeline for a
 * summary project, otherwise just the given one. It then wires the range, project and detail
 * controls. Every control change rewrites the shared fields startDate, endDate, allProjects or
 * selectedProjects and then calls updateChart. updateChart feeds each timeline to processProject
 * and returns the sorted totals, which the export action reuses for its text.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.chart.CategoryDataset;
import ch.talnofen.pbtm.androidtimerecorder.chart.ChartView;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.EntryContainerList;
import ch.talnofen.pbtm.androidtimerecorder.util.SummaryTimeRange;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog holding one range and one project choice at a time; every handler edits these fields
 * before updateChart reads them.
 */
public class SummaryReportDialog extends Dialog {

    /**
     * Owning activity, used for resources, preferences, the timeline control and as the context
     * for child dialogs.
     */
    private TimeRecorderActivity timeRecorderActivity;

    /**
     * When true, updateChart reads the current normal timelines rather than selectedProjects; it
     * is set when a summary project opened the dialog or when every box in the selection list is
     * ticked.
     */
    private boolean allProjects;
    /**
     * Projects to report when allProjects is false; its size also decides whether detailed keys
     * carry the project title.
     */
    private ArrayList<Project> selectedProjects;

    /**
     * Range start; the preset and navigation code sets it to midnight, and processProject compares
     * it with each container's day start.
     */
    private Date startDate;
    /**
     * Range end; every setter gives it 23:59:59.999 so the whole last day is included.
     */
    private Date endDate;

    private Button startDateButton;
    private Button endDateButton;
    private Button presetDateButton;
    private ImageButton previousDateRangeButton;
    private ImageButton nextDateRangeButton;

    private TextView totalLabel;

    /**
     * Pattern for dates in the exported text.
     */
    private SimpleDateFormat df;
    /**
     * Pattern for the two date button labels.
     */
    private SimpleDateFormat bdf;

    private ChartView chartView;
    private TextView projectsTextView;
    private Button selectProjectsButton;
    private CheckBox detailedCheckbox;

    /**
     * Builds the views, derives the first range, chooses the projects, installs all listeners and
     * finally draws the chart once.
     */
    public SummaryReportDialog(final TimeRecorderActivity timeRecorderActivity, final Project project) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;

        selectedProjects = new ArrayList<Project>();

        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.summary_report_dialog);
        // Applied after the content is set so the dialog fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        startDateButton = (Button) findViewById(R.id.start_date_button);
        endDateButton = (Button) findViewById(R.id.end_date_button);

        presetDateButton = (Button) findViewById(R.id.preset_date_button);

        previousDateRangeButton = (ImageButton) findViewById(R.id.previous_date_range_button);
        nextDateRangeButton = (ImageButton) findViewById(R.id.next_date_range_button);

        totalLabel = (TextView) findViewById(R.id.total_label);

        // default daterange
        {
            // The preset last picked from the preset list is stored under this key; with no stored
            // value, THIS_MONTH is used.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
            final String summaryTimeRangeName = sharedPreferences.getString("summary_time_range", SummaryTimeRange.THIS_MONTH.name());
            // valueOf throws IllegalArgumentException if the stored text matches no
            // SummaryTimeRange constant.
            SummaryTimeRange summaryTimeRange = SummaryTimeRange.valueOf(summaryTimeRangeName);
            // These cases mirror the preset list handler below, so a change to one range rule must
            // be made in both places.
            switch (summaryTimeRange) {
                case TODAY:
                    startDate = DateUtil.getDate(new Date(), 0, 0, 0, 0);
                    endDate = DateUtil.getDate(new Date(), 23, 59, 59, 999);
                    break;
                case YESTERDAY:
                    // Both bounds of today are moved back one day, giving yesterday from 00:00 to
                    // 23:59:59.999.
                    startDate = DateUtil.addDays(DateUtil.getDate(new Date(), 0, 0, 0, 0), -1);
                    endDate = DateUtil.addDays(DateUtil.getDate(new Date(), 23, 59, 59, 999), -1);
                    break;
                case THIS_WEEK:
                    // The week starts on the day DateUtil.getFirstDayOfThisWeek returns, and the
                    // end is six days later at 23:59:59.999, a span of seven days.
                    startDate = DateUtil.getFirstDayOfThisWeek(new Date(), 0, 0, 0, 0);
                    endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
                    break;
                case LAST_WEEK:
                    // Moving the week start back seven days gives the previous week; the end is
                    // again six days after that start.
                    startDate = DateUtil.addDays(DateUtil.getFirstDayOfThisWeek(new Date(), 0, 0, 0, 0), -7);
                    endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
                    break;
                case THIS_MONTH:
                    // The time fields are zeroed and the day set to 1 for the start, then
                    // getActualMaximum picks the true last day, for example 29 in February 2024.
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    cal.set(GregorianCalendar.MINUTE, 0);
                    cal.set(GregorianCalendar.SECOND, 0);
                    cal.set(GregorianCalendar.MILLISECOND, 0);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    startDate = cal.getTime();
                    cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                    endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
                    break;
                case LAST_MONTH:
                    GregorianCalendar cal2 = new GregorianCalendar();
                    cal2.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    cal2.set(GregorianCalendar.MINUTE, 0);
                    cal2.set(GregorianCalendar.SECOND, 0);
                    cal2.set(GregorianCalendar.MILLISECOND, 0);
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    // The day is set to 1 before the month is subtracted, so the start is the 1st
                    // of the previous month and getActualMaximum below measures that month, for
                    // example 28 for February 2023.
                    cal2.add(GregorianCalendar.MONTH, -1);
                    startDate = cal2.getTime();
                    cal2.set(GregorianCalendar.DAY_OF_MONTH, cal2.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                    endDate = DateUtil.getDate(cal2.getTime(), 23, 59, 59, 999);
                    break;
                case THIS_YEAR:
                    GregorianCalendar cal3 = new GregorianCalendar();
                    cal3.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    cal3.set(GregorianCalendar.MINUTE, 0);
                    cal3.set(GregorianCalendar.SECOND, 0);
                    cal3.set(GregorianCalendar.MILLISECOND, 0);
                    cal3.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal3.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                    startDate = cal3.getTime();
                    // Setting day 31 while the month is still January keeps the date valid, and
                    // the switch to December then yields December 31.
                    cal3.set(GregorianCalendar.DAY_OF_MONTH, 31);
                    cal3.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                    cal3.set(GregorianCalendar.DAY_OF_MONTH, cal3.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                    endDate = DateUtil.getDate(cal3.getTime(), 23, 59, 59, 999);
                    break;
                case LAST_YEAR:
                    GregorianCalendar cal4 = new GregorianCalendar();
                    // Going back one year first and then applying the same steps as THIS_YEAR
                    // gives January 1 to December 31 of the previous year.
                    cal4.add(GregorianCalendar.YEAR, -1);
                    cal4.set(GregorianCalendar.HOUR_OF_DAY, 0);
                    cal4.set(GregorianCalendar.MINUTE, 0);
                    cal4.set(GregorianCalendar.SECOND, 0);
                    cal4.set(GregorianCalendar.MILLISECOND, 0);
                    cal4.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal4.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                    startDate = cal4.getTime();
                    cal4.set(GregorianCalendar.DAY_OF_MONTH, 31);
                    cal4.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                    cal4.set(GregorianCalendar.DAY_OF_MONTH, cal4.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                    endDate = DateUtil.getDate(cal4.getTime(), 23, 59, 59, 999);
                    break;
            }
        }

        // The format patterns come from string resources, so each locale can supply its own.
        df = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryDateFormat));
        bdf = new SimpleDateFormat(timeRecorderActivity.getResources().getString(R.string.summaryButtonDateFormat));

        startDateButton.setText(bdf.format(startDate));
        endDateButton.setText(bdf.format(endDate));

        chartView = (ChartView) findViewById(R.id.chart);

        projectsTextView = (TextView) findViewById(R.id.projects_text);
        selectProjectsButton = (Button) findViewById(R.id.select_projects_button);
        detailedCheckbox = (CheckBox) findViewById(R.id.detailed_checkbox);

        final TextView exportReportLabel = (TextView) findViewById(R.id.export_summary_label);


        // For a summary project, selectedProjects receives a snapshot of the projects now on
        // normal timelines, which the selection list uses to pre-tick its boxes.
        if (project.isSummaryProject()) {
            allProjects = true;
            final ArrayList<EntryTimeline> normalTimelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
            for (final EntryTimeline normalTimeline : normalTimelines) {
                selectedProjects.add(normalTimeline.getProject());
            }
        } else {
            allProjects = false;
            selectedProjects.add(project);
        }
        // The label shows "all projects", "no projects selected" or a list, following
        // getProjectsText.
        projectsTextView.setText(getProjectsText());

        selectProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showProjectSelectionList();
            }
        });

        // Toggling detail changes how processProject builds its keys, so the chart must be
        // rebuilt.
        detailedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                updateChart();
            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                // startDate is passed through DateUtil.getDateFast before its fields are read, and
                // the picker opens on that date.
                final long initialDate = DateUtil.getDateFast(startDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);

                // date picker dialog
                int year = cal.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed on
                // without adjustment.
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {

                            // Only the first onDateSet call on this dialog updates the range; any
                            // repeated callback is ignored.
                            boolean processed = false;

                            public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                if (!processed) {
                                    processed = true;
                                    // The +1 turns the picker's zero-based month into the month
                                    // passed to DateUtil.getDate. If the new start lies after
                                    // endDate, processProject returns early for every timeline and
                                    // the chart is empty.
                                    startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                                    startDateButton.setText(bdf.format(startDate));
                                    updateChart();
                                }
                            }
                        }, year, monthOfYear, dayOfMonth);
                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar cal = Calendar.getInstance();
                final long initialDate = DateUtil.getDateFast(endDate.getTime(), 0, 0, 0);
                cal.setTimeInMillis(initialDate);

                // date picker dialog
                int year = cal.get(Calendar.YEAR);
                int monthOfYear = cal.get(Calendar.MONTH);
                int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

                final DatePickerDialog datePickerDialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {

                            boolean processed = false;

                            public void onDateSet(@NotNull DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                if (!processed) {
                                    processed = true;
                                    // The chosen end day is closed at 23:59:59.999 so that entries
                                    // on that day still count.
                                    endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                                    endDateButton.setText(bdf.format(endDate));
                                    updateChart();
                                }
                            }
                        }, year, monthOfYear, dayOfMonth);
                AndroidComponentPimper.pimpDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });

        // Offers the eight preset ranges; a choice sets both bounds, stores the preset as the next
        // default and redraws.
        presetDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Resources resources = timeRecorderActivity.getResources();

                final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
                final String[] items = new String[]{
                        resources.getString(R.string.preset_daterange_today),
                        resources.getString(R.string.preset_daterange_yesterday),
                        resources.getString(R.string.preset_daterange_this_week),
                        resources.getString(R.string.preset_daterange_last_week),
                        resources.getString(R.string.preset_daterange_this_month),
                        resources.getString(R.string.preset_daterange_last_month),
                        resources.getString(R.string.preset_daterange_this_year),
                        resources.getString(R.string.preset_daterange_last_year)
                };
                final AlertDialog[] alertDialogs = new AlertDialog[1];
                builder.setTitle(R.string.preset_daterange_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The value i is the position in items, so the order of the cases must
                        // match the order of the strings above.
                        switch (i) {
                            case 0:
                                startDate = DateUtil.getDate(new Date(), 0, 0, 0, 0);
                                endDate = DateUtil.getDate(new Date(), 23, 59, 59, 999);
                                // Stored with commit, so the constructor's switch opens the next
                                // report with this preset.
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.TODAY.name()).commit();
                                break;
                            case 1:
                                startDate = DateUtil.addDays(DateUtil.getDate(new Date(), 0, 0, 0, 0), -1);
                                endDate = DateUtil.addDays(DateUtil.getDate(new Date(), 23, 59, 59, 999), -1);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.YESTERDAY.name()).commit();
                                break;
                            case 2:
                                startDate = DateUtil.getFirstDayOfThisWeek(new Date(), 0, 0, 0, 0);
                                endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.THIS_WEEK.name()).commit();
                                break;
                            case 3:
                                startDate = DateUtil.addDays(DateUtil.getFirstDayOfThisWeek(new Date(), 0, 0, 0, 0), -7);
                                endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.LAST_WEEK.name()).commit();
                                break;
                            case 4: {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                                cal.set(GregorianCalendar.MINUTE, 0);
                                cal.set(GregorianCalendar.SECOND, 0);
                                cal.set(GregorianCalendar.MILLISECOND, 0);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                                startDate = cal.getTime();
                                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                                endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.THIS_MONTH.name()).commit();
                                break;
                            }
                            case 5: {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                                cal.set(GregorianCalendar.MINUTE, 0);
                                cal.set(GregorianCalendar.SECOND, 0);
                                cal.set(GregorianCalendar.MILLISECOND, 0);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                                cal.add(GregorianCalendar.MONTH, -1);
                                startDate = cal.getTime();
                                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                                endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.LAST_MONTH.name()).commit();
                                break;
                            }
                            case 6: {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                                cal.set(GregorianCalendar.MINUTE, 0);
                                cal.set(GregorianCalendar.SECOND, 0);
                                cal.set(GregorianCalendar.MILLISECOND, 0);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                                cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                                startDate = cal.getTime();
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                                cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                                endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.THIS_YEAR.name()).commit();
                                break;
                            }
                            case 7: {
                                GregorianCalendar cal = new GregorianCalendar();
                                cal.add(GregorianCalendar.YEAR, -1);
                                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                                cal.set(GregorianCalendar.MINUTE, 0);
                                cal.set(GregorianCalendar.SECOND, 0);
                                cal.set(GregorianCalendar.MILLISECOND, 0);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                                cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                                startDate = cal.getTime();
                                cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                                cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                                endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
                                PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", SummaryTimeRange.LAST_YEAR.name()).commit();
                                break;
                            }
                        }
                        // Both labels are refreshed after every case, because every preset changes
                        // both bounds.
                        startDateButton.setText(bdf.format(startDate));
                        endDateButton.setText(bdf.format(endDate));
                        updateChart();
                    }
                });

                alertDialogs[0] = builder.create();
                alertDialogs[0].show();
            }
        });

        // Steps back one period. A whole-year range moves back a year, a whole-month range moves
        // back a month, and any other range moves back by its own length in days.
        previousDateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar cal = new GregorianCalendar();

                // The calendar keeps startDate's time of day, so firstOfMonth equals startDate
                // exactly only when startDate already falls on the 1st.
                cal.setTime(startDate);
                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                final Date firstOfMonth = cal.getTime();

                // Setting the month to January turns the first-of-month date into the first of the
                // year, so foy holds only when startDate is January 1.
                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                final Date firstOfYear = cal.getTime();

                // The calendar now keeps endDate's time, so lastOfMonth equals endDate only when
                // endDate is already the month's last day.
                cal.setTime(endDate);
                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                final Date lastOfMonth = cal.getTime();

                cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                final Date lastOfYear = cal.getTime();

                // Exact millisecond comparisons. For example, March 1 00:00 to March 31
                // 23:59:59.999 gives fom and lom true and foy false.
                final boolean fom = firstOfMonth.getTime() == startDate.getTime();
                final boolean lom = lastOfMonth.getTime() == endDate.getTime();
                final boolean foy = firstOfYear.getTime() == startDate.getTime();
                final boolean loy = lastOfYear.getTime() == endDate.getTime();

                // The year test must run first, because a whole year also starts on a 1st and ends
                // on a month's last day, and the month branch would shift it by only one month.
                if (foy && loy) {

                    // New start: startDate moved back one year, then set to January 1 at midnight.
                    // A range spanning several whole years therefore becomes just the year before
                    // its start year.
                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.YEAR, -1);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                    final Date newStart = DateUtil.getDate(cal.getTime(), 0, 0, 0);

                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.YEAR, -1);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                    cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                    final Date newEnd = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);

                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));

                } else if (fom && lom) {

                    // Moving the start back one month keeps day 1, and the new end is the day
                    // before the old start. For example, March 1 2024 gives February 1 to February
                    // 29.
                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.MONTH, -1);
                    final Date newStart = DateUtil.getDate(cal.getTime(), 0, 0, 0);

                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
                    final Date newEnd = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);

                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));

                } else {
                    // Length in whole days, rounded so that a daylight-saving hour does not change
                    // it. For example, March 4 00:00 to March 10 23:59:59.999 is 6.99999, which
                    // rounds to 7, and the new range is February 26 to March 3.
                    final int days = (int) Math.round(((double) (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)));
                    final Date newEnd = DateUtil.getDate(DateUtil.subDays(startDate, 1, false), 23, 59, 59, 999);
                    final Date newStart = DateUtil.getDate(DateUtil.subDays(startDate, days, false), 0, 0, 0);
                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));
                }

                // Each branch has already updated the fields and labels, so a single redraw covers
                // all three.
                updateChart();
            }
        });


        // Steps forward one period, using the same whole-year, whole-month or length-in-days
        // classification as the previous button.
        nextDateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GregorianCalendar cal = new GregorianCalendar();

                cal.setTime(startDate);
                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                final Date firstOfMonth = cal.getTime();

                cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                final Date firstOfYear = cal.getTime();

                cal.setTime(endDate);
                cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                final Date lastOfMonth = cal.getTime();

                cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                final Date lastOfYear = cal.getTime();

                // Same exact comparisons as in the previous handler; the time of day carried in
                // the calendar means only the day fields decide them.
                final boolean fom = firstOfMonth.getTime() == startDate.getTime();
                final boolean lom = lastOfMonth.getTime() == endDate.getTime();
                final boolean foy = firstOfYear.getTime() == startDate.getTime();
                final boolean loy = lastOfYear.getTime() == endDate.getTime();

                // The year test again comes first, because a whole year also satisfies fom and
                // lom.
                if (foy && loy) {

                    // New range: January 1 to December 31 of the year after startDate's year.
                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.YEAR, +1);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
                    final Date newStart = DateUtil.getDate(cal.getTime(), 0, 0, 0);

                    cal.setTime(startDate);
                    cal.add(GregorianCalendar.YEAR, +1);
                    cal.set(GregorianCalendar.DAY_OF_MONTH, 31);
                    cal.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
                    final Date newEnd = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);

                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));

                } else if (fom && lom) {

                    // The day after endDate is the 1st of the next month. The end then becomes
                    // that month's last day, for example February 29 2024, then March 1, then
                    // March 31.
                    cal.setTime(endDate);
                    cal.add(GregorianCalendar.DAY_OF_MONTH, +1);
                    final Date newStart = DateUtil.getDate(cal.getTime(), 0, 0, 0);

                    cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
                    final Date newEnd = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);

                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));

                } else {
                    // The same rounded length as before. March 4 to March 10 gives 7, so the new
                    // start is March 11 and the new end endDate plus 7 days, March 17.
                    final int days = (int) Math.round(((double) (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)));
                    final Date newStart = DateUtil.getDate(DateUtil.addDays(endDate, 1, false), 0, 0, 0);
                    final Date newEnd = DateUtil.getDate(DateUtil.addDays(endDate, days, false), 23, 59, 59, 999);
                    startDate = newStart;
                    endDate = newEnd;

                    startDateButton.setText(bdf.format(startDate));
                    endDateButton.setText(bdf.format(endDate));
                }

                updateChart();
            }
        });

        // Shares the report as plain text through the system chooser: the range, one line per
        // chart key and the total.
        exportReportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                final Resources resources = timeRecorderActivity.getResources();

                // The subject is the app name followed by the report title, with the project text
                // filled in.
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " " + getSubject());
                final StringBuilder sb = new StringBuilder(100);
                sb.append(resources.getString(R.string.date_range)).append(": ").append(df.format(startDate)).append(" - ").append(df.format(endDate));
                if (detailedCheckbox.isChecked()) {
                    sb.append(" (").append(resources.getString(R.string.detailed_checkbox)).append(')');
                }
                sb.append('\n');
                sb.append('\n');
                // Recomputes the totals and redraws the chart, so the text matches the screen; the
                // values come sorted longest first.
                final ArrayList<ChartValue> values = updateChart();
                for (final ChartValue chartValue : values) {
                    // Durations are whole seconds, as summed by processProject, and are formatted
                    // by the shared duration format.
                    final String duration = DataMediator.INSTANCE.getDurationFormat().format(chartValue.getDuration());
                    sb.append(chartValue.getKey()).append(": ").append(duration).append('\n');
                }
                // The total is summed again here because updateChart returns only the list, not
                // its sum.
                int total = 0;
                for (final ChartValue value : values) {
                    total += value.getDuration();
                }
                sb.append('\n');
                // The {0} placeholder in the total template receives the formatted total.
                sb.append(resources.getString(R.string.summary_report_total).replace("{0}", DataMediator.INSTANCE.getDurationFormat().format(total))).append('\n');
                intent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                timeRecorderActivity.startActivity(Intent.createChooser(intent, resources.getString(R.string.export_summary_report)));
            }
        });

        updateChart();
    }

    /**
     * Fills the {0} placeholder of the report title template with the current project text.
     */
    private String getSubject() {
        final String buttonText = getProjectsText();
        final String template = timeRecorderActivity.getResources().getString(R.string.summary_report_title);
        final String resultTitle = template.replace("{0}", buttonText);
        return resultTitle;
    }

    /**
     * allProjects takes precedence; otherwise an empty selection gets its own message, and a
     * non-empty one is rendered by ExportDialog.getProjectsText.
     */
    private String getProjectsText() {
        return allProjects ? timeRecorderActivity.getResources().getString(R.string.all_projects) :
                selectedProjects.isEmpty() ? timeRecorderActivity.getResources().getString(R.string.no_projects_selected) :
                        ExportDialog.getProjectsText(selectedProjects, 100);
    }

    /**
     * Shows a multi-choice list of every normal timeline's project; only the continue button
     * applies the ticks to the fields.
     */
    private void showProjectSelectionList() {
        AlertDialog.Builder selectProjectsDialogBuilder = new AlertDialog.Builder(timeRecorderActivity);
        selectProjectsDialogBuilder.setTitle(R.string.select_projects);
        selectProjectsDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });
        selectProjectsDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
            }
        });
        // The same list fills the rows and later resolves ticked positions, so row j always stands
        // for timelines.get(j).
        final ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
        final String[] projects = new String[timelines.size()];
        // The multi-choice list writes each tick into this array, and the continue handler reads
        // it once the user is done.
        final boolean[] selectedItems = new boolean[projects.length];
        for (int i = 0; i < projects.length; i++) {
            final Project project = timelines.get(i).getProject();
            projects[i] = project.getTitle();
            // Rows start ticked for projects already selected, matched through contains, which
            // uses Project.equals.
            selectedItems[i] = (selectedProjects.contains(project));
        }
        selectProjectsDialogBuilder.setMultiChoiceItems(projects, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i, final boolean b) {
            }
        });
        // Replaces the earlier positive button, so this handler is the one that runs.
        selectProjectsDialogBuilder.setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // The selection is rebuilt from scratch. With no timelines at all, the loop leaves
                // all true, so allProjects becomes true.
                selectedProjects.clear();
                boolean all = true;
                for (final boolean selectedItem : selectedItems) {
                    if (!selectedItem) {
                        all = false;
                        break;
                    }
                }
                // allProjects is true only when every row is ticked; then updateChart reads the
                // timelines rather than selectedProjects.
                allProjects = all;
                for (int j = 0, selectedItemsLength = selectedItems.length; j < selectedItemsLength; j++) {
                    final boolean selectedItem = selectedItems[j];
                    if (selectedItem) {
                        selectedProjects.add(timelines.get(j).getProject());
                    }
                }
                projectsTextView.setText(getProjectsText());
                dialogInterface.dismiss();
                // The label and chart are refreshed only after the new selection is in place.
                updateChart();
            }
        });
        final AlertDialog selectProjectsDialog = selectProjectsDialogBuilder.create();
        selectProjectsDialog.show();

    }

    /**
     * Rebuilds the chart from the current range, projects and detail setting. Equal keys are
     * merged across timelines, the totals are sorted longest first, the total label is updated and
     * the sorted list is returned.
     */
    private ArrayList<ChartValue> updateChart() {
        final CategoryDataset dataset = new CategoryDataset();

        // Keyed by chart label, so entries with the same project title, or the same task, add up
        // to one bar.
        final HashMap<String, ChartValue> durationMap = new HashMap<String, ChartValue>();

        // With allProjects the timelines are read fresh, so the chart covers projects present now
        // rather than the list taken when the dialog opened.
        if (allProjects) {
            final ArrayList<EntryTimeline> timelines = timeRecorderActivity.getEntryTimelineControl().getNormalTimelines();
            for (final EntryTimeline timeline : timelines) {
                // The detail checkbox inverts into sumProjects: unchecked groups by project title,
                // checked groups by task.
                processProject(durationMap, !detailedCheckbox.isChecked(), startDate.getTime(), endDate.getTime(), timeline);
            }
        } else {
            for (final Project selectedProject : selectedProjects) {
                final EntryTimeline timeline = timeRecorderActivity.getEntryTimelineControl().getTimeline(selectedProject);
                processProject(durationMap, !detailedCheckbox.isChecked(), startDate.getTime(), endDate.getTime(), timeline);
            }
        }

        final ArrayList<ChartValue> values = new ArrayList<ChartValue>(durationMap.values());

        // An ascending comparator wrapped in reverseOrder gives the longest duration first; equal
        // durations keep no fixed order, since they come from a HashMap.
        Collections.sort(values, Collections.reverseOrder(new Comparator<ChartValue>() {
            @Override
            public int compare(final ChartValue o1, final ChartValue o2) {
                return o1.getDuration() < o2.getDuration() ? -1 : (o1.getDuration() > o2.getDuration() ? 1 : 0);
            }
        }));

        int total = 0;
        for (final ChartValue value : values) {
            // Every value goes into the single "Duration" series, with its key as the category.
            dataset.addValue((double) value.getDuration(), "Duration", value.getKey());
            total += value.getDuration();
        }

        chartView.setDataset(dataset);
        // Shows the same total as the export, through the same template and duration format.
        totalLabel.setText(timeRecorderActivity.getResources().getString(R.string.summary_report_total).replace("{0}", DataMediator.INSTANCE.getDurationFormat().format(total)));
        // Matches the label's text size to the chart's text paint, in pixels.
        totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, TimeRecorderColors.summaryChartTextPaint.getTextSize());

        // Both the chart and the dialog's decor view are re-laid out and invalidated, so a changed
        // dataset can resize the window content.
        chartView.requestLayout();
        chartView.postInvalidate();

        getWindow().getDecorView().requestLayout();
        getWindow().getDecorView().postInvalidate();

        return values;
    }

    /**
     * Adds each entry in the timeline's day containers within [startTime, endTime] to durationMap,
     * in whole seconds, under the key that sumProjects selects.
     */
    private void processProject(final HashMap<String, ChartValue> durationMap, final boolean sumProjects, final long startTime, final long endTime, final EntryTimeline timeline) {

        // An inverted range adds nothing for this timeline.
        if (startTime > endTime) {
            return;
        }

        final EntryContainerList entryContainers = timeline.getEntryContainers();

        // Finds container positions for both bounds; a negative result from either lookup makes
        // this timeline add nothing.
        final int startIndex = entryContainers.getIndex(startTime, -1, true);
        final int endIndex = entryContainers.getIndex(endTime, 1, true);

        if (startIndex < 0 || endIndex < 0) {
            return;
        }

        for (int i = startIndex; i <= endIndex; i++) {
            final EntryContainer entryContainer = entryContainers.get(i);

            // Containers are kept by their day start, inclusively at both ends, whichever
            // positions the lookups returned.
            if (entryContainer.getDayStart() < startTime) {
                continue;
            }

            if (entryContainer.getDayStart() > endTime) {
                continue;
            }

            final ArrayList<Entry> entries = entryContainer.getEntries();

            for (final Entry entry : entries) {
                final String key;

                // By project, the key is the project title. In detail, the key is "Title - Task"
                // when more than one project is selected, for example "Alpha - Design", and
                // otherwise just the task.
                if (sumProjects) {
                    key = entry.getProject().getTitle();
                } else {
                    // selectedProjects.size() is checked even when allProjects is true, so
                    // detailed keys in that mode carry titles only if more than one project was
                    // collected.
                    if (selectedProjects.size() > 1) {
                        key = entry.getProject().getTitle() + " - " + entry.getTask();
                    } else {
                        key = entry.getTask();
                    }
                }

                final ChartValue existingValue = durationMap.get(key);
                if (existingValue == null) {
                    // The cast binds before the division, so the millisecond value becomes an int
                    // and is then divided down to whole seconds, for example 90,500 ms gives 90.
                    ChartValue newValue = new ChartValue(key, (int) entry.getDurationTruncatedMillis() / 1000);
                    durationMap.put(key, newValue);
                } else {
                    // Adds to the existing value in place; the map keeps the same object.
                    existingValue.setDuration(existingValue.getDuration() + (int) entry.getDurationTruncatedMillis() / 1000);
                }
            }
        }
    }

    /**
     * Mutable label and duration pair that processProject accumulates and that updateChart and the
     * export read.
     */
    private static class ChartValue {
        private String key;
        /**
         * Total duration in whole seconds.
         */
        private int duration;

        private ChartValue(final String key, final int duration) {
            this.key = key;
            this.duration = duration;
        }

        public String getKey() {
            return key;
        }

        public int getDuration() {
            return duration;
        }

        /**
         * Used only to accumulate further entries under the same key.
         */
        public void setDuration(final int duration) {
            this.duration = duration;
        }
    }

}
