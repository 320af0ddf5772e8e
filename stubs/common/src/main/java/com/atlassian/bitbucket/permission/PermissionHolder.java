/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): one grant of a permission to a group or a user. */
package com.atlassian.bitbucket.permission;

import standin.host.Grant;

public final class PermissionHolder extends Grant {
    public PermissionHolder(String group, String userName) {
        super(group, userName);
    }
}
