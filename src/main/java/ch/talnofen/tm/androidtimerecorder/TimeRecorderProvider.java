/*
 * Exposes the time recorder's SQLite tables for domains, projects, tasks, entries, predefined
 * entries, properties and deletion records through one content provider, and adds static helpers
 * that callers use in place of the resolver. The static insert and delete helpers go through the
 * activity's content resolver and then adjust three optional per-domain count caches held in
 * static maps, so the counts stay in step only for changes made through these helpers. The load
 * methods turn cursors into model objects in a fixed order: domains, then projects looked up by
 * domain, tasks by project and entries by task, and any row whose parent was not loaded is
 * dropped. Deleting entries, tasks, projects or domains through the provider also writes rows into
 * the deleted_object table. The nested DatabaseHelper creates the schema on a fresh install and
 * moves older databases forward one version step at a time.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;

import ch.talnofen.tm.androidtimerecorder.model.DomainState;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntryType;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.util.BackupHelper;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class TimeRecorderProvider extends ContentProvider {
	/**
	 * Every CONTENT_URI below and every uriMatcher pattern is built from this authority, so it
	 * must equal the authority the provider is registered under for resolver calls to reach this
	 * class.
	 */
	public static final String AUTHORITY = "ch.talnofen.pbtm.androidtimerecorder.TimeRecorder";

	private static final String TAG = "TimeRecorderProvider";

	public static final String DATABASE_NAME = "time_recorder.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion; the upgrade chain only has steps starting at version 11.
	 */
	public static final int DATABASE_VERSION = 24;
	public static final String ENTRY_TABLE_NAME = "entry";
	public static final String PROPERTY_TABLE_NAME = "property";
	public static final String TASK_TABLE_NAME = "task";
	public static final String PROJECT_TABLE_NAME = "project";
	public static final String PREDEFINED_ENTRY_TABLE_NAME = "predefined_entry";
	public static final String DOMAIN_TABLE_NAME = "domain";
	public static final String DELETED_OBJECT_TABLE_NAME = "deleted_object";

	/**
	 * Built once in the static block and shared by query, getType, bulkInsert, insert, delete,
	 * applyBatch and update to turn a URI into one of the int codes below.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * ENTRY, TASK, PROJECT and DOMAIN are also written into deleted_object.type by delete, so
	 * changing one of these values changes the type code of deletion records written from then on.
	 */
	public static final int ENTRY = 3;

	public static final int TASK = 2;

	/**
	 * task_detail has no table of its own; query serves it from the entry table as a distinct list
	 * of detail texts.
	 */
	private static final int TASK_DETAIL = 6;

	public static final int PROJECT = 1;

	/**
	 * Pseudo-URIs handled only by delete: DATABASE closes the database and removes its file,
	 * DATABASECLOSE only closes it.
	 */
	private static final int DATABASE = 99;
	private static final int DATABASECLOSE = 100;

	private static final int PREDEFINED_ENTRY = 4;

	private static final int PROPERTY = 5;

	public static final int DOMAIN = 7;

	private static final int DELETED_OBJECT = 8;

	/**
	 * Item codes: query narrows the result to the id taken from the URI path, and getType returns
	 * item MIME types for six of the seven.
	 */
	private static final int ENTRY_ID = 12;

	private static final int TASK_ID = 11;

	private static final int PROJECT_ID = 10;

	private static final int PREDEFINED_ENTRY_ID = 13;

	private static final int PROPERTY_ID = 14;

	private static final int DOMAIN_ID = 15;

	private static final int DELETED_OBJECT_ID = 16;

	/**
	 * Query-only code; instead of reading one table, query loads everything and wraps it in an
	 * ExportCursor.
	 */
	private static final int EXPORT_JOB = 1000;

	/**
	 * Projection maps list the column names a client may request; SQLiteQueryBuilder replaces each
	 * requested name with its mapped column and, when the projection is null, selects every mapped
	 * column.
	 */
	private static final HashMap<String, String> entryProjectionMap;

	private static final HashMap<String, String> taskProjectionMap;

	/**
	 * Copy of the task map in which the key title maps to the name column and name itself is no
	 * longer a key; query switches to it when a selection contains title.
	 */
	public static final HashMap<String, String> taskProjectionMapOldAutomagicVersionCompatibility;

	public static final HashMap<String, String> projectProjectionMap;

	public static final HashMap<String, String> projectProjectionMapOldAutomagicVersionCompatibility;

	private static final HashMap<String, String> predefinedEntryProjectionMap;

	private static final HashMap<String, String> propertyProjectionMap;

	public static final HashMap<String, String> domainProjectionMap;

	private static final HashMap<String, String> deletedObjectProjectionMap;

	/**
	 * Per-domain counts held in one-element int arrays, so helpers can change a count in place
	 * without putting the key again; a null map means that cache is off and every helper then
	 * skips its bookkeeping.
	 */
	public static Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapTotalProjectsCountFromSynchronizingDomains = null;

	public static Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapTotalTasksCountFromSynchronizingDomains = null;

	public static Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapTotalEntriesCountFromSynchronizingDomains = null;

	static {
		// NO_MATCH makes match return -1 for unknown URIs, which every switch below sends to its
		// default branch.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.ENTRY_TABLE_NAME, ENTRY);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.ENTRY_TABLE_NAME + "/#", ENTRY_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.TASK_TABLE_NAME, TASK);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.TASK_TABLE_NAME + "/#", TASK_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "task_detail", TASK_DETAIL);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.PROJECT_TABLE_NAME, PROJECT);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, TimeRecorderProvider.PROJECT_TABLE_NAME + "/#", PROJECT_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "export_job", EXPORT_JOB);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, PREDEFINED_ENTRY_TABLE_NAME, PREDEFINED_ENTRY);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, PREDEFINED_ENTRY_TABLE_NAME + "/#", PREDEFINED_ENTRY_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, PROPERTY_TABLE_NAME, PROPERTY);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, PROPERTY_TABLE_NAME + "/#", PROPERTY_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "domain", DOMAIN);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "domain/#", DOMAIN_ID);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, DELETED_OBJECT_TABLE_NAME, DELETED_OBJECT);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, DELETED_OBJECT_TABLE_NAME + "/#", DELETED_OBJECT_ID);

		// The two database URIs have no table; only delete gives them meaning.
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "database", DATABASE);
		uriMatcher.addURI(TimeRecorderProvider.AUTHORITY, "databaseclose", DATABASECLOSE);

		entryProjectionMap = new HashMap<String, String>();
		entryProjectionMap.put(Entry._ID, Entry._ID);
		entryProjectionMap.put(Entry.ENTRY_START, Entry.ENTRY_START);
		entryProjectionMap.put(Entry.ENTRY_END, Entry.ENTRY_END);
		entryProjectionMap.put(Entry.TIMEZONE_OFFSET, Entry.TIMEZONE_OFFSET);
		entryProjectionMap.put(Entry.TASK_ID, Entry.TASK_ID);
		entryProjectionMap.put(Entry.PROJECT_ID, Entry.PROJECT_ID);
		entryProjectionMap.put(Entry.TASK_DETAIL, Entry.TASK_DETAIL);
		entryProjectionMap.put(Entry.TASK_DETAIL_FAVOR, Entry.TASK_DETAIL_FAVOR);
		entryProjectionMap.put(Entry.LAST_CHANGE, Entry.LAST_CHANGE);
		entryProjectionMap.put(Entry.RECORDING, Entry.RECORDING);
		entryProjectionMap.put(Entry.TAKE_SERVER_STOP_TIME, Entry.TAKE_SERVER_STOP_TIME);
		entryProjectionMap.put(Entry.LOCATION, Entry.LOCATION);

		taskProjectionMap = new HashMap<String, String>();
		taskProjectionMap.put(Task._ID, Task._ID);
		taskProjectionMap.put(Task.PROJECT_ID, Task.PROJECT_ID);
		taskProjectionMap.put(Task.NAME, Task.NAME);
		taskProjectionMap.put(Task.EXTRA_1, Task.EXTRA_1);
		taskProjectionMap.put(Task.EXTRA_2, Task.EXTRA_2);
		taskProjectionMap.put(Task.LAST_CHANGE, Task.LAST_CHANGE);
		taskProjectionMap.put(Task.STATE, Task.STATE);
		taskProjectionMap.put(Task.ACTIVE, Task.ACTIVE);
		taskProjectionMap.put(Task.SORT_ORDER, Task.SORT_ORDER);
		taskProjectionMap.put(Task.AUTO_IMPORT_TASKDETAILS, Task.AUTO_IMPORT_TASKDETAILS);
		taskProjectionMap.put(Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS, Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS);
		taskProjectionMap.put(Task.INCLUDE_LOCATION, Task.INCLUDE_LOCATION);

		// The copy is taken before title is added, and taskProjectionMap itself never gets a title
		// key.
		taskProjectionMapOldAutomagicVersionCompatibility = new HashMap<String, String>(taskProjectionMap);
		taskProjectionMapOldAutomagicVersionCompatibility.remove(Task.NAME);
		taskProjectionMapOldAutomagicVersionCompatibility.put("title", Task.NAME);

		projectProjectionMap = new HashMap<String, String>();
		projectProjectionMap.put(Project._ID, Project._ID);
		projectProjectionMap.put(Project.DOMAIN_ID, Project.DOMAIN_ID);
		projectProjectionMap.put(Project.NAME, Project.NAME);
		projectProjectionMap.put(Project.EXTRA_1, Project.EXTRA_1);
		projectProjectionMap.put(Project.EXTRA_2, Project.EXTRA_2);
		projectProjectionMap.put(Project.LAST_CHANGE, Project.LAST_CHANGE);
		projectProjectionMap.put(Project.SORT_ORDER, Project.SORT_ORDER);
		projectProjectionMap.put(Project.COLOR, Project.COLOR);
		projectProjectionMap.put(Project.STATE, Project.STATE);
		projectProjectionMap.put(Project.FLAGS, Project.FLAGS);
		projectProjectionMap.put(Project.ACTIVE, Project.ACTIVE);

		// Built like the task copy: name is removed and title maps to the name column.
		projectProjectionMapOldAutomagicVersionCompatibility = new HashMap<String, String>(projectProjectionMap);
		projectProjectionMapOldAutomagicVersionCompatibility.remove(Project.NAME);
		projectProjectionMapOldAutomagicVersionCompatibility.put("title", Project.NAME);
		// Unlike the task map, the normal project map also accepts title, so a project query
		// asking for title works even outside compatibility mode.
		projectProjectionMap.put("title", Project.NAME);

		predefinedEntryProjectionMap = new HashMap<String, String>();
		predefinedEntryProjectionMap.put(PredefinedEntry._ID, PredefinedEntry._ID);
		predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_START, PredefinedEntry.PREDEFINED_ENTRY_START);
		predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_END, PredefinedEntry.PREDEFINED_ENTRY_END);
		predefinedEntryProjectionMap.put(PredefinedEntry.PREDEFINED_ENTRY_TYPE, PredefinedEntry.PREDEFINED_ENTRY_TYPE);

		propertyProjectionMap = new HashMap<String, String>();
		propertyProjectionMap.put(Property._ID, Property._ID);
		propertyProjectionMap.put(Property.KEY, Property.KEY);
		propertyProjectionMap.put(Property.VALUE, Property.VALUE);

		domainProjectionMap = new HashMap<String, String>();

		deletedObjectProjectionMap = new HashMap<String, String>();

		// sync_state is added only after both compatibility copies were made, so neither
		// title-based map contains a sync_state key.
		projectProjectionMap.put(Project.SYNC_STATE, Project.SYNC_STATE);
		taskProjectionMap.put(Task.SYNC_STATE, Task.SYNC_STATE);
		entryProjectionMap.put(Entry.SYNC_STATE, Entry.SYNC_STATE);

		domainProjectionMap.put(Domain._ID, Domain._ID);
		domainProjectionMap.put(Domain.NAME, Domain.NAME);
		domainProjectionMap.put(Domain.PWD_CHECK, Domain.PWD_CHECK);
		domainProjectionMap.put(Domain.STATE, Domain.STATE);
		domainProjectionMap.put(Domain.SYNC_STATE, Domain.SYNC_STATE);
		domainProjectionMap.put(Domain.SORT_ORDER, Domain.SORT_ORDER);
		domainProjectionMap.put(Domain.LAST_CHANGE, Domain.LAST_CHANGE);
		domainProjectionMap.put(Domain.ADMIN_INFO, Domain.ADMIN_INFO);
		domainProjectionMap.put(Domain.SYNC_USER_ID, Domain.SYNC_USER_ID);
		domainProjectionMap.put(Domain.ADMIN, Domain.ADMIN);

		deletedObjectProjectionMap.put(DeletedObject._ID, DeletedObject._ID);
		deletedObjectProjectionMap.put(DeletedObject.PARENT_ID, DeletedObject.PARENT_ID);
		deletedObjectProjectionMap.put(DeletedObject.TYPE, DeletedObject.TYPE);
		deletedObjectProjectionMap.put(DeletedObject.LAST_CHANGE, DeletedObject.LAST_CHANGE);
	}

	/**
	 * When the caches exist, the new domain starts at zero in each one; the project, task and
	 * entry helpers only change counts for domains that already have a key, so a domain inserted
	 * another way is never counted.
	 */
	public static Uri insertDomain(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Domain domain, ContentValues initialValues) {
		Uri newDomainUri = timeRecorderActivity.getContentResolver().insert(Domain.CONTENT_URI, initialValues);

		if (mapTotalProjectsCountFromSynchronizingDomains != null) {
			mapTotalProjectsCountFromSynchronizingDomains.put(domain, new int[] { 0 });
		}
		if (mapTotalTasksCountFromSynchronizingDomains != null) {
			mapTotalTasksCountFromSynchronizingDomains.put(domain, new int[] { 0 });
		}
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			mapTotalEntriesCountFromSynchronizingDomains.put(domain, new int[] { 0 });
		}

		return newDomainUri;
	}

	/**
	 * The domain id is passed as the single where argument because the provider's DOMAIN branch
	 * takes whereArgs[0] as the id of its deletion record; afterwards the domain's keys leave all
	 * three caches.
	 */
	public static int deleteDomain(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Domain domain) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Domain.CONTENT_URI, Domain._ID + "=?", new String[] { domain.getDomainID() });
		if (mapTotalProjectsCountFromSynchronizingDomains != null) {
			mapTotalProjectsCountFromSynchronizingDomains.remove(domain);
		}
		if (mapTotalTasksCountFromSynchronizingDomains != null) {
			mapTotalTasksCountFromSynchronizingDomains.remove(domain);
		}
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			mapTotalEntriesCountFromSynchronizingDomains.remove(domain);
		}
		return deleteCount;
	}

	/**
	 * The count goes to the domain passed by the caller, not to the domain_id inside
	 * initialValues, so both must refer to the same domain for the cache to stay right.
	 */
	public static Uri insertProject(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Domain domain, ContentValues initialValues) {
		Uri newProjectUri = timeRecorderActivity.getContentResolver().insert(Project.CONTENT_URI, initialValues);
		if (mapTotalProjectsCountFromSynchronizingDomains != null) {
			int[] projectCount = mapTotalProjectsCountFromSynchronizingDomains.get(domain);
			if (projectCount != null) {
				projectCount[0]++;
			}
		}

		return newProjectUri;
	}

	/**
	 * The cache is raised by the caller's precomputed per-domain counts, not by the number of rows
	 * bulkInsert reports; for example with the map {A: [3]} and a cached 5 for A, the cache
	 * becomes 8.
	 */
	public static int bulkInsertProjects(TimeRecorderActivity timeRecorderActivity, Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapProjectCountsFromSynchronizingDomains,
			ContentValues[] valuesArray) {
		int numberOfInsertedProjects = timeRecorderActivity.getContentResolver().bulkInsert(Project.CONTENT_URI, valuesArray);
		// The null check sits inside the loop, so a disabled cache skips every map entry; domains
		// that have no key in the cache are skipped too.
		for (Map.Entry<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> domainIntegerEntry : mapProjectCountsFromSynchronizingDomains.entrySet()) {
			if (mapTotalProjectsCountFromSynchronizingDomains == null) {
				continue;
			}
			int[] projectCount = mapTotalProjectsCountFromSynchronizingDomains.get(domainIntegerEntry.getKey());
			if (projectCount == null) {
				continue;
			}
			projectCount[0] += domainIntegerEntry.getValue()[0];
		}

		return numberOfInsertedProjects;
	}

	/**
	 * The cached count drops by one whatever deleteCount is, unlike the bulk delete helpers
	 * further down, which subtract deleteCount.
	 */
	public static int deleteProject(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Project project) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Project.CONTENT_URI, Project._ID + "=?",
				new String[] { project.getProjectID() });
		if (mapTotalProjectsCountFromSynchronizingDomains != null) {
			int[] projectCount = mapTotalProjectsCountFromSynchronizingDomains.get(project.getDomain());
			if (projectCount != null) {
				projectCount[0]--;
			}
		}

		return deleteCount;
	}

	/**
	 * Turns all three caches off by dropping them; from then on the helpers only make the resolver
	 * call until other code assigns new maps.
	 */
	public static void resetElementCountCaches() {
		mapTotalProjectsCountFromSynchronizingDomains = null;
		mapTotalTasksCountFromSynchronizingDomains = null;
		mapTotalEntriesCountFromSynchronizingDomains = null;
	}

	/**
	 * Same pattern as insertProject, using the task cache.
	 */
	public static Uri insertTask(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Domain domain, ContentValues initialValues) {
		Uri newTaskUri = timeRecorderActivity.getContentResolver().insert(Task.CONTENT_URI, initialValues);
		if (mapTotalTasksCountFromSynchronizingDomains != null) {
			int[] taskCount = mapTotalTasksCountFromSynchronizingDomains.get(domain);
			if (taskCount != null) {
				taskCount[0]++;
			}
		}

		return newTaskUri;
	}

	/**
	 * Adds the caller's per-domain task counts, the same way bulkInsertProjects does for projects.
	 */
	public static int bulkInsertTasks(TimeRecorderActivity timeRecorderActivity, Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapTaskCountsFromSynchronizingDomains,
			ContentValues[] taskValuesArray) {
		int numberOfInsertedTasks = timeRecorderActivity.getContentResolver().bulkInsert(Task.CONTENT_URI, taskValuesArray);
		for (Map.Entry<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> domainIntegerEntry : mapTaskCountsFromSynchronizingDomains.entrySet()) {
			if (mapTotalTasksCountFromSynchronizingDomains == null) {
				continue;
			}
			int[] projectCount = mapTotalTasksCountFromSynchronizingDomains.get(domainIntegerEntry.getKey());
			if (projectCount == null) {
				continue;
			}
			projectCount[0] += domainIntegerEntry.getValue()[0];
		}

		return numberOfInsertedTasks;
	}

	/**
	 * The domain is reached through task.getProject(), so the task must carry its project whenever
	 * the task cache is on.
	 */
	public static int deleteTask(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Task task) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Task.CONTENT_URI, Task._ID + "=?", new String[] { task.getTaskID() });
		if (mapTotalTasksCountFromSynchronizingDomains != null) {
			int[] taskCount = mapTotalTasksCountFromSynchronizingDomains.get(task.getProject().getDomain());
			if (taskCount != null) {
				taskCount[0]--;
			}
		}

		return deleteCount;
	}

	/**
	 * Unlike the other insert helpers this returns nothing. The row is inserted first in every
	 * case; only the cache update depends on what follows.
	 */
	public static void insertEntry(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Domain domain, ContentValues initialValues) {
		timeRecorderActivity.getContentResolver().insert(Entry.CONTENT_URI, initialValues);
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			int[] entryCount = mapTotalEntriesCountFromSynchronizingDomains.get(domain);
			if (entryCount != null) {
				// getAsBoolean gives null when RECORDING is absent, and unboxing that throws, so
				// initialValues must hold RECORDING whenever this domain has a cache key.
				if (initialValues.getAsBoolean(Entry.RECORDING)) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
					// A recording entry is counted only when the sync_recording_entries preference
					// is on, which is the default; otherwise the method returns before
					// incrementing.
					boolean syncRecordingEntries = preferences.getBoolean("sync_recording_entries", true);
					if (!syncRecordingEntries) {
						return;
					}
				}

				entryCount[0]++;
			}
		}
	}

	/**
	 * Raises the entry cache by the caller's per-domain counts, as bulkInsertProjects does for
	 * projects.
	 */
	public static int bulkInsertEntries(TimeRecorderActivity timeRecorderActivity, Map<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> mapEntryCountsFromSynchronizingDomains,
			ContentValues[] contentValuesList) {
		Logger.info(TAG, "bulkInsertEntries contentValuesList.size = " + contentValuesList);

		int numberOfInsertedEntries = timeRecorderActivity.getContentResolver().bulkInsert(Entry.CONTENT_URI, contentValuesList);
		for (Map.Entry<ch.talnofen.tm.androidtimerecorder.model.Domain, int[]> domainIntegerEntry : mapEntryCountsFromSynchronizingDomains.entrySet()) {
			if (mapTotalEntriesCountFromSynchronizingDomains == null) {
				continue;
			}
			int[] entryCount = mapTotalEntriesCountFromSynchronizingDomains.get(domainIntegerEntry.getKey());
			if (entryCount == null) {
				continue;
			}
			entryCount[0] += domainIntegerEntry.getValue()[0];
		}

		return numberOfInsertedEntries;
	}

	/**
	 * Like deleteProject, this lowers the count by one regardless of deleteCount, and it needs
	 * entry.getProject() to be non-null when the cache is on.
	 */
	public static int deleteEntry(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Entry entry) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, Entry._ID + "=?", new String[] { entry.getEntryID() });
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			int[] entryCount = mapTotalEntriesCountFromSynchronizingDomains.get(entry.getProject().getDomain());
			if (entryCount != null) {
				entryCount[0]--;
			}
		}

		return deleteCount;
	}

	/**
	 * Subtracts the number of rows actually deleted: a cached 40 with 3 entries of this task
	 * becomes 37, and a task with no entries leaves it at 40.
	 */
	public static int deleteEntriesOfTask(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Task task) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, Entry.TASK_ID + "=?", new String[] { task.getTaskID() });
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			int[] entryCount = mapTotalEntriesCountFromSynchronizingDomains.get(task.getProject().getDomain());
			if (entryCount != null) {
				entryCount[0] -= deleteCount;
			}
		}

		return deleteCount;
	}

	/**
	 * Deletes by project_id, so entries of every task of the project go, and the count drops by
	 * deleteCount.
	 */
	public static int deleteEntriesOfProject(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Project project) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Entry.CONTENT_URI, Entry.PROJECT_ID + "=?", new String[] { project.getProjectID() });
		if (mapTotalEntriesCountFromSynchronizingDomains != null) {
			int[] entryCount = mapTotalEntriesCountFromSynchronizingDomains.get(project.getDomain());
			if (entryCount != null) {
				entryCount[0] -= deleteCount;
			}
		}

		return deleteCount;
	}

	/**
	 * Removes all tasks of the project and lowers the domain's task count by deleteCount; the
	 * project's entries are left to deleteEntriesOfProject.
	 */
	public static int deleteTasksOfProject(TimeRecorderActivity timeRecorderActivity, ch.talnofen.tm.androidtimerecorder.model.Project project) {
		int deleteCount = timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.Task.CONTENT_URI, Task.PROJECT_ID + "=?", new String[] { project.getProjectID() });
		if (mapTotalTasksCountFromSynchronizingDomains != null) {
			int[] taskCount = mapTotalTasksCountFromSynchronizingDomains.get(project.getDomain());
			if (taskCount != null) {
				taskCount[0] -= deleteCount;
			}
		}

		return deleteCount;
	}

	/**
	 * Reads every row of the cursor into model entries and closes the cursor in finally, even when
	 * an exception escapes. tasksById must be loaded first, because each entry takes its project
	 * and task name from its task, not from its own project_id column.
	 */
	public static List<ch.talnofen.tm.androidtimerecorder.model.Entry> loadEntries(Cursor entriesCursor, HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> tasksById) {
		Logger.info(TAG, "loadEntries() - START");

		List<ch.talnofen.tm.androidtimerecorder.model.Entry> entries = new ArrayList<ch.talnofen.tm.androidtimerecorder.model.Entry>();
		try {
			// Column indexes are looked up once before the loop; getColumnIndex returns -1 for a
			// column the cursor does not have.
			int idColumn = entriesCursor.getColumnIndex(Entry._ID);
			int entryStartColumn = entriesCursor.getColumnIndex(Entry.ENTRY_START);
			int entryEndColumn = entriesCursor.getColumnIndex(Entry.ENTRY_END);
			int timezoneOffsetColumn = entriesCursor.getColumnIndex(Entry.TIMEZONE_OFFSET);
			int projectIdColumn = entriesCursor.getColumnIndex(Entry.PROJECT_ID);
			int taskIdColumn = entriesCursor.getColumnIndex(Entry.TASK_ID);
			int taskDetailColumn = entriesCursor.getColumnIndex(Entry.TASK_DETAIL);
			int taskDetailFavorColumn = entriesCursor.getColumnIndex(Entry.TASK_DETAIL_FAVOR);
			int syncStateColumn = entriesCursor.getColumnIndex(Entry.SYNC_STATE);
			int lastChangeColumn = entriesCursor.getColumnIndex(Entry.LAST_CHANGE);
			int recordingColumn = entriesCursor.getColumnIndex(Entry.RECORDING);
			int takeServerStopTimeColumn = entriesCursor.getColumnIndex(Entry.TAKE_SERVER_STOP_TIME);
			int locationColumn = entriesCursor.getColumnIndex(Entry.LOCATION);

			while (entriesCursor.moveToNext()) {
				String taskId = entriesCursor.getString(taskIdColumn);
				String projectId = entriesCursor.getString(projectIdColumn);

				ch.talnofen.tm.androidtimerecorder.model.Task task = tasksById.get(taskId);
				// An entry whose task was not loaded is logged and skipped, so the result can hold
				// fewer entries than the cursor has rows.
				if (task == null) {
					Logger.error(TAG, "loadEntries() - Task mit TaskId " + taskId + " wurde nicht gefunden - Entry mit der ID " + entriesCursor.getString(idColumn) + " wird verworfen!");
					continue;
				}

				ch.talnofen.tm.androidtimerecorder.model.Project project = task.getProject();

				// Name and id are copied from the task object rather than read from the row.
				String taskName = task.getTask();
				String taskID = task.getTaskID();
				long entryStart = entriesCursor.getLong(entryStartColumn);
				long entryEnd = entriesCursor.getLong(entryEndColumn);
				int timezoneOffset = entriesCursor.getInt(timezoneOffsetColumn);
				String taskDetail = entriesCursor.getString(taskDetailColumn);
				// Only a stored 1 counts as true; 0, NULL or any other number read as false.
				boolean taskDetailFavor = entriesCursor.getInt(taskDetailFavorColumn) == 1;
				String lastChange = entriesCursor.getString(lastChangeColumn);
				String entryID = entriesCursor.getString(idColumn);
				SyncState syncState = SyncState.valueOf(entriesCursor.getInt(syncStateColumn));
				boolean recording;
				// The recording column is the only one guarded against being missing; without it
				// every entry is treated as not recording.
				if ((recordingColumn != -1) && (entriesCursor.getInt(recordingColumn) == 1)) {
					recording = true;
				} else {
					recording = false;
				}
				boolean takeServerStopTime = entriesCursor.getInt(takeServerStopTimeColumn) == 1;
				String location = entriesCursor.getString(locationColumn);
                Logger.debug(TAG, "loadEntries() - Entry [" + entryID + "] von der DB geladen.");

                ch.talnofen.tm.androidtimerecorder.model.Entry entry = new ch.talnofen.tm.androidtimerecorder.model.Entry(
						entryStart,
						entryEnd,
						timezoneOffset,
						project,
						taskName,
						taskID,
						taskDetail,
						taskDetailFavor,
						entryID,
						syncState,
						recording,
						takeServerStopTime,
						location);
				// The last change text is set after construction because the constructor takes no
				// such argument.
				entry.setLastChange(lastChange);
				entry.truncateSeconds();
				entries.add(entry);
			}
			Logger.info(TAG, "loadEntries() - total " + entries.size() + " Entries von der DB geladen.");
		} finally {
			entriesCursor.close();
			Logger.info(TAG, "loadEntries() - END");
		}
		return entries;
	}

	/**
	 * Builds tasks keyed by task id, each tied to its project from projectsById; a task whose
	 * project is missing is logged and dropped. timeRecorderActivity may be null, as on the export
	 * path, and then stored -1 flags are not replaced by preference values.
	 */
	public static HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> loadTasks(TimeRecorderActivity timeRecorderActivity, Cursor tasksCursor,
			HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> projectsById) {
		Logger.info(TAG, "loadTasks() - START");

		HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> tasks = new HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task>();
		try {
			int idColumn = tasksCursor.getColumnIndex(Task._ID);
			int taskColumn = tasksCursor.getColumnIndex(Task.NAME);
			int extra1Column = tasksCursor.getColumnIndex(Task.EXTRA_1);
			int extra2Column = tasksCursor.getColumnIndex(Task.EXTRA_2);
			int projectIdColumn = tasksCursor.getColumnIndex(Task.PROJECT_ID);
			int stateColumn = tasksCursor.getColumnIndex(Task.STATE);
			int taskSortOrderColumn = tasksCursor.getColumnIndex(Task.SORT_ORDER);
			int activeColumn = tasksCursor.getColumnIndex(Task.ACTIVE);
			int includeLocationColumn = tasksCursor.getColumnIndex(Task.INCLUDE_LOCATION);
			int autoImportTaskDetailsColumn = tasksCursor.getColumnIndex(Task.AUTO_IMPORT_TASKDETAILS);
			int showOptionPanelOnImportTaskDetailsColumn = tasksCursor.getColumnIndex(Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS);
			int syncStateColumn = tasksCursor.getColumnIndex(Task.SYNC_STATE);
			int lastChangeColumn = tasksCursor.getColumnIndex(Task.LAST_CHANGE);

			// The two preference values are read lazily, at most once per call, and only if some
			// row holds -1.
			boolean takeOverLastUsedDetailValueInitialized = false;
			boolean showOptionPanelWhenTakeOverLastUsedDetailValueInitialized = false;

			boolean takeOverLastUsedDetailValue = true;
			boolean showOptionPanelWhenTakeOverLastUsedDetailValue = true;

			while (tasksCursor.moveToNext()) {
				String taskId = tasksCursor.getString(idColumn);
				String projectId = tasksCursor.getString(projectIdColumn);
				String task = tasksCursor.getString(taskColumn);
				String extra1 = tasksCursor.getString(extra1Column);
				String extra2 = tasksCursor.getString(extra2Column);
				TaskState taskState = TaskState.valueOf(tasksCursor.getInt(stateColumn));
				int sortOrder = tasksCursor.getInt(taskSortOrderColumn);
				boolean active = tasksCursor.getInt(activeColumn) == 1;
				int includeLocation = tasksCursor.getInt(includeLocationColumn);
				// With -1 stored and no activity the flag stays false, because only a stored 1
				// reads as true.
				boolean autoImportTaskDetails = tasksCursor.getInt(autoImportTaskDetailsColumn) == 1;
				// -1 means: not set for this task, the global setting applies
				if (timeRecorderActivity != null && tasksCursor.getInt(autoImportTaskDetailsColumn) == -1) {
					if (!takeOverLastUsedDetailValueInitialized) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
						takeOverLastUsedDetailValue = preferences.getBoolean("take_over_last_used_detail", true);
						takeOverLastUsedDetailValueInitialized = true;
					}
					autoImportTaskDetails = takeOverLastUsedDetailValue;
				}
				boolean showOptionPanelOnImportTaskDetails = tasksCursor.getInt(showOptionPanelOnImportTaskDetailsColumn) == 1;
				// Same fallback for the option panel flag, using its own preference key, also
				// defaulting to true.
				if (timeRecorderActivity != null && tasksCursor.getInt(showOptionPanelOnImportTaskDetailsColumn) == -1) {
					if (!showOptionPanelWhenTakeOverLastUsedDetailValueInitialized) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
						showOptionPanelWhenTakeOverLastUsedDetailValue = preferences.getBoolean("show_option_panel_when_take_over_last_used_detail", true);
						showOptionPanelWhenTakeOverLastUsedDetailValueInitialized = true;
					}
					showOptionPanelOnImportTaskDetails = showOptionPanelWhenTakeOverLastUsedDetailValue;
				}
				SyncState syncState = SyncState.valueOf(tasksCursor.getInt(syncStateColumn));
				String lastChange = tasksCursor.getString(lastChangeColumn);
                Logger.debug(TAG, "loadTasks() - Task [" + taskId + "] von der DB geladen.");

                // The project lookup comes after all columns are read, so a dropped task still
                // reaches the debug log above.
                ch.talnofen.tm.androidtimerecorder.model.Project project = projectsById.get(projectId);
				if (project != null) {
					ch.talnofen.tm.androidtimerecorder.model.Task newTask = new ch.talnofen.tm.androidtimerecorder.model.Task(
							project,
							task,
							taskId,
							extra1,
							extra2,
							taskState,
							syncState,
							active,
							includeLocation,
							autoImportTaskDetails,
							showOptionPanelOnImportTaskDetails,
							sortOrder);
					newTask.setLastChange(lastChange);
					// Keyed by the id the Task reports, which is the taskId read from this row.
					tasks.put(newTask.getTaskID(), newTask);
				} else {
					Logger.warning(TAG, "loadTasks() - project " + projectId + " existiert nicht - Task '" + task + "' wird verworfen!");
				}
			}
			Logger.info(TAG, "loadTasks() - total " + tasks.size() + " Tasks von der DB geladen.");
		} finally {
			tasksCursor.close();
			Logger.info(TAG, "loadTasks() - END");
		}
		return tasks;
	}

	/**
	 * Builds projects keyed by id, each tied to its domain from domainsById; a project whose
	 * domain is missing is logged and dropped. The constructor's second boolean argument is passed
	 * as false for every project loaded here.
	 */
	public static HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> loadProjects(Cursor projectsCursor,
			HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Domain> domainsById) {
		Logger.info(TAG, "loadProjects() - START");

		HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> projects = new HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project>();
		try {
			int idColumn = projectsCursor.getColumnIndex(Project._ID);
			int domainIdColumn = projectsCursor.getColumnIndex(Project.DOMAIN_ID);
			int nameColumn = projectsCursor.getColumnIndex(Project.NAME);
			int extra1Column = projectsCursor.getColumnIndex(Project.EXTRA_1);
			int extra2Column = projectsCursor.getColumnIndex(Project.EXTRA_2);
			int sortOrderColumn = projectsCursor.getColumnIndex(Project.SORT_ORDER);
			int activeColumn = projectsCursor.getColumnIndex(Project.ACTIVE);
			int colorColumn = projectsCursor.getColumnIndex(Project.COLOR);
			int stateColumn = projectsCursor.getColumnIndex(Project.STATE);
			int syncStateColumn = projectsCursor.getColumnIndex(Project.SYNC_STATE);
			int flagsColumn = projectsCursor.getColumnIndex(Project.FLAGS);
			int lastChangeColumn = projectsCursor.getColumnIndex(Project.LAST_CHANGE);

			while (projectsCursor.moveToNext()) {
				String projectId = projectsCursor.getString(idColumn);
				String domainId = projectsCursor.getString(domainIdColumn);
				String projectName = projectsCursor.getString(nameColumn);
				String extra1 = projectsCursor.getString(extra1Column);
				String extra2 = projectsCursor.getString(extra2Column);
				String lastChange = projectsCursor.getString(lastChangeColumn);
				boolean active = projectsCursor.getInt(activeColumn) == 1;
				ch.talnofen.tm.androidtimerecorder.model.Domain domain = domainsById.get(domainId);
				if (domain != null) {
					ch.talnofen.tm.androidtimerecorder.model.Project project = new ch.talnofen.tm.androidtimerecorder.model.Project(
							domain,
							projectName,
							projectId,
							extra1,
							extra2,
							projectsCursor.getInt(sortOrderColumn),
							active,
							projectsCursor.getInt(colorColumn),
							ProjectState.valueOf(projectsCursor.getInt(stateColumn)),
							SyncState.valueOf(projectsCursor.getInt(syncStateColumn)),
							false,
							projectsCursor.getInt(flagsColumn));
					project.setLastChange(lastChange);
					projects.put(project.getProjectID(), project);
				} else {
					Logger.warning(TAG, "loadProjects() - domain " + domainId + " existiert nicht - Project '" + projectName + "' wird verworfen!");
				}

                // This debug line runs for dropped projects as well as kept ones.
                Logger.debug(TAG, "loadProjects() - Project [" + projectId + "] von der DB geladen.");
            }
			Logger.info(TAG, "loadProjects() - total " + projects.size() + " Projects von der DB geladen.");
		} finally {
			projectsCursor.close();
			Logger.info(TAG, "loadProjects() - END");
		}
		return projects;
	}

	/**
	 * Domains have no parent, so this loader can run first and its map feeds loadProjects. The
	 * return sits inside try, and the finally block still closes the cursor and logs the end.
	 */
	public static HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Domain> loadDomains(Cursor domainCursor) {
		Logger.info(TAG, "loadDomains() - START");

		try {
			HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Domain> domains = new HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Domain>();

			int idColumn = domainCursor.getColumnIndex(Domain._ID);
			int nameColumn = domainCursor.getColumnIndex(Domain.NAME);
			int pwdCheckColumn = domainCursor.getColumnIndex(Domain.PWD_CHECK);
			int sortOrderColumn = domainCursor.getColumnIndex(Domain.SORT_ORDER);
			int stateColumn = domainCursor.getColumnIndex(Domain.STATE);
			int syncStateColumn = domainCursor.getColumnIndex(Domain.SYNC_STATE);
			int lastChangeColumn = domainCursor.getColumnIndex(Domain.LAST_CHANGE);
			int adminColumn = domainCursor.getColumnIndex(Domain.ADMIN);
			int adminInfoColumn = domainCursor.getColumnIndex(Domain.ADMIN_INFO);

			while (domainCursor.moveToNext()) {
				String domainId = domainCursor.getString(idColumn);
				String domainName = domainCursor.getString(nameColumn);
				String pwdCheck = domainCursor.getString(pwdCheckColumn);
				int sortOrder = domainCursor.getInt(sortOrderColumn);
				DomainState domainState = DomainState.valueOf(domainCursor.getInt(stateColumn));
				SyncState syncState = SyncState.valueOf(domainCursor.getInt(syncStateColumn));
				String lastChange = domainCursor.getString(lastChangeColumn);
				// A stored 1 marks an admin domain; any other value reads as false.
				boolean admin = domainCursor.getInt(adminColumn) == 1;
				String adminInfo = domainCursor.getString(adminInfoColumn);
                ch.talnofen.tm.androidtimerecorder.model.Domain domain = new ch.talnofen.tm.androidtimerecorder.model.Domain(domainId, domainName, pwdCheck, admin, sortOrder,
						domainState, syncState, adminInfo);
                domain.setLastChange(lastChange);

                domains.put(domain.getDomainID(), domain);
                Logger.debug(TAG, "loadDomains() - Domain '" + domainName + "' [" + domainId + "] von der DB geladen.");
            }
			Logger.info(TAG, "loadDomains() - total " + domains.size() + " Domains von der DB geladen.");

			return domains;
		} finally {
			domainCursor.close();
			Logger.info(TAG, "loadDomains() - END");
		}
	}

	/**
	 * Only builds the helper; SQLiteOpenHelper opens or creates the database file on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate() {
		openHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Creates the schema on a fresh install and migrates older databases; the stored context is
	 * used to write a log file when an upgrade fails.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

        Context context;

		DatabaseHelper(Context context) {
			super(context, TimeRecorderProvider.DATABASE_NAME, null, TimeRecorderProvider.DATABASE_VERSION);

            this.context = context;
        }

		/**
		 * SQLiteOpenHelper runs onCreate inside a transaction, so the rethrown exception also
		 * rolls back any tables already created in this call.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
            Logger.info(TAG, "creating db");

            // A failure part-way is logged and thrown again, so the database is not marked as
            // created with tables missing.
            try {
                createTableProject(db);
                createTableTask(db);
                createTableEntry(db);
                createTablePredefinedEntry(db);
                createTableProperty(db);
                createTableDomain(db);
                createTableDeletedObject(db);
            } catch (Exception e) {
                Logger.warning(TAG, "Could not create database", e);
                throw e;
            }
		}

		/**
		 * Entry ids are TEXT and both parent ids are required. The ts column exists here but is
		 * not in entryProjectionMap, so provider queries cannot select it.
		 */
		private static void createTableEntry(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ("
					+ Entry._ID + " TEXT PRIMARY KEY,"
					+ Entry.PROJECT_ID + " TEXT NOT NULL,"
					+ Entry.TASK_ID + " TEXT NOT NULL,"
					+ Entry.ENTRY_START + " INTEGER,"
					+ Entry.ENTRY_END + " INTEGER,"
					+ Entry.TIMEZONE_OFFSET + " INTEGER,"
					+ Entry.TASK_DETAIL + " TEXT,"
					+ Entry.TASK_DETAIL_FAVOR + " INTEGER NOT NULL DEFAULT 1,"
					+ Entry.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Entry.TS + " INTEGER NOT NULL DEFAULT 0,"
					+ Entry.LAST_CHANGE + " TEXT NOT NULL,"
					+ Entry.RECORDING + " INTEGER NOT NULL DEFAULT 0,"
					+ Entry.TAKE_SERVER_STOP_TIME + " INTEGER NOT NULL DEFAULT 0,"
					+ Entry.LOCATION + " TEXT,"
					+ "FOREIGN KEY(" + Entry.PROJECT_ID + ") REFERENCES " + TimeRecorderProvider.PROJECT_TABLE_NAME + "(" + Project._ID + ")"
					+ "FOREIGN KEY(" + Entry.TASK_ID + ") REFERENCES " + TimeRecorderProvider.TASK_TABLE_NAME + "(" + Task._ID + ")"
					+ ");");
		}

		/**
		 * auto_import_taskdetails and show_option_panel_on_import_taskdetails default to -1, the
		 * value loadTasks replaces with the global preferences.
		 */
		private static void createTableTask(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ("
					+ Task._ID + " TEXT PRIMARY KEY,"
					+ Task.PROJECT_ID + " TEXT NOT NULL,"
					+ Task.NAME + " TEXT,"
					+ Task.EXTRA_1 + " TEXT,"
					+ Task.EXTRA_2 + " TEXT,"
					+ Task.STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Task.SORT_ORDER + " INTEGER NOT NULL DEFAULT 0,"
					+ Task.ACTIVE + " INTEGER NOT NULL DEFAULT 1,"
					+ Task.INCLUDE_LOCATION + " INTEGER NOT NULL DEFAULT 0,"
					+ Task.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Task.AUTO_IMPORT_TASKDETAILS + " INTEGER NOT NULL DEFAULT -1,"
					+ Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS + " INTEGER NOT NULL DEFAULT -1,"
					+ Task.TS + " INTEGER NOT NULL DEFAULT 0,"
					+ Task.LAST_CHANGE + " TEXT NOT NULL,"
					+ "FOREIGN KEY(" + Task.PROJECT_ID + ") REFERENCES " + TimeRecorderProvider.PROJECT_TABLE_NAME + "(" + Project._ID + ")"
					+ ");");
		}

		/**
		 * The color default is copied from TimeRecorderColors.PROJECT_DEFAULT_COLOR into the table
		 * definition when it is created, so changing the constant later does not alter existing
		 * tables.
		 */
		private static void createTableProject(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ("
					+ Project._ID + " TEXT PRIMARY KEY,"
					+ Project.DOMAIN_ID + " TEXT NOT NULL,"
					+ Project.NAME + " TEXT,"
					+ Project.EXTRA_1 + " TEXT,"
					+ Project.EXTRA_2 + " TEXT,"
					+ Project.SORT_ORDER + " INTEGER NOT NULL DEFAULT 0,"
					+ Project.ACTIVE + " INTEGER NOT NULL DEFAULT 1,"
					+ Project.COLOR + " INTEGER NOT NULL DEFAULT " + TimeRecorderColors.PROJECT_DEFAULT_COLOR + ","
					+ Project.STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Project.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Project.FLAGS + " INTEGER NOT NULL DEFAULT 0,"
					+ Project.TS + " INTEGER NOT NULL DEFAULT 0,"
					+ Project.LAST_CHANGE + " TEXT NOT NULL,"
					+ "FOREIGN KEY(" + Project.DOMAIN_ID + ") REFERENCES " + TimeRecorderProvider.DOMAIN_TABLE_NAME + "(" + Domain._ID + ")"
					+ ");");
		}

		/**
		 * name and pwd_check are NOT NULL, so a domain insert without them makes db.insert return
		 * -1, and insert then throws SQLException.
		 */
		private static void createTableDomain(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.DOMAIN_TABLE_NAME + " ("
					+ Domain._ID + " TEXT PRIMARY KEY,"
					+ Domain.SYNC_USER_ID + " TEXT,"
					+ Domain.ADMIN + " INTEGER NOT NULL DEFAULT 0,"
					+ Domain.NAME + " TEXT NOT NULL,"
					+ Domain.PWD_CHECK + " TEXT NOT NULL,"
					+ Domain.SORT_ORDER + " INTEGER NOT NULL DEFAULT 0,"
					+ Domain.STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Domain.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0,"
					+ Domain.LAST_CHANGE + " TEXT NOT NULL,"
					+ Domain.ADMIN_INFO + " TEXT"
					+ ");");
		}

        /**
         * Besides creating the table it seeds four rows, with times in milliseconds counted from
         * midnight: two pauses and two work blocks. It is not static because it calls the instance
         * method insertNewPredefinedEntry.
         */
        private void createTablePredefinedEntry(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.PREDEFINED_ENTRY_TABLE_NAME + " ("
					+ PredefinedEntry._ID + " INTEGER PRIMARY KEY,"
					+ PredefinedEntry.PREDEFINED_ENTRY_START + " INTEGER,"
					+ PredefinedEntry.PREDEFINED_ENTRY_END + " INTEGER,"
					+ PredefinedEntry.PREDEFINED_ENTRY_TYPE + " TEXT"
					+ ");");

			// For example 9 * 3,600,000 = 32,400,000 ms is 09:00, and the first pause ends 30 * 60
			// * 1000 = 1,800,000 ms later, at 09:30.
			final long HOUR_MILLIS = 60L * 60L * 1000L;

			// Pause 09:00 - 09:30
			insertNewPredefinedEntry(db, 9L * HOUR_MILLIS, 9L * HOUR_MILLIS + 30L * 60L * 1000L, PredefinedEntryType.PAUSE);

			// Pause 12:00 - 13:00
			insertNewPredefinedEntry(db, 12L * HOUR_MILLIS, 13L * HOUR_MILLIS, PredefinedEntryType.PAUSE);

			// Standard-Arbeitszeiten 08:00 - 12:00 und 13:00 - 17:00
			insertNewPredefinedEntry(db, 8L * HOUR_MILLIS, 12L * HOUR_MILLIS, PredefinedEntryType.ENTRY);
			insertNewPredefinedEntry(db, 13L * HOUR_MILLIS, 17L * HOUR_MILLIS, PredefinedEntryType.ENTRY);
		}

		/**
		 * key is UNIQUE: inserting an existing key makes db.insert return -1, which insert and
		 * bulkInsert turn into an SQLException.
		 */
		private void createTableProperty(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.PROPERTY_TABLE_NAME + " ("
					+ Property._ID + " INTEGER PRIMARY KEY,"
					+ Property.KEY + " TEXT UNIQUE,"
					+ Property.VALUE + " TEXT" + ");");
		}

		/**
		 * _id is TEXT so it can hold any object's id. delete fills parent_id with the task id for
		 * entries, the project id for tasks, the domain id for projects and an empty string for
		 * domains.
		 */
		private void createTableDeletedObject(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TimeRecorderProvider.DELETED_OBJECT_TABLE_NAME + " ("
					+ DeletedObject._ID + " TEXT PRIMARY KEY,"
					+ DeletedObject.PARENT_ID + " STRING NOT NULL,"
					+ DeletedObject.TYPE + " INTEGER NOT NULL,"
					+ DeletedObject.LAST_CHANGE + " TEXT NOT NULL"
					+ ");");
		}

		/**
		 * Each step is an if on currentVersion that, when it matches, does its work and sets the
		 * next number, so one call walks upward from oldVersion; for example 19 runs the steps for
		 * 19, 20, 21, 22 and 23 in that order. Versions below 11 match no step. Any failure is
		 * logged, a log file is written, and a RuntimeException is thrown so SQLiteOpenHelper does
		 * not record the new version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.info(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			try {
				int currentVersion = oldVersion;

				if (currentVersion < newVersion) {
                    // Called once, before the first step runs, with the activity held by
                    // DataMediator and the old version number.
                    BackupHelper.saveDatabaseToSdCard(DataMediator.INSTANCE.getTimeRecorderActivity(), oldVersion);

					// Version 11 to 12: tasks gain a state column, and the predefined entry table
					// is created and seeded with its four default rows.
					if (currentVersion == 11) {
						db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN state INTEGER NOT NULL DEFAULT 0;");
						createTablePredefinedEntry(db);

						currentVersion = 12;
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
					}

					// Version 12 to 13: projects gain sort_order, color and state columns.
					if (currentVersion == 12) {
						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ADD COLUMN sort_order INTEGER NOT NULL DEFAULT 0;");
						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ADD COLUMN color INTEGER NOT NULL DEFAULT "
								+ TimeRecorderColors.PROJECT_DEFAULT_COLOR + ";");
						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ADD COLUMN state INTEGER NOT NULL DEFAULT 0;");

						currentVersion = 13;
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
					}

					// Version 13 to 14: the property table is created.
					if (currentVersion == 13) {
						createTableProperty(db);
						currentVersion = 14;
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
					}

					// Version 14 to 15: projects gain a flags column.
					if (currentVersion == 14) {
						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ADD COLUMN flags INTEGER NOT NULL DEFAULT 0;");

						currentVersion = 15;
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
					}

					// Each table is renamed to _OLD, recreated with the current layout, refilled
					// row by row under a fresh UUID per old numeric id, and the _OLD table is
					// dropped. Projects go first so tasks and entries can look up their new parent
					// UUIDs in the maps below.
					if (currentVersion == 15) {
						// numeric ids are replaced by UUIDs
						Map<Long, String> projectUuidsFromLongId = new HashMap<Long, String>();
						Map<Long, String> taskUuidsFromLongId = new HashMap<Long, String>();
						Map<Long, String> entryUuidsFromLongId = new HashMap<Long, String>();

						// These model objects exist only to match entries to their tasks during
						// this step, keyed by the old numeric ids.
						Map<Long, ch.talnofen.tm.androidtimerecorder.model.Project> projectsById = new HashMap<Long, ch.talnofen.tm.androidtimerecorder.model.Project>();
						List<ch.talnofen.tm.androidtimerecorder.model.Entry> entriesAfterConversion = new ArrayList<ch.talnofen.tm.androidtimerecorder.model.Entry>();

						Map<String, TreeSet<ch.talnofen.tm.androidtimerecorder.model.Task>> tasksByProjectId = new HashMap<String, TreeSet<ch.talnofen.tm.androidtimerecorder.model.Task>>();

						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " RENAME TO " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD");
						createTableProject(db);

						Cursor projectsCursor = db.rawQuery("SELECT * FROM " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD", null);

						int idColumn = projectsCursor.getColumnIndex("_id");
						int titleColumn = projectsCursor.getColumnIndex("title");
						int sortOrderColumn = projectsCursor.getColumnIndex("sort_order");
						int colorColumn = projectsCursor.getColumnIndex("color");
						int stateColumn = projectsCursor.getColumnIndex("state");
						int flagsColumn = projectsCursor.getColumnIndex("flags");

						// One timestamp is shared by every row rewritten in this step.
						String lastChangeValue = DateUtil.getDatabaseFormatDateString(new Date());

						while (projectsCursor.moveToNext()) {
							long oldId = projectsCursor.getLong(idColumn);
							projectUuidsFromLongId.put(oldId, UUID.randomUUID().toString());

							String title = projectsCursor.getString(titleColumn);
							int sortOrder = projectsCursor.getInt(sortOrderColumn);
							int color = projectsCursor.getInt(colorColumn);
							int stateCode = projectsCursor.getInt(stateColumn);
							int flags = projectsCursor.getInt(flagsColumn);
							// Any state code other than HIDDEN becomes NORMAL on the model object,
							// while the raw code is still written to the new row.
							ProjectState state = ProjectState.NORMAL;
							if (stateCode == ProjectState.HIDDEN.getCode()) {
								state = ProjectState.HIDDEN;
							}

							ch.talnofen.tm.androidtimerecorder.model.Project dummyProject = new ch.talnofen.tm.androidtimerecorder.model.Project(null, title, "" + oldId, null, null,
									sortOrder, true, color, state, SyncState.NORMAL, false, flags);
							// sqlEscapeString wraps the text in single quotes and doubles any
							// quote inside, so it can be placed directly in the SQL text.
							String escapedTitle = DatabaseUtils.sqlEscapeString(title);

							projectsById.put(oldId, dummyProject);

							// domain_id is NOT NULL in the current layout, so a literal question
							// mark goes in; the version 16 step rewrites every project with the id
							// of the new Standard domain.
							String sql = "INSERT INTO " + TimeRecorderProvider.PROJECT_TABLE_NAME + "(_id,domain_id,name,sort_order,color,state,flags,last_change) "
									+ "VALUES('" + projectUuidsFromLongId.get(oldId) + "','?'," + escapedTitle + "," + sortOrder + "," + color + "," + stateCode + "," + flags
									+ ",'" + lastChangeValue + "')";
							db.execSQL(sql);
						}
						projectsCursor.close();

						db.execSQL("DROP TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD");

						db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " RENAME TO " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD");
						createTableTask(db);

						Cursor taskCursor = db.rawQuery("SELECT * FROM " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD", null);

						idColumn = taskCursor.getColumnIndex("_id");
						int projectIdColumn = taskCursor.getColumnIndex("project_id");
						titleColumn = taskCursor.getColumnIndex("title");
						stateColumn = taskCursor.getColumnIndex("state");

						while (taskCursor.moveToNext()) {
							long oldId = taskCursor.getLong(idColumn);
							long oldProjectId = taskCursor.getLong(projectIdColumn);
							taskUuidsFromLongId.put(oldId, UUID.randomUUID().toString());

							String title = taskCursor.getString(titleColumn);
							int state = taskCursor.getInt(stateColumn);

							// Tasks are grouped under the old project id as a string, the same key
							// the entry loop uses for its lookup.
							TreeSet<ch.talnofen.tm.androidtimerecorder.model.Task> tasks = tasksByProjectId.get("" + oldProjectId);
							if (tasks == null) {
								tasks = new TreeSet<ch.talnofen.tm.androidtimerecorder.model.Task>();
								tasksByProjectId.put("" + oldProjectId, tasks);
							}
							TaskState taskState = TaskState.NORMAL;
							if (state == TaskState.HIDDEN.getCode()) {
								taskState = TaskState.HIDDEN;
							}
							ch.talnofen.tm.androidtimerecorder.model.Task dummyTask = new ch.talnofen.tm.androidtimerecorder.model.Task(projectsById.get(oldProjectId), title,
									"" + oldId, null, null, taskState, SyncState.NORMAL, true, 0, true, true, 0);
							tasks.add(dummyTask);

							String escapedTitle = DatabaseUtils.sqlEscapeString(title);
							String sql = "INSERT INTO " + TimeRecorderProvider.TASK_TABLE_NAME + "(_id,project_id,name,state,last_change) " + "VALUES('"
									+ taskUuidsFromLongId.get(oldId) + "','" + projectUuidsFromLongId.get(oldProjectId) + "'," + escapedTitle + "," + state + ",'"
									+ lastChangeValue + "')";
							db.execSQL(sql);
						}
						taskCursor.close();

						db.execSQL("DROP TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD");

						db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " RENAME TO " + TimeRecorderProvider.ENTRY_TABLE_NAME + "_OLD");
						createTableEntry(db);

						Cursor entryCursor = db.rawQuery("SELECT * FROM " + TimeRecorderProvider.ENTRY_TABLE_NAME + "_OLD", null);

						idColumn = entryCursor.getColumnIndex("_id");
						projectIdColumn = entryCursor.getColumnIndex("project_id");
						int taskIdColumn = entryCursor.getColumnIndex("task_id");
						int entryStartColumn = entryCursor.getColumnIndex("entry_start");
						int entryEndColumn = entryCursor.getColumnIndex("entry_end");
						int entryTaskDetailColumn = entryCursor.getColumnIndex("task_detail");

						while (entryCursor.moveToNext()) {
							long oldId = entryCursor.getLong(idColumn);
							long oldProjectId = entryCursor.getLong(projectIdColumn);
							long oldTaskId = entryCursor.getLong(taskIdColumn);
							entryUuidsFromLongId.put(oldId, UUID.randomUUID().toString());

							long start = entryCursor.getLong(entryStartColumn);
							long end = entryCursor.getLong(entryEndColumn);
							String taskDetail = entryCursor.getString(entryTaskDetailColumn);

							ch.talnofen.tm.androidtimerecorder.model.Project project = projectsById.get(oldProjectId);

							Set<ch.talnofen.tm.androidtimerecorder.model.Task> tasks = tasksByProjectId.get("" + oldProjectId);

							// The project's task set is searched for the old task id; with no
							// match, a task named UNKNOWN- followed by the old id is built so the
							// entry can still be converted.
							ch.talnofen.tm.androidtimerecorder.model.Task task = null;
							for (ch.talnofen.tm.androidtimerecorder.model.Task currentTask : tasks)
								if (currentTask.getTaskID().equals("" + oldTaskId)) {
									task = currentTask;
									break;
								}
							if (task == null) {
								task = new ch.talnofen.tm.androidtimerecorder.model.Task(project, "UNKNOWN-" + oldTaskId, "" + oldTaskId, null, null, TaskState.NORMAL,
										SyncState.NORMAL, true, 0, true, true, 0);
							}

							// The model entry uses -1 as its timezone offset, the same value
							// written to the new row.
							ch.talnofen.tm.androidtimerecorder.model.Entry converted = new ch.talnofen.tm.androidtimerecorder.model.Entry(
									start,
									end,
									-1,
									project,
									task.getTask(),
									task.getTaskID(),
									taskDetail,
									true,
									"" + oldId,
									SyncState.NORMAL,
									false,
									false,
									null);
							entriesAfterConversion.add(converted);

							String escapedTaskDetail = DatabaseUtils.sqlEscapeString(taskDetail);
							// The row gets the new UUIDs of its project and task from the two maps
							// filled above.
							String sql = "INSERT INTO " + TimeRecorderProvider.ENTRY_TABLE_NAME
									+ "(_id,project_id,task_id,entry_start,entry_end,timezone_offset,task_detail,last_change) "
									+ "VALUES('" + entryUuidsFromLongId.get(oldId) + "','" + projectUuidsFromLongId.get(oldProjectId) + "','" + taskUuidsFromLongId.get(oldTaskId)
									+ "'," + start + "," + end + ",-1," + escapedTaskDetail + ",'" + lastChangeValue + "')";
							db.execSQL(sql);
						}
						entryCursor.close();

						db.execSQL("DROP TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + "_OLD");
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);

						// stored preference values still refer to the old numeric ids
						SharedPreferences prefs = DataMediator.INSTANCE.getTimeRecorderActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Each key is converted in its own try, so a bad value loses only that
						// key. The outer catch calls editor.clear(), which on commit empties the
						// stored file before the edits already queued in this editor are applied;
						// all edits are written once, after every key is handled.
						try {
							try {
								// Old ids were stored as longs with -1 meaning absent. The key is
								// removed when it is absent and when no UUID matches, so no
								// numeric id is kept. getLong throws if the key holds a value of
								// another type, and the catch logs it.
								long oldID = prefs.getLong("projectID", -1L);
								if (oldID != -1L) {
									String newID = projectUuidsFromLongId.get(oldID);
									if (newID != null) {
										editor.putString("projectID", newID);
									} else {
										editor.remove("projectID");
									}
								} else {
									editor.remove("projectID");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: projectID", e);
							}
							try {
								long oldID = prefs.getLong("recordLineSelectedEntryProject", -1L);
								if (oldID != -1L) {
									String newID = projectUuidsFromLongId.get(oldID);
									if (newID != null) {
										editor.putString("recordLineSelectedEntryProject", newID);
									} else {
										editor.remove("recordLineSelectedEntryProject");
									}
								} else {
									editor.remove("recordLineSelectedEntryProject");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: recordLineSelectedEntryProject", e);
							}
							try {
								long oldID = prefs.getLong("recordLineSelectedEntry", -1L);
								if (oldID != -1L) {
									String newID = entryUuidsFromLongId.get(oldID);
									if (newID != null) {
										editor.putString("recordLineSelectedEntry", newID);
									} else {
										editor.remove("recordLineSelectedEntry");
									}
								} else {
									editor.remove("recordLineSelectedEntry");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: recordLineSelectedEntry", e);
							}
							try {
								// Handled exactly like the key above, under its own name.
								long oldID = prefs.getLong("tecordLineSelectedEntry", -1L);
								if (oldID != -1L) {
									String newID = entryUuidsFromLongId.get(oldID);
									if (newID != null) {
										editor.putString("tecordLineSelectedEntry", newID);
									} else {
										editor.remove("tecordLineSelectedEntry");
									}
								} else {
									editor.remove("tecordLineSelectedEntry");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: tecordLineSelectedEntry", e);
							}
							try {
								// Comma-separated id lists are rebuilt in their order; for example
								// "3,7" becomes the UUID of 3, a comma, then the UUID of 7. A
								// non-numeric element makes Long.valueOf throw, and the catch then
								// removes the key.
								String oldIDs = prefs.getString("projectsWithCollapsedTasks", "");
								if (!oldIDs.isEmpty()) {
									String[] test = oldIDs.split(",");
									String newIDs = "";
									for (String oldProjectID : test) {
										if (!newIDs.isEmpty()) {
											newIDs += ",";
										}
										newIDs += "" + projectUuidsFromLongId.get(Long.valueOf(oldProjectID));
									}
									editor.putString("projectsWithCollapsedTasks", newIDs);
								} else {
									editor.remove("projectsWithCollapsedTasks");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: projectsWithCollapsedTasks", e);
								editor.remove("projectsWithCollapsedTasks");
							}
							try {
								String oldIDs = prefs.getString("summary_selected_projects", "");
								if (!oldIDs.isEmpty()) {
									String[] test = oldIDs.split(",");
									String newIDs = "";
									for (String oldProjectID : test) {
										if (!newIDs.isEmpty()) {
											newIDs += ",";
										}
										newIDs += "" + projectUuidsFromLongId.get(Long.valueOf(oldProjectID));
									}
									editor.putString("summary_selected_projects", newIDs);
								} else {
									editor.remove("summary_selected_projects");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: projectsWithCollapsedTasks", e);
								editor.remove("summary_selected_projects");
							}
							try {
								String oldIDs = prefs.getString("timeline_filter_selected_projects", "");
								if (!oldIDs.isEmpty()) {
									String[] test = oldIDs.split(",");
									String newIDs = "";
									for (String oldProjectID : test) {
										if (!newIDs.isEmpty()) {
											newIDs += ",";
										}
										newIDs += "" + projectUuidsFromLongId.get(Long.valueOf(oldProjectID));
									}
									editor.putString("timeline_filter_selected_projects", newIDs);
								} else {
									editor.remove("timeline_filter_selected_projects");
								}
							} catch (Exception e) {
								Logger.error(TAG, "Error while converting Prefs-Key: projectsWithCollapsedTasks", e);
								editor.remove("timeline_filter_selected_projects");
							}

							// Keys that carry a suffix after a fixed prefix cannot be named in
							// advance, so all stored keys are scanned and matched by prefix.
							Map<String, ?> allItems = prefs.getAll();
							if (allItems != null) {
								for (String key : allItems.keySet()) {
									if (key.startsWith("recordingEntryEntryID")) {
										try {
											long oldID = prefs.getLong(key, -1L);
											if (oldID != -1L) {
												String newID = entryUuidsFromLongId.get(oldID);
												if (newID != null) {
													editor.putString(key, newID);
												} else {
													editor.remove(key);
												}
											} else {
												editor.remove(key);
											}
										} catch (Exception e) {
											Logger.error(TAG, "Error while converting Prefs-Key: " + key, e);
											editor.remove(key);
										}
									} else if (key.startsWith("recordingEntryProjectID")) {
										try {
											long oldID = prefs.getLong(key, -1L);
											if (oldID != -1L) {
												String newID = projectUuidsFromLongId.get(oldID);
												if (newID != null) {
													editor.putString(key, newID);
												} else {
													editor.remove(key);
												}
											} else {
												editor.remove(key);
											}
										} catch (Exception e) {
											Logger.error(TAG, "Error while converting Prefs-Key: projectsWithCollapsedTasks", e);
											editor.remove(key);
										}
									} else if (key.startsWith("recordingEntryTaskID")) {
										try {
											long oldID = prefs.getLong(key, -1L);
											if (oldID != -1L) {
												String newID = taskUuidsFromLongId.get(oldID);
												if (newID != null) {
													editor.putString(key, newID);
												} else {
													editor.remove(key);
												}
											} else {
												editor.remove(key);
											}
										} catch (Exception e) {
											Logger.error(TAG, "Error while converting Prefs-Key: projectsWithCollapsedTasks", e);
											editor.remove(key);
										}
									} else if (key.startsWith("selectedTasks")) {
										try {
											String oldIDs = prefs.getString(key, null);
											if (oldIDs != null) {
												// The old project id starts at character 13, right
												// after the 13-letter prefix selectedTasks, and runs
												// to the next dot; for example selectedTasks42.x is
												// copied to selectedTasks, the UUID of 42, then .x.
												// The value is copied unchanged, and the old key is
												// not removed here.
												String projectIDStr = key.substring(13, key.indexOf(".", 13));
												long projectID = Long.parseLong(projectIDStr);

												String suffix = key.substring(key.indexOf(".", 13));
												editor.putString("selectedTasks" + projectUuidsFromLongId.get(projectID) + suffix, oldIDs);
											} else {
												editor.remove(key);
											}
										} catch (Exception e) {
											Logger.error(TAG, "Error while converting Prefs-Key: " + key, e);
											editor.remove(key);
										}
									}
								}
							}
						} catch (Throwable t) {
							Logger.error(TAG, "Error while converting Prefs - Last protective barrier reached --> reset prefs!", t);
							editor.clear();
						}
						SharedPreferencesUtil.applyOrCommit(editor);

						currentVersion = 16;
					}

					// Version 16 to 17 adds domains: missing columns are added, the domain and
					// deleted_object tables are created, one domain named Standard with admin set
					// to 1 is inserted, and every project and task is copied into freshly created
					// tables, with projects moved to that domain.
					if (currentVersion == 16) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						// Each ALTER runs only when the column is missing, because SQLite rejects
						// adding a column that already exists.
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.SYNC_STATE))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0;");
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.ACTIVE))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.ACTIVE + " INTEGER DEFAULT 1;");
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.SORT_ORDER))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.SORT_ORDER + " INTEGER DEFAULT 0;");
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.SYNC_STATE))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.SYNC_STATE + " INTEGER NOT NULL DEFAULT 0;");

						createTableDomain(db);
						createTableDeletedObject(db);

						// Kept so every copied project below can point to this domain.
						String standardDomainID = UUID.randomUUID().toString();
						db.execSQL("INSERT INTO domain(_id,name,pwd_check,sort_order,state,sync_state,admin,last_change) VALUES('" + standardDomainID + "','Standard','',0,"
								+ DomainState.NORMAL.getCode() + "," + SyncState.NORMAL.getCode() + "," + 1 + ",'" + DateUtil.getDatabaseFormatDateString(new Date()) + "')");

						String lastChangeValue = DateUtil.getDatabaseFormatDateString(new Date());

						db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " RENAME TO " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD");
						createTableProject(db);

						Cursor projectsCursor = db.rawQuery("SELECT * FROM " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD", null);

						int idColumn = projectsCursor.getColumnIndex("_id");
						int nameColumn;
						// The old table may hold the project name under name or under title; the
						// check reads whichever column exists.
						if (existsColumnInTable(db, PROJECT_TABLE_NAME + "_OLD", Project.NAME))
							nameColumn = projectsCursor.getColumnIndex(Project.NAME);
						else
							nameColumn = projectsCursor.getColumnIndex("title");
						int sortOrderColumn = projectsCursor.getColumnIndex("sort_order");
						int colorColumn = projectsCursor.getColumnIndex("color");
						int stateColumn = projectsCursor.getColumnIndex("state");
						int flagsColumn = projectsCursor.getColumnIndex("flags");
						int extra1Column = projectsCursor.getColumnIndex("extra_1");
						int extra2Column = projectsCursor.getColumnIndex("extra_2");

						while (projectsCursor.moveToNext()) {
							String id = projectsCursor.getString(idColumn);

							String name = projectsCursor.getString(nameColumn);
							int sortOrder = projectsCursor.getInt(sortOrderColumn);
							int color = projectsCursor.getInt(colorColumn);
							int stateCode = projectsCursor.getInt(stateColumn);
							int flags = projectsCursor.getInt(flagsColumn);

							String escapedTitle = DatabaseUtils.sqlEscapeString(name);

							String extra1 = projectsCursor.getString(extra1Column);
							String extra2 = projectsCursor.getString(extra2Column);

							// The column list and the value list are built in step: extra_1 and
							// extra_2 appear in both only when non-empty, so their counts match,
							// and otherwise those columns stay NULL.
							StringBuilder sb = new StringBuilder();
							sb.append("INSERT INTO ").append(TimeRecorderProvider.PROJECT_TABLE_NAME).append("(");

							sb.append(Project._ID + ",");
							sb.append(Project.DOMAIN_ID + ",");
							sb.append(Project.NAME + ",");
							if (extra1 != null && !extra1.isEmpty()) {
								sb.append(Project.EXTRA_1 + ",");
							}
							if (extra2 != null && !extra2.isEmpty()) {
								sb.append(Project.EXTRA_2 + ",");
							}
							sb.append(Project.SORT_ORDER + ",");
							sb.append(Project.COLOR + ",");
							sb.append(Project.STATE + ",");
							sb.append(Project.SYNC_STATE + ",");
							sb.append(Project.FLAGS + ",");
							sb.append(Project.LAST_CHANGE);

							sb.append(") VALUES(");

							sb.append("'" + id + "',");
							sb.append("'" + standardDomainID + "',");
							sb.append(escapedTitle + ",");
							if (extra1 != null && !extra1.isEmpty()) {
								sb.append(DatabaseUtils.sqlEscapeString(extra1) + ",");
							}
							if (extra2 != null && !extra2.isEmpty()) {
								sb.append(DatabaseUtils.sqlEscapeString(extra2) + ",");
							}
							sb.append(sortOrder + ",");
							sb.append(color + ",");
							sb.append(stateCode + ",");
							sb.append(SyncState.NORMAL.getCode() + ",");
							sb.append(flags + ",");
							sb.append("'" + lastChangeValue + "')");

							String sql = sb.toString();
							Logger.info(TAG, sql);
							db.execSQL(sql);
						}
						projectsCursor.close();

						db.execSQL("DROP TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + "_OLD");

						db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " RENAME TO " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD");
						createTableTask(db);

						Cursor taskCursor = db.rawQuery("SELECT * FROM " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD", null);

						idColumn = taskCursor.getColumnIndex("_id");
						int projectIdColumn = taskCursor.getColumnIndex("project_id");
						int taskNameColumn;
						if (existsColumnInTable(db, TASK_TABLE_NAME + "_OLD", Task.NAME))
							taskNameColumn = taskCursor.getColumnIndex(Task.NAME);
						else
							taskNameColumn = taskCursor.getColumnIndex("title");
						stateColumn = taskCursor.getColumnIndex("state");
						extra1Column = taskCursor.getColumnIndex("extra_1");
						extra2Column = taskCursor.getColumnIndex("extra_2");

						while (taskCursor.moveToNext()) {
							String id = taskCursor.getString(idColumn);
							String projectId = taskCursor.getString(projectIdColumn);

							// The activity is looked up for each task row and may be null; then no
							// task is hidden by a selection list and every sort order stays 0.
							TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
							ArrayList<String> selectedTasks = null;
							if (timeRecorderActivity != null) {
								selectedTasks = timeRecorderActivity.lookupSelectedTasksFromPreferences(projectId);
							}

							String name = taskCursor.getString(taskNameColumn);
							String extra1 = taskCursor.getString(extra1Column);
							String extra2 = taskCursor.getString(extra2Column);
							int state = taskCursor.getInt(stateColumn);
							int sortOrder = 0;
							// Old HIDDEN tasks become inactive; all others are active.
							int active = state == TaskState.HIDDEN.getCode() ? 0 : 1;

							TaskState taskState = TaskState.NORMAL;
							// When the project has a saved selection list, a listed task takes its
							// list position as sort order and an unlisted one becomes HIDDEN; with
							// the list [A, B], task B gets sort order 1 and task C is hidden.
							if (selectedTasks != null && selectedTasks.size() > 0) {
								if (selectedTasks.contains(name)) {
									sortOrder = selectedTasks.indexOf(name);
								} else {
									taskState = TaskState.HIDDEN;
								}
							}

							String escapedTitle = DatabaseUtils.sqlEscapeString(name);
							StringBuilder sb = new StringBuilder();
							sb.append("INSERT INTO ").append(TimeRecorderProvider.TASK_TABLE_NAME).append("(");
							sb.append(Task._ID + ",");
							sb.append(Task.PROJECT_ID + ",");
							sb.append(Task.NAME + ",");
							if (extra1 != null && !extra1.isEmpty()) {
								sb.append(Task.EXTRA_1 + ",");
							}
							if (extra2 != null && !extra2.isEmpty()) {
								sb.append(Task.EXTRA_2 + ",");
							}
							sb.append(Task.LAST_CHANGE + ",");
							sb.append(Task.ACTIVE + ",");
							sb.append(Task.SORT_ORDER + ",");
							sb.append(Task.STATE);
							sb.append(") VALUES(");

							sb.append("'" + id + "',");
							sb.append("'" + projectId + "',");
							sb.append(escapedTitle + ",");
							if (extra1 != null && !extra1.isEmpty()) {
								sb.append(DatabaseUtils.sqlEscapeString(extra1) + ",");
							}
							if (extra2 != null && !extra2.isEmpty()) {
								sb.append(DatabaseUtils.sqlEscapeString(extra2) + ",");
							}
							sb.append("'" + lastChangeValue + "',");
							sb.append(active + ",");
							sb.append(sortOrder + ",");
							// A task hidden by the selection list stores the HIDDEN code; all
							// others keep their old state code.
							sb.append((taskState == TaskState.HIDDEN ? taskState.getCode() : state) + ")");

							String sql = sb.toString();
							db.execSQL(sql);
						}
						taskCursor.close();

						db.execSQL("DROP TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + "_OLD");

						// last_change is added as plain TEXT here; the UPDATE statements below
						// fill it on every row.
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.LAST_CHANGE))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.LAST_CHANGE + " TEXT");
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.TASK_DETAIL_FAVOR))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.TASK_DETAIL_FAVOR
									+ " INTEGER NOT NULL DEFAULT 1");

						// Every task and entry gets the same timestamp, so no existing row is left
						// without a last_change.
						db.execSQL("UPDATE " + TimeRecorderProvider.TASK_TABLE_NAME + " SET " + Task.LAST_CHANGE + " = '" + lastChangeValue + "'");
						db.execSQL("UPDATE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " SET " + Entry.LAST_CHANGE + " = '" + lastChangeValue + "'");

						TimeRecorderActivity timeRecorderActivity = DataMediator.INSTANCE.getTimeRecorderActivity();
						if (timeRecorderActivity != null) {
							SharedPreferences.Editor editor = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE).edit();
							// Only the exact key selectedTasks is removed; keys with a project id
							// and suffix remain.
							editor.remove("selectedTasks");
							SharedPreferencesUtil.applyOrCommit(editor);
						}

						currentVersion = 17;
					}

					// Version 17 to 18: the two per-task detail flags are added with -1, the value
					// loadTasks reads as not set.
					if (currentVersion == 17) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.AUTO_IMPORT_TASKDETAILS))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.AUTO_IMPORT_TASKDETAILS
									+ " INTEGER NOT NULL DEFAULT -1;");
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS))
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS
									+ " INTEGER NOT NULL DEFAULT -1;");

						currentVersion = 18;
					}

					// Version 18 to 19: domains gain admin_info.
					if (currentVersion == 18) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, DOMAIN_TABLE_NAME, Domain.ADMIN_INFO)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.DOMAIN_TABLE_NAME + " ADD COLUMN " + Domain.ADMIN_INFO + " TEXT");
						}
						currentVersion = 19;
					}

					// Version 19 to 20: entries gain recording and location, and tasks gain
					// include_location.
					if (currentVersion == 19) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.RECORDING)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.RECORDING + " INTEGER NOT NULL DEFAULT 0");
						}
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.LOCATION)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.LOCATION + " TEXT");
						}
						if (!existsColumnInTable(db, TASK_TABLE_NAME, Task.INCLUDE_LOCATION)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.TASK_TABLE_NAME + " ADD COLUMN " + Task.INCLUDE_LOCATION + " INTEGER NOT NULL DEFAULT 0");
						}
						currentVersion = 20;
					}

					// Version 20 to 21: projects gain an active column defaulting to 1.
					if (currentVersion == 20) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, PROJECT_TABLE_NAME, Project.ACTIVE)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.PROJECT_TABLE_NAME + " ADD COLUMN " + Project.ACTIVE + " INTEGER DEFAULT 1;");
						}
						currentVersion = 21;
					}

					// Version 21 to 22: every entry, including rows that already had the column,
					// gets timezone_offset -1, the same value the version 15 conversion writes.
					if (currentVersion == 21) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.TIMEZONE_OFFSET)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.TIMEZONE_OFFSET + " INTEGER;");
						}
						db.execSQL("UPDATE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " SET " + Entry.TIMEZONE_OFFSET + " = -1");
						currentVersion = 22;
					}

					// Version 22 to 23: rows holding exactly this stored offset value are set to
					// -1; all other offsets stay as they are.
					if (currentVersion == 22) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						String udateQuery = "UPDATE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " SET " + Entry.TIMEZONE_OFFSET + " = -1 WHERE "
								+ Entry.TIMEZONE_OFFSET + " = -1389934592";
						Logger.info(TAG, "onUpgrade(): udateQuery = " + udateQuery);
						db.execSQL(udateQuery);
						currentVersion = 23;
					}

					// Version 23: take_server_stop_time is added with default 0 when it is
					// missing.
					if (currentVersion == 23) {
						Logger.info(TAG, "onUpgrade currentVersion = " + currentVersion);
						if (!existsColumnInTable(db, ENTRY_TABLE_NAME, Entry.TAKE_SERVER_STOP_TIME)) {
							db.execSQL("ALTER TABLE " + TimeRecorderProvider.ENTRY_TABLE_NAME + " ADD COLUMN " + Entry.TAKE_SERVER_STOP_TIME + " INTEGER DEFAULT 0;");
						}
					}
				}

				// The method throws only when currentVersion ends above newVersion; the catch
				// below wraps that exception like any other.
				if (newVersion >= currentVersion) {
					return;
				}
				throw new SQLException("downgrade not implemented");
			} catch (Throwable t) {
				Logger.error(TAG, "onUpgrade ERROR", t);
				BackupHelper.saveLogToSdCard(context, "bootLogOnUpgrade.txt");
				throw new RuntimeException(t);
			}
		}

		private boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
			Logger.info(TAG, "existsColumnInTable() - Search for column " + tableName + "." + columnToCheck);

			Cursor cursor = null;
			try {
				// one row per column of the table, index 1 holds the column name
				cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

				while (cursor.moveToNext()) {
					String name = cursor.getString(1);
					Logger.info(TAG, "existsColumnInTable() - Found column " + name);
					if (columnToCheck.equals(name)) {
						return true;
					}
				}
			} catch (Exception ex) {
				Logger.info(TAG, "existsColumnInTable() - When checking whether a column exists in the table, an error occurred: " + ex.getMessage());
				return false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return false;
		}

        /**
         * The type is stored by its enum name, so renaming a PredefinedEntryType constant changes
         * the text later reads must match. insertOrThrow turns a failed insert into an
         * SQLException, which is logged and rethrown so onCreate or the version 11 step fails with
         * it.
         */
        private long insertNewPredefinedEntry(SQLiteDatabase db, long start, long end, PredefinedEntryType predefinedEntryType) {
			try {
				ContentValues values = new ContentValues();
				values.put(PredefinedEntry.PREDEFINED_ENTRY_START, start);
				values.put(PredefinedEntry.PREDEFINED_ENTRY_END, end);
				values.put(PredefinedEntry.PREDEFINED_ENTRY_TYPE, predefinedEntryType.name());
				long result = db.insertOrThrow(PREDEFINED_ENTRY_TABLE_NAME, PredefinedEntry.PREDEFINED_ENTRY_START, values);

				Logger.info(TAG, "Inserted predefined entry with start=" + start + " and end=" + end);

				return result;
			} catch (SQLException e) {
				Logger.error(TAG, "Could not insert predefined entry with start=" + start + " and end=" + end, e);
				throw e;
			}
		}

		/**
		 * Logs every open before handing over to the base class.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			Logger.info(TAG, "Opening db");

			super.onOpen(db);
		}
	}

	/**
	 * Set in onCreate; query, bulkInsert, insert, delete, applyBatch and update all get their
	 * database from it.
	 */
	private DatabaseHelper openHelper;

	/**
	 * Resolves the URI to a table, projection map and default sort order, then runs one
	 * SQLiteQueryBuilder query and registers the URI for change notifications. The EXPORT_JOB URI
	 * instead returns an ExportCursor built by calling query again for domains, projects, tasks
	 * and entries.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For the property URI every argument is logged at debug level.
		if (uriMatcher.match(uri) == PROPERTY) {
			Logger.debug(TAG, "query(): uri = " + uri);
			if (projection == null) {
				Logger.debug(TAG, "query(): projections = null");
			} else {
				for (String currentProjection : projection) {
					Logger.debug(TAG, "query(): projection = " + currentProjection);
				}
			}
			Logger.debug(TAG, "query(): selection = " + selection);
			if (selectionArgs == null) {
				Logger.debug(TAG, "query(): selectionArgs = null");
			} else {
				for (String selectionArg : selectionArgs) {
					Logger.debug(TAG, "query(): selectionArg = " + selectionArg);
				}
			}
			Logger.debug(TAG, "query(): sortOrder = " + sortOrder);
		}

		// Any selection containing the text title switches task and project queries to the
		// compatibility maps, where a requested title column is read from name. The test is a
		// plain case-sensitive substring match.
		boolean oldAutomagicVersionCompatibilityMode = false;
		if (selection != null) {
			if (selection.contains("title")) {
				oldAutomagicVersionCompatibilityMode = true;
				Logger.info(TAG, "query(): selection = " + selection + " --> oldAutomagicVersionCompatibilityMode = " + oldAutomagicVersionCompatibilityMode + " ");
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		switch (uriMatcher.match(uri)) {
			case ENTRY:
				qb.setTables(ENTRY_TABLE_NAME);
				qb.setProjectionMap(entryProjectionMap);
				// A null or empty sortOrder falls back to the table's DEFAULT_SORT_ORDER; every
				// branch below repeats this.
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Entry.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			// With only task_detail in the map and DISTINCT set, each detail text appears once in
			// the result.
			case TASK_DETAIL:
				qb.setTables(ENTRY_TABLE_NAME);
				HashMap<String, String> detailProjectionMap = new HashMap<String, String>();
				detailProjectionMap.put(Entry.TASK_DETAIL, Entry.TASK_DETAIL);
				qb.setProjectionMap(detailProjectionMap);
				qb.setDistinct(true);
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Entry.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case PROJECT:
				qb.setTables(PROJECT_TABLE_NAME);
				qb.setProjectionMap(projectProjectionMap);

				// Replaces the map set just above when compatibility mode is on.
				if (oldAutomagicVersionCompatibilityMode) {
					qb.setProjectionMap(projectProjectionMapOldAutomagicVersionCompatibility);
				}

				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Project.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case TASK:
				qb.setTables(TASK_TABLE_NAME);
				qb.setProjectionMap(taskProjectionMap);

				if (oldAutomagicVersionCompatibilityMode) {
					qb.setProjectionMap(taskProjectionMapOldAutomagicVersionCompatibility);
				}

				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Task.DEFAULT_SORT_ORDER;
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
			case PROPERTY:
				qb.setTables(PROPERTY_TABLE_NAME);
				qb.setProjectionMap(propertyProjectionMap);
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Property.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case DOMAIN:
				qb.setTables(DOMAIN_TABLE_NAME);
				qb.setProjectionMap(domainProjectionMap);
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Domain.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case DELETED_OBJECT:
				qb.setTables(DELETED_OBJECT_TABLE_NAME);
				qb.setProjectionMap(deletedObjectProjectionMap);
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = DeletedObject.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case ENTRY_ID:
				qb.setTables(ENTRY_TABLE_NAME);
				qb.setProjectionMap(entryProjectionMap);
				// The # pattern matches digits only, so only numeric ids reach this branch;
				// appendWhere adds the condition, which the builder ANDs with the caller's
				// selection.
				qb.appendWhere(Entry._ID + "=" + uri.getPathSegments().get(1));
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Entry.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case TASK_ID:
				qb.setTables(TASK_TABLE_NAME);
				qb.setProjectionMap(taskProjectionMap);

				if (oldAutomagicVersionCompatibilityMode) {
					qb.setProjectionMap(taskProjectionMapOldAutomagicVersionCompatibility);
				}

				qb.appendWhere(Task._ID + "=" + uri.getPathSegments().get(1));
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Task.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case PROJECT_ID:
				qb.setTables(PROJECT_TABLE_NAME);
				qb.setProjectionMap(projectProjectionMap);
				if (oldAutomagicVersionCompatibilityMode) {
					qb.setProjectionMap(projectProjectionMapOldAutomagicVersionCompatibility);
				}

				qb.appendWhere(Project._ID + "=" + uri.getPathSegments().get(1));
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Project.DEFAULT_SORT_ORDER;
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
			case DOMAIN_ID:
				qb.setTables(DOMAIN_TABLE_NAME);
				qb.setProjectionMap(domainProjectionMap);
				qb.appendWhere(Domain._ID + "=" + uri.getPathSegments().get(1));
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = Domain.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			case DELETED_OBJECT_ID:
				qb.setTables(DELETED_OBJECT_TABLE_NAME);
				qb.setProjectionMap(deletedObjectProjectionMap);
				qb.appendWhere(DeletedObject._ID + "=" + uri.getPathSegments().get(1));
				if (TextUtils.isEmpty(sortOrder)) {
					orderBy = DeletedObject.DEFAULT_SORT_ORDER;
				} else {
					orderBy = sortOrder;
				}
				break;
			// selectionArgs must hold at least eleven values: indexes 0, 6, 7 and 8 are passed as
			// strings, 1 to 5 are parsed as booleans, and 9 and 10 as longs. Boolean.parseBoolean
			// reads anything but true, in any case, as false, and a non-numeric value at 9 or 10
			// throws NumberFormatException.
			case EXPORT_JOB:
				Logger.info(TAG, "selection: " + selection);
				Logger.info(TAG, "selectionArgs: " + (selectionArgs == null ? "null" : Arrays.asList(selectionArgs)));

				// The loaders run parents first, because each needs the map the one before
				// returns; loadTasks gets null for the activity, so -1 task flags read as false in
				// the export.
				Cursor domainsCursor = query(Domain.CONTENT_URI, null, null, null, null);
				HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Domain> domainsById = loadDomains(domainsCursor);
				Cursor projectsCursor = query(Project.CONTENT_URI, null, null, null, null);
				HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> projectsById = loadProjects(projectsCursor, domainsById);
				Cursor tasksCursor = query(Task.CONTENT_URI, null, null, null, null);
				HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> tasksById = loadTasks(null, tasksCursor, projectsById);
				Cursor entriesCursor = query(Entry.CONTENT_URI, null, null, null, null);
				List<ch.talnofen.tm.androidtimerecorder.model.Entry> entries = loadEntries(entriesCursor, tasksById);

				HashMap<String, ArrayList<ch.talnofen.tm.androidtimerecorder.model.Task>> tasksByProjectId = new HashMap<String, ArrayList<ch.talnofen.tm.androidtimerecorder.model.Task>>();
				for (ch.talnofen.tm.androidtimerecorder.model.Project p : projectsById.values()) {
					tasksByProjectId.put(p.getProjectID(), new ArrayList<ch.talnofen.tm.androidtimerecorder.model.Task>());
				}

				// loadTasks keeps only tasks whose project is in projectsById, and every such
				// project got a list above, so this get always finds one.
				for (ch.talnofen.tm.androidtimerecorder.model.Task task : tasksById.values()) {
					tasksByProjectId.get(task.getProject().getProjectID()).add(task);
				}

				Cursor statusCursor = new ExportCursor(getContext(),
						domainsById,
						projectsById,
						tasksByProjectId,
						entries,
						selectionArgs[0],
						Boolean.parseBoolean(selectionArgs[1]),
						Boolean.parseBoolean(selectionArgs[2]),
						Boolean.parseBoolean(selectionArgs[3]),
						Boolean.parseBoolean(selectionArgs[4]),
						Boolean.parseBoolean(selectionArgs[5]),
						selectionArgs[6],
						selectionArgs[7],
						selectionArgs[8],
						Long.valueOf(selectionArgs[9]),
						Long.valueOf(selectionArgs[10]));

				// Returned directly, without a notification URI.
				return statusCursor;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// The caller's projection, selection and arguments pass through the projection map and any
		// appended item condition set above.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Logging the property results walks the cursor to its end and closes it, so the same
		// query runs a second time for the caller.
		if (Logger.DEBUG && uriMatcher.match(uri) == PROPERTY) {
			while (c.moveToNext()) {
				Logger.debug(TAG, "query(): Result: key = " + c.getString(c.getColumnIndex(Property.KEY)) + " | value = " + c.getString(c.getColumnIndex(Property.VALUE)));
			}
			c.close();
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		}

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Only item URIs have a type here; list URIs and the deleted object item URI reach the default
	 * branch and throw.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case PROJECT_ID:
				return Project.CONTENT_PROJECT;

			case TASK_ID:
				return Task.CONTENT_TASK;

			case ENTRY_ID:
				return Entry.CONTENT_ENTRY;

			case PREDEFINED_ENTRY_ID:
				return PredefinedEntry.CONTENT_PREDEFINED_ENTRY;

			case PROPERTY_ID:
				return Property.CONTENT_PROPERTY;

			case DOMAIN_ID:
				return Domain.CONTENT_DOMAIN;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Inserts a batch for entries, tasks, projects or properties inside one transaction: a row
	 * that fails to insert throws, endTransaction then rolls back every row of the batch, and the
	 * caller gets the exception instead of a count.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] contentValuesList) {
		int count = 0;
		if (uriMatcher.match(uri) == ENTRY) {
			SQLiteDatabase db = openHelper.getWritableDatabase();

			try {
				db.beginTransaction();
				for (ContentValues value : contentValuesList) {
					// The task_detail null column lets an empty ContentValues still produce a
					// valid INSERT.
					long rowId = db.insert(TimeRecorderProvider.ENTRY_TABLE_NAME, Entry.TASK_DETAIL, value);
					++count;

					// db.insert returns SQLite's rowid, not the TEXT _id, so each change
					// notification carries that number.
					if (rowId > 0) {
						Uri rowUri = ContentUris.withAppendedId(Entry.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(rowUri, null);
					} else {
						Logger.error(TAG, "ENTRY: rowId was -1 --> value = " + value.toString());
						throw new SQLException("rowId was -1");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else if (uriMatcher.match(uri) == TASK) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				for (ContentValues value : contentValuesList) {
					long rowId = db.insert(TimeRecorderProvider.TASK_TABLE_NAME, null, value);
					++count;

					if (rowId > 0) {
						Uri rowUri = ContentUris.withAppendedId(Task.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(rowUri, null);
					} else {
						Logger.error(TAG, "TASK: rowId was -1 --> value = " + value.toString());
						throw new SQLException("rowId was -1");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else if (uriMatcher.match(uri) == PROJECT) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				for (ContentValues value : contentValuesList) {
					long rowId = db.insert(TimeRecorderProvider.PROJECT_TABLE_NAME, null, value);
					++count;

					if (rowId > 0) {
						Uri rowUri = ContentUris.withAppendedId(Project.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(rowUri, null);
					} else {
						Logger.error(TAG, "PROJECT: rowId was -1 --> value = " + value.toString());
						throw new SQLException("rowId was -1");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else if (uriMatcher.match(uri) == PROPERTY) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				// The scan looks for a key exactly equal to recording. If one is found, every
				// stored key matching LIKE recording% is deleted in the same transaction before
				// the inserts, so those keys can be inserted again despite the UNIQUE constraint;
				// a key such as recordingX matches the pattern too.
				boolean recordingValueDetected = false;
				for (ContentValues value : contentValuesList) {
					if ("recording".equals(value.get(Property.KEY))) {
						recordingValueDetected = true;
						break;
					}
				}
				// a new recording state replaces all stored recording properties
				if (recordingValueDetected) {
					db.delete(TimeRecorderProvider.PROPERTY_TABLE_NAME, Property.KEY + " LIKE ?", new String[] { "recording%" });
				}
				for (ContentValues value : contentValuesList) {
					long rowId = db.insert(TimeRecorderProvider.PROPERTY_TABLE_NAME, Property.KEY, value);

					if (rowId > 0) {
						Uri rowUri = ContentUris.withAppendedId(Property.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(rowUri, null);
					} else {
						throw new SQLException("rowId was -1");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} else {
			// Other URIs, including domain and predefined entry, have no bulk path and throw.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Inserts one row into the table for the URI and notifies observers of the new row URI. A
	 * failed insert throws SQLException in every branch except deleted_object, which returns null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Every write path sets this static flag back to false.
		BackupHelper.skipDataBackup = false;

        Logger.debug(TAG, "insert " + uri + ", " + initialValues);

		if (uriMatcher.match(uri) == ENTRY) {

			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.ENTRY_TABLE_NAME, Entry.TASK_DETAIL, initialValues);
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(Entry.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}

			throw new SQLException("rowId was -1");
		} else if (uriMatcher.match(uri) == TASK) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.TASK_TABLE_NAME, Task.NAME, initialValues);
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(Task.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}

			throw new SQLException("id was -1");
		} else if (uriMatcher.match(uri) == PROJECT) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.PROJECT_TABLE_NAME, Project.NAME, initialValues);
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(Project.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}

			throw new SQLException("rowId was -1");
		} else if (uriMatcher.match(uri) == DOMAIN) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.DOMAIN_TABLE_NAME, Domain.NAME, initialValues);
			if (rowId > 0) {
				Uri rowUri = ContentUris.withAppendedId(Domain.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(rowUri, null);
				return rowUri;
			}

			throw new SQLException("rowId was -1");
		} else if (uriMatcher.match(uri) == PREDEFINED_ENTRY) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.PREDEFINED_ENTRY_TABLE_NAME, PredefinedEntry.PREDEFINED_ENTRY_START, initialValues);
			if (rowId > 0) {
				Uri predefinedEntryUri = ContentUris.withAppendedId(PredefinedEntry.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(predefinedEntryUri, null);
				return predefinedEntryUri;
			}

			throw new SQLException("rowId was -1");
		} else if (uriMatcher.match(uri) == PROPERTY) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			long rowId = db.insert(TimeRecorderProvider.PROPERTY_TABLE_NAME, Property.KEY, initialValues);
			if (rowId > 0) {
				Uri propertyUri = ContentUris.withAppendedId(Property.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(propertyUri, null);
				return propertyUri;
			}

			throw new SQLException("rowId was -1");
		} else if (uriMatcher.match(uri) == DELETED_OBJECT) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			// delete writes its deletion records through this branch, so a failed insert here
			// returns null and does not interrupt the delete.
			long rowId = db.insert(TimeRecorderProvider.DELETED_OBJECT_TABLE_NAME, DeletedObject._ID, initialValues);
			if (rowId > 0) {
				Uri deletedObjectUri = ContentUris.withAppendedId(DeletedObject.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(deletedObjectUri, null);
				return deletedObjectUri;
			}

			return null;
		}

		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Deletes rows for the URI. For entries, tasks and projects it first reads the matching ids
	 * with the same where clause, and after the delete writes one deleted_object row per id with
	 * its parent id and the URI code as type.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		BackupHelper.skipDataBackup = false;

		int count = 0;
		Logger.debug(TAG, "delete " + uri);

		SQLiteDatabase db = openHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case ENTRY:
				// The ids are read before the delete because the rows are gone afterwards; columns
				// 0 and 1 follow the order given in the projection.
				Cursor entryCursor = query(Entry.CONTENT_URI, new String[] { Entry._ID, Entry.TASK_ID }, where, whereArgs, null);
				List<String[]> ids = new ArrayList<String[]>();
				if (entryCursor != null) {
					while (entryCursor.moveToNext()) {
						ids.add(new String[] { entryCursor.getString(0), entryCursor.getString(1) });
					}
					entryCursor.close();
				}
				count = db.delete(TimeRecorderProvider.ENTRY_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of entries deleted.");

				for (String[] id : ids) {
					ContentValues values = new ContentValues();
					values.put(DeletedObject._ID, id[0]);
					values.put(DeletedObject.PARENT_ID, id[1]);
					// type stores the URI code, 3 for entries, so these constants also serve as
					// stored type values.
					values.put(DeletedObject.TYPE, ENTRY);
					values.put(DeletedObject.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));

					// Each record goes through insert, which also notifies observers of the new
					// deleted_object row.
					insert(DeletedObject.CONTENT_URI, values);
				}
				break;

			case TASK:
				Cursor taskCursor = query(Task.CONTENT_URI, new String[] { Task._ID, Task.PROJECT_ID }, where, whereArgs, null);
				List<String[]> taskIds = new ArrayList<String[]>();
				if (taskCursor != null) {
					while (taskCursor.moveToNext()) {
						taskIds.add(new String[] { taskCursor.getString(0), taskCursor.getString(1) });
					}
					taskCursor.close();
				}
				count = db.delete(TimeRecorderProvider.TASK_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of tasks deleted.");

				for (String[] id : taskIds) {
					ContentValues values = new ContentValues();
					values.put(DeletedObject._ID, id[0]);
					values.put(DeletedObject.PARENT_ID, id[1]);
					values.put(DeletedObject.TYPE, TASK);
					values.put(DeletedObject.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));

					insert(DeletedObject.CONTENT_URI, values);
				}
				break;

			case PROJECT:
				Cursor projectCursor = query(Project.CONTENT_URI, new String[] { Project._ID, Project.DOMAIN_ID }, where, whereArgs, null);
				List<String[]> projectIds = new ArrayList<String[]>();
				if (projectCursor != null) {
					while (projectCursor.moveToNext()) {
						projectIds.add(new String[] { projectCursor.getString(0), projectCursor.getString(1) });
					}
					projectCursor.close();
				}
				count = db.delete(TimeRecorderProvider.PROJECT_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of projects deleted.");

				for (String[] id : projectIds) {
					ContentValues values = new ContentValues();
					values.put(DeletedObject._ID, id[0]);
					values.put(DeletedObject.PARENT_ID, id[1]);
					values.put(DeletedObject.TYPE, PROJECT);
					values.put(DeletedObject.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));

					insert(DeletedObject.CONTENT_URI, values);
				}
				break;

			case PREDEFINED_ENTRY:
				count = db.delete(TimeRecorderProvider.PREDEFINED_ENTRY_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of predefined entries deleted.");
				break;

			case PROPERTY:
				count = db.delete(TimeRecorderProvider.PROPERTY_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of property rows deleted.");
				break;

			// No ids are read first: whereArgs[0] is taken as the domain id, so callers must pass
			// the domain id as the first argument, as deleteDomain does. The deletion record is
			// written even when no row matched.
			case DOMAIN:
				count = db.delete(TimeRecorderProvider.DOMAIN_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of domains deleted.");

				ContentValues values = new ContentValues();
				values.put(DeletedObject._ID, whereArgs[0]);
				values.put(DeletedObject.PARENT_ID, "");
				values.put(DeletedObject.TYPE, DOMAIN);
				values.put(DeletedObject.LAST_CHANGE, DateUtil.getDatabaseFormatDateString(new Date()));
				insert(DeletedObject.CONTENT_URI, values);
				break;

			case DELETED_OBJECT:
				count = db.delete(TimeRecorderProvider.DELETED_OBJECT_TABLE_NAME, where, whereArgs);
				Logger.debug(TAG, count + " number of deleted_object rows deleted.");
				break;

			// Closes the helper's database and deletes the file at its path; count stays 0. A
			// later getWritableDatabase call on the helper opens the database again and, with the
			// file gone, creates it through onCreate.
			case DATABASE:
				db.close();
				Logger.debug(TAG, new File(db.getPath()).delete() ? "Database deleted." : "Database NOT deleted.");
				break;
			case DATABASECLOSE:
				db.close();
				Logger.debug(TAG, "Database closed.");
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers of the URI are notified for every handled case, including the two database
		// cases.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * A batch whose first operation targets the entry list URI runs all its operations in one
	 * transaction, so one failing operation rolls back the whole batch; other batches use the
	 * default ContentProvider behaviour. Only the first operation's URI is checked, and an empty
	 * list throws at get(0).
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		BackupHelper.skipDataBackup = false;

		ContentProviderOperation firstOperation = operations.get(0);

		if (uriMatcher.match(firstOperation.getUri()) == ENTRY) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				int numOperations = operations.size();
				final ContentProviderResult[] results = new ContentProviderResult[numOperations];
				for (int i = 0; i < numOperations; i++) {
					// Passing the results so far lets later operations use back-references to
					// earlier ones.
					results[i] = operations.get(i).apply(this, results, i);
				}
				db.setTransactionSuccessful();

				return results;
			} finally {
				db.endTransaction();
			}
		}

		return super.applyBatch(operations);
	}

	/**
	 * Updates rows of the table for the URI with the caller's where clause and notifies its
	 * observers; item URIs such as entry/5 reach the default branch and throw, and no
	 * deleted_object rows are written.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		BackupHelper.skipDataBackup = false;

		int count;
		SQLiteDatabase db = openHelper.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
			case ENTRY:
				count = db.update(ENTRY_TABLE_NAME, values, where, whereArgs);
				break;

			case TASK:
				count = db.update(TimeRecorderProvider.TASK_TABLE_NAME, values, where, whereArgs);
				break;

			case PROJECT:
				count = db.update(TimeRecorderProvider.PROJECT_TABLE_NAME, values, where, whereArgs);
				break;

			case PREDEFINED_ENTRY:
				count = db.update(PREDEFINED_ENTRY_TABLE_NAME, values, where, whereArgs);
				break;

			case PROPERTY:
				count = db.update(TimeRecorderProvider.PROPERTY_TABLE_NAME, values, where, whereArgs);
				break;

			case DOMAIN:
				count = db.update(TimeRecorderProvider.DOMAIN_TABLE_NAME, values, where, whereArgs);
				break;

			case DELETED_OBJECT:
				count = db.update(TimeRecorderProvider.DELETED_OBJECT_TABLE_NAME, values, where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Column names and URIs of the predefined entry table; start and end hold milliseconds from
	 * midnight as seeded by the helper, and type holds a PredefinedEntryType name.
	 */
	public static final class PredefinedEntry implements BaseColumns {
		private PredefinedEntry() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + PREDEFINED_ENTRY_TABLE_NAME);

		public static final String PREDEFINED_ENTRY_START = "predefined_entry_start";

		public static final String PREDEFINED_ENTRY_END = "predefined_entry_end";

		public static final String PREDEFINED_ENTRY_TYPE = "predefined_entry_type";

		public static final String DEFAULT_SORT_ORDER = "predefined_entry_start ASC";

		public static final String CONTENT_PREDEFINED_ENTRY = "vnd.android.cursor.item/vnd.talnofen.predefined_entry";
	}

	/**
	 * Column names and URIs for the entry table, shared by the schema, the projection map, the
	 * loaders and the upgrade steps.
	 */
	public static final class Entry implements BaseColumns {
		private Entry() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + ENTRY_TABLE_NAME);

		public static final String ENTRY_START = "entry_start";

		public static final String ENTRY_END = "entry_end";

		public static final String TIMEZONE_OFFSET = "timezone_offset";

		public static final String PROJECT_ID = "project_id";

		public static final String TASK_ID = "task_id";

		public static final String DEFAULT_SORT_ORDER = "entry_start ASC";

		public static final String TASK = "task";

		public static final String TASK_DETAIL = "task_detail";

		public static final String TASK_DETAIL_FAVOR = "task_detail_favor";

		public static final String SYNC_STATE = "sync_state";

		public static final String LAST_CHANGE = "last_change";

		public static final String RECORDING = "recording";

		public static final String TS = "ts";

		public static final String TAKE_SERVER_STOP_TIME = "take_server_stop_time";

		public static final String LOCATION = "location";

		/**
		 * Built from TASK_DETAIL, whose value is also the task_detail path that the matcher maps
		 * to the distinct detail query.
		 */
		public static final Uri TASK_DETAIL_CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + TASK_DETAIL);

		public static final String CONTENT_ENTRY = "vnd.android.cursor.item/vnd.talnofen.entry";
	}

	/**
	 * Column names and URI for the task table; the sort order sorts by project id and then by
	 * name, both descending.
	 */
	public static final class Task implements BaseColumns {
		private Task() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + TASK_TABLE_NAME);

		public static final String PROJECT_ID = "project_id";

		public static final String NAME = "name";

		public static final String DEFAULT_SORT_ORDER = PROJECT_ID + " DESC, " + NAME + " DESC";

		public static final String CONTENT_TASK = "vnd.android.cursor.item/vnd.talnofen.task";

		public static final String STATE = "state";

		public static final String EXTRA_1 = "extra_1";

		public static final String EXTRA_2 = "extra_2";

		public static final String TS = "ts";

		public static final String LAST_CHANGE = "last_change";

		public static final String SORT_ORDER = "sort_order";

		public static final String ACTIVE = "active";

		public static final String SYNC_STATE = "sync_state";

		public static final String AUTO_IMPORT_TASKDETAILS = "auto_import_taskdetails";

		public static final String SHOW_OPTION_PANEL_ON_IMPORT_TASKDETAILS = "show_option_panel_on_import_taskdetails";

		public static final String INCLUDE_LOCATION = "include_location";
	}

	/**
	 * Column names and URI for the domain table; SYNC_USER_ID is in the table and projection map,
	 * but loadDomains does not read it.
	 */
	public static final class Domain implements BaseColumns {
		private Domain() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + DOMAIN_TABLE_NAME);

		public static final String NAME = "name";

		public static final String PWD_CHECK = "pwd_check";

		public static final String STATE = "state";

		public static final String SYNC_STATE = "sync_state";

		public static final String SORT_ORDER = "sort_order";

		public static final String LAST_CHANGE = "last_change";

		public static final String ADMIN = "admin";

		public static final String ADMIN_INFO = "admin_info";

		public static final String SYNC_USER_ID = "sync_user_id";

		public static final String DEFAULT_SORT_ORDER = "name ASC";

		public static final String CONTENT_DOMAIN = "vnd.android.cursor.item/vnd.talnofen.domain";
	}

	/**
	 * Column names and URI for the project table; the default sort order lists projects by name
	 * ascending.
	 */
	public static final class Project implements BaseColumns {
		private Project() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + PROJECT_TABLE_NAME);

		public static final String NAME = "name";

		public static final String EXTRA_1 = "extra_1";

		public static final String EXTRA_2 = "extra_2";

		public static final String TS = "ts";

		public static final String LAST_CHANGE = "last_change";

		public static final String SORT_ORDER = "sort_order";

		public static final String DOMAIN_ID = "domain_id";

		public static final String SYNC_STATE = "sync_state";

		public static final String FLAGS = "flags";

		public static final String COLOR = "color";

		public static final String STATE = "state";

		public static final String ACTIVE = "active";

		public static final String CONTENT_PROJECT = "vnd.android.cursor.item/vnd.talnofen.project";

		public static final String DEFAULT_SORT_ORDER = "name ASC";
	}

	/**
	 * A key/value table: key is UNIQUE in the schema, and rows are sorted by key by default.
	 */
	public static final class Property implements BaseColumns {
		private Property() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + PROPERTY_TABLE_NAME);

		public static final String KEY = "key";

		public static final String VALUE = "value";

		public static final String CONTENT_PROPERTY = "vnd.android.cursor.item/vnd.talnofen.property";

		public static final String DEFAULT_SORT_ORDER = "key ASC";
	}

	/**
	 * Deletion records: TYPE holds one of the URI codes ENTRY, TASK, PROJECT or DOMAIN written by
	 * delete, and the default order groups records by that code.
	 */
	public static final class DeletedObject implements BaseColumns {
		private DeletedObject() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + DELETED_OBJECT_TABLE_NAME);

		public static final String PARENT_ID = "parent_id";

		public static final String TYPE = "type";

		public static final String LAST_CHANGE = "last_change";

		public static final String CONTENT_PROPERTY = "vnd.android.cursor.item/vnd.talnofen.deleted_object";

		public static final String DEFAULT_SORT_ORDER = "type ASC";
	}

	/**
	 * URIs that only delete handles: deleting CONTENT_URI closes and removes the database file,
	 * deleting CONTENT_URI_CLOSE only closes it.
	 */
	public static final class Database {
		public static final Uri CONTENT_URI = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + "database");
		public static final Uri CONTENT_URI_CLOSE = Uri.parse("content://" + TimeRecorderProvider.AUTHORITY + "/" + "databaseclose");
	}
}
