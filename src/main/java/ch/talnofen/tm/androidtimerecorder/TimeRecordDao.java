package ch.talnofen.tm.androidtimerecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.util.Date;

/**
 * Reads and writes domains, projects, tasks and entries for GttContentProvider, through
 * TimeRecorderProvider. Ids are the UUID strings stored in the _id columns. Every write is also
 * announced under GttContentProvider's URI, which RecordingContentObserver watches.
 */
public class TimeRecordDao
{
    private static final String TAG = "TimeRecordDao";

    public static final String AUTHORITY = "ch.talnofen.pbtm.androidtimerecorder.GttContentProvider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri PROJECTS_URI = Uri.withAppendedPath(CONTENT_URI, "projects");

    public static final Uri TASKS_URI = Uri.withAppendedPath(CONTENT_URI, "tasks");

    public static final Uri RECORDINGS_URI = Uri.withAppendedPath(CONTENT_URI, "recordings");

    private static final String[] DOMAIN_COLUMNS = {
            TimeRecorderProvider.Domain._ID,
            TimeRecorderProvider.Domain.NAME,
            TimeRecorderProvider.Domain.STATE,
            TimeRecorderProvider.Domain.SORT_ORDER
    };

    private static final String[] PROJECT_COLUMNS = {
            TimeRecorderProvider.Project._ID,
            TimeRecorderProvider.Project.NAME,
            TimeRecorderProvider.Project.DOMAIN_ID,
            TimeRecorderProvider.Project.COLOR,
            TimeRecorderProvider.Project.STATE,
            TimeRecorderProvider.Project.ACTIVE,
            TimeRecorderProvider.Project.SORT_ORDER
    };

    private static final String[] TASK_COLUMNS = {
            TimeRecorderProvider.Task._ID,
            TimeRecorderProvider.Task.NAME,
            TimeRecorderProvider.Task.PROJECT_ID,
            TimeRecorderProvider.Task.STATE,
            TimeRecorderProvider.Task.ACTIVE,
            TimeRecorderProvider.Task.SORT_ORDER
    };

    private static final String[] ENTRY_COLUMNS = {
            TimeRecorderProvider.Entry._ID,
            TimeRecorderProvider.Entry.PROJECT_ID,
            TimeRecorderProvider.Entry.TASK_ID,
            TimeRecorderProvider.Entry.ENTRY_START,
            TimeRecorderProvider.Entry.ENTRY_END,
            TimeRecorderProvider.Entry.TIMEZONE_OFFSET,
            TimeRecorderProvider.Entry.TASK_DETAIL,
            TimeRecorderProvider.Entry.RECORDING
    };

    private final Context context;

    public TimeRecordDao(final Context context)
    {
        this.context = context;
    }

    public Cursor queryDomains()
    {
        return context.getContentResolver().query(TimeRecorderProvider.Domain.CONTENT_URI, DOMAIN_COLUMNS,
                null, null, TimeRecorderProvider.Domain.DEFAULT_SORT_ORDER);
    }

    public Cursor queryProjects(final String domainUuid)
    {
        return context.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, PROJECT_COLUMNS,
                TimeRecorderProvider.Project.DOMAIN_ID + " = ?", new String[] { domainUuid },
                TimeRecorderProvider.Project.DEFAULT_SORT_ORDER);
    }

    public Cursor queryTasks(final String domainUuid, final String projectUuid)
    {
        return context.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, TASK_COLUMNS,
                TimeRecorderProvider.Task.PROJECT_ID + " = ? AND " + projectInDomain(TimeRecorderProvider.Task.PROJECT_ID),
                new String[] { projectUuid, domainUuid },
                TimeRecorderProvider.Task.NAME + " ASC");
    }

    /**
     * The running recordings: entries with recording = 1, oldest start first.
     */
    public Cursor queryRecordings()
    {
        return context.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, ENTRY_COLUMNS,
                TimeRecorderProvider.Entry.RECORDING + " = 1", null,
                TimeRecorderProvider.Entry.DEFAULT_SORT_ORDER);
    }

    /**
     * Column 0 is the project's _id. With create, a project missing from the domain is created under
     * the given id; its name is the id, as no other name is known.
     */
    public Cursor findProject(final Context context, final String domainUuid, final String projectUuid, final boolean create)
    {
        Cursor cursor = queryProject(context, domainUuid, projectUuid);
        if (create && cursor.getCount() == 0)
        {
            cursor.close();

            final ContentValues values = new ContentValues();
            values.put(TimeRecorderProvider.Project._ID, projectUuid);
            values.put(TimeRecorderProvider.Project.DOMAIN_ID, domainUuid);
            values.put(TimeRecorderProvider.Project.NAME, projectUuid);
            values.put(TimeRecorderProvider.Project.SYNC_STATE, SyncState.NORMAL.getCode());
            values.put(TimeRecorderProvider.Project.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));
            context.getContentResolver().insert(TimeRecorderProvider.Project.CONTENT_URI, values);
            Logger.info(TAG, "findProject() - project " + projectUuid + " created in domain " + domainUuid);

            context.getContentResolver().notifyChange(PROJECTS_URI, null);

            cursor = queryProject(context, domainUuid, projectUuid);
        }
        return cursor;
    }

    /**
     * Column 0 is the task's _id. With create, a task missing from the project is created under the
     * given id; its name is the id, as no other name is known.
     */
    public Cursor findTask(final Context context, final String domainUuid, final String projectUuid, final String taskUuid, final boolean create)
    {
        Cursor cursor = queryTask(context, domainUuid, projectUuid, taskUuid);
        if (create && cursor.getCount() == 0)
        {
            cursor.close();

            final ContentValues values = new ContentValues();
            values.put(TimeRecorderProvider.Task._ID, taskUuid);
            values.put(TimeRecorderProvider.Task.PROJECT_ID, projectUuid);
            values.put(TimeRecorderProvider.Task.NAME, taskUuid);
            values.put(TimeRecorderProvider.Task.SYNC_STATE, SyncState.NORMAL.getCode());
            values.put(TimeRecorderProvider.Task.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));
            context.getContentResolver().insert(TimeRecorderProvider.Task.CONTENT_URI, values);
            Logger.info(TAG, "findTask() - task " + taskUuid + " created in project " + projectUuid);

            context.getContentResolver().notifyChange(TASKS_URI, null);

            cursor = queryTask(context, domainUuid, projectUuid, taskUuid);
        }
        return cursor;
    }

    /**
     * Stores an entry of the task and returns it as a cursor. With recording, the entry is a running
     * recording (recording = 1) until stopRecording ends it.
     */
    public Cursor insertRecording(final Context context, final String uuid, final long start, final long end,
                                  final String taskRowUuid, final String projectRowUuid, final boolean recording)
    {
        final ContentValues values = new ContentValues();
        values.put(TimeRecorderProvider.Entry._ID, uuid);
        values.put(TimeRecorderProvider.Entry.PROJECT_ID, projectRowUuid);
        values.put(TimeRecorderProvider.Entry.TASK_ID, taskRowUuid);
        values.put(TimeRecorderProvider.Entry.ENTRY_START, start);
        values.put(TimeRecorderProvider.Entry.ENTRY_END, end);
        values.put(TimeRecorderProvider.Entry.TIMEZONE_OFFSET, DateUtil.getTimeZoneOffset(start));
        values.put(TimeRecorderProvider.Entry.RECORDING, recording ? 1 : 0);
        values.put(TimeRecorderProvider.Entry.SYNC_STATE, SyncState.NORMAL.getCode());
        values.put(TimeRecorderProvider.Entry.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));
        context.getContentResolver().insert(TimeRecorderProvider.Entry.CONTENT_URI, values);
        Logger.info(TAG, "insertRecording() - entry " + uuid + " of task " + taskRowUuid + " stored, recording = " + recording);

        context.getContentResolver().notifyChange(RECORDINGS_URI, null);

        return context.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, ENTRY_COLUMNS,
                TimeRecorderProvider.Entry._ID + " = ?", new String[] { uuid }, null);
    }

    /**
     * Column 0 is the _id of the task's running recording; the latest one first.
     */
    public Cursor findOpenRecording(final String projectRowUuid, final String taskRowUuid)
    {
        return context.getContentResolver().query(TimeRecorderProvider.Entry.CONTENT_URI, ENTRY_COLUMNS,
                TimeRecorderProvider.Entry.PROJECT_ID + " = ? AND " + TimeRecorderProvider.Entry.TASK_ID + " = ? AND "
                        + TimeRecorderProvider.Entry.RECORDING + " = 1",
                new String[] { projectRowUuid, taskRowUuid },
                TimeRecorderProvider.Entry.ENTRY_START + " DESC");
    }

    /**
     * Ends the running recording with the given id at end. Returns the number of entries stopped.
     */
    public int stopRecording(final Context context, final String uuid, final long end)
    {
        final int count = context.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, stopValues(end),
                TimeRecorderProvider.Entry._ID + " = ? AND " + TimeRecorderProvider.Entry.RECORDING + " = 1",
                new String[] { uuid });
        Logger.info(TAG, "stopRecording() - entry " + uuid + ": stopped = " + count);

        context.getContentResolver().notifyChange(RECORDINGS_URI, null);
        return count;
    }

    /**
     * Ends every running recording at end. Returns the number of entries stopped.
     */
    public int stopAllRecordings(final Context context, final long end)
    {
        final int count = context.getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, stopValues(end),
                TimeRecorderProvider.Entry.RECORDING + " = 1", null);
        Logger.info(TAG, "stopAllRecordings() - stopped = " + count);

        context.getContentResolver().notifyChange(RECORDINGS_URI, null);
        return count;
    }

    private static ContentValues stopValues(final long end)
    {
        final ContentValues values = new ContentValues();
        values.put(TimeRecorderProvider.Entry.ENTRY_END, end);
        values.put(TimeRecorderProvider.Entry.RECORDING, 0);
        values.put(TimeRecorderProvider.Entry.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));
        return values;
    }

    private static Cursor queryProject(final Context context, final String domainUuid, final String projectUuid)
    {
        return context.getContentResolver().query(TimeRecorderProvider.Project.CONTENT_URI, PROJECT_COLUMNS,
                TimeRecorderProvider.Project._ID + " = ? AND " + TimeRecorderProvider.Project.DOMAIN_ID + " = ?",
                new String[] { projectUuid, domainUuid }, null);
    }

    private static Cursor queryTask(final Context context, final String domainUuid, final String projectUuid, final String taskUuid)
    {
        return context.getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, TASK_COLUMNS,
                TimeRecorderProvider.Task._ID + " = ? AND " + TimeRecorderProvider.Task.PROJECT_ID + " = ? AND "
                        + projectInDomain(TimeRecorderProvider.Task.PROJECT_ID),
                new String[] { taskUuid, projectUuid, domainUuid }, null);
    }

    /**
     * Condition that the project id in the given column belongs to the domain passed as the next ?
     * argument.
     */
    private static String projectInDomain(final String projectIdColumn)
    {
        return projectIdColumn + " IN (SELECT " + TimeRecorderProvider.Project._ID + " FROM "
                + TimeRecorderProvider.PROJECT_TABLE_NAME + " WHERE " + TimeRecorderProvider.Project.DOMAIN_ID + " = ?)";
    }
}
