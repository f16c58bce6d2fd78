/*
 * JSON model of a project that belongs to a domain through domainId, with a name, a color, two
 * free extra strings, and deletion and encryption flags. @Key maps each field to the JSON key of
 * the same name. Setters return this for chaining, and set and clone keep the Project type. There
 * is only the implicit constructor, so instances are filled by setters or by JSON parsing.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Project extends GenericJson {

	/**
	 * Wrapper Boolean: null when the key is missing, so check it before unboxing.
	 */
	@Key
	private Boolean deleted;

	@Key
	private Boolean encrypted;

	@Key
	private String domainId;

	@Key
	private String color;

	@Key
	private String id;

	@JsonString
	@Key
	private Long lastChangeSync;

	@Key
	private String name;

	/**
	 * Primitive int, never null; it is 0 until set or when the parsed JSON lacks the key.
	 */
	@Key
	private int syncStateOnClient;

	@Key
	private String extra1;

	@Key
	private String extra2;

	public Boolean getDeleted() {
		return deleted;
	}

	public Project setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public Project setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public String getDomainId() {
		return domainId;
	}

	public Project setDomainId(String domainId) {
		this.domainId = domainId;
		return this;
	}

	public String getExtra1() {
		return extra1;
	}

	public Project setExtra1(String extra1) {
		this.extra1 = extra1;
		return this;
	}

	public String getExtra2() {
		return extra2;
	}

	public Project setExtra2(String extra2) {
		this.extra2 = extra2;
		return this;
	}

	public String getColor() {
		return color;
	}

	public Project setColor(String color) {
		this.color = color;
		return this;
	}

	public String getId() {
		return id;
	}

	public Project setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public Project setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getName() {
		return name;
	}

	public Project setName(String name) {
		this.name = name;
		return this;
	}

	public int getSyncStateOnClient() {
		return syncStateOnClient;
	}

	public Project setSyncStateOnClient(int syncStateOnClient) {
		this.syncStateOnClient = syncStateOnClient;
		return this;
	}

	/**
	 * Known names write their field and unknown names become extra keys; the cast keeps the chain
	 * typed as Project.
	 */
	@Override
	public Project set(String fieldName, Object value) {
		return (Project) super.set(fieldName, value);
	}

	@Override
	public Project clone() {
		return (Project) super.clone();
	}

}
