package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for TransferSyncParcialUploadRequest.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the gttSync.
 * </p>
 */
@SuppressWarnings("javadoc" )
public final class TransferSyncParcialUploadRequest extends GenericJson {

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
     * Like the other keyed fields, a null value here is left out of the serialized JSON.
     */
    @Key @JsonString
    private String clientUuid;

    public String getClientUuid() {
        return clientUuid;
    }

    /**
     * Returns void, unlike the list, entries and version setters. It cannot be chained.
     */
    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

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
    public TransferSyncParcialUploadRequest setDeletedObjects(List<com.appspot.ggt_test_2.gttSync.model.DeletedObject> deletedObjects) {
        // Stores the caller's list itself. Later changes to that list show up in this request.
        this.deletedObjects = deletedObjects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Domain> domains;

    static {
        // Runs once when the class loads. Data.nullOf builds and caches the null placeholder for
        // Domain. The direct reference also keeps Domain reachable for the parser that builds list
        // elements.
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
    public TransferSyncParcialUploadRequest setDomains(List<com.appspot.ggt_test_2.gttSync.model.Domain> domains) {
        // Keeps the given list by reference. Passing null drops the domains key from the JSON.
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
    public TransferSyncParcialUploadRequest setEntries(String entries) {
        // Entries go out as one JSON string value, not as an array of objects.
        this.entries = entries;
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
    public TransferSyncParcialUploadRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key @JsonString
    private Boolean append;

    /**
     * @return value or {@code null} for none
     */
    public Boolean getAppend() {
        return append;
    }

    /**
     * @param append append or {@code null} for none
     */
    public TransferSyncParcialUploadRequest setAppend(Boolean append) {
        // A Boolean wrapper allows three states. Null omits the key, so the request can carry
        // true, false or nothing at all.
        this.append = append;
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
    public TransferSyncParcialUploadRequest setProjects(List<com.appspot.ggt_test_2.gttSync.model.Project> projects) {
        this.projects = projects;
        return this;
    }

    /**
     * The value may be {@code null}.
     */
    @Key
    private List<com.appspot.ggt_test_2.gttSync.model.Task> tasks;

    static {
        // Does the same for Task as the Domain block above: it caches the null placeholder and
        // keeps the class referenced.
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
    public TransferSyncParcialUploadRequest setTasks(List<com.appspot.ggt_test_2.gttSync.model.Task> tasks) {
        this.tasks = tasks;
        return this;
    }

    @Override
    public TransferSyncParcialUploadRequest set(String fieldName, Object value) {
        return (TransferSyncParcialUploadRequest) super.set(fieldName, value);
    }

    @Override
    public TransferSyncParcialUploadRequest clone() {
        return (TransferSyncParcialUploadRequest) super.clone();
    }

}
