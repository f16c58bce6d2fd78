/*
 * Kind of a PredefinedEntry: either ENTRY or PAUSE.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public enum PredefinedEntryType {

    ENTRY,
    PAUSE

}
