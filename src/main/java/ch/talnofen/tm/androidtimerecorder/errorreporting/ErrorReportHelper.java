/*
 * Saves a crash text and offers it to the user by mail. saveAndShowError turns a throwable into
 * its printed stack trace and enqueues WriteErrorFileWorker with the text. When it is called from
 * a visible TimeRecorderActivity, it also watches the worker's tag; after success,
 * checkAndSendErrorTextFileByMailApp reads error.txt from app-private storage, deletes it and
 * shows a dialog through checkAndSendErrorTextByMailApp. The dialog's send button hands the text
 * to LogActivity.sendLog. The file step can also be called on its own and does nothing when no
 * error.txt exists.
 */
package ch.talnofen.tm.androidtimerecorder.errorreporting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ch.talnofen.tm.androidtimerecorder.R;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.util.DisplayUtils;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.worker.WriteErrorFileWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ErrorReportHelper {

    private static final String TAG = "ErrorReportHelper";

    /**
     * The stack trace is printed into an in-memory StringWriter, so the text holds the exception
     * class, message, frames and any causes before it goes to the text overload.
     */
    public static void saveAndShowError(@NonNull final Context context, @NonNull final Throwable exception) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);
        saveAndShowError(context, stringWriter.getBuffer().toString());
    }

    public static void saveAndShowError(@NonNull final Context context, @NonNull final String errorText) {
        Logger.error(TAG, "saveAndShowError - START");

        try {

            // Writing is left to WriteErrorFileWorker through WorkManager. "message" is sent as
            // null.
            // Data holds at most Data.MAX_DATA_BYTES (10240, up to 3 a character): a longer text,
            // like a thread dump or a deep stack trace, is cut.
            Data inputData = new Data.Builder()
                    .putString("message", null)
                    .putString("errorText", errorText.length() > 3000 ? errorText.substring(0, 3000) : errorText)
                    .build();
            // Empty constraints let the worker run as soon as WorkManager schedules it, with no
            // network, charging or storage conditions.
            final Constraints constraints = new Constraints.Builder().build();

            OneTimeWorkRequest serviceWork = new OneTimeWorkRequest.Builder(WriteErrorFileWorker.class)
                    .setConstraints(constraints).addTag("WriteErrorFileWorker").setInputData(inputData).build();
            WorkManager.getInstance(context).enqueue(serviceWork);

            // Any other context only gets the file written, because the follow-up needs an
            // activity to own the observer and the dialog.
            if (context instanceof TimeRecorderActivity) {
                // the following code will only work if the App has still the focus
                if (((TimeRecorderActivity) context).getWindow().getDecorView().getRootView().isShown()) {
                    // The observer is bound to the activity's lifecycle and reacts to any work
                    // with this tag. Only the first entry of the tag's list is checked. LiveData is
                    // observed on the main thread; a crash or the freeze checker report from others.
                    ((TimeRecorderActivity) context).runOnUiThread(new Runnable() { public void run() {
                    WorkManager.getInstance(context).getWorkInfosByTagLiveData("WriteErrorFileWorker").observe((TimeRecorderActivity) context, new Observer<List<WorkInfo>>() {
                        @Override
                        public void onChanged(@Nullable List<WorkInfo> workInfos) {
                            // A list whose first entry is still ENQUEUED or RUNNING is ignored;
                            // the observer keeps firing and reacts once that entry reaches
                            // SUCCEEDED.
                            if (workInfos != null && workInfos.size() > 0 && workInfos.get(0).getState() == WorkInfo.State.SUCCEEDED) {
                                ErrorReportHelper.checkAndSendErrorTextFileByMailApp(context);
                            }
                        }
                    });
                    }});
                }
            }
        } finally {
            Logger.error(TAG, "saveAndShowError - END");
        }
    }

    /**
     * Reads error.txt line by line from the app's files directory. A missing file throws
     * FileNotFoundException, which ends the method quietly with no dialog, while any other failure
     * is only logged.
     */
    public static void checkAndSendErrorTextFileByMailApp(@NonNull final Context context) {
        Logger.error(TAG, "checkAndSendErrorTextFileByMailApp - START");
        try {
            final FileInputStream fileInputStream = context.openFileInput("error.txt");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The cap is checked before each append, so the text can pass 100 000 characters
                // by one line: with 99 990 stored, a 50-character line and its newline raise it to
                // 100 041, then the next pass adds "..." and stops.
                if (sb.length() > 100_000) {
                    sb.append("...");
                    break;
                }

                sb.append(line).append('\n');
            }
            reader.close();

            final File file = new File(context.getFilesDir(), "error.txt");
            // only report if the error file could be removed, so it is not reported again
            if (file.exists() && file.delete()) {
                checkAndSendErrorTextByMailApp(context, R.string.error_report_dialog_description, sb.toString());
            }

        } catch (final FileNotFoundException e) {
            // nothing to do: no error message needs to be sent
        } catch (final Exception e) {
            Logger.error(TAG, "checkAndSendErrorTextByMailApp() - error.txt konnte nicht gesendet werden!", e);
        } finally {
            Logger.error(TAG, "checkAndSendErrorTextFileByMailApp - END");
        }
    }

    /**
     * Builds a non-cancelable dialog whose body is the given string resource parsed as HTML. Send
     * passes errorText to LogActivity.sendLog with the error report subject, and the negative
     * button only closes the dialog. It creates views, so it needs the main thread.
     */
    public static void checkAndSendErrorTextByMailApp(@NonNull final Context context, @StringRes final int errorReportDialogDescription, @NonNull final String errorText) {
        Logger.error(TAG, "checkAndSendErrorTextByMailApp - START");

        try {
            TextView textView = new TextView(context);
            // Each side gets 10 dip of padding, converted to pixels for the screen density.
            textView.setPadding((int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10), (int) DisplayUtils.convertDIPtoPixel(context, 10));
            // Without LinkMovementMethod, links in the HTML text would show but not react to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(Html.fromHtml(context.getString(errorReportDialogDescription)));
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Because the dialog is not cancelable, back or an outside tap cannot dismiss it; the
            // user has to choose a button.
            builder.setTitle(R.string.error_report_dialog_title)
                    .setView(textView)
                    .setCancelable(false)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A failure to start the mail is only logged, so the click never
                            // throws out of the dialog.
                            try {
                                LogActivity.sendLog(context, context.getResources().getString(R.string.error_report_subject), errorText, true);
                            } catch (Exception e) {
                                Logger.error("ErrorReportHelper", "checkAndSendErrorTextByMailApp could not send error mail.", e);
                            }
                        }
                    })
                    .setNegativeButton(R.string.do_not_send, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    })
                    .create();
            builder.show();
        } finally {
            Logger.error(TAG, "checkAndSendErrorTextByMailApp - END");
        }
    }

}
