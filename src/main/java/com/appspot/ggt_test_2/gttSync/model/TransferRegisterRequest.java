package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Registration of a Google Play subscription: purchase token, uToken of the sync account and
 * product id. The setters return void, so chaining goes through set(fieldName, value).
 */
public final class TransferRegisterRequest extends GenericJson {

	@JsonString
	@Key
	private String uToken;

	@JsonString
	@Key
	private String pToken;

	@JsonString
	@Key
	private String productId;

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

	@Override
	public TransferRegisterRequest set(String fieldName, Object value) {
		return (TransferRegisterRequest) super.set(fieldName, value);
	}

	@Override
	public TransferRegisterRequest clone() {
		return (TransferRegisterRequest) super.clone();
	}

}
