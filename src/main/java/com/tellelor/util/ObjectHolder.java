package com.tellelor.util;

/**
 * Mutable holder of one value, shared by reference.
 */
public class ObjectHolder {
    public Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
