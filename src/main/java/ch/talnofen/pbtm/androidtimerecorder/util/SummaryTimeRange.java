/*
 * Names eight calendar periods; constant order follows declaration, not period length.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

public enum SummaryTimeRange {

    TODAY,
    YESTERDAY,
    THIS_MONTH,
    LAST_MONTH,
    THIS_WEEK,
    LAST_WEEK,
    THIS_YEAR,
    LAST_YEAR

}
