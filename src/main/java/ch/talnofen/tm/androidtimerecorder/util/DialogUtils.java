package ch.talnofen.tm.androidtimerecorder.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog helpers.
 */
public class DialogUtils {

    /**
     * Shows a message with a single OK button. The callback runs once when the dialog goes away,
     * whether by OK, back or a touch outside.
     */
    public static void showMessageDialog(Context context, String title, String message, final DialogUtilsCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null) {
                    callback.onClose();
                }
            }
        });
        dialog.show();
    }
}
