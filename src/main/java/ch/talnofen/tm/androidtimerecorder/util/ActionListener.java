package ch.talnofen.tm.androidtimerecorder.util;

/**
 * Callback with no arguments and no result, fired once per action.
 */
public interface ActionListener {

    /**
     * Action was performed.
     */
    void actionPerformed();
}
