package com.tellelor.util;

/**
 * Mutable holder of one value, shared by reference.
 */
public class LongHolder {
    public long value;

    public LongHolder(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
