package ch.talnofen.tm.androidtimerecorder;

import android.view.View;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.util.Logger;

/**
 * Shows the progress of a sync as a percentage in the button bar of the record page
 * (RecordLineGroup.getTextViewSyncProgress). The sync task sets the progress from its background
 * thread as well as from the UI thread, so every change of the view is posted to the UI thread.
 * Progress only rises; 100 or hideSyncProgress hides the text again.
 */
public class SyncProgressHelper {

  private static final String TAG = "SyncProgressHelper";

  private final TimeRecorderActivity timeRecorderActivity;

  private float progressCurrent;

  private float stepSize;

  private boolean fullSyncRequired;

  public SyncProgressHelper(TimeRecorderActivity timeRecorderActivity) {
    this.timeRecorderActivity = timeRecorderActivity;
  }

  public synchronized void setProgressCurrent(float progress) {
    setProgressCurrent(progress, fullSyncRequired);
  }

  /**
   * fullSyncRequired tells that this sync transfers all data; it is kept until the progress is
   * hidden.
   */
  public synchronized void setProgressCurrent(float progress, boolean fullSyncRequired) {
    if (this.fullSyncRequired != fullSyncRequired) {
      Logger.info(TAG, "setProgressCurrent() - fullSyncRequired = " + fullSyncRequired);
    }
    this.fullSyncRequired = fullSyncRequired;
    progressCurrent = Math.min(progress, 100f);
    if (progressCurrent >= 100f) {
      hideSyncProgress();
    } else {
      showProgress(Math.round(progressCurrent));
    }
  }

  /**
   * Divides range, the part of the progress a stage may use, into numSteps steps. Each
   * incrementCurrentProgress then adds one step. Returns the step size.
   */
  public synchronized float calculateCurrentStepSize(float numSteps, float range) {
    stepSize = numSteps > 0 ? range / numSteps : 0f;
    return stepSize;
  }

  public synchronized void incrementCurrentProgress() {
    setProgressCurrent(progressCurrent + stepSize);
  }

  public synchronized void hideSyncProgress() {
    progressCurrent = 0f;
    stepSize = 0f;
    fullSyncRequired = false;
    timeRecorderActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView textView = getTextView();
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    });
  }

  private void showProgress(final int percent) {
    timeRecorderActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        TextView textView = getTextView();
        if (textView != null) {
          textView.setText(percent + "%");
          textView.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  private TextView getTextView() {
    RecordLineGroup recordLineGroup = timeRecorderActivity.getRecordLineGroup();
    return recordLineGroup != null ? recordLineGroup.getTextViewSyncProgress() : null;
  }
}
