package com.appspot.ggt_test_2.gttSync.model;

/**
 * Model definition for TransferSyncParcialDownloadResponse.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP when working with the gttSync.
 * </p>
 */
@SuppressWarnings("javadoc")
public final class TransferSyncParcialDownloadResponse extends TransferBaseResponse {

  /**
   * Keyed fields are filled by the JSON parser; a key the server leaves out keeps its field null.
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
  public TransferSyncParcialDownloadResponse setSyncCycleUuid(String syncCycleUuid) {
    this.syncCycleUuid = syncCycleUuid;
    return this;
  }

  /**
   * Entries arrive as a single JSON string value, not as a JSON array.
   */
  @com.google.api.client.util.Key
  private String entries;

  /**
   * @return value or {@code null} for none
   */
  public String getEntries() {
    return entries;
  }

  /**
   * @param entries entries or {@code null} for none
   */
  public TransferSyncParcialDownloadResponse setEntries(String entries) {
    this.entries = entries;
    return this;
  }

  private java.util.List<GttSyncEntry> entriesLocalCopy = new java.util.ArrayList<GttSyncEntry>();

  /**
   * Returns the live list, not a copy; callers add to it directly.
   */
  public java.util.List<GttSyncEntry> getEntriesLocalCopy() {
    return this.entriesLocalCopy;
  }

  @Override
  public TransferSyncParcialDownloadResponse set(String fieldName, Object value) {
    return (TransferSyncParcialDownloadResponse) super.set(fieldName, value);
  }

  @Override
  public TransferSyncParcialDownloadResponse clone() {
    return (TransferSyncParcialDownloadResponse) super.clone();
  }

}
