/*
 * Bridges java.util.logging to the Android log. publish drops records below the handler's level,
 * turns each remaining record into text with the formatter set in the constructor, appends any
 * stack trace, and makes one Log.println call. The tag and priority for that call come from the
 * two static helpers. flush and close do nothing, because nothing is buffered between calls.
 */
package ch.talnofen.tm.androidtimerecorder.logging;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Passes java.util.logging records on to android.util.Log. The tag is the last part of the logger
 * name (at most 23 characters); SEVERE maps to ERROR, WARNING to WARN, INFO to INFO, CONFIG and
 * FINE to DEBUG, and anything finer to VERBOSE.
 */
public class AndroidHandler extends Handler {

    private static final int MAX_TAG_LENGTH = 23;

    public AndroidHandler() {
        // formatMessage only fills in the record's parameters and any localized text, so no level
        // or time prefix is added to the message.
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        });
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        try {
            String message = getFormatter().format(record);
            // The stack trace goes on a new line after the message, so a record with a throwable
            // still gives a single Log.println call.
            if (record.getThrown() != null) {
                message = message + '\n' + Log.getStackTraceString(record.getThrown());
            }
            Log.println(getAndroidLevel(record.getLevel()), getTag(record.getLoggerName()), message);
        } catch (RuntimeException e) {
            Log.e("AndroidHandler", "Error logging message.", e);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    private static String getTag(String loggerName) {
        if (loggerName == null || loggerName.isEmpty()) {
            return "Logger";
        }
        // Example: "a.b.SyncUtil" gives "SyncUtil". A name that ends in '.' leaves an empty tail,
        // so the whole name is used instead, and then cut to 23 chars.
        String tag = loggerName.substring(loggerName.lastIndexOf('.') + 1);
        if (tag.isEmpty()) {
            tag = loggerName;
        }
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    private static int getAndroidLevel(Level level) {
        // Levels are compared by intValue, so CONFIG (700) is at least FINE (500) and maps to
        // DEBUG, and a custom level falls into the next lower band.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        } else {
            return Log.VERBOSE;
        }
    }
}
