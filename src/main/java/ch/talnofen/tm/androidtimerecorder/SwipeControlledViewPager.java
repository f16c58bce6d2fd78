/*
 * A ViewPager that never drags pages itself. Instead, it watches intercepted touches for a long
 * enough horizontal swipe and turns the direction into a change of the activity's view type,
 * stepping through TIMELINE, RECORD and REPORT. setTimeRecorderActivity must be called before any
 * single-finger move reaches onInterceptTouchEvent.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

public class SwipeControlledViewPager extends ViewPager {

   private static final String TAG = "SwipeControlledViewPager";

   private TimeRecorderActivity timeRecorderActivity;

   /**
    * X position where the current gesture started, or -1 once that gesture has already produced a
    * swipe check.
    */
   private float downX;

   public SwipeControlledViewPager(Context context) {
      super(context);
   }

   public SwipeControlledViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void setTimeRecorderActivity(TimeRecorderActivity timeRecorderActivity) {
      this.timeRecorderActivity = timeRecorderActivity;
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // Returning false means the pager consumes no touches, so pages change only when the view
      // type is set.
      return false;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      // Multi-finger events are intercepted, which keeps them away from the child views.
      if (event.getPointerCount() > 1) {
         return true;
      } else {
         // An event whose time equals its down time is the gesture's first event, so its x becomes
         // the starting point.
         if (event.getEventTime() - event.getDownTime() == 0L) {
            downX = event.getX();
         } else {
            // -1 marks a gesture that has already been handled
            if (downX != -1 && timeRecorderActivity.isSwipeMoveDistanceAchieved(Math.abs(downX - event.getX()))) {
               // The keyboard is hidden before switching views, but only when the activity allows
               // a swipe at the current point.
               if(timeRecorderActivity.isSwipeAllowed(event.getX(), event.getY())){
                  View view = timeRecorderActivity.getWindow().getCurrentFocus();
                  if (view != null) {
                     InputMethodManager imm = (InputMethodManager) timeRecorderActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                     if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                     }
                  }
                  
               	  // The sign of the movement picks the direction; an unchanged x triggers neither
               	  // handler.
               	  if (event.getX() > downX) {
               		  onLeftToRightSwipe();
               	  } else if (event.getX() < downX) {
               		  onRightToLeftSwipe();
               	  }
               }  
               // The reset runs whether or not the swipe was allowed, so one gesture is checked
               // once until the next down event.
               downX = -1;
            }
         }
         // Single-finger events are never intercepted, so child views still receive the whole
         // gesture.
         return false;
      }            
   }
   
   /**
    * Steps forward, from TIMELINE to RECORD and from RECORD to REPORT, showing the report tips on
    * arrival; at REPORT nothing changes.
    */
   public void onRightToLeftSwipe() {
      Logger.debug(TAG, "onRightToLeftSwipe");
      if(timeRecorderActivity.getViewTypeCurrent() == TimeRecorderActivity.ViewType.TIMELINE){
         timeRecorderActivity.setViewTypeCurrent(TimeRecorderActivity.ViewType.RECORD);
      } else if(timeRecorderActivity.getViewTypeCurrent() == TimeRecorderActivity.ViewType.RECORD){
         timeRecorderActivity.setViewTypeCurrent(TimeRecorderActivity.ViewType.REPORT);
         timeRecorderActivity.getSummaryReportView().showTips();
      } 
   }

   /**
    * Steps back, from REPORT to RECORD and from RECORD to TIMELINE; at TIMELINE nothing changes.
    */
   public void onLeftToRightSwipe() {
      Logger.debug(TAG, "onLeftToRightSwipe");
      if (timeRecorderActivity.getViewTypeCurrent() == TimeRecorderActivity.ViewType.REPORT) {
         timeRecorderActivity.setViewTypeCurrent(TimeRecorderActivity.ViewType.RECORD);
      } else if (timeRecorderActivity.getViewTypeCurrent() == TimeRecorderActivity.ViewType.RECORD) {
         timeRecorderActivity.setViewTypeCurrent(TimeRecorderActivity.ViewType.TIMELINE);
      }
      
   }

}
