/*
 * Static logging facade that sends every message to one java.util.logging logger named after this
 * class, prefixed with "tag: ". debug maps to FINE, info to INFO, warning to WARNING and error to
 * SEVERE, each with an optional Throwable. Each method checks the level first, so the message
 * string is built only when it will be logged. Output and levels are configured on that single
 * logger, not per tag.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import java.util.logging.Level;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class Logger {

    public static final boolean DEBUG = false;

    @NonNls
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Logger.class.getName());

    public static void debug(@NonNls @NotNull String tag, @NonNls @NotNull String message) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, tag + ": " + message);
        }
    }

    public static void debug(@NonNls @NotNull String tag, @NonNls @NotNull String message, @NotNull Throwable t) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, tag + ": " + message, t);
        }
    }

    public static void info(@NonNls @NotNull String tag, @NonNls @NotNull String message) {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, tag + ": " + message);
        }
    }

    public static void info(@NonNls @NotNull String tag, @NonNls @NotNull String message, @NotNull Throwable t) {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, tag + ": " + message, t);
        }
    }

    public static void warning(@NonNls @NotNull String tag, @NonNls @NotNull String message) {
        if (LOG.isLoggable(Level.WARNING)) {
            LOG.log(Level.WARNING, tag + ": " + message);
        }
    }

    public static void warning(@NonNls @NotNull String tag, @NonNls @NotNull String message, @NotNull Throwable t) {
        if (LOG.isLoggable(Level.WARNING)) {
            LOG.log(Level.WARNING, tag + ": " + message, t);
        }
    }

    public static void error(@NonNls @NotNull String tag, @NonNls @NotNull String message) {
        if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, tag + ": " + message);
        }
    }

    public static void error(@NonNls @NotNull String tag, @NonNls @NotNull String message, @NotNull Throwable t) {
        if (LOG.isLoggable(Level.SEVERE)) {
            LOG.log(Level.SEVERE, tag + ": " + message, t);
        }
    }
}
