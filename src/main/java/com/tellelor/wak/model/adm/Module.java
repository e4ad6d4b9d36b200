/*
 * Describes an application module as a bean: id, type, name, description, a menu flag, a parent
 * and child list forming a tree, and rights keyed by code. setParent only sets the field and
 * leaves the parent's children list alone, so code that builds the tree updates both sides. The
 * children list and the right map are final and returned in place, so they are never null.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A module (screen) of the application; rightMap holds the access type per right code.
 */
public class Module {
    /**
     * Boxed, so it may be null; unboxing a null id throws.
     */
    private Integer id;
    private String moduleType;
    private String moduleName;
    private String description;
    /**
     * An int rather than a boolean; nothing in this class limits its values.
     */
    private int includeMenu;
    private Module parent;
    private final List<Module> children = new ArrayList<>();
    /**
     * A right code that is not in the map gives null from get, not zero.
     */
    private final Map<String, Integer> rightMap = new HashMap<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIncludeMenu() {
        return includeMenu;
    }

    public void setIncludeMenu(int includeMenu) {
        this.includeMenu = includeMenu;
    }

    public Module getParent() {
        return parent;
    }

    public void setParent(Module parent) {
        this.parent = parent;
    }

    public List<Module> getChildren() {
        return children;
    }

    public Map<String, Integer> getRightMap() {
        return rightMap;
    }
}
