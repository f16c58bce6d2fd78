package ch.talnofen.tm.androidtimerecorder.sync;
import android.database.Cursor;
import android.os.AsyncTask;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.Task;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background task whose helpers read domains, projects, tasks and entries through the activity's
 * content resolver, filtered by sync state.
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

    private TimeRecorderActivity timeRecorderActivity;

    /**
     * Returns one "domainID:projects:tasks:entries;" segment per domain. For example, a domain
     * with ID 7 that has 2 projects, 5 tasks and 12 entries gives "7:2:5:12;". Each of the three
     * counts is cached in a static map on TimeRecorderProvider and rebuilt only while that map is
     * null or empty. With an empty domains collection the maps stay empty, so they are rebuilt on
     * every call.
     */
    private String lookupTotalElementsCount(boolean noEntries, Collection<Domain> domains, Collection<ch.talnofen.tm.androidtimerecorder.model.Project> projects, HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks, Collection<ch.talnofen.tm.androidtimerecorder.model.Task> tasks, Map<String, Entry> entries) {

        if (TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.isEmpty()) {
            // When noEntries is false, the caller's entries are replaced by all NORMAL or SYNCED
            // entries from the database. Otherwise the passed map is counted as given.
            if (!noEntries) {
                entries = getEntriesFromDatabase(databaseTasks, SyncState.NORMAL, SyncState.SYNCED);
            }

            TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                // The single-element int[] acts as a mutable counter, so incrementing it needs no
                // second put. Keys are matched through Domain's equals and hashCode.
                int[] count = TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.put(domain, count);
                }

                // This is a full pass over all entries for each domain, so the cost is domains
                // times entries.
                for (Entry entry : entries.values()) {
                    if (entry.getProject().getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        if (TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.isEmpty()) {
            TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                int[] count = TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.put(domain, count);
                }

                for (ch.talnofen.tm.androidtimerecorder.model.Task task : tasks) {
                    if (task.getProject().getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        if (TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains == null || TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.isEmpty()) {
            TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains = new HashMap<>();
            for (Domain domain : domains) {
                int[] count = TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.get(domain);
                if (count == null) {
                    count = new int[] { 0 };
                    TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.put(domain, count);
                }

                for (ch.talnofen.tm.androidtimerecorder.model.Project project : projects) {
                    if (project.getDomain().equals(domain)) {
                        count[0]++;
                    }
                }

            }
        }

        // Format per domain: "domainID:projects:tasks:entries;"
        StringBuilder message = new StringBuilder();
        // Only domains in the entries map are reported. The task and project maps must hold the
        // same domains, or the lookups below return null. HashMap gives no fixed domain order in
        // the message.
        for (Domain domain : TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.keySet()) {
            int[] entriesCount = TimeRecorderProvider.mapTotalEntriesCountFromSynchronizingDomains.get(domain);
            int[] tasksCounts = TimeRecorderProvider.mapTotalTasksCountFromSynchronizingDomains.get(domain);
            int[] projectCounts = TimeRecorderProvider.mapTotalProjectsCountFromSynchronizingDomains.get(domain);
            Logger.info("AsyncSynchronizationTask", "Background-Sync: Total Entries for Domain " + domain.getName() + " (" + domain.getDomainID() + "): Projects = " + projectCounts[0] + ", Tasks: " + tasksCounts[0] + ", Entries: " + entriesCount[0]);

            message.append(domain.getDomainID()).append(":").append(projectCounts[0]).append(":").append(tasksCounts[0]).append(":").append(entriesCount[0]).append(";");
        }

        return message.toString();
    }

    /**
     * Several states are ORed together. For example, NORMAL and SYNCED give "sync_state = ? OR
     * sync_state = ?" with their codes as string arguments. Null or no states loads every row.
     */
    private HashMap<String, Domain> getDomainsFromDatabase(SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadDomains(queryCursor);
    }

    /**
     * Uses the same sync-state filter as getDomainsFromDatabase. The loaded projects are linked to
     * databaseDomains.
     */
    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsFromDatabase(HashMap<String, Domain> databaseDomains, SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadProjects(queryCursor, databaseDomains);
    }

    /**
     * Uses the same sync-state filter as getDomainsFromDatabase. The loaded tasks are linked to
     * databaseProjects.
     */
    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> getTasksFromDatabase(HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> databaseProjects, SyncState... syncStates) {
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, null, null, null);
        }
        return TimeRecorderProvider.loadTasks(null, queryCursor, databaseProjects);
    }

    /**
     * Uses the same sync-state filter, and logs the query and load time in milliseconds. Entries
     * are keyed by entry ID, so a repeated ID keeps the last one loaded.
     */
    private Map<String, Entry> getEntriesFromDatabase(HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks, SyncState... syncStates) {
        long nanoTimeStart = System.nanoTime();
        Cursor queryCursor;
        if (syncStates != null && syncStates.length > 0) {
            String[] selectionArgs = new String[syncStates.length];
            StringBuilder selection = new StringBuilder();

            for (int i = 0; i < syncStates.length; i++) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("sync_state = ?");
                selectionArgs[i] = syncStates[i].getCode() + "";
            }

            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, selection.toString(), selectionArgs, null);
        } else {
            queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, null, null, null);
        }
        List<Entry> entryList = TimeRecorderProvider.loadEntries(queryCursor, databaseTasks);
        // Nanoseconds are divided by 1,000,000 for milliseconds. For example, 2,500,000 ns is
        // logged as 2.5 ms.
        double nanoTime = System.nanoTime() - nanoTimeStart;
        Logger.info("AsyncSynchronizationTask", "getEntriesFromDatabase - T = " + ((nanoTime / 1000000.0)) + " ms");
        Map<String, Entry> databaseEntries = new HashMap<>();
        for (Entry entry : entryList) {
            databaseEntries.put(entry.getEntryID(), entry);
        }
        return databaseEntries;
    }

    /**
     * Looks up rows by "_id" but keys the result by getEntryID. If no row matches, the map is
     * empty.
     */
    private Map<String, Entry> getEntryFromDatabase(String id, HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> databaseTasks) {
        long nanoTimeStart = System.nanoTime();
        Cursor queryCursor = timeRecorderActivity.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, null, "_id = ?", new String[] { id }, null);
        List<Entry> entryList = TimeRecorderProvider.loadEntries(queryCursor, databaseTasks);
        double nanoTime = System.nanoTime() - nanoTimeStart;
        Logger.info("AsyncSynchronizationTask", "getEntryFromDatabase - T = " + ((nanoTime / 1000000.0)) + " ms");
        Map<String, Entry> databaseEntries = new HashMap<>();
        for (Entry entry : entryList) {
            databaseEntries.put(entry.getEntryID(), entry);
        }
        return databaseEntries;
    }

}
