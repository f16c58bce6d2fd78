/*
 * Builds the app's shared drawing styles as static Paint and TextPaint objects, along with two
 * base text sizes and a few raw color ints. The static block creates and configures every final
 * paint once, when the class is first loaded, so text starts at the unscaled base sizes.
 * updateTextSize later rescales all text-drawing paints by the factor from ScreenUtils.getSf(), so
 * it must run once that factor is known, and again whenever it changes. Drawing code reads these
 * fields directly, and each is one shared mutable object, so changing a color or size on one
 * changes it everywhere that paint is used.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import ch.talnofen.pbtm.androidtimerecorder.util.ScreenUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Holds only static state and has no instance members; callers use the fields by class name.
 */
public class TimeRecorderColors {

	/**
	 * Base text size before scaling, passed to setTextSize, which works in pixels; with a scale
	 * factor of 1.5, updateTextSize turns 20 into 30.
	 */
	public static final int DEFAULT_TEXT_SIZE = 20;
	/**
	 * Base size for projectTextPaint alone; a scale factor of 1.5 gives 37.5, since the product is
	 * a float.
	 */
	public static final int LARGE_TEXT_SIZE = 25;

	/**
	 * Color.rgb packs the channels into one int with alpha fully opaque. entryOutlineNewPaint and
	 * dayInfoTextPaint repeat these channel values as literals instead of using this constant, so
	 * editing it does not recolor them.
	 */
	public static final int PROJECT_COLOR_LIGHT_BLUE = Color.rgb(60, 197, 243);

	/**
	 * Copied once at class initialization, so it holds the same int as PROJECT_COLOR_LIGHT_BLUE.
	 */
	public static final int PROJECT_DEFAULT_COLOR = PROJECT_COLOR_LIGHT_BLUE;

	/**
	 * Created here rather than in the static block; field initializers and the static block run in
	 * source order, so it exists before the block configures it.
	 */
	@NotNull public static final Paint debugTextPaint = new Paint();

	/**
	 * Every final paint below is assigned exactly once in the static block; a new final field left
	 * unassigned there will not compile.
	 */
	@NotNull public static final Paint projectTextPaint;

	@NotNull public static final Paint dayRectOutlinePaint;
	/**
	 * Darker than dayRectOutlinePaint, with the same 2 px stroke.
	 */
	@NotNull public static final Paint dayRectDisabledOutlinePaint;
	/**
	 * Same color as the disabled outline, but with a 1 px stroke.
	 */
	@NotNull public static final Paint dayRectDisabledOutlineThinPaint;

	/**
	 * Shares its RGB with the disabled outlines, so a disabled outline drawn on this fill does not
	 * stand out from it.
	 */
	@NotNull public static final Paint dayRectFillPaint;

	/**
	 * The three history-button fills are chosen by state: normal, disabled (darkest) and pressed
	 * (lightest, matching dayRectOutlinePaint's color).
	 */
	@NotNull public static final Paint historyButtonFillPaint;
	@NotNull public static final Paint historyButtonDisabledFillPaint;
	@NotNull public static final Paint historyButtonFillPressedPaint;

    @NotNull public static final Paint taskRecordingRectOutlinePaint;
    @NotNull public static final Paint taskRectOutlinePaint;
    @NotNull public static final Paint taskRecordingRectFillPaint;
    @NotNull public static final Paint taskRectFillPaint;
    /**
     * Despite its name this is a Paint. STROKE style on text draws glyph outlines, and no text
     * size is set, so updateTextSize leaves it alone.
     */
    @NotNull public static final Paint projectTitleColor;

	/**
	 * The outline and the pressed fill share the blue of dayRectOutlinePaint; the unpressed fill
	 * uses the pressed fill's RGB at partial alpha.
	 */
	@NotNull public static final Paint selectedEntryOutlinePaint;
	@NotNull public static final Paint selectedEntryFillPaint;
	@NotNull public static final Paint selectedEntryFillPressedPaint;

	/**
	 * Red counterparts of the selectedEntry paints, used for the recording state; the pressed fill
	 * has a higher alpha than the normal fill.
	 */
	@NotNull public static final Paint selectedEntryRecordingOutlinePaint;
	@NotNull public static final Paint selectedEntryRecordingFillPaint;
	@NotNull public static final Paint selectedEntryRecordingFillPressedPaint;

	@NotNull public static final TextPaint selectedEntryRecordingTextPaint;

	@NotNull public static Paint recordingActiveFillPaint;
	@NotNull public static Paint recordingActiveOutlinePaint;

	/**
	 * Green counterparts of the active pair, with the same structure: a dark fill and a bright 2
	 * px outline.
	 */
	@NotNull public static Paint recordingInactiveFillPaint;
	@NotNull public static Paint recordingInactiveOutlinePaint;

	@NotNull public static final Paint entryFillNewPaint;
	@NotNull public static final Paint entryOutlineNewPaint;
	@NotNull public static final Paint entryFillSelectedPaint;
	@NotNull public static final Paint entryOutlineSelectedPaint;
	@NotNull public static final TextPaint entryTextSelectedPaint;
	@NotNull public static final TextPaint whiteTextPaint;
	@NotNull public static final TextPaint grayTextPaint;
	@NotNull public static final Paint whiteLinePaint;
	@NotNull public static final Paint blackFillPaint;
	/**
	 * A plain Paint, not a TextPaint, although it draws text and is rescaled like the TextPaint
	 * fields.
	 */
	@NotNull public static final Paint entryTextRecordingPaint;

	/**
	 * The imported and recorded paints are configured identically, but they are separate objects,
	 * so restyling one kind leaves the other unchanged.
	 */
	@NotNull public static final Paint entryFillImportedPaint;
	@NotNull public static final Paint entryOutlineImportedPaint;
	@NotNull public static final Paint entryTextImportedPaint;

	@NotNull public static final Paint entryFillRecordedPaint;
	@NotNull public static final Paint entryOutlineRecordedPaint;
	@NotNull public static final Paint entryTextRecordedPaint;

	/**
	 * The gridline paints come in normal and weekend variants for both lines and labels.
	 */
	@NotNull public static final Paint gridlinePaint;
	@NotNull public static final Paint gridlineWeekendPaint;
	@NotNull public static final Paint gridlineTextPaint;
	@NotNull public static final Paint gridlineWeekendTextPaint;
	@NotNull public static final Paint gridlineRectOutlinePaint;
	@NotNull public static final Paint gridlineRectFillPaint;

	/**
	 * The recording fill reuses the dark red of recordingActiveFillPaint; the selected variant is
	 * a translucent bright red.
	 */
	@NotNull public static final Paint entryOutlineRecordingPaint;
	@NotNull public static final Paint entryFillRecordingPaint;
	@NotNull public static final Paint entryFillRecordingSelectedPaint;

	/**
	 * Plain ints, not paints, for backgrounds that take a color value. Rows alternate between the
	 * two.
	 */
	public static int recordLineBackgroundNormal;
	public static int recordLineBackgroundAlternate;
	/**
	 * Gets the alternate color copied in at initialization; reassigning
	 * recordLineBackgroundAlternate later does not change this paint.
	 */
	@NotNull public static final Paint recordLineBackgroundAlternatePaint;

	@NotNull public static final Paint summaryOutlinePaint;
	@NotNull public static final Paint summaryFillPaint;
	@NotNull public static final Paint summaryFillPressedPaint;
	/**
	 * The left and right variants differ only in alignment, so the x given to drawText is the
	 * text's start or its end.
	 */
	@NotNull public static final Paint summaryTextLeftPaint;
	@NotNull public static final Paint summaryTextRightPaint;
	@NotNull public static final Paint dayInfoTextPaint;
	@NotNull public static final TextPaint summaryChartTextPaint;

	static {
		// The static block runs once per class load, in source order. DEFAULT_TEXT_SIZE and
		// LARGE_TEXT_SIZE are compile-time constants, so they are already set here.
		debugTextPaint
				.setColor(Color.rgb(255, 255, 255));
		debugTextPaint.setStyle(Paint.Style.FILL);
		debugTextPaint.setAntiAlias(true);
		debugTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		projectTextPaint = new Paint();
		projectTextPaint.setColor(Color.WHITE);
		projectTextPaint.setStyle(Paint.Style.FILL);
		projectTextPaint.setAntiAlias(true);
		projectTextPaint.setTextSize(LARGE_TEXT_SIZE);

		// Passing ANTI_ALIAS_FLAG to the constructor has the same effect as calling
		// setAntiAlias(true) afterwards.
		dayRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayRectOutlinePaint.setColor(Color.rgb(32, 105, 128));
		dayRectOutlinePaint.setStyle(Paint.Style.STROKE);
		dayRectOutlinePaint.setStrokeWidth(2);

		dayRectDisabledOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayRectDisabledOutlinePaint.setColor(Color.rgb(19, 62, 76));
		dayRectDisabledOutlinePaint.setStyle(Paint.Style.STROKE);
		dayRectDisabledOutlinePaint.setStrokeWidth(2);

		dayRectDisabledOutlineThinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayRectDisabledOutlineThinPaint.setColor(Color.rgb(19, 62, 76));
		dayRectDisabledOutlineThinPaint.setStyle(Paint.Style.STROKE);
		dayRectDisabledOutlineThinPaint.setStrokeWidth(1);

		dayRectFillPaint = new Paint();
		dayRectFillPaint.setColor(Color.rgb(19, 62, 76));
		dayRectFillPaint.setStyle(Paint.Style.FILL);
		// Fills turn anti-aliasing off explicitly, while outlines and text turn it on.
		dayRectFillPaint.setAntiAlias(false);

		historyButtonFillPaint = new Paint();
		historyButtonFillPaint.setColor(Color.rgb(19, 61, 75));
		historyButtonFillPaint.setStyle(Paint.Style.FILL);
		historyButtonFillPaint.setAntiAlias(false);

		historyButtonDisabledFillPaint = new Paint();
		historyButtonDisabledFillPaint.setColor(Color.rgb(9, 30, 35));
		historyButtonDisabledFillPaint.setStyle(Paint.Style.FILL);
		historyButtonDisabledFillPaint.setAntiAlias(false);

		historyButtonFillPressedPaint = new Paint();
		historyButtonFillPressedPaint.setColor(Color.rgb(32, 105, 128));
		historyButtonFillPressedPaint.setStyle(Paint.Style.FILL);
		historyButtonFillPressedPaint.setAntiAlias(false);

        taskRecordingRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        taskRecordingRectOutlinePaint.setColor(Color.rgb(243, 60, 60));
        taskRecordingRectOutlinePaint.setStyle(Paint.Style.STROKE);
        taskRecordingRectOutlinePaint.setStrokeWidth(2);

        taskRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        taskRectOutlinePaint.setColor(Color.rgb(14, 46, 57));
        taskRectOutlinePaint.setStyle(Paint.Style.STROKE);
        taskRectOutlinePaint.setStrokeWidth(2);

        // Same dark red as recordingActiveFillPaint and entryFillRecordingPaint; the three are set
        // separately, so a palette change has to touch all of them.
        taskRecordingRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        taskRecordingRectFillPaint.setColor(Color.rgb(89, 22, 22));
        taskRecordingRectFillPaint.setStyle(Paint.Style.FILL);

        taskRectFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 30 of 255 is about 12 % opacity, a faint white wash over whatever is underneath.
        taskRectFillPaint.setColor(Color.argb(30, 255, 255, 255));
        taskRectFillPaint.setStyle(Paint.Style.FILL);

        projectTitleColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        projectTitleColor.setColor(Color.rgb(180, 180, 180));
        projectTitleColor.setStyle(Paint.Style.STROKE);
        projectTitleColor.setStrokeWidth(1);

		selectedEntryOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedEntryOutlinePaint.setColor(Color.rgb(32, 105, 128));
		selectedEntryOutlinePaint.setStyle(Paint.Style.STROKE);
		selectedEntryOutlinePaint.setStrokeWidth(2);

		selectedEntryFillPaint = new Paint();
		// Alpha 150 is about 59 % opacity over the same RGB used by the pressed fill, so pressing
		// makes the fill fully opaque.
		selectedEntryFillPaint.setColor(Color.argb(150, 19, 62, 76));
		selectedEntryFillPaint.setStyle(Paint.Style.FILL);
		selectedEntryFillPaint.setAntiAlias(false);

		selectedEntryFillPressedPaint = new Paint();
		selectedEntryFillPressedPaint.setColor(Color.rgb(19, 62, 76));
		selectedEntryFillPressedPaint.setStyle(Paint.Style.FILL);
		selectedEntryFillPressedPaint.setAntiAlias(false);

		selectedEntryRecordingOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedEntryRecordingOutlinePaint.setColor(Color.rgb(243, 20, 20));
		selectedEntryRecordingOutlinePaint.setStyle(Paint.Style.STROKE);
		selectedEntryRecordingOutlinePaint.setStrokeWidth(2);

		selectedEntryRecordingFillPaint = new Paint();
		// Alpha 100 for the normal state and 150 for the pressed state below, so pressing deepens
		// the red.
		selectedEntryRecordingFillPaint.setColor(Color.argb(100, 243, 20, 20));
		selectedEntryRecordingFillPaint.setStyle(Paint.Style.FILL);
		selectedEntryRecordingFillPaint.setAntiAlias(false);

		selectedEntryRecordingFillPressedPaint = new Paint();
		selectedEntryRecordingFillPressedPaint.setColor(Color.argb(150, 243, 20, 20));
		selectedEntryRecordingFillPressedPaint.setStyle(Paint.Style.FILL);
		selectedEntryRecordingFillPressedPaint.setAntiAlias(false);

		selectedEntryRecordingTextPaint = new TextPaint();
		selectedEntryRecordingTextPaint.setColor(Color.WHITE);
		selectedEntryRecordingTextPaint.setStyle(Paint.Style.FILL);
		selectedEntryRecordingTextPaint.setAntiAlias(true);
		selectedEntryRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		recordingActiveFillPaint = new Paint();
		recordingActiveFillPaint.setColor(Color.rgb(89, 22, 22));
		recordingActiveFillPaint.setStyle(Paint.Style.FILL);
		recordingActiveFillPaint.setAntiAlias(false);

		recordingActiveOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recordingActiveOutlinePaint.setColor(Color.rgb(243, 20, 20));
		recordingActiveOutlinePaint.setStyle(Paint.Style.STROKE);
		recordingActiveOutlinePaint.setStrokeWidth(2);

		recordingInactiveFillPaint = new Paint();
		recordingInactiveFillPaint.setColor(Color.rgb(22, 89, 22));
		recordingInactiveFillPaint.setStyle(Paint.Style.FILL);
		recordingInactiveFillPaint.setAntiAlias(false);

		recordingInactiveOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recordingInactiveOutlinePaint.setColor(Color.rgb(60, 243, 60));
		recordingInactiveOutlinePaint.setStyle(Paint.Style.STROKE);
		recordingInactiveOutlinePaint.setStrokeWidth(2);

		entryFillNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Alpha 80 is about 31 % opacity of the light blue used for the new-entry outline.
		entryFillNewPaint.setColor(Color.argb(80, 60, 197, 243));
		entryFillNewPaint.setStyle(Paint.Style.FILL);

		entryOutlineNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryOutlineNewPaint.setColor(Color.rgb(60, 197, 243));
		entryOutlineNewPaint.setStyle(Paint.Style.STROKE);
		entryOutlineNewPaint.setStrokeWidth(1);

		entryFillSelectedPaint = new Paint();
		// No anti-alias flag is set, so this stays at the Paint default.
		entryFillSelectedPaint.setColor(Color.argb(80, 0, 243, 0));
		entryFillSelectedPaint.setStyle(Paint.Style.FILL);

		entryOutlineSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryOutlineSelectedPaint.setColor(Color.WHITE);
		entryOutlineSelectedPaint.setStyle(Paint.Style.STROKE);
		entryOutlineSelectedPaint.setStrokeWidth(2);

		entryTextSelectedPaint = new TextPaint();
		entryTextSelectedPaint.setColor(Color.rgb(60, 243, 60));
		entryTextSelectedPaint.setStyle(Paint.Style.FILL);
		entryTextSelectedPaint.setAntiAlias(true);
		entryTextSelectedPaint.setTextSize(DEFAULT_TEXT_SIZE);

		whiteTextPaint = new TextPaint();
		whiteTextPaint.setColor(Color.rgb(255, 255, 255));
		whiteTextPaint.setStyle(Paint.Style.FILL);
		whiteTextPaint.setAntiAlias(true);
		whiteTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		grayTextPaint = new TextPaint();
		grayTextPaint.setColor(Color.rgb(200, 200, 200));
		grayTextPaint.setStyle(Paint.Style.FILL);
		grayTextPaint.setAntiAlias(true);
		grayTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		// Uses FILL style, so drawLine still works, but the stroke width is left at its default.
		whiteLinePaint = new Paint();
		whiteLinePaint.setColor(Color.rgb(255, 255, 255));
		whiteLinePaint.setStyle(Paint.Style.FILL);
		whiteLinePaint.setAntiAlias(false);

		blackFillPaint = new Paint();
		blackFillPaint.setColor(Color.BLACK);
		blackFillPaint.setStyle(Paint.Style.FILL);
		blackFillPaint.setAntiAlias(false);

		entryTextRecordingPaint = new Paint();
		entryTextRecordingPaint.setColor(Color.rgb(243, 60, 60));
		entryTextRecordingPaint.setStyle(Paint.Style.FILL);
		entryTextRecordingPaint.setAntiAlias(true);
		entryTextRecordingPaint.setTextSize(DEFAULT_TEXT_SIZE);

		entryFillImportedPaint = new Paint();
		// The imported and recorded fills below use the same translucent green as
		// entryFillSelectedPaint.
		entryFillImportedPaint.setColor(Color.argb(80, 0, 243, 0));
		entryFillImportedPaint.setStyle(Paint.Style.FILL);

		entryOutlineImportedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryOutlineImportedPaint.setColor(Color.rgb(60, 243, 60));
		entryOutlineImportedPaint.setStyle(Paint.Style.STROKE);
		entryOutlineImportedPaint.setStrokeWidth(1);

		entryTextImportedPaint = new Paint();
		entryTextImportedPaint.setColor(Color.rgb(60, 243, 60));
		entryTextImportedPaint.setStyle(Paint.Style.FILL);
		entryTextImportedPaint.setAntiAlias(true);
		entryTextImportedPaint.setTextSize(DEFAULT_TEXT_SIZE);

		entryFillRecordedPaint = new Paint();
		entryFillRecordedPaint.setColor(Color.argb(80, 0, 243, 0));
		entryFillRecordedPaint.setStyle(Paint.Style.FILL);

		entryOutlineRecordedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryOutlineRecordedPaint.setColor(Color.rgb(60, 243, 60));
		entryOutlineRecordedPaint.setStyle(Paint.Style.STROKE);
		entryOutlineRecordedPaint.setStrokeWidth(1);

		entryTextRecordedPaint = new Paint();
		entryTextRecordedPaint.setColor(Color.rgb(60, 243, 60));
		entryTextRecordedPaint.setStyle(Paint.Style.FILL);
		entryTextRecordedPaint.setAntiAlias(true);
		entryTextRecordedPaint.setTextSize(DEFAULT_TEXT_SIZE);

		// Only the color is set, so style and stroke width stay at the Paint defaults; a stroke
		// width of 0 draws hairline lines one pixel wide.
		gridlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridlinePaint.setColor(Color.rgb(19, 62, 76));

		gridlineWeekendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridlineWeekendPaint.setColor(Color.rgb(30, 30, 30));

		gridlineTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// With CENTER alignment, the x passed to drawText is the label's horizontal center.
		gridlineTextPaint.setTextAlign(Paint.Align.CENTER);
		gridlineTextPaint.setColor(Color.WHITE);
		gridlineTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		gridlineWeekendTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridlineWeekendTextPaint.setTextAlign(Paint.Align.CENTER);
		gridlineWeekendTextPaint.setColor(Color.rgb(32, 105, 128));
		gridlineWeekendTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		gridlineRectOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridlineRectOutlinePaint.setColor(Color.rgb(32, 105, 128));
		gridlineRectOutlinePaint.setStyle(Paint.Style.STROKE);
		gridlineRectOutlinePaint.setStrokeWidth(1);

		// Opaque black, the same value as recordLineBackgroundNormal.
		gridlineRectFillPaint = new Paint();
		gridlineRectFillPaint.setColor(Color.rgb(0, 0, 0));
		gridlineRectFillPaint.setStyle(Paint.Style.FILL);
		gridlineRectFillPaint.setAntiAlias(false);

		entryOutlineRecordingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		entryOutlineRecordingPaint.setColor(Color.rgb(243, 60, 60));
		entryOutlineRecordingPaint.setStyle(Paint.Style.STROKE);
		entryOutlineRecordingPaint.setStrokeWidth(1);

		entryFillRecordingPaint = new Paint();
		entryFillRecordingPaint.setColor(Color.rgb(89, 22, 22));
		entryFillRecordingPaint.setStyle(Paint.Style.FILL);

		entryFillRecordingSelectedPaint = new Paint();
		entryFillRecordingSelectedPaint.setColor(Color.argb(150, 243, 20, 20));
		entryFillRecordingSelectedPaint.setStyle(Paint.Style.FILL);

		// Row backgrounds alternate between pure black and a very dark blue-green.
		recordLineBackgroundNormal = Color.rgb(0, 0, 0);
		recordLineBackgroundAlternate = Color.rgb(6, 16, 20);
		recordLineBackgroundAlternatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		recordLineBackgroundAlternatePaint.setColor(recordLineBackgroundAlternate);
		recordLineBackgroundAlternatePaint.setStyle(Paint.Style.FILL);

		summaryOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		summaryOutlinePaint.setColor(Color.rgb(150, 150, 150));
		summaryOutlinePaint.setStyle(Paint.Style.STROKE);
		summaryOutlinePaint.setStrokeWidth(2);

		summaryFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The summary fill is alpha 80 gray; the pressed fill below raises it to 120, so a press
		// shows as a darker overlay.
		summaryFillPaint.setColor(Color.argb(80, 60, 60, 60));
		summaryFillPaint.setStyle(Paint.Style.FILL);

		summaryFillPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		summaryFillPressedPaint.setColor(Color.argb(120, 60, 60, 60));
		summaryFillPressedPaint.setStyle(Paint.Style.FILL);

		summaryTextLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		summaryTextLeftPaint.setTextAlign(Paint.Align.LEFT);
		summaryTextLeftPaint.setColor(Color.rgb(180, 180, 180));
		summaryTextLeftPaint.setTextSize(DEFAULT_TEXT_SIZE);

		summaryTextRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		summaryTextRightPaint.setTextAlign(Paint.Align.RIGHT);
		summaryTextRightPaint.setColor(Color.rgb(180, 180, 180));
		summaryTextRightPaint.setTextSize(DEFAULT_TEXT_SIZE);

		// Only color and size are set, so alignment defaults to left.
		dayInfoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dayInfoTextPaint.setColor(Color.rgb(60, 197, 243));
		dayInfoTextPaint.setTextSize(DEFAULT_TEXT_SIZE);

		// The only TextPaint built through the flag constructor; the other TextPaints enable
		// anti-aliasing with setAntiAlias(true).
		summaryChartTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		summaryChartTextPaint.setColor(Color.WHITE);
		summaryChartTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
	}

	/**
	 * Sets each text size as base constant times ScreenUtils.getSf(), never times the current
	 * size, so repeated calls do not compound. For example, a factor of 2 gives 40 for the default
	 * paints and 50 for projectTextPaint, however often it is called. This covers every paint that
	 * gets a text size in the static block, so a new text paint must be added here too or it will
	 * stay unscaled. getSf() is read once per line, and all results are computed the same way.
	 */
	public static void updateTextSize() {
		debugTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		entryTextSelectedPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		selectedEntryRecordingTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		whiteTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		grayTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		entryTextRecordingPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		entryTextImportedPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		entryTextRecordedPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		gridlineTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		gridlineWeekendTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		summaryTextLeftPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		summaryTextRightPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		dayInfoTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());
		summaryChartTextPaint.setTextSize(DEFAULT_TEXT_SIZE * ScreenUtils.getSf());

		// Scaled from LARGE_TEXT_SIZE rather than DEFAULT_TEXT_SIZE, so project text keeps its
		// 25:20 ratio to the other text at every scale factor.
		projectTextPaint.setTextSize(LARGE_TEXT_SIZE * ScreenUtils.getSf());
	}
}
