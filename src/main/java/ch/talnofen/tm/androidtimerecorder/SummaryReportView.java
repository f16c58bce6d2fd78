/*
 * Shows recorded time for a chosen date range as a chart, with a total line above it, and lets the
 * user change the range, the grouping level, which tasks count and a text filter. Each control
 * changes state held here (startDate, endDate) or in the activity and DataMediator.INSTANCE, then
 * calls updateChart. updateChart picks the task set for the current mode and has processElement
 * sum each matching entry's seconds and entry count per key. It then sorts the sums and hands them
 * to chartView as a CategoryDataset. sendReportSummary reuses the list updateChart returns to
 * build shared text, and update() throttles redraws requested from outside.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.chart.CategoryDataset;
import ch.talnofen.tm.androidtimerecorder.chart.ChartView;
import ch.talnofen.tm.androidtimerecorder.chart.Content;
import ch.talnofen.tm.androidtimerecorder.guide.TipData;
import ch.talnofen.tm.androidtimerecorder.guide.UserGuidanceActivity;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.util.AndroidComponentPimper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Duration;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.PresetTimeRange;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementDialogHelper;
import ch.talnofen.tm.androidtimerecorder.util.SelectElementsCallback;
import ch.talnofen.tm.androidtimerecorder.util.SelectedElementsResult;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.TimeRange;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view keeps only the date range, the total-line texts and its widget references. Report mode,
 * level and the selected domains, projects and tasks are read from and written to
 * timeRecorderActivity each time they are used, so a change made there takes effect at the next
 * updateChart.
 */
@SuppressWarnings("all")
public class SummaryReportView extends LinearLayout {

    private static final String TAG = "SummaryReportView";

    /**
     * Inclusive report range. The pickers and the arrow handlers set the start to 00:00:00.000 and
     * the end to 23:59:59.999. The arrow handlers' month and year checks compare exact
     * milliseconds, so they rely on that convention.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Zaehler, um das Neuzeichnen des Diagramms zu verhindern.
     */
    private int paintWaitCount = 0;
    /**
     * Texts painted by the viewTotalLabel override. Both are set together in updateChart, and
     * nothing is painted while textTotalLabelValue is still null.
     */
    private String textTotalLabelValue;
    private String textTotalLabelDateRange;
    /**
     * Settings part of the header toolbar. It is inflated separately and added to the header
     * container by initToolbarView; updateReportModusIcons looks up the mode icon inside it.
     */
    private final View viewSummaryReportHeaderToolbarSettings;
    private ImageButton selectProjectsButton;
    private ImageButton imageButtonDetailed;
    /**
     * Search bar and its text field, hidden until the search icon is tapped. While the field has
     * focus, its text becomes DataMediator's filter text.
     */
    public LinearLayout linearLayoutReportSearch;
    public TextView textViewReportSearch;
    /**
     * Mode spinner. Its positions map to modes in updateChartMode: 0 is visible, 1 is selected and
     * 2 is all projects.
     */
    private Spinner spinnerReportMode;

    /**
     * Locale short date format from Android, used for both date buttons and for the shared report
     * text.
     */
    private DateFormat df;
    private Button startDateButton;
    private Button endDateButton;
    private ChartView chartView;
    private TextView viewTotalLabel;
    private TimeRecorderActivity timeRecorderActivity;
    private Button presetDateButton;
    private ImageButton previousDateRangeButton;
    private ImageButton nextDateRangeButton;
    private ImageButton imageButtonSummaryReportMenu;

    /**
     * Builds the whole view and draws the chart once at the end. The order matters here. The
     * layout is added to this view before initToolbarView and updateToolbarView call findViewById
     * on it. The dates, chartView and viewTotalLabel are assigned before the first updateChart
     * reads them.
     */
    public SummaryReportView(final TimeRecorderActivity timeRecorderActivity, Project project) {
        super(timeRecorderActivity);

        this.timeRecorderActivity = timeRecorderActivity;

        LayoutInflater inflater = timeRecorderActivity.getLayoutInflater();

        // Inflated without a parent, so the layout params on its XML root are not applied. It is
        // then added as a child of this LinearLayout.
        View summaryReportView = inflater.inflate(R.layout.summary_report_view, null);
        addView(summaryReportView);
        ViewGroup headerToolbarContainer = summaryReportView.findViewById(R.id.headerToolbarContainer);
        viewSummaryReportHeaderToolbarSettings = inflater.inflate(R.layout.summary_report_header_toolbar_settings_view, null);
        viewSummaryReportHeaderToolbarSettings.setBackgroundColor(TimeRecorderColors.colorBackgroundToolBar);

        summaryReportView.findViewById(R.id.viewHorizontalLineTop).setBackgroundColor(TimeRecorderColors.colorHorizontalLineToolbarBottom);
        summaryReportView.findViewById(R.id.viewHorizontalLineBottom).setBackgroundColor(TimeRecorderColors.colorHorizontalLineToolbarBottom);

        // Must follow the addView above. initToolbarView finds the mode spinner through this
        // view's own findViewById, which only searches views already attached beneath it.
        initToolbarView(summaryReportView, headerToolbarContainer, viewSummaryReportHeaderToolbarSettings);

        startDateButton = summaryReportView.findViewById(R.id.start_date_button);
        endDateButton = summaryReportView.findViewById(R.id.end_date_button);
        presetDateButton = summaryReportView.findViewById(R.id.preset_date_button);
        previousDateRangeButton = summaryReportView.findViewById(R.id.previous_date_range_button);
        nextDateRangeButton = summaryReportView.findViewById(R.id.next_date_range_button);
        Drawable drawablePrevious = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_previous_item);
        Drawable drawableNext = TimeRecorderColors.getDrawable(timeRecorderActivity, R.drawable.ic_action_navigation_next_item);
        previousDateRangeButton.setImageDrawable(drawablePrevious);
        nextDateRangeButton.setImageDrawable(drawableNext);

        ViewGroup viewTotalLabelContainer = summaryReportView.findViewById(R.id.view_total_label_container);

        // offsetLeftRight is a 6 dip side margin. offsetTop is the big paint's full line height,
        // the absolute top plus the absolute bottom of its font metrics. The label's height below
        // is the sum of the two.
        final float offsetLeftRight = DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 6);
        final float offsetTop = Math.abs(TimeRecorderColors.textPaintTotalTimeHeader.getFontMetrics().top) + Math.abs(TimeRecorderColors.textPaintTotalTimeHeader.getFontMetrics().bottom);
        // Draws the total line itself instead of using setText: three strings, right-aligned,
        // placed from the right edge leftwards.
        viewTotalLabel = new TextView(timeRecorderActivity) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                if (textTotalLabelValue != null) {

                    // Copies of the shared paints, so that setting right alignment here only
                    // affects this drawing.
                    TextPaint bigText = new TextPaint(TimeRecorderColors.textPaintTotalTimeHeader);
                    bigText.setTextAlign(Paint.Align.RIGHT);

                    TextPaint smallText = new TextPaint(TimeRecorderColors.textPaintTotalTimeHeaderSmall);
                    smallText.setTextAlign(Paint.Align.RIGHT);

                    // The width of an "X" in the small paint is used as the gap between the three
                    // strings.
                    Rect bounds = new Rect();
                    smallText.getTextBounds("X", 0, 1, bounds);
                    int offsetBetween = bounds.width();

                    // right walks leftwards. It starts one margin inside the right edge. After
                    // each string it moves left by that string's measured width plus the gap, so
                    // the value, the label text and the bracketed date range end up side by side.
                    // With a 400 px width, a 6 px margin, a value 80 px wide and a 10 px gap, the
                    // label text ends at 304 px.
                    float right = getWidth() - offsetLeftRight;

                    String totalLabelValue = String.valueOf(textTotalLabelValue);
                    // All three strings share one baseline: the line height minus a quarter of the
                    // side margin.
                    canvas.drawText(totalLabelValue, right, offsetTop - offsetLeftRight / 4f, bigText);

                    bigText.getTextBounds(totalLabelValue, 0, totalLabelValue.length(), bounds);
                    String totalLabelText = String.valueOf(getResources().getText(R.string.todayTotal));
                    right -= (bounds.width() + offsetBetween);
                    canvas.drawText(totalLabelText, right, offsetTop - offsetLeftRight / 4f, smallText);

                    smallText.getTextBounds(totalLabelText, 0, totalLabelText.length(), bounds);
                    right -= (bounds.width() + offsetBetween);
                    canvas.drawText(textTotalLabelDateRange, right, offsetTop - offsetLeftRight / 4f, bigText);

                    TimeRecorderColors.textPaintTotalTimeHeaderSmall.setTextAlign(Paint.Align.LEFT);
                }

            }
        };

        viewTotalLabelContainer.setBackgroundColor(TimeRecorderColors.colorOverallRecordLineSmallBackground);
        viewTotalLabelContainer.addView(viewTotalLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewTotalLabel.setHeight((int)(offsetLeftRight + offsetTop));

        // The preset dialog stores the last chosen preset under summary_time_range; THIS_MONTH
        // applies when none is stored. valueOf throws IllegalArgumentException if the stored name
        // matches no constant.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        String presetDateRangeString = settings.getString("summary_time_range", PresetTimeRange.THIS_MONTH.name());
        PresetTimeRange presetTimeRange = PresetTimeRange.valueOf(presetDateRangeString);
        TimeRange timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);

        startDate = timeRangeResult.getStartDate();
        endDate = timeRangeResult.getEndDate();

        df = android.text.format.DateFormat.getDateFormat(timeRecorderActivity);
        startDateButton.setText(df.format(startDate));
        endDateButton.setText(df.format(endDate));

        chartView = summaryReportView.findViewById(R.id.chart);

        // Opens a date picker at the current start date. show_old_datetime_picker decides between
        // the platform dialog and the material library's dialog, and it is read on every click, so
        // a change takes effect at once.
        startDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Calendar calendarForStartDate = Calendar.getInstance();
                calendarForStartDate.setTimeInMillis(DateUtil.getDateFast(startDate.getTime(), 0, 0, 0));
                int mYear = calendarForStartDate.get(Calendar.YEAR);
                int mMonth = calendarForStartDate.get(Calendar.MONTH);
                int mDay = calendarForStartDate.get(Calendar.DAY_OF_MONTH);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                boolean showOldDateTimePicker = settings.getBoolean("show_old_datetime_picker", false);

                if (showOldDateTimePicker) {

                    DatePickerDialog dialog = new DatePickerDialog(timeRecorderActivity, new DatePickerDialog.OnDateSetListener() {

                        // The flag makes this listener apply only the first onDateSet it receives.
                        // A repeated callback therefore cannot overwrite the date or redraw the
                        // chart again.
                        boolean dateSet = false;

                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            if (!dateSet) {
                                dateSet = true;
                                // DatePicker months are zero-based, so DateUtil.getDate is given
                                // month + 1. The new start is not compared with endDate. A start
                                // after the end makes processElement return at once, and the chart
                                // then shows nothing.
                                startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                                startDateButton.setText(df.format(startDate));
                                updateChart();
                            }
                        }
                    }, mYear, mMonth, mDay);

                    AndroidComponentPimper.pimpDatePickerDialog(dialog);
                    dialog.show();
                } else {
                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog =
                            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                                    new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {

                                        boolean dateSet = false;

                                        @Override
                                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                            if (!dateSet) {
                                                dateSet = true;
                                                startDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth);
                                                startDateButton.setText(df.format(startDate));
                                                updateChart();
                                            }
                                        }
                                    }, mYear, mMonth, mDay
                            );
                    // Same flow with the material picker: cancelable, dark unless the light theme
                    // is on, no vibration, and shown as a fragment through the activity's fragment
                    // manager.
                    dialog.setCancelable(true);
                    dialog.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dialog.vibrate(false);
                    dialog.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");
                }
            }
        });

        // Mirrors the start date handler. The chosen day becomes the end at 23:59:59.999, so the
        // whole of that day lies inside the range.
        endDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final Calendar calendarForEndDate = Calendar.getInstance();
                calendarForEndDate.setTimeInMillis(DateUtil.getDateFast(endDate.getTime(), 0, 0, 0));
                int mYear = calendarForEndDate.get(Calendar.YEAR);
                int mMonth = calendarForEndDate.get(Calendar.MONTH);
                int mDay = calendarForEndDate.get(Calendar.DAY_OF_MONTH);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
                boolean showOldDateTimePicker = settings.getBoolean("show_old_datetime_picker", false);

                if (showOldDateTimePicker) {

                    DatePickerDialog dialog = new DatePickerDialog(timeRecorderActivity,
                            new DatePickerDialog.OnDateSetListener() {

                                boolean dateSet = false;

                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    if (!dateSet) {
                                        dateSet = true;
                                        // 23:59:59.999 makes the last day inclusive.
                                        // processElement also accepts an entry ending at the end
                                        // plus 1 ms, which is exactly midnight of the following
                                        // day.
                                        endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                                        endDateButton.setText(df.format(endDate));
                                        updateChart();
                                    }
                                }
                            }, mYear, mMonth, mDay);

                    AndroidComponentPimper.pimpDatePickerDialog(dialog);

                    dialog.show();
                } else {

                    com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog =
                            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                                    new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {

                                        boolean dateSet = false;

                                        @Override
                                        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                            if (!dateSet) {
                                                dateSet = true;
                                                endDate = DateUtil.getDate(year, monthOfYear + 1, dayOfMonth, 23, 59, 59, 999);
                                                endDateButton.setText(df.format(endDate));
                                                updateChart();
                                            }
                                        }
                                    }, mYear, mMonth, mDay
                            );
                    dialog.setCancelable(true);
                    dialog.setThemeDark(!TimeRecorderColors.isLightThemeEnabled());
                    dialog.vibrate(false);
                    dialog.show(timeRecorderActivity.getFragmentManager(), "Datepickerdialog");

                }

            }
        });

        // Offers eleven preset ranges in a list. The chosen index maps to a PresetTimeRange, and
        // TimeRange.calculatePresetDates supplies its dates. Its name is saved under
        // summary_time_range, so the constructor starts with it next time.
        presetDateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DataMediator.INSTANCE.getTimeRecorderActivity());
                // first_day_of_month is stored as a string with "25" as the default. In this
                // handler it only fills the custom-month label. Integer.parseInt throws
                // NumberFormatException if the stored text is not a number.
                String firstDayOfMonthStringInitial = settings.getString("first_day_of_month", "25");

                int firstDayOfMonth = Integer.parseInt(firstDayOfMonthStringInitial);

                Resources res = timeRecorderActivity.getResources();
                final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
                final String today = res.getString(R.string.preset_daterange_today);
                final String yesterday = res.getString(R.string.preset_daterange_yesterday);
                final String thisWeek = res.getString(R.string.preset_daterange_this_week);
                final String twoWeeks = res.getString(R.string.preset_daterange_this_and_last_week);
                final String lastWeek = res.getString(R.string.preset_daterange_last_week);
                final String thisMonth = res.getString(R.string.preset_daterange_this_month);
                final String lastMonth = res.getString(R.string.preset_daterange_last_month);
                // The label's {0} becomes the configured first day and {1} the day before it. With
                // the default of 25, they read 25 and 24.
                final String thisMonthCustom = res.getString(R.string.preset_daterange_this_month_custom).replace("{0}", firstDayOfMonth + "").replace("{1}", (firstDayOfMonth - 1) + "");
                final String thisYear = res.getString(R.string.preset_daterange_this_year);
                final String lastYear = res.getString(R.string.preset_daterange_last_year);
                final String allEntries = res.getString(R.string.preset_daterange_all);

                final AlertDialog[] dialogs = new AlertDialog[1];

                // The item order must match the switch below: index 0 is today, 7 is the custom
                // month and 10 is all entries.
                CharSequence[] items = {today, yesterday, thisWeek, twoWeeks, lastWeek, thisMonth, lastMonth, thisMonthCustom, thisYear, lastYear, allEntries};
                builder.setTitle(R.string.preset_daterange_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                TimeRange timeRangeResult;
                                PresetTimeRange presetTimeRange;
                                // Each case saves the preset with commit(), which writes
                                // synchronously, and then the computed range is applied.
                                switch (item) {
                                    case 0:
                                        presetTimeRange = PresetTimeRange.TODAY;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 1:
                                        presetTimeRange = PresetTimeRange.YESTERDAY;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 2:
                                        presetTimeRange = PresetTimeRange.THIS_WEEK;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 3:
                                        presetTimeRange = PresetTimeRange.THIS_AND_LAST_WEEK;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 4:
                                        presetTimeRange = PresetTimeRange.LAST_WEEK;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 5:
                                        presetTimeRange = PresetTimeRange.THIS_MONTH;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 6:
                                        presetTimeRange = PresetTimeRange.LAST_MONTH;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 7:
                                        presetTimeRange = PresetTimeRange.THIS_MONTH_CUSTOM;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 8:
                                        presetTimeRange = PresetTimeRange.THIS_YEAR;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 9:
                                        presetTimeRange = PresetTimeRange.LAST_YEAR;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    case 10:
                                        presetTimeRange = PresetTimeRange.ALL;
                                        timeRangeResult = TimeRange.calculatePresetDates(presetTimeRange, timeRecorderActivity);
                                        PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).edit().putString("summary_time_range", presetTimeRange.name()).commit();
                                        break;
                                    default:
                                        timeRangeResult = null;
                                        break;
                                }

                                // The preset's range replaces the current one, and both buttons
                                // and the chart are refreshed.
                                startDate = timeRangeResult.getStartDate();
                                endDate = timeRangeResult.getEndDate();

                                startDateButton.setText(df.format(startDate));
                                endDateButton.setText(df.format(endDate));
                                updateChart();
                            }
                        }
                );

                dialogs[0] = builder.create();
                dialogs[0].show();
            }
        });

        // Steps the range one period back. A range of exactly one calendar year moves by a year,
        // and one of exactly one calendar month moves by a month. Any other range moves by its own
        // length in days, with special cases for two weeks and for day N to day N-1 of the next
        // month. The ALL range, MIN_DATE to MAX_DATE, is left alone.
        previousDateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (DateUtil.MIN_DATE.equals(startDate) && DateUtil.MAX_DATE.equals(endDate)) {
                    // aktuelle Auswahl 'ALLE' -> nichts tun
                    return;
                }

                // These four dates copy the time of day from startDate or endDate and change only
                // the day and month. Comparing them with the range to the millisecond therefore
                // tests whether the start is on the 1st (or 1 January) and the end on the month's
                // last day (or 31 December).
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date startOfMonth = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, 0);
                Date startOfYear = calendar.getTime();

                calendar.setTime(endDate);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date endOfMonth = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                calendar.set(Calendar.MONTH, 11);
                Date endOfYear = calendar.getTime();

                boolean startDateIsStartOfMonth = startOfMonth.getTime() == startDate.getTime();
                boolean endDateIsEndOfMonth = endOfMonth.getTime() == endDate.getTime();
                boolean startDateIsStartOfYear = startOfYear.getTime() == startDate.getTime();
                boolean endDateIsEndOfYear = endOfYear.getTime() == endDate.getTime();
                boolean showMovedDateRange = false;

                // Year case: a range from 1 January to 31 December moves to the same span one year
                // earlier, from midnight to 23:59:59.999.
                if (startDateIsStartOfYear && endDateIsEndOfYear) {

                    calendar.setTime(startDate);
                    calendar.add(Calendar.YEAR, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, 0);
                    Date newStartDate = DateUtil.getDate(calendar.getTime(), 0, 0, 0);

                    calendar.setTime(startDate);
                    calendar.add(Calendar.YEAR, -1);
                    calendar.set(Calendar.DAY_OF_MONTH, 31);
                    calendar.set(Calendar.MONTH, 11);
                    Date newEndDate = DateUtil.getDate(calendar.getTime(), 23, 59, 59, 999);

                    startDate = newStartDate;
                    endDate = newEndDate;

                    showMovedDateRange = true;

                } else if (startDateIsStartOfMonth && endDateIsEndOfMonth) {

                    // Month case: the new start is one month before the old start, still on the
                    // 1st. The new end is the day before the old start, which is the last day of
                    // the previous month whatever its length.
                    calendar.setTime(startDate);
                    calendar.add(Calendar.MONTH, -1);
                    Date newStartDate = DateUtil.getDate(calendar.getTime(), 0, 0, 0);

                    calendar.setTime(startDate);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    Date newEndDate = DateUtil.getDate(calendar.getTime(), 23, 59, 59, 999);

                    startDate = newStartDate;
                    endDate = newEndDate;

                    showMovedDateRange = true;

                } else {

                    // Abstand errechnen
                    long dateDiff = endDate.getTime() - startDate.getTime();
                    // Length in whole days, rounded. A week from a Monday at 00:00 to a Sunday at
                    // 23:59:59.999 is 7 days minus 1 ms, so it rounds to 7. A 23- or 25-hour day
                    // inside the range is also absorbed by the rounding.
                    int daysdiff = (int)Math.round((double)dateDiff / DateUtil.MILLIS_PER_DAY);

                    // neue Start Date = StartDate - Abstand
                    Date potentialNewStartDate = DateUtil.subDays(startDate, daysdiff, false);

                    // By default the range moves back by daysdiff days. The new end is the day
                    // before the old start at 23:59:59.999, and the new start is daysdiff days
                    // before the old start at 00:00. For the 7-day example, both ends land exactly
                    // one week earlier.
                    Date potentialNewStartDateMinus1Day = DateUtil.subDays(startDate, 1, false);
                    Date newEndDate = DateUtil.getDate(potentialNewStartDateMinus1Day, 23, 59, 59, 999);
                    Date newStartDate = DateUtil.getDate(potentialNewStartDate, 0, 0, 0);

                    // A 14-day range starting on the first day of the week, as
                    // DateUtil.isFirstDayOfWeek decides, moves by only 7 days, so a two-week view
                    // steps one week at a time. Here the shifted dates keep their old times of
                    // day.
                    if (daysdiff == 14) {

                        Calendar c = Calendar.getInstance();
                        c.setTime(startDate);

                        // Dauer ist genau 2 Wochen
                        if (DateUtil.isFirstDayOfWeek(c)) {
                            potentialNewStartDate = DateUtil.subDays(startDate, 7, false);
                            potentialNewStartDateMinus1Day = DateUtil.subDays(endDate, 7, false);

                            newEndDate = potentialNewStartDateMinus1Day;
                            newStartDate = potentialNewStartDate;
                        }
                    } else {

                        Calendar cStart = Calendar.getInstance();
                        cStart.setTime(startDate);
                        Calendar cEnd = Calendar.getInstance();
                        cEnd.setTime(endDate);

                        int sdom = cStart.get(Calendar.DAY_OF_MONTH);
                        int edom = cEnd.get(Calendar.DAY_OF_MONTH);

                        // A range from day N of one month to day N-1 of the next, such as the 25th
                        // to the 24th (25 == 24 + 1), moves by a calendar month and keeps its day
                        // numbers. Its length in days varies with the month, so it does not move
                        // by its day count.
                        if ((cStart.get(Calendar.MONTH) != cEnd.get(Calendar.MONTH)) && (sdom == edom + 1)) {
                            cStart.add(Calendar.MONTH, -1);
                            cStart.set(Calendar.DAY_OF_MONTH, sdom);
                            cEnd.add(Calendar.MONTH, -1);
                            cEnd.set(Calendar.DAY_OF_MONTH, edom);

                            newStartDate = DateUtil.getDate(cStart.getTime(), 0, 0, 0);
                            newEndDate = DateUtil.getDate(cEnd.getTime(), 23, 59, 59, 999);
                        }

                    }

                    // The default and special-case branches end here with the buttons and chart
                    // refreshed. The year and month branches set showMovedDateRange and refresh
                    // below instead.
                    startDate = newStartDate;
                    endDate = newEndDate;

                    startDateButton.setText(df.format(startDate));
                    endDateButton.setText(df.format(endDate));
                    updateChart();
                }

                if (showMovedDateRange) {
                    startDateButton.setText(df.format(startDate));
                    endDateButton.setText(df.format(endDate));
                    updateChart();
                }
            }
        });

        // Mirrors the previous-range handler, stepping forward. The year, month, two-week and
        // day-N cases are detected the same way.
        nextDateRangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (DateUtil.MIN_DATE.equals(startDate) && DateUtil.MAX_DATE.equals(endDate)) {
                    // aktuelle Auswahl 'ALLE' -> nichts tun
                    return;
                }

                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                Date startOfMonth = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, 0);
                Date startOfYear = calendar.getTime();

                calendar.setTime(endDate);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date endOfMonth = calendar.getTime();
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                calendar.set(Calendar.MONTH, 11);
                Date endOfYear = calendar.getTime();

                boolean startDateIsStartOfMonth = startOfMonth.getTime() == startDate.getTime();
                boolean endDateIsEndOfMonth = endOfMonth.getTime() == endDate.getTime();
                boolean startDateIsStartOfYear = startOfYear.getTime() == startDate.getTime();
                boolean endDateIsEndOfYear = endOfYear.getTime() == endDate.getTime();
                boolean showMovedDateRange = false;

                if (startDateIsStartOfYear && endDateIsEndOfYear) {

                    calendar.setTime(startDate);
                    calendar.add(Calendar.YEAR, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, 0);
                    Date newStartDate = DateUtil.getDate(calendar.getTime(), 0, 0, 0);

                    calendar.setTime(startDate);
                    calendar.add(Calendar.YEAR, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, 31);
                    calendar.set(Calendar.MONTH, 11);
                    Date newEndDate = DateUtil.getDate(calendar.getTime(), 23, 59, 59, 999);

                    startDate = newStartDate;
                    endDate = newEndDate;

                    showMovedDateRange = true;

                } else if (startDateIsStartOfMonth && endDateIsEndOfMonth) {

                    // Month case forward: the day after the old end is the 1st of the next month,
                    // taken at 00:00. The end is that month's last day, from getActualMaximum, at
                    // 23:59:59.999.
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DATE, 1);
                    Date newStartDate = DateUtil.getDate(calendar.getTime(), 0, 0, 0);

                    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    Date newEndDate = DateUtil.getDate(calendar.getTime(), 23, 59, 59, 999);

                    startDate = newStartDate;
                    endDate = newEndDate;

                    showMovedDateRange = true;

                } else {

                    // Abstand errechnen
                    long dateDiff = endDate.getTime() - startDate.getTime();
                    int daysdiff = (int)Math.round((double)dateDiff / DateUtil.MILLIS_PER_DAY);

                    // neue Start Date = EndDate + 1 Tag
                    Date potentialNewStartDate = DateUtil.addDays(endDate, 1, false);
                    // For the 7-day example, the new start is the Monday after the old Sunday end.
                    // The new end is 7 days after the old end, so the next week follows with no
                    // gap or overlap.
                    Date newStartDate = DateUtil.getDate(potentialNewStartDate, 0, 0, 0);

                    // neue End Date = EndDate + Abstand
                    Date potentialNewEndDate = DateUtil.addDays(endDate, daysdiff, false);
                    Date newEndDate = DateUtil.getDate(potentialNewEndDate, 23, 59, 59, 999);

                    // As when stepping back, a 14-day range starting on the first day of the week
                    // moves by 7 days and keeps its old times of day.
                    if (daysdiff == 14) {

                        Calendar c = Calendar.getInstance();
                        c.setTime(startDate);

                        // Dauer ist genau 2 Wochen
                        if (DateUtil.isFirstDayOfWeek(c)) {
                            potentialNewStartDate = DateUtil.addDays(startDate, 7, false);
                            potentialNewEndDate = DateUtil.addDays(endDate, 7, false);

                            newEndDate = potentialNewEndDate;
                            newStartDate = potentialNewStartDate;
                        }
                    } else {

                        Calendar cStart = Calendar.getInstance();
                        cStart.setTime(startDate);
                        Calendar cEnd = Calendar.getInstance();
                        cEnd.setTime(endDate);

                        int sdom = cStart.get(Calendar.DAY_OF_MONTH);
                        int edom = cEnd.get(Calendar.DAY_OF_MONTH);

                        // The day-N-to-day-N-1 case moves both ends one calendar month forward,
                        // with the day numbers kept.
                        if ((cStart.get(Calendar.MONTH) != cEnd.get(Calendar.MONTH)) && (sdom == edom + 1)) {
                            cStart.add(Calendar.MONTH, 1);
                            cStart.set(Calendar.DAY_OF_MONTH, sdom);
                            cEnd.add(Calendar.MONTH, 1);
                            cEnd.set(Calendar.DAY_OF_MONTH, edom);

                            newStartDate = DateUtil.getDate(cStart.getTime(), 0, 0, 0);
                            newEndDate = DateUtil.getDate(cEnd.getTime(), 23, 59, 59, 999);
                        }

                    }

                    startDate = newStartDate;
                    endDate = newEndDate;

                    startDateButton.setText(df.format(startDate));
                    endDateButton.setText(df.format(endDate));
                    updateChart();
                }

                if (showMovedDateRange) {
                    startDateButton.setText(df.format(startDate));
                    endDateButton.setText(df.format(endDate));
                    updateChart();
                }
            }
        });

        // Export
        final ImageButton exportSummaryReportImageButton = summaryReportView.findViewById(R.id.exportSummaryReportImageButton);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, exportSummaryReportImageButton, R.drawable.ic_action_share);
        // Handled on touch rather than click. On ACTION_UP, and only while the report page is
        // current, a dialog offers the summary text or the activity's time-entry export. Returning
        // false leaves the event unconsumed.
        exportSummaryReportImageButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (!hasSwiped() && event.getAction() == MotionEvent.ACTION_UP) {
                    Resources res = timeRecorderActivity.getResources();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity);
                    final String exportOption1 = res.getString(R.string.total_report);
                    final String exportOption2 = res.getString(R.string.time_entries);

                    final AlertDialog[] dialogs = new AlertDialog[1];

                    CharSequence[] items = {exportOption1, exportOption2};
                    builder.setTitle(R.string.export_options);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    switch (item) {
                                        case 0:
                                            // Option 0 builds and shares the summary text here;
                                            // option 1 hands over to the activity's export dialog.
                                            sendReportSummary(timeRecorderActivity);
                                            break;
                                        case 1:
                                            timeRecorderActivity.showExportDialog();
                                            break;
                                    }
                                }
                            }
                    );

                    dialogs[0] = builder.create();
                    dialogs[0].show();
                }

                return false;
            }
        });

        imageButtonSummaryReportMenu = summaryReportView.findViewById(R.id.imageButtonSummaryReportMenu);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonSummaryReportMenu, R.drawable.ic_action_overflow);
        // On ACTION_UP, while the report page is current, the activity's options menu opens
        // anchored at this button.
        imageButtonSummaryReportMenu.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                if (!hasSwiped()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        timeRecorderActivity.showOptionsMenu(imageButtonSummaryReportMenu);
                    }
                }

                return false;
            }
        });

        ImageView imageViewSettingsModus = viewSummaryReportHeaderToolbarSettings.findViewById(R.id.summaryReportHeaderToolbarSettingsModusImageView);
        // Tapping the mode icon advances the spinner one step in the cycle visible, selected, all,
        // visible. The spinner's selection listener then applies the new mode through
        // updateChartMode.
        imageViewSettingsModus.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                TimeRecorderActivity.SummaryReportMode summaryReportModeCurrent = timeRecorderActivity.getSummaryReportModeCurrent();
                if (summaryReportModeCurrent == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {
                    spinnerReportMode.setSelection(1);
                } else if (summaryReportModeCurrent == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {
                    spinnerReportMode.setSelection(2);
                } else if (summaryReportModeCurrent == TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS) {
                    spinnerReportMode.setSelection(0);
                }

                return false;
            }
        });

        // Sets the spinner and the level icon from the activity's state. This runs after the
        // dates, chartView and viewTotalLabel are assigned, because the spinner selection it sets
        // can lead to updateChart.
        updateToolbarView();
        // Chart erzeugen
        updateChart();

        // A long press toggles chartView's percentage display; returning true consumes the press.
        chartView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                chartView.toggleShowPercentage();

                return true;
            }
        });

    }

    /**
     * Shares the report as plain text through the system chooser. The subject is the app name plus
     * the current mode's label. The body lists the range, one line per key with a positive
     * duration, and a total. It calls updateChart to get the values, so sharing also redraws the
     * chart from the current state.
     */
    private void sendReportSummary(TimeRecorderActivity timeRecorderActivity) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        Resources res = timeRecorderActivity.getResources();

        StringBuilder subject = new StringBuilder(res.getString(R.string.app_name));
        subject.append(" - ");
        if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS) {
            subject.append(res.getString(R.string.summary_report_mode_all_elements));
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {
            subject.append(res.getString(R.string.summary_report_mode_selected_elements));
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {
            subject.append(res.getString(R.string.summary_report_mode_visible_elements));
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());

        StringBuilder text = new StringBuilder(100);

        text.append(res.getString(R.string.date_range))
                .append(": ")
                .append(df.format(startDate))
                .append(" - ")
                .append(df.format(endDate))
                .append('\n')
                .append('\n');

        // The list is sorted as in updateChart, with the largest duration first. Zero-valued
        // placeholders are in it as well, and the > 0 check skips them here.
        ArrayList<ChartValue> overallTimes = updateChart();
        for (ChartValue chartValue : overallTimes) {
            if (chartValue.getContent().getValue() > 0) {
                String outputString = DataMediator.INSTANCE.getDurationFormat().format(chartValue.getContent().getValue(), "0m");

                text.append(chartValue.getKey())
                        .append(": ")
                        .append(outputString)
                        .append('\n');
            }
        }

        // The seconds of every listed key are summed; the placeholder entries contribute 0.
        int sum = 0;
        for (ChartValue chartValue : overallTimes) {
            sum += (chartValue).getContent().getValue();
        }

        // The total line is R.string.summary_report_total with {0} replaced by the formatted sum.
        String overall = DataMediator.INSTANCE.getDurationFormat().format(sum, "0m");

        text.append('\n')
                .append(res.getString(R.string.summary_report_total).replace("{0}", overall))
                .append('\n');

        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        timeRecorderActivity.startActivity(Intent.createChooser(intent, res.getString(R.string.export_summary_report)));
    }

    public ImageButton getImageButtonSummaryReportMenu() {
        return imageButtonSummaryReportMenu;
    }

    /**
     * True whenever a page other than the report is current. The toolbar touch handlers do nothing
     * while it is true.
     */
    public boolean hasSwiped() {

        return (timeRecorderActivity.getViewTypeCurrent() != TimeRecorderActivity.ViewType.REPORT);
    }

    /**
     * Pulls the mode and level from the activity into the toolbar. The spinner position follows
     * the same mapping as updateChartMode (visible 0, selected 1, all 2). The icon is full for
     * tasks, half for projects and empty otherwise. A changed spinner position reaches
     * updateChartMode through the selection listener.
     */
    public void updateToolbarView() {

        final Spinner spinner = findViewById(R.id.summary_report_mode_spinner);

        if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {
            spinner.setSelection(0);
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {
            spinner.setSelection(1);
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS) {
            spinner.setSelection(2);
        }

        imageButtonDetailed = findViewById(R.id.detailed_button);
        if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.TASKS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentfullfilled);
        } else if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.PROJECTS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contenthalffilled);
        } else {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentempty);
        }
    }

    /**
     * Adds the settings view to the header and wires its controls: project selection, search, the
     * detail-level button and the mode spinner. It runs once, from the constructor. The spinner is
     * found through this view, so the layout must already be attached.
     */
    private void initToolbarView(View view, ViewGroup headerToolbarContainer, View viewSettings) {

        headerToolbarContainer.addView(viewSettings);

        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(
                        timeRecorderActivity, R.array.summary_report_modes, R.layout.spinner);

        this.selectProjectsButton = viewSettings.findViewById(R.id.select_projects_button);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, selectProjectsButton, R.drawable.ic_action_select_from_list);

        // Receives the selection dialog's result. It saves the filter options to the activity's
        // private preferences, then replaces the contents of the activity's selected domain,
        // project and task lists and redraws. The lists are cleared and refilled rather than
        // replaced, so other holders of those list objects see the new selection.
        final SelectElementsCallback selectElementsCallback = new SelectElementsCallback() {
            @Override
            public void update(SelectedElementsResult selectedElementsResult) {
                SharedPreferences settings = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putInt("filter_selection_level_report", selectedElementsResult.getSelectionLevel());
                editor.putBoolean("filter_selection_visible_checked_report", selectedElementsResult.isShowVisible());
                editor.putBoolean("filter_selection_invisible_checked_report", selectedElementsResult.isShowInvisible());
                editor.putBoolean("filter_selection_activeonly_report", selectedElementsResult.isActiveOnly());
                SharedPreferencesUtil.applyOrCommit(editor);

                timeRecorderActivity.getSummaryReportSelectedDomains().clear();
                timeRecorderActivity.getSummaryReportSelectedDomains().addAll(selectedElementsResult.getSelectedDomains());

                timeRecorderActivity.getSummaryReportSelectedProjects().clear();
                timeRecorderActivity.getSummaryReportSelectedProjects().addAll(selectedElementsResult.getSelectedProjects());

                timeRecorderActivity.getSummaryReportSelectedTasks().clear();
                timeRecorderActivity.getSummaryReportSelectedTasks().addAll(selectedElementsResult.getSelectedTasks());

                updateChart();
            }
        };

        // On ACTION_UP, while the report page is current, opens the element selection dialog with
        // the stored filter options and the current selections. With nothing stored, the level is
        // 1 and all three checkboxes are on.
        selectProjectsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!hasSwiped()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        final SharedPreferences settings = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);

                        int selectionLevel = settings.getInt("filter_selection_level_report", 1);
                        boolean filterSelectionVisibleChecked = settings.getBoolean("filter_selection_visible_checked_report", true);
                        boolean filterSelectionInvisibleChecked = settings.getBoolean("filter_selection_invisible_checked_report", true);
                        boolean filterSelectionActiveOnly = settings.getBoolean("filter_selection_activeonly_report", true);

                        SelectElementDialogHelper.getInstance().showElementSelectionList(
                                timeRecorderActivity, R.string.selection, DataMediator.Level.valueOf(selectionLevel), false, false, false, null, null,
                                timeRecorderActivity.getSummaryReportSelectedDomains(),
                                timeRecorderActivity.getSummaryReportSelectedProjects(),
                                timeRecorderActivity.getSummaryReportSelectedTasks(),
                                filterSelectionVisibleChecked,
                                filterSelectionInvisibleChecked,
                                filterSelectionActiveOnly,
                                selectElementsCallback,
                                null, null
                        );
                    }
                }
                return false;
            }
        });

        // Clearing empties the field, resets the shared filter text to empty, and hides both the
        // bar and the keyboard. An empty filter lets updateChart use the mode's own task set
        // again.
        final ImageView imageViewClearSearch = viewSettings.findViewById(R.id.imageViewClearSearch);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewClearSearch, R.drawable.ic_action_content_clear);
        linearLayoutReportSearch = viewSettings.findViewById(R.id.linearLayoutSearch);
        textViewReportSearch = linearLayoutReportSearch.findViewById(R.id.editTextSearch);
        imageViewClearSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewReportSearch.setText("");
                DataMediator.INSTANCE.setFilterText("", timeRecorderActivity);
                linearLayoutReportSearch.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)timeRecorderActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(textViewReportSearch.getWindowToken(), 0);
            }
        });

        // Suchen
        ImageView searchImageView = viewSettings.findViewById(R.id.image_view_search);
        TimeRecorderColors.setDrawableToView(timeRecorderActivity, searchImageView, R.drawable.ic_action_search);
        // Shows the search bar, focuses the field and opens the keyboard. The filter only changes
        // once text is typed.
        searchImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                linearLayoutReportSearch.setVisibility(View.VISIBLE);
                textViewReportSearch.requestFocus();
                timeRecorderActivity.showSoftKeyBoard();
            }
        });

        // Only onTextChanged acts, and only while the field has focus, so text set from code while
        // it is unfocused leaves the shared filter alone. Each typed character sets the filter and
        // redraws.
        TextWatcher searchTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textViewReportSearch.hasFocus()) {
                    DataMediator.INSTANCE.setFilterText(textViewReportSearch.getText().toString(), timeRecorderActivity);
                    updateChart();
                }

            }
        };
        textViewReportSearch.addTextChangedListener(searchTextWatcher);

        // Initial level icon, using the same mapping as updateToolbarView.
        imageButtonDetailed = view.findViewById(R.id.detailed_button);
        if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.TASKS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentfullfilled);
        } else if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.PROJECTS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contenthalffilled);
        } else {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentempty);
        }

        // On ACTION_UP, cycles the level from TASKS to PROJECTS to DOMAINS and back to TASKS,
        // swapping the icon to match and redrawing. Any level other than TASKS or PROJECTS is
        // treated as the last step.
        imageButtonDetailed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (!hasSwiped()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.TASKS) {
                            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contenthalffilled);
                            timeRecorderActivity.setSummaryReportLevelCurrent(TimeRecorderActivity.SummaryReportLevel.PROJECTS);
                        } else if (timeRecorderActivity.getSummaryReportLevelCurrent() == TimeRecorderActivity.SummaryReportLevel.PROJECTS) {
                            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentempty);
                            timeRecorderActivity.setSummaryReportLevelCurrent(TimeRecorderActivity.SummaryReportLevel.DOMAINS);
                        } else {
                            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageButtonDetailed, R.drawable.ic_action_contentfullfilled);
                            timeRecorderActivity.setSummaryReportLevelCurrent(TimeRecorderActivity.SummaryReportLevel.TASKS);
                        }

                        updateChart();
                    }
                }

                return false;
            }
        });

        // The dropdown layout follows the theme; the closed spinner uses R.layout.spinner in both
        // themes.
        if (TimeRecorderColors.isLightThemeEnabled()) {
            adapter.setDropDownViewResource(R.layout.spinner_item_holo_light);
        } else {
            adapter.setDropDownViewResource(R.layout.spinner_item);
        }

        spinnerReportMode = findViewById(R.id.summary_report_mode_spinner);
        spinnerReportMode.setAdapter(adapter);
        // Every selection goes through updateChartMode, including one made by setSelection from
        // code when the position changes.
        spinnerReportMode.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int pos, long id) {
                        updateChartMode(pos);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }
                });

    }

    /**
     * Applies a spinner position. It stores the mode on the activity and shows the selection
     * button only in selected-projects mode; INVISIBLE keeps the button's space in the toolbar. It
     * then updates the mode icon and redraws. A position outside 0 to 2 still redraws with the old
     * mode.
     */
    private void updateChartMode(int pos) {
        if (pos == 0) {
            timeRecorderActivity.setSummaryReportModeCurrent(TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS);
            selectProjectsButton.setVisibility(View.INVISIBLE);
        } else if (pos == 1) {
            timeRecorderActivity.setSummaryReportModeCurrent(TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS);
            selectProjectsButton.setVisibility(View.VISIBLE);
        } else if (pos == 2) {
            timeRecorderActivity.setSummaryReportModeCurrent(TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS);
            selectProjectsButton.setVisibility(View.INVISIBLE);
        }
        updateReportModusIcons();
        updateChart();
    }

    /**
     * The visible-projects icon has a separate light-theme drawable, while the other two modes use
     * one drawable in both themes. A mode outside these three leaves the icon unchanged.
     */
    private void updateReportModusIcons() {
        ImageView imageViewSettingsModus = viewSummaryReportHeaderToolbarSettings.findViewById(R.id.summaryReportHeaderToolbarSettingsModusImageView);

        if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {
            if (TimeRecorderColors.isLightThemeEnabled()) {
                TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewSettingsModus, R.drawable.ic_action_summaryprojectmodesvisible_holo_light);
            } else {
                TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewSettingsModus, R.drawable.ic_action_summaryprojectmodesvisible);
            }
        }
        if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewSettingsModus, R.drawable.ic_action_summaryprojectmodesselected);
        }
        if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS) {
            TimeRecorderColors.setDrawableToView(timeRecorderActivity, imageViewSettingsModus, R.drawable.ic_action_summaryprojectmodesall);
        }
    }

    /**
     * Throttles redraws from repeated callers. The counter starts at 0, so the first call redraws
     * if the report page is current and resets the counter to 50. The next 50 calls only count
     * down, and the 52nd redraws again, so at most one call in 51 reaches updateChart. The reset
     * happens even when the report page is not current.
     */
    public void update() {
        paintWaitCount--;
        if (paintWaitCount < 0) {
            if (timeRecorderActivity.getViewTypeCurrent() == TimeRecorderActivity.ViewType.REPORT) {
                updateChart();
            }
            paintWaitCount = 50;
        }
    }

    /**
     * Rebuilds the chart from scratch and returns the sorted per-key sums in seconds. A non-empty
     * filter text overrides the mode. Otherwise the mode picks the tasks handed to processElement,
     * which fills values with summed seconds and countValues with entry counts per key. The level
     * read here sets both the dataset and the keys.
     */
    public ArrayList<ChartValue> updateChart() {
        CategoryDataset categoryDataset = new CategoryDataset(timeRecorderActivity.getSummaryReportLevelCurrent());
        HashMap<String, ChartValue> values = new HashMap<String, ChartValue>();
        HashMap<String, ChartValue> countValues = new HashMap<String, ChartValue>();

        // Text filter: all tasks are passed. processElement's TEXT_FILTERED_PROJECTS branch
        // decides by task name and does not read this list, so here it only feeds the zero
        // placeholders.
        if (!DataMediator.INSTANCE.getFilterText().isEmpty()) {
            processElement(values, countValues,
                    timeRecorderActivity.getSummaryReportLevelCurrent(),
                    startDate.getTime(),
                    endDate.getTime(),
                    DataMediator.INSTANCE.getTasks(),
                    TimeRecorderActivity.SummaryReportMode.TEXT_FILTERED_PROJECTS
            );
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.ALL_PROJECTS) {
            // All projects: processElement applies no filter in this mode, so every entry in range
            // counts. The task list again only feeds the zero placeholders.
            DataMediator.INSTANCE.getProjects();
            processElement(values, countValues,
                    timeRecorderActivity.getSummaryReportLevelCurrent(),
                    startDate.getTime(),
                    endDate.getTime(),
                    DataMediator.INSTANCE.getTasks(),
                    timeRecorderActivity.getSummaryReportModeCurrent()
            );
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {
            // Selected projects: selected domains take precedence over selected projects, which
            // take precedence over selected tasks. The first non-empty list becomes the task list
            // that processElement matches entries against. If all three are empty, the empty task
            // list matches no entry and the chart stays empty.
            if (!timeRecorderActivity.getSummaryReportSelectedDomains().isEmpty()) {
                final List<Task> tasks = DataMediator.INSTANCE.getTasks();
                final List<Task> selectedDomainFilteredTasks = new ArrayList<Task>();
                for (Task task : tasks) {
                    if (timeRecorderActivity.getSummaryReportSelectedDomains().contains(task.getProject().getDomain())) {
                        selectedDomainFilteredTasks.add(task);
                    }
                }
                processElement(
                        values,
                        countValues,
                        timeRecorderActivity.getSummaryReportLevelCurrent(),
                        startDate.getTime(),
                        endDate.getTime(),
                        selectedDomainFilteredTasks,
                        timeRecorderActivity.getSummaryReportModeCurrent()
                );
            } else if (!timeRecorderActivity.getSummaryReportSelectedProjects().isEmpty()) {
                final List<Task> tasks = DataMediator.INSTANCE.getTasks();
                final List<Task> selectedProjectFilteredTasks = new ArrayList<Task>();
                for (Task task : tasks) {
                    if (timeRecorderActivity.getSummaryReportSelectedProjects().contains(task.getProject())) {
                        selectedProjectFilteredTasks.add(task);
                    }
                }
                processElement(
                        values,
                        countValues,
                        timeRecorderActivity.getSummaryReportLevelCurrent(),
                        startDate.getTime(),
                        endDate.getTime(),
                        selectedProjectFilteredTasks,
                        timeRecorderActivity.getSummaryReportModeCurrent()
                );
            } else {
                // The activity's own selected-task list is passed. SELECTED_PROJECTS never appends
                // to aTasks, so that list is left as it is.
                processElement(
                        values,
                        countValues,
                        timeRecorderActivity.getSummaryReportLevelCurrent(),
                        startDate.getTime(),
                        endDate.getTime(),
                        timeRecorderActivity.getSummaryReportSelectedTasks(),
                        timeRecorderActivity.getSummaryReportModeCurrent()
                );
            }
        } else if (timeRecorderActivity.getSummaryReportModeCurrent() == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {
            // Visible projects: an empty list that processElement fills with the task of each
            // visible entry it counts, so the list must be new for every call.
            final List<Task> tasks = new ArrayList<Task>();
            processElement(
                    values,
                    countValues,
                    timeRecorderActivity.getSummaryReportLevelCurrent(),
                    startDate.getTime(),
                    endDate.getTime(),
                    tasks,
                    timeRecorderActivity.getSummaryReportModeCurrent()
            );
        }

        // nun sortieren. Eine Mini-Sortier-Optimierung, um die Settings nicht bei jedem Schritt neu zu lesen:
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        final boolean considerNumbers = settings.getBoolean("consider_numbers_in_names_when_sorting", true);

        ArrayList<ChartValue> valueList = new ArrayList<ChartValue>(values.values());
        // Reversing an ascending comparator puts the largest duration first. The tie-break
        // compares o2's name with o1's, so the reversal turns it into ascending project names for
        // equal durations.
        Collections.sort(valueList, Collections.reverseOrder(new Comparator<ChartValue>() {
            @Override
            public int compare(ChartValue o1, ChartValue o2) {
                if (o1.getContent().getValue() < o2.getContent().getValue()) {
                    return -1;
                } else if (o1.getContent().getValue() > o2.getContent().getValue()) {
                    return 1;
                } else {
                    return StringUtils.compare(o2.getContent().getProjetName(), o1.getContent().getProjetName(), considerNumbers, false);
                }
            }
        }));


        // Only positive sums go into the Duration series and the total. Zero placeholders from
        // processElement stay out of the chart but remain in the returned list.
        int overallTime = 0;
        for (ChartValue entry : valueList) {
            if (entry.getContent().getValue() > 0) {
                categoryDataset.addValue(
                        entry.getContent().getDomainName(),
                        entry.getContent().getProjetName(),
                        entry.getContent().getValue(),
                        "Duration",
                        entry.getKey());
                overallTime += entry.getContent().getValue();
            }
        }
        // Every key with counted entries gets an ItemCount value. A key whose entries add up to
        // zero seconds got no Duration value in the loop above, so a 0 is added to keep both
        // series on the same keys.
        for (ChartValue entry : countValues.values()) {
            categoryDataset.addValue(
                    entry.getContent().getDomainName(),
                    entry.getContent().getProjetName(),
                    entry.getContent().getValue(),
                    "ItemCount",
                    entry.getKey());
            if (categoryDataset.getContent("Duration", entry.getKey()) == null) {
                categoryDataset.addValue(
                        entry.getContent().getDomainName(),
                        entry.getContent().getProjetName(),
                        0,
                        "Duration",
                        entry.getKey()
                );
            }
        }

        chartView.setDataset(categoryDataset);

        // The date range text is bracketed, or empty when DateUtil gives no description.
        // textTotalLabelValue is formatted from the total seconds, and the label is invalidated so
        // that onDraw paints the new texts.
        String timeRangeDescription = DateUtil.getTimeRangeDescription(startDate, endDate, getContext());
        if (timeRangeDescription != null) {
            textTotalLabelDateRange = "[" + timeRangeDescription + "]";
        } else {
            textTotalLabelDateRange = "";
        }

        textTotalLabelValue = DataMediator.INSTANCE.getDurationFormat().format(overallTime, "0m");
        viewTotalLabel.invalidate();

        // The chart gets a new layout pass and a redraw, and so does this view. postInvalidate
        // also works when called from a non-UI thread.
        chartView.requestLayout();
        chartView.postInvalidate();
        requestLayout();
        postInvalidate();

        return valueList;
    }


    /**
     * Adds into aValues the seconds, and into aCountValues the number of entries, per key. It
     * covers every entry of the overall timeline that passes the mode's filter and lies wholly
     * inside aStartDate to aEndDate; aLevel decides the keys. With daily rounding on and an
     * hour-fraction format, seconds go through per-day buckets first. Each task in aTasks that had
     * no entry in range gets a zero placeholder.
     */
    private void processElement(HashMap<String, ChartValue> aValues, HashMap<String, ChartValue> aCountValues, TimeRecorderActivity.SummaryReportLevel aLevel, long aStartDate, long aEndDate, List<Task> aTasks, TimeRecorderActivity.SummaryReportMode aMode) {
        // A start after the end leaves both maps empty, so updateChart draws an empty chart with a
        // zero total.
        if (aStartDate > aEndDate) {
            return;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
        boolean roundDaily = settings.getBoolean("round_report_total_on_daybasis", false);
        boolean tenthOfHoursDurationFormat = DataMediator.INSTANCE.getDurationFormat() == DurationFormat.TENTH_OF_HOURS;
        boolean hundreethOfHoursDurationFormat = DataMediator.INSTANCE.getDurationFormat() == DurationFormat.HUNDREDTH_OF_HOURS;

        // days holds each calendar day's running sums by key, with the day taken at local
        // midnight. It is only filled when daily rounding applies.
        Map<Date, List<ChartValue>> days = new HashMap<Date, List<ChartValue>>();

        // IDs of the domains, projects and tasks seen with an entry in range. The final step uses
        // them to decide which tasks get a zero placeholder.
        List<String> domainList = new ArrayList<String>();

        List<String> projectList = new ArrayList<String>();

        List<String> taskList = new ArrayList<String>();

        // Caches getTask lookups by task ID for the length of this call, so entries of the same
        // task look it up only once.
        Map<String, Task> taskHashMap = new HashMap<String, Task>();

        for (Entry entry : timeRecorderActivity.getOverallEntryTimeline().getEntries(0)) {
            boolean elementMapToDisplay = false;

            // Text filter mode: the entry's domain must be in the activity's domain filter, or in
            // all domains when that filter is null or empty. The name of the entry's task must
            // also contain the filter text, ignoring case. For example, the filter "mee" keeps
            // entries of a task named "Meeting".
            if (aMode == TimeRecorderActivity.SummaryReportMode.TEXT_FILTERED_PROJECTS) {

                List<?> domains = timeRecorderActivity.getDomainsFilter();
                List<?> domainList1;
                if (domains != null && !domains.isEmpty()) {
                    domainList1 = new ArrayList<Object>(domains);
                } else {
                    domainList1 = DataMediator.INSTANCE.getDomains();
                }

                if (domainList1.contains(entry.getProject().getDomain())) {

                    Task task = taskHashMap.get(entry.getTaskID());
                    if (task == null) {
                        task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                        if (task != null) {
                            taskHashMap.put(task.getTaskID(), task);
                        }
                    }

                    // An entry whose task ID resolves to no task is logged and left out of the
                    // report.
                    if (task == null) {
                        Logger.error(TAG, "processElement() - Task für entry.getEntryID() = " + entry.getEntryID() + " und entry.getTaskID() = " + entry.getTaskID() + " nicht gefunden! Entry wird für das Report-Summary ignoriert!");
                        continue;
                    }

                    elementMapToDisplay = task.getTask().toLowerCase().contains(DataMediator.INSTANCE.getFilterText().toLowerCase());
                }

                if (!elementMapToDisplay) {
                    continue;
                }
            } else if (aMode == TimeRecorderActivity.SummaryReportMode.VISIBLE_PROJECTS) {

                // Visible mode uses the same domain filter and also drops entries of hidden
                // projects and hidden tasks. Each counted entry appends its task to aTasks, so the
                // list can hold a task several times. The placeholder step tolerates this because
                // put replaces an equal key.
                List<?> domains = timeRecorderActivity.getDomainsFilter();
                List<?> domainList1;
                if (domains != null && !domains.isEmpty()) {
                    domainList1 = new ArrayList<Object>(domains);
                } else {
                    domainList1 = DataMediator.INSTANCE.getDomains();
                }

                if (domainList1.contains(entry.getProject().getDomain())) {
                    if (entry.getProject().getProjectState() != ProjectState.HIDDEN) {

                        Task task = taskHashMap.get(entry.getTaskID());
                        if (task == null) {
                            task = DataMediator.INSTANCE.getTask(entry.getTaskID());
                            if (task != null) {
                                taskHashMap.put(task.getTaskID(), task);
                            }
                        }

                        if (task == null) {
                            Logger.error(TAG, "processElement() - Task für entry.getEntryID() = " + entry.getEntryID() + " und entry.getTaskID() = " + entry.getTaskID() + " nicht gefunden! Entry wird für das Report-Summary ignoriert!");
                            continue;
                        }

                        if (task.getState() != TaskState.HIDDEN) {
                            aTasks.add(task);
                            elementMapToDisplay = true;
                        }
                    }
                }

                if (!elementMapToDisplay) {
                    continue;
                }
            } else if (aMode == TimeRecorderActivity.SummaryReportMode.SELECTED_PROJECTS) {

                // Selected mode: the entry counts when its task equals any task in aTasks, and the
                // task is resolved through the cache. An empty aTasks lets nothing through. A mode
                // with no branch here, such as ALL_PROJECTS, keeps every entry.
                for (Task task : aTasks) {
                    Task entryTask = taskHashMap.get(entry.getTaskID());
                    if (entryTask == null) {
                        entryTask = DataMediator.INSTANCE.getTask(entry.getTaskID());
                        if (entryTask != null) {
                            taskHashMap.put(entryTask.getTaskID(), entryTask);
                        }
                    }

                    if (entryTask == null) {
                        Logger.error(TAG, "processElement() - Task für entry.getEntryID() = " + entry.getEntryID() + " und entry.getTaskID() = " + entry.getTaskID() + " nicht gefunden! Entry wird für das Report-Summary ignoriert!");
                    } else if (entryTask.equals(task)) {
                        elementMapToDisplay = true;
                    }
                }

                if (!elementMapToDisplay) {
                    continue;
                }
            }

            // Keys carry a "domain - " prefix only while more than one domain exists. With domains
            // Work and Home, a task key reads "Work - Project - Task"; with a single domain it
            // reads "Project - Task".
            boolean moreDomainsVisible = DataMediator.INSTANCE.getDomains().size() > 1;

            long entryStart = entry.getEntryStartMovedToCurrentTimeZone();
            long entryEnd = entry.getEntryEndMovedToCurrentTimeZone();
            // Entries must lie wholly inside the range; one that crosses a boundary is left out,
            // not clipped. The + 1 lets an entry end exactly at the midnight that follows an end
            // of 23:59:59.999.
            if (((entryStart >= aStartDate) && (entryEnd <= (aEndDate + 1)))) {

                String key;
                // DOMAINS keys by domain name, PROJECTS by project, and any other level by project
                // and task. Content always stores the domain and project names, whatever the
                // level.
                if (aLevel == TimeRecorderActivity.SummaryReportLevel.DOMAINS) {
                    key = entry.getProject().getDomain().getName();

                } else if (aLevel == TimeRecorderActivity.SummaryReportLevel.PROJECTS) {
                    key = moreDomainsVisible ? (entry.getProject().getDomain().getName() + " - ") : "";
                    key += entry.getProject().getName();

                } else {
                    key = moreDomainsVisible ? (entry.getProject().getDomain().getName() + " - ") : "";
                    key += entry.getProject().getName() + " - " + entry.getTask();

                }

                // The entry's duration in whole seconds. The non-rounding branch below computes
                // the same value again inline.
                int durationValue = (int)entry.getDurationTruncatedMillis() / 1000;

                // Daily rounding only takes effect with the tenth-of-hour and hundredth-of-hour
                // formats. Each entry's seconds are added into a per-day, per-key bucket, not
                // straight into aValues; the bucket is rounded when the days are summed below.
                if (roundDaily && (tenthOfHoursDurationFormat || hundreethOfHoursDurationFormat)) {

                    // Day key: the entry start at local midnight. HOUR is the 12-hour field, so
                    // AM_PM is set to AM as well. With only HOUR set to 0, an afternoon start
                    // would land on noon.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(entry.getEntryStartMovedToCurrentTimeZone());
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.AM_PM, Calendar.AM);

                    // Bucket list for that day, created on first use. Date keys compare by
                    // millisecond, so all entries of one day share the same list.
                    List<ChartValue> list = days.get(cal.getTime());
                    if (list == null) {
                        list = new ArrayList<ChartValue>();
                        days.put(cal.getTime(), list);
                    }
                    // Linear search for the key within the day's list. A missing key gets a new
                    // zero value, and the entry's seconds are added to it.
                    ChartValue value = null;
                    for (ChartValue chartValue : list) {
                        if (chartValue.getKey().equals(key)) {
                            value = chartValue;
                            break;
                        }
                    }

                    if (value == null) {
                        value = new ChartValue(key, new Content(entry.getProject().getDomain().getName(), entry.getProject().getName(), 0));
                        list.add(value);
                    }
                    Content content = value.getContent();

                    content.setValue(content.getValue() + durationValue);
                    // Here the IDs are recorded for every entry; the branch below records them
                    // only when a key first appears.
                    if (!domainList.contains(entry.getProject().getDomain().getDomainID())) {
                        domainList.add(entry.getProject().getDomain().getDomainID());
                    }
                    if (!projectList.contains(entry.getProject().getProjectID())) {
                        projectList.add(entry.getProject().getProjectID());
                    }
                    if (!taskList.contains(entry.getTaskID())) {
                        taskList.add(entry.getTaskID());
                    }
                } else {
                    // Without rounding, seconds go straight into aValues. The first entry of a key
                    // creates its value with its own seconds and records its IDs; later entries
                    // add to that value.
                    ChartValue value = aValues.get(key);
                    if (value == null) {
                        aValues.put(key, new ChartValue(key, new Content(entry.getProject().getDomain().getName(), entry.getProject().getName(), (int)entry.getDurationTruncatedMillis() / 1000)));
                        if (!domainList.contains(entry.getProject().getDomain().getDomainID())) {
                            domainList.add(entry.getProject().getDomain().getDomainID());
                        }
                        if (!projectList.contains(entry.getProject().getProjectID())) {
                            projectList.add(entry.getProject().getProjectID());
                        }
                        if (!taskList.contains(entry.getTaskID())) {
                            taskList.add(entry.getTaskID());
                        }
                    } else {
                        Content content = value.getContent();
                        content.setValue(content.getValue() + (int)entry.getDurationTruncatedMillis() / 1000);
                    }
                }
                // Every counted entry adds 1 to its key's count, with or without rounding.
                ChartValue countValue = aCountValues.get(key);
                if (countValue == null) {
                    aCountValues.put(key, new ChartValue(key, new Content(entry.getProject().getDomain().getName(), entry.getProject().getName(), 1)));
                } else {
                    Content content = countValue.getContent();
                    content.setValue(content.getValue() + 1);
                }
            }
        }

        // After all entries are read, the per-day buckets are rounded and summed into aValues
        // under the same keys.
        if (roundDaily && (tenthOfHoursDurationFormat || hundreethOfHoursDurationFormat)) {
            // Each day's per-key sum is rounded on its own before being added, so the total can
            // differ from rounding the whole period once. Two days of 1000 s each add two rounded
            // day values, rather than one rounded value of 2000 s.
            for (Map.Entry<Date, List<ChartValue>> dateListEntry : days.entrySet()) {
                List<ChartValue> chartValueList = dateListEntry.getValue();
                for (ChartValue dayValue : chartValueList) {

                    String key = dayValue.getKey();
                    // The day's seconds of the key go through the formatted hour string and back,
                    // so each day's total is rounded to that precision.
                    int hours = tenthOfHoursDurationFormat ?
                            Duration.from_HH_d_String(Duration.to_HH_d_String(dayValue.getContent().getValue(), "0.0h")) :
                            Duration.from_HH_dd_String(Duration.to_HH_dd_String(dayValue.getContent().getValue(), "0.00h"));

                    // Rounded days of the same key are added together. The rounding path never
                    // writes aValues during the entry loop, so the first day of a key creates its
                    // value here.
                    ChartValue existingValue = aValues.get(key);
                    if (existingValue == null) {
                        aValues.put(key, new ChartValue(key, new Content(dayValue.getContent().getDomainName(), dayValue.getContent().getProjetName(), hours)));
                    } else {
                        Content existingDayContent = existingValue.getContent();
                        existingDayContent.setValue(existingDayContent.getValue() + hours);
                    }
                }

            }
        }

        // Placeholders: each task in aTasks whose domain, project or task ID (chosen by level) had
        // no entry in range gets a value of 0. The key is "domain - project", always with the
        // domain prefix. updateChart leaves these out of the chart and the total; they appear only
        // in the returned list.
        for (Task task : aTasks) {

            if (aLevel == TimeRecorderActivity.SummaryReportLevel.DOMAINS) {

                if (!domainList.contains(task.getProject().getDomain().getDomainID())) {

                    String key = task.getProject().getDomain().getName() + " - " + task.getProject().getName();
                    aValues.put(key, new ChartValue(key, new Content(task.getProject().getDomain().getName(), task.getProject().getName(), 0)));
                }
            } else if (aLevel == TimeRecorderActivity.SummaryReportLevel.PROJECTS) {

                if (!projectList.contains(task.getProject().getProjectID())) {

                    String key = task.getProject().getDomain().getName() + " - " + task.getProject().getName();
                    aValues.put(key, new ChartValue(key, new Content(task.getProject().getDomain().getName(), task.getProject().getName(), 0)));
                }
            } else {

                if (!taskList.contains(task.getTaskID())) {

                    String key = task.getProject().getDomain().getName() + " - " + task.getProject().getName();
                    aValues.put(key, new ChartValue(key, new Content(task.getProject().getDomain().getName(), task.getProject().getName(), 0)));
                }
            }
        }
    }

    /**
     * Shows the sum-mode tip once the report has data. It needs ShowUserGuidanceTips on, a dataset
     * with a positive total, and the tip suppressed neither permanently nor temporarily. The tip
     * itself opens one second later on the main thread.
     */
    public void showTips() {

        TimeRecorderActivity activity = this.timeRecorderActivity;
        SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
        boolean showTips = sp.getBoolean("ShowUserGuidanceTips", false);
        if (!showTips) {
            return;
        }

        CategoryDataset dataSet = this.chartView.getDataset();

        boolean showTipsNow = (dataSet != null) &&
                dataSet.getTotalValue() > 0 &&
                (!sp.getBoolean("SuppressUserGuidanceTip_SummaryReportViewSumMode", false))
                &&
                !DataMediator.INSTANCE.isTipTemporaryHidden("SuppressUserGuidanceTip_SummaryReportViewSumMode");

        if (!showTipsNow) {
            return;
        }

        final Handler mHandler = new Handler(Looper.getMainLooper());
        // After the 1000 ms delay the page is checked again, since the user may have left the
        // report in the meantime; if so, no tip opens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (SummaryReportView.this.timeRecorderActivity.getViewTypeCurrent() != TimeRecorderActivity.ViewType.REPORT) {
                        return;
                    }

                    // The first two tip values are the chart's horizontal centre and a point two
                    // thirds down from its top on screen. A chart at (0, 300) that is 600 by 900
                    // px gives (300, 900). The four later values come from the chart's screen
                    // edges: left plus 2 dip, right minus 2 dip, top minus the total label's
                    // height, and bottom minus that height and 4 dip.
                    int[] vPos = new int[2];
                    chartView.getLocationOnScreen(vPos);

                    Bundle arguments = new Bundle();
                    arguments.putParcelable("0",
                            new TipData(
                                    vPos[0] + chartView.getWidth() / 2,
                                    vPos[1] + (chartView.getHeight() / 3) * 2,
                                    getResources().getString(R.string.tipReportViewSumMode),
                                    TipData.PPOS_BOTTOM_CENTER,
                                    DisplayUtils.convertSPtoPixel(getContext(), 20),
                                    vPos[0] + DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2),
                                    vPos[0] + chartView.getWidth() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 2),
                                    vPos[1] - viewTotalLabel.getHeight(),
                                    vPos[1] + chartView.getHeight() - viewTotalLabel.getHeight() - DisplayUtils.convertDIPtoPixel(timeRecorderActivity, 4),
                                    "SuppressUserGuidanceTip_SummaryReportViewSumMode"
                            )
                    );
                    arguments.putString("ViewType", TimeRecorderActivity.ViewType.REPORT.name());
                    arguments.putBoolean("suppressSyncOnResume", true);
                    Intent intent = new Intent(timeRecorderActivity, UserGuidanceActivity.class);
                    intent.putExtras(arguments);

                    // The tip is marked as in process on DataMediator before the guidance activity
                    // starts. The bundle key "0" holds the single tip, and suppressSyncOnResume is
                    // passed along with it.
                    DataMediator.INSTANCE.setUserGuidanceTipInProcess(true);

                    timeRecorderActivity.startActivityForResult(intent, 0);
                    timeRecorderActivity.overridePendingTransition(R.anim.fade_in, 0);
                } catch (Throwable e) {
                    Logger.error(TAG, "Error on UserGuidanceTip", e);
                }
            }
        }, 1000);
    }

    /**
     * A chart key paired with its mutable Content. processElement accumulates by changing the
     * Content's value in place, while setValue swaps in a whole new Content.
     */
    private class ChartValue {
        private String key;
        private Content content;

        private ChartValue(String key, Content content) {
            this.key = key;
            this.content = content;
        }

        public String getKey() {
            return key;
        }

        public Content getContent() {
            return content;
        }

        public void setValue(Content content) {
            this.content = content;
        }
    }
}
