package com.appspot.ggt_test_2.gttSync.model;

/**
 * Adds no fields; every value is inherited from TransferBaseResponse.
 */
public final class TransferRegisterResponse extends TransferBaseResponse {
}
