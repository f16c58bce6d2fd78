/*
 * Compares two Android intents, including their extras.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import android.content.Intent;
import android.os.Bundle;

public class IntentUtils {

    private IntentUtils() {
    }

    /**
     * filterEquals ignores extras, so they are compared here. Both absent counts as equal, and one
     * absent or different key sets as unequal. Otherwise each value must match by equals, which
     * for arrays means the same instance. intent1 must not be null; a null intent2 gives false.
     */
    public static boolean equalsIntent(Intent intent1, Intent intent2) {
        boolean equal = (intent2 != null) && intent1.filterEquals(intent2);
        if (equal) {
            Bundle extras1 = intent1.getExtras();
            Bundle extras2 = intent2.getExtras();

            equal = (!(((extras1 == null) && (extras2 != null)) || ((extras1 != null) && (extras2 == null))));
            if (equal) {
                if ((extras1 == null) && (extras2 == null)) {
                    equal = true;
                } else if (!extras1.keySet().equals(extras2.keySet())) {
                    equal = false;
                } else {
                    for (String k : extras1.keySet()) {
                        Object o1 = extras1.get(k);
                        Object o2 = extras2.get(k);

                        equal = (!(((o1 == null) && (o2 != null)) || ((o1 != null) && (o2 == null))));
                        if (equal) {
                            equal = (((o1 == null) && (o2 == null)) || o1.equals(o2));
                        }

                        if (!equal) {
                            break;
                        }
                    }
                }
            }
        }
        return equal;
    }
}
