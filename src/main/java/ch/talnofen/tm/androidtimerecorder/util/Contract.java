/*
 * Static argument checks that throw IllegalArgumentException on null, with messages naming the
 * parameter index or a label given by the caller.
 */
package ch.talnofen.tm.androidtimerecorder.util;

public class Contract {

    private Contract() {
        // no instances
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("parameter 0 must not be null");
        }
    }

    /**
     * Checks the arguments in order and reports the first null by its zero-based index, for
     * example checkNotNull(a, null) reports parameter 1.
     */
    public static void checkNotNull(Object... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("objects must not be null");
        }
        for (int i = 0; i < objects.length; i++) {
            Object object = objects[i];
            if (object == null) {
                throw new IllegalArgumentException("parameter " + i + " must not be null");
            }
        }
    }

    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static <T> T asNotNull(T value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        return value;
    }

    @SuppressWarnings("UnusedReturnValue")
    public static <T> T asNotNull(T value, String errorMessage) {
        if (value == null) {
            // The label is put in front, so asNotNull(x, "name") fails with "name must not be
            // null".
            throw new IllegalArgumentException(errorMessage + " must not be null");
        }
        return value;
    }
}
