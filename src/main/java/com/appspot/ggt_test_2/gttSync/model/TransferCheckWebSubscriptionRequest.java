/*
 * Request body with one keyed string, uToken; setuToken returns void, so use set("uToken", value)
 * when a chained call is needed.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public final class TransferCheckWebSubscriptionRequest extends GenericJson {

	@JsonString
	@Key
	private String uToken;

	public String getuToken() {
		return uToken;
	}

	public void setuToken(String uToken) {
		this.uToken = uToken;
	}

	@Override
	public TransferCheckWebSubscriptionRequest set(String fieldName, Object value) {
		return (TransferCheckWebSubscriptionRequest) super.set(fieldName, value);
	}

	@Override
	public TransferCheckWebSubscriptionRequest clone() {
		return (TransferCheckWebSubscriptionRequest) super.clone();
	}

}
