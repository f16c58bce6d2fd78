/*
 * Turns a preset period into a start and end date, both built from the current clock and default
 * calendar at the moment of the call. calculatePresetDates picks one branch per preset. Each
 * branch sets the start to midnight of the first day and the end to 23:59:59.999 of the last day,
 * mostly through DateUtil helpers or a GregorianCalendar. The pair is then wrapped in a TimeRange
 * that only exposes getters.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeRange
{
	java.util.Date startDate;

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	java.util.Date endDate;

	public TimeRange(Date aStartDate, java.util.Date aEndDate)
	{
		startDate = aStartDate;
		endDate = aEndDate;
	}

	/**
	 * The context is read only by THIS_MONTH_CUSTOM. A preset that matches no branch, null
	 * included, returns a range whose start and end are both the moment of the call, taken from
	 * the two defaults below.
	 */
	public static TimeRange calculatePresetDates(PresetTimeRange aPresetTimeRange, Context context)
	{
		java.util.Date startDate = new java.util.Date();
		java.util.Date endDate = new java.util.Date();

		if (aPresetTimeRange == PresetTimeRange.TODAY)
		{
			startDate = DateUtil.getDate(new java.util.Date(), 0, 0, 0, 0);
			// Ending at 23:59:59.999 instead of the next midnight keeps the range inside one day
			// while still covering its last millisecond.
			endDate = DateUtil.getDate(new java.util.Date(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.YESTERDAY)
		{
			startDate = DateUtil.addDays(DateUtil.getDate(new java.util.Date(), 0, 0, 0, 0), -1);
			// Both ends are first computed for today and then moved back one day, so the times of
			// day set first are kept.
			endDate = DateUtil.addDays(DateUtil.getDate(new java.util.Date(), 23, 59, 59, 999), -1);
		}
		else if (aPresetTimeRange == PresetTimeRange.THIS_WEEK)
		{
			startDate = DateUtil.getFirstDateOfThisWeek(new java.util.Date(), 0, 0, 0, 0);
			// The week is seven days starting on whatever day DateUtil treats as the first of the
			// week, so adding 6 reaches its last day.
			endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.THIS_AND_LAST_WEEK)
		{
			startDate =
					DateUtil.addDays(DateUtil.getFirstDateOfThisWeek(new java.util.Date(), 0, 0, 0, 0), -7);
			// Starting one week earlier and adding 13 days spans last week and this week, fourteen
			// days in all.
			endDate = DateUtil.getDate(DateUtil.addDays(startDate, 13), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.LAST_WEEK)
		{
			startDate =
					DateUtil.addDays(DateUtil.getFirstDateOfThisWeek(new java.util.Date(), 0, 0, 0, 0), -7);
			endDate = DateUtil.getDate(DateUtil.addDays(startDate, 6), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.THIS_MONTH)
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 000);

			cal.set(Calendar.DAY_OF_MONTH, 1);
			startDate = cal.getTime();
			// getActualMaximum gives the real length of the month, e.g. 28 or 29 in February and
			// 31 in March.
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.LAST_MONTH)
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 000);

			// The day is set to 1 before a month is subtracted. On 31 March the calendar therefore
			// moves to 1 February instead of resolving a 31 February that does not exist.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, -1);
			startDate = cal.getTime();
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.THIS_MONTH_CUSTOM)
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference holds the day a custom month starts on and defaults to 25. A value
			// that is not a number makes parseInt throw.
			String firstDayOfMonthAsString =
					sharedPreferences.getString("first_day_of_month", "25");

			GregorianCalendar cal = new GregorianCalendar();
			int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 000);
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(firstDayOfMonthAsString));
			// Example with start day 25: on the 10th, the period began on the 25th of the previous
			// month. On the 26th, it began on the 25th of this month.
			if (currentDayOfMonth < Integer.parseInt(firstDayOfMonthAsString))
			{
				cal.add(Calendar.MONTH, -1);
			}
			startDate = cal.getTime();

			cal.setTime(startDate);
			cal.add(Calendar.MONTH, 1);
			// The end is the day before the start day, one month later, e.g. a start of 25 March
			// gives an end of 24 April. With a start day of 1 this sets day 0, which the lenient
			// calendar resolves to the last day of the start month.
			cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(firstDayOfMonthAsString) - 1);
			endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.THIS_YEAR)
		{
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 000);
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, 0);
			startDate = cal.getTime();
			cal.set(Calendar.DATE, 31);
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.LAST_YEAR)
		{
			GregorianCalendar cal = new GregorianCalendar();
			// The year is moved back first, so the field settings that follow build 1 January to
			// 31 December of the previous year.
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 00);
			cal.set(Calendar.SECOND, 00);
			cal.set(Calendar.MILLISECOND, 000);
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, 0);
			startDate = cal.getTime();
			cal.set(Calendar.DATE, 31);
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			endDate = DateUtil.getDate(cal.getTime(), 23, 59, 59, 999);
		}
		else if (aPresetTimeRange == PresetTimeRange.ALL)
		{
			// ALL uses DateUtil's fixed bounds instead of the current clock.
			startDate = DateUtil.MIN_DATE;
			endDate = DateUtil.MAX_DATE;
		}

		return new TimeRange(startDate, endDate);
	}
}
