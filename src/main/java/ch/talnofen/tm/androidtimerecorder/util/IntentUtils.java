package ch.talnofen.tm.androidtimerecorder.util;

import android.content.Intent;
import android.os.Bundle;

import java.util.Objects;

/**
 * Helper class for operations with Intent objects.
 */
public class IntentUtils {

    /**
     * Private constructor.
     */
    private IntentUtils() {}

    /**
     * Check if the given intent is similar to another provided intent based on both intents' properties, including intent extras.
     * @param that the intent of comparison
     * @param other the intent to be compared to
     * @return true if the intents are similar, false otherwise
     */
    public static boolean equalsIntent(Intent that, Intent other) {
        // `that` must not be null; a null `other` never counts as similar.
        if (other == null) {
            return false;
        }
        // filterEquals() ignores extras, so the extras are compared separately below.
        if (!that.filterEquals(other)) {
            return false;
        }

        Bundle thatExtras = that.getExtras();
        Bundle otherExtras = other.getExtras();
        if ((thatExtras == null) && (otherExtras != null)) {
            return false;
        }
        if ((thatExtras != null) && (otherExtras == null)) {
            return false;
        }
        // Neither intent has extras, so matching filters are enough.
        if ((thatExtras == null) && (otherExtras == null)) {
            return true;
        }
        if (!thatExtras.keySet().equals(otherExtras.keySet())) {
            return false;
        }
        for (String key : thatExtras.keySet()) {
            Object thatValue = thatExtras.get(key);
            Object otherValue = otherExtras.get(key);
            if ((thatValue == null) && (otherValue != null)) {
                return false;
            }
            if ((thatValue != null) && (otherValue == null)) {
                return false;
            }
            if ((thatValue == null) && (otherValue == null)) {
                continue;
            }
            // Each value is compared by content, including arrays and nested bundles.
            if (!valuesEqual(thatValue, otherValue)) {
                return false;
            }
        }
        return true;
    }

    private static boolean valuesEqual(Object thatValue, Object otherValue) {
        if ((thatValue instanceof Bundle) && (otherValue instanceof Bundle)) {
            Bundle thatBundle = (Bundle) thatValue;
            Bundle otherBundle = (Bundle) otherValue;
            if (!thatBundle.keySet().equals(otherBundle.keySet())) {
                return false;
            }
            for (String key : thatBundle.keySet()) {
                if (!valuesEqual(thatBundle.get(key), otherBundle.get(key))) {
                    return false;
                }
            }
            return true;
        }
        return Objects.deepEquals(thatValue, otherValue);
    }
}
