/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): the permissions the plug-in names. */
package com.atlassian.bitbucket.permission;

/**
 * Only two permissions exist here; Bitbucket's real enum has many more.
 */
public enum Permission {
    LICENSED_USER, SYS_ADMIN
}
