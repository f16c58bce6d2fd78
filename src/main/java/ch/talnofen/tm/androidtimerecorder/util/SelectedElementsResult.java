/*
 * Carries the outcome of a selection to SelectElementsCallback.update: a text, the chosen domains,
 * projects and tasks, three display flags and a selection level. All values are set by the single
 * constructor and only read through getters.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;

import java.util.ArrayList;

/**
 * Result object after selecting domains, projects or tasks.
 */
public class SelectedElementsResult {

    private String text;

    /**
     * These true initialisers are always overwritten, as the only constructor assigns all three
     * flags.
     */
    private boolean showVisible = true;

    private boolean showInvisible = true;

    private boolean activeOnly = true;

    private ArrayList<Domain> selectedDomains;

    private ArrayList<Project> selectedProjects;

    private ArrayList<Task> selectedTasks;

    private int selectionLevel;

    /**
     * The lists are stored as given, so later changes the caller makes to them show through the
     * getters; null lists pass through unchanged.
     */
    public SelectedElementsResult(String text, ArrayList<Domain> selectedDomains, ArrayList<Project> selectedProjects, ArrayList<Task> selectedTasks, boolean showVisible, boolean showInvisible, boolean activeOnly, int selectionLevel) {
        this.text = text;
        this.selectedDomains = selectedDomains;
        this.selectedProjects = selectedProjects;
        this.selectedTasks = selectedTasks;
        this.selectionLevel = selectionLevel;
        this.showVisible = showVisible;
        this.showInvisible = showInvisible;
        this.activeOnly = activeOnly;
    }

    public ArrayList<Domain> getSelectedDomains() {
        return selectedDomains;
    }

    public ArrayList<Project> getSelectedProjects() {
        return selectedProjects;
    }

    public ArrayList<Task> getSelectedTasks() {
        return selectedTasks;
    }

    public String getText() {
        return text;
    }

    public int getSelectionLevel() {
        return selectionLevel;
    }

    public boolean isShowVisible() {
        return showVisible;
    }

    public boolean isShowInvisible() {
        return showInvisible;
    }

    public boolean isActiveOnly() {
        return activeOnly;
    }
}
