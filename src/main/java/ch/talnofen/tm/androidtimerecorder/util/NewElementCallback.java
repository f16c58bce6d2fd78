package ch.talnofen.tm.androidtimerecorder.util;

/**
 * Callback interface for newly created elements.
 */
public interface NewElementCallback {

    /**
     * No element is passed in. The receiver has to look up whatever changed.
     */
    void update();
}
