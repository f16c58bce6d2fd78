/*
 * Defines three constants, NEW, IMPORT and RECORDED, as plain enum values.
 */
package ch.talnofen.pbtm.androidtimerecorder.synchronize;

public enum SynchronizeState {
    NEW, IMPORT, RECORDED
}
