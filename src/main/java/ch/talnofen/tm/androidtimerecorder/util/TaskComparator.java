/*
 * Orders tasks case-insensitively by task text, placing nulls before non-null tasks and treating
 * two nulls as equal.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import ch.talnofen.tm.androidtimerecorder.model.Task;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class TaskComparator implements Comparator<Task> {

    @Override
    public int compare(@Nullable Task task1, @Nullable Task task2) {
        if ((task1 == null) && (task2 == null)) {
            return 0;
        } else if ((task1 != null) && (task2 == null)) {
            return 1;
        } else if ((task1 == null)) {
            return -1;
        } else {
            return task1.getTask().compareToIgnoreCase(task2.getTask());
        }
    }

}
