/*
 * Declares a single callback, actionPerformed, that takes no arguments and returns nothing.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

public interface ActionListener {

    void actionPerformed();
}
