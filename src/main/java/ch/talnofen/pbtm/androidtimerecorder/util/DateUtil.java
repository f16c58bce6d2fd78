/*
 * Static date helpers on GregorianCalendar in the default time zone and locale. They cover
 * day-window checks (today, yesterday, tomorrow, the last seven days), building a Date from a date
 * plus a time of day or from year, month and day, adding or subtracting days with optional weekend
 * skipping, and weekday tests. Several helpers build a fresh calendar per call. getDateFast and
 * isWeekend instead share one static calendar and are synchronized on the class so concurrent
 * calls don't interleave its set calls. isToday(long) and isSameDay go through getDateFast.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jetbrains.annotations.NotNull;

public class DateUtil {

    public static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Shared by getDateFast and isWeekend only, under their class-level lock.
     */
    @NotNull
    private final static GregorianCalendar cal;

    static {
        cal = new GregorianCalendar();
    }

    /**
     * Prints sample values: hour 24 on the lenient calendar rolls to the next day's 00:00, so d2
     * is tomorrow's midnight and d3 one second later.
     */
    public static void main(String... args) {
        Date d1 = DateUtil.getDate(new Date(), 23, 59, 59, 999);
        Date d2 = DateUtil.getDate(new Date(), 24, 0, 0);
        Date d3 = DateUtil.getDate(new Date(), 24, 0, 1);

        System.out.println("d1 = " + d1);
        System.out.println("d2 = " + d2);
        System.out.println("d3 = " + d3);

        // Epoch date plus 24:00 in the default zone, printed next to 86400000 ms for comparison.
        Date date1 = DateUtil.getTime(24, 0, 0);
        System.out.println("date = " + date1.getTime());

        Date date2 = new Date(86400000L);
        System.out.println("date2 = " + date2.getTime());
    }

    private DateUtil() {
    }

    public static boolean isToday(@NotNull Date date) {
        Date refDate = new Date();

        // Both ends are inclusive, from 00:00:00.000 through 23:59:59.999 of the current day.
        return !date.before(getDate(refDate, 0, 0, 0)) && !date.after(getDate(refDate, 23, 59, 59, 999));
    }

    public static boolean isToday(long date) {
        long refDate = System.currentTimeMillis();
        // Half-open window from today's midnight up to, but not including, tomorrow's midnight,
        // which is built with hour 24.
        return date >= getDateFast(refDate, 0, 0, 0) && date < getDateFast(refDate, 24, 0, 0);
    }

    public static boolean isYesterday(@NotNull Date date) {
        // Moves now back exactly 24 hours, then takes the bounds of that calendar day.
        long ms = System.currentTimeMillis() - MILLIS_PER_DAY;
        return !date.before(getDate(new Date(ms), 0, 0, 0)) && !date.after(getDate(new Date(ms), 23, 59, 59, 999));
    }

    public static boolean isTomorrow(@NotNull Date date) {
        long ms = System.currentTimeMillis() + MILLIS_PER_DAY;
        return !date.before(getDate(new Date(ms), 0, 0, 0)) && !date.after(getDate(new Date(ms), 23, 59, 59, 999));
    }

    public static boolean isThisWeek(@NotNull Date date) {
        // The window runs from 00:00 six days ago through the end of today, which is seven
        // calendar days including today, not the calendar week.
        long ms = System.currentTimeMillis() - 6 * MILLIS_PER_DAY;
        return !date.before(getDate(new Date(ms), 0, 0, 0)) && !date.after(getDate(new Date(), 23, 59, 59, 999));
    }

    public static boolean isPast(@NotNull Date date) {
        return date.getTime() < System.currentTimeMillis();
    }

    public static boolean isFuture(@NotNull Date date) {
        return date.getTime() > System.currentTimeMillis();
    }

    @NotNull
    public static Date getTime(int hour, int minute, int second) {
        // Sets the time of day on the epoch instant in the default zone: at UTC+1, getTime(8, 0,
        // 0) is 07:00 UTC, or 25,200,000 ms.
        return getDate(new Date(0), hour, minute, second, 0);
    }

    @NotNull
    public static Date getDate(@NotNull Date date, int hour, int minute, int second) {
        return getDate(date, hour, minute, second, 0);
    }

    /**
     * Keeps the date of the input and always zeroes the milliseconds, returning raw millis without
     * allocating a Date.
     */
    public static synchronized long getDateFast(long date, int hour, int minute, int second) {
        cal.setTimeInMillis(date);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static synchronized boolean isWeekend(long millis) {
        cal.setTimeInMillis(millis);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    @NotNull
    public static Date getDate(@NotNull Date date, int hour, int minute, int second, int millis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }

    @NotNull
    public static Date getDate(int year, int month, int day) {
        return getDate(year, month, day, 0, 0, 0, 0);
    }

    @NotNull
    public static Date getDate(int year, int month, int day, int hour, int minute, int second, int millis) {
        // Month is 1-based here and converted to Calendar's 0-based value, so month 3 becomes 2,
        // which is March.
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }

    @NotNull
    public static Date addDays(@NotNull Date date, int daysToAdd) {
        return addDays(date, daysToAdd, false);
    }

    @NotNull
    public static Date addDays(@NotNull Date date, int daysToAdd, boolean skipWeekend) {
        Date time;
        if (skipWeekend) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(date.getTime());
            // Each step adds 24 hours; landing on Saturday jumps two more days and Sunday one, so
            // Friday plus one day gives Monday. A daysToAdd of zero or less returns the same
            // instant.
            for (int i = 0; i < daysToAdd; i++) {
                cal.setTimeInMillis(cal.getTimeInMillis() + MILLIS_PER_DAY);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SATURDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, 2);
                }
                if (dayOfWeek == Calendar.SUNDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            time = cal.getTime();
        } else {
            // Adds exact 24-hour multiples; a negative count moves backwards.
            time = addMillis(date, daysToAdd * 24 * 60 * 60 * 1000L);
        }
        return time;
    }

    @NotNull
    public static Date subDays(@NotNull Date date, int daysToSub, boolean skipWeekend) {
        Date time;
        if (skipWeekend) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(date.getTime());
            // Mirror of addDays: landing on Sunday steps back two more days and Saturday one, so
            // Monday minus one day gives Friday.
            for (int i = 0; i < daysToSub; i++) {
                cal.setTimeInMillis(cal.getTimeInMillis() - MILLIS_PER_DAY);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SUNDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, -2);
                }
                if (dayOfWeek == Calendar.SATURDAY) {
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                }
            }
            time = cal.getTime();
        } else {
            time = subMillis(date, daysToSub * 24 * 60 * 60 * 1000L);
        }
        return time;
    }

    @NotNull
    public static Date addMillis(@NotNull Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    @NotNull
    public static Date subMillis(@NotNull Date date, long millis) {
        return new Date(date.getTime() - millis);
    }

    @NotNull
    public static Date getDateBeforeWeekend(@NotNull Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Saturday and Sunday move back to Friday with the same time of day; other days are
        // returned unchanged.
        if (dayOfWeek == Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        if (dayOfWeek == Calendar.SUNDAY) {
            cal.add(Calendar.DAY_OF_MONTH, -2);
        }
        return cal.getTime();
    }

    public static boolean isMidnight(long millis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(millis));

        int h = cal.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs 0–23, so this is true for any time in the hour starting at midnight,
        // such as 00:45.
        return h == 0 || h == 24;
    }

    public static boolean isSameDay(long time1, long time2) {
        // Both times are cut to that day's midnight, so equality means the same calendar day in
        // the default zone.
        long m1 = getDateFast(time1, 0, 0, 0);
        long m2 = getDateFast(time2, 0, 0, 0);
        return m1 == m2;
    }

    public static Date getFirstDayOfThisWeek(Date date, int hour, int minute, int second, int millis) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Moves within the current week to the locale's first day of the week, for example Sunday
        // or Monday depending on the locale, then applies the given time.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }
}
