package ch.talnofen.tm.androidtimerecorder.sync;

/**
 * Action behind the "retry" button of a sync hint. Each server call hands its own retry action to
 * SyncUtil.handleTransferResponse.
 */
public abstract class AbstractRetryExecutor {

    abstract void execute();
}
