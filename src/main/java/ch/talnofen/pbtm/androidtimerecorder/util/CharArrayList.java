/*
 * Collects characters into a reusable, growable char array. The set methods clear the list and
 * append up to three sequences, and add appends, growing the array when needed. Clear only resets
 * the count, so getBuffer exposes the whole backing array, of which only the first size() chars
 * are valid.
 */
package ch.talnofen.pbtm.androidtimerecorder.util;

public class CharArrayList {

    private char[] values;

    private int size;

    public CharArrayList() {
        values = new char[200];
    }

    public void set(CharSequence s1) {
        clear();
        add(s1);
    }

    public void set(CharSequence s1, CharSequence s2) {
        clear();
        add(s1);
        add(s2);
    }

    public void set(CharSequence s1, CharSequence s2, CharSequence s3) {
        clear();
        add(s1);
        add(s2);
        add(s3);
    }

    public void add(char[] value) {
        int length = value.length;
        if (size + length > values.length) {
            // Growth example: with capacity 200, size 190 and 20 chars to add, the new array holds
            // (200 + 20) * 2 = 440 chars.
            char[] newValues = new char[(values.length + length) * 2];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        System.arraycopy(value, 0, values, size, length);
        size += length;
    }

    public void add(CharSequence value) {
        int length = value.length();
        if (size + length > values.length) {
            char[] newValues = new char[(values.length + length) * 2];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        for (int i = 0; i < value.length(); i++) {
            values[size + i] = value.charAt(i);
        }
        size += length;
    }

    public void clear() {
        // Old characters stay in the buffer and are overwritten by later adds.
        size = 0;
    }

    public int size() {
        return size;
    }

    /**
     * Returns the char widened to long; an index at or above size() but below the capacity returns
     * stale data rather than throwing.
     */
    public long get(int index) {
        return values[index];
    }

    /**
     * Returns the live array, which a growing add later replaces, so a reference taken earlier no
     * longer sees new characters.
     */
    public char[] getBuffer() {
        return values;
    }
}
