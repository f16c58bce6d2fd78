/*
 * Orders entry timelines so the overall project's timeline comes first. The rest follow by
 * ascending project sort order, and equal sort orders are broken by case-insensitive project name.
 */
package ch.talnofen.tm.androidtimerecorder;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class EntryTimelineComparator implements Comparator<EntryTimeline> {

    @Override
    public int compare(@NotNull EntryTimeline o1, @NotNull EntryTimeline o2) {
        // Checks identity against the mediator's overall project; when both or neither are that
        // project, control falls through to the sort-order rules.
        if (o1.getProject() == DataMediator.INSTANCE.getOverallProject() && o2.getProject() != DataMediator.INSTANCE.getOverallProject()) {
            return -1;
        } else if (o1.getProject() != DataMediator.INSTANCE.getOverallProject() && o2.getProject() == DataMediator.INSTANCE.getOverallProject()) {
            return 1;
        }

        if (o1.getProject().getSortOrder() < o2.getProject().getSortOrder()) {
            return -1;
        } else if (o1.getProject().getSortOrder() > o2.getProject().getSortOrder()) {
            return 1;
        } else {
            return o1.getProject().getName().compareToIgnoreCase(o2.getProject().getName());
        }
    }

}
