package org.quartz;

/**
 * Struct-like holder for returning a value together with a position.
 */
public class ValueSet {
    /**
     * Both fields are public and mutable; callers set and read them directly.
     */
    public int value;

    public int pos;
}
