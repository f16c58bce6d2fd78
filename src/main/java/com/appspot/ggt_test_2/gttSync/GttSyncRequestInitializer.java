package com.appspot.ggt_test_2.gttSync;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.googleapis.services.json.CommonGoogleJsonClientRequestInitializer;

import java.io.IOException;

/**
 * GttSync request initializer for setting properties like key and userIp.
 *
 * <p>
 * Subclasses override {@link #initializeGttSyncRequest} to set properties on every
 * {@link GttSyncRequest} before it is sent.
 * </p>
 */
public class GttSyncRequestInitializer extends CommonGoogleJsonClientRequestInitializer {

  public GttSyncRequestInitializer() {
    super();
  }

  @Override
  public final void initializeJsonRequest(AbstractGoogleJsonClientRequest<?> request) throws IOException {
    super.initializeJsonRequest(request);
    initializeGttSyncRequest((GttSyncRequest<?>) request);
  }

  /**
   * Initializes a GttSync request. The default does nothing.
   *
   * @param request GttSync request
   */
  protected void initializeGttSyncRequest(GttSyncRequest<?> request) throws IOException {
  }
}
