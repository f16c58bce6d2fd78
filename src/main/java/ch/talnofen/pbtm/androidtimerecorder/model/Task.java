/*
 * Names one task of a project, with its id, sync action and state. Equality and hashing use
 * project, name and id together, while compareTo sorts NORMAL tasks before HIDDEN ones and orders
 * tasks by case-insensitive name within a state.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
public class Task
    implements Comparable<Task>
{

  @NotNull private Project project;

  private long taskID;

  @NotNull private String task;

  @NotNull private SynchronizeAction synchronizeAction;

  @NotNull private TaskState state;

  public Task(@NotNull Project project, @NotNull String task, long taskID, @NotNull SynchronizeAction synchronizeAction, @NotNull TaskState state) {
    this.project = project;
    this.task = task;
    this.taskID = taskID;
    this.synchronizeAction = synchronizeAction;
    this.state = state;
  }

  @NotNull
  public Project getProject() {
    return project;
  }

  public long getTaskID() {
    return taskID;
  }

  @NotNull
  public String getTask() {
    return task;
  }

  public void setTaskID(long taskID) {
    this.taskID = taskID;
  }

  public void setTask(@NotNull String task) {
    this.task = task;
  }

  @NotNull
  public SynchronizeAction getSynchronizeAction() {
    return synchronizeAction;
  }

  public void setSynchronizeAction(@NotNull SynchronizeAction synchronizeAction) {
    this.synchronizeAction = synchronizeAction;
  }

  @NotNull
  public TaskState getState() {
    return state;
  }

  public void setState(@NotNull TaskState state) {
    this.state = state;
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
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Task task1 = (Task) o;

    // Delegates to Project.equals, so tasks held by two Project objects with the same projectID
    // can still match.
    if (!project.equals(task1.project)) return false;
    if (!task.equals(task1.task)) return false;
    return taskID == task1.taskID;
  }

  @Override
  public int hashCode() {
    int result = project.hashCode();
    // The cast keeps only the low 32 bits of taskID; the three fields mixed in are the same three
    // that equals compares.
    result = 31 * result + (int) taskID;
    result = 31 * result + task.hashCode();
    return result;
  }

  @Override
  public int compareTo(@NotNull Task o) {
    // Name comparison ignores case and project, so two tasks can compare as 0 while equals returns
    // false.
    if (state == o.getState()) return task.compareToIgnoreCase(o.getTask());
    // The states differ here, so a NORMAL task sorts first and a HIDDEN one last.
    if (state == TaskState.NORMAL) return -1;
    if (state == TaskState.HIDDEN) return 1;
    return 0;
  }
}
