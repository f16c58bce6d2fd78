/*
 * Provides static null checks that throw IllegalArgumentException naming the offending parameter
 * by position or by name. The asNotNull forms return their argument so a check can sit inside an
 * expression.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Contract {

    private Contract() {
    }

    public static void checkNotNull(@Nullable Object object) {
        if (object == null) {
            throw new IllegalArgumentException("parameter 0 must not be null");
        }
    }

    public static void checkNotNull(@Nullable Object... objects) {
        if (objects == null) {
            throw new IllegalArgumentException("objects must not be null");
        }
        // Positions are zero-based: checkNotNull(a, null) reports "parameter 1".
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                throw new IllegalArgumentException("parameter " + i + " must not be null");
            }
        }
    }

    @NotNull
    public static <T> T asNotNull(@Nullable T t) {
        if (t == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        return t;
    }

    @NotNull
    public static <T> T asNotNull(@Nullable T t, @NonNls @NotNull String name) {
        if (t == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return t;
    }
}
