package com.miriria.m.util;

/**
 * A mutable box for one value, e.g. for a final local that an inner class changes.
 */
public class Holder<T> {

    private T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
