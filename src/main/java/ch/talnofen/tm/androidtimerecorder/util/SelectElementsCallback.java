package ch.talnofen.tm.androidtimerecorder.util;

/**
 * Callback interface for selected domains, projects or tasks.
 */
public interface SelectElementsCallback {

    /**
     * Lists inside the result are the caller's own instances, not copies.
     */
    void update(SelectedElementsResult selectedElementsResult);
}
