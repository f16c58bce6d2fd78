/*
 * Keeps one process-wide in-memory cache of domains, projects and tasks, plus UI state shared
 * between screens such as the filter text, tip flags, the entry being edited and the chosen
 * duration format. Domains and projects live in maps keyed by ID, and tasks live in per-project
 * lists that most lookups walk across. The getters hand out the live collections, so callers and
 * this class change the same maps and lists. Values that must survive a restart, such as the last
 * selected project and task, go to the activity's private preferences and only work after
 * setTimeRecorderActivity has been called. A background thread can be started to detect a blocked
 * main thread and report a dump of every thread's stack.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import ch.talnofen.tm.androidtimerecorder.errorreporting.ErrorReportHelper;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.DomainState;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.PredefinedEntry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.ProjectState;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;
import ch.talnofen.tm.androidtimerecorder.util.WeekendDateFormatCache;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DataMediator (Singleton)
 * <p/>
 * Hält die Domains, Projekte und Tasks global verfügbar.
 */
public class DataMediator {

  private static final String TAG = "DataMediator";

  /**
   * Sole instance, created eagerly when the class loads; the private constructor keeps other code
   * from making a second one.
   */
  public static final DataMediator INSTANCE = new DataMediator();

  /**
   * Three-level hierarchy with fixed integer codes, so a level can be stored as a number and
   * rebuilt with valueOf(int).
   */
  public enum Level {
    DOMAIN(0),
    PROJECT(1),
    TASK(2);
    int code;
    Level(int code) {
      this.code = code;
    }
    public int getCode() {
      return code;
    }
    /**
     * Overloads the built-in valueOf(String); any code outside 0 to 2 throws
     * IllegalArgumentException, e.g. valueOf(3) fails here while LevelExt.valueOf(3) gives TASK.
     */
    public static Level valueOf(int code) {
      switch (code) {
      case 0:
        return DOMAIN;
      case 1:
        return PROJECT;
      case 2:
        return TASK;
      default:
        throw new IllegalArgumentException("Level with " + code + " does not exist.");
      }
    }
  }

  /**
   * Same hierarchy shifted by one so that ALL can take code 0; DOMAIN is 0 in Level but 1 here, so
   * codes from the two enums must not be mixed.
   */
  public enum LevelExt {
    ALL(0),
    DOMAIN(1),
    PROJECT(2),
    TASK(3);
    int code;
    LevelExt(int code) {
      this.code = code;
    }
    public int getCode() {
      return code;
    }
    /**
     * Accepts 0 to 3 only; anything else throws IllegalArgumentException.
     */
    public static LevelExt valueOf(int code) {
      switch (code) {
      case 0:
        return ALL;
      case 1:
        return DOMAIN;
      case 2:
        return PROJECT;
      case 3:
        return TASK;
      default:
        throw new IllegalArgumentException("Level with " + code + " does not exist.");
      }
    }
  }

  /**
   * Live map from domain ID to domain, returned as-is by getMapDomainById, so writes through that
   * getter change the cache itself.
   */
  HashMap<String, Domain> mapDomainById = new HashMap<String, Domain>();

  /**
   * Live map from project ID to project; getProject, replaceProject and both colour lookups read
   * it.
   */
  HashMap<String, Project> mapProjectsById = new HashMap<String, Project>();

  /**
   * Sentinel domain with ID "-999"; nothing here puts it into mapDomainById, it only serves as the
   * owner of overallProject.
   */
  private final Domain overallDomain = new Domain("-999", "OVERALL", "", true, 0, DomainState.NORMAL, SyncState.NORMAL, null);

  /**
   * Sentinel project under the sentinel domain, reached only through getOverallProject and never
   * put into mapProjectsById.
   */
  private final Project overallProject = new Project(overallDomain, "OVERALL", "-999",
      null, null, -999, true, TimeRecorderColors.PROJECT_DEFAULT_COLOR, ProjectState.NORMAL, SyncState.NORMAL, true, 0);

  private String lastSelectedProjectID = null;

  /**
   * -1 is the value before setTipActionID has been called.
   */
  int tipActionID = -1;
  /**
   * Tip IDs hidden for the rest of this process only; the list lives in memory and is not written
   * to preferences.
   */
  private List<String> temporaryHiddenTips = new ArrayList<String>();
  private boolean showTipsEnabled;
  private boolean userGuidanceTipInProcess;

  /**
   * Starts enabled until setTestDataOptionEnabled changes it.
   */
  private boolean testDataOptionEnabled = true;

  /**
   * Listeners told about each filter text change; addFilterPropertyChangeListener keeps it free of
   * duplicates.
   */
  private List<PropertyChangeListener> propertyChangeListenersFilterText = new ArrayList<PropertyChangeListener>();
  private String filterText = "";

  private DataMediator() {
  }

  public void addFilterPropertyChangeListener(PropertyChangeListener aPcl) {
    // Adding the same listener twice is ignored, so each listener gets one event per change.
    if (!propertyChangeListenersFilterText.contains(aPcl)) {
      propertyChangeListenersFilterText.add(aPcl);
    }
    Logger.info(TAG, "addFilterPropertyChangeListener() - size = " + propertyChangeListenersFilterText.size());
  }

  public void removeFilterPropertyChangeListener(PropertyChangeListener aPcl) {
    propertyChangeListenersFilterText.remove(aPcl);
    Logger.info(TAG, "removeFilterPropertyChangeListener() - size = " + propertyChangeListenersFilterText.size());
  }

  public String getFilterText() {
    // Turns a null passed to setFilterText into the empty string, so callers of this getter never
    // get null.
    if (filterText == null) filterText = "";
    return filterText;
  }

  public void setFilterText(String aText, TimeRecorderActivity timeRecorderActivity) {

    // Stored before notifying, so a listener that calls getFilterText already reads the new value.
    filterText = aText;

    // Each listener gets a fresh event named FILTER-TEXT with no old value and the new text as it
    // was passed, possibly null.
    for (PropertyChangeListener pcl : propertyChangeListenersFilterText) {
      PropertyChangeEvent evt = new PropertyChangeEvent(this, "FILTER-TEXT", null, aText);
      pcl.propertyChange(evt);
    }
  }

  public HashMap<String, Domain> getMapDomainById() {
    return mapDomainById;
  }

  /**
   * Builds a new map on each call; if two domains share a name, the one iterated last owns that
   * key.
   */
  public HashMap<String, Domain> getMapDomainsByName() {
    HashMap<String, Domain> mapDomains = new HashMap<String, Domain>();
    Collection<Domain> domains = mapDomainById.values();
    for (Domain domain : domains) {
      mapDomains.put(domain.getName(), domain);
    }
    return mapDomains;
  }

  /**
   * Liefert für eine Domain deren Name. Wenn aber mehr als eine Domain mit gleichem Namen existiert (eventuell unter
   * verschiedenen Admin), so wird zusätzliche Informationen, welche die Domains voneinander unterscheidet
   * in den Rückgabewert eingebaut. Mit der Option addStatedDomainName wird statt des Domainnamens der
   * bei der Synchronisation genannte Name verwendet.
   */
  public String computeDomainName(Domain domain, boolean addStatedDomainName) {
    // Picks which name to show, but the duplicate check below always compares getName, never the
    // stated name.
    String sDomainName;
    if (addStatedDomainName) {
      sDomainName = domain.getNameStated();
    } else {
      sDomainName = domain.getName();
    }
    Collection<Domain> domains = getDomains();
    // Only the first other domain found with the same name is used to build the distinguishing
    // suffix.
    for (Domain tmpDomain : domains) {
      if (!tmpDomain.getDomainID().equals(domain.getDomainID())
          && tmpDomain.getName().equals(domain.getName())) {
        // es sind zwei verschiedene Domains mit gleichem Namen gefunden worden => Namen müssen unterschieden werden
        // durch Suffix der DomainIDs
        int pos1 = domain.getDomainID().length();
        int pos2 = tmpDomain.getDomainID().length();
        int suffixLength = 0;
        for (int posds = Math.min(pos1, pos2); posds > 0; posds--) {
          suffixLength++;
          String sub1 = domain.getDomainID().substring(pos1 - suffixLength, pos1);
          String sub2 = tmpDomain.getDomainID().substring(pos2 - suffixLength, pos2);
          // Example: IDs "1234" and "5634" match on "4" and "34" and differ on "234" vs "634", so
          // the result is "[", the ellipsis string resource, "234] " and the name; the resource
          // lookup needs timeRecorderActivity to be set.
          if (!sub1.equals(sub2)) {
            // Suffix (letzte Zeichen) ist verschieden => hier Unterschied machen
            return "["+timeRecorderActivity.getResources().getString(R.string.ellipsis)+sub1+"] " + sDomainName;
          }
        }
        // Reached when one ID ends with the whole other ID, e.g. "34" and "1234"; the plain name
        // is then returned even though two names collide.
        return sDomainName;
      }
    }
    return sDomainName;
  }

  public HashMap<String, Project> getMapProjectsById() {
    return mapProjectsById;
  }

  /**
   * Groups projects by domain name, then by project name, in a new nested map built on each call.
   */
  public HashMap<String, HashMap<String, Project>> getMapProjectsByDomainNameAndProjectName() {
    HashMap<String, HashMap<String, Project>> mapProjects = new HashMap<String, HashMap<String, Project>>();
    Collection<Project> projects = mapProjectsById.values();
    for (Project project : projects) {
      HashMap<String, Project> mapProject = mapProjects.get(project.getDomain().getName());
      if (mapProject == null) {
        mapProject = new HashMap<String, Project>();
        mapProjects.put(project.getDomain().getName(), mapProject);
      }
      // Which same-named project is seen first depends on the iteration order of the HashMap
      // mapProjectsById.
      Project p = mapProject.get(project.getName()); // Nur erstes Projekt hat Farbe, damit sind andere
      if (p == null) { //gleichn. nicht platziert.
        mapProject.put(project.getName(), project);
      }
    }
    return mapProjects;
  }

  /**
   * Task cache from project ID to that project's task list; the outer map allows concurrent
   * access, but the inner lists are plain ArrayLists, which is why the lookups below retry on
   * ConcurrentModificationException.
   */
  private final ConcurrentHashMap<String, ArrayList<Task>> projectTasks = new ConcurrentHashMap<String, ArrayList<Task>>();

  public ConcurrentHashMap<String, ArrayList<Task>> getAllProjectTasks() {
    return projectTasks;
  }

  /**
   * Works on the live list from getProjectTasks, so the change is seen by every holder of that
   * list.
   */
  public void updateTaskCache(Task task) {
    ArrayList<Task> listTasks = getProjectTasks(task.getProject().getProjectID());
    if (!listTasks.contains(task)) { // neuen Task hinzufügen (ersetzen)
      Logger.debug(TAG, "updateTaskCache() - Task mit id = " + task.getTaskID()
          + " zu DataMediator.INSTANCE.getProjectTasks() hinzugefügt.");
      listTasks.add(task);
    } else { // existierenden Task ersetzen
      Logger.debug(TAG, "updateTaskCache() - Task mit id = " + task.getTaskID()
          + " in DataMediator.INSTANCE.getProjectTasks() ersetzt.");
      // Removing the equal element first lets the passed instance take its place; the replaced
      // task moves to the end of the list rather than keeping its old position.
      listTasks.remove(task);
      listTasks.add(task);
    }
  }

  // für Use Case (Eintrag öffnen)

  public Project getLastSelectedProject() {
    // Resolves the stored ID against the project map; an ID whose project is no longer cached
    // yields null.
    String id = getLastSelectedProjectID();
    if (id != null) {
      return mapProjectsById.get(id);
    } else {
      return null;
    }
  }

  public String getLastSelectedProjectID() {
    if (timeRecorderActivity != null) {
      // Uses the activity's private preferences; without an activity nothing can be read, so null
      // is returned.
      SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
      return preferences.getString("last_selected_project_on_entry_edit", null);
    } else {
      return null;
    }
  }

  public void setLastSelectedProjectID(String lastSelectedProjectID) {
    if (timeRecorderActivity != null) {
      SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove("last_selected_project_on_entry_edit");
      editor.putString("last_selected_project_on_entry_edit", lastSelectedProjectID);
      SharedPreferencesUtil.applyOrCommit(editor);
    }
  }

  public Task getLastSelectedTask(String projectId) {
    // Finds the stored ID across every project's list via getTask, not only in the list of
    // projectId.
    String id = getLastSelectedTaskID(projectId);
    if (id != null) {
      return getTask(id);
    } else {
      return null;
    }
  }

  public String getLastSelectedTaskID(String projectId) {
    if (timeRecorderActivity != null) {
      SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
      // The key carries the project ID, so each project remembers its own last task.
      return preferences.getString("last_selected_task_on_entry_edit." + projectId, null);
    } else {
      return null;
    }
  }

  public void setLastSelectedTaskID(String projectId, String taskId) {
    if (timeRecorderActivity != null) {
      SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove("last_selected_task_on_entry_edit." + projectId);
      editor.putString("last_selected_task_on_entry_edit." + projectId, taskId);
      SharedPreferencesUtil.applyOrCommit(editor);
    }
  }

  /**
   * Liefert alle Tasks eines Projekts zurück. Ein Task mit leerem Namen wird entfernt, sofern weitere Tasks
   * vorhanden sind.
   */
  public ArrayList<Task> getProjectTasks(String projectId) {

    // A null ID gets a throwaway empty list that is not cached, so additions to it are lost.
    if (projectId == null) {
      Logger.error(TAG, "getProjectTasks(): projectId = null! -> return new ArrayList<Task>()");
      return new ArrayList<Task>();
    }

    ArrayList<Task> tasks = null;
    try {
      tasks = projectTasks.get(projectId);
    } catch (Exception ex) {
      Logger.error(TAG, "getProjectTasks(): Fehler bei projectTasks.get(projectId)! -> return new ArrayList<Task>()", ex);
      return new ArrayList<Task>();
    }
    // An unknown project gets an empty list that is cached at once, so later additions through the
    // returned list stay in the cache.
    if (tasks == null) {
      tasks = new ArrayList<Task>();
      projectTasks.put(projectId, tasks);
    }

    // Entferne [Default]-Task
    Task tDefaultTask = null;
    // Only runs when the project has other tasks, so a lone empty-named task is kept; if several
    // names are empty, only the last one found is removed per call.
    if (tasks.size() > 1) {
      for (Task task : tasks) {
        if (task.getTask() != null && task.getTask().isEmpty()) {
          tDefaultTask = task;
        }
      }
    }
    if (tDefaultTask != null) {
      // Removes from the cached list itself, so the empty-named task leaves the cache, not only
      // this result.
      tasks.remove(tDefaultTask);
    }

    // The live cached list is returned, not a copy.
    return tasks;
  }

  public Task getProjectTask(String projectId, String taskName) {
    // Goes through getProjectTasks, so unlike getTask(projectId, taskName) it creates a cache
    // entry for an unknown project and drops the empty-named task first.
    for (Task task : INSTANCE.getProjectTasks(projectId)) {
      if (task.getTask().equals(taskName)) {
        return task;
      }
    }
    return null;
  }

  /**
   * Entfernt die im Cache memorisierten Tasks des Projekts mit projectId. Die Datenbank wird hiermit
   * NICHT geändert!
   *
   * @param projectId ProjectID
   */
  public void removeProjectTasks(String projectId) {
    projectTasks.remove(projectId);
  }

  /**
   * Liest aus dem Cache einen Task anhand der Projekt-ID und TaskName heraus, bzw. gibt null zurück,
   * wenn derselbe im Cache nicht existiert.
   */
  public Task getTask(String projectId, String taskName) {
    // Reads the raw list: no entry is created for an unknown project, and an empty-named task can
    // still be found by the empty name.
    ArrayList<Task> tasks = projectTasks.get(projectId);
    if (tasks != null) {
      for (Task task : tasks) {
        if (task.getTask().equals(taskName)) {
          return task;
        }
      }
    }
    return null;
  }

  /**
   * Liest Task-Informationen aus Cache heraus.
   */
  public Task getTask(String taskID) {
    return getTaskInternal(taskID, 0);
  }

  /**
   * Linear search over every project's list; a ConcurrentModificationException from a list changed
   * meanwhile restarts the whole search after a growing pause.
   */
  private Task getTaskInternal(String taskID, int retryCount) {
    try {
      for (ArrayList<Task> tasks : projectTasks.values()) {
        for (Task task : tasks) {
          if (task.getTaskID().equals(taskID)) {
            return task;
          }
        }
      }
      Logger.warning(TAG, "getTask - Kein Task gefunden für TaskId = " + taskID);
      return null;
    } catch (ConcurrentModificationException cme) {
      // Up to six retries with sleeps of 10, 20 and so on up to 60 ms, 210 ms in all, before the
      // seventh failure is rethrown to the caller.
      if (retryCount >= 6) {
        throw cme;
      } else {
        retryCount++;

        try {
          // An interrupt only cuts the pause short; the retry still happens and the interrupt flag
          // is not restored.
          Thread.sleep(10 * retryCount);
        } catch (InterruptedException e) {
          // ignore
        }

        return getTaskInternal(taskID, retryCount);
      }
    }
  }

  /**
   * Gibt das Projekt anhand der projectID zurück
   */
  public Project getProject(String projectID) {
    // Null for any ID not in the map, including the sentinel ID "-999".
    return getMapProjectsById().get(projectID);
  }

  /**
   * Ersetzt im Cache ein Projekt.
   */
  public void replaceProject(Project project) {
    // Keyed by the project's own ID, so a project carrying a new ID is added beside its old entry
    // instead of replacing it.
    INSTANCE.getMapProjectsById().remove(project.getProjectID());
    INSTANCE.getMapProjectsById().put(project.getProjectID(), project);
  }

  /**
   * Ersetzt im Cache einen Task.
   */
  public void replaceTask(Task task) {
    // Searches every project's list first, so an equal task cached under another project is
    // replaced in that list and not moved.
    boolean found = false;
    for (ArrayList<Task> lTasks : projectTasks.values()) {
      if (lTasks.contains(task)) {
        lTasks.remove(task);
        lTasks.add(task);
        found = true;
        break;
      }
    }
    if (!found) {
      // Only when no list holds an equal task: the task goes into its own project's list, which is
      // created if needed.
      ArrayList<Task> listTasks = getProjectTasks(task.getProject().getProjectID());
      if (!listTasks.contains(task)) { // neuen Task hinzufügen
        listTasks.add(task);
      }
    }
  }

  /**
   * Needed for preferences, resource strings and error reports; until it is set, the preference
   * getters return null, the setters do nothing and the freeze checker refuses to start.
   */
  private TimeRecorderActivity timeRecorderActivity;

  public TimeRecorderActivity getTimeRecorderActivity() {
    return timeRecorderActivity;
  }

  public void setTimeRecorderActivity(TimeRecorderActivity timeRecorderActivity) {
    this.timeRecorderActivity = timeRecorderActivity;
  }

  /**
   * Replaced as a whole by setPredefinedEntries; the getter returns the live list.
   */
  private ArrayList<PredefinedEntry> predefinedEntries = new ArrayList<PredefinedEntry>();

  public ArrayList<PredefinedEntry> getPredefinedEntries() {
    return predefinedEntries;
  }

  public void setPredefinedEntries(ArrayList<PredefinedEntry> predefinedEntries) {
    this.predefinedEntries = predefinedEntries;
  }

  /**
   * Default format until setDurationFormat changes it.
   */
  private DurationFormat durationFormat = DurationFormat.HOUR_MINUTE;

  public void setDurationFormat(DurationFormat durationFormat) {
    this.durationFormat = durationFormat;
  }

  public DurationFormat getDurationFormat() {
    return durationFormat;
  }

  public Project getOverallProject() {
    return overallProject;
  }

  private Entry editingEntry;

  public Entry getEditingEntry() {
    return editingEntry;
  }

  public void setEditingEntry(Entry editingEntry) {
    this.editingEntry = editingEntry;
  }

  private final WeekendDateFormatCache weekendDateFormatCache = new WeekendDateFormatCache(30);

  public WeekendDateFormatCache getWeekendDateFormatCache() {
    return weekendDateFormatCache;
  }

  /**
   * Watchdog thread: each round it posts a no-op to the main looper, sleeps four seconds and
   * checks whether that task has run meanwhile.
   */
  private class FreezeChecker extends Thread {

    /**
     * Volatile so that a halt from another thread is seen by the loop without locking.
     */
    private volatile boolean freezeCheckerEnabled = true;

    private FreezeChecker() {
      super("Freeze detector");
    }

    /**
     * Only clears the flag; a sleeping checker still finishes its current four-second wait before
     * it notices and ends.
     */
    public void halt() {
      this.freezeCheckerEnabled = false;
    }

    @Override
    public void run() {
      final Handler uiHandler = new Handler(Looper.getMainLooper());
      try {
        while (freezeCheckerEnabled) {
          Logger.error(TAG, "Freeze Checker is running!");
          // A one-element array lets the anonymous Runnable set a flag the checker reads; a new
          // array per round means a late run from an older round cannot count.
          final boolean[] hasRun = {false};
          uiHandler.post(new Runnable() {
            public void run() {
              hasRun[0] = true;
            }
          });

          try {
            Thread.sleep(4000);
          } catch (InterruptedException e) {
            // ignore
          }
          // Checked right after the sleep, so a checker halted while sleeping exits without
          // judging a freeze.
          if (!freezeCheckerEnabled) {
            return;
          }
          // The main thread did not run the posted task within four seconds, so it counts as
          // frozen; the checker switches itself off, so each checker thread makes at most one
          // dump.
          if (!hasRun[0]) {
            freezeCheckerEnabled = false;

            Logger.error(TAG, "Freeze Checker: Freeze detected - write thread dump to file!");
            final StringBuilder sb = new StringBuilder();
            // Collects every live thread's name, ID, state and stack frames, the main thread
            // included, into one text passed to ErrorReportHelper.
            final Map<Thread, StackTraceElement[]> threadStackTraceMap = Thread.getAllStackTraces();
            for (Map.Entry<Thread, StackTraceElement[]> entry : threadStackTraceMap.entrySet()) {
              final Thread key = entry.getKey();
              sb.append(key.toString());
              sb.append(" id:");
              sb.append(key.getId());
              sb.append(" state:");
              sb.append(key.getState());
              sb.append('\n');
              final StackTraceElement[] st = entry.getValue();
              for (StackTraceElement stElem : st) {
                sb.append("at " + stElem.toString() + "\n");
              }
              sb.append("\n");
            }
            ErrorReportHelper.saveAndShowError(timeRecorderActivity, sb.toString());
          }
        }
      } finally {
        Logger.error(TAG, "Freeze Checker stopped!");
      }
    }
  }

  /**
   * At most one checker is referenced at a time; stopFreezeChecker drops it so that the next start
   * creates a fresh thread.
   */
  private FreezeChecker freezeChecker;

  public void stopFreezeChecker() {
    if (freezeChecker != null) {
      freezeChecker.halt();
      freezeChecker = null;
    }
  }

  public void startFreezeChecker() {
    if (timeRecorderActivity == null) {
      Logger.error(TAG, "Can't start Freeze Checker - timeRecorderActivity is null!");
      return;
    }
    // A Thread can be started only once, so starting the same checker again throws
    // IllegalThreadStateException, which is caught and logged as already running.
    if (freezeChecker == null) {
      freezeChecker = new FreezeChecker();
    }
    try {
      Logger.error(TAG, "Freeze Checker start...");
      freezeChecker.start();
    } catch (IllegalThreadStateException e) {
      Logger.error(TAG, "Freeze Checker already running!", e);
    } catch (Exception e) {
      Logger.error(TAG, "Can't start Freeze Checker!", e);
    }
  }

  /**
   * A missing domain name or project name falls back to defaultColor; the project found is the one
   * kept by getMapProjectsByDomainNameAndProjectName, which is rebuilt on each call.
   */
  public int lookupProjectColor(String domainName, String projectName, int defaultColor) {
    final HashMap<String, Project> map = getMapProjectsByDomainNameAndProjectName().get(domainName);
    if (map != null) {
      final Project project = map.get(projectName);
      if (project != null) {
        return project.getColor();
      } else {
        return defaultColor;
      }
    } else {
      return defaultColor;
    }
  }

  /**
   * A project is added once per matching entry in colors, so repeated colours give repeated names,
   * and same-named projects from different domains are not told apart.
   */
  public ArrayList<String> lookupProjectNames(int[] colors) {
    final ArrayList<String> list = new ArrayList<String>();
    for (Project project : mapProjectsById.values()) {
      for (int color : colors) {
        if (project.getColor() == color) {
          list.add(project.getName());
        }
      }
    }
    return list;
  }

  /**
   * New list on each call over the live domain objects, so the list can be changed freely while
   * the domains inside stay shared with the cache.
   */
  public ArrayList<Domain> getDomains() {
    return new ArrayList<Domain>(mapDomainById.values());
  }

  public ArrayList<Project> getProjects() {
    return new ArrayList<Project>(mapProjectsById.values());
  }

  /**
   * Built from getTaskMap, so tasks that share an ID across projects appear only once.
   */
  public ArrayList<Task> getTasks() {
    return new ArrayList<Task>(getTaskMap().values());
  }

  /**
   * Keeps the list free of duplicates.
   */
  public void setTipAsTemporaryHidden(String id) {
    if (!temporaryHiddenTips.contains(id)) {
      temporaryHiddenTips.add(id);
    }
  }

  public boolean isTipTemporaryHidden(String id) {
    return temporaryHiddenTips.contains(id);
  }

  public boolean isUserGuidanceTipInProcess() {
    return userGuidanceTipInProcess;
  }

  public void setUserGuidanceTipInProcess(boolean userGuidanceTipInProcess) {
    this.userGuidanceTipInProcess = userGuidanceTipInProcess;
  }


  public void setShowTipsEnabled(boolean showTipsEnabled) {
    this.showTipsEnabled = showTipsEnabled;
  }

  public boolean isShowTipsEnabled() {
    return showTipsEnabled;
  }

  private String databaseBackupPathName;

  public void setDatabaseBackupPathName(String databaseBackupPathName) {
    this.databaseBackupPathName = databaseBackupPathName;
  }

  public String getDatabaseBackupPathName() {
    return databaseBackupPathName;
  }

  public HashMap<String, Task> getTaskMap() {
    return getTaskMapInternal(0);
  }

  private HashMap<String, Task> getTaskMapInternal(int retryCount) {
    try {
      HashMap<String, Task> taskMap = new HashMap<String, Task>();
      // Keyed by task ID; if two lists hold the same ID, the task iterated later replaces the
      // earlier one.
      for (ArrayList<Task> tasks : getAllProjectTasks().values()) {
        for (Task task : tasks) {
          taskMap.put(task.getTaskID(), task);
        }
      }
      return taskMap;
    } catch (ConcurrentModificationException cme) {
      // Same retry scheme as getTaskInternal: up to six retries with pauses of 10 to 60 ms, then
      // the exception is rethrown.
      if (retryCount >= 6) {
        throw cme;
      } else {
        retryCount++;

        try {
          Thread.sleep(10 * retryCount);
        } catch (InterruptedException e) {
          // ignore
        }

        return getTaskMapInternal(retryCount);
      }
    }
  }

  public void setTestDataOptionEnabled(boolean testDataOptionEnabled) {
    this.testDataOptionEnabled = testDataOptionEnabled;
  }

  public boolean isTestDataOptionEnabled() {
    return testDataOptionEnabled;
  }

  public int getTipActionID() {
    return tipActionID;
  }

  public void setTipActionID(int tipActionID) {
    this.tipActionID = tipActionID;
  }

}
