/*
 * Serves as the base class for the layout table rows: it holds the id, the code and four audit
 * fields. The audit fields have setters but no getters, and the fields are private, so neither
 * callers nor subclasses can read them back.
 */
package com.tellelor.wak.model.ui;

import java.io.Serializable;
import java.util.Date;

/**
 * Id, code and audit columns shared by the layout tables' rows.
 */
public abstract class CodedEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String code;
    /**
     * The Date is stored as the reference given, so changing that Date object later also changes
     * this row.
     */
    private Date created;
    private String creator;
    private Date modified;
    private String modifier;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }
}
