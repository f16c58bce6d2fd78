/*
 * Replays an email change: it keeps the activity and the old and new account names given at
 * construction, and execute() passes them unchanged to SyncUtil.performEmailChange.
 * AsyncEmailChangeTask hands an instance to handleTransferResponse as its retry action.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;

import org.jetbrains.annotations.NotNull;

public class EmailChangeRetryExecutor extends AbstractRetryExecutor {

    @NotNull
    TimeRecorderActivity timeRecorderActivity;

    @NotNull
    String syncAccountNameOld;

    @NotNull
    String syncAccountNameNew;

    public EmailChangeRetryExecutor(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull String syncAccountNameOld, @NotNull String syncAccountNameNew) {
        super();
        this.timeRecorderActivity = timeRecorderActivity;
        this.syncAccountNameOld = syncAccountNameOld;
        this.syncAccountNameNew = syncAccountNameNew;
    }

    @Override
    void execute() {
        SyncUtil.getInstance().performEmailChange(timeRecorderActivity, syncAccountNameOld, syncAccountNameNew);
    }

}
