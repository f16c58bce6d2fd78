/*
 * Converts between durations in whole seconds and text: compact unit notation such as "2w 4h 10m
 * 5s" is parsed into seconds and formatted back, and further methods render seconds as hours and
 * minutes or decimal hours and read decimal-hour text back. Years, months, weeks and days count
 * working days using the static sizes below. Those sizes are shared by every parse and format
 * call. A Duration instance holds one non-negative seconds value.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class Duration
{
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(Duration.class.getName());

  /**
   * Default working calendar: 260 days per year, 20 per month and 5 per week, each day
   * secondsInDay long.
   */
  private static int daysInYear = 260;

  private static int daysInMonth = 20;

  private static int daysInWeek = 5;
  
  private static int secondsInDay = 60 * 60 * 24;

  /**
   * @param duration human readable unit of duration (e.g. 1d 1h 1m 1s)
   * @return duration in seconds
   */
  public static Integer convertDuration(String duration)
  {
    // Null or blank input and any parse failure all yield null; failures are logged only at FINER.
    if (duration != null && duration.trim().length() != 0)
    {
      try
      {
        Duration d = new Duration(duration);
        return d.getDuration();
      }
      catch (Exception ex)
      {
        if (LOG.isLoggable(Level.FINER))
        {
          LOG.log(Level.FINER, "Duration.convertDuration ", ex);
        }
        return null;
      }
    }

    return null;
  }

  public static String convertDuration(Integer duration)
  {
    if (duration == null)
    {
      return null;
    }

    return toString(duration);
  }

  public static int getDaysInYear()
  {
    return daysInYear;
  }

  /**
   * Sizes are read on every call, so a change applies to parsing and formatting alike; a zero size
   * makes toString divide by zero.
   */
  public static void setDaysInYear(int daysInYear)
  {
    Duration.daysInYear = daysInYear;
  }

  public static int getDaysInMonth()
  {
    return daysInMonth;
  }

  public static void setDaysInMonth(int daysInMonth)
  {
    Duration.daysInMonth = daysInMonth;
  }

  public static int getDaysInWeek()
  {
    return daysInWeek;
  }

  public static void setDaysInWeek(int daysInWeek)
  {
    Duration.daysInWeek = daysInWeek;
  }

  public static int getSecondsInDay()
  {
    return secondsInDay;
  }

  public static void setSecondsInDay(int secondsInDay)
  {
    Duration.secondsInDay = secondsInDay;
  }

  private static int parseDuration(String d)
  {
    try
    {
      // Whitespace is removed first, then unit letters act as delimiters returned as tokens, so
      // "2w 4h" becomes "2", "w", "4", "h".
      StringTokenizer st = new StringTokenizer(d.replaceAll("\\s", ""), "yMwdhms", true);

      // the running total is truncated to whole seconds after each unit
      int s = 0;
      // val holds the previous token, which each unit letter multiplies, so a number must directly
      // precede its unit.
      String val = "";

      while (st.hasMoreTokens())
      {
        String token = st.nextToken();

        // A unit with no number before it, or two units in a row, hands Double.parseDouble an
        // empty or letter value; that fails and is rethrown as IllegalArgumentException below.
        if ("y".equals(token))
        {
          // The compound assignment narrows the double sum to int, which saturates at
          // Integer.MAX_VALUE instead of wrapping.
          s += Double.parseDouble(val) * daysInYear * secondsInDay;
        }
        else if ("M".equals(token))
        {
          s += Double.parseDouble(val) * daysInMonth * secondsInDay;
        }
        else if ("w".equals(token))
        {
          s += Double.parseDouble(val) * daysInWeek * secondsInDay;
        }
        else if ("d".equals(token))
        {
          s += Double.parseDouble(val) * secondsInDay;
        }
        else if ("h".equals(token))
        {
          s += Double.parseDouble(val) * 60.0 * 60.0;
        }
        else if ("m".equals(token))
        {
          s += Double.parseDouble(val) * 60.0;
        }
        else if ("s".equals(token))
        {
          s += Double.parseDouble(val);
        }
        else
        {
          // Number tokens may contain only digits, so signs and decimal points are rejected; a
          // trailing number without a unit stays in val and is never added.
          int n = token.codePointCount(0, token.length());

          for (int i = 0; i < n; i++)
          {
            int c = token.codePointAt(i);

            if (!Character.isWhitespace(c) && !Character.isDigit(c))
            {
              throw new IllegalArgumentException("illegal duration string '" + d + "' at " + token + "[" + i + "]");
            }
          }
        }

        val = token;
      }

      // For example "2w4h10m5s" gives 2*5*86400 + 4*3600 + 10*60 + 5 = 879005.
      return s;
    }
    catch (NumberFormatException nfe)
    {
      throw new IllegalArgumentException("illegal duration string '" + d + "'", nfe);
    }
  }

  public static String toString(Integer durationInSeconds)
  {
    if (durationInSeconds == null)
    {
      return "-";
    }

    return toString(durationInSeconds.intValue());
  }

  public static String toString(int durationInSeconds)
  {
    return toString(durationInSeconds, true);
  }

  public static String toString(int durationInSeconds, boolean includeSeconds)
  {
    if (durationInSeconds == 0)
    {
      return "0s";
    }

    StringBuilder sb = new StringBuilder(40);

    int days1y = daysInYear * secondsInDay;
    int days1M = daysInMonth * secondsInDay;
    int days1w = daysInWeek * secondsInDay;

    // Each component divides what the larger units leave: 879005 gives 0 years, 0 months, 2 weeks
    // (864000), 0 days, 4 hours, 10 minutes and 5 seconds.
    int years = durationInSeconds / days1y;
    int months = (durationInSeconds - years * days1y) / days1M;
    int weeks = (durationInSeconds - years * days1y - months * days1M) / days1w;
    int days = (durationInSeconds - years * days1y - months * days1M - weeks * days1w) / secondsInDay;
    int hours = (durationInSeconds - years * days1y - months * days1M - weeks * days1w - days * secondsInDay) / 3600;
    int minutes = (durationInSeconds - years * days1y - months * days1M - weeks * days1w - days * secondsInDay - hours * 3600) / 60;
    int seconds = (durationInSeconds - years * days1y - months * days1M - weeks * days1w - days * secondsInDay - hours * 3600 - minutes * 60);

    // Zero components are skipped, so a negative value, or one under a minute with includeSeconds
    // false, yields an empty string.
    if (years > 0)
    {
      sb.append(years).append("y ");
    }

    if (months > 0)
    {
      sb.append(months).append("M ");
    }

    if (weeks > 0)
    {
      sb.append(weeks).append("w ");
    }

    if (days > 0)
    {
      sb.append(days).append("d ");
    }

    if (hours > 0)
    {
      sb.append(hours).append("h ");
    }

    if (minutes > 0)
    {
      sb.append(minutes).append("m ");
    }

    if (includeSeconds && seconds > 0)
    {
      sb.append(seconds).append("s");
    }

    return sb.toString().trim();
  }

  // expects input in seconds
  public static String toHourMinuteString(int durationInSeconds, String valueWhenDuration_0)
  {
    // Seconds are dropped and minutes zero-padded only after hours: 3900 gives "1h 05m", anything
    // under a minute gives "0m".
    if (durationInSeconds == 0)
    {
      return valueWhenDuration_0;
    }

    StringBuilder sb = new StringBuilder(20);

    int hours = durationInSeconds / 3600;
    int minutes = (durationInSeconds - hours * 3600) / 60;

    if (hours > 0)
    {
      sb.append(hours).append("h ");
    }

    if ((hours > 0) && minutes < 10)
    {
      sb.append(0);
    }

    sb.append(minutes).append("m ");

    return sb.toString().trim();
  }

  // expects input in seconds
  public static String to_HH_mm_String(int durationInSeconds)
  {
    // Zero gives "0", not "0:00"; 3900 gives "1:05", and hours are not capped at 24.
    if (durationInSeconds == 0)
    {
      return "0";
    }

    int hours = durationInSeconds / 3600;
    int minutes = (durationInSeconds - hours * 3600) / 60;

    String szMinutes = (minutes < 10) ? "0" + minutes : minutes + "";

    return "" + hours + ":" + szMinutes;
  }

  public static String to_HH_ddd_String(int durationInSeconds)
  {
    if (durationInSeconds == 0)
    {
      return ("0.0");
    }

    return String.valueOf(((double) durationInSeconds) / 3600);
  }

  public static String to_HH_d_String(int durationInSeconds, String valueWhenDuration_0)
  {
    if (durationInSeconds == 0)
    {
      return valueWhenDuration_0;
    }

    // DecimalFormat uses the default locale, so the separator may be a dot or a comma; 5400 gives
    // "1.5h" with a dot.
    DecimalFormat format = new DecimalFormat("0.0");

    return format.format(((double) durationInSeconds) / 3600) + "h";
  }

  public static int from_HH_d_String(String hhdcString)
  {
    if (hhdcString == null)
    {
      return 0;
    }

    // Null counts as zero; otherwise the text needs a trailing h and a digit on each side of a
    // separator, as in "1.5h".
    if (!hhdcString.endsWith("h"))
    {
      throw new IllegalArgumentException("illegal duration string '" + hhdcString + "'");
    }

    if (hhdcString.length() < 4)
    {
      throw new IllegalArgumentException("illegal duration string '" + hhdcString + "'");
    }

    hhdcString = hhdcString.substring(0, hhdcString.length() - 1);

    // Any non-digit counts as the separator, accepting whichever one the locale-dependent format
    // produced.
    int separatorIndex = searchMinuteSeparatorIndex(hhdcString);

    if (separatorIndex == -1)
    {
      throw new IllegalArgumentException("illegal duration string '" + hhdcString + "'");
    }
    int hours = Integer.parseInt(hhdcString.substring(0, separatorIndex));
    int minutes = Integer.parseInt(hhdcString.substring(separatorIndex + 1));
    // Digits after the separator count 360 seconds each: "1.5h" gives 3600 + 5*360 = 5400.
    return hours * 3600 + minutes * 360;
  }

  // 1/100 of hours
  public static String to_HH_dd_String(int durationInSeconds, String valueWhenDuration_0)
  {
    if (durationInSeconds == 0)
    {
      return valueWhenDuration_0;
    }

    DecimalFormat format = new DecimalFormat("0.00");

    return format.format(((double) durationInSeconds) / 3600) + "h";
  }

  public static int from_HH_dd_String(String hhddString)
  {
    if (hhddString == null)
    {
      return 0;
    }

    if (!hhddString.endsWith("h"))
    {
      throw new IllegalArgumentException("illegal duration string '" + hhddString + "'");
    }

    if (hhddString.length() < 5)
    {
      throw new IllegalArgumentException("illegal duration string '" + hhddString + "'");
    }

    hhddString = hhddString.substring(0, hhddString.length() - 1);

    int separatorIndex = searchMinuteSeparatorIndex(hhddString);

    if (separatorIndex == -1)
    {
      throw new IllegalArgumentException("illegal duration string '" + hhddString + "'");
    }
    int hours = Integer.parseInt(hhddString.substring(0, separatorIndex));
    int minutes = Integer.parseInt(hhddString.substring(separatorIndex + 1));
    // Digits after the separator count 36 seconds each: "1.25h" gives 3600 + 25*36 = 4500, "1.05h"
    // gives 3780.
    return hours * 3600 + minutes * 36;
  }

  private static int searchMinuteSeparatorIndex(String hhSEPmmString)
  {
    // Returns the first non-digit index, scanning all but the last character so a digit must
    // follow; a leading non-digit gives 0, leaving an empty hour part that makes Integer.parseInt
    // throw.
    for (int i = 0; i < hhSEPmmString.length() - 1; i++)
    {
      try
      {
        Integer.parseInt(hhSEPmmString.substring(i, i + 1));
      }
      catch (Exception ex)
      {
        return i;
      }
    }
    return -1;
  }


  /**
   * With default sizes this prints 879005 and "2w 4h 10m 5s".
   */
  public static void main(String[] args)
  {
    Duration d = new Duration(0);
    d.setDuration("2w 4h 10m 5s");
    System.out.println("d.getContent() = " + d.getDuration());
    System.out.println("d.getHumanPresentable() = " + d.getHumanPresentable());
  }

  // ------------------------------------- instance variables -----------------------------------------------

  private int duration;

  /**
   * While null, getHumanPresentable formats the seconds again on each call.
   */
  private String humanPresentable;

  public Duration(String duration)
  {
    setDuration(duration);
  }

  public Duration(int duration)
  {
    setDuration(duration);
  }

  public int getDuration()
  {
    return duration;
  }

  /**
   * Rejecting negatives keeps every instance at zero or more seconds; the cached text is reset as
   * it no longer matches.
   */
  public void setDuration(int durationInSeconds)
  {
    if (durationInSeconds < 0)
    {
      throw new IllegalArgumentException("durationInSeconds must be >=0");
    }

    this.duration = durationInSeconds;
    this.humanPresentable = null;
  }

  public void setDuration(String content)
  {
    // Unlike convertDuration, input is not screened: blank text parses to 0 and null throws
    // NullPointerException from replaceAll.
    setDuration(parseDuration(content));
  }

  public String getHumanPresentable()
  {
    if (humanPresentable == null)
    {
      return Duration.toString(duration);
    }

    return humanPresentable;
  }

  @Override
  public String toString()
  {
    return "Duration{" +
        "duration=" + duration +
        '}';
  }
}
