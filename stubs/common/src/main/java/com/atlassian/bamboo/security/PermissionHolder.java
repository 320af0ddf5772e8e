/* Stand-in for the host's Bamboo API (com.atlassian.bamboo): one grant of a permission to a group or a user. */
package com.atlassian.bamboo.security;

import standin.host.Grant;

public final class PermissionHolder extends Grant {
    public PermissionHolder(String group, String userName) {
        super(group, userName);
    }
}
