/*
 * Orders timelines so that the overall project from DataMediator comes first, then the others by
 * ascending sort order, and then by title ignoring case.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class EntryTimelineComparator implements Comparator<EntryTimeline> {
  @Override
  public int compare(@NotNull EntryTimeline o1, @NotNull EntryTimeline o2) {
    // Projects are compared by identity. If both timelines hold the overall project, the
    // comparison falls through to sort order and title.
    if (o1.getProject() == DataMediator.INSTANCE.getOverallProject()
        && o2.getProject() != DataMediator.INSTANCE.getOverallProject()) {
      return -1;
    } else if (o1.getProject() != DataMediator.INSTANCE.getOverallProject()
        && o2.getProject() == DataMediator.INSTANCE.getOverallProject()) {
      return 1;
    } else {
      if (o1.getProject().getSortOrder() < o2.getProject().getSortOrder()) {
        return -1;
      } else if (o1.getProject().getSortOrder() > o2.getProject().getSortOrder()) {
        return 1;
      } else {
        return o1.getProject().getTitle().compareToIgnoreCase(o2.getProject().getTitle());
      }
    }
  }
}
