/*
 * Draws a guidance overlay: a gradient backdrop, a dashed rounded frame around a hotspot, a filled
 * text bubble with an optional triangular pointer, and a tip counter in the bubble's lower right
 * corner. setTip must run first. It converts sp sizes to pixels, sizes the text paints and builds
 * a Measurements object that turns the tip's text and pointer position into bubble and pointer
 * coordinates. onDraw reads those coordinates, draws, and stores the hotspot's Region back into
 * the Measurements, which isHotspot then uses for hit testing. Calling onDraw or isHotspot before
 * setTip dereferences a null measurement.
 */
package ch.talnofen.tm.androidtimerecorder.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;

import java.util.regex.Pattern;

public class TipView extends LinearLayout {

    /**
     * Splits tip text into rows at each newline; like String.split, it drops trailing empty rows,
     * so "a\n" yields one row.
     */
    private static final Pattern newRowPattern = Pattern.compile("\n");

    private TextPaint textPaintTipText;
    private TextPaint textPaintTipIndex;
    private Paint paintBubble;
    private Paint paintHotspotBorder;
    private Paint paintBackgroundTransparent;
    private Paint paintBackgroundBorder;
    private Paint paintHotspotBorderBackground;
    private float pointerCircleGap;
    
    /**
     * Paddings in pixels, filled by setTip; the Measurements constructor reads them, so they must
     * be set before it runs.
     */
    private float textBlockPaddingLeft;
    private float textBlockPaddingRight;
    private float textBlockPaddingTop;
    /**
     * Pixel height reserved at the bottom of the bubble for the counter line, taken from the glyph
     * bounds of "Tip" at the counter text size.
     */
    private float tipIndexHeight;
    
    /**
     * Both paths are reused across frames and reset before being rebuilt; the pointer path is
     * rebuilt only when a pointer is shown.
     */
    private Path pathTextBubble = new Path();
    private Path pathTextBubblePointer = new Path();
    
	/**
	 * Geometry for the current tip, replaced by each setTip and null before the first one.
	 */
	private Measurements measurement;

	/**
	 * Shown as "index/count" in the counter; neither value is range-checked.
	 */
	private int tipCount;
	private int tipIndex;

    public TipView(Context context) {
        super(context);
        init();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Creates every paint once per instance; colors come from the tip color resource, while text
     * sizes wait for setTip because they need the sp-to-pixel conversion.
     */
    private void init() {
        paintBubble = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBubble.setStyle(Paint.Style.FILL);
        paintBubble.setColor(getResources().getColor(R.color.user_guidance_tip));
        
        paintHotspotBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paintHotspotBorder.setStyle(Paint.Style.STROKE);
    	paintHotspotBorder.setStrokeWidth(3f);
    	// Dashes of 3 px on and 4 px off, drawn over the solid tip-colored stroke of
    	// paintHotspotBorderBackground, so the gaps show the tip color.
    	paintHotspotBorder.setPathEffect(new DashPathEffect(new float[] {3, 4}, 0));
        paintHotspotBorder.setColor(Color.WHITE);

        paintHotspotBorderBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHotspotBorderBackground.setStyle(Paint.Style.STROKE);
        paintHotspotBorderBackground.setStrokeWidth(3f);
        paintHotspotBorderBackground.setColor(getResources().getColor(R.color.user_guidance_tip));

        paintBackgroundBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paintBackgroundBorder.setStyle(Paint.Style.STROKE);
    	paintBackgroundBorder.setStrokeWidth(20f);
    	// The tip color's red, green and blue with alpha 150 of 255.
    	paintBackgroundBorder.setColor(Color.argb(150, Color.red(getResources().getColor(R.color.user_guidance_tip)), Color.green(getResources().getColor(R.color.user_guidance_tip)), Color.blue(getResources().getColor(R.color.user_guidance_tip))));

        paintBackgroundTransparent = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBackgroundTransparent.setStyle(Paint.Style.FILL);
        paintBackgroundTransparent.setColor(Color.argb(0, 255, 255, 255));
        
        textPaintTipText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintTipText.setColor(Color.WHITE);
        textPaintTipText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        textPaintTipIndex = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintTipIndex.setColor(Color.WHITE);
        // Right alignment makes the x passed to drawText the right edge of the text, so the
        // counter lines up with the bubble's right side.
        textPaintTipIndex.setTextAlign(Paint.Align.RIGHT);
        textPaintTipIndex.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        boolean clippingSupported;
        
        // Two moveTo calls and a close enclose no area, so a successful DIFFERENCE clip removes
        // nothing; the path only probes whether this canvas accepts the operation.
        Path rect1 = new Path();
        rect1.moveTo(0, 0);
        rect1.moveTo(1, 1);
        rect1.close();
        try {
        	// Check whether clipping with Region.Op.DIFFERENCE is supported on this canvas
            canvas.clipPath(rect1, Region.Op.DIFFERENCE);
            clippingSupported = true;
        } catch (Throwable t) {
        	// Clipping is not supported: draw the background first and paint over it
        	t.printStackTrace();
        	clippingSupported = false;
        }

        // The bubble is a square-cornered rectangle spanning the text block edges computed by
        // Measurements.
        pathTextBubble.reset();
        pathTextBubble.moveTo(measurement.getTextBlockLeft(), measurement.getTextBlockTop());
        pathTextBubble.lineTo(measurement.getTextBlockRight(), measurement.getTextBlockTop());
        pathTextBubble.lineTo(measurement.getTextBlockRight(), measurement.getTextBlockBottom());
        pathTextBubble.lineTo(measurement.getTextBlockLeft(), measurement.getTextBlockBottom());
        pathTextBubble.close();
        
        // An xPointer of -1 means no pointer; the triangle runs from the tip at (xPointer,
        // yPointer) to the two baseline corners.
        if (measurement.getxPointer() != -1.f) {
            pathTextBubblePointer.reset();
        	pathTextBubblePointer.moveTo(measurement.getxPointer(), measurement.getyPointer());
        	pathTextBubblePointer.lineTo(measurement.getPointerBaselineX1(), measurement.getPointerBaselineY1());
        	pathTextBubblePointer.lineTo(measurement.getPointerBaselineX2(), measurement.getPointerBaselineY2());
        	pathTextBubblePointer.close();
        }

        // Rounded rectangle with 5 px corner radii on the hotspot edges, rebuilt every frame; its
        // path also feeds the hit-test region below.
        Path pathHotspotBorder = new Path();
    	pathHotspotBorder.reset();
    	pathHotspotBorder.addRoundRect(new RectF(measurement.getHotspotLeft() + 0 * pointerCircleGap, measurement.getHotspotTop() + 0 * pointerCircleGap, measurement.getHotspotRight() - 0 * pointerCircleGap, measurement.getHotspotBottom() - 0 * pointerCircleGap), 5f, 5f, Path.Direction.CW);

    	// Backdrop drawable; setBounds stretches it over the whole view in both branches.
    	GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.radialback_tip_screen);
    	
        // Order matters here: the foreground is drawn first, then clipped out, then the backdrop
        // is drawn, so the backdrop lands only around the hotspot, bubble and pointer and the
        // hotspot interior stays free of it.
        if (clippingSupported) {
            // Solid tip-colored stroke first, dashed white stroke on the same path on top.
            canvas.drawPath(pathHotspotBorder, paintHotspotBorderBackground);
            canvas.drawPath(pathHotspotBorder, paintHotspotBorder);
            
            canvas.drawPath(pathTextBubble, paintBubble);
            
            for (int rowIndex = 0; rowIndex < measurement.getTextRows().length; rowIndex++) {
                float x = measurement.getTextBlockLeft() + textBlockPaddingLeft;
                // Baseline of row i is top padding plus i+1 row heights plus i gaps, lifted by the
                // descent; with top 100, padding 15, rowHeight 40, rowSpace 20 and descent 8, row
                // 0 sits at 147 and row 1 at 100+15+80+20-8=207.
                float y = measurement.getTextBlockTop() + textBlockPaddingTop + (rowIndex + 1) * measurement.getRowHeight() + rowIndex * measurement.getRowSpace() - measurement.getFontDescentHeight();
                // Rows are trimmed only when drawn; Measurements took the bubble width from the
                // untrimmed rows.
                canvas.drawText(measurement.getTextRows()[rowIndex].trim(), x, y, textPaintTipText);
            }
            
            Rect bounds = new Rect();
            // The Tip string resource, a space, then index and count, so index 2 of 5 ends in "
            // 2/5".
            String tipIndexText = getResources().getString(R.string.Tip) + " " + tipIndex + "/" + tipCount;
            textPaintTipIndex.getTextBounds(tipIndexText, 0, tipIndexText.length(), bounds);
            // Right edge 5 sp inside the bubble; baseline 5 sp plus the descent above the bubble
            // bottom, inside the strip reserved by tipIndexHeight.
            canvas.drawText(tipIndexText, measurement.getTextBlockRight() - DisplayUtils.convertSPtoPixel(getContext(), 5), measurement.getTextBlockBottom() - DisplayUtils.convertSPtoPixel(getContext(), 5) - textPaintTipIndex.getFontMetrics().descent, textPaintTipIndex);
            
            // Drawn with the bubble paint, so pointer and bubble merge into one shape.
            if (measurement.getxPointer() != -1.f) {
                canvas.drawPath(pathTextBubblePointer, paintBubble);
            }
            
            // A failure is only printed; the backdrop below is then drawn with whatever clips
            // succeeded and may cover parts of the foreground.
            try {
            	// Exclude hotspot, bubble and pointer from the background
            	canvas.clipPath(pathHotspotBorder, Region.Op.DIFFERENCE);
            	canvas.clipPath(pathTextBubble, Region.Op.DIFFERENCE);
            	if (measurement.getxPointer() != -1.f) {
            		canvas.clipPath(pathTextBubblePointer, Region.Op.DIFFERENCE);
            	}
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Draw background around hotspot and text
            gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
            gradientDrawable.draw(canvas);
        } else {
            // Fallback: the backdrop covers the whole view first and everything else is painted
            // over it; unlike the clipping branch, the hotspot interior stays under the backdrop
            // and only its frame shows.
            gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
            gradientDrawable.draw(canvas);

            canvas.drawPath(pathHotspotBorder, paintHotspotBorderBackground);
            canvas.drawPath(pathHotspotBorder, paintHotspotBorder);
            
            canvas.drawPath(pathTextBubble, paintBubble);
            
            for (int rowIndex = 0; rowIndex < measurement.getTextRows().length; rowIndex++) {
                float x = measurement.getTextBlockLeft() + textBlockPaddingLeft;
                float y = measurement.getTextBlockTop() + textBlockPaddingTop + (rowIndex + 1) * measurement.getRowHeight() + rowIndex * measurement.getRowSpace() - measurement.getFontDescentHeight();
                canvas.drawText(measurement.getTextRows()[rowIndex].trim(), x, y, textPaintTipText);
            }
            
            Rect bounds = new Rect();
            String tipIndexText = getResources().getString(R.string.Tip) + " " + tipIndex + "/" + tipCount;
            textPaintTipIndex.getTextBounds(tipIndexText, 0, tipIndexText.length(), bounds);
            canvas.drawText(tipIndexText, measurement.getTextBlockRight() - DisplayUtils.convertSPtoPixel(getContext(), 5), measurement.getTextBlockBottom() - DisplayUtils.convertSPtoPixel(getContext(), 5) - textPaintTipIndex.getFontMetrics().descent, textPaintTipIndex);
            
            if (measurement.getxPointer() != -1.f) {
                canvas.drawPath(pathTextBubblePointer, paintBubble);
            }
        }
        
    	// The hit-test region comes from the hotspot path after drawing, so isHotspot answers for
    	// a new tip only after its first onDraw; until then the fresh Measurements holds an empty
    	// Region and every point tests false.
    	RectF bounds = new RectF();
    	pathHotspotBorder.computeBounds(bounds, true);
    	Region hotSpotRegion = new Region();

    	// this clips non orthogonal to screen axis shapes into a region:
    	hotSpotRegion.setPath(pathHotspotBorder, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
    	measurement.setRegion(hotSpotRegion);
    }

    /**
     * Order matters: paddings, text sizes and tipIndexHeight must be set before new Measurements,
     * whose constructor reads them from this view.
     */
    public void setTip(TipData tipData, int tipCount, int tipIndex) {
        pointerCircleGap = DisplayUtils.convertSPtoPixel(getContext(), 2.0);

        textBlockPaddingLeft = DisplayUtils.convertSPtoPixel(getContext(), 15.0);
        textBlockPaddingRight = DisplayUtils.convertSPtoPixel(getContext(), 15.0);
        textBlockPaddingTop = DisplayUtils.convertSPtoPixel(getContext(), 15.0);

        textPaintTipText.setTextSize(DisplayUtils.convertSPtoPixel(getContext(), 15.0));
        textPaintTipIndex.setTextSize(DisplayUtils.convertSPtoPixel(getContext(), 10.0));
        
        Rect bounds = new Rect();
        // Only the height of these glyph bounds is kept, as the counter line's height.
        String tipIndexText = "Tip";
        textPaintTipIndex.getTextBounds(tipIndexText, 0, tipIndexText.length(), bounds);
        tipIndexHeight = bounds.height();
        
        this.tipCount = tipCount;
        this.tipIndex = tipIndex;

        measurement = new Measurements(tipData);
	}

	/**
	 * Tests a point against the region stored by the last onDraw, in the same coordinates as the
	 * hotspot edges given by TipData.
	 */
	public boolean isHotspot(int x, int y) {
		return measurement.getRegion().contains(x, y);
	}

	/**
	 * Geometry for one tip, computed once in the constructor from TipData and the outer view's
	 * paints and paddings, which this inner class reads directly.
	 */
	private class Measurements {
        
        private String[] textRows = new String[0];
        
        private float hotspotLeft;
        private float hotspotRight;
        private float hotspotTop;
        private float hotspotBottom;
        
        /**
         * The pointer tip; with PPOS_NONE it is the bubble's center instead.
         */
        private float xPointer;
        private float yPointer;
        private float pointerLength;
        /**
         * Always half the pointer length.
         */
        private float pointerWidth;

        private float fontDescentHeight;
        private float rowHeight;
        private float rowSpace;

        private float textBlockWidth;
        private float textBlockHeight;
        
        private float textBlockLeft;
        private float textBlockRight;
        private float textBlockTop;
        private float textBlockBottom;
        
        private float pointerBaselineX1;
        private float pointerBaselineY1;
        private float pointerBaselineX2;
        private float pointerBaselineY2;
        
        /**
         * Empty until onDraw stores the hotspot region through setRegion.
         */
        private Region region = new Region();

        
        private Measurements(TipData tipData) {
            this.xPointer = tipData.getPointerX();
            this.yPointer = tipData.getPointerY();
            this.pointerLength = tipData.getPointerLength();
            this.pointerWidth = pointerLength / 2;
            this.hotspotLeft = tipData.getHotSpotLeft();
            this.hotspotRight = tipData.getHotSpotRight();
            this.hotspotTop = tipData.getHotSpotTop();
            this.hotspotBottom = tipData.getHotSpotBottom();
            
            Rect bounds = new Rect();
            // Empty text yields one empty row, so the bubble still gets one row of height.
            textRows = newRowPattern.split(tipData.getText());
            rowHeight = 0;
            textBlockWidth = 0;
            // textBlockWidth ends as the widest row's bounds width in pixels.
            for (String row : textRows) {
                textPaintTipText.getTextBounds(row, 0, row.length(), bounds);
                if (textBlockWidth  < bounds.width()) {
                    textBlockWidth = bounds.width();
                    if (bounds.height() > rowHeight) {
                        rowHeight = bounds.height();
                    }
                }
            }
            // Row height is then taken from the font's top metric, the same for every row,
            // replacing whatever the loop found.
            rowHeight = Math.abs(textPaintTipText.getFontMetrics().top);
            this.fontDescentHeight = Math.abs(textPaintTipText.getFontMetrics().descent);

            rowSpace = rowHeight / 2;
            textBlockWidth += textBlockPaddingLeft + textBlockPaddingRight;
            // With 3 rows, rowHeight 40, rowSpace 20, padding 15 and tipIndexHeight 10: 120 + 40 +
            // 30 + 10 = 200 pixels.
            textBlockHeight = rowHeight * (textRows.length) + rowSpace * (textRows.length - 1) + 2 * textBlockPaddingTop + tipIndexHeight;

            // Each branch places the bubble relative to the tip and sets the triangle's two base
            // corners; a position matching no branch leaves all these fields at 0.
            if (tipData.getPointerPosition() == TipData.PPOS_TOP_LEFT) {
            	// Bubble hangs below, left edges aligned; with tip (100,200), length 40 and width
            	// 20 the bubble top is 240 and the triangle is (100,200), (100,240), (120,280),
            	// its last corner inside the bubble.
            	textBlockLeft = xPointer;
            	textBlockRight = xPointer + textBlockWidth;
            	textBlockTop = yPointer + pointerLength;
            	textBlockBottom = yPointer + pointerLength + textBlockHeight;
            	
            	pointerBaselineX1 = xPointer;
            	pointerBaselineY1 = yPointer + pointerLength;
            	pointerBaselineX2 = xPointer + pointerWidth;
            	pointerBaselineY2 = yPointer + pointerLength + pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_BOTTOM_LEFT) {
            	// Mirror of the top-left case above the tip: bubble bottom at y minus the length,
            	// last corner reaching one more length upward.
            	textBlockLeft = xPointer;
            	textBlockRight = xPointer + textBlockWidth;
            	textBlockTop = yPointer - pointerLength - textBlockHeight;
            	textBlockBottom = yPointer - pointerLength;
            	
            	pointerBaselineX1 = xPointer;
            	pointerBaselineY1 = yPointer - pointerLength;
            	pointerBaselineX2 = xPointer + pointerWidth;
            	pointerBaselineY2 = yPointer - pointerLength - pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_TOP_RIGHT) {
            	// Bubble below with its right edge at the tip's x; the base runs horizontally
            	// leftward along the bubble top.
            	textBlockLeft = xPointer - textBlockWidth;
            	textBlockRight = xPointer;
            	textBlockTop = yPointer + pointerLength;
            	textBlockBottom = yPointer + pointerLength + textBlockHeight;
            	
            	pointerBaselineX1 = xPointer;
            	pointerBaselineY1 = yPointer + pointerLength;
            	pointerBaselineX2 = xPointer - pointerWidth;
            	pointerBaselineY2 = yPointer + pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_TOP_CENTER) {
            	// Bubble centered below the tip; with length 40 the base runs from x-10 to x+10 at
            	// y+40.
            	textBlockLeft = xPointer - textBlockWidth / 2;
            	textBlockRight = xPointer + textBlockWidth / 2;
            	textBlockTop = yPointer + pointerLength;
            	textBlockBottom = yPointer + pointerLength + textBlockHeight;
            	
            	pointerBaselineX1 = xPointer - pointerWidth / 2;
            	pointerBaselineY1 = yPointer + pointerLength;
            	pointerBaselineX2 = xPointer + pointerWidth / 2;
            	pointerBaselineY2 = yPointer + pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_BOTTOM_CENTER) {
            	// Bubble centered above the tip with a horizontal base along its bottom edge.
            	textBlockLeft = xPointer - textBlockWidth / 2;
            	textBlockRight = xPointer + textBlockWidth / 2;
            	textBlockTop = yPointer - pointerLength - textBlockHeight;
            	textBlockBottom = yPointer - pointerLength;
            	
            	pointerBaselineX1 = xPointer - pointerWidth / 2;
            	pointerBaselineY1 = yPointer - pointerLength;
            	pointerBaselineX2 = xPointer + pointerWidth / 2;
            	pointerBaselineY2 = yPointer - pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_BOTTOM_RIGHT) {
            	// Bubble above with its right edge at the tip's x; the base runs leftward along
            	// the bubble bottom.
            	textBlockLeft = xPointer - textBlockWidth;
            	textBlockRight = xPointer;
            	textBlockTop = yPointer - pointerLength - textBlockHeight;
            	textBlockBottom = yPointer - pointerLength;
            	
            	pointerBaselineX1 = xPointer;
            	pointerBaselineY1 = yPointer - pointerLength;
            	pointerBaselineX2 = xPointer - pointerWidth;
            	pointerBaselineY2 = yPointer - pointerLength;
            } else if (tipData.getPointerPosition() == TipData.PPOS_LEFT_TOP) {
            	// Bubble to the right of the tip, its top level with the tip; the second corner
            	// lies one length further right, inside the bubble.
            	textBlockLeft = xPointer + pointerLength;
            	textBlockRight = xPointer + pointerLength + textBlockWidth;
            	textBlockTop = yPointer;
            	textBlockBottom = yPointer + textBlockHeight;
            	
            	pointerBaselineX1 = xPointer + pointerLength;
            	pointerBaselineY1 = yPointer;
            	pointerBaselineX2 = xPointer + pointerLength + pointerLength;
            	pointerBaselineY2 = yPointer + pointerWidth;
            } else if (tipData.getPointerPosition() == TipData.PPOS_RIGHT_TOP) {
            	// Bubble to the left, top level with the tip; the second corner reaches one more
            	// length left, inside the bubble.
            	textBlockLeft = xPointer - pointerLength - textBlockWidth;
            	textBlockRight = xPointer - pointerLength;
            	textBlockTop = yPointer;
            	textBlockBottom = yPointer + textBlockHeight;
            	
            	pointerBaselineX1 = xPointer - pointerLength;
            	pointerBaselineY1 = yPointer;
            	pointerBaselineX2 = xPointer - pointerLength - pointerLength;
            	pointerBaselineY2 = yPointer + pointerWidth;
            } else if (tipData.getPointerPosition() == TipData.PPOS_RIGHT_CENTER) {
            	// Bubble to the left, centered vertically; the base is vertical along its right
            	// edge, pointerWidth tall.
            	textBlockLeft = xPointer - pointerLength - textBlockWidth;
            	textBlockRight = xPointer - pointerLength;
            	textBlockTop = yPointer - textBlockHeight / 2;
            	textBlockBottom = yPointer + textBlockHeight / 2;
            	
            	pointerBaselineX1 = xPointer - pointerLength;
            	pointerBaselineY1 = yPointer - pointerWidth / 2;
            	pointerBaselineX2 = xPointer - pointerLength;
            	pointerBaselineY2 = yPointer + pointerWidth / 2;
            } else if (tipData.getPointerPosition() == TipData.PPOS_RIGHT_BOTTOM) {
            	// Bubble to the left with its bottom level with the tip; the second corner goes
            	// one length further left and up.
            	textBlockLeft = xPointer - pointerLength - textBlockWidth;
            	textBlockRight = xPointer - pointerLength;
            	textBlockTop = yPointer - textBlockHeight;
            	textBlockBottom = yPointer;
            	
            	pointerBaselineX1 = xPointer - pointerLength;
            	pointerBaselineY1 = yPointer;
            	pointerBaselineX2 = xPointer - pointerLength - pointerLength;
            	pointerBaselineY2 = yPointer - pointerWidth;
            } else if (tipData.getPointerPosition() == TipData.PPOS_NONE) {
            	// No pointer: the bubble is centered on the given point and the baseline corners
            	// are set to -1.
            	textBlockLeft = xPointer - textBlockWidth / 2;
            	textBlockRight = xPointer + textBlockWidth / 2;
            	textBlockTop = yPointer - textBlockHeight / 2;
            	textBlockBottom = yPointer + textBlockHeight / 2;
            	
            	pointerBaselineX1 = -1.f;
            	pointerBaselineY1 = -1.f;
            	pointerBaselineX2 = -1.f;
            	pointerBaselineY2 = -1.f;
            }

        }

        public float getxPointer() {
            return xPointer;
        }

        public float getyPointer() {
            return yPointer;
        }

        public float getTextBlockLeft() {
            return textBlockLeft;
        }

        public float getTextBlockRight() {
            return textBlockRight;
        }

        public float getTextBlockTop() {
            return textBlockTop;
        }

        public float getTextBlockBottom() {
            return textBlockBottom;
        }

        public float getTextBlockWidth() {
            return textBlockWidth;
        }

        public float getTextBlockHeight() {
            return textBlockHeight;
        }

        public float getHotspotLeft() {
            return hotspotLeft;
        }

        public float getHotspotRight() {
            return hotspotRight;
        }

        public float getHotspotTop() {
            return hotspotTop;
        }

        public float getHotspotBottom() {
            return hotspotBottom;
        }

        public float getPointerBaselineX1() {
            return pointerBaselineX1;
        }

        public float getPointerBaselineY1() {
            return pointerBaselineY1;
        }

        public float getPointerBaselineX2() {
            return pointerBaselineX2;
        }

        public float getPointerBaselineY2() {
            return pointerBaselineY2;
        }

        public float getFontDescentHeight() {
            return fontDescentHeight;
        }

        public float getRowHeight() {
            return rowHeight;
        }

        public float getRowSpace() {
            return rowSpace;
        }

        public String[] getTextRows() {
            return textRows;
        }

		public Region getRegion() {
			return region;
		}

		/**
		 * Called by each onDraw, replacing the previous region.
		 */
		public void setRegion(Region region) {
			this.region = region;
		}
    }

}
