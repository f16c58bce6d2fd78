package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for TransferSyncResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that
 * is transmitted over HTTP when working with the gttSync.
 * </p>
 */
@SuppressWarnings("javadoc" )
public final class TransferSyncResponse extends TransferBaseResponse {

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String uToken;

    /**
     * @return value or {@code null} for none
     */
    public String getuToken() {
        return uToken;
    }

    /**
     * @param uToken uToken or {@code null} for none
     */
    public void setuToken(String uToken) {
        this.uToken = uToken;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String pToken;

    /**
     * @return value or {@code null} for none
     */
    public String getpToken() {
        return pToken;
    }

    /**
     * @param pToken pToken or {@code null} for none
     */
    public void setpToken(String pToken) {
        this.pToken = pToken;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String payload;

    /**
     * @return value or {@code null} for none
     */
    public String getPayload() {
        return payload;
    }

    /**
     * @param payload payload or {@code null} for none
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private Boolean newSubAvailable;

    /**
     * @return value or {@code null} for none
     */
    public Boolean getNewSubAvailable() {
        // No @JsonString here. The value is null when the server omits the key, so unboxing it
        // straight into a boolean throws NullPointerException.
        return newSubAvailable;
    }

    /**
     * @param newSubAvailable newSubAvailable or {@code null} for none
     */
    public void setNewSubAvailable(Boolean newSubAvailable) {
        this.newSubAvailable = newSubAvailable;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<DeletedObject> deletedObjects;

    /**
     * @return value or {@code null} for none
     */
    public List<DeletedObject> getDeletedObjects() {
        return deletedObjects;
    }

    /**
     * @param deletedObjects deletedObjects or {@code null} for none
     */
    public TransferSyncResponse setDeletedObjects(List<com.appspot.ggt_test_2.gttSync.model.DeletedObject> deletedObjects) {
        this.deletedObjects = deletedObjects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private String syncedObjects;

    /**
     * @return value or {@code null} for none
     */
    public String getSyncedObjects() {
        // Synced objects arrive as one JSON string value. The typed list is kept in
        // syncedObjectsLocalCopy, which parsing never fills.
        return syncedObjects;
    }

    /**
     * @param syncedObjects syncedObjects or {@code null} for none
     */
    public TransferSyncResponse setSyncedObjects(String syncedObjects) {
        this.syncedObjects = syncedObjects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Domain> domains;

    static {
        // Runs once at class load. It caches Data's null placeholder for Domain and keeps the
        // class referenced, so the parser can build list elements.
        Data.nullOf(com.appspot.ggt_test_2.gttSync.model.Domain.class);
    }

    /**
     * @return value or {@code null} for none
     */
    public List<com.appspot.ggt_test_2.gttSync.model.Domain> getDomains() {
        return domains;
    }

    /**
     * @param domains domains or {@code null} for none
     */
    public TransferSyncResponse setDomains(List<com.appspot.ggt_test_2.gttSync.model.Domain> domains) {
        this.domains = domains;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private String entries;

    /**
     * @return value or {@code null} for none
     */
    public String getEntries() {
        return entries;
    }

    /**
     * @param entries entries or {@code null} for none
     */
    public TransferSyncResponse setEntries(String entries) {
        this.entries = entries;
        return this;
    }

    private java.util.List<GttSyncEntry> entriesLocalCopy = new java.util.ArrayList<GttSyncEntry>();

    public java.util.List<GttSyncEntry> getEntriesLocalCopy() {
        return this.entriesLocalCopy;
    }

    /**
     * Same rules as entriesLocalCopy: it is not parsed, starts empty, is handed out live, and is
     * shared with any clone.
     */
    private java.util.List<SyncedObject> syncedObjectsLocalCopy = new java.util.ArrayList<SyncedObject>();

    public java.util.List<SyncedObject> getSyncedObjectsLocalCopy() {
        return this.syncedObjectsLocalCopy;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String lastSyncTS;

    /**
     * @return value or {@code null} for none
     */
    public String getLastSyncTS() {
        return lastSyncTS;
    }

    /**
     * @param lastSyncTS lastSyncTS or {@code null} for none
     */
    public TransferSyncResponse setLastSyncTS(String lastSyncTS) {
        // The timestamp stays a string exactly as received. It is null if absent.
        this.lastSyncTS = lastSyncTS;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String expTS;

    /**
     * @return value or {@code null} for none
     */
    public String getExpTS() {
        return expTS;
    }

    /**
     * @param expTS expTS or {@code null} for none
     */
    public TransferSyncResponse setExpTS(String expTS) {
        this.expTS = expTS;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String subscriptionWebAutorenew;

    /**
     * @return value or {@code null} for none
     */
    public String getSubscriptionWebAutorenew() {
        return subscriptionWebAutorenew;
    }

    /**
     * @param subscriptionWebAutorenew subscriptionWebAutorenew or {@code null} for none
     */
    public void setSubscriptionWebAutorenew(String subscriptionWebAutorenew) {
        // Returns void, so it cannot be chained like the setters that return this.
        this.subscriptionWebAutorenew = subscriptionWebAutorenew;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String totalEntriesCount;

    /**
     * @return value or {@code null} for none
     */
    public String getTotalEntriesCount() {
        // A count sent as a string. It is null when absent and must be parsed before any
        // arithmetic.
        return totalEntriesCount;
    }

    /**
     * @param totalEntriesCount totalEntriesCount or {@code null} for none
     */
    public TransferSyncResponse setTotalEntriesCount(String totalEntriesCount) {
        this.totalEntriesCount = totalEntriesCount;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Task> tasks;

    static {
        // Caches the null placeholder for Task at class load and keeps Task referenced for list
        // parsing.
        Data.nullOf(com.appspot.ggt_test_2.gttSync.model.Task.class);
    }

    /**
     * @return value or {@code null} for none
     */
    public List<com.appspot.ggt_test_2.gttSync.model.Task> getTasks() {
        return tasks;
    }

    /**
     * @param tasks tasks or {@code null} for none
     */
    public TransferSyncResponse setTasks(List<com.appspot.ggt_test_2.gttSync.model.Task> tasks) {
        this.tasks = tasks;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Project> projects;

    /**
     * @return value or {@code null} for none
     */
    public List<com.appspot.ggt_test_2.gttSync.model.Project> getProjects() {
        return projects;
    }

    /**
     * @param projects projects or {@code null} for none
     */
    public TransferSyncResponse setProjects(List<com.appspot.ggt_test_2.gttSync.model.Project> projects) {
        this.projects = projects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String syncCycleUuid;

    /**
     * @return value or {@code null} for none
     */
    public String getSyncCycleUuid() {
        return syncCycleUuid;
    }

    /**
     * @param syncCycleUuid syncCycleUuid or {@code null} for none
     */
    public TransferSyncResponse setSyncCycleUuid(String syncCycleUuid) {
        this.syncCycleUuid = syncCycleUuid;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String entryCountDiff;

    /**
     * @return value or {@code null} for none
     */
    public String getEntryCountDiff() {
        // A string like the other counts, and null when the server leaves it out. Parse it before
        // comparing.
        return entryCountDiff;
    }

    /**
     * @param entryCountDiff entryCountDiff or {@code null} for none
     */
    public TransferSyncResponse setEntryCountDiff(String entryCountDiff) {
        this.entryCountDiff = entryCountDiff;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String maxEntryDownload;

    /**
     * @return value or {@code null} for none
     */
    public String getMaxEntryDownload() {
        // Also a string. Check it for null and parse it before using it as a number.
        return maxEntryDownload;
    }

    /**
     * @param maxEntryDownload maxEntryDownload or {@code null} for none
     */
    public TransferSyncResponse setMaxEntryDownload(String maxEntryDownload) {
        this.maxEntryDownload = maxEntryDownload;
        return this;
    }

    @Override
    public TransferSyncResponse set(String fieldName, Object value) {
        // The cast always holds because the inherited set returns this object. Unmatched names
        // land in the unknown-key map.
        return (TransferSyncResponse) super.set(fieldName, value);
    }

    @Override
    public TransferSyncResponse clone() {
        // Keyed fields are deep-copied, but both local-copy lists stay shared with the original.
        return (TransferSyncResponse) super.clone();
    }

}
