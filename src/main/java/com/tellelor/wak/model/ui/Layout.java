/*
 * A layout row that adds a name and a uri to the id, code and audit fields it inherits from
 * CodedEntity.
 */
package com.tellelor.wak.model.ui;

/**
 * A row of the layout table.
 */
public class Layout extends CodedEntity {
    private static final long serialVersionUID = 1L;
    private String name;
    private String uri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
