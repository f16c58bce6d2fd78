/*
 * ScrollView that takes over touch events only for gestures that move more vertically than
 * horizontally, detected by a GestureDetector with YScrollDetector. Other events are also offered
 * to the ViewPager of a hosting TimeRecorderActivity and are then left to the children.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewReport extends ScrollView {

    private GestureDetector gestureDetectorScrollPane = new GestureDetector(getContext(), new YScrollDetector());

    public ScrollViewReport(Context context) {
        super(context);
    }

    public ScrollViewReport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewReport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Called for the ScrollView's own tracking state; its result is ignored, and an
            // exception makes this view take the event.
            super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        // True once onScroll reports a larger absolute distanceY than distanceX, for example 12
        // against 3.
        if (gestureDetectorScrollPane.onTouchEvent(ev)) {
            return true;
        } else {
            if (getContext() instanceof TimeRecorderActivity) {
                // The pager's result is ignored; returning false below keeps the event flowing to
                // the children.
                try {
                    ((TimeRecorderActivity) getContext()).getViewPager().onInterceptTouchEvent(ev);
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            }
        }
        return false;
    }

    // Return false if we're scrolling in the x direction
    public class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
