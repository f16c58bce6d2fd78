/*
 * Hosts the Flutter UI and connects it to Android features. configureFlutterEngine stores the
 * engine's BinaryMessenger in a static field and sends every call on CHANNEL_NAME to
 * ChannelMethodHandler. The same messenger carries an "importCsv" call back to Dart when the app
 * is opened with a CSV file, after a 2 s delay from onStart or at once from onNewIntent. A folder
 * picked by the user arrives in onActivityResult, which stores it on ExportFolderHolder, takes
 * persistable permission, answers the channel result saved through setPendingResult and starts an
 * export on a new thread. A content observer on the provider authority lives from onCreate to
 * onDestroy.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class MainActivity extends FlutterActivity
{
    public static String LOG_TAG = "MainActivity";

    public static int ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE = 1000;

    private RecordingContentObserver contentObserver;

    public static String CHANNEL_NAME = "ch.talnofen.gtt.flutter/channel";
    /**
     * Static so the CSV import and the observer reach the same messenger; it is written only in
     * configureFlutterEngine.
     */
    public static BinaryMessenger binaryMessenger;

    /**
     * Holds the Dart-side reply between setPendingResult and onActivityResult, where it is
     * answered once with success or an error code.
     */
    private MethodChannel.Result pendingResult;

    private void onNewCsvIntentStarted(final Context context, final Uri csvUri) {
        io.flutter.Log.i(LOG_TAG, "executeCsvImport() - START");

        // The whole file is gathered in memory; readLine strips each line ending and a "\n" is
        // appended instead, so "a;b\r\nc" becomes "a;b\nc\n".
        final StringBuilder sb = new StringBuilder();
        SharedPreferences sharedPreferences =  PreferenceManager
                .getDefaultSharedPreferences(context);

        // The charset name comes from the preference key with "utf-8" as default; a name the
        // platform does not know makes the reader throw, which the catch below logs.
        String fileEncoding =
                sharedPreferences.getString("EXPORT_FILE_ENCODING", "utf-8");

        // requireNonNull turns a null stream into an exception handled by the same catch, and the
        // three resources close in reverse order.
        try (InputStream is = getContentResolver().openInputStream(csvUri);
             InputStreamReader isr = new InputStreamReader(Objects.requireNonNull(is), fileEncoding);
             BufferedReader br = new BufferedReader(isr))
        {
            String line;
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            // The full text goes as one string argument with no result callback, so Dart's answer
            // is not observed here.
            new MethodChannel(binaryMessenger, CHANNEL_NAME)
                    .invokeMethod("importCsv", sb.toString());
        }
        catch (final Exception e)
        {
            io.flutter.Log.e(LOG_TAG, "executeCsvImport() - Fehler beim Einlesen von CSV!", e);
        }
        finally
        {
            io.flutter.Log.i(LOG_TAG, "executeCsvImport() - END");
        }
    }

    private boolean hasCsvIntent(final Intent intent) {
        // The MIME type must equal one of the two strings exactly, so "text/csv; charset=utf-8"
        // does not count as a CSV intent.
        return intent!=null &&
               Intent.ACTION_VIEW.equals(intent.getAction())
               &&
               ("text/comma-separated-values".equals(intent.getType())
                       ||
                "text/csv".equals(intent.getType())
               )
        ;
    }

    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // The activity itself is handed over along with the context, so the handler can call
        // methods such as setPendingResult on it.
        ChannelMethodHandler.handleMethodCall(call, result, this.getContext(), this);
    }

    private void startTaskAsync() {
        // Runs on the thread started in onActivityResult, not on the main thread.
        ExportFolderHolder.exportToFolder(this);
    }

    private void handleCsvIntent(
            final Intent intent) {
        final Uri csvUri = intent.getData();
        onNewCsvIntentStarted(getContext(), csvUri);
    }

    public void setPendingResult(MethodChannel.Result pendingResult) {
        this.pendingResult = pendingResult;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        binaryMessenger = flutterEngine
                .getDartExecutor()
                .getBinaryMessenger();

        // Every call on this channel name is dispatched through handleMethodCall.
        new MethodChannel(binaryMessenger, CHANNEL_NAME).setMethodCallHandler(
            (call, result) -> handleMethodCall(call, result)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than the folder picker fall through without action; an
        // IllegalStateException, such as a second reply on the same pendingResult, is logged
        // separately from other failures.
        try {
            /** Handle request code: Open Document Tree */
            if (requestCode ==
                    ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE) {
                Log.i(LOG_TAG,
                        "onActivityResult: requestCode: ACTIVITY_RESULT_CODE__OPEN_DOCUMENT_TREE");
                if (resultCode == RESULT_OK) {
                    Log.i(LOG_TAG, "onActivityResult: requestCode: RESULT_OK");
                    // Validate the data
                    if(null==data || null==data.getData()){
                        Log.i(LOG_TAG,
                                "onActivityResult: intent == null || intent.getData() == null");
                        // Each path through this branch answers pendingResult exactly once before
                        // returning.
                        pendingResult.error(ChannelMethodHandler.ERROR_NO_FOLDER_SELECTED, null, null);
                        return;
                    }

                    // Set the uri value
                    ExportFolderHolder.folderUri =
                            data.getData();

                    // Read and write permissions
                    int takeFlags =
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

                    // Grant the permanent write permissions
                    getContext().getContentResolver().takePersistableUriPermission(
                            ExportFolderHolder.folderUri,
                            takeFlags);
                    // Send the result state
                    pendingResult.success(ExportFolderHolder.folderUri.toString());

                    new Thread(
                            this::startTaskAsync
                    ).start();
                }else{
                    Log.i(LOG_TAG,
                            "onActivityResult: (NOK) requestCode: " + resultCode);
                    pendingResult.error(ChannelMethodHandler.ERROR_FOLDER_SELECTION_CANCELED, null, null);
                }
            }
        }catch (final IllegalStateException e){
            Log.i(LOG_TAG,
                    "onActivityResult: "
                            +"Possible request without clean async/await chain!"
                    ,e);
        }catch (final Exception e){
            Log.i(LOG_TAG,
                    "onActivityResult: "
                            +"Unexpected exception!"
                    ,e);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        System.setProperty("log.tag.Encryptor", "INFO");

        this.contentObserver = new RecordingContentObserver(binaryMessenger, null);

        // notifyForDescendants is true, so changes to paths under the authority such as
        // "recordings" also reach the observer.
        getContentResolver().registerContentObserver(Uri.parse("content://ch.talnofen.pbtm.androidtimerecorder.GttContentProvider"),
                true, this.contentObserver);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate so the observer does not outlive the activity.
        getContentResolver().unregisterContentObserver(this.contentObserver);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        io.flutter.Log.i(LOG_TAG, "onNewIntent() - Intent.Type: " + intent.getType());
        io.flutter.Log.i(LOG_TAG, "onNewIntent() - Intent.Action: " + intent.getAction());

        if (hasCsvIntent(intent)) {
            // Unlike onStart, this path imports at once without a delay.
            handleCsvIntent(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent == null) {
            io.flutter.Log.i(LOG_TAG, "onStart() - intent = null");

        } else {
            io.flutter.Log.i(LOG_TAG, "onStart() - Intent.Type: " + intent.getType());
            io.flutter.Log.i(LOG_TAG, "onStart() - Intent.Action: " + intent.getAction());

            if (hasCsvIntent(intent)) {
                io.flutter.Log.i(LOG_TAG, "onStart() --> Timer für CSV-Import Verarbeitung gestartet (2s).");

                // The runnable captures this intent and runs on the main thread 2000 ms later.
                Handler timerCsv = new Handler(Looper.getMainLooper());
                timerCsv.postDelayed(
                        () -> handleCsvIntent(intent), 2000);
                // Clearing the action makes hasCsvIntent false on later onStart calls with the
                // same intent, so the file is imported once; the posted runnable reads only
                // getData and is unaffected.
                intent.setAction(null);
            }
        }
    }
}
