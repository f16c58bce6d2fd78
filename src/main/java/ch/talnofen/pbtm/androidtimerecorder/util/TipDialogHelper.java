/*
 * Shows a tip dialog unless the user ticked its don't-show-again box earlier; that choice is kept
 * as a boolean in the default shared preferences, under a key the caller passes in. If the dialog
 * is shown, both the close button and a cancel save the checkbox state under that key and then
 * call the callback with true. If the dialog is skipped, the callback is called at once with
 * false. show() returns before the user reacts, so any code that must run after the tip belongs in
 * the callback.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.talnofen.pbtm.androidtimerecorder.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TipDialogHelper {

    private TipDialogHelper() {
    }

    public static void showTipDialogWhenDesired(
            @NotNull final Context context,
            int titleID,
            int messageID,
            @NotNull final String dontShowAgainPreference,
            @Nullable final TipCallback tipCallback
    ) {
        // A missing key reads as false, so a tip whose preference was never written is shown.
        final boolean dontShowAgain = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dontShowAgainPreference, false);

        if (!dontShowAgain) {
            final AlertDialog.Builder tipDialogBuilder = new AlertDialog.Builder(context);

            tipDialogBuilder.setTitle(titleID);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View tipDialogLayout = inflater.inflate(R.layout.tip_dialog, null);

            final TextView tipMessageTextView = (TextView) tipDialogLayout.findViewById(R.id.tip_message_text_view);
            tipMessageTextView.setText(messageID);

            final CheckBox dontShowAgainCheckBox = (CheckBox) tipDialogLayout.findViewById(R.id.dont_show_again_check_box);

            tipDialogBuilder.setView(tipDialogLayout);

            tipDialogBuilder
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This saves the box state rather than a fixed true, so leaving the
                            // box unticked keeps the tip active. commit() writes synchronously,
                            // before the callback runs.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(dontShowAgainPreference,
                                    dontShowAgainCheckBox.isChecked()).commit();
                            if (tipCallback != null) {
                                tipCallback.onContinue(true);
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling with back or a tap outside the dialog stores the same
                            // value, so the box takes effect however the dialog is left.
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(dontShowAgainPreference,
                                    dontShowAgainCheckBox.isChecked()).commit();
                            if (tipCallback != null) {
                                tipCallback.onContinue(true);
                            }
                        }
                    });

            AlertDialog enterRemarkDialog = tipDialogBuilder.create();
            enterRemarkDialog.show();
        } else {
            if (tipCallback != null) {
                tipCallback.onContinue(false);
            }
        }
    }

    public interface TipCallback {

        /**
         * showingDialog is true when the tip was shown and the user has left it, and false when
         * the preference skipped it.
         */
        void onContinue(boolean showingDialog);
    }
}
