package ch.talnofen.tm.androidtimerecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.preference.PreferenceManager;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The export of all entries as one row with one "ExportString" column, built by ExportCursor from
 * the same full load of domains, projects, tasks and entries that TimeRecorderProvider's export_job
 * query makes. Column delimiter, date/time layout and encoding settings are those of the export
 * preferences; no extra columns, no name filter and no time range.
 */
public class ExportStringCursor extends CursorWrapper
{
    public ExportStringCursor(final Context context)
    {
        super(createExportCursor(context));
    }

    private static Cursor createExportCursor(final Context context)
    {
        final ContentResolver contentResolver = context.getContentResolver();

        final HashMap<String, Domain> domainsById = TimeRecorderProvider.loadDomains(
                contentResolver.query(TimeRecorderProvider.Domain.CONTENT_URI, null, null, null, null));
        final HashMap<String, Project> projectsById = TimeRecorderProvider.loadProjects(
                contentResolver.query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null), domainsById);
        final HashMap<String, Task> tasksById = TimeRecorderProvider.loadTasks(null,
                contentResolver.query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null), projectsById);
        final List<Entry> entries = TimeRecorderProvider.loadEntries(
                contentResolver.query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null), tasksById);

        final HashMap<String, ArrayList<Task>> tasksByProjectId = new HashMap<String, ArrayList<Task>>();
        for (Project project : projectsById.values())
        {
            tasksByProjectId.put(project.getProjectID(), new ArrayList<Task>());
        }
        // loadTasks keeps only tasks whose project was loaded, so every task finds its list.
        for (Task task : tasksById.values())
        {
            tasksByProjectId.get(task.getProject().getProjectID()).add(task);
        }

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return new ExportCursor(context,
                domainsById,
                projectsById,
                tasksByProjectId,
                entries,
                preferences.getString("csv_column_delimiter", ","),
                preferences.getBoolean("cvs_unravel_date_and_time", false),
                false,
                false,
                false,
                false,
                null,
                null,
                null,
                null,
                null);
    }
}
