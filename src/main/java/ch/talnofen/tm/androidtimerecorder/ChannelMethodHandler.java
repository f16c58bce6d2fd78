package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers the calls the Dart side makes on MainActivity.CHANNEL_NAME.
 */
public class ChannelMethodHandler
{
    private static final String LOG_TAG = "ChannelMethodHandler";

    /**
     * Lets the user pick the export folder. The answer (the folder's Uri as a String, or an error) is
     * sent later from MainActivity.onActivityResult through the pending result.
     */
    public static final String METHOD_SELECT_EXPORT_FOLDER = "selectExportFolder";

    /**
     * Error code of METHOD_SELECT_EXPORT_FOLDER: the folder picker answered RESULT_OK without a folder.
     */
    public static final String ERROR_NO_FOLDER_SELECTED = "NO_FOLDER_SELECTED";

    /**
     * Error code of METHOD_SELECT_EXPORT_FOLDER: the folder picker was cancelled (result code not RESULT_OK).
     */
    public static final String ERROR_FOLDER_SELECTION_CANCELED = "FOLDER_SELECTION_CANCELED";

    public static void handleMethodCall(final MethodCall call, final MethodChannel.Result result,
                                        final Context context, final MainActivity activity) {
        Log.i(LOG_TAG, "handleMethodCall() - method: " + call.method);

        if (METHOD_SELECT_EXPORT_FOLDER.equals(call.method)) {
            activity.setPendingResult(result);

            Intent selectFolderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            selectFolderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            selectFolderIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            selectFolderIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(selectFolderIntent,
                    MainActivity.ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE);
        } else {
            result.notImplemented();
        }
    }
}
