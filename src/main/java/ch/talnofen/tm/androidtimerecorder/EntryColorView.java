/*
 * Draws a rounded, tinted rectangle behind a LinearLayout's content and sets its project names
 * label. Each constructor copies shared template paints from TimeRecorderColors and tints them
 * with the project default color. setColor then retints both paints with any color, and onDraw
 * paints fill, background outline and colored outline before the normal drawing runs.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EntryColorView extends LinearLayout {

  @SuppressWarnings("UnusedDeclaration")
  private static final String TAG = "EntryColorView";

  /**
   * Separate copies of the shared template paints, so tinting one view leaves the templates and
   * other views unchanged.
   */
  private Paint fillPaint;
  private Paint outlinePaint;
  private RectF rect = new RectF();
  private RectF innerRect = new RectF();

  public EntryColorView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    fillPaint = new Paint(TimeRecorderColors.entryFillPaint);
    // Keeps the template's other settings but replaces its color with the default project RGB at
    // the task fill alpha.
    fillPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectTaskFillPaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    outlinePaint = new Paint(TimeRecorderColors.entryOutlinePaint);
    outlinePaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
  }

  public EntryColorView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    fillPaint = new Paint(TimeRecorderColors.entryFillPaint);
    fillPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectTaskFillPaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    outlinePaint = new Paint(TimeRecorderColors.entryOutlinePaint);
    outlinePaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
  }

  public EntryColorView(final Context context) {
    super(context);
    fillPaint = new Paint(TimeRecorderColors.entryFillPaint);
    fillPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectTaskFillPaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
    outlinePaint = new Paint(TimeRecorderColors.entryOutlinePaint);
    outlinePaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.green(TimeRecorderColors.PROJECT_DEFAULT_COLOR), Color.blue(TimeRecorderColors.PROJECT_DEFAULT_COLOR)));
  }

  /**
   * Keeps only the RGB of the given color; the fill uses a different alpha constant than the
   * constructors, and the outline uses the same one. postInvalidate lets this be called from a
   * thread other than the UI thread.
   */
  public void setColor(final int color) {
    fillPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectEntryFillPaint, Color.red(color), Color.green(color), Color.blue(color)));
    outlinePaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(color), Color.green(color), Color.blue(color)));
    postInvalidate();
  }

  /**
   * Returns the full ARGB value, including the applied alpha.
   */
  public int getColorOutLine() {
    return outlinePaint.getColor();
  }

  public int getColorFill() {
    return fillPaint.getColor();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final int strokeWidthBorder = 5;
    rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    // Rectangle inset 5 px inside the padding on every side; a 100x40 view without padding gives
    // (5,5)-(95,35).
    innerRect.set(getPaddingLeft() + strokeWidthBorder, getPaddingTop() + strokeWidthBorder, getWidth() - getPaddingRight() - strokeWidthBorder, getHeight() - getPaddingBottom() - strokeWidthBorder);
    // Painted in order so both outlines lie on top of the fill and the colored outline is drawn
    // last.
    canvas.drawRoundRect(innerRect, 6, 6, fillPaint);
    canvas.drawRoundRect(innerRect, 6, 6, TimeRecorderColors.entryRectOutlinePaintBackground);
    canvas.drawRoundRect(innerRect, 6, 6, outlinePaint);
    super.onDraw(canvas);
  }

  /**
   * Needs a child with id textViewProjectNames inside this layout.
   */
  public void setText(String text) {
    ((TextView) findViewById(R.id.textViewProjectNames)).setText(text);
  }

}
