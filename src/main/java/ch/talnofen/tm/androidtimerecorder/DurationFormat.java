/*
 * Three ways to render a duration given in seconds as text. Each constant supplies its own format
 * body, which hands the seconds and the decimal separator to a different Duration helper.
 */
package ch.talnofen.tm.androidtimerecorder;

import ch.talnofen.tm.androidtimerecorder.util.Duration;

public enum DurationFormat {
  HOUR_MINUTE {
    @Override
    public String format(int durationInSeconds, String decimalSeparator) {
      return Duration.toHourMinuteString(durationInSeconds, decimalSeparator);
    }
  },
  TENTH_OF_HOURS {
    @Override
    public String format(int durationInSeconds, String decimalSeparator) {
      return Duration.to_HH_d_String(durationInSeconds, decimalSeparator);
    }
  },
  HUNDREDTH_OF_HOURS {
    @Override
    public String format(int durationInSeconds, String decimalSeparator) {
      return Duration.to_HH_dd_String(durationInSeconds, decimalSeparator);
    }
  };

  public abstract String format(int durationInSeconds, String decimalSeparator);
}
