package com.tellelor.util;

/**
 * Mutable holder of one value, shared by reference.
 */
public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
