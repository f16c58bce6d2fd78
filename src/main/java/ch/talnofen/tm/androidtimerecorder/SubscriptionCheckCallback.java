/*
 * Abstract callback with one package-private method, done(), that subclasses implement.
 */
package ch.talnofen.tm.androidtimerecorder;

public abstract class SubscriptionCheckCallback {

    abstract void done();
}
