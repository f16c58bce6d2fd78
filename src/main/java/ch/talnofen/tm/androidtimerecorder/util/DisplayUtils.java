package ch.talnofen.tm.androidtimerecorder.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Conversions from dip and sp to pixels, plus a few view helpers. The "Zoomed" variants also apply
 * the zoom factor of the record view: at density 1 and zoom 2, 2 dip give 4 px.
 */
public class DisplayUtils {

    /**
     * 1.0 means no zoom. The record view's zoom slider sets 1.0 to 6.0.
     */
    private static float zoomFactor = 1.0f;

    public static float getZoomFactor() {
        return zoomFactor;
    }

    public static void setZoomFactor(float zoomFactor) {
        DisplayUtils.zoomFactor = zoomFactor;
    }

    public static float convertDIPtoPixel(Context context, double dip) {
        return (float) (dip * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Pixels per dip, multiplied by the zoom factor.
     */
    public static float getDIPtoPixelScaleFactorZoomed(Context context) {
        return context.getResources().getDisplayMetrics().density * zoomFactor;
    }

    public static float convertDIPtoPixelZoomed(Context context, double dip) {
        return (float) (dip * getDIPtoPixelScaleFactorZoomed(context));
    }

    /**
     * Rounded to whole pixels, since the result is used as a view size.
     */
    public static int convertSPtoPixel(Context context, double sp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) sp, displayMetrics));
    }

    /**
     * Height of the system status bar in pixels, 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True when view is parent itself or lies anywhere below it in the view tree. A null view is
     * never contained.
     */
    public static boolean isViewContained(View parent, View view) {
        if (view == null) {
            return false;
        }
        if (view == parent) {
            return true;
        }
        ViewParent viewParent = view.getParent();
        while (viewParent != null) {
            if (viewParent == parent) {
                return true;
            }
            viewParent = viewParent.getParent();
        }
        return false;
    }

    /**
     * Invalidates the view and all its descendants. Must run on the UI thread.
     */
    public static void invalidateViewTree(View view) {
        view.invalidate();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                invalidateViewTree(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Like invalidateViewTree, but may be called from any thread.
     */
    public static void postInvalidateViewTree(View view) {
        view.postInvalidate();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                postInvalidateViewTree(viewGroup.getChildAt(i));
            }
        }
    }
}
