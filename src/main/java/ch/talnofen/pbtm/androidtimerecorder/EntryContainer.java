/*
 * Holds the entries of one day-like time range, kept sorted by start time and then end time,
 * together with the range bounds. It also has public drawing fields (shape, scales and
 * translations) that this class only initialises. The constructor and setEntryCenter derive
 * dayStart and dayEnd from entryCenter through DateUtil.getDateFast with hours 0 and 24. Every
 * add, addAll and remove re-sorts the list, and the totals sum the truncated durations of the
 * entries.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.graphics.RectF;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Duration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class EntryContainer {
    @NotNull
    public final RectF shape;
    public double scale1;
    public double scale2;
    public double translateX;
    public double translateY;
    @NotNull
    private final ArrayList<Entry> entries = new ArrayList<Entry>();

    /**
     * Orders by entryStart and breaks ties by entryEnd. Entries equal in both compare as 0 and
     * keep their relative order because Collections.sort is stable.
     */
    @NotNull
    private final static Comparator<Entry> comparator = new Comparator<Entry>() {

        @Override
        public int compare(@NotNull Entry o1, @NotNull Entry o2) {
            if (o1.getEntryStart() < o2.getEntryStart()) {
                return -1;
            } else if (o1.getEntryStart() > o2.getEntryStart()) {
                return 1;
            } else {
                if (o1.getEntryEnd() < o2.getEntryEnd()) {
                    return -1;
                } else if (o1.getEntryEnd() > o2.getEntryEnd()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    };

    private long entryCenter;

    private long dayStart;
    private long dayEnd;

    /**
     * Returns the live list; changes made through it skip the re-sorting done by add, addAll and
     * remove.
     */
    @NotNull
    public ArrayList<Entry> getEntries() {
        return entries;
    }

    public boolean add(@NotNull Entry entry) {
        boolean ret = entries.add(entry);

        Collections.sort(entries, comparator);

        return ret;
    }

    public void addAll(@NotNull Collection<Entry> entries) {
        this.entries.addAll(entries);

        Collections.sort(this.entries, comparator);
    }

    public boolean remove(@NotNull Entry entry) {
        boolean ret = entries.remove(entry);

        Collections.sort(entries, comparator);

        return ret;
    }

    public EntryContainer(long entryCenter) {
        this.entryCenter = entryCenter;
        dayStart = DateUtil.getDateFast(entryCenter, 0, 0, 0);
        dayEnd = DateUtil.getDateFast(entryCenter, 24, 0, 0);
        this.scale1 = 1f;
        this.scale2 = 1f;
        this.shape = new RectF(0, 0, 1, 1);
    }

    public long getDayStart() {
        return dayStart;
    }

    public long getDayEnd() {
        return dayEnd;
    }

    public long getEntryCenter() {
        return entryCenter;
    }

    /**
     * Moves only dayStart, leaving entryCenter and dayEnd as they were; passing false throws
     * IllegalArgumentException instead.
     */
    public void setDayStart(long millis, boolean iKnowWhatIAmDoing) {
        if (iKnowWhatIAmDoing) {
            dayStart = millis;
        } else {
            throw new IllegalArgumentException("Don't do this!");
        }
    }

    public void setEntryCenter(long entryCenter) {
        this.entryCenter = entryCenter;
        dayStart = DateUtil.getDateFast(entryCenter, 0, 0, 0);
        dayEnd = DateUtil.getDateFast(entryCenter, 24, 0, 0);
    }

    /**
     * With ignoreStartEnd true only the centre moves, so a dayStart set through setDayStart is
     * kept.
     */
    public void setEntryCenter(long entryCenter, boolean ignoreStartEnd) {
        this.entryCenter = entryCenter;
        if (!ignoreStartEnd) {
            dayStart = DateUtil.getDateFast(entryCenter, 0, 0, 0);
            dayEnd = DateUtil.getDateFast(entryCenter, 24, 0, 0);
        }
    }

    /**
     * Returns false both for an empty container and for one holding only DELETED entries.
     */
    public boolean hasVisibleEntries() {
        final int entriesSize = entries.size();
        for (int i = 0; i < entriesSize; i++) {
            Entry entry = entries.get(i);

            if (entry.getSynchronizeAction() != SynchronizeAction.DELETED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums getDurationTruncatedMillis over every entry, DELETED ones included, and converts to
     * whole seconds. Entries of 90 and 30 minutes give 7,200,000 ms and a Duration of 7,200
     * seconds.
     */
    @NotNull
    public Duration getTotalTime() {
        long millis = 0;

        final int entriesSize = entries.size();
        for (int i = 0; i < entriesSize; i++) {
            Entry entry = entries.get(i);

            millis += entry.getDurationTruncatedMillis();
        }

        return new Duration((int) (millis / (1000)));
    }

    /**
     * The same sum as getTotalTime, returned as a plain int of seconds.
     */
    public int getTotalTimeSeconds() {
        long millis = 0;

        final int entriesSize = entries.size();
        for (int i = 0; i < entriesSize; i++) {
            Entry entry = entries.get(i);

            millis += entry.getDurationTruncatedMillis();
        }

        return (int) (millis / (1000));
    }
}
