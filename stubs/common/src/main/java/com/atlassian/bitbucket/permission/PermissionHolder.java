/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): one grant of a permission to a group or a user. */
package com.atlassian.bitbucket.permission;

public final class PermissionHolder {
    private final String group;
    private final String userName;

    public PermissionHolder(String group, String userName) {
        this.group = group;
        this.userName = userName;
    }

    /** the group granted, null for a grant to a user */
    public String getGroup() {
        return group;
    }

    /** the user granted, null for a grant to a group */
    public String getUserName() {
        return userName;
    }
}
