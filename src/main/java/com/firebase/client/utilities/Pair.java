/*
 * Immutable holder of two values of the same type, read through getFirst and getSecond.
 */
package com.firebase.client.utilities;

public class Pair<T> {
    private final T first;
    private final T second;

    public Pair(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return this.first;
    }

    public T getSecond() {
        return this.second;
    }
}
