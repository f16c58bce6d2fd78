/*
 * Describes a predefined span stored as start and end millisecond offsets, with an id and a type
 * that marks it as ENTRY or PAUSE. Start and end are set together through setEntryStartEnd, which
 * rejects an end before the start. getHumanReadableInterval turns the offsets into short time
 * strings, truncateSeconds floors them to whole minutes, and compareTo orders spans by start, then
 * end.
 */
package ch.talnofen.pbtm.androidtimerecorder.model;

import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class PredefinedEntry
    implements Cloneable, Comparable<PredefinedEntry>
{

  private long predefinedEntryId;

  private long predefinedEntryStart;

  private long predefinedEntryEnd;

  @NotNull private PredefinedEntryType predefinedEntryType;

  public PredefinedEntry(long predefinedEntryId,
                         long predefinedEntryStart,
                         long predefinedEntryEnd,
                         PredefinedEntryType predefinedEntryType) {
    this.predefinedEntryId = predefinedEntryId;
    this.predefinedEntryType = predefinedEntryType;

    // Validation runs after id and type are stored; a reversed span makes the constructor throw
    // IllegalArgumentException.
    setEntryStartEnd(predefinedEntryStart, predefinedEntryEnd);
  }

  public long getPredefinedEntryId() {
    return predefinedEntryId;
  }

  public void setPredefinedEntryId(long predefinedEntryId) {
    this.predefinedEntryId = predefinedEntryId;
  }

  public void setEntryStartEnd(long predefinedEntryStart, long predefinedEntryEnd) {
    if (predefinedEntryEnd < predefinedEntryStart) throw new IllegalArgumentException("predefinedEntryEnd must be after predefinedEntryStart");
    this.predefinedEntryStart = predefinedEntryStart;
    this.predefinedEntryEnd = predefinedEntryEnd;
  }

  public long getPredefinedEntryStart() {
    return predefinedEntryStart;
  }

  public long getPredefinedEntryEnd() {
    return predefinedEntryEnd;
  }

  public String getHumanReadableInterval() {
    // Each offset is added to what DateUtil.getDateFast returns for the current time with three
    // zero arguments; both results are formatted in the default locale's short time style and
    // joined with " - ".
    long intervalStartMillis = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0) + predefinedEntryStart;
    long intervalEndMillis = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0) + predefinedEntryEnd;

    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
    return df.format(new Date(intervalStartMillis)) + " - " + df.format(new Date(intervalEndMillis));
  }

  @NotNull
  public PredefinedEntryType getPredefinedEntryType() {
    return predefinedEntryType;
  }

  @Override
  @NotNull
  public final PredefinedEntry clone() {
    try {
      // The shallow copy already holds every field; the enum type is shared as is.
      PredefinedEntry predefinedEntry = (PredefinedEntry) super.clone();

      predefinedEntry.predefinedEntryType = predefinedEntryType;

      return predefinedEntry;
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void truncateSeconds() {
    // Example: offset 30690000 floors to 511 * 60000 = 30660000, dropping the extra 30 seconds.
    long truncatedStart = (predefinedEntryStart / 60000) * 60000;
    predefinedEntryStart = truncatedStart;

    long truncatedEnd = (predefinedEntryEnd / 60000) * 60000;
    predefinedEntryEnd = truncatedEnd;
  }

  @Override
  public String toString() {
    return "PredefinedEntry{" +
           "predefinedEntryId=" + predefinedEntryId +
           ", predefinedEntryStart=" + predefinedEntryStart +
           ", predefinedEntryEnd=" + predefinedEntryEnd +
           ", predefinedEntryType=" + predefinedEntryType +
           '}';
  }

  @Override
  public int compareTo(PredefinedEntry o) {
    // Id and type are ignored, so two spans with the same start and end compare as 0 whatever
    // their type.
    if (predefinedEntryStart < o.predefinedEntryStart) return -1;
    if (predefinedEntryStart > o.predefinedEntryStart) return 1;

    if (predefinedEntryEnd < o.predefinedEntryEnd) return -1;
    if (predefinedEntryEnd > o.predefinedEntryEnd) return 1;

    return 0;
  }
}
