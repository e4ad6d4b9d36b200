package com.tellelor.wak.model.ui;

/**
 * A row of the module type table.
 */
public class ModuleType extends CodedEntity {
    private static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
