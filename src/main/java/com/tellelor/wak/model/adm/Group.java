/*
 * Holds a user group as a mutable bean: id, name, description, status, a parent link and a child
 * list that together form the tree, plus permissions keyed by data type. setParentGroup only sets
 * the field and does not add the group to the parent's children, so code that builds the tree has
 * to update both sides.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user group; groups form a tree through their parent group.
 */
public class Group {
    /**
     * Boxed, so it may be null, unlike status; unboxing a null id throws.
     */
    private Integer id;
    private String groupName;
    private String description;
    private int status;
    private Group parentGroup;
    private final List<Group> children = new ArrayList<>();
    /**
     * Keyed by DataType objects, and DataType does not override equals or hashCode, so a lookup
     * finds an entry only with the very same DataType instance.
     */
    private final Map<DataType, DataPermission> dataPermissionMap = new HashMap<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Group getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(Group parentGroup) {
        this.parentGroup = parentGroup;
    }

    public List<Group> getChildren() {
        return children;
    }

    public Map<DataType, DataPermission> getDataPermissionMap() {
        return dataPermissionMap;
    }
}
