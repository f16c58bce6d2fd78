package com.appspot.ggt_test_2.gttSync;

import com.appspot.ggt_test_2.gttSync.model.TransferSyncResponse;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Service definition for GttSync.
 *
 * <p>
 * This service uses {@link GttSyncRequestInitializer} to initialize global parameters via its
 * {@link Builder}.
 * </p>
 */
public class GttSync extends AbstractGoogleJsonClient {

  static {
    // Unless the runtime google-api-client is 1.x with a minor version of at least 15, this throws
    // from the static initializer. The class then cannot be used at all; for example, 1.14 and 2.0
    // both fail.
    Preconditions.checkState(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.19.0 of the gttSync library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://timetracker-sync.example";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "/gtt/";

  /**
   * The default encoded base URL of the service.
   */
  public static final String DEFAULT_BASE_URL = DEFAULT_ROOT_URL + DEFAULT_SERVICE_PATH;

  /**
   * Constructor.
   *
   * <p>
   * Use {@link Builder} if you need to specify any of the optional parameters.
   * </p>
   *
   * @param transport HTTP transport
   * @param jsonFactory JSON factory
   * @param httpRequestInitializer HTTP request initializer or {@code null} for none
   */
  public GttSync(HttpTransport transport, JsonFactory jsonFactory,
      HttpRequestInitializer httpRequestInitializer) {
    // Equivalent to a Builder with DEFAULT_ROOT_URL and DEFAULT_SERVICE_PATH and no other options
    // set.
    this(new Builder(transport, jsonFactory, httpRequestInitializer));
  }

  /**
   * @param builder builder
   */
  GttSync(Builder builder) {
    super(builder);
  }

  /**
   * Adds nothing yet. The superclass applies any GoogleClientRequestInitializer that was set on
   * the builder.
   */
  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Creates an initialized sync request for the given content.
   *
   * @return the sync request
   */
  public Sync sync(TransferSyncResponse syncRequest) throws IOException {
    // Every new request must pass through initialize before it is returned, or the builder's
    // request initializer is skipped.
    Sync res = new Sync(syncRequest);
    initialize(res);
    return res;
  }

  /**
   * Builder for {@link GttSync}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The final false is legacyDataWrapper, so request and response bodies are sent without a
      // "data" envelope.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link GttSync}. */
    @Override
    public GttSync build() {
      return new GttSync(this);
    }

    /**
     * The overrides below only narrow the return type, so chained calls keep this Builder type.
     */
    @Override
    public Builder setRootUrl(String rootUrl) {
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setHttpRequestInitializer(HttpRequestInitializer httpRequestInitializer) {
      return (Builder) super.setHttpRequestInitializer(httpRequestInitializer);
    }

    @Override
    public Builder setApplicationName(String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Builder setSuppressPatternChecks(boolean suppressPatternChecks) {
      return (Builder) super.setSuppressPatternChecks(suppressPatternChecks);
    }

    @Override
    public Builder setSuppressRequiredParameterChecks(boolean suppressRequiredParameterChecks) {
      return (Builder) super.setSuppressRequiredParameterChecks(suppressRequiredParameterChecks);
    }

    @Override
    public Builder setSuppressAllChecks(boolean suppressAllChecks) {
      return (Builder) super.setSuppressAllChecks(suppressAllChecks);
    }

    /**
     * Set the {@link GttSyncRequestInitializer}.
     */
    public Builder setGttSyncRequestInitializer(
        GttSyncRequestInitializer gttsyncRequestInitializer) {
      // This fills the same slot as setGoogleClientRequestInitializer, and whichever is set last
      // wins.
      return (Builder) super.setGoogleClientRequestInitializer(gttsyncRequestInitializer);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }

  /**
   * POST request to the "sync" path, answered with a {@link TransferSyncResponse}.
   */
  public class Sync extends GttSyncRequest<TransferSyncResponse> {

    /**
     * Resolved against DEFAULT_BASE_URL, so the request goes to DEFAULT_ROOT_URL + "/gtt/sync".
     */
    private static final String REST_PATH = "sync";

    /**
     * Create a sync request.
     *
     * After setting any optional parameters, call the {@link Sync#execute()} method to invoke
     * the remote operation.
     */
    protected Sync(TransferSyncResponse content) {
      // GttSync.this binds the request to its enclosing client, so a Sync can only be created
      // through a client instance.
      super(GttSync.this, "POST", REST_PATH, content, TransferSyncResponse.class);
    }

    /**
     * The overrides below only narrow the return type to Sync for chaining.
     */
    @Override
    public Sync setAlt(String alt) {
      return (Sync) super.setAlt(alt);
    }

    @Override
    public Sync setFields(String fields) {
      return (Sync) super.setFields(fields);
    }

    @Override
    public Sync setKey(String key) {
      return (Sync) super.setKey(key);
    }

    @Override
    public Sync setOauthToken(String oauthToken) {
      return (Sync) super.setOauthToken(oauthToken);
    }

    @Override
    public Sync setPrettyPrint(Boolean prettyPrint) {
      return (Sync) super.setPrettyPrint(prettyPrint);
    }

    @Override
    public Sync setQuotaUser(String quotaUser) {
      return (Sync) super.setQuotaUser(quotaUser);
    }

    @Override
    public Sync setUserIp(String userIp) {
      return (Sync) super.setUserIp(userIp);
    }

    @Override
    public Sync set(String parameterName, Object value) {
      return (Sync) super.set(parameterName, value);
    }

  }

}
