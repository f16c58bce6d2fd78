/*
 * Makes the text fields inside Android time and date pickers select all their text when they gain
 * focus. The dialog methods read the dialog's private picker field by reflection and pass the
 * picker on to the picker methods. Those methods walk the view tree recursively and, inside each
 * child whose class name is exactly android.widget.NumberPicker, turn on select-all-on-focus for
 * its direct EditText children. Every public method catches any exception and logs it at FINE, so
 * a failure never reaches the caller.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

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

import org.jetbrains.annotations.NonNls;

public class AndroidComponentPimper {

    @NonNls
    private final static Logger LOG = Logger.getLogger(AndroidComponentPimper.class.getName());

    /**
     * Private constructor, because the class offers only static methods.
     */
    private AndroidComponentPimper() {
    }

    public static void pimpTimePicker(TimePicker timePicker) {
        try {
            pimpNumberPickers(timePicker);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not update time picker", e);
            }
        }
    }

    private static void pimpNumberPickers(ViewGroup viewGroup) {
        int cc = viewGroup.getChildCount();
        for (int i = 0; i < cc; i++) {
            View child = viewGroup.getChildAt(i);
            // Compares the exact class name, so a subclass of NumberPicker is not matched here and
            // falls through to the ViewGroup branch to be searched for nested pickers.
            if (child.getClass().getName().equals("android.widget.NumberPicker")) {
                ViewGroup numberSpinner = (ViewGroup) child;
                int childCount = numberSpinner.getChildCount();
                // Only direct children of the number picker are inspected, so an EditText nested
                // deeper inside it is left alone.
                for (int n = 0; n < childCount; n++) {
                    View view = numberSpinner.getChildAt(n);
                    if (view instanceof EditText) {
                        EditText editText = (EditText) view;
                        editText.setSelectAllOnFocus(true);
                    }
                }
            } else if (child instanceof ViewGroup) {
                // Recurses into layouts so pickers nested at any depth are reached.
                pimpNumberPickers((ViewGroup) child);
            }
        }
    }

    public static void pimpDatePicker(DatePicker datePicker) {
        try {
            pimpNumberPickers(datePicker);
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not update date picker", e);
            }
        }
    }

    public static void pimpTimePickerDialog(TimePickerDialog timePickerDialog) {
        try {
            // getDeclaredField looks only at the dialog's runtime class, so for a subclass of
            // TimePickerDialog it throws NoSuchFieldException, which is caught and logged below.
            Field mTimePicker = timePickerDialog.getClass().getDeclaredField("mTimePicker");
            mTimePicker.setAccessible(true);
            Object tp = mTimePicker.get(timePickerDialog);
            // The instanceof test also rejects a null field value.
            if (tp instanceof TimePicker) {
                pimpTimePicker((TimePicker) tp);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not access time picker", e);
            }
        }
    }

    public static void pimpDatePickerDialog(DatePickerDialog datePickerDialog) {
        try {
            // Same reflective lookup as the time dialog, so a subclass of DatePickerDialog also
            // ends in the logged exception.
            Field mDatePicker = datePickerDialog.getClass().getDeclaredField("mDatePicker");
            mDatePicker.setAccessible(true);
            Object tp = mDatePicker.get(datePickerDialog);
            if (tp instanceof DatePicker) {
                pimpDatePicker((DatePicker) tp);
            }
        } catch (Exception e) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, "Could not access date picker", e);
            }
        }
    }
}
