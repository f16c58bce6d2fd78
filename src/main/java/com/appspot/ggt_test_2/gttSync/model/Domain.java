/*
 * JSON model of a domain record whose @Key fields map one-to-one to JSON keys of the same name.
 * Getters and chaining setters read and write them, and the set and clone overrides keep the
 * Domain type so chains need no cast. The six-argument constructor fills every field except
 * syncStateOnClient and adminInfo, which stay 0 and null.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class Domain extends GenericJson {

	public Domain() {
	}

	/**
	 * Arguments are positional, and name, pwdCheck and permission are adjacent Strings, so
	 * swapping two of them still compiles and silently stores the wrong value.
	 */
	public Domain(Boolean deleted, String id, Long lastChangeSync, String name,
			String pwdCheck, String permission) {
		super();
		this.deleted = deleted;
		this.id = id;
		this.lastChangeSync = lastChangeSync;
		this.name = name;
		this.pwdCheck = pwdCheck;
		this.permission = permission;
	}

	@Key
	private Boolean deleted;

	@Key
	private String id;

	@JsonString
	@Key
	private Long lastChangeSync;

	@Key
	private String name;

	/**
	 * Primitive int, so it is never null: it reads 0 when never set or when the key is missing
	 * from parsed JSON, unlike the Boolean and Long fields, which stay null.
	 */
	@Key
	private int syncStateOnClient;

	@Key
	private String adminInfo;

	@Key
	private String pwdCheck;

	@Key
	private String permission;

	public Boolean getDeleted() {
		return deleted;
	}

	public Domain setDeleted(Boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public String getId() {
		return id;
	}

	public Domain setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public Domain setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getName() {
		return name;
	}

	public Domain setName(String name) {
		this.name = name;
		return this;
	}

	public int getSyncStateOnClient() {
		return syncStateOnClient;
	}

	public Domain setSyncStateOnClient(int syncStateOnClient) {
		this.syncStateOnClient = syncStateOnClient;
		return this;
	}

	public String getAdminInfo() {
		return adminInfo;
	}

	public Domain setAdminInfo(String adminInfo) {
		this.adminInfo = adminInfo;
		return this;
	}

	public String getPwdCheck() {
		return pwdCheck;
	}

	public Domain setPwdCheck(String pwdCheck) {
		this.pwdCheck = pwdCheck;
		return this;
	}

	public String getPermission() {
		return permission;
	}

	public Domain setPermission(String permission) {
		this.permission = permission;
		return this;
	}

	@Override
	public Domain set(String fieldName, Object value) {
		return (Domain) super.set(fieldName, value);
	}

	@Override
	public Domain clone() {
		return (Domain) super.clone();
	}

}
