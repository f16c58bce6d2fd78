/*
 * Shows a dialog for editing how many recently used tasks are kept, as an int in the activity's
 * private preferences. OK parses the text, saves it, stores the activity state, reloads the recent
 * tasks from the same preferences and rebuilds the record lines. Cancel just closes the dialog.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.util.SharedPreferencesUtil;

public class LastUsedTasksDialog extends Dialog {
	private static final String TAG = "LastUsedTasksDialog";

	public LastUsedTasksDialog(final TimeRecorderActivity timeRecorderActivity) {
		super(timeRecorderActivity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.last_used_tasks_dialog);

		final TextView textViewMaxTaskCountValue = findViewById(R.id.max_task_count_value);
		final SharedPreferences preferences = timeRecorderActivity.getPreferences(Context.MODE_PRIVATE);
		// Shows 5 when the preference has never been set.
		textViewMaxTaskCountValue.setText(String.valueOf(preferences.getInt("recent_used_tasks_max_number", 5)));

		Button cancelButton = findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		Button okButton = findViewById(R.id.ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = preferences.edit();
				// The text must parse as an int. Otherwise nothing is stored
				// or closed.
				final int recentTaskMaxNumber;
				try {
					recentTaskMaxNumber = Integer.parseInt(textViewMaxTaskCountValue.getText().toString());
				} catch (NumberFormatException e) {
					return;
				}
				// Any parsed int, including zero or a negative number, is stored as typed.
				editor.putInt("recent_used_tasks_max_number", recentTaskMaxNumber);
				SharedPreferencesUtil.applyOrCommit(editor);

				// These steps run only after the new limit is saved, so the reload reads the
				// updated value before the record lines are recreated.
				timeRecorderActivity.storeState();

				timeRecorderActivity.loadRecentUsedTasksFromProperties(preferences);
				final RecordLineGroup recordLineGroup = timeRecorderActivity.getRecordLineGroup();
				recordLineGroup.recreateRecordLines();

				dismiss();
			}
		});

		// The constructor shows the dialog itself, so callers only need to create it.
		show();
	}

}
