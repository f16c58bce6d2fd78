/*
 * Both onCreate and onNewIntent pass the intent to handleIntent, which branches on its extras. For
 * a notification stop or start, it acts directly on the TimeRecorderActivity held by DataMediator;
 * if no activity is held, it starts a new activity with its own action, the app's MIME type and
 * the same extras. The three automatic-recording actions all go through forwardAutomaticRecording.
 * After the branches, it sends the task to the back if the main activity reports a background
 * start, then finishes.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.model.Project;
import ch.talnofen.tm.androidtimerecorder.model.Task;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.util.Iterator;

/**
 * Invisible Activity which handles notification stop/start commands and automatic recording intents, forwarding
 * them to the TimeRecorderActivity when it is not available, and finishes right away.
 */
public class TimeRecorderInvisibleActivity extends Activity {

	private static final String TAG = "TimeRecorderInvisibleActivity";

	/**
	 * Any configuration change ends this activity instead of keeping it open.
	 */
	@Override
    public void onConfigurationChanged(Configuration conf) {
     super.onConfigurationChanged(conf);
      
     this.finish();
    }	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - onCreate()");
        handleIntent(getIntent());
    }

	private void handleIntent(Intent intent) 
	{
		Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): intent = " + intent);
		
		// Read before any command runs, and used afterwards to decide whether to move the task to
		// the back.
		boolean isStartedFromBackground = TimeRecorderActivity.isStartedFromBackground();
		
		// The intent must carry extras, since bnd is dereferenced without a check.
		Bundle bnd = intent.getExtras();

		// Putting the literal first lets a missing command key, whose value is null, fall through
		// to the next branch.
		if ("notificationStop".equals(bnd.get("notificationCommand"))) 
		{
			Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): command = " + "NOTIFICATION_STOP");
			if(DataMediator.INSTANCE.getTimeRecorderActivity() != null)
			{
				Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): "
						+ "DataMediator.INSTANCE.getTimeRecorderActivity() ist != null -> stopRecording()");
				
				String runningEntryId = bnd.getString("notificationRunningEntryId");
				DataMediator.INSTANCE.getTimeRecorderActivity().getOverallEntryTimeline();
				// Searches the static list of recording entries for the ID from the notification;
				// if no entry matches, nothing is stopped.
				Iterator<Entry> iter = EntryTimeline.getRecordingEntries().iterator();
				Entry e;
				
				while(iter.hasNext()){			
					e = iter.next();
					
					if(e.getEntryID().equals(runningEntryId)){
						DataMediator.INSTANCE.getTimeRecorderActivity().clearLastStoredEntry();
						DataMediator.INSTANCE.getTimeRecorderActivity().getOverallEntryTimeline().stopRecording(e, true, false, false);
						break;
					}
				}
			}
			else 
			{
				Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): "
						+ "DataMediator.INSTANCE.getTimeRecorderActivity() ist null -> FORWARD ACTIVITY");
				// The new-task, clear-top and exclude-from-recents flags start or reuse the target
				// outside this activity's stack and keep it out of Recents; copying the extras
				// passes the entry ID on.
				Intent newIntent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.INDIRECT_NOTIFICATION_STOP");
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				newIntent.setType(getResources().getString(R.string.intentMimeType));
				
				newIntent.putExtras(bnd);
				startActivity(newIntent);

			}
		} 
		else if ("notificationNew".equals(bnd.get("notificationCommand"))) 
		{
			Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): command = " + "NOTIFICATION_START");
			
			if(DataMediator.INSTANCE.getTimeRecorderActivity() != null)
			{
				Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): "
						+ "DataMediator.INSTANCE.getTimeRecorderActivity() != null -> startRecording()");
				String projectID = bnd.getString("notificationNewProjectId");
				// The project may be null for an unknown ID, but taskID must name an existing
				// task, because the result is dereferenced.
				Project project = DataMediator.INSTANCE.getMapProjectsById().get(projectID);		
				
				String taskID = bnd.getString("notificationNewTaskId");
				Task task = DataMediator.INSTANCE.getTask(taskID);
				
				DataMediator.INSTANCE.getTimeRecorderActivity().getOverallEntryTimeline()
					.startRecording(project, task.getTask(), false);					
			}
			else
			{
				Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - handleIntent(): "
						+ "DataMediator.INSTANCE.getTimeRecorderActivity() ist null -> FORWARD ACTIVITY");
	        	Intent newIntent = new Intent("ch.talnofen.pbtm.androidtimerecorder.intent.action.INDIRECT_NOTIFICATION_START");
	        	newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        	newIntent.setType(getResources().getString(R.string.intentMimeType));
	        	
	        	newIntent.putExtras(bnd);
	        	startActivity(newIntent);	
			}

		} 
		else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING".equals(bnd.get("ch.talnofen.pbtm.androidtimerecorder.intent.action.START_RECORDING"))) 
		{ 
			forwardAutomaticRecording(intent);
			
		} 
		else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING".equals(bnd.get("ch.talnofen.pbtm.androidtimerecorder.intent.action.STOP_RECORDING"))) 
		{
    		forwardAutomaticRecording(intent);

		}     
		else if ("ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY".equals(bnd.get("ch.talnofen.pbtm.androidtimerecorder.intent.action.CREATE_ENTRY"))) 
		{
    		forwardAutomaticRecording(intent);

		}
        // Runs after any branch, so the app goes back to the background when it was started from
        // there.
        if (isStartedFromBackground) {
            moveTaskToBack(true);
        }

        finish();
    }

	/**
	 * When the main activity exists, it receives the original intent. Otherwise a copy with the
	 * same action and extras is pointed explicitly at TimeRecorderActivity and started as a new
	 * task.
	 */
	private void forwardAutomaticRecording(Intent intent) {
		if (DataMediator.INSTANCE.getTimeRecorderActivity() != null) {
			DataMediator.INSTANCE.getTimeRecorderActivity().checkAutomaticRecording(intent);
		} else {
			Intent newIntent = new Intent(intent);
			newIntent.setClass(this, TimeRecorderActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(newIntent);
		}
	}

    @Override
	public boolean moveTaskToBack(boolean nonRoot) {
		Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - moveTaskToBack()");
		return super.moveTaskToBack(nonRoot);
	}

    /**
     * A reused instance handles its new intent through the same path as onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "[STPRZ] (TimeRecorderInvisibleActivity) - onNewIntent()");
        handleIntent(intent);
    }
}
