/*
 * Converts between durations in whole seconds and short text such as "2w 4h 10m 5s" with the units
 * y, M, w, d, h, m and s, and formats seconds as hour and minute strings. Years, months and weeks
 * are counted in days, and days in seconds, through mutable static settings. Every parse and
 * format call reads these settings, so changing one changes all later results. A Duration instance
 * holds one non-negative second count, set either from text through parseDuration or from an int.
 * The static convertDuration helpers wrap this for nullable values.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Duration {

    @NonNls
    @NotNull
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Duration.class.getName());

    /**
     * Demo: parses "2w 4h 10m 5s" to 2*5*86400 + 4*3600 + 10*60 + 5 = 879005 seconds, then prints
     * that number and its text form, which gives back the same string.
     */
    public static void main(String[] args) {
        Duration d = new Duration(0);
        d.setDuration("2w 4h 10m 5s");
        System.out.println("d.getDuration() = " + d.getDuration());
        System.out.println("d.getHumanPresentable() = " + d.getHumanPresentable());
    }

    /**
     * Returns null for null or blank text and also when parsing throws; the exception is only
     * logged at FINER, so callers cannot tell bad input from no input.
     */
    @Nullable
    public static Integer convertDuration(@Nullable String text) {
        Integer integer = null;
        if (text != null && text.trim().length() != 0) {
            try {
                Duration d = new Duration(text);
                integer = d.getDuration();
            } catch (Exception e) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Duration.convertDuration ", e);
                }
            }
        }
        return integer;
    }

    /**
     * Null stays null; otherwise formats with seconds shown, e.g. 3660 gives "1h 1m".
     */
    @Nullable
    public static String convertDuration(@Nullable Integer duration) {
        return (duration == null) ? null : toString(duration);
    }

    /**
     * These static settings apply to all instances and threads at once. Years, months and weeks
     * are measured in days, and every day-based unit in seconds through secondsInDay.
     */
    private static int daysInYear = 260;
    private static int daysInMonth = 20;
    private static int daysInWeek = 5;
    private static int secondsInDay = 24 * 60 * 60;

    public static int getDaysInYear() {
        return daysInYear;
    }

    public static void setDaysInYear(int daysInYear) {
        Duration.daysInYear = daysInYear;
    }

    public static int getDaysInMonth() {
        return daysInMonth;
    }

    public static void setDaysInMonth(int daysInMonth) {
        Duration.daysInMonth = daysInMonth;
    }

    public static int getDaysInWeek() {
        return daysInWeek;
    }

    public static void setDaysInWeek(int daysInWeek) {
        Duration.daysInWeek = daysInWeek;
    }

    public static int getSecondsInDay() {
        return secondsInDay;
    }

    public static void setSecondsInDay(int secondsInDay) {
        Duration.secondsInDay = secondsInDay;
    }

    /**
     * Removes all whitespace, then splits the text into number tokens and unit tokens, keeping the
     * unit letters as tokens. Each unit multiplies the number token just before it, e.g. "7.5h"
     * gives 7.5*3600 = 27000. Each addition is cast back to int, so fractions of a second are
     * truncated unit by unit.
     */
    private static int parseDuration(@NotNull String string) {
        try {
            int t = 0;
            String previousToken = "";
            StringTokenizer stringTokenizer = new StringTokenizer(string.replaceAll("\\s", ""), "yMwdhms", true);
            while (stringTokenizer.hasMoreTokens()) {
                String s = stringTokenizer.nextToken();

                if ("y".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * daysInYear * secondsInDay));
                } else if ("M".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * daysInMonth * secondsInDay));
                } else if ("w".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * daysInWeek * secondsInDay));
                } else if ("d".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * secondsInDay));
                } else if ("h".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * 60 * 60));
                } else if ("m".equals(s)) {
                    t = (int) (t + (Double.parseDouble(previousToken) * 60));
                } else if ("s".equals(s)) {
                    t = (int) (t + Double.parseDouble(previousToken));
                } else {
                    int len = s.codePointCount(0, s.length());
                    for (int i = 0; i < len; i++) {
                        int cp = s.codePointAt(i);
                        if (!Character.isWhitespace(cp) && !Character.isDigit(cp) && cp != '.') {
                            throw new IllegalArgumentException("illegal duration string '" + string + "' at " + s + "[" + i + "]");
                        }
                    }
                }

                // Kept so the next unit token can read its number. A unit at the start, or right
                // after another unit, parses "" or a letter, which throws NumberFormatException.
                previousToken = s;
            }
            return t;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("illegal duration string '" + string + "'", e);
        }
    }

    /**
     * Null gives "-" instead of a number.
     */
    @NotNull
    public static String toString(@Nullable Integer duration) {
        return (duration == null) ? "-" : toString(duration.intValue());
    }

    @NotNull
    public static String toString(int duration) {
        return toString(duration, true);
    }

    /**
     * Splits the seconds greedily from the largest unit down, each step removing what that unit
     * took. E.g. 879005 gives 0y, 0M and 2w (864000), leaving 15005, which gives 0d, 4h, 10m and
     * 5s. Units with a zero count are left out and the trailing space is trimmed.
     */
    @NotNull
    public static String toString(int duration, boolean showSeconds) {
        final String s;
        // Zero needs explicit text because every unit would be skipped; it shows "0s" even when
        // showSeconds is false.
        if (duration == 0) {
            s = "0s";
        } else {
            StringBuilder sb = new StringBuilder(40);

            int t = duration;

            final int years = t / (daysInYear * secondsInDay);
            t -= daysInYear * years * secondsInDay;

            final int months = t / (daysInMonth * secondsInDay);
            t -= daysInMonth * months * secondsInDay;

            final int weeks = t / (daysInWeek * secondsInDay);
            t -= daysInWeek * weeks * secondsInDay;

            final int days = t / secondsInDay;
            t -= secondsInDay * days;

            final int hours = t / (60 * 60);
            t -= hours * 60 * 60;

            final int minutes = t / 60;
            t -= minutes * 60;

            final int seconds = t;

            if (years > 0) {
                sb.append(years).append("y ");
            }

            if (months > 0) {
                sb.append(months).append("M ");
            }

            if (weeks > 0) {
                sb.append(weeks).append("w ");
            }

            if (days > 0) {
                sb.append(days).append("d ");
            }

            if (hours > 0) {
                sb.append(hours).append("h ");
            }

            if (minutes > 0) {
                sb.append(minutes).append("m ");
            }

            // With seconds hidden, a value under a minute such as 30 gives an empty string.
            // Negative input also gives an empty string, since no count is above zero.
            if (showSeconds) {
                if (seconds > 0) {
                    sb.append(seconds).append("s");
                }
            }

            s = sb.toString().trim();
        }
        return s;
    }

    /**
     * Hours are not rolled into days, so 90061 gives "25h 1m". Leftover seconds are dropped, and a
     * non-zero value under 60 yields "".
     */
    @NotNull
    public static String toHourMinuteString(int duration) {
        final String s;
        if (duration == 0) {
            s = "0m";
        } else {
            StringBuilder sb = new StringBuilder(20);

            int t = duration;

            final int hours = t / (60 * 60);
            t -= hours * 60 * 60;

            final int minutes = t / 60;
            t -= minutes * 60;

            final int seconds = t;

            if (hours > 0) {
                sb.append(hours).append("h ");
            }

            if (minutes > 0) {
                sb.append(minutes).append("m ");
            }

            s = sb.toString().trim();
        }
        return s;
    }

    /**
     * Formats as hours:minutes with the minutes padded to two digits, e.g. 3725 gives "1:02";
     * seconds are dropped and zero is the bare "0".
     */
    public static String to_HH_mm_String(int durationInSeconds) {
        final String s;
        if (durationInSeconds == 0) {
            s = "0";
        } else {
            int t = durationInSeconds;

            final int hours = t / (60 * 60);
            t -= hours * 60 * 60;

            final int minutes = t / 60;
            t -= minutes * 60;

            final int seconds = t;
            s = hours + ":" + ((minutes < 10) ? ("0" + minutes) : ("" + minutes));
        }
        return s;
    }

    /**
     * Fractional hours from plain double conversion, e.g. 5400 gives "1.5" and 900 gives "0.25".
     */
    public static String to_HH_ddd_String(int durationInSeconds) {
        return (durationInSeconds == 0) ? "0.0" : String.valueOf(durationInSeconds / 3600.0);
    }

    /**
     * One decimal via DecimalFormat, which uses the default locale's decimal separator and rounds
     * half-even, e.g. 5400 gives "1.5h" and 1000 gives "0.3h".
     */
    public static String to_HH_d_String(int durationInSeconds) {
        return (durationInSeconds == 0) ? "0.0h" : new DecimalFormat("0.0").format(durationInSeconds / 3600.0) + "h";
    }

    /**
     * Two decimals in the same way, e.g. 1000 gives "0.28h".
     */
    public static String to_HH_dd_String(int durationInSeconds) {
        return (durationInSeconds == 0) ? "0.00h" : new DecimalFormat("0.00").format(durationInSeconds / 3600.0) + "h";
    }

    /**
     * duration in seconds
     */
    private int duration;

    /**
     * human understandable format
     */
    @Nullable
    private String humanPresentable;

    /**
     * constructor
     *
     * @param duration string representation of the duration
     */
    public Duration(@NotNull String duration) {
        // Parses the text; throws IllegalArgumentException for malformed input.
        setDuration(duration);
    }

    /**
     * constructor
     *
     * @param duration representation of the duration in seconds
     */
    public Duration(int duration) {
        setDuration(duration);
    }

    /**
     * returns the duration
     *
     * @return duration
     */
    public int getDuration() {
        return duration;
    }

    /**
     * set duration
     *
     * @param durationInSeconds duration in seconds
     */
    public void setDuration(int durationInSeconds) {
        // Negative seconds are rejected. The cached text is cleared so it cannot describe the old
        // value.
        if (durationInSeconds < 0) {
            throw new IllegalArgumentException("durationInSeconds must be >=0");
        }
        this.duration = durationInSeconds;
        this.humanPresentable = null;
    }

    /**
     * set duration
     *
     * @param string durations string like 7.5h or 1d
     */
    public void setDuration(@NotNull String string) {
        int t = parseDuration(string);

        setDuration(t);
    }

    /**
     * Uses the cached text when it is set, otherwise formats the current seconds with
     * toString(int); the result is not stored back.
     */
    @NotNull
    public String getHumanPresentable() {
        String humanPresentable = this.humanPresentable;
        if (humanPresentable == null) {
            humanPresentable = toString(duration);
        }
        return humanPresentable;
    }

    /**
     * Debug form showing only the raw seconds, e.g. "Duration{duration=3600}"; getHumanPresentable
     * gives the unit text.
     */
    @Override
    @NotNull
    public String toString() {
        return "Duration{"
                + "duration=" + duration
                + '}';
    }
}
