/*
 * Models a project that belongs to a Domain, with equals and hashCode resting only on projectID.
 * Besides name, sort and sync data, it keeps a bit set of flags and two Paint objects tinted with
 * the project color. Those Paints are copied from shared templates in TimeRecorderColors and
 * recolored by setColor. clone gives each copy its own Paints, so recoloring one project leaves
 * the other untouched. getNameStated prefixes the name with a marker when the project or its
 * domain is NO_SYNC_DELETED.
 */
package ch.talnofen.tm.androidtimerecorder.model;

import android.graphics.Color;
import android.graphics.Paint;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderColors;

public class Project implements Cloneable {

    /**
     * Bit value for the flags field, tested with isFlagSet and changed with addFlag and
     * removeFlag.
     */
    public static final int FLAG_PARALLEL_RECORDING = 1;

    private Domain domain;
    private String projectID;
    private String name;
    private String extra1;
    private String extra2;
    private ProjectState projectState;
    boolean active = true;
    private int sortOrder;
    private int color;

    /* Paints in der Farbe dieses Projekts */
    private Paint entryFillNewPaint;
    private Paint entryOutlineNewPaint;

    private int flags;

    private String lastChange;
    private SyncState syncState;

    private boolean summaryProject;

    /**
     * Not a constructor parameter, so every new project starts expanded; clone carries over the
     * current value.
     */
    private boolean tasksExpanded = true;

    public Project(Domain domain, String name, String projectID, String extra1, String extra2, int sortOrder, boolean active, int color, ProjectState projectState, SyncState syncState, boolean summaryProject, int flags) {
        this.domain = domain;
        this.name = name;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.projectID = projectID;
        this.sortOrder = sortOrder;
        this.color = color;
        this.projectState = projectState;
        this.syncState = syncState;
        this.summaryProject = summaryProject;
        this.flags = flags;
        this.active = active;

        // Copying the shared template Paints keeps later setColor calls from changing the
        // templates. Only the RGB parts of color are used; the alpha comes from the
        // TimeRecorderColors constants.
        entryFillNewPaint = new Paint(TimeRecorderColors.entryFillPaint);
        entryFillNewPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectEntryFillPaint, Color.red(color), Color.green(color), Color.blue(color)));
        entryOutlineNewPaint = new Paint(TimeRecorderColors.entryOutlinePaint);
        entryOutlineNewPaint.setColor(Color.argb(TimeRecorderColors.alphaValueProjectOutlinePaint, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // Recolors the existing Paint objects in place, so any holder of the references returned
        // by the paint getters sees the change.
        entryFillNewPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        entryOutlineNewPaint.setColor(color);
    }

    public String getLastChange() {
        return lastChange;
    }

    public void setLastChange(String lastChange) {
        this.lastChange = lastChange;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Paint getEntryFillNewPaint() {
        return entryFillNewPaint;
    }

    public Paint getEntryOutlineNewPaint() {
        return entryOutlineNewPaint;
    }

    public boolean isSummaryProject() {
        return summaryProject;
    }

    public boolean isTasksExpanded() {
        return tasksExpanded;
    }

    public void setTasksExpanded(boolean tasksExpanded) {
        this.tasksExpanded = tasksExpanded;
    }

    public String getProjectID() {
        return projectID;
    }

    public String getNameStated() {
        if (syncState == SyncState.NO_SYNC_DELETED) {
            // Checked first for the project, then for the domain; domain must be non-null whenever
            // the project itself is not NO_SYNC_DELETED.
            return "\u21ae " + name;
        } else if (domain.getSyncState() == SyncState.NO_SYNC_DELETED) {
            return "\u21ae " + name;
        } else {
            return name;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public ProjectState getProjectState() {
        return projectState;
    }

    public void setProjectState(ProjectState projectState) {
        this.projectState = projectState;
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

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void addFlag(int flag) {
        // With FLAG_PARALLEL_RECORDING, flags 0 becomes 1, and any other bits stay as they are.
        this.flags = this.flags | flag;
    }

    public void removeFlag(int flag) {
        // Clears only the bits of flag: with flags 3 and flag 1, ~1 & 3 gives 2.
        this.flags = (~flag) & this.flags;
    }

    public boolean isFlagSet(int flag) {
        // True only if every bit of flag is set, so a mask of several bits needs all of them, and
        // a flag of 0 always yields true.
        return ((flags & flag) == flag);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Project project = (Project) o;

        // Only projectID counts, and name, color and the rest are ignored; a null projectID makes
        // this throw NullPointerException.
        return projectID.equals(project.projectID);
    }

    @Override
    public int hashCode() {
        // Matches equals; projectID must be non-null here as well.
        return projectID.hashCode();
    }

    @Override
    protected Project clone() throws CloneNotSupportedException {
        // CHECKSTYLE IGNORE .* FOR NEXT 1 LINE
        Project copy = (Project)super.clone();
        // super.clone copies fields shallowly, so the Paints are duplicated while domain and the
        // strings stay shared.
        copy.entryFillNewPaint = new Paint(entryFillNewPaint);
        copy.entryOutlineNewPaint = new Paint(entryOutlineNewPaint);
        return copy;
    }

    @Override
    public String toString() {
        return "Project{" +
				"projectID=" + projectID +
				", name='" + name + '\'' +
				'}';
	}
}
