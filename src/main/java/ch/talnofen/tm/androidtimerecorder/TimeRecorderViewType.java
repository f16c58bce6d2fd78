/*
 * Declares two view types, HISTORY and RECORD_LINES, with no members.
 */
package ch.talnofen.tm.androidtimerecorder;

public enum TimeRecorderViewType {
    HISTORY,
    RECORD_LINES
}
