package com.obtenor.online.apps.inc.vobeapp.util;

/**
 * A mutable box, so that an anonymous Runnable can hand a value back to its caller.
 */
public class ValueHolder<T> {
    private T value;

    public ValueHolder() {
    }

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
