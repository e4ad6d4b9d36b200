/*
 * Holds a data class as a plain bean: an id, the data type it belongs to, a name, a description
 * and a list of detail strings.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of values (details) of a data type; the name "*" stands for every value.
 */
public class DataClass {
    private int id;
    private DataType dataType;
    private String name;
    private String description;
    /**
     * Final and returned as is by getDetails, so it is never null and callers fill or change this
     * same list in place.
     */
    private final List<String> details = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getDetails() {
        return details;
    }
}
