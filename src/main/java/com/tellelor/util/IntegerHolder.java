package com.tellelor.util;

/**
 * Mutable holder of one value, shared by reference.
 */
public class IntegerHolder {
    public int value;

    public IntegerHolder(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
