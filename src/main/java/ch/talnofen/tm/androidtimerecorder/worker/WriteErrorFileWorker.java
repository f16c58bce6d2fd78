/*
 * Writes a crash report into the app-private file error.txt as a background WorkManager task.
 * doWork reads the message, the error text and the date from its input, uses the current time when
 * no date is given, and passes them to storeErrorFile. storeErrorFile builds the report text and
 * overwrites the file. A write error yields failure, and every run ends by writing the log to a
 * file.
 */
package ch.talnofen.tm.androidtimerecorder.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ch.talnofen.tm.androidtimerecorder.logging.LogActivity;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public class WriteErrorFileWorker extends Worker {

    private static final String TAG = "WriteErrorFileWorker";

    public WriteErrorFileWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        final Logger logger = Logger.getInstance();
        logger.initLogging();
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.error(TAG, "doWork - START");

        try {
            final String message = getInputData().getString("message");
            final String errorText = getInputData().getString("errorText");
            final String logBuffer = getInputData().getString("logBuffer");
            String date = getInputData().getString("date");

            if (date == null) {
                date = new Date().toString();
            }

            try {
                storeErrorFile(getApplicationContext(), message, errorText, logBuffer, date);
            } catch (IOException e) {
                Logger.error(TAG, "storeErrorFile - Fehler beim Schreiben von error.txt File!", e);
                return Result.failure();
            }
            return Result.success();
        } finally {
            Logger.error(TAG, "doWork - END");
            LogActivity.writeLogToFile(getApplicationContext());
        }
    }

    /**
     * Writes nothing when errorText is null, and the run still succeeds. Otherwise the text is
     * e.g. "Message: m\n\nVersion: 3.2.42\nTime: t\n\n" followed by errorText, and the Message
     * block is left out when message is null.
     */
    private static void storeErrorFile(final Context context, final String message, final String errorText, final String logBuffer, final String dateTimeStr) throws IOException {
        if (errorText != null) {
            final StringBuilder fileContents = new StringBuilder(1024);
            if (message != null) {
                fileContents.append("Message: ")
                        .append(message)
                        .append("\n\n");
            }

            fileContents.append("Version: ").append("3.2.42").append('\n')
                    .append("Time: ").append(dateTimeStr).append('\n')
                    .append("\n").append(errorText);

            // MODE_PRIVATE replaces any earlier error.txt in the app's internal files directory;
            // closing in finally flushes the 8 KiB buffer even when append fails.
            final BufferedWriter fileOut = new BufferedWriter(new OutputStreamWriter(context.openFileOutput("error.txt", Context.MODE_PRIVATE)), 8 * 1024);
            try {
                fileOut.append(fileContents);
            } finally {
                fileOut.close();
            }
        }
    }
}
