package com.tellelor.wak.model.ui;

/**
 * A row of the position table.
 */
public class Position extends CodedEntity {
    private static final long serialVersionUID = 1L;
}
