/*
 * Request body for a partial download carrying uToken, pToken, productId, the client's clientUuid,
 * a syncCycleUuid and a version, all keyed JSON strings. Only setVersion returns this; the other
 * five setters return void, so values are set in separate statements or through set(String,
 * Object), which chains.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class TransferSyncParcialDownloadRequest extends GenericJson {

	@JsonString
	@Key
	private String uToken;

	@JsonString
	@Key
	private String pToken;
	
	@JsonString
	@Key
	private String productId;

	@JsonString
	@Key
	private String clientUuid;

	/**
	 * clientUuid and syncCycleUuid are both plain Strings, so passing one in place of the other
	 * compiles without complaint.
	 */
	@JsonString
	@Key
	private String syncCycleUuid;

	@JsonString
	@Key
	private String version;

	public String getuToken() {
		return uToken;
	}

	public void setuToken(String uToken) {
		this.uToken = uToken;
	}

	public String getpToken() {
		return pToken;
	}

	public void setpToken(String pToken) {
		this.pToken = pToken;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getClientUuid() {
		return clientUuid;
	}

	public void setClientUuid(String clientUuid) {
		this.clientUuid = clientUuid;
	}

	public String getSyncCycleUuid() {
		return syncCycleUuid;
	}

	public void setSyncCycleUuid(String syncCycleUuid) {
		this.syncCycleUuid = syncCycleUuid;
	}

	public String getVersion() {
		return version;
	}

	public TransferSyncParcialDownloadRequest setVersion(String version) {
		this.version = version;
		return this;
	}

	@Override
	public TransferSyncParcialDownloadRequest set(String fieldName, Object value) {
		return (TransferSyncParcialDownloadRequest) super.set(fieldName, value);
	}

	@Override
	public TransferSyncParcialDownloadRequest clone() {
		return (TransferSyncParcialDownloadRequest) super.clone();
	}

}
