/*
 * Keeps EntryContainers in a growable array ordered by getDayStart, at most one per day start, and
 * finds them by binary search. Time-based lookups set one reusable probe container, tempEC, and
 * search for it, so they all mutate shared state and must not overlap. remove and clear null freed
 * slots, keeping slots past size null for the full-array scans by entry ID.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.EntryContainer;
import ch.talnofen.tm.androidtimerecorder.model.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * A List that contains EntryContainers which are kept sorted ascending by their day start.
 */
public class EntryContainerList
{
  private static final String TAG = "EntryContainerList";

  public static final Comparator<EntryContainer> ENTRY_CONTAINER_COMPARATOR = new Comparator<EntryContainer>()
  {
    // Null containers compare as day start 0; results are exactly -1, 0 or 1, which put's test for
    // 1 relies on.
    public int compare(EntryContainer a, EntryContainer b)
    {
      long aMillis = a != null ? a.getDayStart() : 0;
      long bMillis = b != null ? b.getDayStart() : 0;

      return (aMillis < bMillis ? -1 : (aMillis > bMillis ? 1 : 0));
    }
  };

  private EntryContainer[] values;

  private int size;

  private EntryContainer tempEC;

  public EntryContainerList()
  {
    values = new EntryContainer[200];
    tempEC = new EntryContainer(0);
  }

  /**
   * Copies the references only, so both lists share the same container objects but can change
   * independently.
   */
  public EntryContainerList(EntryContainerList toClone)
  {
    values = new EntryContainer[toClone.values.length];

    this.size = toClone.size;

    System.arraycopy(toClone.values, 0, values, 0, toClone.values.length);

    tempEC = new EntryContainer(0);
  }

// -------------------------------------------------------------------------------------------

  public void put(EntryContainer value)
  {
    int pos = -1;

    if (size == 0)
    {
      pos = -1;
    }
    else if (size > 0 && ENTRY_CONTAINER_COMPARATOR.compare(value, values[size - 1]) == 1)
    {
      // A value after the last element is appended without searching; -size-1 decodes to
      // insertIndex equal to size.
      pos = -size - 1;
    }
    else
    {
      pos = binarySearch(values, 0, size, value, ENTRY_CONTAINER_COMPARATOR);

      // An equal day start replaces the stored container rather than adding a second.
      if (pos >= 0)
      {
        values[pos] = value;
        return;
      }
    }

    // value was not contained in set of values, so we have to reorder
    if (size == values.length)
    {
      // Capacity doubles when full, for example 200 to 400.
      EntryContainer[] newArray = new EntryContainer[values.length * 2];

      System.arraycopy(values, 0, newArray, 0, size);

      values = newArray;
    }

    // Decodes -(insertion point)-1 back to the insertion point; an empty list gives pos -1 and
    // index 0.
    int insertIndex = -(pos + 1);

    if (insertIndex <= size)
    {
      // Shifts the tail right to open the slot; nothing moves when inserting at size.
      System.arraycopy(values, insertIndex, values, insertIndex + 1, size - insertIndex);
    }

    values[insertIndex] = value;

    size++;
  }

  // -------------------------------------------------------------------------------------------

  public void clear()
  {
    size = 0;

    Arrays.fill(values, null);
  }

  public void remove(int index)
  {
    if (size == 1 && index == 0)
    {
      values[0] = null;

      size--;
    }
    else
    {
      // Shifts the tail left over the removed slot and nulls the freed last one; callers must pass
      // an index below size.
      System.arraycopy(values, index + 1, values, index, size - index - 1);

      values[--size] = null;
    }
  }

  public int size()
  {
    return size;
  }

  public EntryContainer get(int index)
  {
    return values[index];
  }

  // -------------------------------------------------------------------------------------------

  public void removeAtMillis(long millis)
  {
    // The probe is set with setEntryCenter but matched by getDayStart, so only a container whose
    // day start equals the probe's is removed.
    tempEC.setEntryCenter(millis);

    int pos = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);

    if (pos >= 0)
    {
      remove(pos);
    }
  }

  public EntryContainer getAtMillis(long millis, boolean dayCenter)
  {
    if (dayCenter)
    {
      // Either setter positions the probe; only an exact day-start match is returned, otherwise
      // null.
      tempEC.setDayStart(millis, dayCenter);
    }
    else
    {
      tempEC.setEntryCenter(millis);
    }

    int pos = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);

    if (pos >= 0)
    {
      return values[pos];
    }
    else
    {
      return null;
    }
  }

  public EntryContainer getByEntryId(String entryID)
  {
    if (values != null)
    {
      // Scans the whole backing array in day order, skipping null slots; the first container
      // holding the ID wins.
      for (EntryContainer entryContainer : values)
      {
        if (entryContainer != null)
        {
          for (Entry entry : entryContainer.getEntries())
          {
            if (entry.getEntryID().equals(entryID))
            {
              return entryContainer;
            }
          }
        }
      }
    }

    return null;
  }

  public Entry getEntry(String entryID)
  {
    if (values != null)
    {
      for (EntryContainer entryContainer : values)
      {
        if (entryContainer != null)
        {
          for (Entry entry : entryContainer.getEntries())
          {
            if (entry.getEntryID().equals(entryID))
            {
              return entry;
            }
          }
        }
      }
    }

    return null;
  }

  public void addAllValuesTo(int startIndex, int endIndexAfterEnd, ArrayList<EntryContainer> values)
  {
    // Both bounds are inclusive; indexes at or past size add null slots.
    for (int i = startIndex; i <= endIndexAfterEnd; i++)
    {
      values.add(this.values[i]);
    }
  }

  // --------------------------------------------------------------------------------

  private static int binarySearch(EntryContainer[] list, int fromIndex, int toIndex, EntryContainer key, Comparator<EntryContainer> c)
  {
    int low = fromIndex;
    int high = toIndex - 1;

    while (low <= high)
    {
      // The unsigned shift halves the sum without overflowing into a negative index.
      int mid = (low + high) >>> 1;

      EntryContainer midVal = list[mid];
      int cmp = c.compare(midVal, key);

      if (cmp < 0)
      {
        low = mid + 1;
      }
      else if (cmp > 0)
      {
        high = mid - 1;
      }
      else
      {
        return mid; // key found
      }
    }

    // A miss returns minus the insertion point minus one, so results are negative exactly when not
    // found.
    return -(low + 1); // key not found.
  }

  // --------------------------------------------------------------------------------

  public int getIndex(long entryOrDay, int offset, boolean entryCenter)
  {
    if (entryCenter)
    {
      tempEC.setEntryCenter(entryOrDay);
    }
    else
    {
      tempEC.setDayStart(entryOrDay, true);
    }

    int index = binarySearch(values, 0, size, tempEC, ENTRY_CONTAINER_COMPARATOR);

    // A miss becomes its insertion point, then offset is added and the result clamped to
    // 0..size-1: with size 10, insertion point 10 and offset 0 give 9, index 1 with offset -3
    // gives 0, and an empty list returns -1.
    index = (index < 0) ? -index - 1 : index;

    index = Math.abs(index);

    index += offset;

    if (index < 0)
    {
      return 0;
    }

    if (index > size - 1)
    {
      return size - 1;
    }

    return index;
  }

  public void calculateEntryCenter()
  {
    // Containers without entries keep their current center as the base for the new one.
    for (EntryContainer entryContainer : values)
    {
      if (entryContainer != null)
      {
        long earliestStart = Long.MAX_VALUE;

        for (Entry entry : entryContainer.getEntries())
        {
          if (entry.getEntryStartMovedToCurrentTimeZone() < earliestStart)
          {
            earliestStart = entry.getEntryStartMovedToCurrentTimeZone();
          }
        }

        if (earliestStart == Long.MAX_VALUE)
        {
          // no entries: fall back to the current entry center
          earliestStart = entryContainer.getEntryCenter();
        }

        if (Logger.DEBUG) Logger.debug(TAG, "calculateEntryCenter(): OLD entryContainer.getEntryCenter() = " + new Date(entryContainer.getEntryCenter()));

        // The new center comes from the earliest entry start via DateUtil.getDateFast with 12, 0,
        // 0.
        entryContainer.setEntryCenter(DateUtil.getDateFast(earliestStart, 12, 0, 0));

        if (Logger.DEBUG) Logger.debug(TAG, "calculateEntryCenter(): NEW entryContainer.getEntryCenter() = " + new Date(entryContainer.getEntryCenter()));
      }
    }
  }
}
