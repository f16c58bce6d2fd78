/*
 * Shows a tip dialog unless the user has earlier ticked its "don't show again" box, then lets the
 * caller continue. The flag lives in default shared preferences under a key the caller passes in.
 * Closing or cancelling the dialog writes the checkbox state to that key and calls
 * onContinue(true). When the flag is already set, the dialog is skipped and onContinue(false) is
 * called at once.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.talnofen.tm.androidtimerecorder.R;

public class TipDialogHelper
{

	private TipDialogHelper()
	{
	}

	/**
	 * fromDialog tells the caller whether the tip was actually shown before it continues.
	 */
	public static interface TipCallback
	{
		void onContinue(boolean fromDialog);
	}

	/**
	 * Returns right after show without waiting for the user, so code that must run after the tip
	 * belongs in the callback. A null callback is allowed.
	 */
	public static void showTipDialogWhenDesired(final Context aContext, int aDialogTitleId, int aMessageId, final String aDontShowAgainPreferenceName,
	                                            final TipCallback aTipCallback)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
		boolean dontShowAgain = sharedPreferences.getBoolean(aDontShowAgainPreferenceName, false);

		if (!dontShowAgain)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(aContext);
			alertDialogBuilder.setTitle(aDialogTitleId);

			LayoutInflater inflater =
					(LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View currentView = inflater.inflate(R.layout.tip_dialog, null);

			final TextView messageTextView = currentView.findViewById(R.id.tip_message_text_view);
			messageTextView.setText(aMessageId);

			final CheckBox dontShowAgainCheckBox = currentView.findViewById(R.id.dont_show_again_check_box);

			alertDialogBuilder.setView(currentView);

			alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
					// The checkbox state is stored whether it is ticked or not, so leaving it
					// unticked keeps the tip coming back. commit writes the value synchronously,
					// before the callback runs.
					sharedPreferences.edit().putBoolean(aDontShowAgainPreferenceName, dontShowAgainCheckBox.isChecked()).commit();
					if (aTipCallback != null)
					{
						aTipCallback.onContinue(true);
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Cancelling the dialog stores the same state and continues the same way as the
				// close button, so the user's choice is not lost.
				public void onCancel(DialogInterface dialog)
				{
					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(aContext);
					sharedPreferences.edit().putBoolean(aDontShowAgainPreferenceName, dontShowAgainCheckBox.isChecked()).commit();
					if (aTipCallback != null)
					{
						aTipCallback.onContinue(true);
					}
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		else
		{
			if (aTipCallback != null)
			{
				aTipCallback.onContinue(false);
			}
		}
	}
}
