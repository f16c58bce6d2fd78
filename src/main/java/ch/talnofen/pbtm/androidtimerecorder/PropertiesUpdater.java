/*
 * Mirrors the set of currently recording entries into key/value rows of the content provider,
 * working off the calling thread. The caller's list is copied, and a background task first deletes
 * every key starting with "recording". It then writes either "recording"=false or "recording"=true
 * followed by title, task and start keys for each entry. updateProperty writes each key by
 * updating the row and inserting it when no row matched.
 */
package ch.talnofen.pbtm.androidtimerecorder;

import android.content.ContentResolver;
import android.content.ContentValues;

import ch.talnofen.pbtm.androidtimerecorder.model.Entry;
import ch.talnofen.pbtm.androidtimerecorder.util.Logger;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertiesUpdater {

    private static final String TAG = "PropertiesUpdater";
    private static final Object LOCK = new Object();
    /**
     * Core size 0, at most 1 thread, and an unbounded queue. With this setup tasks run one after
     * another in submission order on a single worker, which ends after 1 second idle.
     */
    private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void updateRecordingEntries(@NotNull final TimeRecorderActivity timeRecorderActivity,
                                              @NotNull final LinkedList<Entry> recordingEntries) {

        // The copy is taken on the caller's thread, so later changes to the caller's list do not
        // affect what the background task writes.
        final LinkedList<Entry> temp = new LinkedList<Entry>(recordingEntries);

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    Logger.info(TAG, "start updating Properties ");

                    // The delete and the rewrite happen under one lock, so no other holder of LOCK
                    // sees the key set half-written.
                    synchronized (LOCK) {
                        // Deleting first removes suffixed keys left over from a longer earlier
                        // list. For example, ".2" keys from three entries disappear when only two
                        // are recording.
                        deleteAllRecordingProperties(timeRecorderActivity);
                        if (!temp.isEmpty()) {

                            updateProperty(timeRecorderActivity, "recording", String.valueOf(true));

                            int index = 0;
                            for (Entry recordingEntry : temp) {

                                // The first entry gets no suffix and later ones get ".1", ".2" and
                                // so on. With two entries this gives recordingStart and
                                // recordingStart.1.
                                final String s = index > 0 ? "." + index : "";
                                updateProperty(timeRecorderActivity, "recordingProjectTitle" + s, recordingEntry.getProject().getTitle());
                                updateProperty(timeRecorderActivity, "recordingTaskName" + s, recordingEntry.getTask());
                                updateProperty(timeRecorderActivity, "recordingStart" + s, String.valueOf(recordingEntry.getEntryStart()));
                                index++;
                            }
                        } else {

                            updateProperty(timeRecorderActivity, "recording", String.valueOf(false));
                        }
                    }

                    Logger.info(TAG, "end updating Properties ");
                } catch (Exception e) {
                    Logger.error(TAG, "could not update recording entries", e);
                }
            }
        });
    }

    /**
     * Writes one key as an upsert. The row matching key is updated, and if 0 rows changed a new
     * row is inserted. A null value is stored as given.
     */
    private static void updateProperty(@NotNull TimeRecorderActivity timeRecorderActivity, @NotNull String key, @Nullable String value) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put("key", key);
        contentValues.put("value", value);
        final ContentResolver contentResolver = timeRecorderActivity.getContentResolver();
        int updatedRows = contentResolver.update(TimeRecorderProvider.Property.CONTENT_URI, contentValues, "key=?", new String[]{key});
        if (updatedRows == 0) {
            contentResolver.insert(TimeRecorderProvider.Property.CONTENT_URI, contentValues);
        }
    }

    private static void deleteAllRecordingProperties(@NotNull TimeRecorderActivity timeRecorderActivity) {
        final ContentResolver contentResolver = timeRecorderActivity.getContentResolver();
        // The LIKE pattern matches every key beginning with "recording", including the plain
        // "recording" flag itself.
        contentResolver.delete(TimeRecorderProvider.Property.CONTENT_URI, "key LIKE ?", new String[]{"recording%"});
    }
}
