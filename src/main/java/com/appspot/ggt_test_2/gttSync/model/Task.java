/*
 * JSON model of a task linked to its project through projectId, with a name, deletion and
 * encryption flags, a locationInterval and two extra strings. Fields map to JSON keys by name via
 * @Key, and only lastChangeSync is @JsonString. Setters return this, and set and clone keep the
 * Task type, so a task can be filled in one chain.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Task extends GenericJson {

	@Key
	private Boolean deleted;

	@Key
	private Boolean encrypted;

	@Key
	private Integer locationInterval;

	@Key
	private String extra1;

	@Key
	private String extra2;

	@Key
	private String id;

	@JsonString
	@Key
	private Long lastChangeSync;

	@Key
	private String projectId;

	@Key
	private String name;

	/**
	 * Primitive int: 0 by default and whenever the key is missing from parsed JSON.
	 */
	@Key
	private int syncStateOnClient;

	public Boolean getDeleted() {
		return deleted;
	}

	public Task setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public Task setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public Integer getLocationInterval() {
		return locationInterval;
	}

	public Task setLocationInterval(Integer locationInterval) {
		this.locationInterval = locationInterval;
		return this;
	}

	public String getExtra1() {
		return extra1;
	}

	public Task setExtra1(String extra1) {
		this.extra1 = extra1;
		return this;
	}

	public String getExtra2() {
		return extra2;
	}

	public Task setExtra2(String extra2) {
		this.extra2 = extra2;
		return this;
	}

	public String getId() {
		return id;
	}

	public Task setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public Task setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getProjectId() {
		return projectId;
	}

	public Task setProjectId(String projectId) {
		this.projectId = projectId;
		return this;
	}

	public String getName() {
		return name;
	}

	public Task setName(String name) {
		this.name = name;
		return this;
	}

	public int getSyncStateOnClient() {
		return syncStateOnClient;
	}

	public Task setSyncStateOnClient(int syncStateOnClient) {
		this.syncStateOnClient = syncStateOnClient;
		return this;
	}

	/**
	 * Cast keeps the chain typed as Task; unknown names are stored as extra keys.
	 */
	@Override
	public Task set(String fieldName, Object value) {
		return (Task) super.set(fieldName, value);
	}

	@Override
	public Task clone() {
		return (Task) super.clone();
	}

}
