/*
 * Holds a menu item as a bean that forms a tree through its parent and children, with a code,
 * name, type, content, an access type and rights. setParent only sets the field and does not add
 * the item to the parent's children, so code that builds the tree updates both sides. The children
 * list and the right map are final and returned in place, so they are never null.
 */
package com.tellelor.wak.model.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A menu item; rightMap holds the access type per group id.
 */
public class Menu {
    private Integer id;
    private String code;
    private String name;
    private String menuType;
    private String content;
    /**
     * Boxed, so it may be null, unlike a plain int.
     */
    private Integer accessType;
    private Menu parent;
    private final List<Menu> children = new ArrayList<>();
    /**
     * Integer keys compare by value, so any Integer equal to a group id finds its entry.
     */
    private final Map<Integer, Integer> rightMap = new HashMap<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getAccessType() {
        return accessType;
    }

    public void setAccessType(Integer accessType) {
        this.accessType = accessType;
    }

    public Menu getParent() {
        return parent;
    }

    public void setParent(Menu parent) {
        this.parent = parent;
    }

    public List<Menu> getChildren() {
        return children;
    }

    public Map<Integer, Integer> getRightMap() {
        return rightMap;
    }
}
