/*
 * A TextView that paints a colour swatch behind its text. It draws a padded background rectangle,
 * then an inset rounded rectangle filled with a translucent version of the colour and outlined in
 * the full colour. Each constructor starts from TimeRecorderColors.PROJECT_DEFAULT_COLOR. setColor
 * replaces both paints and requests a redraw, and onDraw draws the shapes before TextView draws
 * the text on top.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

public class EntryColorView extends TextView {

  /**
   * Reused by every onDraw call, so no rectangles are allocated per frame.
   */
  private RectF rect = new RectF();
  private RectF innerRect = new RectF();
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint outlinePaint;

  public EntryColorView(Context context) {
    super(context);
    // Alpha 80 of 255 keeps only the RGB channels of the colour, making the fill about 31% opaque
    // while the outline uses the colour as given.
    fillPaint.setColor(Color.argb(80, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    fillPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint.setColor(TimeRecorderColors.PROJECT_DEFAULT_COLOR);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(1.0f);
  }

  public EntryColorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    fillPaint.setColor(Color.argb(80, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    fillPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint.setColor(TimeRecorderColors.PROJECT_DEFAULT_COLOR);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(1.0f);
  }

  public EntryColorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    fillPaint.setColor(Color.argb(80, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR),
                                  Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    fillPaint.setStyle(Paint.Style.FILL);

    outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    outlinePaint.setColor(TimeRecorderColors.PROJECT_DEFAULT_COLOR);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeWidth(1.0f);
  }

  /**
   * postInvalidate allows this to be called from threads other than the UI thread.
   */
  public void setColor(int color) {
    fillPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
    outlinePaint.setColor(color);

    postInvalidate();
  }

  /**
   * Returns the outline colour, which is the value passed to setColor with its own alpha, not the
   * translucent fill.
   */
  public int getColor() {
    return outlinePaint.getColor();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {

    rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight()
                                                                                                   - getPaddingBottom());
    canvas.drawRect(rect, TimeRecorderColors.dayRectFillPaint);

    // The inner shape is inset 5 px on each side within the padding. For a 100 x 40 view with no
    // padding it spans (5,5) to (95,35), with 6 px corner radii.
    innerRect.set(getPaddingLeft() + 5, getPaddingTop() + 5, getWidth() - getPaddingRight() - 5, getHeight()
                                                                                                                    - getPaddingBottom() - 5);

    canvas.drawRoundRect(innerRect, 6, 6, fillPaint);
    canvas.drawRoundRect(innerRect, 6, 6, outlinePaint);

    // Calling super last draws the text over both shapes.
    super.onDraw(canvas);
  }
  
}
