/* Stand-in for the host's Bitbucket API (com.atlassian.bitbucket): administration of users. */
package com.atlassian.bitbucket.user;

public interface UserAdminService {
    void removeUserFromGroup(String group, String username);

    DetailedUser getUserDetails(ApplicationUser user);
}
