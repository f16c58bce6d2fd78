/*
 * Request body carrying uTokenNew, pToken and productId as keyed JSON strings. Its setters return
 * void, unlike the chaining setters of the entity models, so each value is set in its own
 * statement; set(String, Object) is the chaining route.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class TransferAppendEmailRequest extends GenericJson {

	@JsonString
	@Key
	private String uTokenNew;

	@JsonString
	@Key
	private String pToken;

	@JsonString
	@Key
	private String productId;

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
	public TransferAppendEmailRequest set(String fieldName, Object value) {
		return (TransferAppendEmailRequest) super.set(fieldName, value);
	}

	@Override
	public TransferAppendEmailRequest clone() {
		return (TransferAppendEmailRequest) super.clone();
	}

}
