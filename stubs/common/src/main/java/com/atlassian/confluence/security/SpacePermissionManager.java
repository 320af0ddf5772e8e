/* Stand-in for the host's Confluence API (com.atlassian.confluence): the permissions granted in Confluence. */
package com.atlassian.confluence.security;

import java.util.List;

public interface SpacePermissionManager {
    List<SpacePermission> getGlobalPermissions(String permissionType);
}
