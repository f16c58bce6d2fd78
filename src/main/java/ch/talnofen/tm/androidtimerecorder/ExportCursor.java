/*
 * Turns the app's domains, projects, tasks and entries into a single export string and serves it
 * as a one-row, one-column cursor. The constructor narrows domains by name, then projects by name
 * and by their domain, then tasks by name within the kept projects. It picks date and time formats
 * from the unravel flag and a shared preference. Finally it hands everything to
 * ExportDialog.createExportString. The overridden getters expose only that string, so all work is
 * done once at construction.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.database.AbstractCursor;
import android.preference.PreferenceManager;

import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.csv.CSVHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ExportCursor extends AbstractCursor {
	private static final String TAG = "ExportCursor";

	/**
	 * Holds the whole export built in the constructor; a null value makes the cursor report zero
	 * rows and no columns.
	 */
	String exportString = null;
	
	public ExportCursor(Context context, HashMap<String, Domain> mapAllDomains, HashMap<String, Project> mapAllProjects,
		HashMap<String, ArrayList<Task>> mapAllProjectTasks, List<Entry> entries,
		String separator, boolean unravel,  boolean quoteNumbers, boolean useDecimalComma,
		boolean showDomains, boolean showSeconds, String domainNamesCSV, String projectNamesCSV, String taskNamesCSV, Long startTime, Long endTime) {
		
		Logger.info(TAG, "ExportCursor(): domainNamesCSV = " + domainNamesCSV);
		Logger.info(TAG, "ExportCursor(): projectNamesCSV = " + projectNamesCSV);
		Logger.info(TAG, "ExportCursor(): taskNamesCSV = " + taskNamesCSV);
		Logger.info(TAG, "ExportCursor(): startTime = " + startTime);
		Logger.info(TAG, "ExportCursor(): endTime = " + endTime);

		List<Domain> domains = new ArrayList<Domain>();
		// A null name list means no domain filter, so every known domain is kept.
		if (domainNamesCSV == null) {
			domains.addAll(mapAllDomains.values());
		} else {
			List<String> desiredDomainNames = CSVHelper.split(domainNamesCSV);
			// The labelled continue stops at the first domain whose name matches and moves to the
			// next desired name. If two domains share a name, only one is added; a name listed
			// twice adds its domain twice; names with no match are ignored.
			out:
			for (String desiredDomainName : desiredDomainNames) {
				for (Domain domain : mapAllDomains.values()) {
					if (domain.getName().equals(desiredDomainName)) {
						domains.add(domain);

						continue out;
					}
				}
			}
		}

		ArrayList<Project> projects = new ArrayList<Project>();
		// Even without a project name filter, a project is kept only if its domain was selected
		// above; this relies on Domain equality in contains.
		if (projectNamesCSV == null) {
			for (Project project : mapAllProjects.values()) {
				if (domains.contains(project.getDomain())) {
					projects.add(project);
				}				
			}
		} else {
			// A project is added once per matching name in the list, so a name given twice adds
			// the same project twice.
			for (Project project : mapAllProjects.values()) {
				List<String> desiredProjectNames = CSVHelper.split(projectNamesCSV);

				for (String desiredProjectName : desiredProjectNames) {
					if (desiredProjectName.equals(project.getName()) && domains.contains(project.getDomain())) {
						projects.add(project);
					}
				}
			}
		}

		Logger.info(TAG, "ExportCursor(): mapAllProjectTasks.size() = " + mapAllProjectTasks.size());

		ConcurrentHashMap<String, ArrayList<Task>> mapIncludeProjectTasks;
		// Without a task filter the copy keeps the task lists of all projects, not only of the
		// projects selected above.
		if (taskNamesCSV == null) {
			mapIncludeProjectTasks = new ConcurrentHashMap<String, ArrayList<Task>>(mapAllProjectTasks);
		} else {
			mapIncludeProjectTasks = new ConcurrentHashMap<String, ArrayList<Task>>();

			List<String> desiredTaskNames = CSVHelper.split(taskNamesCSV);

			// A project's list is created only when its first matching task is found, so projects
			// with no matching task get no key in the map.
			for (Project project : projects) {
				ArrayList<Task> tasks = mapAllProjectTasks.get(project.getProjectID());
				if (tasks != null) {
					Logger.info(TAG, "ExportCursor(): project.getName() = " + project.getName()
						+ ": tasks.size() = " + tasks.size());

					for (Task task : tasks) {
						for (String desiredTaskName : desiredTaskNames) {
							if (task.getTask().equals(desiredTaskName)) {
								ArrayList<Task> includeProjectTasks = mapIncludeProjectTasks.get(project.getProjectID());
								if (includeProjectTasks == null) {
									includeProjectTasks = new ArrayList<Task>();
									mapIncludeProjectTasks.put(project.getProjectID(), includeProjectTasks);
								}
								includeProjectTasks.add(task);

								Logger.info(TAG, "ExportCursor(): project.getName() = " + project.getName()
									+ ": task included = " + task.getTask());
							}	
						}
					}
				} else {
					Logger.info(TAG, "ExportCursor(): project.getName() = " + project.getName()
						+ ": tasks = null");
				}		
			}					
		}

		Logger.info(TAG, "ExportCursor(): mapIncludeProjectTasks.size() = " + mapIncludeProjectTasks.size());

		SimpleDateFormat dateFormat;
		SimpleDateFormat timeFormat;

		// The preference defaults to 24-hour time when it has never been set.
		boolean time24hFormat = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("csv_time_24h_format", true);

		// Unravel uses separate date and time patterns; otherwise one combined pattern is used and
		// timeFormat stays null.
		if (unravel) {
			dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.export_date_format_unravel_date));
			timeFormat = new SimpleDateFormat(context.getResources().getString(time24hFormat
				? R.string.export_date_format_unravel_time
				: R.string.export_date_format_unravel_time_ampm));
		} else {
			dateFormat = new SimpleDateFormat(context.getResources().getString(time24hFormat
				? R.string.export_date_format
				: R.string.export_date_format_ampm));
			timeFormat = null;
		}

		// Missing bounds become 0 and Long.MAX_VALUE, the widest long range, so a null start or
		// end leaves that side unrestricted.
		exportString = ExportDialog.createExportString(context, projects, entries, mapIncludeProjectTasks, false,
			startTime == null ? 0 : startTime, endTime == null ? Long.MAX_VALUE : endTime,
			dateFormat, timeFormat, unravel, quoteNumbers, quoteNumbers, showDomains, showSeconds);
	}
	
	@Override
	public int getCount() {
		// Either one row holding the complete export or no rows at all.
		return exportString == null ? 0 : 1;
	}

	@Override
	public String[] getColumnNames() {
		// The single column is named "ExportString"; with no export there are no column names.
		if (exportString != null) {
			return new String[] {
				"ExportString"
			};
		} else {
			return null;
		}
	}

	@Override
	public String getString(int column) {
		// The column index is ignored because there is only one column.
		return this.exportString;
	}

	@Override
	public boolean isNull(int column) {
		return exportString == null;
	}
	
	@Override
	public double getDouble(int column) {
		// All numeric getters return 0 for any column; only getString carries data.
		return 0;
	}

	@Override
	public float getFloat(int column) {
		return 0;
	}

	@Override
	public int getInt(int column) {
		return 0;
	}

	@Override
	public long getLong(int column) {
		return 0;
	}

	@Override
	public short getShort(int column) {
		return 0;
	}
}
