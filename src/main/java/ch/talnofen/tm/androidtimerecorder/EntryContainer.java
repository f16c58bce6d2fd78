/*
 * Holds the entries of one day, sorted by start and then end in the current time zone, with the
 * sort redone after each change made through its own methods. The day bounds come from a center
 * timestamp, either in the constructor or when the center is moved. Totals add up truncated
 * durations in milliseconds, convert to seconds once, and can be filtered by task and recording
 * state. The public shape, translate and scale fields are state kept for callers.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.graphics.RectF;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Duration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntryContainer  {
  /**
   * Returned directly by getEntries, so changes made through that list skip the re-sort.
   */
  private ArrayList<Entry> entries = new ArrayList<>();
  private long entryCenter;
  private long dayStart;
  private long dayEnd;
  public final RectF shape;
  public double translateX;
  public double translateY;
  public double scale1;
  public double scale2;

  /**
   * Orders by start, then by end when starts are equal; entries equal in both give 0 and, because
   * Collections.sort is stable, keep their insertion order.
   */
  private static final Comparator<Entry> comparator = new Comparator<Entry>() {
    @Override
    public int compare(Entry lhs, Entry rhs) {
      if (lhs.getEntryStartMovedToCurrentTimeZone() < rhs.getEntryStartMovedToCurrentTimeZone()) {
        return -1;
      } else if (lhs.getEntryStartMovedToCurrentTimeZone() > rhs.getEntryStartMovedToCurrentTimeZone()) {
        return 1;
      } else if (lhs.getEntryEndMovedToCurrentTimeZone() < rhs.getEntryEndMovedToCurrentTimeZone()) {
        return -1;
      } else if (lhs.getEntryEndMovedToCurrentTimeZone() > rhs.getEntryEndMovedToCurrentTimeZone()) {
        return 1;
      }
      return 0;
    }
  };

  public EntryContainer(long containerCenter) {
    entryCenter = containerCenter;
    dayStart = DateUtil.getDateFast(containerCenter, 0, 0, 0);
    // Hour 24 gives the next day's midnight, the day's upper bound.
    dayEnd = DateUtil.getDateFast(containerCenter, 24, 0, 0);
    scale1 = 1;
    scale2 = 1;
    shape = new RectF(0, 0, 1, 1);
  }

  public ArrayList<Entry> getEntries() {
    return entries;
  }

  /**
   * Sorting again after every single add costs O(n log n) per call.
   */
  public boolean add(final Entry arg0) {
    boolean addresult = entries.add(arg0);
    Collections.sort(entries, comparator);
    return addresult;
  }

  public void addAll(final Collection<Entry> arg0) {
    entries.addAll(arg0);
    Collections.sort(entries, comparator);
  }

  public boolean remove(final Entry object) {
    boolean removeresult = entries.remove(object);
    Collections.sort(entries, comparator);
    return removeresult;
  }

  /**
   * Removes the first entry equal to the argument, if any, then adds it again so changed times are
   * re-sorted; an entry not in the list is simply added.
   */
  public void replace(Entry object) {
    entries.remove(object);
    entries.add(object);
    Collections.sort(entries, comparator);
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
   * Only changes dayStart and refuses to run unless confirmed is true; dayEnd stays as it was.
   */
  public void setDayStart(long dayStart, boolean confirmed) {
    if (!confirmed) {
      throw new IllegalArgumentException("Don't do this!");
    }
    this.dayStart = dayStart;
  }

  public void setEntryCenter(long entryCenter) {
    this.entryCenter = entryCenter;
    dayStart = DateUtil.getDateFast(entryCenter, 0, 0, 0);
    dayEnd = DateUtil.getDateFast(entryCenter, 24, 0, 0);
  }

  /**
   * With keepDayBounds true only the center moves and the day bounds stay unchanged.
   */
  public void setEntryCenter(final long entryCenter, boolean keepDayBounds) {
    this.entryCenter = entryCenter;
    if (!keepDayBounds) {
      dayStart = DateUtil.getDateFast(entryCenter, 0, 0, 0);
      dayEnd = DateUtil.getDateFast(entryCenter, 24, 0, 0);
    }
  }

  /**
   * True whenever the list is not empty; the entries themselves are not checked.
   */
  public boolean hasVisibleEntries() {
    return !entries.isEmpty();
  }

  public Duration getTotalTime() {
    long total = 0;
    for (int i = 0, N = entries.size(); i < N; i++) {
      total += entries.get(i).getDurationTruncatedMillis();
    }
    // Dividing once after summing loses less: two entries of 1,500 ms total 3 s, not 2.
    total /= 1000;
    return new Duration((int) total);
  }

  /**
   * An entry counts when a task in the shared task list has its task id and that task is in
   * searchTasks; the break stops the loop so each entry is counted at most once.
   */
  public Duration getTotalTime(List<Task> searchTasks, boolean includeRecording) {
    List<Task> tasks = DataMediator.INSTANCE.getTasks();
    long total = 0;

    for (Entry entry : entries) {
      // Recording entries are left out unless includeRecording is true.
      if (!includeRecording && entry.isRecording()) {
        continue;
      }
      for (Task task : tasks) {
        if (entry.getTaskID().equals(task.getTaskID()) && searchTasks.contains(task)) {
          total += entry.getDurationTruncatedMillis();
          break;
        }
      }
    }
    total /= 1000;
    return new Duration((int) total);
  }

  public int getTotalTimeSeconds() {
    long total = 0;
    for (int i = 0, N = entries.size(); i < N; i++) {
      total += entries.get(i).getDurationTruncatedMillis();
    }
    total /= 1000;
    return (int) total;
  }

  /**
   * Unlike the list-based getTotalTime, the caller supplies the task list, the first task whose id
   * matches decides even when it is not searched, and recording entries are not left out.
   */
  public int getTotalTimeSeconds(List<Task> searchTasks, List<Task> tasks) {
    long total = 0;
    for (int i = 0, N = entries.size(); i < N; i++) {
      Entry entry = entries.get(i);
      for (Task task : tasks) {
        if (entry.getTaskID().equals(task.getTaskID())) {
          if (searchTasks.contains(task)) {
            total += entry.getDurationTruncatedMillis();
          }
          break;
        }
      }
    }
    total /= 1000;
    return (int) total;
  }

}
