/*
 * JSON model of one time entry: flags, detail and location text, start and end values, a time-zone
 * offset, and links to an owner and a task by id. Fields map to JSON keys by name through @Key,
 * and the numeric fields start, end, timeZoneOffset and lastChangeSync are marked @JsonString, so
 * they travel as quoted strings. Getters and chaining setters give typed access, and the full
 * constructor fills all thirteen fields at once.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class GttSyncEntry extends GenericJson {

	public GttSyncEntry() {
	}

	/**
	 * Parameter order differs from field order: location comes last, after taskId, and ownerId and
	 * taskId are both Strings, so a positional mix-up still compiles. Every field is assigned
	 * here, so none keeps its default.
	 */
	public GttSyncEntry(Boolean deleted, Boolean recording,
			Boolean takeServerStopTime, Boolean encrypted, String detail,
			Long end, Integer timeZoneOffset, String id, Long lastChangeSync,
			String ownerId, Long start, String taskId, String location) {
		super();
		this.deleted = deleted;
		this.recording = recording;
		this.takeServerStopTime = takeServerStopTime;
		this.encrypted = encrypted;
		this.detail = detail;
		this.end = end;
		this.timeZoneOffset = timeZoneOffset;
		this.id = id;
		this.lastChangeSync = lastChangeSync;
		this.ownerId = ownerId;
		this.start = start;
		this.taskId = taskId;
		this.location = location;
	}

	/**
	 * The Boolean wrappers are null when their key is absent, so unboxing getDeleted() or another
	 * flag straight into a boolean can throw NullPointerException.
	 */
	@Key
	private Boolean deleted;

	@Key
	private Boolean recording;

	@Key
	private Boolean takeServerStopTime;

	@Key
	private Boolean encrypted;

	@Key
	private String detail;

	@Key
	private String location;

	/**
	 * Sent as a JSON string and null when absent, so start and end need null checks before any
	 * arithmetic such as end minus start.
	 */
	@JsonString
	@Key
	private Long end;

	/**
	 * This Integer is also sent as a string, so an offset of 60 is written as "60".
	 */
	@JsonString
	@Key
	private Integer timeZoneOffset;

	@Key
	private String id;

	@JsonString
	@Key
	private Long lastChangeSync;

	@Key
	private String ownerId;

	@JsonString
	@Key
	private Long start;

	@Key
	private String taskId;

	public Boolean getDeleted() {
		return deleted;
	}

	public GttSyncEntry setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public Boolean getRecording() {
		return recording;
	}

	public GttSyncEntry setRecording(Boolean recording) {
		this.recording = recording;
		return this;
	}

	public Boolean getTakeServerStopTime() {
		return takeServerStopTime;
	}

	public GttSyncEntry setTakeServerStopTime(Boolean takeServerStopTime) {
		this.takeServerStopTime = takeServerStopTime;
		return this;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public GttSyncEntry setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public String getDetail() {
		return detail;
	}

	public GttSyncEntry setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public GttSyncEntry setLocation(String location) {
		this.location = location;
		return this;
	}

	public Long getEnd() {
		return end;
	}

	public GttSyncEntry setEnd(Long end) {
		this.end = end;
		return this;
	}

	public Integer getTimeZoneOffset() {
		return timeZoneOffset;
	}

	public GttSyncEntry setTimeZoneOffset(Integer timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
		return this;
	}

	public String getId() {
		return id;
	}

	public GttSyncEntry setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public GttSyncEntry setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public GttSyncEntry setOwnerId(String ownerId) {
		this.ownerId = ownerId;
		return this;
	}

	public Long getStart() {
		return start;
	}

	public GttSyncEntry setStart(Long start) {
		this.start = start;
		return this;
	}

	public String getTaskId() {
		return taskId;
	}

	public GttSyncEntry setTaskId(String taskId) {
		this.taskId = taskId;
		return this;
	}

	/**
	 * Re-types the inherited set so chained calls stay GttSyncEntry; an unknown field name becomes
	 * an extra JSON key.
	 */
	@Override
	public GttSyncEntry set(String fieldName, Object value) {
		return (GttSyncEntry) super.set(fieldName, value);
	}

	@Override
	public GttSyncEntry clone() {
		return (GttSyncEntry) super.clone();
	}

}
