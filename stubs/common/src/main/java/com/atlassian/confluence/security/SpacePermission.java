/* Stand-in for the host's Confluence API (com.atlassian.confluence): one grant of a permission to a group or a user. */
package com.atlassian.confluence.security;

public interface SpacePermission {
    /** the group granted, null for a grant to a user */
    String getGroup();

    /** the user granted, null for a grant to a group */
    String getUserName();
}
