/*
 * One-method callback interface whose implementers receive an onClose notification.
 */
package ch.talnofen.tm.androidtimerecorder.util;

public interface DialogUtilsCallback {

    void onClose();
}
