package com.appspot.ggt_test_2.gttSync;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * GttSync request.
 */
public abstract class GttSyncRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Google client
   * @param method HTTP Method
   * @param uriTemplate URI template for the path relative to the base URL
   * @param content A POJO that can be serialized into JSON or {@code null} for none
   * @param responseClass response class to parse into
   */
  public GttSyncRequest(GttSync client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    // uriTemplate is resolved against the client's base URL. A null content sends no request body.
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  /** Data format for the response. */
  public String getAlt() {
    return alt;
  }

  /** Data format for the response. */
  public GttSyncRequest<T> setAlt(String alt) {
    // Each @Key field in this class is sent as a query parameter of the same name once it is set.
    // Fields left null are not sent.
    this.alt = alt;
    return this;
  }

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /** Selector specifying which fields to include in a partial response. */
  public String getFields() {
    return fields;
  }

  /** Selector specifying which fields to include in a partial response. */
  public GttSyncRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  /** API key. */
  @Key
  private String key;

  /** API key. */
  public String getKey() {
    return key;
  }

  /** API key. */
  public GttSyncRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** OAuth 2.0 token for the current user. */
  public String getOauthToken() {
    return oauthToken;
  }

  /** OAuth 2.0 token for the current user. */
  public GttSyncRequest<T> setOauthToken(String oauthToken) {
    // Sent as the query parameter "oauth_token", from its @Key name, not as "oauthToken".
    this.oauthToken = oauthToken;
    return this;
  }

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Returns response with indentations and line breaks. */
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /** Returns response with indentations and line breaks. */
  public GttSyncRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  /** Arbitrary string identifying a user for quota purposes. */
  @Key
  private String quotaUser;

  /** Arbitrary string identifying a user for quota purposes. */
  public String getQuotaUser() {
    return quotaUser;
  }

  /** Arbitrary string identifying a user for quota purposes. */
  public GttSyncRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

  /** IP address of the site where the request originates. */
  public String getUserIp() {
    return userIp;
  }

  /** IP address of the site where the request originates. */
  public GttSyncRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  /**
   * This is final, and the cast holds because the constructor only accepts a GttSync client.
   */
  @Override
  public final GttSync getAbstractGoogleClient() {
    return (GttSync) super.getAbstractGoogleClient();
  }

  @Override
  public GttSyncRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    // These casts hold because the superclass setters return this; they only restore the subclass
    // type for chaining.
    return (GttSyncRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public GttSyncRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (GttSyncRequest<T>) super.setRequestHeaders(headers);
  }

  @Override
  public GttSyncRequest<T> set(String parameterName, Object value) {
    return (GttSyncRequest<T>) super.set(parameterName, value);
  }
}
