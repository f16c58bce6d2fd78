/*
 * Holds one recorded time span in milliseconds, with its project, task name, task id, free-text
 * detail, database id, synchronization state and action, and a drawing rectangle. Start and end
 * are always set together through setEntryStartEnd, which the constructor also uses, so end is
 * never before start; truncateSeconds floors both and keeps that order. Identity follows entryID,
 * except that two entries both carrying id -1 are compared by project, task and detail. Several
 * getters report start, end and duration floored to whole minutes without changing the stored
 * values.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

import android.graphics.RectF;

import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"SpellCheckingInspection"})
public class Entry
    implements Cloneable
{

  private long entryID;

  private long entryStart;

  private long entryEnd;

  @NotNull private Project project;

  @NotNull private String task;

  private long taskID;

  @NotNull private String taskdetail;

  // Starts as an empty RectF, and each clone gets its own new one rather than sharing this one.
  public RectF shape;

  @NotNull private SynchronizeState synchronizeState;

  @NotNull private SynchronizeAction synchronizeAction;

  public Entry(long entryStart,
               long entryEnd,
               @NotNull Project project,
               @NotNull String task,
               long taskID,
               @NotNull String taskdetail,
               long entryID,
               @NotNull SynchronizeState synchronizeState,
               @NotNull SynchronizeAction synchronizeAction) {
    setEntryStartEnd(entryStart, entryEnd);
    this.project = project;
    this.task = task;
    this.taskID = taskID;
    this.taskdetail = taskdetail;
    this.entryID = entryID;
    this.synchronizeState = synchronizeState;
    this.synchronizeAction = synchronizeAction;

    shape = new RectF();
  }

  public void setProject(@NotNull Project project) {
    this.project = project;
  }

  public long getEntryID() {
    return entryID;
  }

  public void setEntryID(long entryID) {
    this.entryID = entryID;
  }

  public long getEntryStart() {
    return entryStart;
  }

  public long getEntryEnd() {
    return entryEnd;
  }

  /**
   * @return entryStart truncated to minute-level (seconds == 0, milliseconds == 0)
   */
  public long getEntryStartTruncated() {
    // Integer division drops the partial minute: 125500 ms gives 2 * 60000 = 120000.
    return entryStart / 60000 * 60000;
  }

  /**
   * @return entryEnd truncated to minute-level (seconds == 0, milliseconds == 0)
   */
  public long getEntryEndTruncated() {
    return entryEnd / 60000 * 60000;
  }

  public long getDurationMillis() {
    return entryEnd - entryStart;
  }

  /**
   * @return (entryEnd - entryStart) with entryStart and entryEnd truncated to minute-level (seconds == 0, milliseconds == 0)
   */
  public long getDurationTruncatedMillis() {
    // Both ends are floored before subtracting, so start 59000 and end 61000 give 60000 - 0 =
    // 60000 although the raw duration is 2000.
    long truncatedStart = (entryStart / 60000) * 60000;
    long truncatedEnd = (entryEnd / 60000) * 60000;

    return truncatedEnd - truncatedStart;
  }

  public void setEntryStartEnd(long entryStart, long entryEnd) {
    // Rejects a reversed span before assigning anything, so a failed call leaves both old values
    // in place; equal start and end are allowed and give zero duration.
    if (entryEnd < entryStart) throw new IllegalArgumentException("entryEnd must be after entryStart");
    this.entryStart = entryStart;
    this.entryEnd = entryEnd;
  }

  public long getEntryCenter() {
    // Halving each value before adding keeps the sum within the long range; each half is rounded
    // toward zero, so start 3 and end 5 give 1 + 2 = 3.
    return (entryStart / 2) + (entryEnd / 2);
  }

  @NotNull
  public Project getProject() {
    return project;
  }

  @NotNull
  public String getTask() {
    return task;
  }

  public long getTaskID() {
    return taskID;
  }

  @NotNull
  public String getTaskdetail() {
    return taskdetail;
  }

  public void setTaskID(long taskID) {
    this.taskID = taskID;
  }

  public void setTask(@NotNull String task) {
    this.task = task;
  }

  public void setTaskdetail(@NotNull String taskdetail) {
    this.taskdetail = taskdetail;
  }

  @NotNull
  public SynchronizeState getSynchronizeState() {
    return synchronizeState;
  }

  public void setSynchronizeState(@NotNull SynchronizeState synchronizeState) {
    this.synchronizeState = synchronizeState;
  }

  @NotNull
  public SynchronizeAction getSynchronizeAction() {
    return synchronizeAction;
  }

  public void setSynchronizeAction(@NotNull SynchronizeAction synchronizeAction) {
    this.synchronizeAction = synchronizeAction;
  }

  public boolean isModifiable() {
    return synchronizeState == SynchronizeState.NEW;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Entry entry = (Entry) o;

    // Id -1 on both sides leaves no id to compare, so content decides; if only one side is -1, the
    // id comparison below returns false.
    if (entryID == -1 && entry.entryID == -1) {
      if (!project.equals(entry.project)) return false;
      if (!task.equals(entry.task)) return false;
      if (!taskdetail.equals(entry.taskdetail)) return false;
    } else {
      return entryID == entry.entryID;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses only entryID, as equals does, so entries that are equal by content with id -1 all hash
    // alike.
    return (int) (entryID ^ (entryID >>> 32));
  }

  @Override
  @NotNull
  public final Entry clone() {
    try {
      // super.clone copies every field; the assignments below keep the same project, strings and
      // sync values by reference, while shape gets a fresh RectF.
      Entry entry = (Entry) super.clone();

      entry.project = project;
      entry.task = task;
      entry.taskdetail = taskdetail;
      entry.shape = new RectF();
      entry.synchronizeState = synchronizeState;
      entry.synchronizeAction = synchronizeAction;

      return entry;
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  @NotNull
  public String getShortTaskdetail() {
    // Trims leading and trailing whitespace first, then replaces only line feeds with spaces.
    return taskdetail.trim().replace("\n", " ");
  }

  @NotNull
  @Override
  public String toString() {
    return "Entry{" + "entryID=" + entryID + ", task='" + task + '\'' + ", taskdetail='" + taskdetail + '\'' + '}';
  }

  // Unlike the truncating getters, this writes the floored minute values back into the entry.
  public void truncateSeconds() {
    long truncatedStart = (entryStart / 60000) * 60000;
    entryStart = truncatedStart;

    long truncatedEnd = (entryEnd / 60000) * 60000;
    entryEnd = truncatedEnd;
  }
}
