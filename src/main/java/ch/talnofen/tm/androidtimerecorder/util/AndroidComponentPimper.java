/*
 * Walks the view tree of a time or date picker and makes every EditText found directly inside a
 * NumberPicker select its whole text on focus. The two dialog entry points first read the picker
 * out of the platform dialog through a private field by reflection, then pass it to the picker
 * entry points, which run the recursive walk. Every entry point catches any exception and only
 * logs it at FINE, so a failure never reaches the caller.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AndroidComponentPimper {

    /**
     * Written to only at FINE level, and only when a change fails.
     */
    private static final Logger LOG = Logger.getLogger(AndroidComponentPimper.class.getName());

    private AndroidComponentPimper() {
    }

    @SuppressWarnings({"UnusedCatchParameter", "OverlyBroadCatchBlock"})
    public static void pimpTimePicker(TimePicker timePicker) {
        try {
            pimpNumberPickers(timePicker);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not update time picker", e);
            }
        }
    }

    /**
     * Searches depth-first. A child whose class name is exactly android.widget.NumberPicker has
     * its direct EditText children changed and is not searched further. Any other ViewGroup is
     * searched recursively, so a subclass of NumberPicker falls into the recursive branch.
     */
    private static void pimpNumberPickers(ViewGroup viewGroup) {
        int viewCount = viewGroup.getChildCount();

        for (int i = 0; i < viewCount; i++) {
            View view = viewGroup.getChildAt(i);
            String name = view.getClass().getName();
            if (name.equals("android.widget.NumberPicker")) {
                ViewGroup v = (ViewGroup) view;
                int childCount = v.getChildCount();
                for (int k = 0; k < childCount; k++) {
                    View vk = v.getChildAt(k);
                    if (vk instanceof EditText) {
                        EditText editText = (EditText) vk;
                        // With all text selected on focus, a typed digit replaces the whole value
                        // instead of being inserted next to it.
                        editText.setSelectAllOnFocus(true);
                    }
                }
            } else if (view instanceof ViewGroup) {
                pimpNumberPickers((ViewGroup) view);
            }
        }
    }

    @SuppressWarnings({"UnusedCatchParameter", "OverlyBroadCatchBlock"})
    public static void pimpDatePicker(DatePicker datePicker) {
        try {
            pimpNumberPickers(datePicker);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not update date picker", e);
            }
        }
    }

    @SuppressWarnings({"UnusedCatchParameter", "OverlyBroadCatchBlock"})
    public static void pimpTimePickerDialog(TimePickerDialog timePickerDialog) {
        try {
            // Reads a private field of the platform dialog class; if the field is absent or cannot
            // be opened, the exception is caught below and nothing is changed.
            Field field = TimePickerDialog.class.getDeclaredField("mTimePicker");
            field.setAccessible(true);
            Object value = field.get(timePickerDialog);
            if (value instanceof TimePicker) {
                TimePicker timePicker = (TimePicker) value;
                pimpTimePicker(timePicker);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not access time picker", e);
            }
        }
    }

    @SuppressWarnings({"UnusedCatchParameter", "OverlyBroadCatchBlock"})
    public static void pimpDatePickerDialog(DatePickerDialog datePickerDialog) {
        try {
            // Uses the same reflection approach as the time dialog, but reads the date picker
            // field.
            Field field = DatePickerDialog.class.getDeclaredField("mDatePicker");
            field.setAccessible(true);
            Object value = field.get(datePickerDialog);
            if (value instanceof DatePicker) {
                DatePicker datePicker = (DatePicker) value;
                pimpDatePicker(datePicker);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not access date picker", e);
            }
        }
    }
}
