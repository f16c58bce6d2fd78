/*
 * Holds the display and orientation in static fields and scales sizes by the display's longer side
 * relative to 854 pixels. setDisplay must be called before any scaling method, since those read
 * display directly.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.view.Display;

public class ScreenUtils {

    private static final int DEFAULT_HEIGHT = 854;

    /**
     * Display this UI is running on
     */
    private static Display display;

    /**
     * Orientation of the display
     */
    private static int orientation;

    public static void setDisplay(Display display) {
        ScreenUtils.display = display;
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * E.g. a 1920x1080 display gives 1920/854, about 2.25.
     */
    public static double getZoomFactor() {
        return Math.max(display.getHeight(), display.getWidth()) / (double) DEFAULT_HEIGHT;
    }

    public static float getSf() {
        return (float) getZoomFactor();
    }

    /**
     * Truncates toward zero, so 10 at a factor of 2.25 gives 22.
     */
    public static int getScaled(int v) {
        return (int) (v * getZoomFactor());
    }

    public static float getScaledF(float v) {
        return (float) (v * getZoomFactor());
    }

    public static float getWidthStretchFactor() {
        return (float) (Math.max(display.getHeight(), display.getWidth()) * 0.6440281030444965);
    }

    public static void setOrientation(int orientation) {
        ScreenUtils.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }
}
