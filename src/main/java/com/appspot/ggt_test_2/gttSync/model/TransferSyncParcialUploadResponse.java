package com.appspot.ggt_test_2.gttSync.model;

/**
 * Model definition for TransferSyncParcialUploadResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the gttSync.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class TransferSyncParcialUploadResponse extends TransferBaseResponse {

  /**
   * Filled from the response JSON. It stays null if the server omits the key.
   */
  @com.google.api.client.util.Key @com.google.api.client.json.JsonString
  private String syncCycleUuid;

  /**
   * @return value or {@code null} for none
   */
  public String getSyncCycleUuid() {
    return syncCycleUuid;
  }

  /**
   * @param syncCycleUuid syncCycleUuid or {@code null} for none
   */
  public void setSyncCycleUuid(String syncCycleUuid) {
    this.syncCycleUuid = syncCycleUuid;
  }

  /**
   * The cast always holds because the inherited set returns this same object.
   */
  @Override
  public TransferSyncParcialUploadResponse set(String fieldName, Object value) {
    return (TransferSyncParcialUploadResponse) super.set(fieldName, value);
  }

  /**
   * Keyed fields are deep-copied by the library, not shared with the original.
   */
  @Override
  public TransferSyncParcialUploadResponse clone() {
    return (TransferSyncParcialUploadResponse) super.clone();
  }

}
