/*
 * Holds a predefined time range as start and end values in milliseconds, together with an id and a
 * PredefinedEntryType. The range is checked by the constructor and by every setEntryStartEnd call,
 * so start never exceeds end, and truncateSeconds rounds both values down to whole minutes without
 * breaking that order. getHumanReadableInterval adds the two values to a base that DateUtil
 * derives from the current time and formats them as a time span. compareTo sorts entries by start,
 * then by end.
 */
package ch.talnofen.tm.androidtimerecorder.model;

import android.content.Context;

import ch.talnofen.tm.androidtimerecorder.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;

public class PredefinedEntry implements Cloneable, Comparable<PredefinedEntry> {

    private long predefinedEntryId;
    private long predefinedEntryStart;
    private long predefinedEntryEnd;
    private PredefinedEntryType predefinedEntryType;

    public PredefinedEntry(long predefinedEntryId, long entryStart, long entryEnd, PredefinedEntryType predefinedEntryType) {
        this.predefinedEntryId = predefinedEntryId;
        this.predefinedEntryType = predefinedEntryType;
        // Routing through setEntryStartEnd makes a reversed range throw IllegalArgumentException
        // from the constructor; equal start and end are accepted as an empty range.
        setEntryStartEnd(entryStart, entryEnd);
    }

    public long getPredefinedEntryId() {
        return predefinedEntryId;
    }

    public void setPredefinedEntryId(long predefinedEntryId) {
        this.predefinedEntryId = predefinedEntryId;
    }

    /**
     * @param predefinedEntryEnd muss nach predefinedEntryStart sein
     * @param predefinedEntryStart muss vor predefinedEntryEnd sein
     * @throws IllegalArgumentException wenn predefinedEntryEnd vor predefinedEntryStart ist
     */
    public void setEntryStartEnd(long predefinedEntryStart, long predefinedEntryEnd) {
        if (predefinedEntryEnd < predefinedEntryStart) {
            throw new IllegalArgumentException("predefinedEntryEnd must be after predefinedEntryStart");
        }
        this.predefinedEntryStart = predefinedEntryStart;
        this.predefinedEntryEnd = predefinedEntryEnd;
    }

    /**
     * @return ungerechnete Start Zeit
     */
    public long getPredefinedEntryStart() {
        return predefinedEntryStart;
    }

    /**
     * @return ungerechnete Ende
     */
    public long getPredefinedEntryEnd() {
        return predefinedEntryEnd;
    }

    public String getHumanReadableInterval(Context context) {
        // The stored values are added as millisecond offsets to a base that DateUtil.getDateFast
        // derives from the current time with its other three arguments set to zero.
        long start = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0) + predefinedEntryStart;
        long end = DateUtil.getDateFast(System.currentTimeMillis(), 0, 0, 0) + predefinedEntryEnd;
        // Follows the device's 12- or 24-hour setting, read through the given Context.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return timeFormat.format(new Date(start)) + " - " + timeFormat.format(new Date(end));
    }

    public PredefinedEntryType getPredefinedEntryType() {
        return predefinedEntryType;
    }

    @Override
    public final PredefinedEntry clone() {
        try {
            PredefinedEntry clone = (PredefinedEntry) super.clone();
            clone.predefinedEntryType = predefinedEntryType; // sollte gemäss doc automatisch passieren
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // nie, da wir Cloneable implementiert haben
        }
    }

    /**
     * Sekunden abschneiden.
     */
    public void truncateSeconds() {
        // Integer division drops the part below a minute: 3,725,000 ms becomes 62 * 60000 =
        // 3,720,000. Negative values round toward zero, and since this rounding never reverses
        // order, start stays at or below end.
        predefinedEntryStart = (predefinedEntryStart / 60000L) * 60000L;
        predefinedEntryEnd = (predefinedEntryEnd / 60000L) * 60000L;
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
    public int compareTo(PredefinedEntry predefinedEntry) {
        // Orders by start, then by end; id and type are ignored, so two entries with the same
        // range compare as 0.
        if (predefinedEntryStart < predefinedEntry.predefinedEntryStart) {
            return -1;
        } else if (predefinedEntryStart > predefinedEntry.predefinedEntryStart) {
            return 1;
        } else {
            if (predefinedEntryEnd < predefinedEntry.predefinedEntryEnd) {
                return -1;
            } else if (predefinedEntryEnd > predefinedEntry.predefinedEntryEnd) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
