/* Stand-in for the host's Confluence API (com.atlassian.confluence): one grant of a permission to a group or a user. */
package com.atlassian.confluence.security;

import standin.host.Grant;

public final class SpacePermission extends Grant {
    public SpacePermission(String group, String userName) {
        super(group, userName);
    }
}
