/*
 * Retry action for the web-subscription check: execute shows the account selection hint panel for
 * the WEB subscription type, using the activity given at construction.
 * AsyncCheckWebSubscriptionTask hands an instance of it to SyncUtil.handleTransferResponse.
 */
package ch.talnofen.tm.androidtimerecorder.sync;

import ch.talnofen.tm.androidtimerecorder.TimeRecorderActivity;
import ch.talnofen.tm.androidtimerecorder.auth.AuthorizationHelper;

public class CheckWebSubscriptionRetryExecutor extends AbstractRetryExecutor{

    TimeRecorderActivity timeRecorderActivity;
    
    public CheckWebSubscriptionRetryExecutor(TimeRecorderActivity timeRecorderActivity){
        this.timeRecorderActivity = timeRecorderActivity;
    }
    
    void execute(){
        SyncUtil.getInstance().showAccountSelectionHintPanel(timeRecorderActivity, AuthorizationHelper.SubscriptionType.WEB);
    }
}
