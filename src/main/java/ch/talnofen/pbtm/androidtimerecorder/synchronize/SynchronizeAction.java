/*
 * Defines four constants marking an item as unmodified, modified, added or deleted.
 */
package ch.talnofen.pbtm.androidtimerecorder.synchronize;

public enum SynchronizeAction {
    UNMODIFIED, MODIFIED, ADDED, DELETED
}
