package ch.talnofen.tm.androidtimerecorder.sync;

import android.os.AsyncTask;
import ch.talnofen.tm.androidtimerecorder.model.Domain;
import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.SyncState;
import ch.talnofen.tm.androidtimerecorder.util.DateUtil;
import ch.talnofen.tm.androidtimerecorder.util.Logger;
import com.appspot.ggt_test_2.gttSync.model.GttSyncEntry;
import com.appspot.ggt_test_2.gttSync.model.Project;
import com.appspot.ggt_test_2.gttSync.model.Task;
import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncSynchronizationTask extends AsyncTask<Void, Void, Object> {

  /**
   * Searches the cached domains and loads them from the database only while the cache is empty. An
   * empty or null withSyncState matches any state. A domain with the right ID but another state is
   * skipped, and the result is then null.
   */
  private Domain searchDomain(String domainID, ElementData elementData, boolean
                              searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapDomainsFromDatabase().isEmpty()) {
      elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
    }
    for (Domain domain : elementData.getMapDomainsFromDatabase().values()) {
      if (domainID.equals(domain.getDomainID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (domain.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return domain;
          }
        } else {
          return domain;
        }
      }
    }
    return null;
  }

  /**
   * Same lazy loading as searchTask, one level up. Projects are read from the database using the
   * domain map, so domains must be loaded first.
   */
  private ch.talnofen.tm.androidtimerecorder.model.Project searchProject(String projectID, ElementData elementData,
                                boolean searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapProjectsFromDatabase().isEmpty()) {
      if (elementData.getMapDomainsFromDatabase().isEmpty()) {
        elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
      }
      elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
    }
    for (ch.talnofen.tm.androidtimerecorder.model.Project project : elementData.getMapProjectsFromDatabase().values()) {
      if (projectID.equals(project.getProjectID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (project.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return project;
          }
        } else {
          return project;
        }
      }
    }
    return null;
  }

  /**
   * Fills the task cache, and any empty parent caches, from the database only while it is empty.
   * If the database holds no tasks, it is read again on every call. With searchAlsoInDatabase
   * false, only the cache is searched. Returns null when no task has this ID in an allowed state.
   */
  private ch.talnofen.tm.androidtimerecorder.model.Task searchTask(String taskID, ElementData elementData,
                          boolean searchAlsoInDatabase, SyncState... withSyncState) {
    if (searchAlsoInDatabase && elementData.getMapTasksFromDatabase().isEmpty()) {
      if (elementData.getMapProjectsFromDatabase().isEmpty()) {
        if (elementData.getMapDomainsFromDatabase().isEmpty()) {
          elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
        }
        elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
      }
      elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
    }
    for (ch.talnofen.tm.androidtimerecorder.model.Task task : elementData.getMapTasksFromDatabase().values()) {
      if (taskID.equals(task.getTaskID())) {
        if (withSyncState != null && withSyncState.length > 0) {
          boolean doesUseSyncState = false;
          for (SyncState syncState : withSyncState) {
            if (task.getSyncState() == syncState) {
              doesUseSyncState = true;
              break;
            }
          }
          if (doesUseSyncState) {
            return task;
          }
        } else {
          return task;
        }
      }
    }
    return null;
  }

  /**
   * Loads the domain, project and task caches in that order when empty, because each level is read
   * using the one above it. With searchOnlyTheEntry the database is queried on every call, even if
   * entries are already cached, and the result is merged into the cache. Otherwise the database is
   * read only while the entry cache is empty.
   */
  private Entry searchEntry(String entryID, ElementData elementData, boolean
                            searchAlsoInDatabase, boolean searchOnlyTheEntry, SyncState... withSyncState) {
    if (searchOnlyTheEntry || (searchAlsoInDatabase && elementData.getEntries().isEmpty())) {
      if (elementData.getMapTasksFromDatabase().isEmpty()) {
        if (elementData.getMapProjectsFromDatabase().isEmpty()) {
          if (elementData.getMapDomainsFromDatabase().isEmpty()) {
            elementData.getMapDomainsFromDatabase().putAll(getDomainsFromDatabase());
          }
          elementData.getMapProjectsFromDatabase().putAll(getProjectsFromDatabase(elementData.getMapDomainsFromDatabase()));
        }
        elementData.getMapTasksFromDatabase().putAll(getTasksFromDatabase(elementData.getMapProjectsFromDatabase()));
      }
      if (searchOnlyTheEntry) {
        elementData.getEntries().putAll(getEntryFromDatabase(entryID, elementData.getMapTasksFromDatabase()));
      } else {
        elementData.getEntries().putAll(getEntriesFromDatabase(elementData.getMapTasksFromDatabase()));
      }
    }
    // The cache is keyed by entry ID, so this is a direct lookup. A found entry still returns null
    // if its state is not among withSyncState. An empty or null withSyncState accepts any state.
    Entry entry = elementData.getEntries().get(entryID);
    if (entry != null && entryID.equals(entry.getEntryID())) {
      if (withSyncState != null && withSyncState.length > 0) {
        for (SyncState syncState : withSyncState) {
          if (entry.getSyncState() == syncState) {
            return entry;
          }
        }
      } else {
        return entry;
      }
    }
    return null;
  }

  /**
   * Builds a local entry from a downloaded one. A deleted online entry becomes NO_SYNC_DELETED,
   * otherwise NORMAL. The task must not be null, because its name and ID are copied into the
   * entry.
   */
  public Entry convertEntry(GttSyncEntry onlineEntry, ch.talnofen.tm.androidtimerecorder.model.Project project,
      ch.talnofen.tm.androidtimerecorder.model.Task task) {
    SyncState syncState = SyncState.NORMAL;
    if (onlineEntry.getDeleted()) {
      syncState = SyncState.NO_SYNC_DELETED;
    }
    // An end equal to the start is allowed, so a zero-length entry passes.
    if (onlineEntry.getEnd() < onlineEntry.getStart()) {
      throw new IllegalArgumentException("convertEntry() - " +
          "entryStart muss vor entryEnd liegen " +
          " - entryStart = " + onlineEntry.getStart() + " |  entryEnd = " + onlineEntry.getEnd()
          + " | entryID = " + onlineEntry.getId());
    }
    // The online offset is multiplied by 1000, so 3600 becomes 3600000.
    Entry entry = new Entry(onlineEntry.getStart(), onlineEntry.getEnd(), onlineEntry.getTimeZoneOffset() *
        1000/* Offset in ms (!!!) */, project, task.getTask(), task.getTaskID(), onlineEntry
        .getDetail(), onlineEntry.getId(), syncState, onlineEntry.getRecording(), false, onlineEntry.getLocation());
    // The sync timestamp is in milliseconds and is stored as a database-format date string.
    entry.setLastChange(DateUtil.getDatabaseFormatDateString(new Date(onlineEntry.getLastChangeSync())));
    return entry;
  }

  /**
   * u/c counts elements updated or created, d counts deleted ones.
   */
  public void logUpload(SyncInfoUpload syncInfoUpload) {
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: " + syncInfoUpload.getTimestamp());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Domains  u/c = " + syncInfoUpload.getCountDomainsUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Domains    d = " + syncInfoUpload.getCountDomainsDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Projects u/c = " + syncInfoUpload.getCountProjectsUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Projects   d = " + syncInfoUpload.getCountProjectsDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Tasks    u/c = " + syncInfoUpload.getCountTasksUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Tasks      d = " + syncInfoUpload.getCountTasksDeleted());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Entries  u/c = " + syncInfoUpload.getCountEntriesUpdatedOrCreated());
    Logger.info("AsyncSynchronizationTask", "logUpload() - UP: Entries    d = " + syncInfoUpload.getCountEntriesDeleted());
  }

  /**
   * c, u, d and s count created, updated, deleted and synced elements.
   */
  public void logDownload(SyncInfoDownload syncInfoDownload) {
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: " + syncInfoDownload.getTimestamp());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   c = " + syncInfoDownload.getCountDomainsCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   u = " + syncInfoDownload.getCountDomainsUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   d = " + syncInfoDownload.getCountDomainsDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Domains   s = " + syncInfoDownload.getCountDomainsSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  c = " + syncInfoDownload.getCountProjectsCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  u = " + syncInfoDownload.getCountProjectsUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  d = " + syncInfoDownload.getCountProjectsDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Projects  s = " + syncInfoDownload.getCountProjectsSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     c = " + syncInfoDownload.getCountTasksCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     u = " + syncInfoDownload.getCountTasksUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     d = " + syncInfoDownload.getCountTasksDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Tasks     s = " + syncInfoDownload.getCountTasksSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   c = " + syncInfoDownload.getCountEntriesCreated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   u = " + syncInfoDownload.getCountEntriesUpdated());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   d = " + syncInfoDownload.getCountEntriesDeleted());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: Entries   s = " + syncInfoDownload.getCountEntriesSynced());
    Logger.info("AsyncSynchronizationTask", "logDownload() - DOWN: DelObjAck   = " + syncInfoDownload
        .getCountDeletedObjectAcknowledge());
  }

  // Throws the given throwable without requiring it to be declared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static class DomainInfo {

    private String id;
    private String name;
    private String pwdCheck;

    public DomainInfo(String id, String name, String pwdCheck) {
      this.id = id;
      this.name = name;
      this.pwdCheck = pwdCheck;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getPwdCheck() {
      return pwdCheck;
    }

  }

  /**
   * Groups the sync response with the upload and download results and the element data into a
   * single object.
   */
  static class BackgroundProcessResult {

    TransferSyncResponse transferSyncResponse;

    UploadEncryptResult uploadEncryptResult;

    DownloadDecryptResult downloadDecryptResult;

    ElementData elementData;

    public BackgroundProcessResult(TransferSyncResponse transferSyncResponse,
        UploadEncryptResult uploadEncryptResult, DownloadDecryptResult
                                       downloadDecryptResult, ElementData elementData) {
      this.transferSyncResponse = transferSyncResponse;
      this.uploadEncryptResult = uploadEncryptResult;
      this.downloadDecryptResult = downloadDecryptResult;
      this.elementData = elementData;
    }

    public TransferSyncResponse getTransferSyncResponse() {
      return transferSyncResponse;
    }

    public UploadEncryptResult getUploadEncryptResult() {
      return uploadEncryptResult;
    }

    public DownloadDecryptResult getDownloadDecryptResult() {
      return downloadDecryptResult;
    }

    public ElementData getElementData() {
      return elementData;
    }
  }

  static class DownloadDecryptResult {

    List<String> domainNames = new ArrayList<>();

    List<String> domainIds = new ArrayList<>();

    public List<String> getDomainNames() {
      return domainNames;
    }

    public List<String> getDomainIds() {
      return domainIds;
    }
  }

  static class UploadEncryptResult {

    List<String> domainNames = new ArrayList<>();

    public List<String> getDomainNames() {
      return domainNames;
    }
  }

  /**
   * Caches shared by the search methods for one run. Each map is keyed by its element's ID, and an
   * empty map is treated as not yet loaded.
   */
  public static class ElementData {

    private boolean reloadElementCache = false;

    private boolean reloadEntriesCache = false;

    private HashMap<String, Domain> mapDomainsFromDatabase = new HashMap<>();

    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> mapProjectsFromDatabase = new HashMap<>();

    private HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> mapTasksFromDatabase = new HashMap<>();

    private HashMap<String, Entry> entries = new HashMap<>();

    private List<Domain> domainsToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Project> projectsToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Project> projectsToMakeInvisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Task> tasksToMakeVisible = new ArrayList<>();

    private List<ch.talnofen.tm.androidtimerecorder.model.Task> tasksToMakeInvisible = new ArrayList<>();

    private Map<String, Entry> mapEntriesToMakeVisible = new HashMap<>();

    private List<Entry> entriesToRemove = new ArrayList<>();

    public boolean isReloadElementCache() {
      return reloadElementCache;
    }

    public void setReloadElementCache(boolean reloadElementCache) {
      this.reloadElementCache = reloadElementCache;
    }

    public boolean isReloadEntriesCache() {
      return reloadEntriesCache;
    }

    public void setReloadEntriesCache(boolean reloadEntriesCache) {
      this.reloadEntriesCache = reloadEntriesCache;
    }

    public HashMap<String, Domain> getMapDomainsFromDatabase() {
      return mapDomainsFromDatabase;
    }

    public HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Project> getMapProjectsFromDatabase() {
      return mapProjectsFromDatabase;
    }

    public HashMap<String, ch.talnofen.tm.androidtimerecorder.model.Task> getMapTasksFromDatabase() {
      return mapTasksFromDatabase;
    }

    public HashMap<String, Entry> getEntries() {
      return entries;
    }

    /**
     * Replaces the map itself, so anyone still holding the old map from getEntries no longer sees
     * later changes.
     */
    public void setEntries(HashMap<String, Entry> entries) {
      this.entries = entries;
    }

    public List<Domain> getDomainsToMakeVisible() {
      return domainsToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsToMakeVisible() {
      return projectsToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Project> getProjectsToMakeInvisible() {
      return projectsToMakeInvisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Task> getTasksToMakeVisible() {
      return tasksToMakeVisible;
    }

    public List<ch.talnofen.tm.androidtimerecorder.model.Task> getTasksToMakeInvisible() {
      return tasksToMakeInvisible;
    }

    public Map<String, Entry> getMapEntriesToMakeVisible() {
      return mapEntriesToMakeVisible;
    }

    public List<Entry> getEntriesToRemove() {
      return entriesToRemove;
    }

    /**
     * After this call the map holds exactly this domain object under its ID.
     */
    public void updateDomain(Domain domain) {
      mapDomainsFromDatabase.remove(domain.getDomainID());
      mapDomainsFromDatabase.put(domain.getDomainID(), domain);
    }

    public void updateProject(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      mapProjectsFromDatabase.remove(project.getProjectID());
      mapProjectsFromDatabase.put(project.getProjectID(), project);
    }

    public void updateTask(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      mapTasksFromDatabase.remove(task.getTaskID());
      mapTasksFromDatabase.put(task.getTaskID(), task);
    }

    /**
     * The put alone replaces any cached entry under the same ID.
     */
    public void updateEntry(Entry entry) {
      entries.remove(entry);
      entries.put(entry.getEntryID(), entry);
    }

    public void updateEntries(Map<String, Entry> map) {
      entries.putAll(map);
    }

    /**
     * Removing and re-adding moves an existing domain to the end. The list stays free of
     * duplicates by equals and is ordered by most recent addition.
     */
    public void addDomainToMakeVisible(Domain domain) {
      if (domainsToMakeVisible.contains(domain)) {
        domainsToMakeVisible.remove(domain);
      }
      domainsToMakeVisible.add(domain);
    }

    public void addProjectToMakeVisible(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      if (projectsToMakeVisible.contains(project)) {
        projectsToMakeVisible.remove(project);
      }
      projectsToMakeVisible.add(project);
    }

    public void addProjectToMakeInvisible(ch.talnofen.tm.androidtimerecorder.model.Project project) {
      if (projectsToMakeInvisible.contains(project)) {
        projectsToMakeInvisible.remove(project);
      }
      projectsToMakeInvisible.add(project);
    }

    public void addTaskToMakeVisible(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      if (tasksToMakeVisible.contains(task)) {
        tasksToMakeVisible.remove(task);
      }
      tasksToMakeVisible.add(task);
    }

    public void addTaskToMakeInvisible(ch.talnofen.tm.androidtimerecorder.model.Task task) {
      if (tasksToMakeInvisible.contains(task)) {
        tasksToMakeInvisible.remove(task);
      }
      tasksToMakeInvisible.add(task);
    }

    /**
     * Unlike the list-based adders, the first entry added for an ID wins and later ones with the
     * same ID are ignored.
     */
    public void addEntryToMakeVisible(Entry entryToMakeVisible) {
      if (!mapEntriesToMakeVisible.containsKey(entryToMakeVisible.getEntryID())) {
        mapEntriesToMakeVisible.put(entryToMakeVisible.getEntryID(), entryToMakeVisible);
      }
    }

    public void addEntriesToMakeVisible(List<Entry> entries) {
      for (Entry entry : entries) {
        addEntryToMakeVisible(entry);
      }
    }

    /**
     * Keeps the first position of an entry already listed rather than moving it to the end.
     */
    public void addEntryToRemove(Entry entryToRemove) {
      if (!entriesToRemove.contains(entryToRemove)) {
        entriesToRemove.add(entryToRemove);
      }
    }

  }
}
