/*
 * Writes the current recording state as key/value rows into the Property table of
 * TimeRecorderProvider. updateRecordingEntries copies the caller's list and hands the work to a
 * background executor. That task flattens each recording entry into four suffixed keys plus a
 * recording flag, then passes them to updateProperties for one bulkInsert.
 */
package ch.talnofen.tm.androidtimerecorder;

import android.content.ContentValues;
import android.content.Context;

import ch.talnofen.tm.androidtimerecorder.model.Entry;
import ch.talnofen.tm.androidtimerecorder.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PropertiesUpdater {

    private static final String TAG = "PropertiesUpdater";
    private static final Object LOCK = new Object();
    /**
     * Core size 0, at most one thread, a one-second idle timeout and an unbounded queue: tasks run
     * one after another on a single background thread that ends after a second without work.
     */
    private static ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void updateRecordingEntries(final TimeRecorderActivity timeRecorderActivity, final LinkedList<Entry> recordingEntries) {
        // Copied on the caller's thread so later changes to the caller's list do not affect the
        // queued task.
        final LinkedList<Entry> recordingEntriesCopy = new LinkedList<>(recordingEntries);

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "start updating Properties ");
                    // LOCK also serializes this block against any other code holding it.
                    synchronized (LOCK) {
                        if (!recordingEntriesCopy.isEmpty()) {
                            int i = 0;
                            List<PropertiesKeyValue> keyValues = new ArrayList<>();
                            keyValues.add(new PropertiesKeyValue("recording", String.valueOf(true)));

                            for (Entry recordingEntry : recordingEntriesCopy) {
                                String suffix = "";
                                // The first entry gets no suffix and later ones get .1, .2 and so
                                // on; two entries give recording plus recordingDomainName,
                                // recordingDomainName.1 and the like, nine rows in all.
                                if (i > 0) {
                                    suffix = "." + i;
                                }
                                keyValues.add(new PropertiesKeyValue("recordingDomainName" + suffix, recordingEntry.getProject().getDomain().getName()));
                                keyValues.add(new PropertiesKeyValue("recordingProjectTitle" + suffix, recordingEntry.getProject().getName()));
                                keyValues.add(new PropertiesKeyValue("recordingTaskName" + suffix, recordingEntry.getTask()));
                                keyValues.add(new PropertiesKeyValue("recordingStart" + suffix, String.valueOf(recordingEntry.getEntryStart())));
                                i++;
                            }

                            updateProperties(timeRecorderActivity, keyValues);
                        } else {
                            // With no recording entries only the recording key is written, set to
                            // false.
                            updateProperties(timeRecorderActivity, Collections.singletonList(new PropertiesKeyValue("recording", String.valueOf(false))));
                        }
                    }
                    Logger.debug(TAG, "end updating Properties ");
                } catch (Exception e) {
                    Logger.error(TAG, "could not update recording entries", e);
                }
            }
        });
    }

    /**
     * Turns each pair into a ContentValues with key and value columns, in list order, and inserts
     * all of them in a single bulkInsert call.
     */
    public static void updateProperties(Context context, List<PropertiesKeyValue> keyValues) {
        ContentValues[] cvs = new ContentValues[keyValues.size()];

        int i = 0;
        for (PropertiesKeyValue keyValue : keyValues) {
            ContentValues value = new ContentValues();

            value.put("key", keyValue.getKey());
            value.put("value", keyValue.getValue());

            cvs[i++] = value;
        }

        context.getContentResolver().bulkInsert(TimeRecorderProvider.Property.CONTENT_URI, cvs);
    }
}
