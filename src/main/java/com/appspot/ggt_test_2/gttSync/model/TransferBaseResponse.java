/*
 * Base for the transfer responses: it holds code, version and subscriptionOwnerEmail read from
 * JSON, with chaining setters for code and version that return the base type, so subclasses need a
 * cast to keep their own type.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

public class TransferBaseResponse extends GenericJson {

	@JsonString
	@Key
	private String code;

	@JsonString
	@Key
	private String version;

	@JsonString
	@Key
	private String subscriptionOwnerEmail;

	public String getCode() {
		return code;
	}

	public TransferBaseResponse setCode(String code) {
		this.code = code;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public TransferBaseResponse setVersion(String version) {
		this.version = version;
		return this;
	}

	/**
	 * No dedicated setter exists; the value arrives from parsed JSON or through
	 * set("subscriptionOwnerEmail", value).
	 */
	public String getSubscriptionOwnerEmail() {
		return subscriptionOwnerEmail;
	}

	@Override
	public TransferBaseResponse set(String fieldName, Object value) {
		return (TransferBaseResponse) super.set(fieldName, value);
	}

	@Override
	public TransferBaseResponse clone() {
		return (TransferBaseResponse) super.clone();
	}

}
