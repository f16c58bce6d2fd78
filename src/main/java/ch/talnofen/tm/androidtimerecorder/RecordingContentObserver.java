package ch.talnofen.tm.androidtimerecorder;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * Watches the GttContentProvider URIs and tells the Dart side on MainActivity.CHANNEL_NAME that the
 * recordings changed, with the changed URI (or null) as argument.
 */
public class RecordingContentObserver extends ContentObserver
{
    private static final String LOG_TAG = "RecordingContentObserver";

    public static final String METHOD_RECORDINGS_CHANGED = "recordingsChanged";

    private final BinaryMessenger binaryMessenger;

    public RecordingContentObserver(final BinaryMessenger binaryMessenger, final Handler handler) {
        super(handler);
        this.binaryMessenger = binaryMessenger;
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
        Log.i(LOG_TAG, "onChange() - uri: " + uri);

        final String changedUri = uri == null ? null : uri.toString();

        // Channel calls must be made on the main thread; without a Handler, onChange runs on a binder thread.
        new Handler(Looper.getMainLooper()).post(
                () -> new MethodChannel(binaryMessenger, MainActivity.CHANNEL_NAME)
                        .invokeMethod(METHOD_RECORDINGS_CHANGED, changedUri));
    }
}
