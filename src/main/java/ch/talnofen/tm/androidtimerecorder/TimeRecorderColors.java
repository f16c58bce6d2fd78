/*
 * Keeps the app's shared drawing styles as static Paint and TextPaint objects, plus plain color
 * and alpha ints, and switches them between a light and a dark palette. updateColors stores the
 * theme flag first. It then sets style, anti-aliasing, alignment, stroke widths and unscaled text
 * sizes on the paints, and finally assigns the colors of the chosen palette. updateTextSize then
 * rescales most text sizes by ScreenUtils.getSf(), so it has to run after each updateColors call;
 * otherwise those sizes fall back to the unscaled constants. The theme getters and the drawable
 * tint helpers read the same flag, so they return dark-palette values until updateColors has run
 * with true.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.widget.ImageView;

import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;

public class TimeRecorderColors {

  /**
   * Theme flag read by isLightThemeEnabled and through it by every theme getter and by the default
   * tint path. It is false until updateColors runs, so anything read before that gets the dark
   * choice.
   */
  private static boolean lightThemeEnabled;
  /**
   * Unscaled base text sizes. updateColors applies them as they are, and updateTextSize multiplies
   * them by the screen factor: for example, 20 with a factor of 1.5 becomes 30.
   */
  public static final int DEFAULT_TEXT_SIZE = 20;
  public static final int SMALL_TEXT_SIZE = 15;
  public static final int MEDIUM_TEXT_SIZE = 17;
  public static final int SUPER_SMALL_TEXT_SIZE = 12;

  /**
   * Not final, so other code can change it. The alias on the next line copies the value once at
   * class initialisation and does not follow later changes.
   */
  public static int PROJECT_DEFAULT_COLOR = Color.rgb(60, 197, 243);
  public static int PROJECT_COLOR_LIGHT_BLUE = PROJECT_DEFAULT_COLOR;
  /**
   * Starts as white, the same value the dark branch of updateColors assigns. Because the field is
   * reassigned by value, readers must read it again after a theme change.
   */
  public static int colorDomainDefault = Color.rgb(0xff, 0xff, 0xff);

  /**
   * This class creates these paints once at class load and never reassigns them. updateColors and
   * updateTextSize only change their properties, so code holding a reference sees the new theme or
   * size on its next draw. Paints built with ANTI_ALIAS_FLAG have anti-aliasing from construction;
   * the others get it only if updateColors calls setAntiAlias(true).
   */
  public static Paint dayRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint entryRectOutlinePaintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint dayRectTimeZoneTextPaint = new TextPaint();
  public static TextPaint dayRectProjectNameTextPaint = new TextPaint();
  public static TextPaint dayRectTaskNameTextPaint = new TextPaint();
  public static Paint iconBackgroundPaint = new Paint();
  public static Paint dayRectFillPaint = new Paint();
  public static Paint taskRecordingRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint taskRecordingRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timelineEntrySelectionMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint gridlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint gridlineWeekendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint gridlineTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint debugTextPaint = new Paint();
  public static Paint selectedEntryRecordingOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint selectedEntryRecordingFillPaint = new Paint();
  public static TextPaint selectedEntryRecordingTextPaint = new TextPaint();
  public static TextPaint selectedEntryRecordingDurationTextPaint = new TextPaint();
  public static Paint recordingActiveFillPaint = new Paint();
  public static Paint recordingActiveOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint recordingInactiveFillPaint = new Paint();
  public static Paint recordingInactiveOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint hintLevelWarningFillPaint = new Paint();
  public static Paint hintLevelWarningForegroundPaint = new Paint();
  public static Paint hintLevelWarningOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint overallRecordLineEntrySelectionMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint overallRecordLineEntrySelectionMarkerRecording = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint projectNameTextPaint = new TextPaint();
  public static TextPaint domainNameTextPaint = new TextPaint();
  public static TextPaint projectNameRecordingTextPaint = new TextPaint();
  public static TextPaint domainNameRecordingTextPaint = new TextPaint();
  public static TextPaint taskSlotNameRecordingTextPaint = new TextPaint();
  public static TextPaint overallRecordLineSmallRecordingTextPaint = new TextPaint();
  public static TextPaint taskSlotTaskNameTextPaint = new TextPaint();
  public static TextPaint taskSlotDomainProjectNameTextPaint = new TextPaint();
  public static TextPaint recordingTaskSlotTaskNameTextPaint = new TextPaint();
  public static TextPaint historyButtonTextPaint = new TextPaint();
  public static TextPaint textPaintTotalTimeHeader = new TextPaint();
  public static TextPaint textPaintTotalTimeHeaderSmall = new TextPaint();
  public static TextPaint overallRecordLineRecordIndexTextPaint = new TextPaint();
  public static TextPaint overallRecordLineSmallRecordIndexTextPaint = new TextPaint();
  public static TextPaint textPaintRecordIndexTaskSlot = new TextPaint();
  public static Paint selectionFillPaint = new Paint();
  public static Paint entryTextImportedPaint = new Paint();
  public static Paint timeLineTopHorzontalLine = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timeLineTextRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timeLineTextRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timeScaleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timeScaleLineInsideEntryConainerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint overallRecordLineTextRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint overallRecordLineTextRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint summaryEvenRowFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint summaryOddRowFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint mainBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint summaryTextLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint summaryTextRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timelineDateTextRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint timelineOverlappingHintTextLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint summaryRectNameTextPaint = new TextPaint();
  public static TextPaint dayInfoTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint timeScaleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint dayRectDurationTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint summaryChartTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint summaryChartDurationTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint summaryChartValueTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint summaryChartIndexTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static TextPaint hintPaintCenteredGray = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  public static Paint entryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public static Paint entryOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  /**
   * Unlike the paints, these ints are replaced by value in each updateColors call. A copy taken
   * earlier keeps the old theme's color, and before the first call every one of them is 0.
   */
  public static int colorBackgroundToolBar;
  public static int colorTabBarTitleBackground;
  public static int colorTabBarTitle;
  public static int colorHorizontalLineToolbarTop;
  public static int colorHorizontalLineToolbarBottom;
  public static int colorTabBarIndicatorBackground;
  public static int colorTabBarIndicator;
  public static int colorOverallRecordLineBackground;
  public static int colorOverallRecordLineSmallBackground;
  /**
   * Alpha values in the range 0..255, as opposed to colors. In the light theme, (int) (0.08 * 255)
   * truncates 20.4 to 20; the dark theme uses 80 for the entry fill.
   */
  public static int alphaValueProjectTaskFillPaint;
  public static int alphaValueProjectEntryFillPaint;
  public static int alphaValueProjectOutlinePaint;
  public static int colorSummaryTotalLabel;
  public static int colorTextAdapterList;
  public static int colorTextAdapterListDeactivated;

  /**
   * Applies the light or the dark palette to all shared styles. The work runs in three stages:
   * store the flag, set the properties both themes share, then set the colors of one branch. The
   * context only supplies display density for the one-dip stroke widths, so the method can be
   * called again with the other flag value to switch themes at runtime.
   */
  public static void updateColors(boolean lightThemeEnabled, Context context) {

    // Must come before the icon paint setup below, because getIconColor reads this field. Moving
    // it later would give the icon paint the previous theme's color.
    TimeRecorderColors.lightThemeEnabled = lightThemeEnabled;

    // The debug text color is fixed white in both themes. Only its size changes later, through
    // updateTextSize.
    debugTextPaint.setColor(Color.rgb(255, 255, 255));
    debugTextPaint.setStyle(Paint.Style.FILL);
    debugTextPaint.setAntiAlias(true);
    debugTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

    // The settings from here to the theme branch do not depend on the theme. Text sizes set here
    // are the unscaled constants, which updateTextSize later replaces for most of these paints.
    dayRectOutlinePaint.setStyle(Paint.Style.STROKE);
    entryRectOutlinePaintBackground.setStyle(Paint.Style.STROKE);
    dayRectTimeZoneTextPaint.setStyle(Paint.Style.FILL);
    dayRectTimeZoneTextPaint.setAntiAlias(true);
    dayRectTimeZoneTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    dayRectProjectNameTextPaint.setStyle(Paint.Style.FILL);
    dayRectProjectNameTextPaint.setAntiAlias(true);
    dayRectProjectNameTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    dayRectTaskNameTextPaint.setStyle(Paint.Style.FILL);
    dayRectTaskNameTextPaint.setAntiAlias(true);
    dayRectTaskNameTextPaint.setTextSize(SMALL_TEXT_SIZE);

    iconBackgroundPaint.setStyle(Paint.Style.FILL);
    iconBackgroundPaint.setAntiAlias(true);
    // Takes its color from the flag stored above: the parsed hex value in the light theme, white
    // in the dark one.
    iconBackgroundPaint.setColor(getIconColor());

    dayRectFillPaint.setStyle(Paint.Style.FILL);
    // Anti-aliasing is turned off for this and the other plain fill paints below, presumably so
    // rectangle edges stay sharp. The outline paints keep it through their constructor flag.
    dayRectFillPaint.setAntiAlias(false);

    taskRecordingRectOutlinePaint.setStyle(Paint.Style.STROKE);
    // Stroke widths are computed from one dip on each call, so on a denser display the same call
    // yields a wider stroke in pixels.
    taskRecordingRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    taskRecordingRectFillPaint.setStyle(Paint.Style.FILL);

    selectedEntryRecordingOutlinePaint.setStyle(Paint.Style.STROKE);
    selectedEntryRecordingFillPaint.setStyle(Paint.Style.FILL);
    selectedEntryRecordingFillPaint.setAntiAlias(false);
    selectedEntryRecordingTextPaint.setStyle(Paint.Style.FILL);
    selectedEntryRecordingTextPaint.setAntiAlias(true);
    selectedEntryRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    selectedEntryRecordingDurationTextPaint.setStyle(Paint.Style.FILL);
    selectedEntryRecordingDurationTextPaint.setAntiAlias(true);
    selectedEntryRecordingDurationTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    // With RIGHT alignment, the x passed to drawText marks the right end of the text, so durations
    // line up against a right edge.
    selectedEntryRecordingDurationTextPaint.setTextAlign(Paint.Align.RIGHT);

    recordingActiveFillPaint.setStyle(Paint.Style.FILL);
    recordingActiveFillPaint.setAntiAlias(false);
    recordingActiveOutlinePaint.setStyle(Paint.Style.STROKE);
    recordingActiveOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    recordingInactiveFillPaint.setStyle(Paint.Style.FILL);
    recordingInactiveFillPaint.setAntiAlias(false);
    recordingInactiveOutlinePaint.setStyle(Paint.Style.STROKE);
    recordingInactiveOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    hintLevelWarningFillPaint.setStyle(Paint.Style.FILL);
    hintLevelWarningFillPaint.setAntiAlias(false);
    hintLevelWarningOutlinePaint.setStyle(Paint.Style.STROKE);
    hintLevelWarningOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    overallRecordLineEntrySelectionMarker.setStyle(Paint.Style.STROKE);
    overallRecordLineEntrySelectionMarker.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    overallRecordLineEntrySelectionMarkerRecording.setStyle(Paint.Style.STROKE);
    overallRecordLineEntrySelectionMarkerRecording.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    timelineEntrySelectionMarker.setStyle(Paint.Style.STROKE);
    timelineEntrySelectionMarker.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    projectNameTextPaint.setStyle(Paint.Style.FILL);
    projectNameTextPaint.setAntiAlias(true);
    // The name paints in this group align RIGHT. The overall-record-line small paint at the end of
    // the group aligns LEFT, so its x is the start of the text.
    projectNameTextPaint.setTextAlign(Paint.Align.RIGHT);
    domainNameTextPaint.setStyle(Paint.Style.FILL);
    domainNameTextPaint.setAntiAlias(true);
    domainNameTextPaint.setTextAlign(Paint.Align.RIGHT);
    projectNameRecordingTextPaint.setStyle(Paint.Style.FILL);
    projectNameRecordingTextPaint.setAntiAlias(true);
    projectNameRecordingTextPaint.setTextAlign(Paint.Align.RIGHT);
    domainNameRecordingTextPaint.setStyle(Paint.Style.FILL);
    domainNameRecordingTextPaint.setAntiAlias(true);
    domainNameRecordingTextPaint.setTextAlign(Paint.Align.RIGHT);
    taskSlotNameRecordingTextPaint.setStyle(Paint.Style.FILL);
    taskSlotNameRecordingTextPaint.setAntiAlias(true);
    taskSlotNameRecordingTextPaint.setTextAlign(Paint.Align.RIGHT);
    overallRecordLineSmallRecordingTextPaint.setStyle(Paint.Style.FILL);
    overallRecordLineSmallRecordingTextPaint.setAntiAlias(true);
    // This paint is set to white in both branches below, so its color does not depend on the
    // theme.
    overallRecordLineSmallRecordingTextPaint.setTextAlign(Paint.Align.LEFT);

    historyButtonTextPaint.setStyle(Paint.Style.FILL);
    // No alignment is set here, so this paint keeps whatever alignment it already has. Its color
    // is assigned only in the dark branch.
    historyButtonTextPaint.setAntiAlias(true);

    textPaintTotalTimeHeader.setStyle(Paint.Style.FILL);
    textPaintTotalTimeHeader.setAntiAlias(true);
    textPaintTotalTimeHeader.setTextAlign(Paint.Align.LEFT);

    textPaintTotalTimeHeaderSmall.setStyle(Paint.Style.FILL);
    textPaintTotalTimeHeaderSmall.setAntiAlias(true);
    textPaintTotalTimeHeaderSmall.setTextAlign(Paint.Align.LEFT);

    textPaintRecordIndexTaskSlot.setStyle(Paint.Style.FILL);
    textPaintRecordIndexTaskSlot.setAntiAlias(true);
    textPaintRecordIndexTaskSlot.setTextAlign(Paint.Align.LEFT);

    overallRecordLineRecordIndexTextPaint.setStyle(Paint.Style.FILL);
    overallRecordLineRecordIndexTextPaint.setAntiAlias(true);
    overallRecordLineRecordIndexTextPaint.setTextAlign(Paint.Align.LEFT);

    overallRecordLineSmallRecordIndexTextPaint.setStyle(Paint.Style.FILL);
    overallRecordLineSmallRecordIndexTextPaint.setAntiAlias(true);
    overallRecordLineSmallRecordIndexTextPaint.setTextAlign(Paint.Align.LEFT);

    taskSlotTaskNameTextPaint.setStyle(Paint.Style.FILL);
    taskSlotTaskNameTextPaint.setAntiAlias(true);

    taskSlotDomainProjectNameTextPaint.setStyle(Paint.Style.FILL);
    taskSlotDomainProjectNameTextPaint.setAntiAlias(true);

    recordingTaskSlotTaskNameTextPaint.setStyle(Paint.Style.FILL);
    recordingTaskSlotTaskNameTextPaint.setAntiAlias(true);

    summaryRectNameTextPaint.setStyle(Paint.Style.FILL);
    summaryRectNameTextPaint.setAntiAlias(true);
    // CENTER alignment makes the x given to drawText the horizontal midpoint of the name.
    summaryRectNameTextPaint.setTextAlign(Paint.Align.CENTER);

    selectionFillPaint.setAntiAlias(true);
    selectionFillPaint.setStyle(Paint.Style.FILL);

    entryTextImportedPaint.setStyle(Paint.Style.FILL);
    entryTextImportedPaint.setAntiAlias(true);
    entryTextImportedPaint.setTextSize(DEFAULT_TEXT_SIZE);

    // No style or anti-alias call is made here, but the paint was constructed with
    // ANTI_ALIAS_FLAG, and a new Paint fills by default.
    gridlineTextPaint.setTextAlign(Paint.Align.CENTER);
    gridlineTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

    timeLineTopHorzontalLine.setStyle(Paint.Style.STROKE);
    timeLineTopHorzontalLine.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    timeLineTextRectOutlinePaint.setStyle(Paint.Style.STROKE);
    timeLineTextRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    timeLineTextRectFillPaint.setStyle(Paint.Style.FILL);
    // timeScaleTextPaint and the TextPaints declared with ANTI_ALIAS_FLAG already smooth their
    // text, so only size and alignment are set for them here.
    timeScaleTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    timeScaleTextPaint.setTextAlign(Paint.Align.LEFT);
    timeScaleLinePaint.setStyle(Paint.Style.STROKE);
    timeScaleLinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    timeScaleLineInsideEntryConainerPaint.setStyle(Paint.Style.STROKE);
    timeScaleLineInsideEntryConainerPaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    overallRecordLineTextRectOutlinePaint.setStyle(Paint.Style.STROKE);
    overallRecordLineTextRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
    overallRecordLineTextRectFillPaint.setStyle(Paint.Style.FILL);

    summaryEvenRowFillPaint.setStyle(Paint.Style.FILL);
    summaryOddRowFillPaint.setStyle(Paint.Style.FILL);
    mainBackgroundPaint.setStyle(Paint.Style.FILL);

    // Left and right summary paints share a size but differ in alignment. That lets a row draw its
    // label from the left edge and its value up to the right edge.
    summaryTextLeftPaint.setTextAlign(Paint.Align.LEFT);
    summaryTextLeftPaint.setTextSize(DEFAULT_TEXT_SIZE);
    summaryTextRightPaint.setTextAlign(Paint.Align.RIGHT);
    summaryTextRightPaint.setTextSize(DEFAULT_TEXT_SIZE);
    timelineDateTextRightPaint.setTextAlign(Paint.Align.RIGHT);
    // MEDIUM_TEXT_SIZE applies only until updateTextSize runs, which uses a base of 18 for the same
    // paint.
    timelineDateTextRightPaint.setTextSize(MEDIUM_TEXT_SIZE);
    // Starts at SMALL_TEXT_SIZE (15), but updateTextSize uses a base of 16 for this paint, so the
    // two sizes differ slightly until the rescale runs.
    timelineOverlappingHintTextLeftPaint.setTextAlign(Paint.Align.LEFT);
    timelineOverlappingHintTextLeftPaint.setTextSize(SMALL_TEXT_SIZE);
    dayInfoTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    dayRectDurationTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    dayRectDurationTextPaint.setTextAlign(Paint.Align.LEFT);
    summaryChartTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    summaryChartDurationTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    summaryChartDurationTextPaint.setTextAlign(Paint.Align.RIGHT);
    summaryChartValueTextPaint.setTextAlign(Paint.Align.RIGHT);
    summaryChartValueTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    // summaryChartIndexTextPaint is sized only here. updateTextSize does not touch it, so it stays
    // at 20 whatever the screen factor.
    summaryChartIndexTextPaint.setTextAlign(Paint.Align.LEFT);
    summaryChartIndexTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
    hintPaintCenteredGray.setTextAlign(Paint.Align.CENTER);
    hintPaintCenteredGray.setTextSize(DEFAULT_TEXT_SIZE);

    // Only style and stroke width are set for the entry paints. Neither branch below assigns them
    // a color.
    entryFillPaint.setStyle(Paint.Style.FILL);
    entryOutlinePaint.setStyle(Paint.Style.STROKE);
    entryOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));

    // Light palette: dark grays, black and red on near-white backgrounds. Each color assignment
    // here has a counterpart in the dark branch, except where noted.
    if (lightThemeEnabled) {

      // Default domain color becomes mid gray so it stays visible on light backgrounds.
      colorDomainDefault = Color.rgb(100, 100, 100);

      dayRectOutlinePaint.setColor(Color.GRAY);
      // The day outline stroke width is set again inside each branch, with the same one-dip value
      // in both.
      dayRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      // A light gray outline that shows around entries. In the dark branch the same paint is fully
      // transparent.
      entryRectOutlinePaintBackground.setColor(Color.rgb(200, 200, 200));
      entryRectOutlinePaintBackground.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      dayRectFillPaint.setColor(Color.rgb(255, 255, 255));
      dayRectTimeZoneTextPaint.setColor(Color.BLUE);
      dayRectProjectNameTextPaint.setColor(Color.DKGRAY);
      // This paint is assigned the same dark gray again further down in this branch, so the later
      // assignment decides the result.
      dayRectTaskNameTextPaint.setColor(Color.DKGRAY);

      taskRecordingRectOutlinePaint.setColor(Color.rgb(255, 0, 0));
      taskRecordingRectFillPaint.setColor(Color.rgb(255, 255, 255));

      selectedEntryRecordingOutlinePaint.setColor(Color.rgb(255, 0, 0));
      selectedEntryRecordingOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      selectedEntryRecordingFillPaint.setColor(Color.rgb(255, 255, 255));
      selectedEntryRecordingTextPaint.setColor(Color.rgb(255, 0, 0));
      selectedEntryRecordingDurationTextPaint.setColor(Color.rgb(255, 0, 0));

      recordingActiveOutlinePaint.setColor(Color.RED);
      // A light red fill with a red outline marks recording, and a green pair marks the inactive
      // state.
      recordingActiveFillPaint.setColor(Color.rgb(255, 130, 130));
      recordingInactiveOutlinePaint.setColor(Color.rgb(22, 110, 22));
      recordingInactiveFillPaint.setColor(Color.rgb(80, 200, 80));

      // The warning paints get identical colors in both branches, so warnings look the same in
      // either theme.
      hintLevelWarningOutlinePaint.setColor(Color.rgb(255, 80, 0));
      hintLevelWarningFillPaint.setColor(Color.rgb(255, 125, 0));
      hintLevelWarningForegroundPaint.setColor(Color.rgb(0, 0, 0));

      // Selection markers are black here and white in the dark branch, so they contrast with the
      // background. The recording variant is red in both.
      overallRecordLineEntrySelectionMarker.setColor(Color.rgb(0, 0, 0));
      overallRecordLineEntrySelectionMarkerRecording.setColor(Color.rgb(255, 0, 0));
      timelineEntrySelectionMarker.setColor(Color.rgb(0, 0, 0));
      projectNameTextPaint.setColor(Color.DKGRAY);
      domainNameTextPaint.setColor(Color.DKGRAY);
      projectNameRecordingTextPaint.setColor(Color.RED);
      domainNameRecordingTextPaint.setColor(Color.RED);
      overallRecordLineSmallRecordingTextPaint.setColor(Color.WHITE);
      dayRectTaskNameTextPaint.setColor(Color.DKGRAY);
      summaryRectNameTextPaint.setColor(Color.DKGRAY);
      gridlinePaint.setColor(Color.rgb(200, 200, 200));
      // Weekend grid lines are white here, so on the light background they are drawn less visibly
      // than ordinary grid lines.
      gridlineWeekendPaint.setColor(Color.WHITE);
      gridlineTextPaint.setColor(Color.DKGRAY);
      timeLineTopHorzontalLine.setColor(Color.GRAY);
      timeLineTextRectOutlinePaint.setColor(Color.GRAY);
      timeLineTextRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      timeLineTextRectFillPaint.setColor(Color.WHITE);
      timeScaleTextPaint.setColor(Color.GRAY);
      timeScaleLinePaint.setColor(Color.GRAY);
      // A near-white scale line inside entry containers gives a faint guide on white fills.
      timeScaleLineInsideEntryConainerPaint.setColor(Color.rgb(240, 240, 240));
      overallRecordLineTextRectOutlinePaint.setColor(Color.GRAY);
      overallRecordLineTextRectFillPaint.setColor(Color.WHITE);
      // Color.argb with alpha 255 is fully opaque, the same as Color.rgb with those components.
      // Even rows are a slightly darker gray than odd rows, which gives the striping.
      summaryEvenRowFillPaint.setColor(Color.argb(255, 245, 245, 245));
      summaryOddRowFillPaint.setColor(Color.argb(255, 255, 255, 255));
      mainBackgroundPaint.setColor(Color.rgb(250, 250, 250));
      summaryTextLeftPaint.setColor(Color.DKGRAY);
      summaryTextRightPaint.setColor(Color.DKGRAY);
      timelineDateTextRightPaint.setColor(Color.DKGRAY);
      timelineOverlappingHintTextLeftPaint.setColor(Color.BLUE);
      dayInfoTextPaint.setColor(Color.DKGRAY);
      dayRectDurationTextPaint.setColor(Color.rgb(50, 50, 50));
      summaryChartTextPaint.setColor(Color.rgb(50, 50, 50));
      summaryChartDurationTextPaint.setColor(Color.rgb(50, 50, 50));
      summaryChartValueTextPaint.setColor(Color.rgb(50, 50, 50));
      // The centered hint uses light gray here. The dark branch uses plain gray for the same
      // paint.
      hintPaintCenteredGray.setColor(Color.LTGRAY);
      taskSlotTaskNameTextPaint.setColor(Color.DKGRAY);
      taskSlotDomainProjectNameTextPaint.setColor(Color.GRAY);
      recordingTaskSlotTaskNameTextPaint.setColor(Color.RED);
      // The record index and recording task names are red in this theme, and white in the dark
      // one.
      textPaintRecordIndexTaskSlot.setColor(Color.RED);
      overallRecordLineRecordIndexTextPaint.setColor(Color.RED);
      overallRecordLineSmallRecordIndexTextPaint.setColor(Color.WHITE);
      textPaintTotalTimeHeader.setColor(Color.BLACK);
      textPaintTotalTimeHeaderSmall.setColor(Color.BLACK);

      // Six-digit hex strings are parsed with full alpha, so every toolbar and tab color here is
      // opaque.
      colorBackgroundToolBar = Color.parseColor("#ffffff");
      colorHorizontalLineToolbarTop = Color.parseColor("#888888");
      colorHorizontalLineToolbarBottom = Color.parseColor("#aaaaaa");

      // The tab indicator background and the tab title background get the same value, and the dark
      // branch uses it too. Only the indicator color differs between themes.
      colorTabBarIndicatorBackground = Color.parseColor("#133e4c");
      colorTabBarIndicator = Color.parseColor("#dddddd");

      colorTabBarTitleBackground = Color.parseColor("#133e4c");
      colorTabBarTitle = Color.parseColor("#ffffff");

      colorOverallRecordLineBackground = Color.parseColor("#d6d6d6");
      colorOverallRecordLineSmallBackground = Color.parseColor("#d6d6d6");

      // Plain color ints for list and summary text outside the custom-drawn paints. Reader code
      // must read them again after a theme switch, because they are replaced by value.
      colorSummaryTotalLabel = Color.BLACK;
      colorTextAdapterList = Color.BLACK;
      colorTextAdapterListDeactivated = Color.GRAY;

      // Both project fill alphas are 20 of 255 here, so project colors appear as faint tints.
      // Outlines use 150, which is more opaque.
      alphaValueProjectTaskFillPaint = (int) (0.08 * 255);
      alphaValueProjectEntryFillPaint = (int) (0.08 * 255);
      alphaValueProjectOutlinePaint = 150;

    } else {

      // Dark palette: light text and colored outlines on black or dark blue-gray fills.
      colorDomainDefault = Color.rgb(255, 255, 255);

      dayRectOutlinePaint.setColor(Color.rgb(32, 105, 128));
      dayRectOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      // Alpha 0 makes this outline fully transparent. It is still drawn but leaves no visible mark
      // in the dark theme.
      entryRectOutlinePaintBackground.setColor(Color.argb(0, 0, 0, 0));
      entryRectOutlinePaintBackground.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      dayRectFillPaint.setColor(Color.rgb(19, 62, 76));
      dayRectTimeZoneTextPaint.setColor(Color.YELLOW);
      dayRectProjectNameTextPaint.setColor(Color.WHITE);
      dayRectTaskNameTextPaint.setColor(Color.WHITE);

      taskRecordingRectOutlinePaint.setColor(Color.rgb(243, 60, 60));
      taskRecordingRectFillPaint.setColor(Color.rgb(89, 22, 22));

      selectedEntryRecordingOutlinePaint.setColor(Color.rgb(243, 20, 20));
      selectedEntryRecordingOutlinePaint.setStrokeWidth(DisplayUtils.convertDIPtoPixel(context, 1));
      // Alpha 100 of 255 (about 39 percent) lets content under a selected recording entry show
      // through the red fill.
      selectedEntryRecordingFillPaint.setColor(Color.argb(100, 243, 20, 20));
      selectedEntryRecordingTextPaint.setColor(Color.WHITE);
      selectedEntryRecordingDurationTextPaint.setColor(Color.WHITE);

      recordingActiveFillPaint.setColor(Color.rgb(89, 22, 22));
      recordingActiveOutlinePaint.setColor(Color.rgb(243, 20, 20));
      recordingInactiveFillPaint.setColor(Color.rgb(22, 89, 22));
      recordingInactiveOutlinePaint.setColor(Color.rgb(60, 243, 60));

      hintLevelWarningOutlinePaint.setColor(Color.rgb(255, 80, 0));
      hintLevelWarningFillPaint.setColor(Color.rgb(255, 125, 0));
      hintLevelWarningForegroundPaint.setColor(Color.rgb(0, 0, 0));

      overallRecordLineEntrySelectionMarker.setColor(Color.rgb(255, 255, 255));
      overallRecordLineEntrySelectionMarkerRecording.setColor(Color.rgb(255, 0, 0));
      timelineEntrySelectionMarker.setColor(Color.WHITE);
      projectNameTextPaint.setColor(Color.rgb(180, 180, 180));
      domainNameTextPaint.setColor(Color.rgb(120, 120, 120));
      projectNameRecordingTextPaint.setColor(Color.rgb(243, 20, 20));
      domainNameRecordingTextPaint.setColor(Color.rgb(243, 20, 20));
      overallRecordLineSmallRecordingTextPaint.setColor(Color.WHITE);
      // historyButtonTextPaint is colored only in this branch. When the light branch runs, it
      // keeps whatever color it had before.
      historyButtonTextPaint.setColor(Color.rgb(200, 200, 200));
      summaryRectNameTextPaint.setColor(Color.GRAY);
      gridlinePaint.setColor(Color.GRAY);
      gridlineWeekendPaint.setColor(Color.rgb(150, 150, 150));
      gridlineTextPaint.setColor(Color.WHITE);
      timeLineTopHorzontalLine.setColor(Color.rgb(80, 80, 80));
      timeLineTextRectOutlinePaint.setColor(Color.rgb(150, 150, 150));
      timeLineTextRectFillPaint.setColor(Color.argb(255, 60, 60, 60));
      timeScaleTextPaint.setColor(Color.rgb(150, 150, 150));
      timeScaleLinePaint.setColor(Color.rgb(150, 150, 150));
      // Alpha 50 keeps these inner scale lines faint over entry fills. The text-rectangle fill
      // below uses alpha 150, so it is half-transparent.
      timeScaleLineInsideEntryConainerPaint.setColor(Color.argb(50, 150, 150, 150));
      overallRecordLineTextRectOutlinePaint.setColor(Color.rgb(150, 150, 150));
      overallRecordLineTextRectFillPaint.setColor(Color.argb(150, 60, 60, 60));
      summaryEvenRowFillPaint.setColor(Color.argb(255, 40, 40, 40));
      summaryOddRowFillPaint.setColor(Color.argb(255, 140, 140, 140));
      // An opaque black background, which the light branch replaces with near-white.
      mainBackgroundPaint.setColor(Color.argb(255, 0, 0, 0));
      summaryTextLeftPaint.setColor(Color.rgb(180, 180, 180));
      summaryTextRightPaint.setColor(Color.rgb(180, 180, 180));
      timelineDateTextRightPaint.setColor(Color.rgb(180, 180, 180));
      timelineOverlappingHintTextLeftPaint.setColor(Color.YELLOW);
      // This is the same RGB value as PROJECT_DEFAULT_COLOR, so the day info text matches the
      // default project color.
      dayInfoTextPaint.setColor(Color.rgb(60, 197, 243));
      dayRectDurationTextPaint.setColor(Color.WHITE);
      summaryChartTextPaint.setColor(Color.WHITE);
      summaryChartDurationTextPaint.setColor(Color.WHITE);
      summaryChartValueTextPaint.setColor(Color.WHITE);
      hintPaintCenteredGray.setColor(Color.GRAY);
      taskSlotTaskNameTextPaint.setColor(Color.WHITE);
      taskSlotDomainProjectNameTextPaint.setColor(Color.GRAY);
      recordingTaskSlotTaskNameTextPaint.setColor(Color.WHITE);
      textPaintRecordIndexTaskSlot.setColor(Color.WHITE);
      overallRecordLineRecordIndexTextPaint.setColor(Color.WHITE);
      overallRecordLineSmallRecordIndexTextPaint.setColor(Color.WHITE);
      textPaintTotalTimeHeader.setColor(Color.WHITE);
      textPaintTotalTimeHeaderSmall.setColor(Color.WHITE);

      // An eight-digit string is read as alpha first. The leading ff makes the toolbar background
      // opaque.
      colorBackgroundToolBar = Color.parseColor("#ff29292f");
      colorHorizontalLineToolbarTop = Color.parseColor("#dddddd");
      colorHorizontalLineToolbarBottom = Color.parseColor("#333333");

      colorTabBarIndicatorBackground = Color.parseColor("#133e4c");
      colorTabBarIndicator = Color.parseColor("#ffffff");

      colorTabBarTitleBackground = Color.parseColor("#133e4c");
      colorTabBarTitle = Color.parseColor("#ffffff");

      colorOverallRecordLineBackground = Color.parseColor("#222222");
      colorOverallRecordLineSmallBackground = Color.parseColor("#222222");

      colorSummaryTotalLabel = Color.WHITE;
      colorTextAdapterList = Color.WHITE;
      colorTextAdapterListDeactivated = Color.LTGRAY;

      alphaValueProjectTaskFillPaint = (int) (0.08 * 255);
      // The entry fill alpha is 80, against 20 in the light theme, so project colors show more
      // strongly on dark fills. The task fill alpha stays at 20.
      alphaValueProjectEntryFillPaint = 80;
      alphaValueProjectOutlinePaint = 150;
    }
  }

  /**
   * Replaces text sizes with base size times ScreenUtils.getSf(). It changes only text sizes, so
   * it has to run after updateColors, which resets them to unscaled constants. Several paints get
   * a different base here than in updateColors: the recording duration, time scale, day duration
   * and chart duration sizes drop from 20 to 15. The time-zone text goes from 20 to 12, and the
   * overlap hint from 15 to 16. The factor is read again for each paint.
   */
  public static void updateTextSize() {
    debugTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    selectedEntryRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    selectedEntryRecordingDurationTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    entryTextImportedPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    gridlineTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    summaryTextLeftPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    summaryTextRightPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    // The literal bases 18 and 16 are not among the size constants. With a factor of 2, they give
    // 36 and 32.
    timelineDateTextRightPaint.setTextSize(18 * ScreenUtils.getSf());
    timelineOverlappingHintTextLeftPaint.setTextSize(16 * ScreenUtils.getSf());
    dayInfoTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    timeScaleTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    dayRectDurationTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    summaryChartTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    summaryChartDurationTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    summaryChartValueTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    hintPaintCenteredGray.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    // SUPER_SMALL_TEXT_SIZE is 12, so a factor of 2 gives 24 for the time-zone label, the record
    // indexes and the small total-time header.
    dayRectTimeZoneTextPaint.setTextSize(SUPER_SMALL_TEXT_SIZE * ScreenUtils.getSf());
    dayRectProjectNameTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    dayRectTaskNameTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    textPaintRecordIndexTaskSlot.setTextSize(SUPER_SMALL_TEXT_SIZE * ScreenUtils.getSf());
    overallRecordLineSmallRecordIndexTextPaint.setTextSize(SUPER_SMALL_TEXT_SIZE * ScreenUtils.getSf());
    overallRecordLineRecordIndexTextPaint.setTextSize(SUPER_SMALL_TEXT_SIZE * ScreenUtils.getSf());
    textPaintTotalTimeHeader.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    textPaintTotalTimeHeaderSmall.setTextSize(SUPER_SMALL_TEXT_SIZE * ScreenUtils.getSf());
    // The task-slot paints use the medium base of 17, which with a factor of 1.5 gives 25.5.
    taskSlotTaskNameTextPaint.setTextSize(MEDIUM_TEXT_SIZE * ScreenUtils.getSf());
    taskSlotDomainProjectNameTextPaint.setTextSize(MEDIUM_TEXT_SIZE * ScreenUtils.getSf());
    recordingTaskSlotTaskNameTextPaint.setTextSize(MEDIUM_TEXT_SIZE * ScreenUtils.getSf());
    projectNameRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    projectNameTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    domainNameRecordingTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    domainNameTextPaint.setTextSize(SMALL_TEXT_SIZE * ScreenUtils.getSf());
    overallRecordLineSmallRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
    taskSlotNameRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
  }

  /**
   * Returns the flag stored by the last updateColors call, or false if it has not run yet.
   */
  public static boolean isLightThemeEnabled() {
    return lightThemeEnabled;
  }

  /**
   * Shared by the icon background paint and the default tint in getDrawable, so icons and their
   * backgrounds follow the same theme color.
   */
  public static int getIconColor() {
    return isLightThemeEnabled() ? Color.parseColor("#133e4c") : Color.WHITE;
  }

  /**
   * The getters from here on choose between two fixed colors based on the current flag. They
   * compute the value on every call, so callers pick up a theme switch without caching anything.
   */
  public static int getInfoActivityBorderColor() {
    return isLightThemeEnabled() ? Color.GRAY : Color.WHITE;
  }

  public static int getInfoActivityContentBackgroundColor() {
    return isLightThemeEnabled() ? Color.WHITE : Color.BLACK;
  }

  public static int getInfoActivityLinkColor() {
    // Links use the same color as the primary action button background.
    return getInfoActivityButtonPrimaryActionBackgroundColor();
  }

  public static int getInfoActivityTitleColor() {
    return isLightThemeEnabled() ? Color.GRAY : Color.WHITE;
  }

  public static int getInfoActivityTextColor() {
    return isLightThemeEnabled() ? Color.GRAY : Color.LTGRAY;
  }

  public static int getInfoActivityActiveBulletColor() {
    return isLightThemeEnabled() ? Color.BLACK : Color.WHITE;
  }

  public static int getInfoActivityInactiveBulletColor() {
    // Returns gray in either theme.
    return isLightThemeEnabled() ? Color.GRAY : Color.GRAY;
  }

  public static int getInfoActivityButtonPrimaryActionBackgroundColor() {
    // Both branches parse the same hex string, so the primary button color does not change with
    // the theme.
    return isLightThemeEnabled() ? Color.parseColor("#3d99f2") : Color.parseColor("#3d99f2");
  }

  public static int getInfoActivityButtonPrimaryActionForegroundColor() {
    return isLightThemeEnabled() ? Color.WHITE : Color.WHITE;
  }

  public static int getInfoActivityButtonBackgroundColor() {
    // TRANSPARENT in the dark theme means plain buttons have no background fill there, and the
    // separator below likewise disappears.
    return isLightThemeEnabled() ? Color.WHITE : Color.TRANSPARENT;
  }

  public static int getInfoActivityButtonForegroundColor() {
    return isLightThemeEnabled() ? Color.GRAY : Color.LTGRAY;
  }

  public static int getInfoActivityButtonBarSeparatorColor() {
    return isLightThemeEnabled() ? Color.GRAY : Color.TRANSPARENT;
  }

  public static int getInfoActivityContentForegroundColor() {
    return isLightThemeEnabled() ? Color.BLACK : Color.WHITE;
  }

  /**
   * Returns color names as strings rather than ints, for use inside HTML content. The link color
   * in the next getter follows the same convention.
   */
  public static String getInfoActivityHtmlContentForegroundColor() {
    return isLightThemeEnabled() ? "BLACK" : "WHITE";
  }

  public static String getInfoActivityHtmlContentLinkColor() {
    return isLightThemeEnabled() ? "BLUE" : "YELLOW";
  }

  /**
   * The getDrawable overloads all end up in the Drawable-taking version. Where no color is given,
   * -1 is passed to request the theme icon color; where mutate is not given, false is passed.
   */
  public static Drawable getDrawable(Context context, int drawableId) {
    return getDrawable(context, drawableId, -1, false);
  }

  public static Drawable getDrawable(Context context, int drawableId, boolean mutate) {
    return getDrawable(context, drawableId, -1, mutate);
  }

  public static Drawable getDrawable(Context context, int drawableId, int color) {
    return getDrawable(context, drawableId, color, false);
  }

  /**
   * The color argument is a color resource id, not a color value. It is resolved with
   * Resources.getColor, so a raw ARGB int passed here would be looked up as a resource id.
   */
  public static Drawable getDrawable(Context context, int drawableId, int color, boolean mutate) {
    return getDrawable(context, context.getResources().getDrawable(drawableId), color, mutate);
  }

  /**
   * Tints the drawable and returns it. If mutate is true, the tint is applied to the result of
   * drawable.mutate(). Android drawables loaded from the same resource normally share state, so
   * tinting one without mutate can recolor other instances too.
   */
  public static Drawable getDrawable(Context context, Drawable drawable, int color, boolean mutate) {
    if (mutate) {
      drawable = drawable.mutate();
    }
    // With SRC_ATOP, the filter color is drawn only where the drawable already has pixels. This
    // keeps the icon's shape and transparency while replacing its color.
    PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_ATOP;
    // a color resource id of -1 means: tint with the theme's icon color
    if (color != -1) {
      drawable.setColorFilter(context.getResources().getColor(color), tintMode);
    } else {
      // The theme icon color is read at the moment of the call. A drawable tinted earlier keeps
      // its old tint after a theme switch until it is tinted again.
      drawable.setColorFilter(getIconColor(), tintMode);
    }
    return drawable;
  }

  /**
   * The setDrawableToView overloads build the tinted drawable through getDrawable and set it on
   * the ImageView. Omitted arguments default to -1 (icon color) and false (no mutate).
   */
  public static void setDrawableToView(Context context, ImageView imageView, int drawableId) {
    setDrawableToView(context, imageView, drawableId, -1, false);
  }

  public static void setDrawableToView(Context context, ImageView imageView, int drawableId, int color) {
    imageView.setImageDrawable(getDrawable(context, drawableId, color, false));
  }

  public static void setDrawableToView(Context context, ImageView imageView, int drawableId, boolean mutate) {
    imageView.setImageDrawable(getDrawable(context, drawableId, -1, mutate));
  }

  public static void setDrawableToView(Context context, ImageView imageView, int drawableId, int color, boolean mutate) {
    imageView.setImageDrawable(getDrawable(context, drawableId, color, mutate));
  }
}
