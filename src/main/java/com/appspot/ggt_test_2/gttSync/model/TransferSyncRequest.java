package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for TransferSyncRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the gttSync.
 * </p>
 */
@SuppressWarnings("javadoc" )
public final class TransferSyncRequest extends GenericJson {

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
    private String productId;

    /**
     * @return value or {@code null} for none
     */
    public String getProductId() {
        return productId;
    }

    /**
     * @param productId productId or {@code null} for none
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * A null value leaves syncCycleUuid out of the serialized request.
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
    public void setSyncCycleUuid(String syncCycleUuid) {
        this.syncCycleUuid = syncCycleUuid;
    }

    @Key @JsonString
    private String clientUuid;

    public String getClientUuid() {
        return clientUuid;
    }

    /**
     * Returns void, so it cannot be chained the way the setters that return this can.
     */
    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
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
    public TransferSyncRequest setDeletedObjects(List<com.appspot.ggt_test_2.gttSync.model.DeletedObject> deletedObjects) {
        this.deletedObjects = deletedObjects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Domain> domains;

    static {
        // Runs once at class load. It caches Data's null placeholder for Domain and keeps the
        // class referenced for list parsing.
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
    public TransferSyncRequest setDomains(List<com.appspot.ggt_test_2.gttSync.model.Domain> domains) {
        // Keeps the caller's list by reference; later edits to it are sent too.
        this.domains = domains;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<PwdCheckObject> pwdCheckObjects;

    /**
     * @return value or {@code null} for none
     */
    public List<PwdCheckObject> getPwdCheckObjects() {
        return pwdCheckObjects;
    }

    /**
     * @param pwdCheckObjects pwdCheckObjects or {@code null} for none
     */
    public TransferSyncRequest setPwdCheckObjects(List<PwdCheckObject> pwdCheckObjects) {
        // Null removes pwdCheckObjects from the JSON; an empty list is sent as an empty array.
        this.pwdCheckObjects = pwdCheckObjects;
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
    public TransferSyncRequest setEntries(String entries) {
        // Entries travel as one JSON string value. The typed list is carried separately in
        // entriesLocalCopy.
        this.entries = entries;
        return this;
    }

    @Key
    private java.util.List<ch.talnofen.tm.androidtimerecorder.model.Entry> entriesLocalCopy;

    public java.util.List<ch.talnofen.tm.androidtimerecorder.model.Entry> getEntriesLocalCopy() {
        return this.entriesLocalCopy;
    }

    /**
     * Stores the given list itself. Null drops the key from the request.
     */
    public TransferSyncRequest setEntriesLocalCopy(java.util.List<ch.talnofen.tm.androidtimerecorder.model.Entry> entriesLocalCopy) {
        this.entriesLocalCopy = entriesLocalCopy;
        return this;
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
    public TransferSyncRequest setLastSyncTS(String lastSyncTS) {
        this.lastSyncTS = lastSyncTS;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String version;

    /**
     * @return value or {@code null} for none
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version version or {@code null} for none
     */
    public TransferSyncRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Primitive boolean, so it is never null and defaults to false. It is therefore always written
     * to the JSON, even when no caller has set it.
     */
    @Key @JsonString
    private boolean diffDetectedAtLastSync;

    /**
     * @return value
     */
    public boolean getDiffDetectedAtLastSync() {
        return diffDetectedAtLastSync;
    }

    /**
     * @param diffDetectedAtLastSync diffDetectedAtLastSync
     */
    public TransferSyncRequest setDiffDetectedAtLastSync(boolean diffDetectedAtLastSync) {
        this.diffDetectedAtLastSync = diffDetectedAtLastSync;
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
    public TransferSyncRequest setProjects(List<com.appspot.ggt_test_2.gttSync.model.Project> projects) {
        this.projects = projects;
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
     * @param totalDomainsCount totalDomainsCount count or {@code null} for none
     */
    public void setTotalDomainsCount(String totalDomainsCount) {
        // The count travels as a string, and callers convert it themselves. This setter returns
        // void. The field is declared below the setter, and that order has no effect on
        // serialization.
        this.totalDomainsCount = totalDomainsCount;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String totalDomainsCount;

    /**
     * @return value or {@code null} for none
     */
    public String getTotalDomainsCount() {
        return totalDomainsCount;
    }

    /**
     * @param totalElementsCount totalElementsCount count or {@code null} for none
     */
    public void setTotalElementsCount(String totalElementsCount) {
        // Also a string count with a void setter. Null leaves totalElementsCount out of the
        // request.
        this.totalElementsCount = totalElementsCount;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private String totalElementsCount;

    /**
     * @return value or {@code null} for none
     */
    public String getTotalElementsCount() {
        return totalElementsCount;
    }

    /**
     * @param tasks tasks or {@code null} for none
     */
    public TransferSyncRequest setTasks(List<com.appspot.ggt_test_2.gttSync.model.Task> tasks) {
        // Keeps the caller's list by reference. Null omits tasks from the JSON.
        this.tasks = tasks;
        return this;
    }

    @Override
    public TransferSyncRequest set(String fieldName, Object value) {
        return (TransferSyncRequest) super.set(fieldName, value);
    }

    @Override
    public TransferSyncRequest clone() {
        return (TransferSyncRequest) super.clone();
    }

}
