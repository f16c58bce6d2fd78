/*
 * Lists two view kinds, HISTORY and RECORD_LINES, with no data or behavior of their own.
 */
package ch.talnofen.pbtm.androidtimerecorder;

public enum TimeRecorderViewType {

  HISTORY, RECORD_LINES
  
}
