/*
 * Represents one recorded time span: start and end in epoch milliseconds, the time-zone offset in
 * force when it was recorded, the project and task, sync and recording flags, and two RectF
 * objects for drawing geometry. The constructor routes start and end through setEntryStartEnd,
 * which keeps end at or after start. When -1 is passed as the offset, the constructor fills it in
 * from DateUtil. Helpers derive minute-truncated times, durations and times shifted into the
 * current zone. equals and clone define identity and copying.
 */
package ch.talnofen.tm.androidtimerecorder.model;

import android.graphics.RectF;

import ch.talnofen.tm.androidtimerecorder.util.DateUtil;

import java.util.Date;

public class Entry implements Cloneable {

    private long entryStart;

    private long entryEnd;

    /**
     * Offset recorded with the entry. getTimeZoneDiff compares it with the current zone's offset
     * at entryStart.
     */
    private int timeZoneOffset;

    private Project project;

    private String task;

    private String taskdetail;

    private String taskID;

    private boolean taskdetailFavor = true;

    private String entryID;

    private SyncState syncState;

    private String lastChange;

    private boolean recording = false;

    private boolean takeServerStopTime = false;

    private boolean encrypted = false;

    private String location;

    /**
     * Created fresh for each instance and each clone, so geometry written for one entry is never
     * shared with a copy.
     */
    private RectF shape;

    private RectF shapeForTimeLine;

    public Entry(long entryStart,
                 long entryEnd,
                 int timeZoneOffset,
                 Project project,
                 String task,
                 String taskID,
                 String taskdetail,
                 String entryID,
                 SyncState syncState,
                 boolean recording,
                 boolean takeServerStopTime,
                 String location) {

        // Delegates to the full constructor with taskdetailFavor set to true.
        this(entryStart, entryEnd, timeZoneOffset, project, task, taskID, taskdetail, true, entryID, syncState, recording, takeServerStopTime, location);
    }

    public Entry(long entryStart,
                 long entryEnd,
                 int timeZoneOffset,
                 Project project,
                 String task,
                 String taskID,
                 String taskdetail,
                 boolean taskdetailFavor,
                 String entryID,
                 SyncState syncState,
                 boolean recording,
                 boolean takeServerStopTime,
                 String location) {
        super();
        // Runs before entryID is assigned, so an exception thrown here reports entryID as null.
        setEntryStartEnd(entryStart, entryEnd);
        this.project = project;
        this.task = task;
        this.taskID = taskID;
        // A null detail becomes an empty string, so equals and getShortTaskdetail can call methods
        // on it.
        this.taskdetail = (taskdetail != null) ? taskdetail : "";
        this.taskdetailFavor = taskdetailFavor;
        this.entryID = entryID;
        this.syncState = syncState;
        this.recording = recording;
        this.takeServerStopTime = takeServerStopTime;
        this.location = location;
        // -1 means no offset was given, and the offset in force at entryStart is then taken from
        // DateUtil.
        if (timeZoneOffset != -1) {
            this.timeZoneOffset = timeZoneOffset;
        } else {
            this.timeZoneOffset = DateUtil.getTimeZoneOffset(entryStart);
        }
        shape = new RectF();
        shapeForTimeLine = new RectF();
    }

    public RectF getShape(boolean forTimeLine) {
        return shape;
    }

    public String getLastChange() {
        return lastChange;
    }

    public void setLastChange(String lastChange) {
        this.lastChange = lastChange;
    }

    public RectF getShapeForTimeLine() {
        return shapeForTimeLine;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getEntryID() {
        return entryID;
    }

    public void setEntryID(String entryID) {
        this.entryID = entryID;
    }

    public long getEntryStart() {
        return entryStart;
    }

    /**
     * Adds getTimeZoneDiff to the stored start. When the zone is unchanged, the diff is 0 and the
     * start is returned as is.
     */
    public long getEntryStartMovedToCurrentTimeZone() {
        int diff = getTimeZoneDiff();
        return entryStart + diff;
    }

    public long getEntryEnd() {
        return entryEnd;
    }

    public long getEntryEndMovedToCurrentTimeZone() {
        int diff = getTimeZoneDiff();
        return entryEnd + diff;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    /**
     * Stored offset minus the current zone's offset at entryStart, and the result is added
     * directly to millisecond timestamps. Example: a stored 7,200,000 and a current 3,600,000 give
     * 3,600,000, which moves times one hour later.
     */
    public int getTimeZoneDiff() {
        return getTimeZoneOffset() - DateUtil.getTimeZoneOffset(entryStart);
    }

    /**
     * Integer division floors to the whole minute for non-negative times, so 125,000 becomes
     * 120,000.
     */
    public long getEntryStartTruncated() {
        return (entryStart / 60000) * 60000;
    }

    public long getEntryEndTruncated() {
        return (entryEnd / 60000) * 60000;
    }

    public long getDurationMillis() {
        return entryEnd - entryStart;
    }

    /**
     * Uses the truncated ends, so it can differ from getDurationMillis. For example, start 59,000
     * and end 61,000 give 60,000 here instead of 2,000.
     */
    public long getDurationTruncatedMillis() {
        return getEntryEndTruncated() - getEntryStartTruncated();
    }

    /**
     * Rejects an end before the start with IllegalArgumentException and leaves both fields
     * untouched. Equal values, meaning a zero-length entry, are accepted.
     */
    public void setEntryStartEnd(final long entryStart, final long entryEnd) {

        if (entryEnd < entryStart) {
            throw new IllegalArgumentException("setEntryStartEnd() - entryStart muss vor entryEnd liegen " +
                    " - entryStart = " + entryStart + " |  entryEnd = " + entryEnd + " | entryID = " + entryID);
        }

        this.entryStart = entryStart;
        this.entryEnd = entryEnd;
    }

    public long getEntryCenter() {

        // Halves each value before adding, so the sum cannot overflow a long. With two odd values
        // the result is 1 ms below the exact mean; for example, 3 and 5 give 1 + 2 = 3.
        long entryCenter = (entryStart / 2) + (entryEnd / 2);

        return entryCenter;
    }

    public Project getProject() {
        return project;
    }

    public String getTask() {
        return task;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getTaskdetail() {
        return taskdetail;
    }

    public boolean isTaskdetailFavor() {
        return taskdetailFavor;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public void setTaskdetail(String taskdetail) {
        this.taskdetail = taskdetail;
    }

    public void setTaskdetailFavor(boolean taskdetailFavor) {
        this.taskdetailFavor = taskdetailFavor;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isTakeServerStopTime() {
        return takeServerStopTime;
    }

    public void setTakeServerStopTime(boolean takeServerStopTime) {
        this.takeServerStopTime = takeServerStopTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Entries where exactly one id is null differ. If both ids are set and not both empty, the ids
     * decide. When both are null or both empty, project, task and taskdetail are compared instead,
     * so two id-less entries for the same project, task and detail are equal.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entry entry = (Entry) o;
        if (entryID != null && entry.entryID == null) return false;
        if (entryID == null && entry.entryID != null) return false;
        if (entryID != null && !(entryID.isEmpty() && entry.entryID.isEmpty())) {
            return entryID.equals(entry.entryID);
        } else {
            if (!project.equals(entry.project)) return false;
            if (!task.equals(entry.task)) return false;
            if (!taskdetail.equals(entry.taskdetail)) return false;
            return true;
        }
    }

    @Override
    public int hashCode() {
        return entryID.hashCode();
    }

    /**
     * Object.clone copies every field, including times, flags and id. Project and text fields stay
     * shared with the original, while both RectF shapes are replaced by new empty ones. Entry
     * implements Cloneable, so CloneNotSupportedException is only rethrown unchecked and callers
     * need no try block.
     */
    @Override
    public final Entry clone() {
        try {
            Entry clone = (Entry) super.clone();
            clone.project = project;
            clone.task = task;
            clone.taskdetail = taskdetail;
            clone.shape = new RectF();
            clone.shapeForTimeLine = new RectF();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Trims the detail and turns each newline into a space, giving a single-line form.
     */
    public String getShortTaskdetail() {
        return taskdetail.trim().replace("\n", " ");
    }

    /**
     * Floors both times to the minute in place. Flooring keeps their order, so end stays at or
     * after start.
     */
    public void truncateSeconds() {
        entryStart = (entryStart / 60000) * 60000;
        entryEnd = (entryEnd / 60000) * 60000;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "entryID=" + entryID +
                ", project='" + project + '\'' +
                ", task='" + task + '\'' +
                ", taskdetail='" + taskdetail + '\'' +
                ", start='" + new Date(entryStart) + '\'' +
                ", end='" + new Date(entryEnd) + '\'' +
                '}';
    }
}
