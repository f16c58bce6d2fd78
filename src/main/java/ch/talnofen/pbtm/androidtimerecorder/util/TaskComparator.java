/*
 * Orders Task objects by their task text, ignoring case, and puts null before any non-null Task,
 * so nulls sort first.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import ch.talnofen.pbtm.androidtimerecorder.model.Task;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class TaskComparator implements Comparator<Task> {

    @Override
    public int compare(@Nullable Task t1, @Nullable Task t2) {
        if ((t1 == null) && (t2 == null)) {
            return 0;
        }

        if ((t1 != null) && (t2 == null)) {
            return 1;
        }

        // Both-null and only-t2-null have already returned, so t2 is non-null here.
        if (t1 == null) {
            return -1;
        }

        return t1.getTask().compareToIgnoreCase(t2.getTask());
    }

}
