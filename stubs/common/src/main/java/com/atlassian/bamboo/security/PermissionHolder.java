/* Stand-in for the host's Bamboo API (com.atlassian.bamboo): one grant of a permission to a group or a user. */
package com.atlassian.bamboo.security;

public interface PermissionHolder {
    /** the group granted, null for a grant to a user */
    String getGroup();

    /** the user granted, null for a grant to a group */
    String getUserName();
}
