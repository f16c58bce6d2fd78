/*
 * Static date and time helpers for the time recorder. They build instants at a given local time of
 * day, do day arithmetic with optional weekend skipping and DST correction, test for relative days
 * and weeks, convert to and from a fixed database string and UTC offset text, and turn a start/end
 * pair into a localized range label. All calendar work runs in the device's default time zone
 * through GregorianCalendar. getDateFast and isWeekend share one static calendar under the class
 * lock, while the other calendar methods build their own per call. The configured first day of the
 * week is read lazily from the default shared preferences of the activity held by DataMediator and
 * cached until setFirstDayOfWeek replaces it; the week-based methods and getTimeRangeDescription
 * all depend on it.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import ch.talnofen.tm.androidtimerecorder.DataMediator;
import ch.talnofen.tm.androidtimerecorder.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * User choice for which weekday starts a week, each constant carrying the matching Calendar
     * weekday constant.
     */
    public enum FirstDayOfWeek {
        /**
         * -1 matches no Calendar weekday, so SYSTEM_DEFAULT means the locale's own first day
         * applies.
         */
        SYSTEM_DEFAULT(-1),
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY),
        SUNDAY(Calendar.SUNDAY);

        /**
         * Compared with Calendar.getFirstDayOfWeek() in getTimeRangeDescription to decide whether
         * week numbers may be shown.
         */
        int calendarCode;

        FirstDayOfWeek(int calendarCode) {
            this.calendarCode = calendarCode;
        }

        public int getCalendarCode() {
            return calendarCode;
        }
    }

    /**
     * A fixed 86,400,000 ms; a calendar day that crosses a DST change is an hour longer or
     * shorter, which subDays and getTimeRangeDescription correct for.
     */
    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    /**
     * Sentinel upper bound; getTimeRangeDescription matches it with equals, so only this exact
     * instant together with MIN_DATE yields the "all" label.
     */
    public static final Date MAX_DATE = new Date(9999, 11, 31);

    /**
     * Sentinel lower bound, local midnight built with the deprecated constructor whose year counts
     * from 1900 and month from 0.
     */
    public static final Date MIN_DATE = new Date(0, 0, 1);

    /**
     * Shared pattern used both to write and to parse database strings, so both directions use the
     * default time zone and the same field layout.
     */
    private static SimpleDateFormat databaseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * Lazily filled cache; null until the first getFirstDayOfWeek or setFirstDayOfWeek call.
     */
    private static FirstDayOfWeek firstDayOfWeek;

    /**
     * Shared calendar for getDateFast and isWeekend; both are static synchronized, so they lock on
     * the class while they mutate it.
     */
    private static GregorianCalendar cal;

    static {
        cal = new GregorianCalendar();
    }

    /**
     * Prints sample results showing that hour 24 rolls over to the next day's midnight.
     */
    public static void main(String[] args) {
        Date d1 = DateUtil.getDate(new Date(), 23, 59, 59, 999);
        // With the lenient calendar, 24:00:00 becomes 00:00:00 of the following day and 24:00:01
        // becomes one second later.
        Date d2 = DateUtil.getDate(new Date(), 24, 00, 00);
        Date d3 = DateUtil.getDate(new Date(), 24, 00, 01);
        System.out.println("d1 = " + d1);
        System.out.println("d2 = " + d2);
        System.out.println("d3 = " + d3);

        // Midnight after the local date of the epoch; in UTC this equals date2 below, and
        // elsewhere it differs by the zone offset.
        Date date = getTime(24, 0, 0);

        System.out.println("date = " + date.getTime());
        Date date2 = new Date(MILLIS_PER_DAY);
        System.out.println("date2 = " + date2.getTime());
    }

    private DateUtil() {
    }

    /**
     * A GregorianCalendar takes the default zone and locale when created, so replacing it makes
     * getDateFast and isWeekend use the current defaults.
     */
    public static void reset() {
        cal = new GregorianCalendar();
    }

    /**
     * The first call needs DataMediator to already hold the activity, because that activity
     * supplies the preferences; later calls return the cached value.
     */
    public static FirstDayOfWeek getFirstDayOfWeek() {
        if (firstDayOfWeek == null) {
            SharedPreferences settings =
                    PreferenceManager.getDefaultSharedPreferences(DataMediator.INSTANCE.getTimeRecorderActivity());
            // A missing preference falls back to the SYSTEM_DEFAULT name, which setFirstDayOfWeek
            // maps to SYSTEM_DEFAULT.
            setFirstDayOfWeek(settings.getString("first_day_of_week", FirstDayOfWeek.SYSTEM_DEFAULT.name()));
        }
        return firstDayOfWeek;
    }

    /**
     * Matches the exact enum name; null, any other spelling or case, or an unknown string becomes
     * SYSTEM_DEFAULT.
     */
    public static void setFirstDayOfWeek(String firstDayOfWeek) {
        if (FirstDayOfWeek.MONDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.MONDAY;
        } else if (FirstDayOfWeek.TUESDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.TUESDAY;
        } else if (FirstDayOfWeek.WEDNESDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.WEDNESDAY;
        } else if (FirstDayOfWeek.THURSDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.THURSDAY;
        } else if (FirstDayOfWeek.FRIDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.FRIDAY;
        } else if (FirstDayOfWeek.SATURDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.SATURDAY;
        } else if (FirstDayOfWeek.SUNDAY.name().equals(firstDayOfWeek)) {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.SUNDAY;
        } else {
            DateUtil.firstDayOfWeek = FirstDayOfWeek.SYSTEM_DEFAULT;
        }
    }

    /**
     * Both bounds are inclusive, from 00:00:00.000 to 23:59:59.999 of the current local day.
     */
    public static boolean isToday(Date date) {
        Date now = new Date();
        return !(date.before(getDate(now, 0, 0, 0)) || date.after(getDate(now, 23, 59, 59, 999)));
    }

    public static boolean isToday(Date date, Date offsetDate) {
        Date now = new Date();
        return !(date.before(getDate(now, 0, 0, 0)) || date.after(getDate(now, 23, 59, 59, 999)));
    }

    /**
     * Half-open range: hour 24 rolls to the next midnight, so an instant exactly at that midnight
     * counts as tomorrow.
     */
    public static boolean isToday(long time) {
        long now = System.currentTimeMillis();
        return (time >= getDateFast(now, 0, 0, 0)) && (time < getDateFast(now, 24, 0, 0));
    }

    public static boolean isYesterday(Date date) {
        // Goes back a fixed 24 hours from now, then takes that instant's local day from start to
        // last millisecond.
        long yesterday = System.currentTimeMillis() - MILLIS_PER_DAY;
        return !(date.before(getDate(new Date(yesterday), 0, 0, 0)) || date.after(getDate(new Date(yesterday),
                                                                                          23,
                                                                                          59,
                                                                                          59,
                                                                                          999)));
    }

    public static boolean isTomorrow(Date date) {
        long tomorrow = System.currentTimeMillis() + MILLIS_PER_DAY;
        return !(date.before(getDate(new Date(tomorrow), 0, 0, 0)) || date.after(getDate(new Date(tomorrow),
                                                                                         23,
                                                                                         59,
                                                                                         59,
                                                                                         999)));
    }

    /**
     * A rolling seven-day window, not a calendar week: from midnight six days ago through the end
     * of today, so on any weekday it reaches back to the same weekday of the previous week.
     */
    public static boolean isThisWeek(Date date) {
        long lastWeek = System.currentTimeMillis() - (6 * MILLIS_PER_DAY);
        return !(date.before(getDate(new Date(lastWeek), 0, 0, 0)) || date.after(getDate(new Date(),
                                                                                         23,
                                                                                         59,
                                                                                         59,
                                                                                         999)));
    }

    /**
     * Strict comparison, so an instant equal to the current millisecond is neither past nor
     * future.
     */
    public static boolean isPast(Date date) {
        long now = System.currentTimeMillis();
        return date.getTime() < now;
    }

    public static boolean isFuture(Date date) {
        long now = System.currentTimeMillis();
        return date.getTime() > now;
    }

    /**
     * The time of day falls on the local date of the epoch, so in UTC getTime(1, 0, 0) is
     * 3,600,000 ms, and other zones shift it by their offset.
     */
    public static Date getTime(int hours, int minutes, int seconds) {
        return getDate(new Date(0), hours, minutes, seconds, 0);
    }

    public static Date getDate(Date date, int hours, int minutes, int seconds) {
        return getDate(date, hours, minutes, seconds, 0);
    }

    /**
     * Same as getDate but on raw millis through the shared calendar, avoiding a new calendar per
     * call; overflowing fields roll over, so hours 24 gives the next midnight.
     */
    public static synchronized long getDateFast(long time, int hours, int minutes, int seconds) {
        cal.setTimeInMillis(time);
        cal.set(GregorianCalendar.HOUR_OF_DAY, hours);
        cal.set(GregorianCalendar.MINUTE, minutes);
        cal.set(GregorianCalendar.SECOND, seconds);
        cal.set(GregorianCalendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Saturday and Sunday count as the weekend, whatever first day of the week is configured.
     */
    public static synchronized boolean isWeekend(long time) {
        cal.setTimeInMillis(time);
        int day = cal.get(GregorianCalendar.DAY_OF_WEEK);
        return day == GregorianCalendar.SATURDAY || day == GregorianCalendar.SUNDAY;
    }

    /**
     * A fresh, lenient calendar per call keeps the date's local day and replaces only the time
     * fields; values past their range carry into the next day.
     */
    public static Date getDate(Date date, int hours, int minutes, int seconds, int milliSeconds) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(GregorianCalendar.HOUR_OF_DAY, hours);
        cal.set(GregorianCalendar.MINUTE, minutes);
        cal.set(GregorianCalendar.SECOND, seconds);
        cal.set(GregorianCalendar.MILLISECOND, milliSeconds);

        return cal.getTime();
    }

    public static Date getDate(int year, int month, int day) {
        return getDate(year, month, day, 0, 0, 0, 0);
    }

    /**
     * month is 1-based here, so 3 means March, while the other fields keep Calendar's ranges.
     */
    public static Date getDate(int year, int month, int day, int hours, int minutes, int seconds, int milliSeconds) {
        // The conversion to Calendar's 0-based month: 3 becomes Calendar.MARCH, which is 2.
        GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hours, minutes, seconds);
        cal.set(GregorianCalendar.MILLISECOND, milliSeconds);

        return cal.getTime();
    }

    public static Date addDays(Date date, int days) {
        return addDays(date, days, false);
    }

    /**
     * With skipWeekend, days counts weekdays, and a days value of zero or less returns the same
     * instant unchanged; without it, days may be negative and is added as calendar days.
     */
    public static Date addDays(Date date, int days, boolean skipWeekend) {
        if (skipWeekend) {

            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(date.getTime());

            // Each step moves one day, then jumps over a weekend: a landing on Saturday adds 2,
            // and a landing on Sunday adds 1. For example, Friday plus one weekday ends on Monday.
            for (int i = 0; i < days; i++) {
                cal.add(GregorianCalendar.DATE, 1);
                int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
                if (dayOfWeek == GregorianCalendar.SATURDAY) {
                    cal.add(GregorianCalendar.DATE, 2);
                }
                if (dayOfWeek == GregorianCalendar.SUNDAY) {
                    cal.add(GregorianCalendar.DATE, 1);
                }
            }
            return cal.getTime();
        }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        // Calendar.DATE addition keeps the wall-clock time across DST changes.
        cal.add(GregorianCalendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Goes back by raw 24-hour steps and then adds back the change in DST offset, so the local
     * wall-clock time is kept.
     */
    public static Date subDays(Date date, int days, boolean skipWeekend) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date.getTime());
        int dstOffset = cal.get(GregorianCalendar.DST_OFFSET);

        if (skipWeekend) {
            for (int i = 0; i < days; i++) {
                int stepOffset = cal.get(GregorianCalendar.DST_OFFSET);
                // Crossing a spring-forward change backwards, 12:00 DST minus 24 h lands on 11:00
                // standard time, and addTime = 3,600,000 - 0 moves it back to 12:00.
                cal.setTimeInMillis(cal.getTimeInMillis() - MILLIS_PER_DAY);
                // The correction is measured against the DST offset in effect before this step.
                int addTime = stepOffset - cal.get(GregorianCalendar.DST_OFFSET);
                cal.add(GregorianCalendar.MILLISECOND, addTime);

                int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
                // Landing on Sunday steps back 2 days and landing on Saturday steps back 1, so
                // each counted day ends on a weekday: Monday minus one gives Friday.
                if (dayOfWeek == GregorianCalendar.SUNDAY) {
                    cal.add(GregorianCalendar.DATE, -2);
                }
                if (dayOfWeek == GregorianCalendar.SATURDAY) {
                    cal.add(GregorianCalendar.DATE, -1);
                }
            }
            return cal.getTime();
        }
        // Without weekend skipping, a single subtraction of days × 24 h is followed by one
        // correction against the start's DST offset.
        cal.setTimeInMillis(cal.getTimeInMillis() - days * 24 * 60 * 60 * 1000L);
        int addTime = dstOffset - cal.get(GregorianCalendar.DST_OFFSET);
        cal.add(GregorianCalendar.MILLISECOND, addTime);
        return cal.getTime();
    }

    /**
     * Pure millisecond arithmetic with no DST correction, unlike subDays.
     */
    public static Date addMillis(Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    public static Date subMillis(Date date, long millis) {
        return new Date(date.getTime() - millis);
    }

    /**
     * True for any instant in the first local hour, from 00:00 to 00:59:59.999, not only exactly
     * midnight.
     */
    public static boolean isMidnight(long time) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(new Date(time));
        int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        return hour == 0 || hour == 24;
    }

    /**
     * Both instants are cut to local midnight through the shared calendar, then compared.
     */
    public static boolean isSameDay(long time1, long time2) {
        long day1 = getDateFast(time1, 0, 0, 0);
        long day2 = getDateFast(time2, 0, 0, 0);
        return day1 == day2;
    }

    /**
     * Returns the configured first weekday of the week that contains today, at the given time of
     * day.
     */
    public static Date getFirstDateOfThisWeek(Date today, int hours, int minutes, int seconds, int milliSeconds) {
        GregorianCalendar cal = new GregorianCalendar();

        cal.setTime(today);

        boolean systemDefault = false;
        if (getFirstDayOfWeek() == FirstDayOfWeek.MONDAY) {
            // Setting DAY_OF_WEEK moves within the calendar's locale-defined week, which can start
            // on a different day than the one configured here.
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.MONDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.TUESDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.TUESDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.WEDNESDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.WEDNESDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.THURSDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.THURSDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.FRIDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.FRIDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.SATURDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SATURDAY);
        } else if (getFirstDayOfWeek() == FirstDayOfWeek.SUNDAY) {
            cal.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SUNDAY);
        } else {
            // Under SYSTEM_DEFAULT the target is the locale's own first day, so the result cannot
            // lie after today and needs no step back.
            cal.set(GregorianCalendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            systemDefault = true;
        }

        // with a custom first day the set day may lie after today, so step back one week
        if (!systemDefault && today.before(cal.getTime())) {
            cal.add(GregorianCalendar.DATE, -7);
        }
        // HOUR_OF_DAY is set last, so it decides the hour over the AM setting.
        cal.set(GregorianCalendar.AM_PM, GregorianCalendar.AM);
        cal.set(GregorianCalendar.HOUR_OF_DAY, hours);
        cal.set(GregorianCalendar.MINUTE, minutes);
        cal.set(GregorianCalendar.SECOND, seconds);
        cal.set(GregorianCalendar.MILLISECOND, milliSeconds);

        return cal.getTime();
    }

    /**
     * Compares the calendar's weekday with the configured first day; under SYSTEM_DEFAULT it uses
     * the passed calendar's own first day.
     */
    public static boolean isFirstDayOfWeek(Calendar cal) {
        int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        // This local shadows the static field and is only read in the SYSTEM_DEFAULT case.
        int firstDayOfWeek = cal.getFirstDayOfWeek();
        return ((getFirstDayOfWeek() == FirstDayOfWeek.MONDAY) && (dayOfWeek == GregorianCalendar.MONDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.TUESDAY) && (dayOfWeek == GregorianCalendar.TUESDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.WEDNESDAY) && (dayOfWeek == GregorianCalendar.WEDNESDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.THURSDAY) && (dayOfWeek == GregorianCalendar.THURSDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.FRIDAY) && (dayOfWeek == GregorianCalendar.FRIDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.SATURDAY) && (dayOfWeek == GregorianCalendar.SATURDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.SUNDAY) && (dayOfWeek == GregorianCalendar.SUNDAY)) ||
               ((getFirstDayOfWeek() == FirstDayOfWeek.SYSTEM_DEFAULT) &&
                (dayOfWeek == firstDayOfWeek));
    }

    /**
     * Tries presets in order: all, today, yesterday, tomorrow, single day, one week, two weeks,
     * this and last month, a whole named month, this and last year. The first match wins, and null
     * means none fit. Some strings come from the DataMediator activity's resources and others from
     * context.
     */
    public static String getTimeRangeDescription(Date startDate,
                                                 Date endDate,
                                                 Context context) {
        Resources resources = DataMediator.INSTANCE.getTimeRecorderActivity().getResources();

        // equals compares exact milliseconds, so only the sentinel instants themselves match.
        if (MIN_DATE.equals(startDate) && MAX_DATE.equals(endDate)) {
            return resources.getString(R.string.preset_daterange_all);
        }

        // The start becomes midnight of its local day and the end becomes the midnight after its
        // day, so a single day spans [midnight, next midnight).
        Calendar cal1 = setToMidnightAM(startDate);
        Calendar cal2 = setToMidnightPM(endDate);

        // Calendar.equals also compares zone, leniency and week settings, so both sides come from
        // Calendar.getInstance to match.
        Calendar today1 = setToMidnightAM(Calendar.getInstance());
        Calendar today2 = setToMidnightPM(Calendar.getInstance());
        if (cal1.equals(today1) && cal2.equals(today2)) { return resources.getString(R.string.preset_daterange_today);}

        today1.add(Calendar.DATE, -1);
        today2.add(Calendar.DATE, -1);
        if (cal1.equals(today1) && cal2.equals(today2)) { return resources.getString(R.string.preset_daterange_yesterday);}

        today1.add(Calendar.DATE, 2);
        today2.add(Calendar.DATE, 2);
        if (cal1.equals(today1) && cal2.equals(today2)) { return resources.getString(R.string.preset_daterange_tomorrow);}
        // After -1, +2 and -1 days, today1 and today2 are back at today for the week checks below.
        today1.add(Calendar.DATE, -1);
        today2.add(Calendar.DATE, -1);

        int cal1DSTSavings = cal1.get(Calendar.DST_OFFSET);
        int cal2DSTSavings = cal2.get(Calendar.DST_OFFSET);
        int dstDiff = cal1DSTSavings - cal2DSTSavings;
        // Subtracting dstDiff removes the DST hour: a range crossing spring-forward is an hour
        // short, dstDiff is -3,600,000, and the result is back to whole days.
        long daysDiff = (cal2.getTimeInMillis() - cal1.getTimeInMillis() - dstDiff) / (MILLIS_PER_DAY);
        // Today, yesterday and tomorrow were already matched above, so a single day here is at
        // least two days away.
        if (daysDiff == 1) {
            Calendar todayAM = setToMidnightAM(Calendar.getInstance());
            // Whole days from the start day to today's midnight; a positive value reads as "x days
            // ago", and zero or negative reads as "in x days" with the absolute value.
            daysDiff = (todayAM.getTimeInMillis() - cal1.getTimeInMillis()) / (MILLIS_PER_DAY);
            if (daysDiff > 0) {
                return context.getString(R.string.preset_x_days_ago).replace("{0}", String.valueOf(daysDiff));
            }
            return context.getString(R.string.preset_in_x_days).replace("{0}", String.valueOf(Math.abs(daysDiff)));
        } else if (daysDiff == 7) {
            // daySupported records whether the configured first day equals the locale's first day,
            // checked before today1's week setting is changed below.
            FirstDayOfWeek firstDayOfWeek = getFirstDayOfWeek();
            boolean daySupported = true;
            if (firstDayOfWeek != FirstDayOfWeek.SYSTEM_DEFAULT &&
                today1.getFirstDayOfWeek() != firstDayOfWeek.getCalendarCode()) {
                daySupported = false;
            }

            // Changing today1's first day before setting DAY_OF_WEEK keeps the result within the
            // configured week, which is the start of the current week.
            if (firstDayOfWeek == FirstDayOfWeek.MONDAY) {
                today1.setFirstDayOfWeek(Calendar.MONDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.TUESDAY) {
                today1.setFirstDayOfWeek(Calendar.TUESDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.WEDNESDAY) {
                today1.setFirstDayOfWeek(Calendar.WEDNESDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.THURSDAY) {
                today1.setFirstDayOfWeek(Calendar.THURSDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.FRIDAY) {
                today1.setFirstDayOfWeek(Calendar.FRIDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.SATURDAY) {
                today1.setFirstDayOfWeek(Calendar.SATURDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.SUNDAY) {
                today1.setFirstDayOfWeek(Calendar.SUNDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            } else {
                today1.set(Calendar.DAY_OF_WEEK, today1.getFirstDayOfWeek());
            }

            // A start equal to the current week's start means this week; one week earlier means
            // last week.
            if (cal1.getTimeInMillis() == today1.getTimeInMillis()) {
                return resources.getString(R.string.preset_daterange_this_week);
            }
            today1.add(Calendar.DATE, -7);
            if (cal1.getTimeInMillis() == today1.getTimeInMillis()) {
                return resources.getString(R.string.preset_daterange_last_week);
            }

            // Any other week-aligned range is labelled by cal1's WEEK_OF_YEAR, which uses the
            // locale's week numbering, and only when daySupported.
            if (daySupported && isFirstDayOfWeek(cal1)) {
                return resources.getString(R.string.week) + " " + cal1.get(Calendar.WEEK_OF_YEAR);
            }
            // A seven-day range that does not start on the configured first day gets no label.
            return null;
        } else if (daysDiff == 14) {
            FirstDayOfWeek firstDayOfWeek = getFirstDayOfWeek();
            boolean daySupported = true;
            if (firstDayOfWeek != FirstDayOfWeek.SYSTEM_DEFAULT &&
                today1.getFirstDayOfWeek() != firstDayOfWeek.getCalendarCode()) {
                daySupported = false;
            }

            if (firstDayOfWeek == FirstDayOfWeek.MONDAY) {
                today1.setFirstDayOfWeek(Calendar.MONDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.TUESDAY) {
                today1.setFirstDayOfWeek(Calendar.TUESDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.WEDNESDAY) {
                today1.setFirstDayOfWeek(Calendar.WEDNESDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.THURSDAY) {
                today1.setFirstDayOfWeek(Calendar.THURSDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.FRIDAY) {
                today1.setFirstDayOfWeek(Calendar.FRIDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.SATURDAY) {
                today1.setFirstDayOfWeek(Calendar.SATURDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            } else if (firstDayOfWeek == FirstDayOfWeek.SUNDAY) {
                today1.setFirstDayOfWeek(Calendar.SUNDAY);
                today1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            } else {
                today1.set(Calendar.DAY_OF_WEEK, today1.getFirstDayOfWeek());
            }

            // A start at this week's start covers this week and next; the week number comes from
            // cal1 moved forward 7 days.
            if (cal1.getTimeInMillis() == today1.getTimeInMillis()) {
                if (daySupported) {
                    cal1.add(Calendar.DATE, 7);
                    return resources.getString(R.string.preset_daterange_this_week) + " & " +
                           resources.getString(R.string.week) + " " + cal1.get(Calendar.WEEK_OF_YEAR);
                }
                return resources.getString(R.string.preset_daterange_this_and_next_week);
            }
            // A start one week back covers last week and this week.
            today1.add(Calendar.DATE, -7);
            if (cal1.getTimeInMillis() == today1.getTimeInMillis()) {
                return resources.getString(R.string.preset_daterange_this_and_last_week);
            }
            // A start two weeks back covers the week before last, labelled by number, plus last
            // week.
            today1.add(Calendar.DATE, -7);
            if (daySupported && cal1.getTimeInMillis() == today1.getTimeInMillis()) {
                return resources.getString(R.string.week) + " " + cal1.get(Calendar.WEEK_OF_YEAR) + " & " +
                       resources.getString(R.string.preset_daterange_last_week);
            } else if (daySupported && isFirstDayOfWeek(cal1)) {
                // A copy is moved forward 7 days, so cal1 keeps the number of the first week.
                Calendar cal11 = Calendar.getInstance();
                cal11.setTime(cal1.getTime());
                cal11.add(Calendar.DATE, 7);
                return resources.getString(R.string.week) + " " + cal1.get(Calendar.WEEK_OF_YEAR) + " & " +
                       resources.getString(R.string.week) + " " + cal11.get(Calendar.WEEK_OF_YEAR);
            }
            return null;
        }

        // thisMonth1 becomes the first of this month and thisMonth2 the first of next month,
        // matching the exclusive end form of cal2.
        Calendar thisMonth1 = setToMidnightAM(Calendar.getInstance());
        Calendar thisMonth2 = setToMidnightAM(Calendar.getInstance());
        thisMonth1.set(Calendar.DAY_OF_MONTH, 1);
        thisMonth2.set(Calendar.DAY_OF_MONTH, thisMonth2.getActualMaximum(Calendar.DAY_OF_MONTH));
        thisMonth2.add(Calendar.DATE, 1);
        if (cal1.equals(thisMonth1) && cal2.equals(thisMonth2)) {
            return resources.getString(R.string.preset_daterange_this_month);
        }
        // Last month runs from its first day to the first of this month, built as the day after
        // last month's final day.
        thisMonth1.add(Calendar.MONTH, -1);
        thisMonth2.setTimeInMillis(thisMonth1.getTimeInMillis());
        thisMonth2.set(Calendar.DAY_OF_MONTH, thisMonth2.getActualMaximum(Calendar.DAY_OF_MONTH));
        thisMonth2.add(Calendar.DATE, 1);
        if (cal1.equals(thisMonth1) && cal2.equals(thisMonth2)) {
            return resources.getString(R.string.preset_daterange_last_month);
        }

        // Moving cal2 back one day gives the last included day, so the range counts as a whole
        // month only if it runs from the 1st to that month's final day within one month and year.
        thisMonth1.setTime(cal1.getTime());
        thisMonth2.setTime(cal2.getTime());
        thisMonth2.add(Calendar.DATE, -1);
        if (thisMonth1.get(Calendar.DAY_OF_MONTH) == thisMonth1.getActualMinimum(Calendar.DAY_OF_MONTH) &&
            thisMonth2.get(Calendar.DAY_OF_MONTH) == thisMonth2.getActualMaximum(Calendar.DAY_OF_MONTH) &&
            thisMonth1.get(Calendar.MONTH) == thisMonth2.get(Calendar.MONTH) &&
            thisMonth1.get(Calendar.YEAR) == thisMonth2.get(Calendar.YEAR)) {
            // Only the month name in the default locale is returned, without the year.
            return thisMonth1.getDisplayName(GregorianCalendar.MONTH,
                                             GregorianCalendar.LONG,
                                             Locale.getDefault());
        }

        // thisYear1 becomes January 1 of this year and thisYear2 January 1 of next year; the
        // last-year pair is both moved back one year.
        Calendar thisYear1 = setToMidnightAM(Calendar.getInstance());
        Calendar thisYear2 = setToMidnightAM(Calendar.getInstance());
        thisYear1.set(Calendar.DAY_OF_YEAR, 1);
        thisYear2.set(Calendar.DAY_OF_YEAR, thisYear2.getActualMaximum(Calendar.DAY_OF_YEAR));
        thisYear2.add(Calendar.DATE, 1);
        if (cal1.equals(thisYear1) && cal2.equals(thisYear2)) {
            return resources.getString(R.string.preset_daterange_this_year);
        }
        thisYear1.add(Calendar.YEAR, -1);
        thisYear2.add(Calendar.YEAR, -1);
        if (cal1.equals(thisYear1) && cal2.equals(thisYear2)) {
            return resources.getString(R.string.preset_daterange_last_year);
        }

        return null;
    }

    private static Calendar setToMidnightAM(Date date) {
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);
        return setToMidnightAM(gc);
    }

    private static Calendar setToMidnightPM(Date date) {
        Calendar gc = Calendar.getInstance();
        gc.setTime(date);
        return setToMidnightPM(gc);
    }

    /**
     * Sets the passed calendar to 00:00:00.000 of its day and returns that same instance.
     */
    private static Calendar setToMidnightAM(Calendar gc) {
        gc.set(Calendar.AM_PM, Calendar.AM);
        gc.set(Calendar.HOUR, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        return gc;
    }

    /**
     * Gives the midnight that starts the next day, the exclusive end of the day.
     */
    private static Calendar setToMidnightPM(Calendar gc) {
        gc = setToMidnightAM(gc);
        gc.add(Calendar.DATE, 1);
        return gc;
    }

    /**
     * Writes local time as year-month-day hours:minutes:seconds:milliseconds, the form
     * getDateFromDatabaseFormatString reads back.
     */
    public static String getDatabaseFormatDateString(Date date) {
        return databaseDateFormat.format(date);
    }

    /**
     * @param date in form yyyy-MM-dd HH:mm:ss:SSS
     */
    public static long getDateFromDatabaseFormatString(String date) {
        // null or unparsable input is logged and returns -1 instead of throwing.
        try {
            if (date != null) {
                return databaseDateFormat.parse(date).getTime();
            }
            Logger.error("DateUtil", "getDateFromDatabaseFormatString(): date == null !");
            return -1L;
        } catch (ParseException e) {
            Logger.error("DateUtil", "getDateFromDatabaseFormatString(): Fehler beim parsen von DateString: " + date, e);
        }
        return -1;
    }

    public static String getTimeZoneText(int offset) {
        return getTimeZoneText(offset, true);
    }

    /**
     * Hours come from integer division truncating toward zero, and minutes are the absolute
     * remainder; 3,600,000 gives "UTC+1:00", -18,000,000 gives "UTC-5:00", and zero is written
     * with a minus sign as "UTC-0:00".
     */
    public static String getTimeZoneText(int offset, boolean withUTCPrefix) {
        String retValue = "";
        if (withUTCPrefix) {
            retValue = "UTC";
        }

        if (offset > 0) {
            retValue += "+";
        } else if (offset == 0) {
            retValue += "-";
        }

        int hours = offset / (60 * 60 * 1000);
        int minutes = Math.abs(((offset - (hours * 60 * 60 * 1000)) / (60 * 1000)));
        retValue += hours + ":" + minutes + ((minutes < 10) ? "0" : "");
        return retValue;
    }

    /**
     * Expects a three-character prefix followed by signed hours, a colon and minutes, and throws
     * on other shapes.
     */
    public static int getTimeZoneOffsetFromText(String timeZoneText) {
        String str = timeZoneText.substring(3);
        String hourStr = str.substring(0, str.indexOf(":"));
        String minuteStr = str.substring(str.indexOf(":") + 1);

        int minuteMillis = (Integer.valueOf(minuteStr)) * (60 * 1000);
        // Minutes take the sign of the hours text: "UTC-1:30" gives -3,600,000 - 1,800,000 =
        // -5,400,000, and "-0:30" also comes out negative.
        return (Integer.valueOf(hourStr)) * (60 * 60 * 1000) + (hourStr.startsWith("-") ? -minuteMillis : minuteMillis);
    }

    /**
     * The default zone's total offset at that instant, including any DST in effect then.
     */
    public static int getTimeZoneOffset(long time) {
        TimeZone timeZone = TimeZone.getDefault();

        return timeZone.getOffset(time);
    }
}
