package ch.talnofen.tm.androidtimerecorder.sync;

/**
 * Thrown by SyncUtil.requestRestfulBackend when the server could not be reached after all
 * retries. The cause is the exception of the last attempt.
 */
public class ServerCommunicationException extends Exception {

    public ServerCommunicationException(Throwable cause) {
        super(cause);
    }
}
