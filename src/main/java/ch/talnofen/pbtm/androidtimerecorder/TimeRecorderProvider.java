/*
 * Exposes the app's SQLite time-recording database through a content provider and handles copying
 * its backups. Callers reach five tables (project, task, entry, predefined_entry, property)
 * through content URIs; the static UriMatcher turns each URI into an integer code, and query,
 * insert, update, delete, bulkInsert and getType switch on that code. The nested column classes
 * supply the table, column and URI names shared by the schema, the projection maps and callers.
 * DatabaseHelper builds and upgrades the schema and, each time it is constructed, may copy the
 * database file to a dated backup. The static restore methods run a chain of dialogs that copies a
 * chosen backup over the database file and then ends the process.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.Toast;

import ch.talnofen.pbtm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.IOUtil;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class TimeRecorderProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher. Each table has a directory code for the bare table path
     * and an _ID code for the table path followed by a numeric row id.
     */
    private static final int ENTRY = 3;
    private static final int ENTRY_ID = 8;
    private static final int TASK = 2;
    private static final int TASK_ID = 7;
    private static final int PROJECT = 1;
    private static final int PROJECT_ID = 6;
    private static final int PREDEFINED_ENTRY = 4;
    private static final int PREDEFINED_ENTRY_ID = 9;
    private static final int PROPERTY = 5;
    private static final int PROPERTY_ID = 10;
    /**
     * Codes for the two table-less paths. delete() alone handles them: one closes and removes the
     * database file, the other only closes the connection.
     */
    private static final int DATABASE = 99;
    private static final int DATABASECLOSE = 100;
    
    @NotNull
    public static final String AUTHORITY = "ch.talnofen.pbtm.androidtimerecorder.TimeRecorder";

    public static final String PROPERTY_TABLE_NAME = "property";

    @NotNull
    public static final String PREDEFINED_ENTRY_TABLE_NAME = "predefined_entry";

    @NotNull
    public static final String PROJECT_TABLE_NAME = "project";
    @NotNull
    public static final String TASK_TABLE_NAME = "task";
    @NotNull
    public static final String ENTRY_TABLE_NAME = "entry";

    @NotNull
    private static final String TAG = "TimeRecorderProvider";
    @NotNull
    private static final String DATABASE_NAME = "time_recorder.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each increase
     * needs a matching step in onUpgrade that brings the schema to the new number.
     */
    public static final int DATABASE_VERSION = 15;

    /**
     * Built in the static block below. Any path that is not registered there matches
     * UriMatcher.NO_MATCH, which lands in the default branch of every switch and throws
     * IllegalArgumentException.
     */
    @NotNull
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, ENTRY_TABLE_NAME, ENTRY);
        // The "#" wildcard matches only a numeric segment, so path segment 1 of an _ID URI is a
        // number. query() relies on this when it pastes that segment into a WHERE clause.
        uriMatcher.addURI(AUTHORITY, ENTRY_TABLE_NAME + "/#", ENTRY_ID);
        uriMatcher.addURI(AUTHORITY, TASK_TABLE_NAME, TASK);
        uriMatcher.addURI(AUTHORITY, TASK_TABLE_NAME + "/#", TASK_ID);
        uriMatcher.addURI(AUTHORITY, PROJECT_TABLE_NAME, PROJECT);
        uriMatcher.addURI(AUTHORITY, PROJECT_TABLE_NAME + "/#", PROJECT_ID);
        uriMatcher.addURI(AUTHORITY, PREDEFINED_ENTRY_TABLE_NAME, PREDEFINED_ENTRY);
        uriMatcher.addURI(AUTHORITY, PREDEFINED_ENTRY_TABLE_NAME + "/#", PREDEFINED_ENTRY_ID);
        uriMatcher.addURI(AUTHORITY, PROPERTY_TABLE_NAME, PROPERTY);
        uriMatcher.addURI(AUTHORITY, PROPERTY_TABLE_NAME + "/#", PROPERTY_ID);
        // "database" and "databaseclose" have no _ID forms and are not tables; the Database class
        // holds their URIs.
        uriMatcher.addURI(AUTHORITY, "database", DATABASE);
        uriMatcher.addURI(AUTHORITY, "databaseclose", DATABASECLOSE);
    }

    /**
     * Projection maps handed to SQLiteQueryBuilder in query(). Every entry maps a column name to
     * itself, so requested columns resolve only against the names listed here. Entry.RECORDING and
     * Entry.TASK are not in entryProjectionMap.
     */
    @NotNull
    private static final HashMap<String, String> entryProjectionMap;
    @NotNull
    private static final HashMap<String, String> taskProjectionMap;
    @NotNull
    public static final HashMap<String, String> projectProjectionMap;
    @NotNull
    private static final HashMap<String, String> predefinedEntryProjectionMap;
    private static final HashMap<String, String> propertyProjectionMap;

    static {
        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put(Entry._ID, Entry._ID);
        entryProjectionMap.put(Entry.ENTRY_START, Entry.ENTRY_START);
        entryProjectionMap.put(Entry.ENTRY_END, Entry.ENTRY_END);
        entryProjectionMap.put(Entry.TASK_ID, Entry.TASK_ID);
        entryProjectionMap.put(Entry.PROJECT_ID, Entry.PROJECT_ID);
        entryProjectionMap.put(Entry.TASK_DETAIL, Entry.TASK_DETAIL);
        entryProjectionMap.put(Entry.SYNCHRONIZE_STATE, Entry.SYNCHRONIZE_STATE);
        entryProjectionMap.put(Entry.SYNCHRONIZE_ACTION, Entry.SYNCHRONIZE_ACTION);
        
        taskProjectionMap = new HashMap<String, String>();
        taskProjectionMap.put(Task._ID, Task._ID);
        taskProjectionMap.put(Task.PROJECT_ID, Task.PROJECT_ID);
        taskProjectionMap.put(Task.TITLE, Task.TITLE);
        taskProjectionMap.put(Task.SYNCHRONIZE_ACTION, Task.SYNCHRONIZE_ACTION);
        taskProjectionMap.put(Task.STATE, Task.STATE);
        
        projectProjectionMap = new HashMap<String, String>();
        projectProjectionMap.put(Project._ID, Project._ID);
        projectProjectionMap.put(Project.TITLE, Project.TITLE);
        projectProjectionMap.put(Project.TM_PROJECT_ID, Project.TM_PROJECT_ID);
        projectProjectionMap.put(Project.TM_INSTANCE, Project.TM_INSTANCE);
        projectProjectionMap.put(Project.SYNCHRONIZE_ACTION, Project.SYNCHRONIZE_ACTION);
        projectProjectionMap.put(Project.SORT_ORDER, Project.SORT_ORDER);
        projectProjectionMap.put(Project.COLOR, Project.COLOR);
        projectProjectionMap.put(Project.STATE, Project.STATE);
        projectProjectionMap.put(Project.FLAGS, Project.FLAGS);
        
        predefinedEntryProjectionMap = new HashMap<String, String>();
        predefinedEntryProjectionMap.put(PredefinedEntry._ID, PredefinedEntry._ID);
        predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_START, PredefinedEntry.PREDEFINED_ENTRY_START);
        predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_END, PredefinedEntry.PREDEFINED_ENTRY_END);
        predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_TYPE, PredefinedEntry.PREDEFINED_ENTRY_TYPE);

        propertyProjectionMap = new HashMap<String, String>();
        propertyProjectionMap.put(Property._ID, Property._ID);
        propertyProjectionMap.put(Property.KEY, Property.KEY);
        propertyProjectionMap.put(Property.VALUE, Property.VALUE);
    }

    /**
     * URIs for the two table-less operations. Callers pass them to delete(): CONTENT_URI closes
     * the database and removes its file, CONTENT_URI_CLOSE only closes the connection.
     */
    public static final class Database {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/database");
        public static final Uri CONTENT_URI_CLOSE = Uri.parse("content://" + AUTHORITY + "/databaseclose");
    }

    /**
     * Column names, sort order and URIs for the entry table. ENTRY_START and ENTRY_END are created
     * as INTEGER columns.
     */
    public static final class Entry implements BaseColumns {
        @NotNull
        public static final String CONTENT_ENTRY = "vnd.android.cursor.item/vnd.talnofen.entry";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ENTRY_TABLE_NAME);

        /**
         * Used by query() when the caller passes a null or empty sortOrder for entry URIs.
         */
        @NotNull
        public static final String DEFAULT_SORT_ORDER = "entry_start ASC";

        @NotNull
        public static final String ENTRY_END = "entry_end";

        @NotNull
        public static final String ENTRY_START = "entry_start";

        @NotNull
        public static final String PROJECT_ID = "project_id";

        @NotNull
        public static final String RECORDING = "recording";

        @NotNull
        public static final String SYNCHRONIZE_ACTION = "synchronize_action";

        @NotNull
        public static final String SYNCHRONIZE_STATE = "synchronize_state";

        @NotNull
        public static final String TASK = "task";

        @NotNull
        public static final String TASK_DETAIL = "task_detail";

        @NotNull
        public static final String TASK_ID = "task_id";

        private Entry() {
            // no instance allowed
        }
    }

    /**
     * Names for the predefined_entry table. DatabaseHelper seeds it with four rows whose start and
     * end values are millisecond offsets.
     */
    public static final class PredefinedEntry implements BaseColumns {
        @NotNull
        public static final String CONTENT_PREDEFINED_ENTRY = "vnd.android.cursor.item/vnd.talnofen.predefined_entry";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PREDEFINED_ENTRY_TABLE_NAME);
        @NotNull
        public static final String DEFAULT_SORT_ORDER = "predefined_entry_start ASC";
        @NotNull
        public static final String PREDEFINED_ENTRY_END = "predefined_entry_end";
        @NotNull
        public static final String PREDEFINED_ENTRY_START = "predefined_entry_start";
        @NotNull
        public static final String PREDEFINED_ENTRY_TYPE = "predefined_entry_type";

        private PredefinedEntry() {
            // no instance allowed
        }
    }

    /**
     * Names for the key/value property table. KEY is created with a UNIQUE constraint, so a second
     * insert with an existing key does not produce a new row.
     */
    public static final class Property implements BaseColumns {
        @NotNull
        public static final String CONTENT_PROPERTY = "vnd.android.cursor.item/vnd.talnofen.property";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROPERTY_TABLE_NAME);
        @NotNull
        public static final String DEFAULT_SORT_ORDER = "key ASC";
        @NotNull
        public static final String KEY = "key";
        @NotNull
        public static final String VALUE = "value";

        private Property() {
            // no instance allowed
        }
    }

    /**
     * Names for the project table. TM_PROJECT_ID and TM_INSTANCE are stored as TEXT.
     */
    public static final class Project implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PROJECT_TABLE_NAME);
        
        @NotNull
        public static final String CONTENT_PROJECT = "vnd.android.cursor.item/vnd.talnofen.project";

        @NotNull
        public static final String DEFAULT_SORT_ORDER = "title ASC";

        @NotNull
        public static final String TITLE = "title";

        @NotNull
        public static final String TM_PROJECT_ID = "tm_project_id";

        @NotNull
        public static final String TM_INSTANCE = "tm_instance";

        @NotNull
        public static final String SYNCHRONIZE_ACTION = "synchronize_action";

        @NotNull
        public static final String SORT_ORDER = "sort_order";

        @NotNull
        public static final String COLOR = "color";

        @NotNull
        public static final String STATE = "state";

        @NotNull
        public static final String FLAGS = "flags";

        private Project() {
            // no instance allowed
        }
    }

    public static final class Task implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TASK_TABLE_NAME);
        
        @NotNull
        public static final String CONTENT_TASK = "vnd.android.cursor.item/vnd.talnofen.task";

        /**
         * Default order for task queries: by project id, then by title, both descending.
         */
        @NotNull
        public static final String DEFAULT_SORT_ORDER = "project_id DESC, title DESC";

        @NotNull
        public static final String TITLE = "title";

        @NotNull
        public static final String PROJECT_ID = "project_id";

        @NotNull
        public static final String SYNCHRONIZE_ACTION = "synchronize_action";

        @NotNull
        public static final String STATE = "state";

        private Task() {
            // no instance allowed
        }
    }

    /**
     * Created in onCreate(). Every CRUD method gets its SQLiteDatabase from this helper; the
     * helper returns the same connection until a delete() with a database URI closes it.
     */
    private DatabaseHelper openHelper;

    /**
     * Creates and upgrades the schema. Its constructor also makes a file backup, and it does so
     * before any database is opened through the helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(@NotNull Context context) {
            // The helper opens the database lazily. Only the first getReadableDatabase or
            // getWritableDatabase call triggers onCreate or onUpgrade, so the backup below copies
            // the file as it was before any upgrade in this process.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            
            createBackup(context);
        }

        /**
         * Copies the database file to "time_recorder.db_backup_<timestamp>" when the newest backup
         * is more than seven days old or cannot be read. Before copying it deletes all but the two
         * newest backups, so at most three remain afterwards.
         */
        private void createBackup(@NotNull Context context) {
            final File dbFile = context.getDatabasePath(DATABASE_NAME);
            // Every file in the database directory whose name contains "_backup_" counts as a
            // backup. listFiles returns null when the directory cannot be read, and the next check
            // turns that into an empty array.
            File[] backupFiles = dbFile.getParentFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(@NotNull File pathname) {
                    return pathname.getName().contains("_backup_");
                }
            });
            if (backupFiles == null) {
                backupFiles = new File[0];
            }
            
            // The timestamp pattern runs from year down to second with fixed widths, so a plain
            // name sort puts backups in time order. The last element is the newest, e.g.
            // "..._2020-01-02_080000" after "..._2020-01-01_235959".
            Arrays.sort(backupFiles, new Comparator<File>() {
                @Override
                public int compare(@NotNull File lhs, @NotNull File rhs) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                }
            });
            
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            
            Date newestBackupDate = null;
            
            if (backupFiles.length > 0) {
                // Drops the prefix "time_recorder.db_backup_" (16 + 8 = 24 characters) and parses
                // the rest. On a ParseException newestBackupDate stays null, which forces a new
                // backup.
                String backupDateTimeString = backupFiles[backupFiles.length - 1].getName().substring(DATABASE_NAME.length() + "_backup_".length());
                try {
                    newestBackupDate = df.parse(backupDateTimeString);
                } catch (ParseException e) {
                    Logger.info(TAG, "DatabaseHelper e = " + e);
                }
            }
            
            // The seven-day limit is the date DateUtil.addDays returns for the current time and
            // -7. A backup timestamped exactly at that instant is not "before" it and does not
            // trigger a new copy.
            if ((newestBackupDate == null) || (newestBackupDate.before(DateUtil.addDays(new Date(), -7)))) {
                final String dateTimeSuffix = df.format(new Date());
                final File backupDbFile = new File(dbFile.getParentFile(), DATABASE_NAME + "_backup_" + dateTimeSuffix);
                
                try {
                    // Deletes the oldest length - 2 files. With five backups, indices 0 to 2 go
                    // and the two newest stay. With two or fewer the loop does nothing. Deleting
                    // happens before the copy, and one try covers both, so a failed delete skips
                    // the copy.
                    for (int i = 0; i < (backupFiles.length - 2); i++) {
                        File backupFile = backupFiles[i];
                        Logger.info(TAG, "DatabaseHelper deleting old database backup " + backupFile.getPath());
                        IOUtil.delete(backupFile);
                    }
                    Logger.info(TAG, "DatabaseHelper creating database backup to file = " + backupDbFile);
                    // On first install the database file does not exist yet, so nothing is copied.
                    // The success message is logged either way.
                    if (dbFile.exists()) {
                        IOUtil.copyFile(dbFile, backupDbFile);
                    }
                    Logger.info(TAG, "DatabaseHelper creating database backup successfully completed.");
                } catch (Exception e) {
                    Logger.warning(TAG, "DatabaseHelper creating database backup failed.", e);
                }
            }
        }

        /**
         * Runs only when no database file exists. It creates all five tables at the current
         * version's layout, which has to match what onUpgrade produces from version 11. Any
         * failure is logged and rethrown, so SQLiteOpenHelper does not treat the database as
         * created.
         */
        @Override
        public void onCreate(@NotNull SQLiteDatabase db) {
            Logger.info(TAG, "creating db");
            try {
                // Built separately because the default comes from TimeRecorderColors. The trailing
                // comma is part of this string, which is why the next fragment is appended with an
                // empty string.
                final String colorColumn = Project.COLOR + " INTEGER NOT NULL DEFAULT " + TimeRecorderColors.PROJECT_DEFAULT_COLOR + ",";
                db.execSQL("CREATE TABLE " + PROJECT_TABLE_NAME + " ("
                        + Project._ID + " INTEGER PRIMARY KEY,"
                        + Project.TITLE + " TEXT,"
                        + Project.TM_PROJECT_ID + " TEXT,"
                        + Project.TM_INSTANCE + " TEXT,"
                        + Project.SYNCHRONIZE_ACTION + " TEXT,"
                        + Project.SORT_ORDER + " INTEGER NOT NULL DEFAULT 0,"
                        + colorColumn + ""
                        + Project.STATE + " INTEGER NOT NULL DEFAULT 0,"
                        + Project.FLAGS + " INTEGER NOT NULL DEFAULT 0);");
                // task.project_id is NOT NULL and declared as a foreign key to project._id. SQLite
                // enforces foreign keys only when they are switched on for the connection.
                db.execSQL("CREATE TABLE " + TASK_TABLE_NAME + " ("
                        + Task._ID + " INTEGER PRIMARY KEY,"
                        + Task.PROJECT_ID + " INTEGER NOT NULL,"
                        + Task.TITLE + " TEXT,"
                        + Task.SYNCHRONIZE_ACTION + " TEXT,"
                        + Task.STATE + " INTEGER NOT NULL DEFAULT 0,"
                        + "FOREIGN KEY(" + Task.PROJECT_ID + ") REFERENCES " + PROJECT_TABLE_NAME + "(" + Project._ID + "));");
                db.execSQL("CREATE TABLE " + ENTRY_TABLE_NAME + " ("
                        + Entry._ID + " INTEGER PRIMARY KEY,"
                        + Entry.PROJECT_ID + " INTEGER NOT NULL,"
                        + Entry.TASK_ID + " INTEGER NOT NULL,"
                        + Entry.ENTRY_START + " INTEGER,"
                        + Entry.ENTRY_END + " INTEGER,"
                        + Entry.TASK_DETAIL + " TEXT,"
                        + Entry.SYNCHRONIZE_STATE + " TEXT,"
                        + Entry.SYNCHRONIZE_ACTION + " TEXT,"
                        + "FOREIGN KEY(" + Entry.PROJECT_ID + ") REFERENCES " + PROJECT_TABLE_NAME + "(" + Project._ID + ")"
                        + "FOREIGN KEY(" + Entry.TASK_ID + ") REFERENCES " + TASK_TABLE_NAME + "(" + Task._ID + ")"
                        + ");");
                // The predefined_entry table also gets its four seed rows here, so a new install
                // and an upgrade from version 11 start with the same defaults.
                createTablePredefinedEntry(db);
                createTableProperty(db);
            } catch (Exception ex) {
                Logger.warning(TAG, "Could not create database", ex);
                throw ex;
            }
        }

        /**
         * Creates predefined_entry and inserts four rows. onCreate calls it, and so does the
         * version 11 step of onUpgrade, so both paths get the same seed data.
         */
        private void createTablePredefinedEntry(@NotNull SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PREDEFINED_ENTRY_TABLE_NAME + " ("
                    + PredefinedEntry._ID + " INTEGER PRIMARY KEY,"
                    + PredefinedEntry.PREDEFINED_ENTRY_START + " INTEGER,"
                    + PredefinedEntry.PREDEFINED_ENTRY_END + " INTEGER,"
                    + PredefinedEntry.PREDEFINED_ENTRY_TYPE + " TEXT"
                    + ");");
            // Values are milliseconds. The first row runs from 9 h = 32,400,000 to 9.5 h =
            // 34,200,000. The others run 43,200,000 to 46,800,000 (12 to 13 h) as PAUSE, and
            // 28,800,000 to 43,200,000 (8 to 12 h) and 46,800,000 to 61,200,000 (13 to 17 h) as
            // ENTRY.
            insertNewPredefinedEntry(db, 9 * 60 * 60 * 1000, (9 * 60 + 30) * 60 * 1000, PredefinedEntryType.PAUSE);
            insertNewPredefinedEntry(db, 12 * 60 * 60 * 1000, (13 * 60) * 60 * 1000, PredefinedEntryType.PAUSE);
            insertNewPredefinedEntry(db, 8 * 60 * 60 * 1000, 12 * 60 * 60 * 1000, PredefinedEntryType.ENTRY);
            insertNewPredefinedEntry(db, 13 * 60 * 60 * 1000, (17 * 60) * 60 * 1000, PredefinedEntryType.ENTRY);
        }

        /**
         * Shared by onCreate and the version 13 step of onUpgrade, so the property table has the
         * same definition on both paths.
         */
        private void createTableProperty(@NotNull SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + PROPERTY_TABLE_NAME + " ("
                    + Property._ID + " INTEGER PRIMARY KEY,"
                    + Property.KEY + " TEXT UNIQUE,"
                    + Property.VALUE + " TEXT"
                    + ");");
        }

        /**
         * Steps the schema forward one version at a time with a chain of ifs rather than a switch.
         * A database at 11 runs all four steps to reach 15; one at 13 runs only the 13 and 14
         * steps. Below 11 no step matches and the schema is left unchanged.
         */
        @Override
        public void onUpgrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.info(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // Each step sets currentVersion to its target, which lets the next if run in the same
            // call. A new step goes after the last one, checks the previous target and sets the
            // new DATABASE_VERSION.
            if (oldVersion < newVersion) {
                int currentVersion = oldVersion;
                if (currentVersion == 11) {
                    db.execSQL("ALTER TABLE " + TASK_TABLE_NAME + " ADD COLUMN " + Task.STATE + " INTEGER NOT NULL DEFAULT 0;");
                    createTablePredefinedEntry(db);
                    currentVersion = 12;
                    Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
                }
                if (currentVersion == 12) {
                    db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + Project.SORT_ORDER + " INTEGER NOT NULL DEFAULT 0;");
                    // Existing project rows get the same default color that onCreate uses for new
                    // tables, because the DEFAULT clause fills in the value for rows already
                    // present.
                    db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + Project.COLOR + " INTEGER NOT NULL DEFAULT " + TimeRecorderColors.PROJECT_DEFAULT_COLOR + ";");
                    db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + Project.STATE + " INTEGER NOT NULL DEFAULT 0;");
                    currentVersion = 13;
                    Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
                }
                if (currentVersion == 13) {
                    createTableProperty(db);
                    currentVersion = 14;
                    Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
                }
                if (currentVersion == 14) {
                    db.execSQL("ALTER TABLE " + PROJECT_TABLE_NAME + " ADD COLUMN " + Project.FLAGS + " INTEGER NOT NULL DEFAULT 0;");
                    currentVersion = 15;
                    Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
                }
            } else if (newVersion < oldVersion){
                throw new SQLException("downgrade not implemented");
            }
        }

        /**
         * Stores the enum constant's name() as the type text, so reading it back needs
         * PredefinedEntryType.valueOf with the same spelling. insertOrThrow raises SQLException
         * instead of returning -1; the exception is logged and rethrown so the table setup fails
         * as a whole.
         */
        private long insertNewPredefinedEntry(@NotNull SQLiteDatabase db, long predefinedEntryStart, long predefinedEntryEnd, PredefinedEntryType predefinedEntryType) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(PredefinedEntry.PREDEFINED_ENTRY_START, predefinedEntryStart);
                contentValues.put(PredefinedEntry.PREDEFINED_ENTRY_END, predefinedEntryEnd);
                contentValues.put(PredefinedEntry.PREDEFINED_ENTRY_TYPE, predefinedEntryType.name());
                final long predefinedEntryId = db.insertOrThrow(PREDEFINED_ENTRY_TABLE_NAME, PredefinedEntry.PREDEFINED_ENTRY_START, contentValues);
                Logger.info(TAG, "Inserted predefined entry with start=" + predefinedEntryStart + " and end=" + predefinedEntryEnd);

                return predefinedEntryId;
            } catch (SQLException ex) {
                Logger.error(TAG, "Could not insert predefined entry with start=" + predefinedEntryStart + " and end=" + predefinedEntryEnd, ex);
                throw ex;
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Logger.info(TAG, "Opening db");
            super.onOpen(db);
        }

    }

    public TimeRecorderProvider() {
    }
    
    /**
     * Starts the restore flow. The first dialog's positive button leads to showRestoreBackupList,
     * and its negative button opens a store page through ACTION_VIEW. If no activity can handle
     * that intent the exception is caught and a toast is shown.
     */
    public static void restoreBackup(final TimeRecorderActivity timeRecorderActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(timeRecorderActivity)
                .setTitle(R.string.automagic_backup_title)
                .setMessage(R.string.automagic_backup_message)
                .setNegativeButton(R.string.visit_market_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                        try {
                            timeRecorderActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=ch.talnofen.pgam.androidautomagic")));
                        } catch (Exception e) {
                            Toast.makeText(timeRecorderActivity, R.string.opening_link_failed,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }).setPositiveButton(R.string.continue_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                        // Only this button continues the restore. Cancelling the dialog or using
                        // the other button leaves the database untouched.
                        showRestoreBackupList(timeRecorderActivity);
                    }
                }).setCancelable(true);

        builder.create().show();
    }

    /**
     * Finds backups with the same filter and sort as DatabaseHelper.createBackup, so the list
     * shows names oldest first. An empty directory or unreadable listing shows an informational
     * dialog instead.
     */
    private static void showRestoreBackupList(final TimeRecorderActivity timeRecorderActivity) {
        final File dbFile = timeRecorderActivity.getDatabasePath(DATABASE_NAME);
        File[] backupFiles = dbFile.getParentFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(@NotNull File pathname) {
                return pathname.getName().contains("_backup_");
            }
        });
        if (backupFiles == null) {
            backupFiles = new File[0];
        }
        
        Arrays.sort(backupFiles, new Comparator<File>() {
            @Override
            public int compare(@NotNull File lhs, @NotNull File rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });

        if (backupFiles.length == 0) {
            new AlertDialog.Builder(timeRecorderActivity)
                    .setTitle(R.string.no_backup_available_title)
                    .setMessage(R.string.no_backup_available_message)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NotNull DialogInterface dialog, int which) {
                        }
                    }).setCancelable(true).create().show();
        } else {
            String[] backupFileNames = new String[backupFiles.length];
            for (int i = 0; i < backupFileNames.length; i++) {
                backupFileNames[i] = backupFiles[i].getName();
            }

            // Copied into a final local so the click listener can reach it. The index "which"
            // matches backupFileNames because both arrays are filled in the same order.
            final File[] finalBackupFiles = backupFiles;
            new AlertDialog.Builder(timeRecorderActivity)
                    .setTitle(R.string.select_backup_available_title)
                    .setItems(backupFileNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NotNull DialogInterface dialog, int which) {
                            showRestoreConfirmation(timeRecorderActivity, finalBackupFiles[which]);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NotNull DialogInterface dialog, int which) {
                        }
                    })
                    .setCancelable(true).create().show();
        }
    }

    /**
     * Asks for confirmation and then replaces the live database file with the chosen backup. The
     * activity closes its database first, so the file is not in use while it is overwritten.
     */
    private static void showRestoreConfirmation(final TimeRecorderActivity timeRecorderActivity, final File backupFile) {
        String message = timeRecorderActivity.getString(R.string.really_restore_backup_message, backupFile.getName());
        new AlertDialog.Builder(timeRecorderActivity)
                .setTitle(R.string.really_restore_backup)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                        timeRecorderActivity.closeDatabase();
                        try {
                            // The backup is copied to a temporary "time_recorder.db.restore" file
                            // and then renamed onto the database name. The backup file itself is
                            // kept, and the database file is only replaced once a full copy
                            // exists.
                            File restoreFile = new File(backupFile.getParentFile(), DATABASE_NAME + ".restore");
                            IOUtil.copyFile(backupFile, restoreFile);
                            boolean success = restoreFile.renameTo(new File(restoreFile.getParentFile(), DATABASE_NAME));
                            Logger.debug(TAG, "showRestoreConfirmation success = " + success);
                            // Ends the process whether or not the rename succeeded. When the app
                            // starts again, the provider builds a new helper that opens the
                            // replaced file and runs onUpgrade if the backup has an older version.
                            System.exit(0);
                        } catch (IOException e) {
                            // If the copy fails, only a log line is written. The process keeps
                            // running with the activity's database already closed and the old file
                            // still in place.
                            Logger.debug(TAG, "onClick ", e);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NotNull DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true).create().show();
    }

    /**
     * Only creates the helper; the database is opened on first use. Building the helper may still
     * copy a backup file, so this does file work on the provider's startup thread.
     */
    @Override
    public boolean onCreate() {
        openHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Picks the table, projection map and any row-id filter from the URI. It then runs the
     * caller's selection against that table, using the table's default order when sortOrder is
     * empty.
     */
    @Override
    public Cursor query(@NotNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        String orderBy;
        switch (uriMatcher.match(uri)) {
            case ENTRY:
                qb.setTables(ENTRY_TABLE_NAME);
                qb.setProjectionMap(entryProjectionMap);
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Entry.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case ENTRY_ID:
                qb.setTables(ENTRY_TABLE_NAME);
                qb.setProjectionMap(entryProjectionMap);
                // For ENTRY_ID and the other _ID cases, path segment 1 is the numeric id the "#"
                // pattern matched, e.g. "entry/42" gives "_id=42". The builder ANDs this with the
                // caller's selection.
                qb.appendWhere(Entry._ID + "=" + uri.getPathSegments().get(1));
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Entry.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case TASK:
                qb.setTables(TASK_TABLE_NAME);
                qb.setProjectionMap(taskProjectionMap);
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Task.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case TASK_ID:
                qb.setTables(TASK_TABLE_NAME);
                qb.setProjectionMap(taskProjectionMap);
                qb.appendWhere(Task._ID + "=" + uri.getPathSegments().get(1));
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Task.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PROJECT:
                qb.setTables(PROJECT_TABLE_NAME);
                qb.setProjectionMap(projectProjectionMap);
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Project.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PROJECT_ID:
                qb.setTables(PROJECT_TABLE_NAME);
                qb.setProjectionMap(projectProjectionMap);
                qb.appendWhere(Project._ID + "=" + uri.getPathSegments().get(1));
                
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Project.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PREDEFINED_ENTRY:
                qb.setTables(PREDEFINED_ENTRY_TABLE_NAME);
                qb.setProjectionMap(predefinedEntryProjectionMap);

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = PredefinedEntry.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PREDEFINED_ENTRY_ID:
                qb.setTables(PREDEFINED_ENTRY_TABLE_NAME);
                qb.setProjectionMap(predefinedEntryProjectionMap);
                qb.appendWhere(PredefinedEntry._ID + "=" + uri.getPathSegments().get(1));

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = PredefinedEntry.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PROPERTY:
                qb.setTables(PROPERTY_TABLE_NAME);
                qb.setProjectionMap(propertyProjectionMap);

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Property.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            case PROPERTY_ID:
                qb.setTables(PROPERTY_TABLE_NAME);
                qb.setProjectionMap(propertyProjectionMap);
                qb.appendWhere(Property._ID + "=" + uri.getPathSegments().get(1));

                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Property.DEFAULT_SORT_ORDER;
                } else {
                    orderBy = sortOrder;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Opened only after the URI is checked, so an unknown URI throws before any database work.
        SQLiteDatabase db = openHelper.getReadableDatabase();
        
        Cursor c = qb.query(db, projection, selection, selectionArgs,
                null /* no group */, null /* no filter */, orderBy);
        // Ties the cursor to the request URI. Observers of that URI are told when insert, update,
        // delete or bulkInsert calls notifyChange on it or on a descendant URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Returns a MIME type only for single-row (_ID) URIs. Table URIs and the database URIs fall to
     * the default branch and throw IllegalArgumentException.
     */
    @Override
    @NotNull
    public String getType(Uri uri) {
        String result;
        switch (uriMatcher.match(uri)) {
            case PROJECT_ID:
                result = Project.CONTENT_PROJECT;
                break;
            case TASK_ID:
                result = Task.CONTENT_TASK;
                break;
            case ENTRY_ID:
                result = Entry.CONTENT_ENTRY;
                break;
            case PREDEFINED_ENTRY_ID:
                result = PredefinedEntry.CONTENT_PREDEFINED_ENTRY;
                break;
            case PROPERTY_ID:
                result = Property.CONTENT_PROPERTY;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    /**
     * Accepts only the entry table URI. It inserts every row inside one transaction, so either all
     * rows are kept or, if any insert fails, none are.
     */
    @Override
    public int bulkInsert(Uri uri, @NotNull ContentValues[] values) {
        int numInserted = 0;

        switch (uriMatcher.match(uri)) {
            case ENTRY:
                SQLiteDatabase db = openHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    int length = values.length;
                    for (int i = 0; i < length; i++) {
                        ContentValues value = values[i];
                        long rowId = db.insert(ENTRY_TABLE_NAME, Entry.TASK_DETAIL , value);
                        // The counter rises before the row id is checked. When it fails, the
                        // exception leaves the method, so the count is returned only when every
                        // insert succeeded and then equals values.length.
                        numInserted++;

                        // SQLiteDatabase.insert returns -1 on failure. Throwing skips
                        // setTransactionSuccessful, so endTransaction in the finally block rolls
                        // back the rows already inserted.
                        if (rowId <= 0) {
                            throw new SQLException("id was -1");
                        }

                        Uri entryUri = ContentUris.withAppendedId(Entry.CONTENT_URI, rowId);
                        // Notifications go out per row while the transaction is still open, before
                        // the commit.
                        getContext().getContentResolver().notifyChange(entryUri, null);                        
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        return numInserted;
    }

    /**
     * Inserts one row into the table named by a directory URI and returns that row's URI. The
     * second argument of insert is the nullColumnHack for each table, which lets an empty
     * ContentValues still produce a row. _ID URIs and the database URIs are rejected.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result;
        Logger.info(TAG, "insert " + uri + ", " + initialValues);
        // uriMatcher.match runs again for each branch. Every branch follows the same steps:
        // insert, check the row id, build the item URI with ContentUris.withAppendedId, notify.
        if (uriMatcher.match(uri) == ENTRY) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            long rowId = db.insert(ENTRY_TABLE_NAME, Entry.TASK_DETAIL, initialValues);

            // A failed insert returns -1, so any positive id counts as success; a failure is
            // turned into SQLException rather than a null URI.
            if (rowId > 0) {
                result = ContentUris.withAppendedId(Entry.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            } else {
                throw new SQLException("id was -1");
            }
        } else if (uriMatcher.match(uri) == TASK) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            long rowId = db.insert(TASK_TABLE_NAME, Task.TITLE, initialValues);

            if (rowId > 0) {
                result = ContentUris.withAppendedId(Task.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            } else {
                throw new SQLException("id was -1");
            }
        } else if (uriMatcher.match(uri) == PROJECT) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            long rowId = db.insert(PROJECT_TABLE_NAME, Project.TITLE, initialValues);

            if (rowId > 0) {
                result = ContentUris.withAppendedId(Project.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            } else {
                throw new SQLException("id was -1");
            }
        } else if (uriMatcher.match(uri) == PREDEFINED_ENTRY) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            long rowId = db.insert(PREDEFINED_ENTRY_TABLE_NAME, PredefinedEntry.PREDEFINED_ENTRY_START, initialValues);

            if (rowId > 0) {
                result = ContentUris.withAppendedId(PredefinedEntry.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            } else {
                throw new SQLException("id was -1");
            }
        } else if (uriMatcher.match(uri) == PROPERTY) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            long rowId = db.insert(PROPERTY_TABLE_NAME, Property.KEY, initialValues);

            if (rowId > 0) {
                result = ContentUris.withAppendedId(Property.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            } else {
                throw new SQLException("id was -1");
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return result;
    }

    /**
     * Deletes rows in one of the five tables using the caller's where clause. A null where deletes
     * every row in that table. _ID URIs are not matched and throw. The two database URIs return 0
     * and act on the connection instead of on rows.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        Logger.info(TAG, "delete " + uri);
        int count;

        // Taken before the switch, so even the close cases open the database first, and an unknown
        // URI opens it before the exception is thrown.
        SQLiteDatabase db = openHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case PROJECT:
                count = db.delete(PROJECT_TABLE_NAME, where, whereArgs);
                Logger.info(TAG, count + " number of projects deleted.");
                break;
            case TASK:
                count = db.delete(TASK_TABLE_NAME, where, whereArgs);
                Logger.info(TAG, count + " number of tasks deleted.");
                break;
            case ENTRY:
                count = db.delete(ENTRY_TABLE_NAME, where, whereArgs);
                Logger.info(TAG, count + " number of entries deleted.");
                break;
            case PREDEFINED_ENTRY:
                count = db.delete(PREDEFINED_ENTRY_TABLE_NAME, where, whereArgs);
                Logger.info(TAG, count + " number of predefined entries deleted.");
                break;
            case PROPERTY:
                count = db.delete(PROPERTY_TABLE_NAME, where, whereArgs);
                Logger.info(TAG, count + " number of property rows deleted.");
                break;
            case DATABASE:
                count = 0;
                db.close();
                // The file is deleted only after close(). db.getPath() still returns the file path
                // after closing, and the log line reports whether File.delete succeeded. The
                // helper opens a new database on its next get call.
                Logger.info(TAG, new File(db.getPath()).delete() ? "Database deleted." : "Database NOT deleted.");
                break;
            case DATABASECLOSE:
                count = 0;
                // Only the connection is closed. The next get call on openHelper reopens the same
                // file.
                db.close();
                Logger.info(TAG, "Database closed.");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies the request URI for every case, including the database URIs, so cursors
        // registered on item URIs under a table URI are told as well.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Updates rows chosen by the caller's where clause in the table named by a directory URI and
     * returns the affected row count. _ID URIs are not matched and throw IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        
        switch (uriMatcher.match(uri)) {
            case PROJECT:
                count = db.update(PROJECT_TABLE_NAME, values, where, whereArgs);
                break;
            case TASK:
                count = db.update(TASK_TABLE_NAME, values, where, whereArgs);
                break;
            case ENTRY:
                count = db.update(ENTRY_TABLE_NAME, values, where, whereArgs);
                break;
            case PREDEFINED_ENTRY:
                count = db.update(PREDEFINED_ENTRY_TABLE_NAME, values, where, whereArgs);
                break;
            case PROPERTY:
                count = db.update(PROPERTY_TABLE_NAME, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when count is 0, so observers of the URI reload after every update call.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

}
