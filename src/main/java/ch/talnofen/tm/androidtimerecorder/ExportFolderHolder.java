package ch.talnofen.tm.androidtimerecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Holds the export folder the user picked for the Dart side (MainActivity stores it after
 * ACTION_OPEN_DOCUMENT_TREE, with persisted read/write permission) and writes the export of all
 * entries into it.
 */
public class ExportFolderHolder
{
    private static final String LOG_TAG = "ExportFolderHolder";

    public static final String EXPORT_FILE_NAME = "export_all.csv";

    public static Uri folderUri;

    /**
     * Writes the export string (see ExportStringCursor) into EXPORT_FILE_NAME in the folder,
     * replacing the file's former content. The encoding is the one CSV files are read with
     * (EXPORT_FILE_ENCODING, utf-8 when unset). Errors are only logged.
     */
    public static void exportToFolder(final Context context) {
        Log.i(LOG_TAG, "exportToFolder() - START");
        try {
            final Uri exportFolderUri = folderUri;
            if (exportFolderUri == null) {
                Log.i(LOG_TAG, "exportToFolder() - no export folder selected");
                return;
            }

            final String exportString;
            try (Cursor exportCursor = new ExportStringCursor(context)) {
                exportString = exportCursor.moveToFirst() ? exportCursor.getString(0) : null;
            }
            if (exportString == null) {
                Log.i(LOG_TAG, "exportToFolder() - exportString == null");
                return;
            }

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String fileEncoding = sharedPreferences.getString("EXPORT_FILE_ENCODING", "utf-8");

            DocumentFile exportFolder = DocumentFile.fromTreeUri(context, exportFolderUri);
            if (exportFolder == null || !exportFolder.exists()) {
                throw new Exception("Export folder not existing! [" + exportFolderUri + "]");
            }

            DocumentFile exportFile = exportFolder.findFile(EXPORT_FILE_NAME);
            if (exportFile == null || !exportFile.exists()) {
                exportFile = exportFolder.createFile("text/csv", EXPORT_FILE_NAME);
            }
            if (exportFile == null || !exportFile.exists()) {
                throw new Exception("Could not create export file!");
            }

            OutputStream outputStream = context.getContentResolver().openOutputStream(exportFile.getUri(), "wt");
            if (outputStream == null) {
                throw new Exception("Could not create output stream!");
            }

            try (OutputStreamWriter writer = new OutputStreamWriter(outputStream, fileEncoding)) {
                writer.write(exportString);
            }
            Log.i(LOG_TAG, "exportToFolder() - export written to " + exportFile.getUri());
        } catch (final Exception e) {
            Log.i(LOG_TAG, "exportToFolder() - export failed!", e);
        } finally {
            Log.i(LOG_TAG, "exportToFolder() - END");
        }
    }
}
