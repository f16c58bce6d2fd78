/*
 * Draws a rounded summary box showing the recorded time for a date and its month, for one project
 * and overall, with a bar-chart icon. The constructor formats every label and duration once into
 * char arrays, and draw() only lays them out on the canvas. With overall set, draw() shows just
 * the overall date and month rows; otherwise it shows four rows, project and overall for both the
 * date and the month.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import ch.talnofen.pbtm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class Summary {

  /**
   * Shared by every Summary instance, so repeated durations can reuse one formatter.
   */
  public static DurationFormatCache durationFormatCache = new DurationFormatCache(20,
      DurationFormatCache.FormatType.HOUR_MINUTE);

  /**
   * A 16-unit size run through ScreenUtils, used as the width and height of the bar-chart icon.
   */
  private final int scaled16;

  private final int PADDING_TOP;

  private final int PADDING_BOTTOM;

  private final int PADDING_LEFT;

  private final int PADDING_RIGHT;

  private boolean overall;

  private long time;

  private int projectDateDuration;

  private int totalDateDuration;

  private int projectMonthDuration;

  private int totalMonthDuration;

  /**
   * Labels and values are kept as char arrays so draw() can pass them straight to Canvas.drawText
   * without building strings on each frame.
   */
  private char[] projectDateText;

  private char[] projectDateValue;

  private char[] overallDateText;

  private char[] overallDateValue;

  private char[] projectMonthText;

  private char[] projectMonthValue;

  private char[] overallMonthText;

  private char[] overallMonthValue;

  private Drawable barChartDrawable;

  /**
   * Reused by every draw() call to receive measured text bounds, so drawing allocates no new Rect.
   */
  private Rect tempRect;

  public Summary(@NotNull Drawable barChartDrawable, @NotNull DateFormat summaryDateFormat,
                 @NotNull DateFormat monthDateFormat, boolean overall, String projectText, String summaryOverallText,
                 long time, int projectDateDuration, int totalDateDuration, int projectMonthDuration,
                 int totalMonthDuration) {
    this.overall = overall;
    this.time = time;

    this.projectDateDuration = projectDateDuration;
    this.totalDateDuration = totalDateDuration;
    this.projectMonthDuration = projectMonthDuration;
    this.totalMonthDuration = totalMonthDuration;

    // The date row and the month row both come from the same instant, formatted two ways.
    final Date date = new Date(time);
    final String dateText = summaryDateFormat.format(date);
    final String monthText = monthDateFormat.format(date);

    // Each label is the formatted date or month, a space, then the project or overall caption.
    projectDateText = (dateText + " " + projectText).toCharArray();
    projectDateValue = durationFormatCache.getFormattedDuration(projectDateDuration).toCharArray();

    overallDateText = (dateText + " " + summaryOverallText).toCharArray();
    overallDateValue = durationFormatCache.getFormattedDuration(totalDateDuration).toCharArray();

    projectMonthText = (monthText + " " + projectText).toCharArray();
    projectMonthValue = durationFormatCache.getFormattedDuration(projectMonthDuration).toCharArray();

    overallMonthText = (monthText + " " + summaryOverallText).toCharArray();
    overallMonthValue = durationFormatCache.getFormattedDuration(totalMonthDuration).toCharArray();

    tempRect = new Rect();

    this.barChartDrawable = barChartDrawable;
    scaled16 = ScreenUtils.getScaled(16);

    PADDING_TOP = ScreenUtils.getScaled(6);
    PADDING_BOTTOM = ScreenUtils.getScaled(10);
    PADDING_LEFT = ScreenUtils.getScaled(5);
    PADDING_RIGHT = ScreenUtils.getScaled(5);
  }

  public long getTime() {
    return time;
  }

  public int getTotalDateDuration() {
    return totalDateDuration;
  }

  /**
   * Draw the summary on a canvas.
   *
   * @param canvas         the canvas
   * @param summaryPressed true if the summary is pressed
   * @param rect           the outer rectangle to draw in
   */
  public void draw(@NotNull Canvas canvas, boolean summaryPressed, @NotNull RectF rect) {
    // The outline is drawn first and the fill second, with the same radius, so the fill paint
    // decides what shows inside the outline.
    final float radius = ScreenUtils.getScaledF(6);
    canvas.drawRoundRect(rect, radius, radius, TimeRecorderColors.summaryOutlinePaint);
    canvas.drawRoundRect(rect, radius, radius,
        summaryPressed ? TimeRecorderColors.summaryFillPressedPaint : TimeRecorderColors.summaryFillPaint);
    // Baseline of the top row: one text height below the box's top edge.
    float y = rect.top + TimeRecorderColors.summaryTextLeftPaint.getTextSize();

    // The icon is placed from the width of projectDateText in both modes, including when the
    // overall rows are drawn.
    TimeRecorderColors.summaryTextLeftPaint.getTextBounds(projectDateText, 0, projectDateText.length, tempRect);
    // The icon's left edge lies after the left padding, the measured text width, and another
    // padding gap.
    int left = (int) rect.left + ScreenUtils.getScaled(PADDING_LEFT) + tempRect.right + ScreenUtils.getScaled
        (PADDING_LEFT);
    // For example, with y at 36 and a scaled top padding of 6, bottom is 43, so the icon covers 27
    // to 43 vertically.
    int bottom = (int) y + ScreenUtils.getScaled(PADDING_TOP) + 1;
    barChartDrawable.setBounds(left, bottom - scaled16, left + scaled16, bottom);
    barChartDrawable.draw(canvas);

    // The overall layout has two rows, pinned to the top baseline and the bottom edge. The project
    // layout adds a row under the top one and a row above the bottom one.
    if (overall) {
      canvas.drawText(overallDateText, 0, overallDateText.length, rect.left + PADDING_LEFT, y + PADDING_TOP,
          TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(overallDateValue, 0, overallDateValue.length, rect.right - PADDING_RIGHT, y + PADDING_TOP,
          TimeRecorderColors.summaryTextRightPaint);

      canvas.drawText(overallMonthText, 0, overallMonthText.length, rect.left + PADDING_LEFT, rect.bottom -
          PADDING_BOTTOM, TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(overallMonthValue, 0, overallMonthValue.length, rect.right - PADDING_RIGHT, rect.bottom -
          PADDING_BOTTOM, TimeRecorderColors.summaryTextRightPaint);
    } else {
      // Labels are anchored at the left padding and values at the right padding, on the same
      // baseline.
      canvas.drawText(projectDateText, 0, projectDateText.length, rect.left + PADDING_LEFT, y + PADDING_TOP,
          TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(projectDateValue, 0, projectDateValue.length, rect.right - PADDING_RIGHT, y + PADDING_TOP,
          TimeRecorderColors.summaryTextRightPaint);

      // One text height plus one pixel below the first row. With a text size of 30 and PADDING_TOP
      // of 6 on a box at top 0, the baselines are 36 and 67.
      canvas.drawText(overallDateText, 0, overallDateText.length, rect.left + PADDING_LEFT,
          y + PADDING_TOP + TimeRecorderColors.summaryTextLeftPaint.getTextSize() + 1,
          TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(overallDateValue, 0, overallDateValue.length, rect.right - PADDING_RIGHT,
          y + PADDING_TOP + TimeRecorderColors.summaryTextLeftPaint.getTextSize() + 1,
          TimeRecorderColors.summaryTextRightPaint);

      // Stacked upward from the bottom row by the same text height plus one.
      canvas.drawText(projectMonthText, 0, projectMonthText.length, rect.left + PADDING_LEFT,
          rect.bottom - PADDING_BOTTOM - (TimeRecorderColors.summaryTextLeftPaint.getTextSize() + 1), TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(projectMonthValue, 0, projectMonthValue.length, rect.right - PADDING_RIGHT,
          rect.bottom - PADDING_BOTTOM - (TimeRecorderColors.summaryTextLeftPaint.getTextSize() + 1), TimeRecorderColors.summaryTextRightPaint);

      // The bottom row sits PADDING_BOTTOM above the box's lower edge in both layouts.
      canvas.drawText(overallMonthText, 0, overallMonthText.length, rect.left + PADDING_LEFT, rect.bottom -
          PADDING_BOTTOM, TimeRecorderColors.summaryTextLeftPaint);
      canvas.drawText(overallMonthValue, 0, overallMonthValue.length, rect.right - PADDING_RIGHT, rect.bottom -
          PADDING_BOTTOM, TimeRecorderColors.summaryTextRightPaint);
    }
  }

}
