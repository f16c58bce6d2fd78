/*
 * JSON model with three keyed fields, id, type and lastChangeSync, each mapped by GenericJson @Key
 * to the JSON key spelled like the field; every setter returns this, so a record can be built in
 * one chained expression.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class DeletedObject extends GenericJson {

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

	public DeletedObject setId(String id) {
		this.id = id;
		return this;
	}

	public Long getLastChangeSync() {
		return lastChangeSync;
	}

	public DeletedObject setLastChangeSync(Long lastChangeSync) {
		this.lastChangeSync = lastChangeSync;
		return this;
	}

	public String getType() {
		return type;
	}

	public DeletedObject setType(String type) {
		this.type = type;
		return this;
	}

	@Override
	public DeletedObject set(String fieldName, Object value) {
		return (DeletedObject) super.set(fieldName, value);
	}

	@Override
	public DeletedObject clone() {
		return (DeletedObject) super.clone();
	}

}
