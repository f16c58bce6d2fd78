/*
 * Saves SharedPreferences edits with commit below API level 9 and with apply from 9 on.
 */
package ch.talnofen.tm.androidtimerecorder.util;

import android.content.SharedPreferences.Editor;
import android.os.Build;

public class SharedPreferencesUtil {

    private SharedPreferencesUtil() {
    }

    public static void applyOrCommit(Editor editor) {
        // apply exists only from API 9 and writes to disk asynchronously, while commit blocks
        // until written.
        if (Build.VERSION.SDK_INT < 9) {
            commit(editor);
        } else {
            apply(editor);
        }
    }

    private static void commit(Editor editor) {
        editor.commit();
    }

    private static void apply(Editor editor) {
        editor.apply();
    }

}
