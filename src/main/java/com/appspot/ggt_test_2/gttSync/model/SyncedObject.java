/*
 * Same three keyed fields as DeletedObject: id, type and lastChangeSync map to equally named JSON
 * keys, and every setter returns this for chaining.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class SyncedObject extends GenericJson {

	@Key
	private String id;

	@JsonString
	@Key
	private Long lastChangeSync;

	@Key
	private String type;

	public String getId() {
		return id;
	}

	public SyncedObject setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public SyncedObject setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getType() {
		return type;
	}

	public SyncedObject setType(String type) {
		this.type = type;
		return this;
	}

	@Override
	public SyncedObject set(String fieldName, Object value) {
		return (SyncedObject) super.set(fieldName, value);
	}

	@Override
	public SyncedObject clone() {
		return (SyncedObject) super.clone();
	}

}
