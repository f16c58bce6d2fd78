package ch.talnofen.pbtm.androidtimerecorder;

import android.os.Bundle;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.model.ProjectState;
import ch.talnofen.pbtm.androidtimerecorder.model.Task;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.util.WeekendDateFormatCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide holder for state shared between screens. The constructor is private, so INSTANCE is
 * the only object.
 */
@SuppressWarnings("UtilityClass")
public class DataMediator {

    @SuppressWarnings("StaticVariableMayNotBeInitialized")
    public static final DataMediator INSTANCE = new DataMediator();

    /**
     * Created once with fixed values; getOverallProject always returns this same object.
     */
    private final Project overallProject = new Project("OVERALL", -999, "", "", SynchronizeAction.UNMODIFIED, -999,
            TimeRecorderColors.PROJECT_DEFAULT_COLOR, ProjectState.NORMAL, true, 0);

    /**
     * Keyed by project id. The map itself is handed to callers, so changes they make show up here.
     */
    @NotNull
    private final HashMap<Long, TreeSet<Task>> projectTasks = new HashMap<>();

    /**
     * setPredefinedEntries replaces this by reference and does not copy the list.
     */
    private ArrayList<PredefinedEntry> predefinedEntries = new ArrayList<>();

    @NotNull
    private DurationFormat durationFormat = DurationFormat.HOUR_MINUTE;
    
    /**
     * Null when no entry is being edited.
     */
    private Entry editingEntry;
    
    private final WeekendDateFormatCache weekendDateFormatCache = new WeekendDateFormatCache(30);
    
    /**
     * Null until setNewTaskDialogData is called.
     */
    private Bundle newTaskDialogData;
    
    /**
     * Null until setTimeRecorderActivity is called; afterwards it holds whichever activity was set
     * last.
     */
    private TimeRecorderActivity timeRecorderActivity;

    private DataMediator() {
    }

    /**
     * Gets the project-id to tasks mapping.
     * 
     * @return the project-id to tasks mapping.
     */
    @NotNull
    public HashMap<Long, TreeSet<Task>> getProjectTasks() {
        return projectTasks;
    }
    
    /**
     * Gets a task object.
     * 
     * @param projectID the project id
     * @param task the task name
     * @return the task object or null if the task could not be found
     */
    @Nullable
    public Task getTask(long projectID, String task) {
        // Scans the project's tasks in order and compares names with equals. Returns null both
        // when the project has no task set and when no name matches.
        TreeSet<Task> tasks = projectTasks.get(projectID);
        if (tasks != null) {
            for (Task t : tasks) {
                if (t.getTask().equals(task)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Gets the time recorder activity.
     * 
     * @return the time recorder activity
     */
    public TimeRecorderActivity getTimeRecorderActivity() {
        return timeRecorderActivity;
    }

    /**
     * Sets the time recorder activity.
     * 
     * @param timeRecorderActivity the time recorder activity
     */
    public void setTimeRecorderActivity(TimeRecorderActivity timeRecorderActivity) {
        this.timeRecorderActivity = timeRecorderActivity;
    }
    
    /**
     * Gets the predefined entries.
     * 
     * @return the predefined entries
     */
    public ArrayList<PredefinedEntry> getPredefinedEntries() {
        return predefinedEntries;
    }

    /**
     * Sets the predefined entries.
     * 
     * @param predefinedEntries the predefined entries
     */
    public void setPredefinedEntries(ArrayList<PredefinedEntry> predefinedEntries) {
        this.predefinedEntries = predefinedEntries;
    }

    /**
     * Sets the duration format.
     * 
     * @param durationFormat the duration format
     */
    public void setDurationFormat(@NotNull DurationFormat durationFormat) {
        this.durationFormat = durationFormat;
    }

    /**
     * Gets the duration format
     * 
     * @return the duration format
     */
    @NotNull
    public DurationFormat getDurationFormat() {
        return durationFormat;
    }
    
    /**
     * Gets the overall project
     * 
     * @return the overall project
     */
    public Project getOverallProject() {
        return overallProject;
    }

    /**
     * Gets the editing entry
     * 
     * @return the editing entry
     */
    @Nullable
    public Entry getEditingEntry() {
        return editingEntry;
    }

    /**
     * Sets the editing entry
     * 
     * @param editingEntry the editing entry
     */
    public void setEditingEntry(@Nullable Entry editingEntry) {
        this.editingEntry = editingEntry;
    }

    /**
     * Gets the weekend date format cache
     * 
     * @return the weekend date format cache
     */
    public WeekendDateFormatCache getWeekendDateFormatCache() {
        return weekendDateFormatCache;
    }

    /**
     * Sets the new task dialog data
     * 
     * @param newTaskDialogData the new task dialog data
     */
    public void setNewTaskDialogData(Bundle newTaskDialogData) {
        this.newTaskDialogData = newTaskDialogData;
    }

    /**
     * Gets the new task dialog data
     * 
     * @return the new task dialog data
     */
    public Bundle getNewTaskDialogData() {
        return newTaskDialogData;
    }

}
