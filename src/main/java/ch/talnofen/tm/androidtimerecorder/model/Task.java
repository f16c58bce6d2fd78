/*
 * Models a task within a Project, with a name, extra fields, a TaskState, a SyncState and settings
 * for location and detail import. equals matches tasks by taskID when both have one, and otherwise
 * by project and name. hashCode uses project and name, and compareTo gives the natural order used
 * for sorting. getNameStated walks up from the task to its project and then to the domain to
 * decide whether the name gets a marker.
 */
package ch.talnofen.tm.androidtimerecorder.model;

public class Task implements Comparable<Task> {

    private Project project;
    private String taskID;
    private String task;
    private String extra1;
    private String extra2;
    private TaskState state;
    /**
     * Package-visible, like active, autoImportTaskDetails, showOptionPanelOnImportTaskdetail and
     * sortOrder below; the only constructor overwrites all of these initial values.
     */
    int locationInterval = 0;
    private SyncState syncState;
    private String lastChange;
    boolean active = true;
    boolean autoImportTaskDetails = true;
    boolean showOptionPanelOnImportTaskdetail = true;
    int sortOrder = 0;

    public Task(Project project, String task, String taskID, String extra1, String extra2, TaskState state, SyncState syncState, boolean active, int locationInterval, boolean autoImportTaskDetails, boolean showOptionPanelOnImportTaskdetail, int sortOrder) {
        this.project = project;
        this.task = task;
        this.taskID = taskID;
        this.state = state;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.active = active;
        this.locationInterval = locationInterval;
        this.autoImportTaskDetails = autoImportTaskDetails;
        this.showOptionPanelOnImportTaskdetail = showOptionPanelOnImportTaskdetail;
        this.sortOrder = sortOrder;

        /* falls der Task-Name leer ist, dann zwingend NO_SYNC_LOCAL_ONLY setzen */
        if (task.isEmpty()) {
            this.syncState = SyncState.NO_SYNC_LOCAL_ONLY;
        } else {
            this.syncState = syncState;
        }
    }

    public String getLastChange() {
        return lastChange;
    }

    public void setLastChange(String lastChange) {
        this.lastChange = lastChange;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getNameStated() {
        if (syncState == SyncState.NO_SYNC_DELETED) {
            // Marks the name when the task, its project or the project's domain is
            // NO_SYNC_DELETED, checked in that order; project and its domain must be non-null
            // unless an earlier check has already matched.
            return "\u21ae " + task;
        } else if (project.getSyncState() == SyncState.NO_SYNC_DELETED) {
            return "\u21ae " + task;
        } else if (project.getDomain().getSyncState() == SyncState.NO_SYNC_DELETED) {
            return "\u21ae " + task;
        } else {
            return task;
        }
    }

    public String getTask() {
        return task;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public void setTask(String task) {
        this.task = task;
    }

	public String getExtra1() {
		return extra1;
	}
	
	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}
	
	public String getExtra2() {
		return extra2;
	}
	
	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLocationInterval() {
        return locationInterval;
    }

    public void setLocationInterval(int locationInterval) {
        this.locationInterval = locationInterval;
    }

    public boolean isAutoImportTaskDetails() {
        return autoImportTaskDetails;
    }

    public void setAutoImportTaskDetails(boolean autoImportTaskDetails) {
        this.autoImportTaskDetails = autoImportTaskDetails;
    }

    public boolean isShowOptionPanelOnImportTaskdetail() {
        return showOptionPanelOnImportTaskdetail;
    }

    public void setShowOptionPanelOnImportTaskdetail(boolean showOptionPanelOnImportTaskdetail) {
        this.showOptionPanelOnImportTaskdetail = showOptionPanelOnImportTaskdetail;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        return "Task{" +
                "project=" + project +
                ", taskID=" + taskID +
                ", task='" + task + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        // Tasks that both have IDs compare by ID alone; if either ID is null, project and name
        // must both match, e.g. a task with a null taskID equals one with an ID that has the same
        // project and name.
        if (taskID != null && task.getTaskID() != null) {
            return taskID.equals(task.taskID);
        } else {
            if (!project.equals(task.project)) return false;
            // this.task is the name field, while task here is the other Task object; the name must
            // be non-null.
            return this.task.equals(task.task);
        }

    }

    @Override
    public int hashCode() {
        int result = project.hashCode();
        // taskID is left out, as equals matches a task without one by project and name. project
        // and task name must be non-null.
        result = 31 * result + task.hashCode();
        return result;
    }

    /**
     * The natural order (a TreeSet of tasks relies on it): NORMAL tasks before HIDDEN ones, then by
     * name ignoring case.
     */
    @Override
    public int compareTo(Task o) {
        // Equal states fall back to a case-insensitive name comparison, so tasks named Foo and foo
        // in the same state compare as 0.
        if (state == o.getState()) return task.compareToIgnoreCase(o.getTask());
        if (state == TaskState.NORMAL) return -1;
        if (state == TaskState.HIDDEN) return 1;
        // Reached when this state is null and the other task's state is not.
        return 0;
    }

}
