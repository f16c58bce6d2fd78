/*
 * Installs itself as an uncaught-exception handler that passes each crash to
 * ErrorReportHelper.saveAndShowError with the activity given at construction. It then passes the
 * same thread and throwable to the handler that was the default before it, so the platform's
 * normal crash handling still follows. When the current default is already one of these handlers,
 * its stored successor is taken instead, so replacing an earlier instance does not nest handlers.
 * dispose clears the activity and the stored message.
 */
package ch.talnofen.tm.androidtimerecorder.errorreporting;

import androidx.annotation.NonNull;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

public class ErrorReportExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ErrorReportExceptionHandler";

    private TimeRecorderActivity activity;
    private Thread.UncaughtExceptionHandler defaultUEH;
    private String lastExceptionMessage;
    private long exceptionReportedMillis;

    public ErrorReportExceptionHandler(@NonNull TimeRecorderActivity activity) {
        this.activity = activity;
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.defaultUEH = defaultUncaughtExceptionHandler instanceof ErrorReportExceptionHandler
                ? ((ErrorReportExceptionHandler) defaultUncaughtExceptionHandler).defaultUEH
                : defaultUncaughtExceptionHandler;
        this.lastExceptionMessage = "                                                                                                                 ";
        this.exceptionReportedMillis = System.currentTimeMillis();
    }

    public void dispose() {
        this.activity = null;
        this.lastExceptionMessage = null;
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable ex) {
        Logger.error(TAG, "uncaughtException - START");

        try {
            // The stored message and timestamp are renewed only when 60 000 ms have passed or the
            // message differs (a null message never equals the stored text). The report below runs
            // in both cases.
            if (System.currentTimeMillis() - exceptionReportedMillis >= 60 * 1000 || !lastExceptionMessage.equals(ex.getMessage())) {
                exceptionReportedMillis = System.currentTimeMillis();
                lastExceptionMessage = (ex.getMessage() == null) ? "" : ex.getMessage();
            }

            ErrorReportHelper.saveAndShowError(activity, ex);

            defaultUEH.uncaughtException(t, ex);
        } finally {
            Logger.error(TAG, "uncaughtException - END");
        }
    }
}
