/*
 * Types a predefined span as either ENTRY or PAUSE.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

public enum PredefinedEntryType
{
  ENTRY,
  PAUSE
}
