/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): the permissions granted in Bitbucket. */
package com.atlassian.bitbucket.permission;

import java.util.List;

public interface PermissionAdminService {
    List<PermissionHolder> findGlobalPermissionHolders(Permission permission);
}
