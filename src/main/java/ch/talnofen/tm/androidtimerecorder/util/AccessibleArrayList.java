package ch.talnofen.tm.androidtimerecorder.util;

import java.util.Arrays;

/**
 * A growing array list that hands out its backing array, so callers can sort the first size()
 * elements in place without copying. Slots from size() on are unused and may hold null.
 */
public class AccessibleArrayList<E> {

    private E[] elementData;

    private int size = 0;

    /**
     * Call it without arguments. The compiler then passes an empty array of the element type,
     * which gives the backing array its runtime type, so getElementData() really is an E[].
     */
    @SafeVarargs
    @SuppressWarnings("varargs")
    public AccessibleArrayList(E... elementTypeToken) {
        elementData = Arrays.copyOf(elementTypeToken, 10);
    }

    public boolean add(E element) {
        if (size == elementData.length) {
            elementData = Arrays.copyOf(elementData, size * 2);
        }
        elementData[size++] = element;
        return true;
    }

    public E get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
        return elementData[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Keeps the capacity, but clears the slots so the former elements can be collected.
     */
    public void clear() {
        Arrays.fill(elementData, 0, size, null);
        size = 0;
    }

    /**
     * The backing array itself, not a copy. Only indexes below size() hold elements.
     */
    public E[] getElementData() {
        return elementData;
    }
}
