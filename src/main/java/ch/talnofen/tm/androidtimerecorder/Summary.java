/*
 * Holds one day's summary: its time, duration and entry count, plus label and value text for the
 * day, week and month totals. The constructor builds that text once, taking labels from the
 * activity's string resources through DataMediator and formatting durations with the shared static
 * cache. draw() then paints previous and next arrow icons and a filled, outlined rounded
 * rectangle. When detail is set, it also paints a heading and three rows, each with a label on the
 * left and a total on the right.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.DurationFormatCache;
import ch.talnofen.tm.androidtimerecorder.util.ScreenUtils;

import java.text.DateFormat;
import java.util.Date;

public class Summary {
	
	private boolean overall;
	
	private long time;
	private int totalDateDuration;
	private int totalEntryCount;
	/**
	 * Static, so every Summary instance shares this one cache, and it formats totals as hours and
	 * minutes through its HOUR_MINUTE type.
	 */
	public static DurationFormatCache durationFormatCache = new DurationFormatCache(20,
			 DurationFormatCache.FormatType.HOUR_MINUTE);
	/**
	 * Label and value texts are kept as char arrays built once in the constructor, so draw() can
	 * hand them straight to Canvas.drawText on every frame.
	 */
	private char[] overallDateText;
	private char[] overallDateValue;
	private char[] overallWeekText;
	private char[] overallWeekValue;
	private char[] overallMonthText;
	private char[] overallMonthValue;
	/**
	 * Reused by draw() as the output of getTextBounds, so no new Rect is made for that
	 * measurement.
	 */
	private Rect tempRect;
	
    /**
     * duration, totalWeek and totalMonth go through the format cache, and sdf formats the month
     * label from time. currDay and currWeek are appended as plain numbers; for example, currDay 5
     * yields the day resource string, a space, then "5: ".
     */
    public Summary(DateFormat sdf, long time, int currDay, int duration, int entryCount, 
    		int currWeek, int totalWeek, int totalMonth){
        
		this.time = time;
		totalDateDuration = duration;
		totalEntryCount = entryCount;
		
		Date summaryDate = new Date(time);
		// DataMediator must already hold the activity when a Summary is built, because each label
		// lookup dereferences it directly.
		String labelDay = DataMediator.INSTANCE.getTimeRecorderActivity().getResources().getString(R.string.day) + " "
				+ currDay;
		String labelWeek = DataMediator.INSTANCE.getTimeRecorderActivity().getResources()
				.getString(R.string.week) + " " + currWeek;
		String labelMonth = DataMediator.INSTANCE.getTimeRecorderActivity().getResources().getString(R.string.month)
				+ " " + sdf.format(summaryDate);
		
		// The ": " suffix ends the label that draw() places at the left edge; the matching value
		// shares its baseline on the right.
		overallDateText =  new StringBuilder().append(labelDay).append(": ").toString().toCharArray();
        overallDateValue = durationFormatCache.getFormattedDuration(totalDateDuration).toCharArray();
		overallWeekText =  new StringBuilder().append(labelWeek).append(": ").toString().toCharArray();
        overallWeekValue = durationFormatCache.getFormattedDuration(totalWeek).toCharArray();
		overallMonthText =  new StringBuilder().append(labelMonth).append(": ").toString().toCharArray();
        overallMonthValue = durationFormatCache.getFormattedDuration(totalMonth).toCharArray();
        tempRect = new Rect();
	}
	
	public long getTime() {
		return time;
	}

	/**
	 * Only the stored time changes here; the month label built from the constructor's time is not
	 * rebuilt.
	 */
	public void setTime(final long time) {
		this.time = time;
	}
	
	public int getTotalDateDuration() {
		return totalDateDuration;
	}
	public int getTotalEntryCount() {
		return totalEntryCount;
	}
	
	/**
	 * r is the summary box. In oddDay mode the arrows sit at the horizontal centres of rL and rR,
	 * level with r's centre. Otherwise they sit at the centres of rU and rD. detail decides
	 * whether any text is drawn inside r.
	 */
	public void draw(Context context, Canvas canvas, RectF r, RectF rU, RectF rD, RectF rL, RectF rR, float roundRadius, String summary, 
			float subTextHeight, float textPadding, float textHeight, boolean oddDay, boolean detail) {
		
  		Drawable drawableLeft = TimeRecorderColors.getDrawable(DataMediator.INSTANCE
  				.getTimeRecorderActivity(), R.drawable.ic_action_navigation_previous_item);
  		Drawable drawableRight = TimeRecorderColors.getDrawable(DataMediator.INSTANCE
  				.getTimeRecorderActivity(), R.drawable.ic_action_navigation_next_item);
		
		
		if(oddDay){	
		float lineWidth = ScreenUtils.getScaledF(6f);
		
  		// Each arrow is a square spanning 15 dp on either side of its centre, with the edge facing
  		// the box pulled in by subTextHeight. If 15 dp converts to 45 px, rL.centerX() is 100 and
  		// subTextHeight is 20, the bounds run from x 55 to 125.
  		drawableLeft.setBounds(((int) rL.centerX()-(int)DisplayUtils.
  				convertDIPtoPixel(DataMediator.INSTANCE.
  				getTimeRecorderActivity(), 15)), (int) r.centerY()-
  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
  				getTimeRecorderActivity(),  15), (int)rL.centerX()+
  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
  		  		getTimeRecorderActivity(), 15)-(int) subTextHeight, (int) 
  				r.centerY()+(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
  				getTimeRecorderActivity(), 15));
  		drawableLeft.draw(canvas);

  		// Mirrors the left arrow: here the left edge is pushed right by subTextHeight, and the
  		// right edge stays 15 dp past the centre.
  		drawableRight.setBounds(((int) rR.centerX()-(int)DisplayUtils.
  				convertDIPtoPixel(DataMediator.INSTANCE.
  				getTimeRecorderActivity(), 15))+(int) subTextHeight, (int) r.centerY()-
			  	(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
  		    	getTimeRecorderActivity(), 15), (int)rR.centerX()+(int)DisplayUtils.
  		    	convertDIPtoPixel(DataMediator.INSTANCE.getTimeRecorderActivity(), 15), 
  		    	(int) r.centerY()+(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
  		    	getTimeRecorderActivity(), 15));
  		drawableRight.draw(canvas);
		} else {
	  	    	float lineHeight = ScreenUtils.getScaledF(6f);
	
	  	  		drawableLeft.setBounds(((int) rU.centerX()-(int)DisplayUtils.
	  		  				convertDIPtoPixel(DataMediator.INSTANCE.
	  		  				getTimeRecorderActivity(), 15)), (int) rU.centerY()-
	  		  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
	  		  				getTimeRecorderActivity(),  15), (int)rU.centerX()+
	  		  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
	  		  		  		getTimeRecorderActivity(), 15)-(int) subTextHeight, (int) rU.centerY()+
	  		  		  		(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
	  				getTimeRecorderActivity(), 15));
	  	  		drawableLeft.draw(canvas);

	  	  		drawableRight.setBounds(((int) rD.centerX()-(int)DisplayUtils.
		  	  				convertDIPtoPixel(DataMediator.INSTANCE.
		  	  				getTimeRecorderActivity(), 15))+(int) subTextHeight, (int) rD.centerY()-
		  	  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
		  	  				getTimeRecorderActivity(),  15), (int)rD.centerX()+
		  	  				(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
		  	  		  		getTimeRecorderActivity(), 15), (int) rD.centerY()+
		  	  		  		(int)DisplayUtils.convertDIPtoPixel(DataMediator.INSTANCE.
		  	  				getTimeRecorderActivity(), 15));
		  	  	  	drawableRight.draw(canvas);
		}
		
		float distance = ScreenUtils.getScaledF(6f);
		
  	  	Rect textBounds = new Rect();
  	  	TimeRecorderColors.summaryRectNameTextPaint.getTextBounds(summary, 0, summary.length(), textBounds);
  	    // The fill is drawn before the outline, so the border stays visible on top of it.
  	    canvas.drawRoundRect(r, roundRadius, roundRadius, TimeRecorderColors.timeLineTextRectFillPaint);
  	    canvas.drawRoundRect(r, roundRadius, roundRadius, TimeRecorderColors.timeLineTextRectOutlinePaint);
	    
   		  // One paint serves all three left-hand labels; the values use summaryTextRightPaint,
   		  // anchored at r.right minus the padding.
   		  Paint app = TimeRecorderColors.summaryTextLeftPaint;
   		  app.getTextBounds(overallDateText, 0, overallDateText.length, tempRect);
   		  // free vertical space left after padding and four text lines, split into four gaps
   		  final float spaceHeight = (r.height() - 2 * textPadding - 4 * textHeight) / 4;
   		  
   		  // Without detail, only the arrows and the empty rounded box are painted.
   		  if (detail) {
	          // ascent() is negative, so subtracting it moves the baseline down until the glyph
	          // tops sit textPadding below r.top.
	          float dy = r.top + textPadding
	                  - TimeRecorderColors.dayInfoTextPaint.ascent();
	          canvas.drawText(summary, 0, summary.length(), r.left + textPadding, dy, TimeRecorderColors.dayInfoTextPaint);
	
	          // The day row sits one text height and two gaps below the heading; the week and
	          // month rows each follow one text height and one gap later. With top 0, padding 20,
	          // ascent -40, textHeight 50 and spaceHeight 40, the baselines are 60, 190, 280 and
	          // 370.
	          float db = dy + textHeight + 2 * spaceHeight;
	          canvas.drawText(overallDateText, 0, overallDateText.length, r.left + textPadding, db, app);
	          canvas.drawText(overallDateValue, 0, overallDateValue.length, r.right - textPadding, db, TimeRecorderColors.summaryTextRightPaint);
	                  
	          float wb = db + textHeight + spaceHeight;
	          canvas.drawText(overallWeekText, 0, overallWeekText.length, r.left + textPadding, wb, app);
	          canvas.drawText(overallWeekValue, 0, overallWeekValue.length, r.right - textPadding, wb, TimeRecorderColors.summaryTextRightPaint);
	          
	          float mb = wb + textHeight + spaceHeight;
	          canvas.drawText(overallMonthText, 0, overallMonthText.length, r.left + textPadding, mb, app);
	          canvas.drawText(overallMonthValue, 0, overallMonthValue.length, r.right - textPadding, mb, TimeRecorderColors.summaryTextRightPaint);
   		  }
	}
	
	@Override
    public String toString() {
		// Only the day total appears in the string; time, entry count and the formatted texts are
		// left out.
		return "Summary{totalDateDuration=" + totalDateDuration + "}";
    }	
}
