/* Stand-in for the host's Bamboo API (com.atlassian.bamboo): the permissions granted in Bamboo. */
package com.atlassian.bamboo.security;

import java.util.List;

public interface BambooPermissionManager {
    List<PermissionHolder> getGlobalPermissionHolders(String permission);
}
