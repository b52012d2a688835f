/*
 * Checks that an array is non-null, has exactly the expected length and holds no null element,
 * then returns the same array so the check can wrap an argument inline.
 */
package com.torletro.youcammakeup.core;

import util.Objects2;

public abstract class ArrayValidator {

    public static Object[] checkNamedArray(final Object[] array, final String name, final int expectedLength) {
        Objects2.requireNonNull(array, name + " == null");
        if (array.length != expectedLength) {
            throw new IllegalArgumentException(name + ".length (" + array.length + ") != " + expectedLength);
        }
        int index = 0;
        for (final Object element : array) {
            Objects2.requireNonNull(element, name + "[" + index + "] == null");
            ++index;
        }
        return array;
    }
}
