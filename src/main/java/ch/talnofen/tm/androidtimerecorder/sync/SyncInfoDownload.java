/*
 * Totals of one download pass, tagged Direction.IN and carrying the last sync timestamp passed to
 * the constructor. Sixteen counters, four each for domains, projects, tasks and entries, only grow
 * through their increase methods. Each increase method adds its argument, so a caller can add a
 * whole batch at once: increasing by 3 and then by 2 gives 5. The acknowledgement counter works
 * differently: its setter replaces the value. Nothing resets the counters, so each pass needs a
 * new instance.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

/**
 * Sync info for the download direction: how many domains, projects, tasks and entries a sync
 * created, updated, deleted or marked as synced locally, and how many uploaded deletions the
 * server acknowledged. Every counter starts at zero.
 */
public class SyncInfoDownload extends SyncInfo {

    /**
     * Domain counters; the project, task and entry groups below follow the same created, updated,
     * deleted, synced pattern.
     */
    private int countDomainsCreated = 0;
    private int countDomainsUpdated = 0;
    private int countDomainsDeleted = 0;
    private int countDomainsSynced = 0;
    private int countProjectsCreated = 0;
    private int countProjectsUpdated = 0;
    private int countProjectsDeleted = 0;
    private int countProjectsSynced = 0;
    private int countTasksCreated = 0;
    private int countTasksUpdated = 0;
    private int countTasksDeleted = 0;
    private int countTasksSynced = 0;
    private int countEntriesCreated = 0;
    private int countEntriesUpdated = 0;
    private int countEntriesDeleted = 0;
    private int countEntriesSynced = 0;
    /**
     * Set once from the server's acknowledgement rather than accumulated.
     */
    private int countDeletedObjectAcknowledge = 0;

    /**
     * The timestamp is only stored; no counter depends on it.
     */
    public SyncInfoDownload(String lastSyncTS) {
        super(Direction.IN, lastSyncTS);
    }

    public int getCountDomainsCreated() {
        return countDomainsCreated;
    }

    /**
     * The count is added as given: a negative count lowers the total, and sums beyond
     * Integer.MAX_VALUE wrap to negative.
     */
    public void increaseCountDomainsCreated(int count) {
        countDomainsCreated += count;
    }

    public int getCountDomainsUpdated() {
        return countDomainsUpdated;
    }

    public void increaseCountDomainsUpdated(int count) {
        countDomainsUpdated += count;
    }

    public int getCountDomainsDeleted() {
        return countDomainsDeleted;
    }

    public void increaseCountDomainsDeleted(int count) {
        countDomainsDeleted += count;
    }

    public int getCountDomainsSynced() {
        return countDomainsSynced;
    }

    /**
     * Synced counts rows marked as synchronised locally, apart from those created or updated.
     */
    public void increaseCountDomainsSynced(int count) {
        countDomainsSynced += count;
    }

    public int getCountProjectsCreated() {
        return countProjectsCreated;
    }

    public void increaseCountProjectsCreated(int count) {
        countProjectsCreated += count;
    }

    public int getCountProjectsUpdated() {
        return countProjectsUpdated;
    }

    public void increaseCountProjectsUpdated(int count) {
        countProjectsUpdated += count;
    }

    public int getCountProjectsDeleted() {
        return countProjectsDeleted;
    }

    public void increaseCountProjectsDeleted(int count) {
        countProjectsDeleted += count;
    }

    public int getCountProjectsSynced() {
        return countProjectsSynced;
    }

    /**
     * Same additive rule as the domain counters: a batch of 7 projects adds 7 in one call.
     */
    public void increaseCountProjectsSynced(int count) {
        countProjectsSynced += count;
    }

    public int getCountTasksCreated() {
        return countTasksCreated;
    }

    public void increaseCountTasksCreated(int count) {
        countTasksCreated += count;
    }

    public int getCountTasksUpdated() {
        return countTasksUpdated;
    }

    public void increaseCountTasksUpdated(int count) {
        countTasksUpdated += count;
    }

    public int getCountTasksDeleted() {
        return countTasksDeleted;
    }

    public void increaseCountTasksDeleted(int count) {
        countTasksDeleted += count;
    }

    public int getCountTasksSynced() {
        return countTasksSynced;
    }

    /**
     * Tasks follow the same rule, so a getter read in the middle of a pass shows the running total
     * so far.
     */
    public void increaseCountTasksSynced(int count) {
        countTasksSynced += count;
    }

    public int getCountEntriesCreated() {
        return countEntriesCreated;
    }

    public void increaseCountEntriesCreated(int count) {
        countEntriesCreated += count;
    }

    public int getCountEntriesUpdated() {
        return countEntriesUpdated;
    }

    public void increaseCountEntriesUpdated(int count) {
        countEntriesUpdated += count;
    }

    public int getCountEntriesDeleted() {
        return countEntriesDeleted;
    }

    public void increaseCountEntriesDeleted(int count) {
        countEntriesDeleted += count;
    }

    public int getCountEntriesSynced() {
        return countEntriesSynced;
    }

    /**
     * Entries counted here are also included in no other entry counter.
     */
    public void increaseCountEntriesSynced(int count) {
        countEntriesSynced += count;
    }

    public int getCountDeletedObjectAcknowledge() {
        return countDeletedObjectAcknowledge;
    }

    /**
     * Replaces the value: setting 4 and then 2 leaves 2, not 6.
     */
    public void setCountDeletedObjectAcknowledge(int countDeletedObjectAcknowledge) {
        this.countDeletedObjectAcknowledge = countDeletedObjectAcknowledge;
    }
}
