/* Stand-in for the host's Confluence API (com.atlassian.confluence): one grant of a permission to a group or a user. */
package com.atlassian.confluence.security;

public final class SpacePermission {
    private final String group;
    private final String userName;

    public SpacePermission(String group, String userName) {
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
