/*
 * Holds a Display and an orientation set by callers and derives scale factors from the display's
 * longer side relative to 854 pixels. setDisplay must be called before any factor method, since
 * they read display directly.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.view.Display;

/**
 * Helper class to determine screen options.
 */
public class ScreenUtils {

    private static final int DEFAULT_HEIGHT = 854;

    private static Display display;

    private static int orientation;

    public static void setDisplay(Display display) {
        ScreenUtils.display = display;
    }

    public static Display getDisplay() {
        return display;
    }

    public static double getZoomFactor() {
        // Longer side over 854, e.g. 1708 by 960 gives 2.0; using the longer side keeps the factor
        // the same in both orientations.
        return Math.max(display.getHeight(), display.getWidth()) / (double)DEFAULT_HEIGHT;
    }

    public static float getSf() {
        return (float)getZoomFactor();
    }

    public static int getScaled(int value) {
        // The result truncates toward zero: 7 at factor 1.3 gives 9.1, returned as 9.
        return (int)(value * getZoomFactor());
    }

    public static float getScaledF(float value) {
        return (float)(value * getZoomFactor());
    }

    public static float getWidthStretchFactor() {
        return (float)(Math.max(display.getHeight(), display.getWidth()) * 0.6440281030444965);
    }

    public static void setOrientation(int orientation) {
        ScreenUtils.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }
}
