/*
 * Routes records logged through this class to two java.util.logging handlers: an in-memory text
 * buffer on the "ch.talnofen" logger and an AndroidHandler on the root logger. The static level
 * methods create the singleton and call initLogging on first use, then prefix the tag to the
 * message. The buffer is read, prepended to or cleared through synchronized instance methods, and
 * publish takes the same monitor, so every access to it is serialized. Trimming keeps the buffer
 * bounded, with a larger cap when DEBUG is set.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.logging.AndroidHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Logger for the time tracker.
 */
public class Logger {

    /**
     * Named after this class, so its records also reach the handlers installed on the parent
     * "ch.talnofen" logger.
     */
    private final static java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Logger.class.getName());

    /**
     * Enables debug() output and raises the buffer cap from 50000 to 500000 characters.
     */
    public static boolean DEBUG = TimeRecorderActivity.TEST_BUILD;

    /**
     * Set by getInstance; the static log methods treat null as "logging not yet initialised". Code
     * that calls getInstance directly must also call initLogging, because the static methods then
     * skip it.
     */
    public static Logger instance;

    /**
     * Holds the formatted records; guarded by the Logger instance's monitor and replaced rather
     * than emptied when trimmed or cleared.
     */
    StringBuilder stringBuilderLogBuffer = new StringBuilder();

    public static java.util.logging.Logger getLog() {
        return LOG;
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void initLogging() {
        // Appends each record to the in-memory buffer and writes it nowhere else.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                synchronized (Logger.this) {
                try {
                    // handling large log buffer size
                    // standard： 50000
                    if ((!DEBUG && (stringBuilderLogBuffer.length() > 50000)) || (DEBUG && (stringBuilderLogBuffer.length() > 500000))) {
                        // Trimming happens before the append and drops the oldest 5000 characters,
                        // e.g. a 50001-character buffer shrinks to 45001 and then takes the new
                        // record, so it can exceed the cap by one record.
                        String newLogBuffer = stringBuilderLogBuffer.substring(5000);
                        stringBuilderLogBuffer = new StringBuilder();
                        stringBuilderLogBuffer.append(newLogBuffer);
                    }

                    String s = getFormatter().format(record);
                    stringBuilderLogBuffer.append(s).append("\n");
                    Throwable throwable = record.getThrown();
                    if (throwable != null) {
                        // A throwable adds a blank line and then its full stack trace after the
                        // message line.
                        stringBuilderLogBuffer.append("\n");

                        try {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            throwable.printStackTrace(pw);
                            pw.close();
                            stringBuilderLogBuffer.append(sw.toString());
                        } catch (Exception ignored) {
                        }
                    }
                } catch (Throwable t) {
                    // Failures go to stderr instead of back into logging, so a broken record does
                    // not pass through this handler again.
                    t.printStackTrace();
                }
                }
            }

            @Override
            public void close() {
            }

            @Override
            public void flush() {
            }
        };
        // The pattern renders exactly 23 characters, the prefix length importLog compares to spot
        // an already imported log. publish calls the formatter while holding the Logger lock, so
        // this shared SimpleDateFormat is not used by two records at once.
        final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return df.format(new Date(record.getMillis())) + ' ' + formatMessage(record);
            }
        });
        handler.setLevel(Level.ALL);
        // Existing handlers on "ch.talnofen" are removed first so a repeated initLogging leaves
        // one buffer handler and records are not appended twice.
        Handler[] handlers = java.util.logging.Logger.getLogger("ch.talnofen").getHandlers();
        for (Handler h : handlers) {
            java.util.logging.Logger.getLogger("ch.talnofen").removeHandler(h);
        }
        java.util.logging.Logger.getLogger("ch.talnofen").addHandler(handler);

        // remove all handlers from the root logger
        handlers = java.util.logging.Logger.getLogger("").getHandlers();
        for (Handler h : handlers) {
            java.util.logging.Logger.getLogger("").removeHandler(h);
        }

        // add an Android log handler to the root logger
        AndroidHandler androidHandler = new AndroidHandler();
        androidHandler.setLevel(Level.ALL);
        // LOG and "ch.talnofen" set no level here, so they inherit ALL from the root and FINE
        // records pass the isLoggable checks below and in debug().
        java.util.logging.Logger.getLogger("").setLevel(Level.ALL);
        java.util.logging.Logger.getLogger("").addHandler(androidHandler);

        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "Logging initialised");
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Debug Log active");
        }
    }

    public synchronized String getLogBufferValue() {
        return stringBuilderLogBuffer.toString();
    }

    public synchronized void importLog(String log) {
        if ((log != null) && !log.isEmpty()) {
            try {
                // Skips a leading header line; with no newline indexOf gives -1, so position
                // becomes 0.
                int position = Math.max(0, log.indexOf("\n") + 1);
                // The 23 characters at position are taken as the first record's timestamp; if that
                // text already occurs in the buffer, the log counts as imported and is dropped.
                // Logs too short to hold it are prepended unchecked. Example: "header\n" followed
                // by a record gives position 7 and compares characters 7 to 29.
                if ((log.length() > position + 23) && (stringBuilderLogBuffer.indexOf(log.substring(position, position + 23)) != -1)) {
                    return;
                }
                // Imported text is placed before everything already buffered.
                stringBuilderLogBuffer.insert(0, log);
            } catch (Exception e) {
                // On any failure the buffer is reset before the error is logged, so the SEVERE
                // record becomes its first entry; publish runs on this thread and re-enters the
                // monitor already held.
                stringBuilderLogBuffer = new StringBuilder();
                LOG.log(Level.SEVERE, "Logger.importLog() - Fehler beim Importieren der bestehenden Log-Statements!", e);
            }
        }
    }

    public synchronized void clearLogBuffer() {
        stringBuilderLogBuffer = new StringBuilder();
    }

    public static void debug(String tag, String msg) {
        // The first call to any level method creates the singleton and installs the handlers.
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        // Debug output needs both the DEBUG flag and FINE being loggable; the other level methods
        // check only the level.
        if (DEBUG && getLog().isLoggable(Level.FINE)) {
            getLog().log(Level.FINE, tag + ": " + msg);
        }
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (DEBUG && getLog().isLoggable(Level.FINE)) {
            getLog().log(Level.FINE, tag + ": " + msg, t);
        }
    }

    public static void info(String tag, String msg) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.INFO)) {
            getLog().log(Level.INFO, tag + ": " + msg);
        }
    }

    public static void info(String tag, String msg, Throwable t) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.INFO)) {
            getLog().log(Level.INFO, tag + ": " + msg, t);
        }
    }

    public static void warning(String tag, String msg) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.WARNING)) {
            getLog().log(Level.WARNING, tag + ": " + msg);
        }
    }

    public static void warning(String tag, String msg, Throwable t) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.WARNING)) {
            getLog().log(Level.WARNING, tag + ": " + msg, t);
        }
    }

    public static void error(String tag, String msg) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.SEVERE)) {
            getLog().log(Level.SEVERE, tag + ": " + msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        if (Logger.instance == null) {
            Logger.getInstance().initLogging();
        }
        if (getLog().isLoggable(Level.SEVERE)) {
            getLog().log(Level.SEVERE, tag + ": " + msg, t);
        }
    }
}
