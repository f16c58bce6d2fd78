/*
 * Works in three steps. init precomputes the paints and the pixel bounds of the sample text "000h
 * 00m" in tempRect; onMeasure grows the view to fit one bar row per category; onDraw scales every
 * bar against 105% of the largest value. tempRect.right is the width reserved on the right for
 * value text, both when sizing bars and when shortening labels. setDataset only stores the
 * reference and does not trigger a redraw. The text paint is the shared
 * TimeRecorderColors.summaryChartTextPaint, and onDraw changes its alignment.
 */
package ch.talnofen.tm.androidtimerecorder.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Horizontal bar chart of the "Duration" series, with one bar per category. The label is drawn on the
 * left and the formatted duration on the right. Shows a placeholder text when there is no data.
 * A long click (see toggleShowPercentage) switches the right-hand text to each bar's share of the
 * dataset's total duration.
 */
public class ChartView extends View {

  /**
   * Vertical gap in pixels between bars. onMeasure and onDraw both use it, so their heights agree.
   */
  private static final int SPACE_BETWEEN_BARS = 7;

  private @Nullable CategoryDataset dataset;

  private String no_data_found_text;
  private Paint black;
  private Paint barOutline;
  private Paint barFill;

  private Rect tempRect;

  private boolean showPercentage;
  private DecimalFormat percentageFormat;

  public ChartView(final Context context) {
    super(context);

    init();
  }

  public ChartView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public ChartView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  public void setDataset(final @Nullable CategoryDataset dataset) {
    this.dataset = dataset;
  }

  public @Nullable CategoryDataset getDataset() {
    return dataset;
  }

  /**
   * Switches the text at the right of each bar between the formatted duration and the bar's
   * percentage of the dataset's total duration, and redraws.
   */
  public void toggleShowPercentage() {
    showPercentage = !showPercentage;
    invalidate();
  }

  private void init() {
    no_data_found_text = getContext().getResources().getString(R.string.summary_report_no_data_found);

    black = new Paint();
    black.setARGB(50, 0, 0, 0);
    black.setStyle(Paint.Style.FILL);

    barOutline = new Paint();
    barOutline.setARGB(20, 255, 255, 255);
    barOutline.setStyle(Paint.Style.STROKE);

    barFill = new Paint();
    // Solid red fill; onDraw sets a new gradient shader on it for each bar.
    barFill.setColor(Color.argb(255, 255, 0, 0));
    barFill.setStyle(Paint.Style.FILL);

    tempRect = new Rect();

    // Uses the default locale's decimal separator, like the hour formats of Duration.
    percentageFormat = new DecimalFormat("0.0");

    // Measures all 8 characters of the sample text into tempRect, which later fixes the right-hand
    // text area.
    TimeRecorderColors.summaryChartTextPaint.getTextBounds("000h 00m", 0, 8, tempRect);
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // getSize ignores the measure mode, so the width is always taken as offered.
    final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

    final float TOP_MARGIN = 10;
    final float BOTTOM_MARGIN = 10;

    if (dataset != null && !dataset.getSeries().isEmpty()) {
      final ArrayList<String> categories = new ArrayList<>(dataset.getCategories());

      final float chart_bar_height = TimeRecorderColors.summaryChartTextPaint.getTextSize() + TimeRecorderColors.summaryChartTextPaint.descent();

      // Example: text size 20 and descent 5 give a bar height of 25; three categories give 10 + 75
      // + 10 + 7 * 2 = 109 pixels.
      final int measuredHeight = (int) (TOP_MARGIN + chart_bar_height * categories.size() + BOTTOM_MARGIN + SPACE_BETWEEN_BARS * (categories.size() - 1));

      // The height only grows to fit the bars; it never shrinks below what the parent offered.
      if (parentHeight <= measuredHeight) {
        parentHeight = measuredHeight;
      }

      setMeasuredDimension(parentWidth, parentHeight);
    } else {
      // The placeholder needs room for one text row only.
      final float chart_bar_height = TimeRecorderColors.summaryChartTextPaint.getTextSize() + TimeRecorderColors.summaryChartTextPaint.descent();

      final int measuredHeight = (int) (TOP_MARGIN + chart_bar_height + BOTTOM_MARGIN);

      if (parentHeight <= measuredHeight) {
        parentHeight = measuredHeight;
      }

      setMeasuredDimension(parentWidth, parentHeight);
    }

  }

  @Override
  protected void onDraw(final Canvas canvas) {
    canvas.drawRect(0, 0, getWidth(), getHeight(), black);

    if (dataset != null && !dataset.getSeries().isEmpty()) {
      // Scaling by 1.05 leaves headroom. With a maximum of 3600, the scale is 3780, and the
      // longest bar fills about 95% of the bar area.
      final double maxValue = dataset.getMaxValue() * 1.05;
      // Base of the percentages shown after toggleShowPercentage: the sum of the "Duration"
      // series. With a total of 0 every bar shows 0.0%.
      final double totalValue = dataset.getTotalValue();

      final ArrayList<String> categories = new ArrayList<>(dataset.getCategories());
      // Only the "Duration" series is drawn. The dataset also holds an "ItemCount" series under
      // the same categories.
      final String serie = "Duration";

      final float CHART_MARGIN_LEFT = 2;
      final float CHART_MARGIN_RIGHT = 2;
      final float CHART_MARGIN_TOP = 10;

      final float chart_bar_height = TimeRecorderColors.summaryChartTextPaint.getTextSize() + TimeRecorderColors.summaryChartTextPaint.descent();

      float chartBarY = CHART_MARGIN_TOP;
      for (String category : categories) {
        // Durations are in seconds.
        final int categoryValue = dataset.getContent(serie, category).getValue();

        // The gradient spans the full view width from red to yellow, so a bar's colour at each x
        // depends on position, not on the bar's length.
        barFill.setShader(new LinearGradient(0, 0, getWidth(), 100, Color.argb(255, 255, 0, 0), Color.argb(255, 255, 255, 0), Shader.TileMode.CLAMP));

        // Example: width 400, tempRect.right 80 and margins of 2 each leave 316 pixels; a value of
        // 1800 against a scale of 3780 gives a right edge near 150.5.
        final float barRight = (float) ((getWidth() - tempRect.right - CHART_MARGIN_LEFT - CHART_MARGIN_RIGHT) * categoryValue / maxValue);
        canvas.drawRect(CHART_MARGIN_LEFT, chartBarY, barRight, chartBarY + chart_bar_height, barFill);
        canvas.drawRect(CHART_MARGIN_LEFT, chartBarY, barRight, chartBarY + chart_bar_height, barOutline);

        TimeRecorderColors.summaryChartTextPaint.setTextAlign(Paint.Align.LEFT);
        // The label is cut with an ellipsis so it stops 10 pixels short of the reserved value
        // area.
        final CharSequence ellipsizedCategory = TextUtils.ellipsize(category, TimeRecorderColors.summaryChartTextPaint, getWidth() - tempRect.right - 10,
                                                                    TextUtils.TruncateAt.END);
        // ascent is negative, so subtracting it moves the baseline down and the text's top lines
        // up with the bar's top.
        canvas.drawText(ellipsizedCategory, 0, ellipsizedCategory.length(), CHART_MARGIN_LEFT, chartBarY - TimeRecorderColors.summaryChartTextPaint.ascent(),
                        TimeRecorderColors.summaryChartTextPaint);

        TimeRecorderColors.summaryChartTextPaint.setTextAlign(Paint.Align.RIGHT);
        final String valueText = showPercentage
            ? percentageFormat.format(totalValue > 0 ? categoryValue * 100.0 / totalValue : 0) + "%"
            : DataMediator.INSTANCE.getDurationFormat().format(categoryValue, "0m");
        canvas.drawText(valueText, getWidth() - CHART_MARGIN_RIGHT, chartBarY - TimeRecorderColors.summaryChartTextPaint.ascent(), TimeRecorderColors.summaryChartTextPaint);

        // Each row moves down by one bar height plus the gap, matching the height used in
        // onMeasure.
        chartBarY = chartBarY + SPACE_BETWEEN_BARS + chart_bar_height;
      }

    } else {
      // The alignment is set here because the bar loop leaves the shared paint right-aligned.
      TimeRecorderColors.summaryChartTextPaint.setTextAlign(Paint.Align.LEFT);
      // The text is centred horizontally by its measured width. The y value is the baseline, so
      // the glyphs sit just above the vertical centre.
      canvas.drawText(no_data_found_text, (getWidth() - TimeRecorderColors.summaryChartTextPaint.measureText(no_data_found_text)) / 2, getHeight() / 2, TimeRecorderColors.summaryChartTextPaint);
    }
  }

}
