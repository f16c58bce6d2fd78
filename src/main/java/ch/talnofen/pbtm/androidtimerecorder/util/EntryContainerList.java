/*
 * Keeps EntryContainer objects in an array sorted by getDayStart, with one entry per day start, so
 * lookups by time are binary searches. put replaces an entry with the same day start, or shifts
 * later entries right to make room. The array starts at 200 slots and doubles when full. Lookup
 * and removal by millis load the single reused probe tempEC and search for its day start, so calls
 * on one list must not overlap across threads.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import ch.talnofen.pbtm.androidtimerecorder.EntryContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class EntryContainerList {

    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = "EntryContainerList";

    /**
     * Orders by day start, treating null as 0. It returns exactly -1, 0 or 1, which put relies on
     * when it tests for 1.
     */
    public static final Comparator<EntryContainer> ENTRY_CONTAINER_COMPARATOR = new Comparator<EntryContainer>() {
        @Override
        public int compare(EntryContainer o1, EntryContainer o2) {
            long d1 = 0;
            if (o1 != null) {
                d1 = o1.getDayStart();
            }
            long d2 = 0;
            if (o2 != null) {
                d2 = o2.getDayStart();
            }

            return (d1 < d2) ? -1 : (d1 > d2) ? 1 : 0;
        }
    };

    private EntryContainer[] values;

    private EntryContainer tempEC;

    private int size;

    public EntryContainerList() {
        this.values = new EntryContainer[200];
        this.tempEC = new EntryContainer(0);
    }

    /**
     * Copies the array but not its elements, so both lists share the same EntryContainer objects
     * while later puts and removals stay separate.
     */
    public EntryContainerList(EntryContainerList entryContainers) {
        this.values = new EntryContainer[entryContainers.values.length];
        this.size = entryContainers.size;
        System.arraycopy(entryContainers.values, 0, this.values, 0, entryContainers.values.length);
        this.tempEC = new EntryContainer(0);
    }

    /**
     * The index follows the binarySearch encoding: a found slot is replaced in place, and a
     * negative value -(p+1) means insert at p. A value later than the last entry skips the search
     * and appends: index -size-1 gives p = size, e.g. size 3 gives -4 and p = 3.
     */
    public void put(EntryContainer value) {
        int index;
        if (size == 0) {
            index = -1;
        } else {
            if ((size > 0) && (ENTRY_CONTAINER_COMPARATOR.compare(value, values[size - 1]) == 1)) {
                index = -size - 1;
            } else {
                index = binarySearch(values, 0, size, value, ENTRY_CONTAINER_COMPARATOR);
                if (index >= 0) {
                    values[index] = value;
                    return;
                }
            }
        }
        // When the array is full, capacity doubles before the shift.
        if (size == values.length) {
            EntryContainer[] newValues = new EntryContainer[values.length * 2];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        int insertionPoint = -(index + 1);
        if (insertionPoint <= size) {
            System.arraycopy(values, insertionPoint, values, insertionPoint + 1, size - insertionPoint);
        }
        values[insertionPoint] = value;
        size++;
    }

    public void clear() {
        size = 0;
        Arrays.fill(values, null);
    }

    /**
     * Shifts later entries left by one; index must be below size, which is not checked.
     */
    public void remove(int index) {
        if ((size == 1) && (index == 0)) {
            values[0] = null;
            size--;
        } else {
            System.arraycopy(values, index + 1, values, index, size - index - 1);
            size--;
        }
    }

    public int size() {
        return size;
    }

    public EntryContainer get(int index) {
        return values[index];
    }

    /**
     * Removes only an entry whose day start equals the probe's; if nothing matches, nothing
     * happens.
     */
    public void removeAtMillis(long millis) {
        tempEC.setEntryCenter(millis);

        int index = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);
        if (index >= 0) {
            remove(index);
        }
    }

    /**
     * Returns null when no entry has the probe's day start.
     */
    @Nullable
    public EntryContainer getAtMillis(long millis, boolean millisIsDayStart) {
        if (millisIsDayStart) {
            tempEC.setDayStart(millis, millisIsDayStart);
        } else {
            tempEC.setEntryCenter(millis);
        }

        int index = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);
        return (index >= 0) ? values[index] : null;
    }

    /**
     * Both bounds are inclusive and must lie within the array.
     */
    public void addAllValuesTo(int startIndex, int endIndex, ArrayList<EntryContainer> entryContainerCollection) {
        for (int i = startIndex; i <= endIndex; i++) {
            entryContainerCollection.add(values[i]);
        }
    }

    /**
     * Binary search over [fromIndex, toIndex). Returns the index of a match, or -(insertion point
     * + 1), so a miss is always negative. If several entries share a day start, any one of them
     * may be returned.
     */
    private static int binarySearch(EntryContainer[] a, int fromIndex, int toIndex, EntryContainer key,
                                    Comparator<EntryContainer> c) {
        int low = fromIndex;
        int high = toIndex - 1;

        int i;
        while (low <= high) {
            i = (low + high) >>> 1;
            EntryContainer midVal = a[i];

            int cmp = c.compare(midVal, key);

            if (cmp < 0) {
                low = i + 1;
            } else if (cmp > 0) {
                high = i - 1;
            } else {
                return i; // key found
            }
        }
        i = -(low + 1);
        return i;  // key not found.
    }

    /**
     * calcStartEndMillis chooses how the probe is loaded from millis. The method finds the
     * matching slot or the insertion point, adds offset and clamps the result to [0, size-1]. E.g.
     * size 5, insertion point 5, offset 0 gives 4; insertion point 1, offset -2 gives 0. On an
     * empty list with an offset of 0 or more it returns -1.
     */
    public int getIndex(long millis, int offset, boolean calcStartEndMillis) {
        if (calcStartEndMillis) {
            tempEC.setEntryCenter(millis);
        } else {
            tempEC.setDayStart(millis, true);
        }

        int i = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);
        if (i < 0) {
            i = -i - 1;
        }

        int index = Math.abs(i) + offset;
        if (index < 0) {
            index = 0;
        } else if (index > size - 1) {
            index = size - 1;
        }
        return index;
    }

}
