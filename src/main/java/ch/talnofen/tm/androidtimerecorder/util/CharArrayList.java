/*
 * Growable char buffer filled from char arrays or CharSequences. The set variants clear it and
 * append their arguments in order, and clear only resets the length, so the array is reused.
 */
package ch.talnofen.tm.androidtimerecorder.util;

public class CharArrayList {

    private int size;
    private char values[] = new char[200];

    public CharArrayList() {
    }

    public void set(CharSequence value) {
        clear();
        add(value);
    }

    public void set(CharSequence value1, CharSequence value2) {
        clear();
        add(value1);
        add(value2);
    }

    public void set(CharSequence value1, CharSequence value2, CharSequence value3) {
        clear();
        add(value1);
        add(value2);
        add(value3);
    }

    public void add(char arr[]) {
        int addSize = arr.length;
        // When the new chars do not fit, capacity becomes twice the old capacity plus the added
        // length: with 200 slots, 190 used and 20 added, the new array has 440.
        if (size + addSize > values.length) {
            char newValues[] = new char[(values.length + addSize) * 2];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        System.arraycopy(arr, 0, values, size, addSize);
        size += addSize;
    }

    public void add(CharSequence csq) {
        int addSize = csq.length();
        // Grows with the same rule as the char array overload before copying the chars one by one.
        if (size + addSize > values.length) {
            char newValues[] = new char[(values.length + addSize) * 2];
            System.arraycopy(values, 0, newValues, 0, size);
            values = newValues;
        }
        for (int i = 0; i < csq.length(); i++) {
            values[size+i] = csq.charAt(i);
        }
        size += addSize;
    }

    public void clear() {
        size = 0;
    }

    public int size() {
        return size;
    }

    public long get(int pos) {
        return values[pos];
    }

    /**
     * Returns the backing array itself. Only the first size() chars are valid, and a growing add
     * replaces the array, so fetch it again after adding.
     */
    public char[] getBuffer() {
        return values;
    }

}
