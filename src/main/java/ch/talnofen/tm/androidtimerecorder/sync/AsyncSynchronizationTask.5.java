package ch.talnofen.tm.androidtimerecorder.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import ch.talnofen.tm.androidtimerecorder.StringUtils;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.TimeRecorderProvider;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.TaskState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import com.appspot.ggt_test_2.gttSync.model.DeletedObject;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.SyncedObject;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncRequest;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask with no parameters and no AsyncTask progress type. Progress is pushed through the
 * activity's SyncProgressHelper instead, as fixed percentages that rise stage by stage (45, 47, 49
 * … 97), so any new stage has to fit into that rising sequence.
 */
public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

	/**
	 * Used as the Context for preferences and the content resolver, and as the helper for creating
	 * and updating domains, projects, tasks and entries.
	 */
	private TimeRecorderActivity timeRecorderActivity;

	/**
	 * Writes one server response into the local database and into the ElementData caches, in the
	 * order domains, projects, tasks, entries, deleted objects, synced objects. The order matters
	 * because a new project needs its domain, a new task its project and a new entry its task to
	 * be found. Children whose parent is missing are logged and dropped. The returned ElementData
	 * holds the visibility and reload markings gathered on the way.
	 */
	private ElementData storeIncomingData(TransferSyncRequest transferSyncRequest, TransferSyncResponse transferSyncResponse) {
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getDomains() = " + (transferSyncResponse.getDomains() != null ? transferSyncResponse.getDomains().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getProjects() = " + (transferSyncResponse.getProjects() != null ? transferSyncResponse.getProjects().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getTasks() = " + (transferSyncResponse.getTasks() != null ? transferSyncResponse.getTasks().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getEntries() = " + (transferSyncResponse.getEntriesLocalCopy() != null ? transferSyncResponse.getEntriesLocalCopy().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getDeletedObjects() = " + (transferSyncResponse.getDeletedObjects() != null ? transferSyncResponse.getDeletedObjects().size() : "null"));
		Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - transferSyncResponse.getSyncedObjects() = " + (transferSyncResponse.getSyncedObjectsLocalCopy() != null ? transferSyncResponse.getSyncedObjectsLocalCopy().size() : "null"));

		// The server's last sync timestamp is carried in the download summary that is logged at
		// the end.
		SyncInfoDownload syncInfoDownload = new SyncInfoDownload(transferSyncResponse.getLastSyncTS());

		ElementData elementData = new ElementData();

		// Defaults to true. When on, updated team projects and tasks are forced to NORMAL and
		// active, and deleted ones are set inactive and HIDDEN. When off, their local state and
		// active flag are kept.
		boolean syncTeamObjectAsSyncedAndActive = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity).getBoolean("sync_element_active_state", true);

		long t0, t1;
		float progressCurrent;

		/**********************
		/*** (1) - Domain
		 */
		t0 = System.nanoTime();
		// A null list and an empty list are both skipped.
		if (transferSyncResponse.getDomains() != null && !transferSyncResponse.getDomains().isEmpty()) {
			boolean first = true;
			Domain searchedDomain;
			String lastChange;
			for (com.appspot.ggt_test_2.gttSync.model.Domain domain : transferSyncResponse.getDomains()) {
				// The server time is formatted the same way as the stored last_change, so a plain
				// string compare decides whether anything changed.
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(domain.getLastChangeSync()));
				// first is true only for the first search of this loop.
				searchedDomain = searchDomain(domain.getId(), elementData, first);
				if (searchedDomain == null || !searchedDomain.getLastChange().equals(lastChange)) {
					// Nur wenn Domain nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (searchedDomain != null) {
						Domain updatedDomain = timeRecorderActivity.updateDomain(domain, searchedDomain, lastChange, SyncState.SYNCED);
						if (updatedDomain != null) {
							syncInfoDownload.increaseCountDomainsUpdated(1);

							elementData.updateDomain(updatedDomain);

							elementData.setReloadElementCache(true);

							elementData.getDomainsToMakeVisible().add(updatedDomain);

							// Alle Projekt ermitteln, welche die updated Domain als Parent-Domain haben müssen aktualisiert werden, sonst fehlt diese Referenz im Projekt-Objekt
							for (ch.talnofen.tm.androidtimerecorder.model.Project prj : elementData.getMapProjectsFromDatabase().values()) {
								if (prj.getDomain().getDomainID().equals(updatedDomain.getDomainID())) {
									prj.setDomain(updatedDomain);
								}
							}
						}
					} else {
						// Only the permission "ADMIN" gives the admin flag. Any other value,
						// including null, gives false.
						Domain createdDomain = timeRecorderActivity.createDomain(domain.getId(), domain.getName(), domain.getPwdCheck(), "ADMIN".equals(domain.getPermission()),
								0, lastChange, domain.getAdminInfo(), SyncState.SYNCED);
						syncInfoDownload.increaseCountDomainsCreated(1);

						elementData.updateDomain(createdDomain);

						elementData.setReloadElementCache(true);

						elementData.getDomainsToMakeVisible().add(createdDomain);
					}
				}
				first = false;
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - Domains - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 45.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (2) - Project
		 */
		boolean newProjectExists = false;
		t0 = System.nanoTime();
		if (transferSyncResponse.getProjects() != null && !transferSyncResponse.getProjects().isEmpty()) {
			ch.talnofen.tm.androidtimerecorder.model.Project existingProject;
			String lastChange;
			int color;
			List<ContentValues> insertValues = new ArrayList<>();
			Map<Domain, int[]> mapProjectInsertCount = new HashMap<>();
			boolean first = true;
			int index = 0;

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(timeRecorderActivity);
			// Projects are sorted with the same preferences used for display, so the sort order
			// numbers handed out below follow name order.
			final boolean reverseAlphabeticalOrder = preferences.getBoolean("sort_tasks_in_reverse_alphabetical_order", false);
			final boolean considerNumbers = preferences.getBoolean("consider_numbers_in_names_when_sorting", true);

			// This sorts the response's own list in place.
			Collections.sort(transferSyncResponse.getProjects(), new Comparator<Project>() {
				@Override
				public int compare(Project prj1, Project prj2) {
					return StringUtils.compare(prj1.getName(), prj2.getName(), considerNumbers, reverseAlphabeticalOrder);
				}
			});

			for (Project prj : transferSyncResponse.getProjects()) {
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(prj.getLastChangeSync()));
				existingProject = searchProject(prj.getId(), elementData, first);
				// Read before any insert of this pass, because inserts are only prepared here.
				// With 10 projects in the map and the map size unchanged, the first three new
				// projects get sort order 10, 11 and 12.
				int projectCount = elementData.getMapProjectsFromDatabase().size();
				if (existingProject == null || !existingProject.getLastChange().equals(lastChange)) {
					// Nur wenn Project nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (existingProject != null) {

						// Captured before updateProject gets existingProject, so it holds the
						// state from before the update.
						SyncState oldSyncState = existingProject.getSyncState();

						ch.talnofen.tm.androidtimerecorder.model.Project updatedProject =
								timeRecorderActivity.updateProject(prj, existingProject, lastChange, SyncState.SYNCED,
										syncTeamObjectAsSyncedAndActive ? ProjectState.NORMAL : existingProject.getProjectState(),
										syncTeamObjectAsSyncedAndActive ? true : existingProject.isActive());

						if (updatedProject != null) {
							// A project that had been marked NO_SYNC_DELETED comes back, so the
							// element count caches are reset after the task stage.
							if (oldSyncState == SyncState.NO_SYNC_DELETED) {
								newProjectExists = true;
							}

							elementData.updateProject(updatedProject);

							elementData.setReloadElementCache(true);

							syncInfoDownload.increaseCountProjectsUpdated(1);

							elementData.addProjectToMakeVisible(updatedProject);

							// Alle Tasks ermitteln, die in dem aktualisierten Projekt enthalten sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Task-Objekt
							for (ch.talnofen.tm.androidtimerecorder.model.Task task : elementData.getMapTasksFromDatabase().values()) {
								// Tasks hold a reference to their project object and would
								// otherwise keep the outdated instance.
								if (task.getProject().getProjectID().equals(updatedProject.getProjectID())) {
									task.setProject(updatedProject);
								}
							}

							// Alle Einträge ermitteln, die im aktualisierten Projekt enthalten sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Entry-Objekt
							for (Entry entry : elementData.getEntries().values()) {
								if (entry.getProject().getProjectID().equals(updatedProject.getProjectID())) {
									entry.setProject(updatedProject);
								}
							}
						}

					} else {
						// Insert-Project
						Domain prjDomain = searchDomain(prj.getDomainId(), elementData, false);
						if (prjDomain != null) {
							// A null or unparsable color is stored as -1. A parse failure is
							// logged and does not stop the insert.
							if (prj.getColor() != null) {
								try {
									color = Color.parseColor(prj.getColor());
								} catch (Exception e) {
									Logger.error("AsyncSynchronizationTask", "updateProject(): (Sync&Team -> APP) Fehler beim Konvertieren von Projekt-Farbe! [project.getColor(): " + prj.getColor() + "]", e);
									color = -1;
								}
							} else {
								color = -1;
							}
							ContentValues newProjectValues = timeRecorderActivity.createProjectContentValues(prjDomain, prj.getId(), prj.getName(), prj.getExtra1(), prj.getExtra2(), color, false,
									true, projectCount + index, lastChange, SyncState.SYNCED);
							insertValues.add(newProjectValues);
							// Counts of new projects per domain, passed to bulkInsertProjects. The
							// int[] is a mutable counter, so it is put into the map only once.
							int[] tempInt = mapProjectInsertCount.get(prjDomain);
							if (tempInt == null) {
								tempInt = new int[]{0};
								mapProjectInsertCount.put(prjDomain, tempInt);
							}
							tempInt[0]++;
							syncInfoDownload.increaseCountProjectsCreated(1);
							index++;
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Create-Project fehlgeschlagen - Parent-Domain nicht gefunden! Project-ID = " + prj.getId() + " / Domain-ID = " + prj.getDomainId());
						}
					}
				}
				first = false;
			}
			// Insert aller neuen Projekte (vorhin waren diese nur im ContentValues vorbereitet, die Markierung "ProjectToMakeVisible" musste aber erst nachträglich "geloggt" werden)
			if (!insertValues.isEmpty()) {
				ContentValues[] arrayInsertValues = insertValues.toArray(new ContentValues[insertValues.size()]);
				TimeRecorderProvider.bulkInsertProjects(timeRecorderActivity, mapProjectInsertCount, arrayInsertValues);
				// The map did not contain the new rows, so it is cleared after the bulk insert.
				// The first search afterwards runs with first = true again.
				elementData.getMapProjectsFromDatabase().clear();
				first = true;
				for (ContentValues cvProject : insertValues) {
					// The "_id" value set by createProjectContentValues is the only link from a
					// prepared row back to the inserted project.
					String id = cvProject.getAsString("_id");
					existingProject = searchProject(id, elementData, first, SyncState.NORMAL, SyncState.SYNCED);
					if (existingProject != null) {
						elementData.setReloadElementCache(true);
						elementData.addProjectToMakeVisible(existingProject);
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Keine 'ProjectToMakeVisible' und 'ReloadProjectsCache' Anweisung weil neues Project mit der ID " + id + " in ElementData nicht gefunden wurde!");
					}
					first = false;
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - Projects - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 47.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (3) - Task
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getTasks() != null && !transferSyncResponse.getTasks().isEmpty()) {

			ch.talnofen.tm.androidtimerecorder.model.Task existingTask;
			ch.talnofen.tm.androidtimerecorder.model.Task oldTask;
			ch.talnofen.tm.androidtimerecorder.model.Project tempProject;
			String lastChange;
			String nameExtString;

			List<ContentValues> insertTaskValues = new ArrayList<>();
			Map<Domain, int[]> mapTaskInsertCount = new HashMap<>();
			boolean first = true;
			// first2 flips only on the insert path, so it is true for the first parent-project
			// search no matter how many updates came before.
			boolean first2 = true;
			for (Task task : transferSyncResponse.getTasks()) {
				lastChange = DateUtil.getDatabaseFormatDateString(new Date(task.getLastChangeSync()));
				existingTask = searchTask(task.getId(), elementData, first);

				if (existingTask == null || !existingTask.getLastChange().equals(lastChange)) {
					// Nur wenn Task nicht vorhanden oder LastChange unterschiedlich ist (update nur wenn nötig)
					if (existingTask != null) {
						// Update-Task - eine Kopie der bestehenden Task-Instanz behält die bisherigen Informationen
						oldTask = new ch.talnofen.tm.androidtimerecorder.model.Task(existingTask.getProject(), existingTask.getTask(), existingTask.getTaskID(), existingTask.getExtra1(), existingTask.getExtra2(),
								existingTask.getState(), existingTask.getSyncState(), existingTask.isActive(), existingTask.getLocationInterval(), existingTask.isAutoImportTaskDetails(), existingTask.isShowOptionPanelOnImportTaskdetail(), existingTask.getSortOrder());

						// On null nothing is recorded for this task, and it is not counted.
						existingTask = timeRecorderActivity.updateTask(task, existingTask, lastChange, SyncState.SYNCED,
								syncTeamObjectAsSyncedAndActive ? TaskState.NORMAL : existingTask.getState(), syncTeamObjectAsSyncedAndActive ? true : existingTask.isActive());
						if (existingTask != null) {
							if (oldTask.getSyncState() == SyncState.NO_SYNC_DELETED) {
								// A task that had been marked NO_SYNC_DELETED also triggers the
								// count cache reset.
								newProjectExists = true;
							}
							elementData.updateTask(existingTask);
							elementData.setReloadElementCache(true);
							syncInfoDownload.increaseCountTasksUpdated(1);

							elementData.addTaskToMakeVisible(existingTask);
							// Wenn Task den Parent geändert hat, wird der Task mit dem vorherigen Parent als unsichtbar markiert
							if (!task.getProjectId().equals(oldTask.getProject().getProjectID())) {
								elementData.addTaskToMakeInvisible(oldTask);
							}

							// Alle Entries ermitteln, welche Kindstasks von dem aktualisierten Task sind, müssen aktualisiert werden, sonst fehlt diese Referenz im Entry-Objekt
							for (Entry entry : elementData.getEntries().values()) {
								if (entry.getTaskID().equals(existingTask.getTaskID())) {
									// Entries store the task name and are given the new one here.
									entry.setTask(existingTask.getTask());
								}
							}
						}

					} else {
						// Insert-Task
						tempProject = searchProject(task.getProjectId(), elementData, first2);
						if (tempProject != null) {
							// A null or empty task name is stored as "?".
							nameExtString = task.getName() != null && !task.getName().isEmpty() ? task.getName() : "?";
							ContentValues newTaskValues = timeRecorderActivity.createTaskContentValues(tempProject, task.getId(), nameExtString, task.getExtra1(), task.getExtra2(),
									lastChange, true, task.getLocationInterval(), 0, SyncState.SYNCED);
							insertTaskValues.add(newTaskValues);
							// Per-domain counter for bulkInsertTasks, keyed by the parent
							// project's domain.
							int[] tempInt = mapTaskInsertCount.get(tempProject.getDomain());
							if (tempInt == null) {
								tempInt = new int[]{0};
								mapTaskInsertCount.put(tempProject.getDomain(), tempInt);
							}
							tempInt[0]++;
							syncInfoDownload.increaseCountTasksCreated(1);
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Create-Task fehlgeschlagen - Parent-Project nicht gefunden! Task-ID = " + task.getId() + " / Project-ID = " + task.getProjectId());
						}
						first2 = false;
					}
				}
				first = false;
			}
			// Insert aller neuen Tasks (vorhin waren diese nur im ContentValues vorbereitet, die Markierung "TaskToMakeVisible" musste aber erst nachträglich "geloggt" werden)
			if (!insertTaskValues.isEmpty()) {
				ContentValues[] arrayInsertTaskValues = insertTaskValues.toArray(new ContentValues[insertTaskValues.size()]);
				TimeRecorderProvider.bulkInsertTasks(timeRecorderActivity, mapTaskInsertCount, arrayInsertTaskValues);
				elementData.getMapTasksFromDatabase().clear();
				first = true;
				for (ContentValues cvTask : insertTaskValues) {
					String id = cvTask.getAsString("_id");
					existingTask = searchTask(id, elementData, first, SyncState.NORMAL, SyncState.SYNCED);
					if (existingTask != null) {
						elementData.addTaskToMakeVisible(existingTask);
						elementData.setReloadElementCache(true);
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Keine 'TaskToMakeVisible' und 'ReloadTasksCache' Anweisung weil neuer Task mit der ID " + id + " in ElementData nicht gefunden wurde!");
					}
					first = false;
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData(): Tasks - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 49.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// Only revived projects or tasks reset the count caches here. Newly inserted rows go
		// through the bulk insert calls with their per-domain counts.
		if (newProjectExists) {
			TimeRecorderProvider.resetElementCountCaches();
		}

		/**********************
		/*** (4) - Entry
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getEntriesLocalCopy() != null && !transferSyncResponse.getEntriesLocalCopy().isEmpty()) {

			List<ContentValues> insertEntryValues = new ArrayList<>();
			Map<Domain, int[]> mapEntryInsertCount = new HashMap<>();

			Map<String, Entry> updatedEntries = new HashMap<>();
			Map<String, Entry> createdEntries = new HashMap<>();

			List<Entry> entriesToMakeVisible = new ArrayList<>();

			int numEntries = transferSyncResponse.getEntriesLocalCopy().size();

			// Integer division comes before the widening to float. For example, 12,000 entries
			// give numSteps 2.0, which matches the two progress increments fired below, one per
			// 5,000 items.
			if (numEntries > 5000) {
				float numSteps = numEntries / 5000;
				timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 5.0f);
			}

			long t0_1;

			long timeUpdateEntries = 0;
			long timeUpdateEntriesCache = 0;
			long timeCheckEquality = 0;
			long timeSearchEntry = 0;
			long timeSearchTask = 0;
			long timePrepareEntryUpdate = 0;

			long timeInsertEntries = 0;
			long timePrepareEntryInsert = 0;

			int counterProgressChunkItems = 0;

			Entry existingEntry;
			ch.talnofen.tm.androidtimerecorder.model.Task tempTask;
			boolean needsUpdate;
			boolean first = true;
			boolean first2 = true;
			ArrayList<ContentProviderOperation> entryContentProviderOperations = new ArrayList<>();
			for (GttSyncEntry gttSyncEntry : transferSyncResponse.getEntriesLocalCopy()) {
				counterProgressChunkItems++;
				if (counterProgressChunkItems == 5000) {
					timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
					counterProgressChunkItems = 0;
				}

				t0_1 = System.nanoTime();
				// Überprüfe ob Entry bereits vorhanden
				boolean searchLoadElementCacheIfNecessary = numEntries < 100;
				existingEntry = searchEntry(gttSyncEntry.getId(), elementData, first, searchLoadElementCacheIfNecessary);
				first = numEntries < 100;
				timeSearchEntry += (System.nanoTime() - t0_1);
				needsUpdate = false;
				if (existingEntry != null) {
					// Entry ist schon vorhanden - prüfen ob ein Update nötig ist
					t0_1 = System.nanoTime();
					// An existing entry that needs no update is skipped below without a write and
					// without being counted.
					needsUpdate = SyncUtil.getInstance().checkUpdateNeedness(existingEntry, gttSyncEntry);
					timeCheckEquality += (System.nanoTime() - t0_1);
				}
				if (existingEntry != null) {
					// Entry ist schon vorhanden
					if (needsUpdate) {
						t0_1 = System.nanoTime();
						tempTask = searchTask(gttSyncEntry.getTaskId(), elementData, first2);
						timeSearchTask += (System.nanoTime() - t0_1);
						if (tempTask != null) {
							t0_1 = System.nanoTime();
							// The project comes from the local parent task, not from the server
							// entry.
							ch.talnofen.tm.androidtimerecorder.model.Entry entry = convertEntry(gttSyncEntry, tempTask.getProject(), tempTask);
							entry.setSyncState(SyncState.SYNCED);
							updatedEntries.put(entry.getEntryID(), entry);
							entriesToMakeVisible.add(entry);
							// Updates are collected as ContentProviderOperations and applied in
							// batches after the loop. Each one sets take_server_stop_time back to
							// 0.
							ContentProviderOperation operation = ContentProviderOperation.newUpdate(TimeRecorderProvider.Entry.CONTENT_URI).withSelection("_id = ?", new String[]{entry.getEntryID()})
									.withValue("sync_state", SyncState.SYNCED.getCode())
									.withValue("project_id", tempTask.getProject().getProjectID())
									.withValue("task_id", tempTask.getTaskID())
									.withValue("entry_start", entry.getEntryStart())
									.withValue("entry_end", entry.getEntryEnd())
									.withValue("timezone_offset", entry.getTimeZoneOffset())
									.withValue("task_detail", entry.getTaskdetail())
									.withValue("location", entry.getLocation())
									.withValue("take_server_stop_time", 0)
									.withValue("recording", entry.isRecording() ? 1 : 0)
									.build();
							entryContentProviderOperations.add(operation);
							timePrepareEntryUpdate += (System.nanoTime() - t0_1);
						} else {
							Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - Update-Entry fehlgeschlagen - Parent-Task nicht gefunden! Entry-ID = " + existingEntry.getEntryID() + " / Task-ID = " + gttSyncEntry.getTaskId());
						}
						// first2 is cleared after the first task search on either branch, so only
						// that search runs with first = true.
						first2 = false;
					}
				} else {

					t0_1 = System.nanoTime();
					// Entry ist nicht vorhanden - Check ob Task vorhanden
					tempTask = searchTask(gttSyncEntry.getTaskId(), elementData, first2);
					timeSearchTask += (System.nanoTime() - t0_1);
					if (tempTask != null) {

						t0_1 = System.nanoTime();

						// An IllegalArgumentException while building the entry drops only this
						// entry. It is logged and neither inserted nor counted.
						try {

							// Insert-Entry
							ch.talnofen.tm.androidtimerecorder.model.Entry entry = convertEntry(gttSyncEntry, tempTask.getProject(), tempTask);
							entry.setSyncState(SyncState.SYNCED);
							ContentValues newEntryValues = timeRecorderActivity.createEntryContentValues(entry, SyncState.SYNCED);

							insertEntryValues.add(newEntryValues);
							int[] tempInt = mapEntryInsertCount.get(tempTask.getProject().getDomain());
							if (tempInt == null) {
								tempInt = new int[]{0};
								mapEntryInsertCount.put(tempTask.getProject().getDomain(), tempInt);
							}
							tempInt[0]++;

							createdEntries.put(entry.getEntryID(), entry);
							entriesToMakeVisible.add(entry);

							timePrepareEntryInsert += (System.nanoTime() - t0_1);
						} catch (IllegalArgumentException iae) {
							Logger.error("AsyncSynchronizationTask", "storeIncomingData() - entry mit der id " + gttSyncEntry.getId() + " wird verworfen! ", iae);
						}
					} else {
						Logger.warning("AsyncSynchronizationTask", "storeIncomingData() - entry mit der id " + gttSyncEntry.getId() + " wird verworfen weil der Task mit der id " + gttSyncEntry.getTaskId() + " nicht vorhanden ist!");
					}
					first2 = false;
				}
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(55f);

			t0_1 = System.nanoTime();

			// The caches are updated before the database writes that follow, so a failed batch
			// below does not undo these cache changes.
			if (!updatedEntries.isEmpty()) {
				syncInfoDownload.increaseCountEntriesUpdated(updatedEntries.size());
				elementData.setReloadEntriesCache(true);
				elementData.updateEntries(updatedEntries);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(56f);

			if (!createdEntries.isEmpty()) {
				syncInfoDownload.increaseCountEntriesCreated(createdEntries.size());
				elementData.setReloadEntriesCache(true);
				elementData.updateEntries(createdEntries);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(57f);

			if (!entriesToMakeVisible.isEmpty()) {
				elementData.addEntriesToMakeVisible(entriesToMakeVisible);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(58f);

			timeUpdateEntriesCache += (System.nanoTime() - t0_1);

			if (!entryContentProviderOperations.isEmpty()) {
				t0_1 = System.nanoTime();
				try {
					int numberOfUpdates = entryContentProviderOperations.size();
					// Operations are applied in batches of 2,000. For example, 4,500 operations
					// give numSteps 2.0 (integer division), batches of 2,000, 2,000 and 500, and
					// two progress increments, one for each pass with more than 2,000 left.
					if (numberOfUpdates > 2000) {
						float numSteps = numberOfUpdates / 2000;
						timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 10.0f);
					}
					// An exception leaves the loop. Batches applied before it stay in the
					// database, and later batches are not applied.
					while (!entryContentProviderOperations.isEmpty()) {
						if (entryContentProviderOperations.size() > 2000) {
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
							// Liste in Batches von 2000 Operationen partitionieren
							ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
							batchList.addAll(entryContentProviderOperations.subList(0, 2000));
							ArrayList<ContentProviderOperation> newEntryContentProviderOperations = new ArrayList<>();
							// Verbleibende Items in neue Liste
							newEntryContentProviderOperations.addAll(entryContentProviderOperations.subList(2000, entryContentProviderOperations.size()));
							// Update in DB mit erster Partition Liste
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batchList);
							// Von Liste löschen
							entryContentProviderOperations = newEntryContentProviderOperations;
						} else {
							// The authority string must be the one the TimeRecorderProvider is
							// registered under, otherwise applyBatch cannot reach it.
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", entryContentProviderOperations);
							entryContentProviderOperations.clear();
						}
					}
				} catch (RemoteException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entries!", e);
				} catch (OperationApplicationException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entries!", e);
				}
				timeUpdateEntries += (System.nanoTime() - t0_1);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(68f);

			if (!insertEntryValues.isEmpty()) {
				t0_1 = System.nanoTime();
				int numberOfInserts = insertEntryValues.size();
				if (numberOfInserts > 2000) {
					float numSteps = numberOfInserts / 2000;
					timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 12.0f);
				}

				// Same 2,000 chunking as the updates. For example, 4,500 rows are inserted as
				// 2,000, 2,000 and 500. The remainder is a subList view, and clear() on the last
				// view empties that range.
				while (!insertEntryValues.isEmpty()) {
					if (insertEntryValues.size() > 2000) {
						timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
						ContentValues[] cvArray = insertEntryValues.subList(0, 2000).toArray(new ContentValues[2000]);
						// Verbleibende Items in neue Liste
						insertEntryValues = insertEntryValues.subList(2000, insertEntryValues.size());
						// Insert in DB mit erster Partition Liste
						TimeRecorderProvider.bulkInsertEntries(timeRecorderActivity, mapEntryInsertCount, cvArray);
					} else {
						ContentValues[] cvArray = insertEntryValues.toArray(new ContentValues[insertEntryValues.size()]);
						insertEntryValues.clear();
						TimeRecorderProvider.bulkInsertEntries(timeRecorderActivity, mapEntryInsertCount, cvArray);
					}
				}
				timeInsertEntries += (System.nanoTime() - t0_1);
			}

			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(70f);

			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeCheckEquality = " + timeCheckEquality / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeSearchEntry = " + timeSearchEntry / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeSearchTask = " + timeSearchTask / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timePrepareEntryUpdate = " + timePrepareEntryUpdate / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeUpdateEntries = " + timeUpdateEntries / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timePrepareEntryInsert = " + timePrepareEntryInsert / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeInsertEntries = " + timeInsertEntries / 1e6 + " ms");
			Logger.info("AsyncSynchronizationTask", "storeIncomingData(): timeUpdateEntriesCache = " + timeUpdateEntriesCache / 1e6 + " ms");
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData(): Entries - t = " + (t1 - t0) / 1e6 + " ms");

		/**********************
		/*** (5) - DeletedObject
		 */
		/*
		 * Vom Server gemeldete gelöschte Objekte, die nicht von der App als gelöscht hochgeladen wurden:
		 * Domains, Projekte und Tasks werden als NO_SYNC_DELETED markiert, Entries werden gelöscht.
		 */
		t0 = System.nanoTime();
		if (transferSyncResponse.getDeletedObjects() != null && !transferSyncResponse.getDeletedObjects().isEmpty()) {

			Logger.debug("AsyncSynchronizationTask", "onPostExecute(): transferSyncResponse.getDeletedObjects().size() = " + transferSyncResponse.getDeletedObjects().size() + ")");
			boolean wasUploadedAsDeleted;
			boolean first = true;
			boolean first2 = true;
			boolean first3 = true;
			boolean first4 = true;
			// Objects that this request itself uploaded as deleted are skipped here and handled in
			// the acknowledgement step below. Each check scans the whole request list.
			for (DeletedObject deletedObject : transferSyncResponse.getDeletedObjects()) {

				wasUploadedAsDeleted = false;
				if (transferSyncRequest.getDeletedObjects() != null) {
					for (DeletedObject deletedObject2 : transferSyncRequest.getDeletedObjects()) {
						if (deletedObject2.getId().equals(deletedObject.getId())) {
							wasUploadedAsDeleted = true;
							break;
						}
					}
				}
				if (!wasUploadedAsDeleted) {
					Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = " + deletedObject.getType() + " (id = " + deletedObject.getId() + ") - wurde nicht als gel\u00f6scht hochgeladen und wird darum nur als gel\u00f6scht markiert.");

					// Integer.parseInt throws on a non-numeric type, which ends storeIncomingData.
					// Numeric types other than 7, 1, 2 and 3 are ignored.
					if (Integer.parseInt(deletedObject.getType()) == 7) {

						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ")");
						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());

						// The domain row is only marked NO_SYNC_DELETED, not removed.
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						// The count cache reset and the deleted counter happen even when no row
						// matched.
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountDomainsDeleted(1);
						// The cache is only touched when exactly one row was updated.
						if (updatedRows == 1) {

							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - updatedRows == 1");
							// Im Cache die Markierung "No Sync Deleted" nachführen
							Domain domain = searchDomain(deletedObject.getId(), elementData, first);
							if (domain != null) {
								Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - domain.name = " + domain.getName());
								domain.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateDomain(domain);
								elementData.setReloadElementCache(true);
								elementData.addDomainToMakeVisible(domain);
							} else {
								Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - domain == null");
							}
							first = false;
						} else {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = DOMAIN (id = " + deletedObject.getId() + ") - updatedRows = " + updatedRows);
						}

					} else if (Integer.parseInt(deletedObject.getType()) == 1) {

						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());
						// With the team preference on, a deleted project is also deactivated and
						// hidden in the database, and in the cache it is added to both the
						// make-visible and the make-invisible sets.
						if (syncTeamObjectAsSyncedAndActive) {
							cv.put("active", 0);
							cv.put("state", ProjectState.HIDDEN.getCode());
						}
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountProjectsDeleted(1);
						if (updatedRows == 1) {
							// Im Cache die Markierung "No Sync Deleted" nachführen
							ch.talnofen.tm.androidtimerecorder.model.Project project = searchProject(deletedObject.getId(), elementData, first2);
							if (project != null) {
								project.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateProject(project);
								elementData.setReloadElementCache(true);
								elementData.addProjectToMakeVisible(project);
								if (syncTeamObjectAsSyncedAndActive) {
									elementData.addProjectToMakeInvisible(project);
								}
							}
							first2 = false;
						}

					} else if (Integer.parseInt(deletedObject.getType()) == 2) {

						ContentValues cv = new ContentValues();
						cv.put("sync_state", SyncState.NO_SYNC_DELETED.getCode());
						// Same handling for tasks as for projects: deactivated and hidden only
						// when the team preference is on.
						if (syncTeamObjectAsSyncedAndActive) {
							cv.put("active", 0);
							cv.put("state", TaskState.HIDDEN.getCode());
						}
						int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, cv, "_id=?", new String[]{deletedObject.getId()});
						TimeRecorderProvider.resetElementCountCaches();
						syncInfoDownload.increaseCountTasksDeleted(1);
						if (updatedRows == 1) {
							// Im Cache die Markierung "No Sync Deleted" nachführen
							ch.talnofen.tm.androidtimerecorder.model.Task task = searchTask(deletedObject.getId(), elementData, first3);
							if (task != null) {
								task.setSyncState(SyncState.NO_SYNC_DELETED);
								elementData.updateTask(task);
								elementData.setReloadElementCache(true);
								elementData.addTaskToMakeVisible(task);
								if (syncTeamObjectAsSyncedAndActive) {
									elementData.addTaskToMakeInvisible(task);
								}
							}
							first3 = false;
						}


					} else if (Integer.parseInt(deletedObject.getType()) == 3) {

						// Entries are really deleted. They are counted only when found locally,
						// and the same under-100 rule for first applies as in the entry stage.
						Entry entry = searchEntry(deletedObject.getId(), elementData, first4, transferSyncResponse.getDeletedObjects().size() < 100);
						first4 = transferSyncResponse.getDeletedObjects().size() < 100;
						if (entry != null) {
							syncInfoDownload.increaseCountEntriesDeleted(1);
							TimeRecorderProvider.deleteEntry(timeRecorderActivity, entry);
							// Für Rebuild als "to-be-removed" markieren
							elementData.addEntryToRemove(entry);
							elementData.setReloadEntriesCache(true);
						}
					}
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - DeletedObjects (mark as deleted) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 82.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// Vom Server bestätigte, als gelöscht hochgeladene Objekte aus der DeletedObject-Tabelle entfernen
		t0 = System.nanoTime();
		// Only runs when this request uploaded deletions.
		if (transferSyncRequest.getDeletedObjects() != null && !transferSyncRequest.getDeletedObjects().isEmpty()) {

			// With no list from the server, the uploaded DeletedObject rows stay in the table.
			if (transferSyncResponse.getDeletedObjects() == null) {
				// Vom Server wurden keine gelöschten Objekte gemeldet, also nichts zu tun.
				syncInfoDownload.setCountDeletedObjectAcknowledge(0);
			} else {
				// Set to the size of the whole response list, including objects that this request
				// did not upload.
				syncInfoDownload.setCountDeletedObjectAcknowledge(transferSyncResponse.getDeletedObjects().size());
				for (DeletedObject deletedObject : transferSyncResponse.getDeletedObjects()) {

					boolean wasUploadedAsDeleted = false;
					for (DeletedObject deletedObject2 : transferSyncRequest.getDeletedObjects()) {
						if (deletedObject2.getId().equals(deletedObject.getId())) {
							wasUploadedAsDeleted = true;
							break;
						}
					}

					if (wasUploadedAsDeleted) {
						// Objekt wurde als gelöscht hochgeladen und vom Server als gelöscht gemeldet, also DeletedObject-Eintrag aus der DB löschen
						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - deletedObject Type = " + deletedObject.getType() + " (id = " + deletedObject.getId() + ")-  wurde als gel\u00f6scht hochgeladen und wird darum nun in der App gel\u00f6scht.");

						// Only here are local DeletedObject rows removed, and only for IDs that
						// were both uploaded and reported back.
						timeRecorderActivity.getContentResolver().delete(TimeRecorderProvider.DeletedObject.CONTENT_URI, "_id=?", new String[]{deletedObject.getId()});
					}
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - DeletedObjects (delete from DB) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 85.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		/**********************
		/*** (6) - SyncedObject
		 */
		t0 = System.nanoTime();
		// The server confirms uploaded objects. Storing its lastChangeSync as last_change makes
		// the string compare in the domain, project and task stages match next time, so no
		// needless update follows.
		if (transferSyncResponse.getSyncedObjectsLocalCopy() != null && !transferSyncResponse.getSyncedObjectsLocalCopy().isEmpty()) {

			ArrayList<ContentProviderOperation> operations2 = new ArrayList<>();
			String newLastChange;
			boolean first = true;
			boolean first2 = true;
			boolean first3 = true;
			boolean first4 = true;
			for (SyncedObject syncedObject : transferSyncResponse.getSyncedObjectsLocalCopy()) {

				Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = " + syncedObject.getType() + " (id = " + syncedObject.getId() + ") - wurde hochgeladen und wird als SYNCED in die DB geschrieben.");

				if (Integer.parseInt(syncedObject.getType()) == 7) {

					Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ")");

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Domain.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountDomainsSynced(1);
					if (updatedRows == 1) {

						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - updatedRows == 1");
						// Im Cache die Markierung "SYNCED" nachführen
						Domain domain = searchDomain(syncedObject.getId(), elementData, first, SyncState.NORMAL, SyncState.SYNCED);
						if (domain != null) {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - domain.name = " + domain.getName());
							domain.setSyncState(SyncState.SYNCED);
							domain.setLastChange(newLastChange);
							elementData.updateDomain(domain);
							elementData.addDomainToMakeVisible(domain);
						} else {
							Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - domain == null");
						}
						first = false;
					} else {
						Logger.debug("AsyncSynchronizationTask", "storeIncomingData() - syncedObject Type = DOMAIN (id = " + syncedObject.getId() + ") - updatedRows = " + updatedRows);
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 1) {

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Project.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountProjectsSynced(1);
					if (updatedRows == 1) {
						// Im Cache die Markierung "SYNCED" nachführen
						ch.talnofen.tm.androidtimerecorder.model.Project project = searchProject(syncedObject.getId(), elementData, first2, SyncState.NORMAL, SyncState.SYNCED);
						if (project != null) {
							project.setSyncState(SyncState.SYNCED);
							project.setLastChange(newLastChange);
							elementData.updateProject(project);
							elementData.addProjectToMakeVisible(project);
						}
						first2 = false;
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 2) {

					ContentValues cv = new ContentValues();
					cv.put("sync_state", SyncState.SYNCED.getCode());
					newLastChange = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
					cv.put("last_change", newLastChange);
					int updatedRows = timeRecorderActivity.getContentResolver().update(TimeRecorderProvider.Task.CONTENT_URI, cv, "_id=?", new String[]{syncedObject.getId()});
					syncInfoDownload.increaseCountTasksSynced(1);
					if (updatedRows == 1) {
						// Im Cache die Markierung "SYNCED" nachführen
						ch.talnofen.tm.androidtimerecorder.model.Task task = searchTask(syncedObject.getId(), elementData, first3, SyncState.NORMAL, SyncState.SYNCED);
						if (task != null) {
							task.setSyncState(SyncState.SYNCED);
							task.setLastChange(newLastChange);
							elementData.updateTask(task);
							elementData.addTaskToMakeVisible(task);
						}
						first3 = false;
					}

				} else if (Integer.parseInt(syncedObject.getType()) == 3) {

					ch.talnofen.tm.androidtimerecorder.model.Entry entry = searchEntry(syncedObject.getId(), elementData, first4, transferSyncResponse.getSyncedObjectsLocalCopy().size() < 100);
					first4 = transferSyncResponse.getSyncedObjectsLocalCopy().size() < 100;

					if (entry != null) {
						String newLastChangeToSet = DateUtil.getDatabaseFormatDateString(new Date(syncedObject.getLastChangeSync()));
						// The entry is written only when its state or time differs. A null
						// last_change counts as different. The synced counter increases even when
						// nothing is written.
						if (entry.getSyncState() != SyncState.SYNCED || entry.getLastChange() == null || !entry.getLastChange().equals(newLastChangeToSet)) {
							ContentProviderOperation operation = ContentProviderOperation.newUpdate(TimeRecorderProvider.Entry.CONTENT_URI).withSelection("_id = ?", new String[]{entry.getEntryID()})
									.withValue("sync_state", SyncState.SYNCED.getCode())
									.withValue("last_change", newLastChangeToSet)
									.build();
							operations2.add(operation);
							entry.setSyncState(SyncState.SYNCED);
							entry.setLastChange(newLastChangeToSet);
							elementData.updateEntry(entry);
							elementData.addEntryToMakeVisible(entry);
						}
						syncInfoDownload.increaseCountEntriesSynced(1);
					}
				}
			}
			progressCurrent = 87.0f;
			timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);
			if (!operations2.isEmpty()) {
				try {
					// Float division here, so 4,500 operations give 2.25 steps. The progress is
					// incremented once per batch including the last, which is three times for
					// 4,500.
					float numberOfUpdates = operations2.size();
					if (numberOfUpdates > 2000.0f) {
						float numSteps = numberOfUpdates / 2000.0f;
						timeRecorderActivity.getSyncProgressHelper().calculateCurrentStepSize(numSteps, 8.0f);
					}
					while (!operations2.isEmpty()) {
						if (operations2.size() > 2000) {
							// Liste in Batches von 2000 Operationen partitionieren
							ArrayList<ContentProviderOperation> batchList = new ArrayList<>();
							batchList.addAll(operations2.subList(0, 2000));
							ArrayList<ContentProviderOperation> newOperationList = new ArrayList<>();
							// Verbleibende Items in neue Liste
							newOperationList.addAll(operations2.subList(2000, operations2.size()));
							// Update in DB mit erster Partition Liste
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", batchList);
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
							// Von Liste löschen
							operations2 = newOperationList;
						} else {
							timeRecorderActivity.getContentResolver().applyBatch("ch.talnofen.pbtm.androidtimerecorder.TimeRecorder", operations2);
							operations2.clear();
							timeRecorderActivity.getSyncProgressHelper().incrementCurrentProgress();
						}
					}
				} catch (RemoteException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entry-SyncStates!", e);
				} catch (OperationApplicationException e) {
					Logger.error("AsyncSynchronizationTask", "storeIncomingData - Fehler beim Update von Entry-SyncStates!", e);
				}
			}
		}
		t1 = System.nanoTime();
		Logger.info("AsyncSynchronizationTask", "storeIncomingData() - SyncedObjects (update in DB) - t = " + (t1 - t0) / 1e6 + " ms");
		progressCurrent = 95.0f;
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(progressCurrent);

		// The field is read directly. Reloading the element cache forces the entries to reload as
		// well.
		if (elementData.isReloadElementCache() && !elementData.reloadEntriesCache) {
			// Wird der Element-Cache neu geladen, so werden auch die Entries neu geladen
			elementData.setReloadEntriesCache(true);
			// The maps are refilled bottom-up only when empty, because projects are built from the
			// domain map, tasks from the project map and entries from the task map.
			if (elementData.getMapTasksFromDatabase().isEmpty()) {
				if (elementData.getMapProjectsFromDatabase().isEmpty()) {
					if (elementData.getMapDomainsFromDatabase().isEmpty()) {
						elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
					}
					elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
				}
				elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
			}
			elementData.getEntries().putAll(getEntriesFromDatabase(elementData.getMapTasksFromDatabase()));
		}
		timeRecorderActivity.getSyncProgressHelper().setProgressCurrent(97.0f);

		logDownload(syncInfoDownload);

		return elementData;
	}

}
