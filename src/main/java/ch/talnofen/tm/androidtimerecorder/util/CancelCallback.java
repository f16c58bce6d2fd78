/*
 * Callback with a single update method that takes no arguments.
 */
package ch.talnofen.tm.androidtimerecorder.util;

public interface CancelCallback {

    void update();

}
