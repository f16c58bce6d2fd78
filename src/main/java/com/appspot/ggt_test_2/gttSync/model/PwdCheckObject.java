/*
 * Pairs a domainId with a pwdCheck string as a two-key JSON object; neither field uses
 * @JsonString, and both are null until set.
 */
package com.appspot.ggt_test_2.gttSync.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class PwdCheckObject extends GenericJson {

	@Key
	private String domainId;

	@Key
	private String pwdCheck;

	public String getDomainId() {
		return domainId;
	}

	public PwdCheckObject setDomainId(String domainId) {
		this.domainId = domainId;
		return this;
	}

	public String getPwdCheck() {
		return pwdCheck;
	}

	public PwdCheckObject setPwdCheck(String pwdCheck) {
		this.pwdCheck = pwdCheck;
		return this;
	}

	/**
	 * Returns this object re-typed, so generic set calls can chain.
	 */
	@Override
	public PwdCheckObject set(String fieldName, Object value) {
		return (PwdCheckObject) super.set(fieldName, value);
	}

	@Override
	public PwdCheckObject clone() {
		return (PwdCheckObject) super.clone();
	}

}
