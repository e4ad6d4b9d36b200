/*
 * Links one user id to one group object; it has no id of its own.
 */
package com.tellelor.wak.model.adm;

/**
 * Membership of a user in a group.
 */
public class GroupUser {
    private Group group;
    private int userId;

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
