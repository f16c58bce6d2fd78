/*
 * Request body pairing an old and a new uToken with pToken and productId, each a keyed JSON
 * string. All four setters return void; only set(String, Object) and clone return this type.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class TransferEmailChangeRequest extends GenericJson {

	/**
	 * uTokenOld and uTokenNew are both Strings with near-identical setter names, so swapping them
	 * compiles; each maps to the JSON key spelled exactly like its field.
	 */
	@JsonString
	@Key
	private String uTokenOld;

	@JsonString
	@Key
	private String uTokenNew;

	@JsonString
	@Key
	private String pToken;

	@JsonString
	@Key
	private String productId;

	public String getuTokenOld() {
		return uTokenOld;
	}

	public void setuTokenOld(String uTokenOld) {
		this.uTokenOld = uTokenOld;
	}

	public String getuTokenNew() {
		return uTokenNew;
	}

	public void setuTokenNew(String uTokenNew) {
		this.uTokenNew = uTokenNew;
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

	@Override
	public TransferEmailChangeRequest set(String fieldName, Object value) {
		return (TransferEmailChangeRequest) super.set(fieldName, value);
	}

	@Override
	public TransferEmailChangeRequest clone() {
		return (TransferEmailChangeRequest) super.clone();
	}

}
