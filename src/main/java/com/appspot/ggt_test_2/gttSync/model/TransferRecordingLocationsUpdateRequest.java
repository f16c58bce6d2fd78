/*
 * Request body combining a clientUuid and version, an entries String, a list of PwdCheckObject
 * pairs and a list of Entry objects. Each @Key field, both lists included, is written to JSON
 * under its field name. setClientUuid returns void while the other setters return this, so a chain
 * has to set clientUuid in a separate statement.
 */
package com.appspot.ggt_test_2.gttSync.model;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

import java.util.List;

public final class TransferRecordingLocationsUpdateRequest extends GenericJson {

	@JsonString
	@Key
	private String clientUuid;

	@JsonString
	@Key
	private String version;

	@Key
	private String entries;

	@Key
	private List<PwdCheckObject> pwdCheckObjects;

	/**
	 * The setter stores the caller's list by reference, so later changes to that list show up in
	 * this request.
	 */
	@Key
	private List<ch.talnofen.tm.androidtimerecorder.model.Entry> entriesLocalCopy;

	public String getClientUuid() {
		return clientUuid;
	}

	public void setClientUuid(String clientUuid) {
		this.clientUuid = clientUuid;
	}

	public List<PwdCheckObject> getPwdCheckObjects() {
		return pwdCheckObjects;
	}

	public TransferRecordingLocationsUpdateRequest setPwdCheckObjects(
			List<PwdCheckObject> pwdCheckObjects) {
		this.pwdCheckObjects = pwdCheckObjects;
		return this;
	}

	public String getEntries() {
		return entries;
	}

	public TransferRecordingLocationsUpdateRequest setEntries(String entries) {
		this.entries = entries;
		return this;
	}

	public List<ch.talnofen.tm.androidtimerecorder.model.Entry> getEntriesLocalCopy() {
		return entriesLocalCopy;
	}

	public TransferRecordingLocationsUpdateRequest setEntriesLocalCopy(
			List<ch.talnofen.tm.androidtimerecorder.model.Entry> entriesLocalCopy) {
		this.entriesLocalCopy = entriesLocalCopy;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public TransferRecordingLocationsUpdateRequest setVersion(String version) {
		this.version = version;
		return this;
	}

	@Override
	public TransferRecordingLocationsUpdateRequest set(String fieldName, Object value) {
		return (TransferRecordingLocationsUpdateRequest) super.set(fieldName, value);
	}

	@Override
	public TransferRecordingLocationsUpdateRequest clone() {
		return (TransferRecordingLocationsUpdateRequest) super.clone();
	}

}
