/*
 * Formats a duration given in seconds in one of three styles, each constant delegating to its own
 * Duration helper: hours and minutes, tenths of hours, or hundredths of hours.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import ch.talnofen.pbtm.androidtimerecorder.util.Duration;

public enum DurationFormat {

    HOUR_MINUTE {
        @Override
        public String format(int seconds) {
            return Duration.toHourMinuteString(seconds);
        }
    },
    TENTH_OF_HOURS {
        @Override
        public String format(int seconds) {
            return Duration.to_HH_d_String(seconds);
        }
    },
    HUNDREDTH_OF_HOURS {
        @Override
        public String format(int seconds) {
            return Duration.to_HH_dd_String(seconds);
        }
    };

    public abstract String format(int seconds);

}
