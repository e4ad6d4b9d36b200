package com.tellelor.wak.model.adm;

import java.util.HashMap;
import java.util.Map;

/**
 * A kind of data whose values are granted to users and groups by data classes; rightMap holds the access type per right code.
 */
public class DataType {
    private int id;
    private String name;
    private String description;
    private String sqlCommand;
    private final Map<String, Integer> rightMap = new HashMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getSqlCommand() {
        return sqlCommand;
    }

    public void setSqlCommand(String sqlCommand) {
        this.sqlCommand = sqlCommand;
    }

    public Map<String, Integer> getRightMap() {
        return rightMap;
    }
}
