/*
 * Draws a horizontal white band that fades to transparent at both ends, using three
 * GradientDrawables sized from the view's current width and height on every draw.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Implementation of a horizontal element, which draws a separator line with a gradient fade out.
 */
public class SeparatorHorizonalView extends View {

    public SeparatorHorizonalView(Context context) {
        super(context);
    }

    public SeparatorHorizonalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeparatorHorizonalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                                 new int[]{0x00000000, 0xffffffff});

        // The left quarter fades from transparent at the left edge to white.
        gradientDrawable.setBounds(0, 0, getWidth() / 4, getHeight());
        gradientDrawable.draw(canvas);

        // Both colors are white, so the middle half is solid; e.g. width 400 gives bands 0 to 100,
        // 100 to 300 and 300 to 400.
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                                                new int[]{0xffffffff, 0xffffffff});

        gradientDrawable.setBounds((getWidth() / 4), 0, (getWidth() * 3 / 4), getHeight());
        gradientDrawable.draw(canvas);

        // RIGHT_LEFT starts at the right edge, so this quarter fades from white to transparent
        // toward the right. Integer division can make bands uneven: width 10 gives 0 to 2, 2 to 7
        // and 7 to 10.
        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                                                new int[]{0x00000000, 0xffffffff});

        gradientDrawable.setBounds((getWidth() * 3 / 4), 0, (getWidth()), getHeight());
        gradientDrawable.draw(canvas);
    }
}
