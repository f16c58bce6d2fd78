/*
 * Holds a project's title, local id, tmProjectID and tmInstance strings, sort order, state, sync
 * action, summary marker and a flag bitmask. From its color it derives two Paint objects, a
 * translucent fill and a solid outline with stroke width 1, and setColor recolors both so they
 * stay in step with the color field. Equality and hashing rely on projectID alone.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

import android.graphics.Color;
import android.graphics.Paint;

import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("SpellCheckingInspection")
public class Project
    implements Cloneable
{

  /**
   * Bit for use with addFlag, removeFlag and isFlagSet on the flags field.
   */
  public static final int FLAG_PARALLEL_RECORDING = 0x1;

  @NotNull private String title;

  private long projectID;

  @NotNull private String tmProjectID;

  @NotNull private String tmInstance;

  private int sortOrder;

  private int color;

  private Paint entryFillNewPaint;

  private Paint entryOutlineNewPaint;

  @NotNull private ProjectState projectState;

  @NotNull private SynchronizeAction synchronizeAction;

  private boolean summaryProject;

  private int flags;

  public Project(@NotNull String title,
                 long projectID,
                 @NotNull String tmProjectID,
                 @NotNull String tmInstance,
                 @NotNull SynchronizeAction synchronizeAction,
                 int sortOrder,
                 int color,
                 @NotNull ProjectState projectState,
                 boolean summaryProject,
                 int flags) {
    this.title = title;
    this.projectID = projectID;
    this.tmProjectID = tmProjectID;
    this.tmInstance = tmInstance;
    this.synchronizeAction = synchronizeAction;
    this.sortOrder = sortOrder;
    this.color = color;
    this.projectState = projectState;
    this.summaryProject = summaryProject;
    this.flags = flags;

    entryFillNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Alpha 80 of 255 keeps the RGB but makes the fill about 31% opaque: color 0xFF336699 gives
    // fill 0x50336699.
    entryFillNewPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
    entryFillNewPaint.setStyle(Paint.Style.FILL);

    entryOutlineNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    entryOutlineNewPaint.setColor(color);
    entryOutlineNewPaint.setStyle(Paint.Style.STROKE);
    entryOutlineNewPaint.setStrokeWidth(1f);
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;

    // Both paints are recolored here because the constructor built them from the old color.
    entryFillNewPaint.setColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
    entryOutlineNewPaint.setColor(color);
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

  public long getProjectID() {
    return projectID;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  public void setTitle(@NotNull String title) {
    this.title = title;
  }

  public void setProjectID(long projectID) {
    this.projectID = projectID;
  }

  @NotNull
  public String getTmProjectID() {
    return tmProjectID;
  }

  public void setTmProjectID(@NotNull String tmProjectID) {
    this.tmProjectID = tmProjectID;
  }

  @NotNull
  public String getTmInstance() {
    return tmInstance;
  }

  public void setTmInstance(@NotNull String tmInstance) {
    this.tmInstance = tmInstance;
  }

  @NotNull
  public SynchronizeAction getSynchronizeAction() {
    return synchronizeAction;
  }

  public void setSynchronizeAction(@NotNull SynchronizeAction synchronizeAction) {
    this.synchronizeAction = synchronizeAction;
  }

  @NotNull
  public ProjectState getProjectState() {
    return projectState;
  }

  public void setProjectState(@NotNull ProjectState projectState) {
    this.projectState = projectState;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public void addFlag(int flag) {
    // OR sets the given bits without touching others; adding a flag that is already set changes
    // nothing.
    flags |= flag;
  }

  public void removeFlag(int flag) {
    // Clears only the bits in flag; clearing an unset flag changes nothing.
    flags &= ~flag;
  }

  public boolean isFlagSet(int flag) {
    // Every bit of flag must be set: with flags 0x1, isFlagSet(0x1) is true but isFlagSet(0x3) is
    // false, and isFlagSet(0) is always true.
    return (flags & flag) == flag;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Project project = (Project) o;

    // Title, color, state and flags are ignored; any two projects with the same projectID are
    // equal.
    return projectID == project.projectID;
  }

  @Override
  public int hashCode() {
    // Keeps only the low 32 bits of projectID, which still agrees with equals.
    return (int) projectID;
  }

  @Override
  @NotNull
  protected Project clone()
      throws CloneNotSupportedException
  {
    // The copy is shallow: the clone shares both Paint objects with this project, so setColor on
    // either one changes the paints that both return.
    return (Project) super.clone();
  }

  @NotNull
  @Override
  public String toString() {
    return "Project{" + "projectID=" + projectID + ", title='" + title + '\'' + '}';
  }

}
