/*
 * Holds counters for an outbound sync run on top of SyncInfo, which is created with Direction.OUT
 * and the caller's e-mail. The counters cover domains, projects, tasks and entries, each split
 * into updated-or-created and deleted.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

public class SyncInfoUpload extends SyncInfo {


    /**
     * The package-private fields start at zero, so a kind that was never set reports 0, and code
     * in the same package may write them directly without the setters.
     */
    int countDomainsUpdatedOrCreated = 0;
    int countDomainsDeleted = 0;
    int countProjectsUpdatedOrCreated = 0;
    int countProjectsDeleted = 0;
    int countTasksUpdatedOrCreated = 0;
    int countTasksDeleted = 0;
    int countEntriesUpdatedOrCreated = 0;
    int countEntriesDeleted = 0;

    /**
     * The direction is fixed to OUT here; only the e-mail comes from the caller.
     */
    public SyncInfoUpload(String gttEmail) {
        super(Direction.OUT, gttEmail);
    }

    public int getCountDomainsUpdatedOrCreated() {
        return countDomainsUpdatedOrCreated;
    }

    /**
     * Each setter overwrites the counter rather than adding to it, so callers pass the final
     * count, or the running total they have kept themselves.
     */
    public void setCountDomainsUpdatedOrCreated(int countDomainsUpdatedOrCreated) {
        this.countDomainsUpdatedOrCreated = countDomainsUpdatedOrCreated;
    }

    public int getCountDomainsDeleted() {
        return countDomainsDeleted;
    }

    public void setCountDomainsDeleted(int countDomainsDeleted) {
        this.countDomainsDeleted = countDomainsDeleted;
    }

    public int getCountProjectsUpdatedOrCreated() {
        return countProjectsUpdatedOrCreated;
    }

    public void setCountProjectsUpdatedOrCreated(int countProjectsUpdatedOrCreated) {
        this.countProjectsUpdatedOrCreated = countProjectsUpdatedOrCreated;
    }

    public int getCountProjectsDeleted() {
        return countProjectsDeleted;
    }

    public void setCountProjectsDeleted(int countProjectsDeleted) {
        this.countProjectsDeleted = countProjectsDeleted;
    }

    public int getCountTasksUpdatedOrCreated() {
        return countTasksUpdatedOrCreated;
    }

    public void setCountTasksUpdatedOrCreated(int countTasksUpdatedOrCreated) {
        this.countTasksUpdatedOrCreated = countTasksUpdatedOrCreated;
    }

    public int getCountTasksDeleted() {
        return countTasksDeleted;
    }

    public void setCountTasksDeleted(int countTasksDeleted) {
        this.countTasksDeleted = countTasksDeleted;
    }

    public int getCountEntriesUpdatedOrCreated() {
        return countEntriesUpdatedOrCreated;
    }

    public void setCountEntriesUpdatedOrCreated(int countEntriesUpdatedOrCreated) {
        this.countEntriesUpdatedOrCreated = countEntriesUpdatedOrCreated;
    }

    public int getCountEntriesDeleted() {
        return countEntriesDeleted;
    }

    public void setCountEntriesDeleted(int countEntriesDeleted) {
        this.countEntriesDeleted = countEntriesDeleted;
    }
    
    
}
