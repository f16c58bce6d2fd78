/*
 * Checked marker Throwable with no members; its type alone carries meaning.
 */
package ch.talnofen.tm.androidtimerecorder.auth;

public class MoreThanOneGoogleAccountFound extends Throwable {
}
