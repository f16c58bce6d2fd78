/*
 * Runs time-recording operations through ContentProvider.query, where the URI path picks the
 * action and selectionArgs carry positional parameters instead of a SQL filter. Each call builds a
 * new TimeRecordDao from the context. It then either returns that DAO's cursor (domains, projects,
 * tasks, recordings, a new recording) or an ExportStringCursor, or it performs a stop and returns
 * null. The static block fills the path-to-code table that query dispatches on, and a path not in
 * it raises IllegalArgumentException. Insert, update, delete and getType change nothing and return
 * 0 or null.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;
import java.util.UUID;

public class GttContentProvider extends ContentProvider
{
    /**
     * Maps each path registered in the static block to the integer code that query compares
     * against; a URI with no registered path matches as NO_MATCH and reaches the exception at the
     * end.
     */
    private static final UriMatcher uriMatcher;
    
    @Override
    public boolean onCreate()
    {
        return false;
    }
    
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder)
    {
        // Built anew on every query, so the provider holds no state between calls.
        final TimeRecordDao timeRecordDao = new TimeRecordDao(getContext());

        // selectionArgs is read by position: projects needs one entry, tasks two, start-record and
        // stop-record three, create-entry five; fewer raise ArrayIndexOutOfBoundsException, while
        // projection, selection and sortOrder are ignored by every branch.
        if (uriMatcher.match(uri) == 7)
        {
            // Domaenen
            return timeRecordDao.queryDomains();
        }
        else if (uriMatcher.match(uri) == 1)
        {
            // Projekte
            return timeRecordDao.queryProjects(selectionArgs[0]);
        }
        else if (uriMatcher.match(uri) == 2)
        {
            // Aufgaben
            return timeRecordDao.queryTasks(selectionArgs[0], selectionArgs[1]);
        }
        else if (uriMatcher.match(uri) == 100)
        {
            // Aufzeichnungen
            return timeRecordDao.queryRecordings();
        }
        else if (uriMatcher.match(uri) == 101)
        {
            // Startet aufzeichnung
            final String recordingUuid = UUID.randomUUID().toString();
            // The three identifiers are expected in the order domain, project, task.
            final String domainUuid = selectionArgs[0];
            final String projectUuid = selectionArgs[1];
            final String taskUuid = selectionArgs[2];

            // The result of moveToNext is not consulted; column 0 of the first row is taken as the
            // project's row id.
            final Cursor projectRowCursor = timeRecordDao.findProject(getContext(), domainUuid, projectUuid, true);
            projectRowCursor.moveToNext();
            final String projectRowUuid = projectRowCursor.getString(0);

            final Cursor taskRowCursor = timeRecordDao.findTask(getContext(), domainUuid, projectUuid, taskUuid, true);
            taskRowCursor.moveToNext();
            final String taskRowUuid = taskRowCursor.getString(0);
            // Both cursors are closed only after both ids have been copied out as strings.
            projectRowCursor.close();
            taskRowCursor.close();

            // Start and end of the new recording are both set to this same instant in
            // milliseconds, and the call passes true as its last flag where create-entry passes
            // false.
            final long now = new Date().getTime();

            return timeRecordDao.insertRecording(getContext(), recordingUuid, now, now, taskRowUuid, projectRowUuid, true);
        }
        else if (uriMatcher.match(uri) == 102)
        {
            // Stoppt aufzeichnung
            final String domainUuid = selectionArgs[0];
            // Lookups here pass false, and each missing row ends the branch with null after
            // closing every cursor opened so far.
            final String projectUuid = selectionArgs[1];
            final String taskUuid = selectionArgs[2];

            final Cursor taskRowCursor = timeRecordDao.findTask(getContext(), domainUuid, projectUuid, taskUuid, false);
            if (!taskRowCursor.moveToNext())
            {
                taskRowCursor.close();
                return null;
            }

            final Cursor projectRowCursor = timeRecordDao.findProject(getContext(), domainUuid, projectUuid, false);
            if (!projectRowCursor.moveToNext())
            {
                taskRowCursor.close();
                projectRowCursor.close();
                return null;
            }

            // The open recording is located by the project and task row ids read from column 0 of
            // each cursor.
            final Cursor openTimeRecordCursor = timeRecordDao.findOpenRecording(projectRowCursor.getString(0), taskRowCursor.getString(0));
            if (!openTimeRecordCursor.moveToNext())
            {
                openTimeRecordCursor.close();
                taskRowCursor.close();
                projectRowCursor.close();
                return null;
            }
            // The id is copied before its cursor is closed.
            final String openTimeRecordUuid = openTimeRecordCursor.getString(0);
            openTimeRecordCursor.close();
            taskRowCursor.close();
            projectRowCursor.close();

            final long now = new Date().getTime();

            // The found recording gets the current time; nothing is returned because the branch
            // only writes.
            timeRecordDao.stopRecording(getContext(), openTimeRecordUuid, now);
            return null;
        }
        else if (uriMatcher.match(uri) == 103)
        {
            // stoppt alle Aufnzeichnungen
            final long now = new Date().getTime();
            // One timestamp is shared by every recording stopped in this call.
            timeRecordDao.stopAllRecordings(getContext(), now);
            return null;
        }
        else if (uriMatcher.match(uri) == 110)
        {
            // erstellen Aufzeichnung
            final String recordingUuid = UUID.randomUUID().toString();
            final String domainUuid = selectionArgs[0];
            final String projectUuid = selectionArgs[1];
            final String taskUuid = selectionArgs[2];
            // Arguments 3 and 4 are decimal strings parsed with Long.parseLong, in the same unit
            // as the Date().getTime() values used by start-record; for example "5000" becomes
            // 5000L, and a non-numeric value throws NumberFormatException.
            final String timeStart = selectionArgs[3];
            final String timeEnd = selectionArgs[4];

            final Cursor projectRowCursor = timeRecordDao.findProject(getContext(), domainUuid, projectUuid, true);
            projectRowCursor.moveToNext();
            final String projectRowUuid = projectRowCursor.getString(0);

            final Cursor taskRowCursor = timeRecordDao.findTask(getContext(), domainUuid, projectUuid, taskUuid, true);
            taskRowCursor.moveToNext();
            final String taskRowUuid = taskRowCursor.getString(0);
            projectRowCursor.close();
            taskRowCursor.close();

            return timeRecordDao.insertRecording(getContext(), recordingUuid, Long.parseLong(timeStart), Long.parseLong(timeEnd), taskRowUuid, projectRowUuid, false);
        }
        else if (uriMatcher.match(uri) == 200)
        {
            // Exportiert 
            return new ExportStringCursor(getContext());
        }

        // Reached for NO_MATCH and for any registered code without a branch here.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
    
    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs)
    {
        // Writes go through the query codes, so the standard mutation methods report zero rows.
        return 0;
    }
    
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs)
    {
        return 0;
    }
    
    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues)
    {
        return null;
    }
    
    @Override
    public String getType(final Uri uri)
    {
        return null;
    }

    /**
     * Runs once when the class loads, so uriMatcher is complete before any query; every entry uses
     * the same authority string, which callers' URIs must carry for a match.
     */
    static
    {
        (uriMatcher = new UriMatcher(UriMatcher.NO_MATCH)).addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "domains", 7);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "projects", 1);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "tasks", 2);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "recordings", 100);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "start-record", 101);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "stop-record", 102);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "stop-all-records", 103);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "create-entry", 110);
        uriMatcher.addURI("ch.talnofen.pbtm.androidtimerecorder.GttContentProvider", "export-string", 200);
    }
}
