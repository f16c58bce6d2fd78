package ch.talnofen.pbtm.androidtimerecorder;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import android.widget.ViewAnimator;
import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.model.Project;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeAction;
import ch.talnofen.pbtm.androidtimerecorder.synchronize.SynchronizeState;
import ch.talnofen.pbtm.androidtimerecorder.util.DateUtil;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeRecorderActivity extends Activity
{
	/**
	 * Static so that every instance of this activity shares one guard around lastStoredEntry.
	 */
	private static final Object ENTRY_LOCK = new Object();

	@Nullable
	private static Entry lastStoredEntry;

	@NotNull
	private RecordLineGroup recordLineGroup;
	@NotNull
    private EntryTimeline overallEntryTimeline;
	@NotNull
    private EntryTimelineControl entryTimelineControl;

	@NotNull
	private ViewAnimator viewSwitcher;
	@NotNull
    private TranslateAnimation noAnimation;

	private boolean restored;
	private boolean resetIntent;
	private boolean importing;

	@NotNull
    private RatingRequestOption ratingRequestOption = RatingRequestOption.NOT_ASKED_YET;
	private int createdEntriesSinceLastRatingRequest;
	private int createdEntriesSinceLastBackupTip;

	/**
	 * Restores the UI from the activity-private preferences, then acts once on the launch intent.
	 * That covers importing data, creating a sample project or showing the splash screen, jumping
	 * to the record line, and automatic recording.
	 */
	private void restoreState()
	{
		ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ");

		restored = true;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		LinkedList<Entry> recordingEntries = restoreTimelineWithRecordingEntries(prefs);

		Intent intent = getIntent();

		ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent = " + intent);
		if (intent != null)
		{
			ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent data = " + intent.getData());
			ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent extras = " + intent.getExtras());
		}

		// Cleared so that a later restore cannot replay the same import or automatic recording.
		// resetIntent discards the current intent once.
		setIntent(null);
		ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState resetIntent = " + resetIntent);
		if (resetIntent)
		{
			intent = null;
			resetIntent = false;
		}
		if (intent != null)
		{
			Uri data = intent.getData();
			Bundle extras = intent.getExtras();

			if (data != null)
			{
				ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState data = " + data);
				try
				{
					// Set before the import so that neither the sample project nor the splash
					// screen is shown in its place. It is not reset here.
					importing = true;
					importData(getContentResolver().openInputStream(data),
							getResources().getString(R.string.importing_data), true, false);
				}
				catch (FileNotFoundException e)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ", e);
				}
				catch (SecurityException ex)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "Could not import data", ex);
					Toast.makeText(this, R.string.import_failed_security_problem, Toast.LENGTH_LONG).show();
				}
			}

			if (!importing)
			{
				// A sample project is created only when no normal timelines exist.
				if (entryTimelineControl.getNormalTimelines().isEmpty())
				{
					try
					{
						ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "creating sample project");
						createSampleProject();
					}
					catch (IOException e)
					{
						ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState ", e);
					}
				}
				else
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "show splashscreen 1");
					showSplashscreenWhenNecessary();
				}
			}

			if (extras != null && extras.getBoolean("recording_notifications"))
			{
				if (!recordingEntries.isEmpty())
				{
					showRecordLine(entryTimelineControl.getRecordingEntries().getFirst().getProject());
				}
			}
			else if (prefs.contains("recordLineScrollPosition"))
			{
				final int scrollPosition = prefs.getInt("recordLineScrollPosition", 0);
				// Posted so the scroll runs later on the UI thread, not during restore.
				recordLineGroup.getScrollView().post(new Runnable()
				{
					@Override
					public void run()
					{
						recordLineGroup.getScrollView().scrollTo(0, scrollPosition);
					}
				});
			}

		}
		else
		{
			ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "show splashscreen 2");
			showSplashscreenWhenNecessary();
		}

		// valueOf throws IllegalArgumentException if the stored name is not a constant of the
		// enum.
		ratingRequestOption = RatingRequestOption.valueOf(prefs.getString("rating_request_option", RatingRequestOption.NOT_ASKED_YET.name()));
		createdEntriesSinceLastRatingRequest = prefs.getInt("created_entries_since_last_rating_request", 0);
		createdEntriesSinceLastBackupTip = prefs.getInt("created_entries_since_last_backup_tip", 0);

		if (intent != null)
		{
			// An intent relaunched from the recent-apps history must not start automatic recording
			// again.
			boolean notFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
			if (notFromHistory)
			{
				checkAutomaticRecording(intent);
			}
			else
			{
				ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "restoreState intent was coming from history, ignore automatic recording");
			}
		}
	}

	/**
	 * Restores per-timeline selection and tasks, the current time, the displayed view and the
	 * recording entries. Returns the recording entries that were rebuilt.
	 */
	private LinkedList<Entry> restoreTimelineWithRecordingEntries(SharedPreferences prefs)
	{
		HashMap<Long, Project> projects = new HashMap<Long, Project>();

		ArrayList<EntryTimeline> allTimelines = entryTimelineControl.getTimelines();
		for (int i = 0, allTimelinesSize = allTimelines.size(); i < allTimelinesSize; i++)
		{
			EntryTimeline timeline = allTimelines.get(i);

			long entryId = prefs.getLong("selectedEntry" + timeline.getProject().getProjectID(), -1);
			Entry entry = timeline.getEntryByID(entryId);
			if (entry != null)
			{
				timeline.setSelectedEntry(entry);
			}

			ArrayList<String> taskList = new ArrayList<String>();
			// Up to 100 task slots per project, indexed 0 to 99. When the id-based key is absent,
			// it falls back to a key built from the project's string form.
			for (int j = 0; j < 100; j++)
			{
				String selectedTasks = prefs.getString("selectedTasks" + timeline.getProject().getProjectID() + "." + j,
														prefs.getString("selectedTasks" + timeline.getProject() + "." + j, ""));
				taskList.add(selectedTasks);
			}

			// Empty slots are dropped, so gaps between stored slots collapse.
			for (Iterator<String> iterator = taskList.iterator(); iterator.hasNext(); )
			{
				String task = iterator.next();
				if ("".equals(task))
				{
					iterator.remove();
				}
			}

			timeline.getRecordLine().setTasks(taskList);

			projects.put(timeline.getProject().getProjectID(), timeline.getProject());
		}

		long currentTime = prefs.getLong("currentTime", System.currentTimeMillis());
		entryTimelineControl.setCurrentTime(currentTime);

		TimeRecorderViewType viewType = TimeRecorderViewType.valueOf(prefs.getString("viewType", TimeRecorderViewType.RECORD_LINES.name()));
		if (viewType == TimeRecorderViewType.RECORD_LINES)
		{
			// switch to record lines
			viewSwitcher.setInAnimation(noAnimation);
			viewSwitcher.setOutAnimation(noAnimation);
			// The record-lines view is the child placed after all visible timelines, so its index
			// equals their count.
			viewSwitcher.setDisplayedChild(entryTimelineControl.getVisibleTimelines().size());
		}
		else
		{
			// switch to timeline
			viewSwitcher.setInAnimation(noAnimation);
			viewSwitcher.setOutAnimation(noAnimation);

			long currentTimelineProject = prefs.getLong("currentFocusedTimeline", 0);

			ArrayList<EntryTimeline> timelines = entryTimelineControl.getVisibleTimelines();
			// Child i corresponds to visible timeline i. If no project id matches, the displayed
			// child is left unchanged.
			for (int i = 0, timelinesSize = timelines.size(); i < timelinesSize; i++)
			{
				EntryTimeline entryTimeline = timelines.get(i);
				if (entryTimeline.getProject().getProjectID() == currentTimelineProject)
				{
					viewSwitcher.setDisplayedChild(i);
					entryTimelineControl.setFocusedTimeline(entryTimeline);
				}
			}

		}

		LinkedList<Entry> recordingEntries = new LinkedList<Entry>();
		// The first recording entry uses unsuffixed keys, the rest use ".1" to ".99". Reading
		// stops at the first missing start, so at most 100 entries are read.
		for (int i = 0; i < 100; i++)
		{
			String suffix = "";
			if (i > 0)
			{
				suffix = "." + i;
			}
			long start = prefs.getLong("recordingEntryStart" + suffix, -1);
			if (start == -1)
			{
				break;
			}
			long end = prefs.getLong("recordingEntryEnd" + suffix, -1);
			long projectID = prefs.getLong("recordingEntryProjectID" + suffix, -1);
			String task = prefs.getString("recordingEntryTask" + suffix, "");
			long taskID = prefs.getLong("recordingEntryTaskID" + suffix, -1);
			String taskDetail = prefs.getString("recordingEntryTaskDetail" + suffix, "");
			long entryID = prefs.getLong("recordingEntryEntryID" + suffix, -1);
			String synchronizeState = prefs.getString("recordingEntrySynchronizeState" + suffix, "");
			String synchronizeAction = prefs.getString("recordingEntrySynchronizeAction" + suffix, "");

			Project project = projects.get(projectID);
			// Entries whose project has no timeline are dropped.
			if (project != null)
			{
				Entry recordingEntry = new Entry(start, end, project, task, taskID, taskDetail, entryID, SynchronizeState.valueOf(synchronizeState),
						SynchronizeAction.valueOf(synchronizeAction));
				recordingEntries.add(recordingEntry);
			}
		}
		entryTimelineControl.setRecordingEntries(recordingEntries);

		if (prefs.contains("recordLineSelectedEntry"))
		{

			long entryID = prefs.getLong("recordLineSelectedEntry", -1);
			long projectID = prefs.getLong("recordLineSelectedEntryProject", -1);

			// Priority order: a stored entry id first, then the project's recording entry (the
			// last match wins), then the first recording entry.
			if (entryID != -1)
			{
				for (EntryTimeline timeline : entryTimelineControl.getTimelines())
				{
					Entry entry = timeline.getEntryByID(entryID);
					if (entry != null)
					{
						recordLineGroup.getOverallRecordLine().setSelectedEntry(entry, false);
						break;
					}
				}
			}
			else if (projectID != -1)
			{
				for (Entry entry : recordingEntries)
				{
					if (entry.getProject().getProjectID() == projectID)
					{
						recordLineGroup.getOverallRecordLine().setSelectedEntry(entry, false);
					}
				}
			}
			else if (!entryTimelineControl.getRecordingEntries().isEmpty())
			{
				recordLineGroup.getOverallRecordLine().setSelectedEntry(entryTimelineControl.getRecordingEntries().getFirst(), false);
			}
		}

		// Orientation and duration format come from the app-wide default preferences, not the
		// activity-private ones.
		SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean preventLandscapeMode = appSharedPreferences.getBoolean("preventLandscapeMode", false);

		setRequestedOrientation(preventLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		DataMediator.INSTANCE.setDurationFormat(DurationFormat
				.valueOf(appSharedPreferences.getString("duration_format", DurationFormat.HOUR_MINUTE.name())));

		return recordingEntries;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, @Nullable Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (data == null)
			{
				return;
			}
			// 123: edit entry
			if (requestCode == 123)
			{
				final Entry e = DataMediator.INSTANCE.getEditingEntry();
				if (e == null)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult editingEntry was not set");
					return;
				}
				// Clone before any change, so the adjacent-entry adjustment can compare the old
				// span with the new one.
				Entry oldEntry = e.clone();

				Bundle bundle = data.getExtras();
				final long projectID = bundle.getLong("project_id");
				final String task = bundle.getString("task");
				long startMillis = bundle.getLong("entry_start");
				long endMillis = bundle.getLong("entry_end");
				String taskDetail = bundle.getString("task_detail");
				boolean showToast = bundle.getBoolean("show_toast", false);

				ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "Received data " + startMillis + ", " + endMillis);

				boolean newEntry = false;
				// An entry id of -1 marks an entry that has not been stored yet. This decides
				// between insert and update further down.
				if (e.getEntryID() == -1)
				{
					newEntry = true;
				}

				EntryTimeline oldTimeline = entryTimelineControl.getTimeline(oldEntry.getProject().getProjectID());
				EntryTimeline timeline = entryTimelineControl.getTimeline(projectID);
				if (oldTimeline == null)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult oldTimeline was null");
					return;
				}
				if (timeline == null)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult timeline was null");
					return;
				}
				if (task == null)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult task was null");
					return;
				}
				if (taskDetail == null)
				{
					taskDetail = "";
				}
				// Remove from the old timeline before changing the entry. The project or times may
				// change, and the entry is re-added to the timeline of the new project.
				oldTimeline.removeEntry(e, true);

				overallEntryTimeline.removeEntry(e, true);

				Entry entry1 = null;
				Project project = timeline.getProject();

				// Reuse the project's task with this title, or create one when there is none or
				// the query returned no cursor.
				Cursor cursor = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, "project_id=? AND title=?",
						new String[] { String.valueOf(project.getProjectID()), task }, null);
				long taskID;
				if (cursor != null && cursor.moveToNext())
				{
					taskID = cursor.getLong(cursor.getColumnIndex("_id"));
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "using existing task with taskID = " + taskID);
				}
				else
				{
					taskID = createTask(project, task).getTaskID();
				}
				if (cursor != null)
				{
					cursor.close();
				}
				ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "set entry to taskID = " + taskID);

				// entry spans midnight: store the part up to midnight separately
				if (endMillis < startMillis)
				{
					long startDate = startMillis;
					long endDate = DateUtil.getDateFast(startDate, 24, 0, 0);

					Entry entry2 = new Entry(startDate, endDate, project, task, taskID, taskDetail, -1, SynchronizeState.NEW, SynchronizeAction.ADDED);
					createEntry(entry2);
					timeline.addEntry(entry2, true);
					overallEntryTimeline.addEntry(entry2, true);

					entry1 = entry2;
					startMillis = DateUtil.getDateFast(startDate, 24, 0, 0);
					endMillis += 86400000L;
				}
				e.setProject(project);
				e.setTaskID(taskID);
				e.setTask(task);
				e.setEntryStartEnd(startMillis, endMillis);
				e.setTaskdetail(taskDetail);
				timeline.addEntry(e, true);
				overallEntryTimeline.addEntry(e, true);

				timeline.setSelectedEntry(e);
				overallEntryTimeline.setSelectedEntry(e);

				// The record line only gets a selection when the entry starts today; otherwise its
				// selection is cleared.
				if (DateUtil.isToday(new Date(e.getEntryStart())))
				{
					recordLineGroup.getOverallRecordLine().setSelectedEntry(e, true);
				}
				else
				{
					recordLineGroup.getOverallRecordLine().setSelectedEntry(null, true);
				}

				if (newEntry)
				{
					createEntry(e);
				}
				else
				{
					updateEntry(e);
				}

				if (showToast)
				{
					final Toast toast = Toast.makeText(this, R.string.entry_recorded, Toast.LENGTH_SHORT);
					toast.show();
				}
				if (!newEntry)
				{
					AdjacentEntriesHelper helper = new AdjacentEntriesHelper(this);
					// When the entry was split, the neighbours are adjusted against the part
					// before midnight.
					if (entry1 == null)
					{
						entry1 = e;
					}
					helper.adjustAdjacentEntries(oldEntry, entry1);
				}
			}
			// 124: edit recording entry
			else if (requestCode == 124)
			{
				Entry e = DataMediator.INSTANCE.getEditingEntry();
				if (e == null)
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.error("TimeRecorderActivity", "onActivityResult editingEntry was not set");
					return;
				}
				Entry oldEntry = e.clone();

				entryTimelineControl.updateRecordingEntry(e);

				Bundle bundle = data.getExtras();
				long startMillis = bundle.getLong("entry_start");
				// A start time in the future is rejected and only logged. The recording entries
				// are stored and the neighbours adjusted either way.
				if (startMillis < System.currentTimeMillis())
				{
					String taskDetail = bundle.getString("task_detail");

					// The end is set to one millisecond after the new start.
					e.setEntryStartEnd(startMillis, startMillis + 1);

					if (taskDetail == null)
					{
						taskDetail = "";
					}
					e.setTaskdetail(taskDetail);

					entryTimelineControl.notifyContentChanged();
				}
				else
				{
					ch.talnofen.pbtm.androidtimerecorder.util.Logger.warning("TimeRecorderActivity", "onActivityResult trying to set recording entry start>current time");
				}

				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				storeRecordingEntries(editor);

				editor.commit();

				AdjacentEntriesHelper helper = new AdjacentEntriesHelper(this);
				helper.adjustAdjacentEntries(oldEntry, e);
			}
		}
		else
		{
			ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "Received result " + resultCode);
		}

		DataMediator.INSTANCE.setEditingEntry(null);
	}

	/**
	 * Stores all entries in one bulkInsert. Unlike createEntry, there is no duplicate check, no
	 * project/task check and no lastStoredEntry update, and the new row ids are not set on the
	 * entries. An empty list passes a zero-length array.
	 */
	public void createEntries(@NotNull ArrayList<Entry> entries)
	{
		ContentValues[] entriesToInsert = new ContentValues[entries.size()];

		for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++)
		{
			final Entry e = entries.get(i);

			e.truncateSeconds();

			ContentValues cv = new ContentValues();
			cv.put("project_id", e.getProject().getProjectID());
			cv.put("task_id", e.getTaskID());
			cv.put("entry_start", e.getEntryStart());
			cv.put("entry_end", e.getEntryEnd());
			cv.put("task_detail", e.getTaskdetail());
			cv.put("synchronize_action", e.getSynchronizeAction().name());
			cv.put("synchronize_state", e.getSynchronizeState().name());
			entriesToInsert[i] = cv;
		}

		int rowsInserted = getContentResolver().bulkInsert(TimeRecorderProvider.Entry.CONTENT_URI, entriesToInsert);
		ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "createEntries rowsInserted = " + rowsInserted);
	}

	/**
	 * Inserts one entry and writes the new row id back into e. Returns false without touching the
	 * database when e equals the last stored entry. "Equal" here means the same task, task detail,
	 * start and end; project and task id are not compared, so a skipped e keeps its old id.
	 */
	public boolean createEntry(@NotNull Entry e)
	{
		synchronized (ENTRY_LOCK)
		{
			e.truncateSeconds();

			// skip storing an entry identical to the last stored one
			if (lastStoredEntry == null
					|| !e.getTask().equals(lastStoredEntry.getTask())
					|| !e.getTaskdetail().equals(lastStoredEntry.getTaskdetail())
					|| e.getEntryStart() != lastStoredEntry.getEntryStart()
					|| e.getEntryEnd() != lastStoredEntry.getEntryEnd())
			{
				// Keep a clone, so that later edits to e cannot change what the next call compares
				// against.
				lastStoredEntry = e.clone();

				ContentValues cv = new ContentValues();
				cv.put("project_id", e.getProject().getProjectID());
				cv.put("task_id", e.getTaskID());
				cv.put("entry_start", e.getEntryStart());
				cv.put("entry_end", e.getEntryEnd());
				cv.put("task_detail", e.getTaskdetail());
				cv.put("synchronize_action", e.getSynchronizeAction().name());
				cv.put("synchronize_state", e.getSynchronizeState().name());
				// Runs before insert, so an entry whose task is missing or belongs to another
				// project throws and no row is written.
				checkEntryProjectTaskRelation(e);
				Uri uri = getContentResolver().insert(TimeRecorderProvider.Entry.CONTENT_URI, cv);

				long entryID = ContentUris.parseId(uri);
				ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "inserted new entry with entryID = " + entryID);
				e.setEntryID(entryID);

				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Throws a RuntimeException unless the task row with e's task id exists and has e's project
	 * id. The cursor is closed on every path.
	 */
	public void checkEntryProjectTaskRelation(Entry e)
	{
		Cursor cursor = getContentResolver().query(TimeRecorderProvider.Task.CONTENT_URI, null, "_id=?",
				new String[] { String.valueOf(e.getTaskID()) }, null);
		try
		{
			if (cursor != null && cursor.moveToNext())
			{
				long projectID = cursor.getLong(cursor.getColumnIndex("project_id"));
				if (projectID != e.getProject().getProjectID())
				{
					throw new RuntimeException("Entry has wrong project set: " + e.getProject() + " " + e.getTaskID());
				}
			}
			else
			{
				throw new RuntimeException("Task with id " + e.getTaskID() + " does not exist.");
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public void updateEntry(Entry e)
	{
		ContentValues cv = new ContentValues();
		cv.put("project_id", e.getProject().getProjectID());
		cv.put("task_id", e.getTaskID());
		cv.put("entry_start", e.getEntryStart());
		cv.put("entry_end", e.getEntryEnd());
		cv.put("task_detail", e.getTaskdetail());
		cv.put("synchronize_action", e.getSynchronizeAction().name());
		cv.put("synchronize_state", e.getSynchronizeState().name());
		checkEntryProjectTaskRelation(e);

		e.truncateSeconds();

		int updatedRows = getContentResolver().update(TimeRecorderProvider.Entry.CONTENT_URI, cv, "_id=?",
				new String[] { String.valueOf(e.getEntryID()) });
		ch.talnofen.pbtm.androidtimerecorder.util.Logger.info("TimeRecorderActivity", "updated existing entry with entryID = " + e.getEntryID() + ", updated rows = " + updatedRows);
	}
}
