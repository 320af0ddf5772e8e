/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): grants a permission for an operation. */
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

public interface SecurityService {
    EscalatedSecurityContext withPermission(Permission permission, String reason);
}
