/*
 * Holds an IP list as a bean: id, name, description, a grant type and address patterns. The
 * details are compiled java.util.regex.Pattern objects, so each pattern is compiled before it is
 * added.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A named list of IP address patterns (details), granted (grant type 1) or denied.
 */
public class Ip {
    private int id;
    private String name;
    private String description;
    private int grantType;
    /**
     * Final and returned as is by getDetails, so it is never null and is filled in place.
     */
    private final List<Pattern> details = new ArrayList<>();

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

    public int getGrantType() {
        return grantType;
    }

    public void setGrantType(int grantType) {
        this.grantType = grantType;
    }

    public List<Pattern> getDetails() {
        return details;
    }
}
