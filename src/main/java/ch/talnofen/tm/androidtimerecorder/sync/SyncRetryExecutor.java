/*
 * Retry action that reruns the synchronisation through SyncUtil.performSync with the activity and
 * the manual-start flag captured at construction.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;

// RetryExecutor, der die Synchronisation erneut ausfuehrt.

public class SyncRetryExecutor extends AbstractRetryExecutor{

    private TimeRecorderActivity timeRecorderActivity;
    /**
     * Passed unchanged to performSync on every execute, so a retried run keeps whether the
     * original sync was started manually.
     */
    private boolean manuallyStarted = false;
    
    public SyncRetryExecutor(TimeRecorderActivity timeRecorderActivity, boolean manuallyStarted){
        this.timeRecorderActivity = timeRecorderActivity;
        this.manuallyStarted = manuallyStarted;
    }
    
    
    void execute(){
        SyncUtil.getInstance().performSync(timeRecorderActivity, manuallyStarted);
    }
}
